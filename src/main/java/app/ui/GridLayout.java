package app.ui;

import mojo.Rect2;

///
///  Children in rows, filled in order with an equal count per row. In a row each child's width is
///  its span's share of the width; a row is as tall as its tallest child.
///
public final class GridLayout extends Layout {

    public final int spacing;
    public final int rows;

    public GridLayout(int spacing, int rows) {
        this.spacing = spacing;
        this.rows = rows;
    }

    public final int perRow(Container container) {
        return Math.max(1, (container.childCount + rows - 1) / rows);
    }

    /**
     * Width of the cell of child i in a row of the given width.
     */
    public final int cellWidth(Container container, int i, int width) {
        int perRow = perRow(container);
        int first = i / perRow * perRow;
        int end = Math.min(first + perRow, container.childCount);
        int totalSpan = 0;
        for (int k = first; k < end; k++) {
            totalSpan += container.children[k].anchor.span;
        }
        int free = width - spacing * (end - first - 1);
        return totalSpan == 0 ? 0 : free * container.children[i].anchor.span / totalSpan;
    }

    /**
     * Height of the row that starts at child first.
     */
    public final int rowHeight(Container container, int first, int width, int height) {
        int end = Math.min(first + perRow(container), container.childCount);
        int rowHeight = 0;
        Rect2 size = childSize;
        for (int i = first; i < end; i++) {
            measureChild(container.children[i], size, cellWidth(container, i, width), height);
            rowHeight = Math.max(rowHeight, size.top);
        }
        return rowHeight;
    }

    @Override
    public void measure(Container container, Rect2 out, int container_width, int container_height) {
        int perRow = perRow(container);
        int totalHeight = 0;
        for (int first = 0; first < container.childCount; first += perRow) {
            if (first > 0) {
                totalHeight += spacing;
            }
            totalHeight += rowHeight(container, first, container_width, container_height);
        }
        out.left = container.childCount == 0 ? 0 : container_width;
        out.top = totalHeight;
    }

    @Override
    public void arrange(Container container) {
        LayoutParams anchor = container.anchor;
        int x0 = container.left + anchor.marginLeft;
        int y = container.top + anchor.marginTop;
        int w = container.width - anchor.marginLeft - anchor.marginRight;
        int h = container.height - anchor.marginTop - anchor.marginBottom;
        int perRow = perRow(container);
        for (int first = 0; first < container.childCount; first += perRow) {
            int rowHeight = rowHeight(container, first, w, h);
            int end = Math.min(first + perRow, container.childCount);
            int x = x0;
            for (int i = first; i < end; i++) {
                int cell = cellWidth(container, i, w);
                arrangeChild(container.children[i], x, y, cell, rowHeight);
                x += cell + spacing;
            }
            y += rowHeight + spacing;
        }
    }
}
