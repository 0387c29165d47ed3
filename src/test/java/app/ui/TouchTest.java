package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import mojo.EventListener;
import mojo.GameApp;
import org.junit.Before;
import org.junit.Test;

public class TouchTest {

    final List<Object> taps = new ArrayList<>();
    final EventListener recorder = new EventListener() {
        @Override
        public void handleEvent(int eventType, Object source, Object data) {
            taps.add(source);
        }
    };

    static LayoutParams fixed(int hMode, int vMode, int w, int h) {
        LayoutParams p = LayoutParams.of(hMode, vMode);
        p.widthMode = 0;
        p.width = w;
        p.heightMode = 0;
        p.height = h;
        return p;
    }

    @Before
    public void clock() {
        GameApp.sdkLevel = 1000;
    }

    @Test
    public void tapGoesToTheEnabledWidgetUnderThePointer() {
        Container2 root = new Container2();
        root.touchState = new TouchState();
        Button left = new Button();
        left.anchor = fixed(1, 3, 100, 50);
        left.addListener(recorder);
        Button right = new Button();
        right.anchor = fixed(2, 4, 100, 50);
        right.addListener(recorder);
        // A disabled child is covered by its button: the press climbs to the button.
        Button inner = new Button();
        inner.setEnabled(false);
        inner.anchor = LayoutParams.DEFAULT;
        right.add(inner);
        // An overlay that only shows something (flag bit 1, as the hub's "Tap to continue") lets the press through.
        Button overlay = new Button();
        overlay.flags = 2;
        overlay.anchor = LayoutParams.DEFAULT;
        overlay.addListener(recorder);
        root.add(left);
        root.add(right);
        root.add(overlay);
        root.setBounds(0, 0, 400, 300);

        root.onPointerPressed(310, 260);
        assertTrue(root.isCaptured());
        root.onPointerReleased(320, 270);
        assertFalse(root.isCaptured());
        assertEquals(1, taps.size());
        assertEquals(right, taps.get(0));

        // Released outside the widget that took the press: no tap.
        root.onPointerPressed(10, 10);
        root.onPointerReleased(200, 200);
        // A press on empty space is taken by nobody.
        root.onPointerPressed(200, 150);
        assertFalse(root.isCaptured());
        assertEquals(1, taps.size());
    }

    @Test
    public void paneScrollsByDragWithinItsContentAndTapsHitContentCoordinates() {
        Container2 root = new Container2();
        root.touchState = new TouchState();
        ScrollPane pane = new ScrollPane();
        root.add(pane);
        Button first = new Button();
        first.anchor = fixed(5, 0, 0, 100);
        Button second = new Button();
        second.anchor = fixed(5, 0, 0, 100);
        second.addListener(recorder);
        pane.add(first);
        pane.add(second);
        root.setBounds(0, 0, 200, 150);

        // Content 200 high in a 150 high pane: the drag of 80 stops at 50, and the press does
        // not become a tap.
        root.onPointerPressed(20, 100);
        root.onPointerDragged(20, 20);
        root.onPointerReleased(20, 20);
        assertEquals(50, pane.scrollOffset);
        // The next press only stops the fling.
        root.onPointerPressed(20, 60);
        root.onPointerReleased(20, 60);
        assertTrue(taps.isEmpty());

        // y 60 on screen is y 110 in the content: the second button.
        GameApp.sdkLevel += 100;
        root.onPointerPressed(20, 60);
        root.onPointerReleased(20, 60);
        assertEquals(1, taps.size());
        assertEquals(second, taps.get(0));
    }
}
