/*
 * Builds and draws a tiled frame around a width by height rectangle. rebuild writes cell-sized
 * quads for the chosen edges and corners from bottomTiles, plus an optional fill quad for
 * topTiles, into one vertex buffer. draw then issues two indexed triangle draws over it. quadCount
 * counts only frame quads, so draw knows where the fill begins; rebuild skips all work when width,
 * height and flags repeat.
 */
package app.game;

import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Sprite;
import mojo.Texture;
import mojo.VertexBuffer;

public final class TextureBuilder {
    public int cell;
    public int color = -1;
    public Texture topTiles;
    public Texture bottomTiles;
    public VertexBuffer vboA;
    public VertexBuffer vboB;
    public int quadCount;
    public int lastColor;
    public int lastX;
    public int lastFlags;

    /**
     * Offsets count vertices, four per quad, so each added quad returns offset + 4.
     */
    public final int addQuad(GeometryData data, int offset, int x, int y, float u, float v, float hw, float hh) {
        data.addQuadColored(offset, x, y, x + cell, y + cell, u, v, hw, hh, -1);
        return offset + 4;
    }

    /**
     * Every quad in the row gets the same texture rectangle, stepping by (offsetX, offsetY).
     */
    public final int addQuadRow(GeometryData data, int offset, int count, int offsetX, int offsetY, int x, int y,
                                float u, float v, float minTU, float maxV) {
        for (int i = 0; i < count; i++) {
            data.addQuadColored(offset, x, y, x + cell, y + cell,
                    u, v, minTU, maxV, -1);
            x += offsetX;
            y += offsetY;
            offset += 4;
        }
        return offset;
    }

    public final void drawAt(int x, int y) {
        GlRenderer.setDepthFunc(color);
        GlRenderer.setOffset(x, y);
        draw();
    }

    /**
     * Mode 4 is GL_TRIANGLES, and six indices draw one quad, so the frame uses quadCount * 6
     * indices and the fill the next six.
     */
    public final void draw() {
        GlRenderer.setVertexArray(vboA);
        GlRenderer.bindVertices(vboB, 0);
        int nameEdge2 = quadCount;
        nameEdge2 *= 6;
        if ((lastFlags & 0b11110) != 0) {
            GlRenderer.bindTexture(bottomTiles);
            GlRenderer.drawElements(4, 0, nameEdge2);
        }
        if ((lastFlags & 1) != 0) {
            GlRenderer.bindTexture(topTiles);
            GlRenderer.drawElements(4, nameEdge2, 6);
        }
    }

    public final void rebuild(int width, int height, int flags) {
        if (lastColor == width &&
                lastX == height && lastFlags == flags) {
            return;
        }
        lastColor = width;
        lastX = height;
        lastFlags = flags;
        Texture tiles = bottomTiles;
        int texWidth = tiles.widthPx;
        int texHeight = tiles.heightPx;
        float w = texWidth;
        float h = texHeight;
        int cell = this.cell;
        // Integer division drops partial cells: width 70 with cell 16 gives 4 tiles covering 64.
        // Width 64, height 32 and cell 16 size the buffer for 2*2 + 4*2 + 4 = 16 frame quads plus
        // one fill.
        int widthTiles = width / cell;
        int heightTiles = height / cell;
        int quadCount = heightTiles * 2 + (widthTiles * 2 + 4);
        int edge = -cell;
        float zero = 0;
        float uStart = zero / w;
        float cellSize = cell + 0;
        float uCell = cellSize / w;
        // Corners take the texture's outer cells, and edges take its middle strip.
        float uEdge = (texWidth - cell) / w;
        float uEnd = texWidth / w;
        float vStart = zero / h;
        float vCell = cellSize / h;
        float vEdge = (texHeight - cell) / h;
        float vEnd = texHeight / h;
        int offset = 0;
        GeometryData data = androidx.activity.h_2.e((quadCount + 1) * 4, 8338);
        // flags: 8 top edge, 16 bottom edge, 2 left edge, 4 right edge,
        // corners where two edges meet, 1 tiled fill
        if ((flags & 8) != 0) {
            // Edges lie outside the rectangle: top at y = -cell, bottom at y = height, left at x =
            // -cell, right at x = width.
            offset = addQuadRow(data, 0, widthTiles,
                    cell, 0, 0, edge, uCell, vStart, uEdge, vCell);
        }
        if ((flags & 0b10000) != 0) {
            offset = addQuadRow(data, offset, widthTiles,
                    cell, 0, 0, height, uCell, vEdge, uEdge, vEnd);
        }
        if ((flags & 2) != 0) {
            offset = addQuadRow(data, offset, heightTiles,
                    0, cell, edge, 0, uStart, vCell, uCell, vEdge);
        }
        if ((flags & 4) != 0) {
            offset = addQuadRow(data, offset, heightTiles,
                    0, cell, width, 0, uEdge, vCell, uEnd, vEdge);
        }
        // Each corner needs both of its edges: 10 = top and left, 12 = top and right, 18 = bottom
        // and left, 20 = bottom and right.
        if ((flags & 10) == 10) {
            offset = addQuad(data, offset, edge, edge, uStart, vStart, uCell, vCell);
        }
        if ((flags & 12) == 12) {
            offset = addQuad(data, offset, width, edge, uEdge, vStart, uEnd, vCell);
        }
        if ((flags & 18) == 18) {
            offset = addQuad(data, offset, edge, height, uStart, vEdge, uCell, vEnd);
        }
        if ((flags & 20) == 20) {
            offset = addQuad(data, offset, width, height, uEdge, vEdge, uEnd, vEnd);
        }
        this.quadCount = offset / 4;
        if ((flags & 1) != 0) {
            float fillWidth = width;
            float fillHeight = height;
            float cellF = cell;
            // Fill texture coordinates run to width / cell and height / cell, one texture span per
            // cell.
            data.addQuadColored(offset, zero, zero, fillWidth, fillHeight, 0.0F, 0.0F,
                    fillWidth / cellF, fillHeight / cellF, -1);
            offset += 4;
        }
        int totalQuads = offset / 4;
        // The old buffer is released before a new one sized to the written quads is created and
        // filled.
        if (vboB != null) {
            vboB.release();
        }
        vboB = GlRenderer.createBuffer(totalQuads * 4, 8338, false);
        vboA = Sprite.getGeometry(totalQuads);
        vboB.uploadRegion(data, 0, 0, offset);
        androidx.activity.h_2.i(data);
    }
}
