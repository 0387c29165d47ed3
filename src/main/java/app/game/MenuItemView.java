/*
 * One selectable icon slot inside a MenuPanel. updateIcon picks the two icons, the tint and an
 * optional badge from the bound RecordState and from the flag bits in slotIndex. onRemoved draws
 * the icon, scaled by a spline over the time since selection, and then the badge. The pointer
 * handlers turn a press and release with at most 8 px of drag into an event. MenuPanel.bindItem
 * sets data and slotIndex before calling updateIcon.
 */
package app.game;

import app.game2.GameUtils;
import app.mesh.MeshBuilder;
import app.ui.Alignment;
import app.ui.Widget;
import math.Affine2;
import math.Matrix4;
import math.SplineCurve;
import mojo.GameApp;
import mojo.GlRenderer;
import mojo.PoolNode;
import mojo.Rect2;

public final class MenuItemView extends Widget {
    public RecordState data;
    public Matrix4 tint;
    public boolean selected;
    public boolean pressed2;
    public int slotIndex;
    public int visualTimer;
    public int animCycleLimit;
    public int rank;
    public int lastTick;
    public int downX;
    public int downY;
    public int iconA;
    public int iconB;
    public float scale;
    public int badgeIndex = -1;

    @Override
    public final void paint(Rect2 result, int maxWidth, int maxHeight) {
        // The reported size is the header's square item width, so parent must be a MenuPanel.
        result.top = result.left = ((MenuPanel) parent).headerView.itemWidth;
    }

    @Override
    public final void onRemoved() {
        int centerX = left + 0 + (width / 2);
        int centerY = top + Widget.instanceCount + (height / 2);
        RecordState entry = data;
        if ((entry == null ? 1 : 0) != 0) {
            return;
        }

        // The time is measured from lastTick, which is refreshed when the item becomes selected,
        // so the scale spline restarts on each selection. It is clamped so that it never goes
        // negative.
        int deltaTime = Math.max(GameActivity.instance.elapsedTime - lastTick, 0);
        float scaleFactor = ((SplineCurve) PoolNode.pool[272]).valueAt(GameUtils.toWorldUnits(deltaTime));
        GlRenderer.setTintColor(tint);

        int sprite = selected ? iconB : iconA;
        Affine2 matrix = GameUtils.scaleMatrix;
        // Uniform scale with no rotation.
        matrix.m00 = scaleFactor * this.scale;
        matrix.m01 = 0f;
        matrix.m10 = 0f;
        matrix.m11 = matrix.m00;
        matrix.tx = centerX;
        matrix.ty = centerY;
        GameUtils.drawLayer(sprite, -1, matrix);
        GlRenderer.markStateDirty();

        int currentTick = GameApp.sdkLevel;
        // A badgeIndex of -1 means no badge. Otherwise it indexes MeshBuilder.parts, and the phase
        // is counted from visualTimer.
        if (badgeIndex != -1) {
            int badgePhase = Math.max(currentTick - visualTimer, 0);
            int partIndex = badgeIndex;
            MeshBuilder.parts[partIndex].sampleTransform(GameUtils.toWorldUnits(badgePhase), -1, matrix);
        }
    }

    @Override
    public final void onPointerPressed(int x, int y) {
        pressed2 = true;
        downX = x;
        downY = y;
    }

    @Override
    public final void onPointerDragged(int x, int y) {
        int diffHorizontal = Math.abs(x - downX);
        int diffVertical = Math.abs(y - downY);
        // The press is cancelled once the pointer moves more than 8 px on either axis, for example
        // 9 px sideways. Once false, it stays false until the next press.
        pressed2 = ((diffHorizontal <= 8) && (diffVertical <= 8)) & pressed2;
    }

    @Override
    public final void onPointerReleased(int x, int y) {
        // The event fires only when the press survived dragging and the release falls inside the
        // item.
        if (pressed2 && containsPoint(x, y)) {
            dispatchEvent(eventType, null);
        }
    }

    @Override
    public final void onUpdate() {
        int nowSdk = GameApp.sdkLevel;
        // Each time GameApp.sdkLevel reaches animCycleLimit, a new visualTimer is computed from
        // rank and the current value, and the next recompute is set 2160 later.
        if (nowSdk >= animCycleLimit) {
            int seed = androidx.activity.f_2.b(rank, 720, 12, nowSdk);
            visualTimer = seed;
            animCycleLimit = nowSdk + 2160;
        }
    }

    public final void updateIcon() {
        RecordState entry = data;
        if (entry == null) {
            return;
        }

        // slotIndex is used as flag bits: 4 selects the alternate icon set, 32 highlights, 2
        // allows a badge, and 16 picks the other badge variant.
        int flags = slotIndex;
        boolean useAltSet = (flags & 4) != 0;
        short resolvedIconA;
        if (useAltSet) {
            resolvedIconA = entry.owner.altIconA;
        } else {
            // The last icons are used when kind + 1 equals entry.flags, for example kind 2 with
            // flags 3.
            boolean hasExplicitLast = entry.kind + 1 == entry.flags;
            resolvedIconA = hasExplicitLast ? entry.owner.lastIconA : entry.owner.iconA;
        }

        iconA = resolvedIconA;
        short resolvedIconB;
        if (useAltSet) {
            resolvedIconB = entry.owner.altIconB;
        } else {
            boolean hasExplicitLast = entry.kind + 1 == entry.flags;
            resolvedIconB = hasExplicitLast ? entry.owner.lastIconB : entry.owner.iconB;
        }

        iconB = resolvedIconB;
        boolean isHighlighted = (flags & 32) != 0;
        tint = isHighlighted ? GameActivity.highlightTint : Matrix4.IDENTITY;

        int mode = -1;
        // A badge is shown only when bit 2 is set and more levels remain. Highlight takes
        // precedence over the alternate set.
        if ((flags & 2) != 0) {
            boolean hasMoreLevels = (entry.kind + 1) < entry.flags;
            boolean doubleProgress = (flags & 16) != 0;
            if (hasMoreLevels) {
                if (isHighlighted) {
                    mode = 884;
                } else if (useAltSet) {
                    mode = doubleProgress ? 882 : 881;
                } else {
                    mode = doubleProgress ? 883 : 879;
                }
            }
        }

        badgeIndex = mode;
        // The tick is refreshed for an already selected item so its scale animation replays with
        // the new icons.
        if (selected) {
            lastTick = GameActivity.instance.elapsedTime;
        }
    }

    public MenuItemView() {
        setEnabled(true);
        anchor = Alignment.DEFAULT_ANCHOR;
    }
}
