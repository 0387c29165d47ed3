/*
 * Draws a two-state animated button, choosing the animation frame and state from its pressed and
 * checked flags and dispatching eventType with the checked value. onUpdate advances the animator,
 * paint reports its size from the current frame bounds, and onRemoved draws it scaled by a pooled
 * spline curve over the time since it was last active.
 */
package app.game;

import app.game2.GameUtils;
import app.mesh.MeshBuilder;
import app.render.AnimationPlayer;
import app.ui.Widget;
import math.Affine2;
import math.Box;
import math.SplineCurve;
import mojo.GameApp;
import mojo.PoolNode;
import mojo.Rect2;

public final class ToggleButton extends Widget
{
    public final int offState;
    public final int onState;
    public int offsetX;
    public int offsetY;
    public int onFrame;
    public int offFrame;
    public boolean checked;
    public final boolean invert;
    public final AnimationPlayer animator;

    public ToggleButton(final int eventType)
    {
        offState = -1;
        onState = -1;
        animator = new AnimationPlayer();
        setEnabled(true);
        this.eventType = eventType;
        invert = false;
    }

    @Override
    public final void paint(final Rect2 out, final int hintW, final int hintH)
    {
        final AnimationPlayer e = animator;
        final float t = GameUtils.toWorldUnits(e.frame2);
        final Affine2 m = e.getMatrix();
        e.frameSet.computeBounds(t, m);
        final Box b = MeshBuilder.boxA;
        // Width and height of the animated bounds are returned in out.left and out.top.
        out.left = (int) (b.maxX - b.minX + 0.0f + 0.0f);
        out.top = (int) (b.maxY - b.minY + 0.0f + 0.0f);
    }

    @Override
    public final void onUpdate()
    {
        animator.advance(GameApp.scaleMode);
    }

    @Override
    public final void onRemoved()
    {
        // Clamped at 0 so that a lastActiveTime ahead of the clock still samples the curve at its
        // start.
        final int elapsed = Math.max(GameApp.sdkLevel - lastActiveTime, 0);
        final SplineCurve sp = (SplineCurve) PoolNode.pool[190];
        final float scale = sp.valueAt(GameUtils.toWorldUnits(elapsed));
        final int x = left + 0 + (width - 0 - 0) / 2 + offsetX;
        final int y = top + 0 + (height - 0 - 0) / 2 + offsetY;
        final Affine2 out = GameUtils.scaleMatrix;
        out.m00 = scale;
        out.m01 = 0.0f;
        out.m10 = 0.0f;
        out.m11 = scale;
        out.tx = x;
        out.ty = y;
        final AnimationPlayer e = animator;
        final float t = GameUtils.toWorldUnits(e.frame2);
        // The uniform scale matrix centred on the widget, plus offsetX and offsetY, is filled in
        // before the frame's transform is sampled into it.
        e.frameSet.sampleTransform(t, -1, out);
    }

    @Override
    public final void onPointerPressed(final int x, final int y)
    {
        updateActivity();
        updateState();

        // With invert, the first press checks the button at once and clears pressed, so the later
        // release does not count as a press.
        if (invert && !checked)
        {
            pressed = false;
            checked = true;
            dispatchEvent(eventType, Boolean.TRUE);
        }
    }

    @Override
    public final void onPointerReleased(final int x, final int y)
    {
        if (consumePress() && containsPoint(x, y))
        {
            // checked changes only when invert is true; otherwise the release dispatches the
            // unchanged checked value.
            checked = checked ^ invert;
            dispatchEvent(eventType, checked ? Boolean.TRUE : Boolean.FALSE);
        }

        updateState();
    }

    public final void updateState()
    {
        // Pressed or checked both show the on frame and state; onState and offState are both -1
        // from the constructor.
        final boolean press = pressed || checked;
        final int state = press ? onState : offState;
        final int frame = press ? onFrame : offFrame;
        final AnimationPlayer e = animator;
        e.color = state;

        // setFrameTiming is called only when the frame changes, so repeated updates do not set the
        // same frame again.
        if (!e.isFrame(frame))
        {
            e.setFrameTiming(frame, 0);
        }
    }
}
