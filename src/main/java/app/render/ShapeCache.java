package app.render;

import math.Affine2;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.VertexBuffer;

/**
 * Rounded end cap of the press indicator, built for one bar height: ringGeometry holds the
 * outline points of a right-hand cap, tickGeometry the triangles that fill it.
 */
public final class ShapeCache {
    /**
     * Bar height the cap was built for; 0 until it is built.
     */
    public int color;
    public int size;
    public GeometryData ringGeometry;
    public GeometryData tickGeometry;
    public VertexBuffer ringBuffer;
    public VertexBuffer tickBuffer;
    public final Affine2 transform = new Affine2();

    /**
     * Draws the cap with its flat side at x: dir 1 bulges to the right, -1 to the left.
     */
    public void drawArrow(int x, int y, int dir) {
        Affine2 m = transform;
        m.setScale(dir, 1.0F);
        m.tx = x;
        m.ty = y;
        GlRenderer.setDepthFunc(0x111111);
        GlRenderer.bindTexture(null);
        GlRenderer.setTransform(m);
        GlRenderer.setVertexArray(tickBuffer);
        GlRenderer.bindVertices(ringBuffer, 0);
        GlRenderer.drawElements(4, 0, 114);
    }
}
