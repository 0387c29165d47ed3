package app.ui;

///
///  Anchor shared by views that take the whole area offered to them.
///
public final class Alignment {

    public static final LayoutParams DEFAULT_ANCHOR = LayoutParams.DEFAULT;
}
