package app.ui;

///
///  Shared layouts.
///
public final class Layouts {

    /**
     * A column without spacing: menu lists stack their items in it, each taking its weight of the
     * height (LayoutParams.DEFAULT gives every item an equal share).
     */
    public static final Layout DEFAULT = new BoxLayout(0, 2);
}
