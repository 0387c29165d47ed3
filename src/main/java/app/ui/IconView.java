/*
 * Reports the icon's own size as the widget's measured size, then places the icon, tinted by
 * index, at the centre of the area inside the widget's margins.
 */
package app.ui;

import mojo.Rect2;
import mojo.SpriteQuad;

///
///  Icon drawn in its tint colour, centred inside its margins.
///
public final class IconView extends Widget {

    public SpriteQuad icon;
    /**
     * Tint colour.
     */
    public int index = -1;

    @Override
    public void paint(Rect2 out, int container_width, int container_height) {
        // The offered size is ignored, so the icon is never scaled to its cell.
        out.left = icon.width;
        out.top = icon.height;
    }

    @Override
    public void onRemoved() {
        LayoutParams p = anchor;
        int w = width - p.marginLeft - p.marginRight;
        int h = height - p.marginTop - p.marginBottom;
        icon.setIndex(index);
        icon.moveTo(left + p.marginLeft + w / 2, top + instanceCount + p.marginTop + h / 2, 0x30);
    }
}
