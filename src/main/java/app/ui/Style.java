package app.ui;

///
///  Layout defaults of a widget that names none.
///
public final class Style {

    /**
     * The widget's own size, centred in its cell.
     */
    public static final LayoutParams DEFAULT = new LayoutParams();
}
