/*
 * Checks that a root container sends key presses to its focused widget. Attaching a check box to
 * the root focuses it and key 13 toggles it. Removing the box from its parent clears the focus, so
 * later keys change no box.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FocusKeysTest {

    @Test
    public void keysGoToTheFocusedWidgetUntilItIsRemoved() {
        Container2 root = new Container2();
        Container row = new Container();
        root.add(row);
        CheckBox first = new CheckBox();
        CheckBox second = new CheckBox();
        row.add(first);
        row.add(second);

        second.attachToRoot();
        assertEquals(second, root.focused);
        // Only the focused box toggles; first, in the same row, stays unchecked.
        root.keyPressed(13);
        assertTrue(second.checked);
        assertFalse(first.checked);
        // Only the fire key toggles.
        root.keyPressed(12);
        assertTrue(second.checked);

        second.removeFromParent();
        assertNull(root.focused);
        root.keyPressed(13);
        assertTrue(second.checked);
        assertFalse(first.checked);
    }
}
