/*
 * Static clipping helpers built on shared state. draw renders the target vertex buffer untextured
 * through a reused scale-and-translate transform. setScissor clamps a requested box to the
 * viewport, stores it in scissor, and updates the GL scissor only when the box differs from
 * GlRenderer.currentScissor. Callers set target and viewport first, because both methods read them
 * without checks.
 */
package mojo;

import android.opengl.GLES20;
import math.Affine2;

public abstract class Clipping {
    public static VertexBuffer target;
    public static final Rect2 scissor = new Rect2();
    public static final Rect2 viewport = new Rect2();
    public static final Affine2 transform2 = new Affine2();

    static {
        new Affine2();
    }

    /**
     * Reuses transform2 instead of allocating, so the transform holds only until the next call.
     * Depth function, texture and transform are all set before the vertices are bound and drawn.
     */
    public static void draw(int stencilFunc, float x, float y, float scaleX, float scaleY) {
        Affine2 affine = transform2;
        affine.setScale(scaleX, scaleY);
        affine.tx = x;
        affine.ty = y;

        GlRenderer.setDepthFunc(stencilFunc);
        GlRenderer.bindTexture(null);
        GlRenderer.setTransform(affine);
        GlRenderer.bindVertices(target, 0);
        GlRenderer.drawArrays(0);
    }

    public static void setScissor(int x, int y, int width, int height) {
        scissor.left = x;
        scissor.top = y;
        scissor.width = width;
        scissor.height = height;

        // Example: a viewport of 0,0,800,600 and a request of -10,590,100,40 give right 90 and
        // bottom 600, then x 0 and y 590, so the box becomes 90 by 10.
        int right = viewport.left;
        int bottom = viewport.top;
        int availableWidth = viewport.width;
        int availableHeight = viewport.height;
        right += availableWidth;
        bottom += availableHeight;

        right = Math.min(x + width, right);
        bottom = Math.min(y + height, bottom);

        x = Math.max(x, viewport.left);
        y = Math.max(y, viewport.top);

        // Width or height is clamped to zero when the box lies outside the viewport, so the
        // scissor box is empty and nothing draws.
        width = Math.max(0, right - x);
        height = Math.max(0, bottom - y);

        scissor.left = x;
        scissor.top = y;
        scissor.width = width;
        scissor.height = height;

        // Only touch GL state when the scissor box actually changes
        Rect2 current = GlRenderer.currentScissor;
        if(current.left != x || current.top != y
                || current.width != width || current.height != height) {
            current.left = x;
            current.top = y;
            current.width = width;
            current.height = height;
            // GL counts y from the bottom: with GameApp.height 600, a box at y 590 with height 10
            // goes to y 0.
            GLES20.glScissor(x, GameApp.height - (y + height), width, height);
        }

        // Scissor testing is enabled even when the box is unchanged or empty.
        GlRenderer.setScissorEnabled(true);
    }
}
