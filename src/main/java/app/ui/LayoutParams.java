package app.ui;

///
///  Placement rules a widget gives its parent's layout. Margins lie inside the widget's bounds:
///  layouts add them to the measured size, and the widget (or its own layout) insets its content
///  by them.
///
public class LayoutParams {

    /**
     * Fills the cell on both axes and takes weight 1 of the free space in a BoxLayout.
     */
    public static final LayoutParams DEFAULT = LayoutParams.of(5, 5);

    /**
     * Fills the width; the height is the widget's own.
     */
    public static final LayoutParams FILL_WIDTH = LayoutParams.of(5, 0);

    static {
        DEFAULT.width = 1;
        DEFAULT.height = 1;
    }

    /**
     * Placement in the cell on each axis: 0 centres, 1 and 3 align to the start (left, top), 2 and
     * 4 to the end (right, bottom), 5 fills the cell.
     */
    public int horizontalMode;
    public int verticalMode;
    /**
     * Size rule on each axis: 0 fixed to width/height, 1 that percentage of the space offered,
     * 2 a weight of the free space in a BoxLayout, where weight 0 means the widget's own size.
     */
    public int widthMode = 2;
    public int width;
    public int heightMode = 2;
    public int height;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    /**
     * Smallest size the widget is measured at, margins included.
     */
    public int minWidth;
    public int minHeight;
    /**
     * Share of a GridLayout row.
     */
    public int span = 1;

    /**
     * A new instance with the widget's own size, placed by the two modes.
     */
    public static LayoutParams of(int horizontalMode, int verticalMode) {
        LayoutParams params = new LayoutParams();
        params.horizontalMode = horizontalMode;
        params.verticalMode = verticalMode;
        return params;
    }
}
