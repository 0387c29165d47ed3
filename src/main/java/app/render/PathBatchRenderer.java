/*
 * Bakes the visible meshes of one animation joint into a single indexed buffer pair and draws
 * horizontal slices of it. build collects the meshes, orders them by horizontal extent and writes
 * their geometry back to back, so each mesh owns a contiguous triangle range. It then builds a
 * slice table mapping a start x to the triangle span visible from it. release resolves the
 * texture, drawSegment finds the slice for the requested x, caching the last one, and issues one
 * draw call, and activate pushes the renderer onto a static list through current and previous.
 */
package app.render;

import app.game2.AnimationSet;
import app.game2.Joint;
import app.game2.Track;
import app.game2.Transform;
import app.mesh.Atlas;
import app.mesh.MeshData;
import app.store.ProductDetails;
import util.MathUtil;
import game.entity.GameWorld2;
import math.Affine2;
import math.Box;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.VertexBuffer;

import net.brinevio.flt.MainActivity;

public final class PathBatchRenderer extends SceneNode {
    public static PathBatchRenderer current;
    /**
     * Holds the arrays, GL buffers and cursor shared by build and drawSegment.
     */
    public final VertexLayout buffers;
    public PathBatchRenderer previous;

    public PathBatchRenderer() {
        buffers = new VertexLayout();
    }

    @Override
    public final void build(Joint entry, ProductDetails productDetails) {
        AnimationSet animation = entry.animation;
        int entryId = entry.jointIndex;

        VertexLayout buffers = this.buffers;
        Joint target = animation.joints[entryId];
        Track[] tracks = animation.tracks;
        short firstTrack = target.firstTrack;
        short trackCount = target.trackCount;
        // Only simple joints get flags 0, which later clamps slice edges at 0; others get
        // Integer.MIN_VALUE, which leaves them unclamped.
        boolean isSimpleJoint = target.weight == 1 && target.scaleX == 1.0f && target.offsetX == 0.0f;
        buffers.flags = isSimpleJoint ? 0 : Integer.MIN_VALUE;
        buffers.count = 0;

        // Three ints per mesh: left x, right x, then the track index, which the emit loop replaces
        // with a packed triangle range. trackCount*3 is enough because at most one entry is added
        // per track.
        int[] ranges = buffers.ranges;
        if (ranges == null || ranges.length < (trackCount * 3)) {
            buffers.ranges = new int[trackCount * 3];
        }
        int meshCount = 0;
        int indexCount = 0;
        int vertexCount = 0;
        // collect the visible meshes, sorted by their horizontal extent
        for (int i = 0; i < trackCount; i++) {
            int trackIndex = firstTrack + i;
            Track track = tracks[trackIndex];
            // Tracks of other types and hidden transforms contribute nothing.
            if (track.type != 108) continue;
            Transform transform = track.transform;
            if (!transform.visible) continue;

            short index = transform.index;
            MeshData meshData = MeshData.meshes[index];
            vertexCount += meshData.vertexCount;
            indexCount += meshData.triCount;
            meshCount++;

            Box box = VertexLayout.scratchBox;
            float tx = transform.tx;
            float ty = transform.ty;
            Affine2 px = Transform.scratchMatrix;
            px.tx = tx;
            px.ty = ty;
            px.setRotateScale(transform.scaleX, transform.scaleY, transform.cosAngle, transform.sinAngle);
            // Mesh bounds are transformed by the track's scale, rotation and translation, then
            // widened to whole pixels.
            box.setFromTransformedRect(px, meshData.minX, meshData.minY, meshData.maxX, meshData.maxY);

            int screenX = (int) Math.floor(box.minX);
            int screenRight = (int) Math.ceil(box.maxX);
            int insertIdx = buffers.count;
            // Scanning from the end, the new mesh moves in front of each entry lying wholly to its
            // right until it meets one it overlaps, so overlapping meshes keep their collection
            // order. With entries (10,20) and (30,40), a new (0,5) goes to index 0, while (0,35)
            // overlaps (30,40) and is appended.
            for (int j = insertIdx - 1; j >= 0; j--) {
                boolean overlap;
                int base = j * 3;
                int[] rangeArr = buffers.ranges;
                int rangeStart = rangeArr[base + 0];
                int rangeEnd = rangeArr[base + 1];
                if (screenRight > rangeStart && screenX < rangeEnd) {
                    overlap = true;
                } else {
                    overlap = false;
                }
                if (overlap) break;
                int left = screenX;
                if (left < rangeStart) {
                    insertIdx = j;
                }
            }
            int[] rangeArr2 = buffers.ranges;
            int insertPos = insertIdx * 3;
            int countToMove = buffers.count - insertIdx;
            int moveCount = countToMove * 3;
            MainActivity activity = Platform.activity;
            // Shifts the tail one entry to the right to open the insertion slot.
            System.arraycopy(rangeArr2, insertPos, rangeArr2, (insertIdx + 1) * 3, moveCount);
            int[] ranges3 = buffers.ranges;
            ranges3[insertPos + 0] = screenX;
            ranges3[insertPos + 1] = screenRight;
            ranges3[insertPos + 2] = trackIndex;
            buffers.count++;
        }

        // With no mesh, rangeMin, rangeMax and the slice table keep their earlier values.
        if (meshCount == 0) {
            buffers.vertexCount = 0;
            buffers.count = 0;
        } else {
            GeometryData geom = androidx.activity.h_2.e(indexCount * 3, 0);
            GeometryData data = androidx.activity.h_2.e(vertexCount, 8338);
            int vertexOffset = 0;
            int indexOffset = 0;
            short lastTextureId = -1;
            int rangeMin = Integer.MAX_VALUE;
            int rangeMax = Integer.MIN_VALUE;
            for (int i = 0; i < meshCount; i++) {
                int base = i * 3;
                int[] rangeArr3 = buffers.ranges;
                int minX = rangeArr3[base + 0];
                int maxX = rangeArr3[base + 1];
                int slot = base + 2;
                Track track2 = tracks[rangeArr3[slot]];
                Transform transform2 = track2.transform;
                short index2 = transform2.index;
                MeshData meshData2 = MeshData.meshes[index2];
                Atlas atlas = MeshData.atlas;
                short textureIndex = meshData2.id;
                // Only the last mesh's texture is kept, so all meshes of the joint are drawn with
                // one texture.
                lastTextureId = atlas.cellIndex[textureIndex];
                float tx2 = transform2.tx;
                float ty2 = transform2.ty;
                Affine2 px2 = Transform.scratchMatrix;
                px2.tx = tx2;
                px2.ty = ty2;
                px2.setRotateScale(transform2.scaleX, transform2.scaleY, transform2.cosAngle, transform2.sinAngle);

                // packed result: high 16 bits = index units, low 16 bits = vertices written
                int unit = meshData2.emit(px2, mojo.Sprite.multiplyAlpha(transform2.zOrder, transform2.blend), data, vertexOffset, geom, indexOffset);
                int[] ranges4 = buffers.ranges;
                // The track slot becomes first triangle in the high half and end triangle in the
                // low half; meshes of 4 and 6 triangles pack as 0<<16|4 and 4<<16|10. Counts are
                // in triangles, which is why finalVertexCount multiplies by three, and the 16-bit
                // halves cap the batch at 65535 triangles.
                int indexPos = indexOffset << 16;
                indexOffset += unit >> 16;
                ranges4[slot] = indexPos | indexOffset;
                vertexOffset += unit & 0xFFFF;
                // rangeMin and rangeMax span every mesh and bound what drawSegment treats as
                // visible.
                rangeMin = Math.min(rangeMin, minX);
                rangeMax = Math.max(rangeMax, maxX);
            }
            buffers.count = meshCount;
            buffers.rangeMin = rangeMin;
            buffers.rangeMax = rangeMax;

            int viewWidth = GameWorld2.viewWidth;
            // The slice table culls by the view width when one is known.
            if (viewWidth != 0 && meshCount != 0) {
                int flags2 = buffers.flags;
                int needed = meshCount * 2;
                int[] rangeArr4 = VertexLayout.scratchRanges;
                if (rangeArr4 == null || rangeArr4.length < needed) {
                    VertexLayout.scratchRanges = new int[needed];
                }
                int[] scratch = VertexLayout.scratchRanges;
                for (int i = 0; i < buffers.count; i++) {
                    int[] rangeArr5 = buffers.ranges;
                    int minRangeX = rangeArr5[(i * 3) + 0];
                    int maxRangeX = rangeArr5[(i * 3) + 1];
                    int baseIdx = i * 2;
                    // A view starting at x shows x to x + viewWidth, so a mesh becomes visible
                    // once x passes its left edge minus viewWidth; that value and the right edge
                    // are the points where the visible set changes.
                    scratch[baseIdx + 0] = Math.max(minRangeX - viewWidth, flags2);
                    scratch[baseIdx + 1] = maxRangeX;
                }
                int totalBuffers = buffers.count;
                int bufferEntryWidth = totalBuffers * 2;
                MathUtil.sortPrefix(bufferEntryWidth, scratch);
                int[] segments = buffers.segments;
                if (segments == null || segments.length < bufferEntryWidth * 2) {
                    buffers.segments = new int[bufferEntryWidth * 2];
                }
                // one segment per distinct edge: start x followed by the packed index range visible from it
                int segInsertIdx = 0;
                int prevStartX = Integer.MAX_VALUE;
                // The last sorted edge gets no slice of its own; a terminating entry closes the
                // table instead.
                for (int i = 0; i < bufferEntryWidth - 1; i++) {
                    int val = scratch[i];
                    // Repeated edges collapse into one slice only when equal values sit next to
                    // each other in scratch.
                    if (val == prevStartX) continue;
                    int[] segArr = buffers.segments;
                    int currStartX = segInsertIdx + 1;
                    segArr[segInsertIdx] = val;
                    // A slice starting at val covers the window val to val + viewWidth.
                    int currEndX = val + viewWidth;
                    segInsertIdx = currStartX + 1;
                    int minBoundDist = Integer.MAX_VALUE;
                    int maxBoundDist = Integer.MIN_VALUE;
                    for (int k = 0; k < buffers.count; k++) {
                        int[] k_arr = buffers.ranges;
                        int headRange = k * 3;
                        int headStart = k_arr[headRange];
                        int headEnd = k_arr[headRange + 1];
                        // Since meshes occupy contiguous triangle ranges in sorted order, the span
                        // from the smallest start to the largest end covers every overlapping
                        // mesh, plus any meshes lying between them.
                        if (headStart <= currEndX && headEnd > val) {
                            int rangeVal = k_arr[headRange + 2];
                            int headMinX = rangeVal >> 16 & 0xFFFF;
                            minBoundDist = Math.min(minBoundDist, headMinX);
                            int headMaxX = rangeVal & 0xFFFF;
                            maxBoundDist = Math.max(maxBoundDist, headMaxX);
                        }
                    }
                    // When nothing overlaps, maxBoundDist stays Integer.MIN_VALUE, and shifting it
                    // left by 16 overflows to 0, so the packed slice is 0 and drawSegment skips
                    // it.
                    if (minBoundDist == Integer.MAX_VALUE) {
                        minBoundDist = 0;
                    }
                    int boundWidth = maxBoundDist - minBoundDist;
                    segArr[currStartX] = boundWidth << 16 | minBoundDist;
                    prevStartX = val;
                }
                int[] rangeArr7 = buffers.segments;
                int lastIdx = segInsertIdx + 1;
                // Terminating entry at rangeMax with an empty payload gives the search an upper
                // bound; segmentCount includes it.
                rangeArr7[segInsertIdx] = buffers.rangeMax;
                rangeArr7[lastIdx] = 0;
                int lastValIdx = lastIdx + 1;
                buffers.segmentCount = lastValIdx / 2;
            } else {
                // Without a view width one slice from rangeMin to rangeMax holds every mesh.
                if (buffers.segments == null || buffers.segments.length < 4) {
                    buffers.segments = new int[4];
                }
                buffers.segments[0] = rangeMin;
                // All triangles from triangle 0, packed as count << 16 | first.
                buffers.segments[1] = indexOffset << 16;
                buffers.segments[2] = rangeMax;
                buffers.segments[3] = 0;
                buffers.segmentCount = 2;
            }
            // cursorStart and cursorEnd both 0 make the first drawSegment call miss the cache for
            // any x, and cursor -1 makes its search begin at slice 0.
            buffers.cursor = -1;
            buffers.cursorStart = 0;
            buffers.cursorEnd = 0;

            int finalVertexCount = indexOffset * 3;
            VertexBuffer vb = buffers.vertexBuffer;
            // GL buffers are reused when their reserved size suffices; otherwise they are released
            // and recreated at the new size.
            if (vb == null || vb.reserved < finalVertexCount) {
                if (vb != null) {
                    vb.release();
                }
                buffers.vertexBuffer = GlRenderer.createBuffer(finalVertexCount, 0, false);
            }
            buffers.vertexBuffer.uploadRegion(geom, 0, 0, finalVertexCount);
            VertexBuffer aux = buffers.auxBuffer;
            if (aux == null || aux.reserved < vertexOffset) {
                if (aux != null) {
                    aux.release();
                }
                buffers.auxBuffer = GlRenderer.createBuffer(vertexOffset, 8338, false);
            }
            buffers.auxBuffer.uploadRegion(data, 0, 0, vertexOffset);
            buffers.vertexCount = finalVertexCount;
            androidx.activity.h_2.i(geom);
            androidx.activity.h_2.i(data);
            buffers.textureId = lastTextureId;
        }
        // Exports the horizontal extent through the inherited clip and anchor fields.
        clipTop = buffers.rangeMin;
        anchorY = clipBottom = buffers.rangeMax;
    }

    @Override
    public final void release(ProductDetails productDetails) {
        VertexLayout buffers = this.buffers;
        int textureId = buffers.textureId;
        // drawSegment binds the region stored here, so this runs after build and before drawing.
        buffers.texture = MeshData.atlas.quads[textureId].region;
    }

    @Override
    public final void drawSegment(int viewWidth, float offsetX, float offsetY, float xStart, float xEnd) {
        VertexLayout buffers = this.buffers;
        // Converts the requested interval into mesh coordinates by removing offsetX.
        int start = (int) Math.floor(xStart - offsetX);
        int end = (int) Math.ceil(xEnd - offsetX);
        int rangeMin = buffers.rangeMin;
        boolean visible = end > rangeMin && start < buffers.rangeMax;
        if (!visible) return;
        int clampedStart = Math.max(start, rangeMin);
        int visibleSlice = 0;
        // The cached slice is reused while clampedStart stays inside it.
        if (clampedStart < buffers.cursorStart || clampedStart >= buffers.cursorEnd) {
            // binary search for the segment containing clampedStart, starting after the cached one
            int searchStartIdx = buffers.segmentCount - 1;
            int searchCurrIdx = buffers.cursor + 1;
            int searchSegmentStart = 0;
            while (true) {
                // Slice i covers segments[2i] up to, but not including, segments[2i+2]; the search
                // narrows low and high around that test, starting one past the cached index.
                if (clampedStart < buffers.segments[searchCurrIdx * 2]) {
                    searchStartIdx = searchCurrIdx;
                } else if (clampedStart >= buffers.segments[(searchCurrIdx + 1) * 2]) {
                    searchSegmentStart = searchCurrIdx;
                } else {
                    buffers.cursor = searchCurrIdx;
                    buffers.cursorStart = buffers.segments[searchCurrIdx * 2];
                    buffers.cursorEnd = buffers.segments[(searchCurrIdx + 1) * 2];
                    visibleSlice = buffers.segments[(searchCurrIdx * 2) + 1];
                    buffers.cursorValue = visibleSlice;
                    break;
                }
                searchCurrIdx = (searchSegmentStart + searchStartIdx) / 2;
            }
        } else {
            visibleSlice = buffers.cursorValue;
        }
        if (visibleSlice != 0) {
            GlRenderer.setOffset(offsetX, offsetY);
            GlRenderer.setDepthFunc(-1);
            GlRenderer.bindTexture(buffers.texture);
            GlRenderer.setVertexArray(buffers.vertexBuffer);
            GlRenderer.bindVertices(buffers.auxBuffer, 0);
            // Payload is count << 16 | first triangle; 0x00060004 draws 6 triangles from triangle
            // 4, passed as 12 and 18 in indices.
            GlRenderer.drawElements(4, (visibleSlice & 0xFFFF) * 3, (visibleSlice >> 16) * 3);
        }
    }

    // Links this renderer in front of the shared list
    @Override
    public final void activate() {
        previous = current;
        current = this;
    }
}
