/*
 * Builds, textures and draws tile-map layers for a scene node. build walks a joint's tracks, and
 * for each visible 'k' track it run-length decodes tile ids into an Ability, writes one quad per
 * non-empty tile column by column into a vertex buffer, and records where each column's quads
 * begin. release then resolves each counted layer's texture, and drawSegment uses the per-column
 * table to draw only the columns that overlap a horizontal span, repeating the layer sideways.
 * Only the first layerCount layers that build filled are read later; activate makes this renderer
 * the static current one.
 */
package app.render;

import app.game2.DataTransform;
import app.game2.Joint;
import app.game2.Track;
import app.games.client.AtlasRegion;
import app.store.ProductDetails;
import mojo.Assets;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.Sprite;
import mojo.Texture;

import static app.render.Ability.DIRECTION_OFFSETS;

public final class TileMapRenderer extends SceneNode {
	public Ability[] layers;
	public int layerCount;
	public TileMapRenderer previous;
	public static TileMapRenderer current;

	@Override
	public final void build(Joint joint, ProductDetails details) {
		// A layer slot is counted only if it ends up with visible tiles, so an empty track's slot
		// is reused by the next track.
		layerCount = 0;
		int start = joint.firstTrack;
		int end = start + joint.trackCount;
		if(start == end) return;

		Track[] tracks = joint.animation.tracks;
		int trackCount = end - start;

		Ability[] layers = this.layers;
		int oldLength = layers == null ? 0 : layers.length;
		// Growing keeps the existing Ability objects, so their old vertex buffers can still be
		// released below.
		if(oldLength < trackCount) {
			Ability[] newLayers = new Ability[trackCount];
			if(oldLength > 0) System.arraycopy(layers, 0, newLayers, 0, oldLength);
			for(int i = oldLength; i < trackCount; i++) newLayers[i] = new Ability();
			layers = newLayers;
			this.layers = layers;
		}

		int maxLayerWidth = 0;
		int minDrawLeft = Integer.MAX_VALUE;
		int maxDrawRight = Integer.MIN_VALUE;
		int maxBottom = Integer.MIN_VALUE;
		int trackIndex = start;

		while(trackIndex < end) {
			Track track = tracks[trackIndex];
			if(track.type == 'k') {
				DataTransform data = (DataTransform)track.transform;
				if(data.visible) {
					Ability layer = layers[layerCount];
					layer.offsetX = data.tx;
					layer.offsetY = data.ty;
					// drawSegment uses this value as the number of horizontal repeats of the
					// layer.
					layer.columnCount = data.top;
					layer.width = data.width;
					layer.height = data.height;

					int total = layer.height * layer.width;
					short[] tileIds = new short[total];
					byte[] pixels = data.pixelData;
					int p = 0;
					int tileIndex = 0;
					int visibleCount = 0;
					// Run-length decoding: a set high bit repeats one tile id, otherwise literal ids follow.
					while(tileIndex < total) {
						int header = pixels[p++] & 255;
						// Each tile id is two big-endian bytes, and -1 marks an empty cell. For
						// example, header 0x83 repeats the next id 4 times, while header 0x02 is
						// followed by 3 literal ids.
						int runLength = (header & 127) + 1;
						if((header & 128) != 0) {
							short value = (short)(pixels[p++] << 8 | pixels[p++] & 255);
							if(value != -1) visibleCount += runLength;
							for(int k = 0; k < runLength; k++) tileIds[tileIndex + k] = value;
						} else {
							for(int k = 0; k < runLength; k++) {
								short value = (short)(pixels[p++] << 8 | pixels[p++] & 255);
								if(value != -1) visibleCount++;
								tileIds[tileIndex + k] = value;
							}
						}
						tileIndex += runLength;
					}

					// With no visible tiles the layer keeps its old buffers and is not counted
					// below.
					if(visibleCount == 0) layer.visibleTileCount = 0;
					else {
						layer.visibleTileCount = visibleCount;
						short resourceId = data.left;
						AtlasRegion region = AtlasRegion.regions[resourceId - AtlasRegion.baseId];
						layer.atlasRegion = region;

						if(layer.vertexBuffer != null) layer.vertexBuffer.release();
						// Four vertices per visible tile; the previous buffer was released just
						// above so rebuilding does not keep both.
						int vertexCount = visibleCount * 4;
						layer.vertexBuffer = GlRenderer.createBuffer(vertexCount, 8338, false);
						layer.indexBuffer = Sprite.getGeometry(visibleCount);

						GeometryData geometry = androidx.activity.h_2.e(vertexCount, 8338);
						AtlasRegion region2 = layer.atlasRegion;
						int width = layer.width;
						int height = layer.height;
						int[] columnOffsets = layer.columnOffsets;
						// The column table is reused when it is long enough and reallocated
						// otherwise.
						if(columnOffsets == null || columnOffsets.length < width) columnOffsets = new int[width];
						layer.columnOffsets = columnOffsets;

						int quadIndex = 0;
						int minVisibleColumn = Integer.MAX_VALUE;
						int maxVisibleColumn = Integer.MIN_VALUE;

						// Quads are written column by column, so each column's quads are
						// contiguous and drawSegment can draw a run of columns with one call.
						for(int col = 0; col < width; col++) {
							float uScale = region2.atlasWidth;
							float vScale = region2.atlasHeight;
							int frameWidth = region2.frameWidth;
							int frameHeight = region2.frameHeight;
							int padding = region2.padding;
							int vertexIndex = quadIndex * 4;
							int colQuadCount = 0;

							for(int row = 0; row < height; row++) {
								short tileId = tileIds[row * width + col];
								if(tileId == -1) continue;

								// The low 12 bits select the atlas cell, bits 12-13 the rotation
								// pair, bit 14 flips x and bit 15 flips y. For example, 0x5041
								// gives index 65, rotation 1 and an x flip.
								int index = tileId & 0xFFF;
								int rotation = tileId >> 12 & 3;
								int dx = (tileId & 0x4000) == 0 ? 1 : -1;
								int dy = (tileId & 0x8000) == 0 ? 1 : -1;
								int tileWorldX = col * frameWidth;
								int tileHalfWidth = frameWidth / 2;
								int tileHalfHeight = frameHeight / 2;
								int tileWorldY = row * frameHeight;
								// The atlas holds 64 cells per row, each padded on every side;
								// with frame 16, padding 1 and index 65, the cell starts at u=19,
								// v=19.
								int uPixel = (frameWidth + padding * 2) * (index & 63) + padding;
								int vPixel = (frameHeight + padding * 2) * (index >> 6) + padding;
								int dirX = DIRECTION_OFFSETS[rotation * 2];
								int dirY = DIRECTION_OFFSETS[rotation * 2 + 1];
								int x0 = tileWorldX + tileHalfWidth;
								int y0 = tileWorldY + tileHalfHeight;
								int u1 = uPixel;
								int v1 = vPixel;
								int u2 = uPixel + frameWidth;
								int v2 = vPixel + frameHeight;
								// Corners are relative to the tile centre and negated on flip, so
								// a flipped tile mirrors about its own centre.
								int localX0 = (0 - tileHalfWidth) * dx;
								int localY0 = (0 - tileHalfHeight) * dy;
								int localX1 = (0 + frameWidth - tileHalfWidth) * dx;
								int localY1 = (0 + frameHeight - tileHalfHeight) * dy;

								float vu1 = u1 / uScale;
								float vv1 = v1 / vScale;
								float vu2 = u2 / uScale;
								float vv2 = v2 / vScale;
								geometry.addQuadTransformed(vertexIndex, x0, y0, dirX, dirY, localX0, localY0, localX1, localY1, vu1, vv1, vu2, vv2);
								colQuadCount++;
								vertexIndex += 4;
							}

							// Quad count in the high 16 bits, first quad index in the low 16 bits.
							columnOffsets[col] = colQuadCount << 16 | quadIndex;
							// For columns with 2, 0 and 3 quads the entries are 2<<16|0, 0<<16|2
							// and 3<<16|2.
							quadIndex += colQuadCount;
							// Empty columns do not widen the visible column range.
							if(colQuadCount != 0) {
								minVisibleColumn = Math.min(minVisibleColumn, col);
								maxVisibleColumn = Math.max(maxVisibleColumn, col);
							}
						}

						layer.tileWidth = region2.frameWidth;
						layer.tileHeight = region2.frameHeight;
						// The range spans the first through the last non-empty column in layer
						// pixels; columns 2..5 with 16-pixel tiles give 32..96, and
						// drawLeft/drawRight shift this by the truncated offsetX.
						layer.boundsLeft = minVisibleColumn * layer.tileWidth;
						layer.boundsRight = (maxVisibleColumn + 1) * layer.tileWidth;
						layer.drawLeft = layer.boundsLeft + (int)layer.offsetX;
						layer.drawRight = layer.boundsRight + (int)layer.offsetX;
						layer.vertexBuffer.uploadRegion(geometry, 0, 0, vertexCount);
						androidx.activity.h_2.i(geometry);
					}

					// Only counted layers contribute to the node's extents.
					if(layer.visibleTileCount != 0) {
						layerCount++;
						maxLayerWidth = Math.max(maxLayerWidth, layer.width * layer.tileWidth);
						minDrawLeft = Math.min(minDrawLeft, layer.drawLeft);
						maxDrawRight = Math.max(maxDrawRight, layer.drawRight);
						int bottom = (int)data.ty + layer.height * layer.tileHeight;
						maxBottom = Math.max(maxBottom, bottom);
					}
				}
			}
			trackIndex++;
		}

		// The widest layer in pixels, the leftmost drawLeft, the rightmost drawRight and the
		// lowest bottom edge are stored in these inherited fields as they stand.
		clipBottom = maxLayerWidth;
		clipTop = minDrawLeft;
		anchorY = maxDrawRight;
		left = maxBottom;
	}

	@Override
	public final void release(ProductDetails details) {
		// Each region's texture is looked up once and cached on the region, so layers sharing a
		// region share it.
		for(int i = 0; i < layerCount; i++) {
			Ability layer = layers[i];
			AtlasRegion region = layer.atlasRegion;
			Texture texture = (Texture)region.texture;
			if(texture == null) {
				texture = Assets.getImage(region.imageId).region;
				region.texture = texture;
			}
			layer.texture = texture;
		}
	}

	@Override
	public final void drawSegment(int zIndex, float parentX, float parentY, float start, float end) {
		for(int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
			Ability layer = layers[layerIndex];
			if(layer.visibleTileCount == 0) continue;

			int scrollableWidth = layer.width * layer.tileWidth;
			float dx = parentX + layer.offsetX;
			float dy = parentY + layer.offsetY;

			// The span is converted to layer-local pixels, with floor and ceil so that partly
			// covered pixels are included.
			int localStart = (int)Math.floor(start - dx);
			int localEnd = (int)Math.ceil(end - dx);
			int boundsLeft = layer.boundsLeft;
			// Skips layers whose span ends before the first visible column or starts past the last
			// repeat's visible edge; with 160 pixels per repeat, 3 repeats and boundsRight 160,
			// that edge is 480.
			if(localEnd <= boundsLeft || localStart >= (layer.columnCount - 1) * scrollableWidth + layer.boundsRight) continue;

			// Starts at the first repeat that holds localStart, with a negative start clamped to
			// repeat 0.
			int repeatIndex = Math.max(localStart, 0) / scrollableWidth;
			float repeatOffset = repeatIndex * scrollableWidth;
			// Each later copy is placed 0.1 pixel short of a full width, so consecutive copies
			// overlap by that much.
			float step = scrollableWidth - 0.1F;
			int repeatCount = layer.columnCount;

			for(; repeatIndex < repeatCount; repeatIndex++) {
				float leftEdge = boundsLeft;
				float clippedLeft = Math.max(localStart - repeatOffset, leftEdge);
				float rightEdge = localEnd;
				float clippedRight = Math.min(rightEdge - repeatOffset, layer.boundsRight);
				int tileWidth = layer.tileWidth;
				// endTile subtracts 1 so that a right edge exactly on a tile boundary excludes the
				// next column; with 16-pixel tiles, 48 ends at column 2.
				int startTile = (int)clippedLeft / tileWidth;
				int endTile = (int)(clippedRight - 1f) / tileWidth;
				int[] columnOffsets = layer.columnOffsets;
				int startEntry = columnOffsets[startTile];
				int endEntry = columnOffsets[endTile];
				// Draws from the start column's first quad through the end column's last quad, at
				// six indices per quad; entries 2<<16|0 and 3<<16|2 give 5 quads, which is 30
				// indices from index 0.
				int rangeStart = startEntry & 65535;

				GlRenderer.setOffset(dx + repeatOffset, dy);
				GlRenderer.setDepthFunc(-1);
				GlRenderer.bindTexture(layer.texture);
				GlRenderer.setVertexArray(layer.indexBuffer);
				GlRenderer.bindVertices(layer.vertexBuffer, 0);
				GlRenderer.drawElements(4, rangeStart * 6, ((endEntry & 65535) + (endEntry >> 16) - rangeStart) * 6);

				repeatOffset += step;
				// Stops once the next copy would begin at or past the requested end.
				if(leftEdge + repeatOffset >= rightEdge) break;
			}
		}
	}

	@Override
	public final void activate() {
		// Keeps the prior current renderer in previous, giving a one-level chain.
		previous = current;
		current = this;
	}
}
