/*
 * Shows a vertical column of children taller than itself and scrolls it by drag and fling. The
 * pane takes every pointer event, decides whether a gesture is a tap on a child or a drag, and
 * passes child events on in content coordinates, which are screen y plus scrollOffset. Children
 * are laid out over the full content height and drawn shifted up by scrollOffset. Each update
 * frame, the fling velocity moves the offset and slows toward zero. A thin scrollbar appears while
 * content overflows and fades out some ticks after motion stops.
 */
package app.ui;

import util.MathUtil;
import mojo.Clipping;
import mojo.GameApp;
import mojo.GlRenderer;
import mojo.Rect2;

///
///  Scrollable viewport with fling physics and a fading scrollbar; pointer
///  input is forwarded to the children under the scroll offset.
///
public final class ScrollPane extends Container {

    /**
     * Vertical stacking with no spacing; one instance is shared by every pane this constructor
     * builds, including its childSizes array.
     */
    public static final BoxLayout defaultLayout = new BoxLayout(0, 2);

    public int scrollOffset;

    public final boolean showScrollbar;
    public float flingVelocity;
    public int dragOffset;
    public boolean dragging;
    public int lastPointerY;
    public Widget pressedChild;
    public int scrollbarHideTime;
    public int contentHeight;
    public final Rect2 viewport = new Rect2();
    public int targetScroll = -1;

    public ScrollPane() {
        showScrollbar = true;
        setEnabled(true);
        layout = defaultLayout;
        anchor = LayoutParams.DEFAULT;
    }

    @Override
    public void paint(Rect2 out, int container_width, int container_height) {
        // Children are measured with unlimited height to learn the full content height, then the
        // reported size is clamped to what the container offers.
        super.paint(out, container_width, Integer.MAX_VALUE);
        contentHeight = out.top;
        out.left = Math.min(out.left, container_width);
        out.top = Math.min(out.top, container_height);
    }

    @Override
    public Widget findTarget(int x, int y) {
        // Returning this makes the pane receive every pointer event in its area and route them to
        // children itself.
        return this;
    }

    @Override
    public void onBoundsChanged() {
        int saved = height;
        // Height is raised to the content height only while arranging, so children are placed
        // along the whole scrollable column, then restored.
        height = (short) contentHeight;
        layout.arrange(this);
        height = (short) saved;
        // With the display test below, this keeps the scrollbar visible for 180 + 360 ticks after
        // a layout change.
        scrollbarHideTime = GameApp.sdkLevel + 180;
    }

    @Override
    public void onRemoved() {
        viewport.left = left;
        // The viewport is kept in content coordinates, so the overlap test below compares it
        // directly with child bounds.
        viewport.top = top + scrollOffset;
        viewport.width = width;
        viewport.height = height;

        if (showScrollbar) {
            Clipping.setScissor(0, top, GameApp.width, height);
        }

        // Lowering the shared vertical offset while children draw moves them up by the scroll
        // amount; it is restored right after.
        Widget.instanceCount -= scrollOffset;
        for (int i = 0, n = childCount; i < n; i++) {
            Widget child = children[i];
            if (!child.visible) {
                continue;
            }
            Rect2 bounds = child.getBounds();
            boolean overlaps = bounds == viewport
                    || bounds.left < viewport.left + viewport.width
                    && bounds.top < viewport.top + viewport.height
                    && bounds.left + bounds.width > viewport.left
                    && bounds.top + bounds.height > viewport.top;
            if (!overlaps) {
                continue;
            }
            child.onRemoved();
        }
        Widget.instanceCount += scrollOffset;

        Rect2 prev = Clipping.scissor;
        GlRenderer.setScissorEnabled(false);

        int vh = height;
        if (contentHeight > vh) {
            int now = GameApp.sdkLevel;
            if (dragging || flingVelocity != 0) {
                scrollbarHideTime = now;
            }
            // Dragging or flinging keeps resetting the hide time to now, so the bar stays visible
            // until 360 ticks after motion ends; the subtraction form of the comparison tolerates
            // tick wrap-around.
            if (now - (scrollbarHideTime + 360) < 0) {
                int ctH = contentHeight;
                // The bar height and position scale with the viewport share: viewport 200 over
                // content 800 gives a 50-pixel bar, and offset 300 places it 75 pixels below the
                // top.
                int barH = vh * vh / ctH;
                int barY = top + scrollOffset * vh / ctH;
                Clipping.draw(-2139062144, left + width - 6, barY, 3.0F, barH);
            }
        }
    }

    @Override
    public void onPointerDragged(int x, int y) {
        int maxScroll = Math.max(0, contentHeight - height);
        int dragDelta = y - lastPointerY;
        // The last per-event movement, scaled by 30, becomes the fling velocity if the pointer is
        // released now.
        dragOffset = dragDelta * 30;
        int newOffset = MathUtil.clampInt(scrollOffset - dragDelta, 0, maxScroll);
        int appliedDelta = scrollOffset - newOffset;
        // Scrolling starts only after the movement would exceed 6 pixels. Until then, lastPointerY
        // stays at the press point, so small moves add up instead of being lost.
        if (!dragging && Math.abs(appliedDelta) > 6) {
            dragging = true;
        }
        if (dragging) {
            scrollOffset = newOffset;
            lastPointerY = y;
        }
        if (pressedChild != null) {
            // The pressed child keeps getting drag events in content coordinates, even after
            // scrolling has begun.
            pressedChild.onPointerDragged(x, y + scrollOffset);
        }
    }

    @Override
    public void onPointerPressed(int x, int y) {
        boolean wasFlinging = flingVelocity != 0;
        flingVelocity = 0;
        dragOffset = 0;
        lastPointerY = y;
        targetScroll = -1;
        dragging = false;
        pressedChild = null;
        // A press that stops a fling only stops it and is not passed to any child.
        if (!wasFlinging) {
            int absolute_y = y + scrollOffset;
            Widget hit = super.findTarget(x, absolute_y);
            if (hit != null) {
                // climb to the nearest ancestor that accepts pointer input
                do {
                    boolean acceptsInput = (hit.flags & 1) != 0;
                    if (acceptsInput) {
                        break;
                    }
                    hit = hit.parent;
                } while (true);

                // A hit that resolves to the pane itself is kept as no pressed child.
                if (hit == this) {
                    hit = null;
                }
                pressedChild = hit;
                if (hit != null) {
                    hit.onPointerPressed(x, absolute_y);
                }
            } else {
                pressedChild = null;
            }
        }
    }

    @Override
    public void onPointerReleased(int x, int y) {
        if (pressedChild != null) {
            if (dragging) {
                // After a drag, the child gets (-1, -1) so the release does not land on it as a
                // tap.
                pressedChild.onPointerReleased(-1, -1);
            } else {
                pressedChild.onPointerReleased(x, y + scrollOffset);
            }
        }
        if (dragging) {
            // Only a release that ends a drag starts a fling.
            flingVelocity = dragOffset;
        }
        dragging = false;
        pressedChild = null;
        targetScroll = -1;
    }

    @Override
    public void onUpdate() {
        int maxScroll = Math.max(0, contentHeight - height);
        // dt scales motion per update from GameApp.scaleMode.
        float dt = GameApp.scaleMode / 720.0F;

        float fling = flingVelocity;
        if (fling != 0) {
            // Positive velocity scrolls toward the top; reaching either end leaves step at 0 and
            // stops the fling.
            float next = scrollOffset - fling * dt;
            next = MathUtil.clampFloat(next, 0, maxScroll);
            float step = next - scrollOffset;
            scrollOffset = (int) next;
            if (step == 0) {
                flingVelocity = 0;
            }
            // Velocity moves toward zero by at most 300 * dt per update: with dt 0.5 and velocity
            // 600, the change is clamped to -150, leaving 450.
            float decay = -flingVelocity;
            float limit = 300 * dt;
            flingVelocity = decay = MathUtil.clampFloat(decay, -limit, limit) + flingVelocity;
        }

        // targetScroll of -1 means no scroll target; presses and releases reset it.
        boolean animating = !dragging && targetScroll != -1;
        if (!animating) {
            return;
        }

        int off = scrollOffset;
        float delta = targetScroll - off;
        float limit = 0 * dt;
        delta = MathUtil.clampFloat(delta, -limit, limit);
        scrollOffset = (int) (off + delta);
        if (scrollOffset == targetScroll) {
            targetScroll = -1;
        }
    }
}
