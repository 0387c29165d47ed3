package app.ui;

///
///  Pointer state of one screen root: the widget that took the current press.
///
public final class TouchState {

    /**
     * Widget that accepted the press and gets the drags and the release; null when the press hit
     * nothing that accepts input.
     */
    public Widget target;
}
