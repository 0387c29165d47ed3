package app.ui;

///
///  Root of a screen's widget tree. A press goes to the topmost enabled widget under it, which
///  then gets the drags and the release; keys go to the focused widget.
///
public class Container2 extends Container {

    public TouchState touchState;
    public Widget focused;

    /**
     * null clears the focus.
     */
    public void setFocus(Widget widget) {
        focused = widget;
    }

    /**
     * True while a widget has the focus, so keys have somewhere to go.
     */
    public boolean isActive() {
        return focused != null;
    }

    /**
     * True while a widget holds the current press.
     */
    public boolean isCaptured() {
        return touchState != null && touchState.target != null;
    }

    @Override
    public void onPointerPressed(int x, int y) {
        TouchState touch = touchState;
        if (touch == null) {
            return;
        }
        // Climb from the widget hit to the nearest one that accepts input (flag bit 0).
        Widget hit = findTarget(x, y);
        while (hit != null && (hit.flags & 1) == 0) {
            hit = hit.parent;
        }
        if (hit == this) {
            hit = null;
        }
        touch.target = hit;
        if (hit != null) {
            hit.onPointerPressed(x, y);
        }
    }

    @Override
    public void onPointerDragged(int x, int y) {
        TouchState touch = touchState;
        if (touch != null && touch.target != null) {
            touch.target.onPointerDragged(x, y);
        }
    }

    @Override
    public void onPointerReleased(int x, int y) {
        TouchState touch = touchState;
        if (touch != null && touch.target != null) {
            Widget target = touch.target;
            touch.target = null;
            target.onPointerReleased(x, y);
        }
    }

    @Override
    public void keyPressed(int keyCode) {
        if (focused != null) {
            focused.keyPressed(keyCode);
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        if (focused != null) {
            focused.keyReleased(keyCode);
        }
    }

    @Override
    public void removeAll() {
        super.removeAll();
        focused = null;
        if (touchState != null) {
            touchState.target = null;
        }
    }
}
