/*
 * Tests key navigation on a BaseScreen subclass with an empty menu: moving focus through pushed
 * items with wrap-around, and moving the menu selection past hidden items.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ui.Button;
import app.ui.Container;
import app.ui.Container2;
import mojo.Activity;
import mojo.PoolNode;
import org.junit.Before;
import org.junit.Test;

public class BaseScreenFocusTest {

    static final class Screen extends BaseScreen {
        @Override
        public void buildMenu(Container2 container, Container menu) {
        }
    }

    Screen screen;
    Container2 root;

    @Before
    public void setUp() {
        mojo.GameApp.current = new mojo.QuietApp();
        // touchMode is static and is set true before each test, so the keys below move focus
        // instead of only switching navigation on.
        BaseScreen.touchMode = true;
        screen = new Screen();
        root = new Container2();
        screen.currentScreen = root;
    }

    /** A key acts on its release; the press only claims it. */
    void tap(int key) {
        assertTrue(screen.handleKey(key, true));
        assertTrue(screen.handleKey(key, false));
    }

    @Test
    public void upAndDownStepThroughTheFocusRingAndWrap() {
        Button a = new Button();
        Button b = new Button();
        Button c = new Button();
        root.add(a);
        root.add(b);
        root.add(c);
        screen.pushItem(a);
        screen.pushItem(b);
        screen.pushItem(c);
        root.setFocus(a);

        // The press only claims key 10; focus stays on a until the release moves it to b.
        assertTrue(screen.handleKey(10, true));
        assertSame(a, root.focused);
        assertTrue(screen.handleKey(10, false));
        assertSame(b, root.focused);
        tap(9);
        assertSame(a, root.focused);
        // Key 9 from a, the first item, wraps to c, the last; key 10 from c then wraps back to a.
        tap(9);
        assertSame(c, root.focused);
        tap(10);
        assertSame(a, root.focused);
    }

    @Test
    public void menuSelectionSkipsHiddenItems() {
        Container menu = new Container();
        Button first = new Button();
        Button hidden = new Button();
        Button last = new Button();
        hidden.visible = false;
        menu.add(first);
        menu.add(hidden);
        menu.add(last);
        screen.menuPanel = menu;
        screen.setSelectedIndex(0);

        // From index 0, key 10 skips the invisible item and lands on last; findFocusedIndex counts
        // the hidden child, giving 2.
        tap(10);
        assertTrue(last.focused);
        assertEquals(2, screen.findFocusedIndex());
        tap(9);
        assertTrue(first.focused);
        assertEquals(0, screen.findFocusedIndex());
    }
}
