package app.ui;

import mojo.Rect2;

///
///  Places every child in the whole area inside the container's margins, each by its own
///  LayoutParams. BoxLayout and GridLayout replace this with rows and columns.
///
public class Layout {

    public static final Rect2 childSize = new Rect2();

    /**
     * Writes the size the children need into out.left (width) and out.top (height), the
     * container's own margins left out.
     */
    public void measure(Container container, Rect2 out, int container_width, int container_height) {
        int maxWidth = 0;
        int maxHeight = 0;
        Rect2 size = childSize;
        for (int i = 0; i < container.childCount; i++) {
            measureChild(container.children[i], size, container_width, container_height);
            maxWidth = Math.max(maxWidth, size.left);
            maxHeight = Math.max(maxHeight, size.top);
        }
        out.left = maxWidth;
        out.top = maxHeight;
    }

    public void arrange(Container container) {
        LayoutParams anchor = container.anchor;
        int x = container.left + anchor.marginLeft;
        int y = container.top + anchor.marginTop;
        int w = container.width - anchor.marginLeft - anchor.marginRight;
        int h = container.height - anchor.marginTop - anchor.marginBottom;
        for (int i = 0; i < container.childCount; i++) {
            // A percentage size takes that share of the area, aligned by the child's mode.
            Widget child = container.children[i];
            LayoutParams p = child.anchor;
            int cellW = p.widthMode == 1 ? w * p.width / 100 : w;
            int cellH = p.heightMode == 1 ? h * p.height / 100 : h;
            arrangeChild(child, x + align(p.horizontalMode, w - cellW), y + align(p.verticalMode, h - cellH), cellW, cellH);
        }
    }

    /**
     * Size of the child offered w by h, written as width in out.left and height in out.top. Fixed
     * and percentage sizes come from its LayoutParams; otherwise the child measures itself inside
     * its margins, which are then added.
     */
    public static void measureChild(Widget child, Rect2 out, int w, int h) {
        LayoutParams p = child.anchor;
        int marginsX = p.marginLeft + p.marginRight;
        int marginsY = p.marginTop + p.marginBottom;
        int fixedW = resolveSize(p.widthMode, p.width, w);
        int fixedH = resolveSize(p.heightMode, p.height, h);
        out.left = 0;
        out.top = 0;
        child.paint(out, (fixedW >= 0 ? fixedW : w) - marginsX, (fixedH >= 0 ? fixedH : h) - marginsY);
        int width = fixedW >= 0 ? fixedW : out.left + marginsX;
        int height = fixedH >= 0 ? fixedH : out.top + marginsY;
        out.left = Math.max(width, p.minWidth);
        out.top = Math.max(height, p.minHeight);
    }

    /**
     * Gives the child its bounds inside the cell x, y, w, h. A child that fills an axis (mode 5,
     * or a percentage or nonzero weight, which the layout has already turned into the cell) takes
     * the cell's whole extent; otherwise it keeps its size, cut to the cell, and is aligned by its
     * mode.
     */
    public static void arrangeChild(Widget child, int x, int y, int w, int h) {
        LayoutParams p = child.anchor;
        boolean fillX = p.horizontalMode == 5 || p.widthMode == 1 || p.widthMode == 2 && p.width != 0;
        boolean fillY = p.verticalMode == 5 || p.heightMode == 1 || p.heightMode == 2 && p.height != 0;
        // Measured even when it fills, so that it knows its content size before it is placed.
        Rect2 size = childSize;
        measureChild(child, size, w, h);
        int childW = fillX ? w : Math.min(size.left, w);
        int childH = fillY ? h : Math.min(size.top, h);
        child.setBounds(
                x + align(p.horizontalMode, w - childW),
                y + align(p.verticalMode, h - childH),
                childW,
                childH);
    }

    /**
     * -1 when the size is the widget's own.
     */
    public static int resolveSize(int mode, int value, int available) {
        if (mode == 0) {
            return value;
        }
        if (mode == 1) {
            return available * value / 100;
        }
        return -1;
    }

    /**
     * Offset of a widget in a cell with free space left over.
     */
    public static int align(int mode, int free) {
        switch (mode) {
            case 1:
            case 3:
            case 5:
                return 0;
            case 2:
            case 4:
                return free;
            default:
                return free / 2;
        }
    }
}
