/*
 * Draws a sprite revealed progressively: a fade of 1 or more hands a centred transform to the
 * sprite's quad, while partial values draw a slice of a shared triangle fan picked from a table
 * indexed 0 to 99.
 */
package app.render;

import app.game2.GameUtils;
import math.Affine2;
import mojo.GlRenderer;

public final class FadeSprite extends Sprite {
    public ArcMesh sprite; // batched renderer
    public float fadeAmount; // fade progress, 1 or more draws the full quad

    @Override
    public final void activate() {
        // 16.16 fixed point: 0.5 gives 32768, and the table index below is 32768*100 >> 16 = 50.
        int fadeScale = (int) (this.fadeAmount * 65536.0f);
        ArcMesh sprite = this.sprite;
        float x = this.x;
        float y = this.y;
        float rotation = this.cos;
        float scale = this.sin;
        int alpha = this.color;

        if (fadeScale <= 0) {
            return;
        }

        Affine2 matrix = GameUtils.scaleMatrix;

        if (fadeScale >= 65536) {
            matrix.setRotateScale(1.0f, 1.0f, rotation, scale);
            // Full quads are offset by half the width so they sit centred on x, y.
            float halfSize = sprite.quad.width * 1.0f / 2.0f;
            matrix.tx = x - halfSize;
            matrix.ty = y - halfSize;
            sprite.quad.setTransform(matrix);
        } else {
            float size = sprite.quad.width * 1.0f;
            matrix.setRotateScale(size, size, rotation, scale);
            matrix.tx = x;
            matrix.ty = y;

            // packed frame: low 16 bits = first vertex, high 16 bits = vertex count
            int frame = ArcMesh.segmentTable[(fadeScale * 100) >> 16];

            GlRenderer.setDepthFunc(alpha);
            GlRenderer.bindTexture(sprite.texture);
            GlRenderer.setTransform(matrix);
            GlRenderer.setVertexArray(ArcMesh.fanBuffer);
            GlRenderer.bindVertices(ArcMesh.wedgeBuffer, frame & 0xFFFF);
            // Mode 4 with (vertexCount - 2) * 3 indices, since a fan of n vertices forms n - 2
            // triangles.
            GlRenderer.drawElements(4, 0, ((frame >> 16) - 2) * 3);
        }
    }
}
