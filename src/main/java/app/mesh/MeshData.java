package app.mesh;

import math.Affine2;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.VertexBuffer;

/**
 * One sprite mesh of the mesh bank (file 4114): a slice of the shared position and triangle
 * arrays, cut from its atlas cell. GameScreen reads the bank, emits every mesh once into the
 * shared buffers, and draw then renders one mesh from them.
 */
public final class MeshData {
    public static MeshData[] meshes;
    public static Atlas atlas;
    // positions as x,y pairs, triangles as index triples, edge pairs and extra data
    public static short[] posData;
    public static short[] triData;
    public static short[] edgeData;
    public static short[] extraData;
    public static int posCursor;
    public static int triCursor;
    public static int edgeCursor;
    public static int extraCursor;
    // the shared vertices (indexBuffer) and triangle indices (vertexBuffer) of all meshes
    public static VertexBuffer indexBuffer;
    public static VertexBuffer vertexBuffer;

    // the atlas cell the mesh is textured from
    public short id;
    public short originX;
    public short originY;
    public int vertexOffset;
    public int triOffset;
    public short vertexCount;
    public short triCount;
    // extra data count in the top 8 bits, offset in the low 24
    public int edgeOffset;
    public short minX;
    public short minY;
    public short maxX;
    public short maxY;

    /**
     * Writes the mesh's vertices, placed by m relative to its origin and textured from its atlas
     * cell, at vertex vOff of vtx (format 8338), and its triangles at triangle iOff of idx,
     * numbered from vOff. Returns the vertices written in the low 16 bits and the triangles above.
     */
    public int emit(Affine2 m, int color, GeometryData vtx, int vOff, GeometryData idx, int iOff) {
        Atlas cells = atlas;
        int cell = id * 4;
        int page = cells.cellIndex[id] * 2;
        float pageW = cells.cellRects[page];
        float pageH = cells.cellRects[page + 1];
        short cellX = cells.cellBounds[cell];
        short cellY = cells.cellBounds[cell + 1];
        short[] pos = posData;
        int at = vertexOffset * 2;
        for (int v = 0; v < vertexCount; v++, at += 2) {
            int px = pos[at];
            int py = pos[at + 1];
            float lx = px - originX;
            float ly = py - originY;
            float x = m.m00 * lx + m.m01 * ly + m.tx;
            float y = m.m10 * lx + m.m11 * ly + m.ty;
            vtx.setVertexColorTexture(x, y, (cellX + px) / pageW, (cellY + py) / pageH, vOff + v, color);
        }
        short[] tris = triData;
        int t3 = triOffset * 3;
        for (int t = 0; t < triCount; t++, t3 += 3) {
            idx.addTriangle((iOff + t) * 3, vOff + tris[t3], vOff + tris[t3 + 1], vOff + tris[t3 + 2]);
        }
        return vertexCount | triCount << 16;
    }

    /**
     * Draws the mesh from the shared buffers with transform m, tinted by color (-1 is white).
     */
    public void draw(Affine2 m, int color) {
        GlRenderer.setTransform(m);
        GlRenderer.setDepthFunc(color);
        GlRenderer.bindTexture(atlas.quads[atlas.cellIndex[id]].region);
        GlRenderer.setVertexArray(vertexBuffer);
        GlRenderer.bindVertices(indexBuffer, 0);
        GlRenderer.drawElements(4, triOffset * 3, triCount * 3);
    }
}
