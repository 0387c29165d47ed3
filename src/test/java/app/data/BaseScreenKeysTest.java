/*
 * Checks that the first direction key, pressed while key navigation is off, turns it on and moves
 * focus to the first pushed item.
 */
package app.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ui.Button;
import app.ui.Container;
import app.ui.Container2;
import org.junit.Test;

public class BaseScreenKeysTest {

    static final class Screen extends BaseScreen {
        @Override
        public void buildMenu(Container2 container, Container menu) {
        }
    }

    @Test
    public void aDirectionKeyTurnsKeyNavigationOnAndFocusesTheFirstItem() {
        Screen screen = new Screen();
        Container2 root = new Container2();
        screen.currentScreen = root;
        Button first = new Button();
        Button second = new Button();
        root.add(first);
        root.add(second);
        screen.pushItem(first);
        screen.pushItem(second);
        // Focus starts on the second item, so the assertion shows that the switch resets it to the
        // first.
        root.setFocus(second);
        // Set after the setup above, since touchMode is static and may hold another test's value.
        BaseScreen.touchMode = false;

        screen.onFlagSet(0, 10);
        assertTrue(BaseScreen.touchMode);
        assertSame(first, root.focused);
        // The switching key itself is not taken as a move.
        assertFalse(screen.lastKey == 10);
    }
}
