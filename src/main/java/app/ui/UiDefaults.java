package app.ui;

///
///  Anchor shared by full-area dialog views.
///
public final class UiDefaults {

    public static final LayoutParams anchor = LayoutParams.DEFAULT;
}
