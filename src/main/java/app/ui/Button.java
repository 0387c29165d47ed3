package app.ui;

import mojo.Rect2;
import mojo.SpriteQuad;

///
///  Tappable, focusable container: a tap or the fire key sends its eventType to the listeners.
///  With no children it shows its icon.
///
public class Button extends Container {

    /**
     * Selected in a menu list; BaseScreen moves the selection with the keys.
     */
    public boolean focused;
    public SpriteQuad icon;
    /**
     * Tint colour of the icon.
     */
    public int size = -1;

    public Button() {
        setEnabled(true);
    }

    public final void setSelected(boolean selected) {
        if (focused != selected) {
            focused = selected;
            onFocusChanged(selected);
        }
    }

    public void onFocusChanged(boolean focused) {
    }

    @Override
    public void paint(Rect2 out, int container_width, int container_height) {
        if (childCount == 0 && icon != null) {
            out.left = icon.width;
            out.top = icon.height;
            return;
        }
        super.paint(out, container_width, container_height);
    }

    @Override
    public void onRemoved() {
        pushBounds();
        if (icon != null) {
            LayoutParams p = anchor;
            int w = width - p.marginLeft - p.marginRight;
            int h = height - p.marginTop - p.marginBottom;
            icon.setIndex(size);
            icon.moveTo(left + p.marginLeft + w / 2, top + instanceCount + p.marginTop + h / 2, 0x30);
        }
        super.onRemoved();
    }
}
