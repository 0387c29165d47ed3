/*
 * Plain holder for one tile-map layer that TileMapRenderer.build fills and drawSegment reads;
 * DIRECTION_OFFSETS holds four (x, y) pairs indexed by tile rotation.
 */
package app.render;

import app.games.client.AtlasRegion;
import mojo.Texture;
import mojo.VertexBuffer;

public final class Ability {
	public static final int[] DIRECTION_OFFSETS = {1, 0, 0, 1, -1, 0, 0, -1};

	public float offsetX, offsetY;
	public int columnCount, tileWidth, tileHeight;
	public int visibleTileCount, boundsLeft, boundsRight;
	public VertexBuffer vertexBuffer, indexBuffer;
	public Texture texture;
	public AtlasRegion atlasRegion;
	public int[] columnOffsets;
	public int width, height;
	public int drawLeft, drawRight;
}
