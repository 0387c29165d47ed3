package app.mesh;

import mojo.Assets;
import mojo.SpriteQuad;

/**
 * A named sprite atlas from the atlas table (file 4096): its pages and the cells cut from them.
 * GameScreen fills the fields; upload loads the page images and get hands out one cell.
 */
public final class Atlas {
    public static Atlas[] atlases;

    public String name;
    // asset id of the first page image; page i is the image at id cellCount + i
    public int cellCount;
    // width and height of each page, in pixels
    public short[] cellRects;
    // the page of each cell
    public short[] cellIndex;
    // x, y, width and height of each cell on its page
    public short[] cellBounds;
    // one quad per page, holding the page texture once uploaded
    public SpriteQuad[] quads;
    // the quads cut for single cells by buildCell
    public SpriteQuad[] cells;
    // 0 until upload has loaded the pages
    public int loadState;

    /**
     * Returns the atlas with the given name, or null when the table has none.
     */
    public static Atlas load(String name) {
        Atlas[] list = atlases;
        if (list == null) {
            return null;
        }
        for (Atlas atlas : list) {
            if (atlas != null && name.equals(atlas.name)) {
                return atlas;
            }
        }
        return null;
    }

    /**
     * Loads every page image once; later calls do nothing.
     */
    public void upload() {
        if (loadState != 0) {
            return;
        }
        for (int page = 0; page < quads.length; page++) {
            if (quads[page] == null) {
                quads[page] = Assets.getImage(cellCount + page);
            }
        }
        loadState = 1;
    }

    /**
     * Cuts the quad of one cell out of its page; the pages must be uploaded.
     */
    public SpriteQuad buildCell(int cell) {
        if (cells == null) {
            cells = new SpriteQuad[cellIndex.length];
        }
        int at = cell * 4;
        SpriteQuad page = quads[cellIndex[cell]];
        SpriteQuad quad = page.createSubQuad(cellBounds[at], cellBounds[at + 1], cellBounds[at + 2], cellBounds[at + 3]);
        cells[cell] = quad;
        return quad;
    }

    /**
     * Returns the quad of a cell, cutting it on first use.
     */
    public SpriteQuad get(int cell) {
        SpriteQuad quad = cells != null ? cells[cell] : null;
        return quad != null ? quad : buildCell(cell);
    }
}
