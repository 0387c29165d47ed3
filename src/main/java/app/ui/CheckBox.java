/*
 * Holds a checked flag that flips on any handled event, on key code 13, or on a pointer release
 * inside the widget after a press on it. After each flip it dispatches event 1 when it becomes
 * checked and 0 when it becomes unchecked. Its reported size comes from the checked image, and it
 * draws the image that matches the current state.
 */
package app.ui;

import mojo.Rect2;
import mojo.Sprite;
import mojo.SpriteQuad;

///
///  Two-state toggle button drawn with separate checked and unchecked images.
///
public final class CheckBox extends Widget {

    public SpriteQuad uncheckedImage;
    public SpriteQuad checkedImage;
    public boolean checked;

    public CheckBox() {
        setEnabled(true);
    }

    @Override
    public void paint(Rect2 out, int container_width, int container_height) {
        // Only the checked image's size is reported, whatever the current state.
        Sprite image = this.checkedImage;
        out.left = image.width;
        out.top = image.height;
    }

    @Override
    public void handleEvent(int event_code, Object event_data, Object source) {
        // Every event code toggles; event_data and source are not looked at.
        boolean current = this.checked;
        boolean toggled = current ^ true;
        if (current != toggled) {
            this.checked = toggled;
            dispatchEvent(toggled ? 1 : 0, null);
        }
    }

    @Override
    public void keyPressed(int tool_id) {
        // Other key codes leave the state alone.
        if (tool_id != 13) {
            return;
        }

        boolean current = this.checked;
        boolean toggled = current ^ true;
        if (current != toggled) {
            this.checked = toggled;
            dispatchEvent(toggled ? 1 : 0, null);
        }
    }

    @Override
    public void onRemoved() {
        int draw_x = this.left + 0;
        // The shared instanceCount is added to y, so a containing scroll pane that lowers it while
        // drawing children moves the box up by its scroll offset.
        int draw_y = this.top + instanceCount;
        SpriteQuad image = this.checked ? this.checkedImage : this.uncheckedImage;
        image.moveTo(draw_x, draw_y, 0);
    }

    @Override
    public void onPointerReleased(int x, int y) {
        if (!this.pressed) {
            return;
        }

        // pressed is cleared even when the release lands outside, so dragging off the box before
        // releasing cancels the toggle.
        this.pressed = false;
        if (!containsPoint(x, y)) {
            return;
        }

        boolean current = this.checked;
        boolean toggled = current ^ true;
        if (current != toggled) {
            this.checked = toggled;
            dispatchEvent(toggled ? 1 : 0, null);
        }
    }
}
