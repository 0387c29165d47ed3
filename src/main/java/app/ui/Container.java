package app.ui;

import mojo.Rect2;

///
///  Widget holding child widgets, sized and placed by its layout.
///
public class Container extends Widget {

    public Widget[] children = new Widget[4];
    public int childCount;
    public Layout layout = new Layout();

    /**
     * A widget that already has a parent is moved here.
     */
    public void add(Widget widget) {
        widget.removeFromParent();
        if (childCount == children.length) {
            ensureCapacity(childCount * 2);
        }
        children[childCount++] = widget;
        widget.parent = this;
    }

    public final void ensureCapacity(int capacity) {
        if (capacity > children.length) {
            Widget[] grown = new Widget[capacity];
            System.arraycopy(children, 0, grown, 0, childCount);
            children = grown;
        }
    }

    public void removeAll() {
        while (childCount > 0) {
            children[childCount - 1].removeFromParent();
        }
    }

    /**
     * Lays the whole subtree out again inside the current bounds.
     */
    public final void layoutChildren() {
        onBoundsChanged();
    }

    @Override
    public void paint(Rect2 out, int container_width, int container_height) {
        layout.measure(this, out, container_width, container_height);
    }

    @Override
    public void onBoundsChanged() {
        layout.arrange(this);
    }

    /**
     * The topmost visible child under the point, searched down to the deepest level; this
     * container when no child is hit. A child with flag bit 1 (an overlay that only shows
     * something, such as MessageLog) lets the point through to the children below it.
     */
    @Override
    public Widget findTarget(int x, int y) {
        for (int i = childCount - 1; i >= 0; i--) {
            Widget child = children[i];
            if (child.visible && (child.flags & 2) == 0 && child.containsPoint(x, y)) {
                return child.findTarget(x, y);
            }
        }
        return this;
    }

    @Override
    public void onRemoved() {
        for (int i = 0; i < childCount; i++) {
            Widget child = children[i];
            if (child.visible) {
                child.onRemoved();
            }
        }
    }

    @Override
    public void onUpdate() {
        for (int i = 0; i < childCount; i++) {
            children[i].onUpdate();
        }
    }

    @Override
    public void screenChanged() {
        for (int i = 0; i < childCount; i++) {
            children[i].screenChanged();
        }
    }
}
