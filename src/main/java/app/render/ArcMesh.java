package app.render;

import mojo.GeometryData;
import mojo.SpriteQuad;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * A round image drawn whole or as a pie wedge that grows clockwise from 12 o'clock. The wedges
 * for each percent of a turn share one vertex buffer; segmentTable gives each one's first vertex
 * (low 16 bits) and vertex count (high 16 bits), drawn as a fan through fanBuffer.
 */
public final class ArcMesh
{
    // the four square corners in wedge order: top right, bottom right, bottom left, top left
    public static final float[] cornerOffsets = {1, -1, 1, 1, -1, 1, -1, -1};
    // per 45-degree section: base x, x step, base y, y step of the edge point along the square
    public static final float[] edgeOffsets = {
            0, 1, -1, 0,    1, 0, 0, -1,    1, 0, 0, 1,    0, 1, 1, 0,
            0, -1, 1, 0,    -1, 0, 0, 1,    -1, 0, 0, -1,  0, -1, -1, 0};
    public static VertexBuffer wedgeBuffer;
    public static VertexBuffer fanBuffer;
    public static int[] segmentTable;

    public SpriteQuad quad;
    public Texture texture;
    public int texWidth;
    public int texHeight;
    // the circle's radius and centre on the texture, in pixels
    public int radius;
    public int centerX;
    public int centerY;

    /**
     * Writes one wedge vertex from a point of the square -1..1: positions span half a unit each
     * way, so a wedge scaled by the quad's width covers the quad, and the texture point is the
     * same offset from the circle's centre.
     */
    public final void addVertex(GeometryData geometry, int vertex, float x, float y)
    {
        float u = (this.centerX + x * this.radius) / this.texWidth;
        float v = (this.centerY + y * this.radius) / this.texHeight;
        geometry.setVertexColorTexture(x * 0.5F, y * 0.5F, u, v, vertex, -1);
    }
}
