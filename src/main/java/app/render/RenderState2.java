/*
 * Holds static render state shared by passes: framebuffer holders, their target textures, a quad
 * buffer, pass arrays and a scratch transform. resizeTargets keeps the offscreen targets matched
 * to the view size.
 */
package app.render;

import android.opengl.GLES20;

import com.android.billingclient.api.y_2;

import math.Affine2;

import mojo.Framebuffer;
import mojo.GlRenderer;
import mojo.Texture;
import mojo.VertexBuffer;

public abstract class RenderState2 {
    public static int viewKey;
    public static y_2 primaryFbo;
    public static y_2 secondaryFbo;
    public static Texture primaryTarget;
    public static Texture secondaryTarget;
    public static int multisampleCount;
    public static int bufferCount;

    public static VertexBuffer quadBuffer;

    public static final RenderPass[] preRenderPasses = new RenderPass[4];
    public static final RenderPass[] postRenderPasses = new RenderPass[4];
    public static final Affine2 scratchTransform = new Affine2();

    // Recreates the offscreen render targets when the view size changes
    public static void resizeTargets(int width, int height) {
        // Packs the size into one int, so 1280 by 720 becomes (720 << 16) | 1280, and a repeated
        // size does nothing. A first call with 0 by 0 also returns, since viewKey starts at 0.
        int key = (height << 16) | width;
        if (viewKey == key) return;
        viewKey = key;

        // Framebuffer holders and their GL names are created once and reused across resizes.
        if (primaryFbo == null) {
            String tag = GlRenderer.label;
            y_2 holder = new y_2(3);
            holder.a = 36055;
            Framebuffer framebuffer = (Framebuffer) holder.b;
            int[] ids = GlRenderer.tmpNames;
            GLES20.glGenFramebuffers(1, ids, 0);
            framebuffer.id = ids[0];
            primaryFbo = holder;
        }
        Texture fbo = primaryTarget;
        // The old target's handle is released before a texture of the new size replaces it.
        if (fbo != null) fbo.handle.release();
        primaryTarget = GlRenderer.createTexture(width, height, y_2.d);
        primaryFbo.j(primaryTarget);

        // The second target is kept only when multisampleCount exceeds 1.
        if (multisampleCount > 1) {
            if (secondaryFbo == null) {
                y_2 holder = new y_2(3);
                holder.a = 36055;
                Framebuffer framebuffer = (Framebuffer) holder.b;
                int[] ids = GlRenderer.tmpNames;
                GLES20.glGenFramebuffers(1, ids, 0);
                framebuffer.id = ids[0];
                secondaryFbo = holder;
            }
            fbo = secondaryTarget;
            if (fbo != null) fbo.handle.release();
            secondaryTarget = GlRenderer.createTexture(width, height, y_2.d);
            secondaryFbo.j(secondaryTarget);
        }
    }

}
