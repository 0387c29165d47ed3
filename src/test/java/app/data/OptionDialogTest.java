/*
 * Builds an option dialog on a fixed 800x480 layout with a fixed-width font, checks where its
 * option rows and its two buttons land, then taps the buttons and records which event type each
 * tap sends to the listener. The layout statics are set by hand before any widget is made, since
 * the sizes asserted below come from them.
 */
package app.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import app.ui.Container;
import app.ui.Container2;
import app.ui.TextLayoutTest;
import app.ui.Widget;
import mojo.EventListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionDialogTest {

    /**
     * Compares one widget's left, top, width and height; the message names which of the four
     * differs.
     */
    static void assertBounds(Widget w, int x, int y, int width, int height) {
        assertEquals("left", x, w.left);
        assertEquals("top", y, w.top);
        assertEquals("width", width, w.width);
        assertEquals("height", height, w.height);
    }

    @Test
    public void dialogLaysOutItsOptionsAndButtonsAndReportsTheTap() {
        mojo.GameApp.current = new mojo.QuietApp();
        mojo.GameApp.width = 800;
        mojo.GameApp.height = 480;
        mojo.GameApp.sdkLevel = 1000;
        GameApp.fontLabel = GameApp.fontMenu = new TextLayoutTest.FixedFont();
        GameApp.layoutPercent = 10;
        GameApp.rowHeight = 100;
        GameApp.pageOffset = 10;
        OptionDialog dialog = new OptionDialog(new String[] {"One", "Three"});
        List<Integer> answers = new ArrayList<>();
        dialog.addListener(new EventListener() {
            @Override
            public void handleEvent(int eventType, Object source, Object data) {
                answers.add(eventType);
            }
        });

        dialog.createDefaultScreen();
        Container2 screen = dialog.currentScreen;
        // The option column fills the width inside the 80 px insets and is centred vertically
        // over the 100 px kept free at the bottom.
        Container panel = (Container) screen.children[0];
        // The two option rows are each 32 px tall and start 40 px apart, at 154 and 194.
        assertBounds(panel, 0, 154, 800, 172);
        assertBounds(panel.children[0], 80, 154, 640, 32);
        assertBounds(panel.children[1], 80, 194, 640, 32);
        // NO sits in the bottom-left corner, YES in the bottom-right one.
        assertBounds(screen.children[1], 0, 444, 40, 36);
        assertBounds(screen.children[2], 750, 444, 50, 36);

        // A tap is a press and a release at one point: (770, 460) falls inside YES, which spans x
        // 750 to 800 and y 444 to 480, and sends event 1; (5, 470) falls inside NO, x 0 to 40, and
        // sends 0, so the list reads [1, 0] in tap order.
        screen.onPointerPressed(770, 460);
        screen.onPointerReleased(770, 460);
        screen.onPointerPressed(5, 470);
        screen.onPointerReleased(5, 470);
        assertEquals(List.of(1, 0), answers);
    }
}
