/*
 * Turns keyframed node animations into GPU quad geometry at load time, then draws, bounds and
 * queries it per frame. buildGeometry walks the parts in order. For each frame, computeVertices
 * evaluates every node's curves into the shared tables vertexBuffer, vertexPairs and
 * markedVertices. buildGeometry then packs per-frame bounds into instanceBuffer, splits the frames
 * into runs, and emits one quad per drawn node per run into a single uploaded buffer. The same
 * pass stores per-key transforms for shapes and attachment points, then drops the load-time
 * tables, so computeVertices and buildGeometry only work before that release. At run time the
 * sampling methods read the seven-int frame rows in instanceBuffer and blend by where the time
 * falls inside its run or key segment.
 */
package app.mesh;

import androidx.activity.f_2;

import math.Affine2;
import math.Box;
import math.Path;

import mojo.Base;
import mojo.Texture;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.Sprite;
import mojo.VertexBuffer;

import net.brinevio.flt.MainActivity;

import util.MathUtil;

/** Animated sprite part: precomputes per-frame node transforms and bounds,
 *  builds the quads for all parts and draws them. */
public final class MeshBuilder extends Base {
    public static int instanceCount;
    // load-time cursors into instanceBuffer and indexTable while GameScreen reads the parts
    public static int dirtyFlag, pendingCount;
    /**
     * Per shape slot, the region's packed shape reference: point count in the top byte, start
     * index into meshPoints below it. Filled by buildGeometry and read by appendSamples.
     */
    public static int[] shapeRefs;
    /**
     * Six floats per shape per key: x, y, scaleX, scaleY, rotation, shear. Key k of a part sits
     * one stride of shapeCount * 6 after key k - 1.
     */
    public static float[] shapeTransforms;
    /**
     * Length given to shapeRefs; it has to cover every part's shapeData base plus its shape count.
     */
    public static int boneTotal;
    /**
     * Number of six-float transforms shapeTransforms holds across all parts and keys.
     */
    public static int shapeTransformCount;
    /**
     * Same per-key six-float layout as shapeTransforms, for nodes flagged with bit 2, holding the
     * node transform without any offset. Not allocated when attachTransformCount is zero.
     */
    public static float[] attachTransforms;
    public static int attachTransformCount;
    /**
     * One bit per frame, set by computeVertices when a node of that frame has shear and lacks flag
     * 0x80; buildGeometry ends a run at such a frame.
     */
    public static int[] markedVertices;
    /**
     * Two ints per slot (frame * keyCount + node): the colour returned by Sprite.multiplyAlpha,
     * then the draw layer offset by 7. Slots are indexed by frame and node only, so they hold just
     * the part being built.
     */
    public static int[] vertexBuffer;
    /**
     * Eight floats per slot: x, y, scaleX, scaleY, cos, sin, angle and shear of the node transform
     * for that frame.
     */
    public static float[] vertexPairs;
    /**
     * Parts in the order their quads are laid out in the shared vertex buffer.
     */
    public static MeshBuilder[] parts;
    public static Atlas atlas;
    /**
     * buildGeometry reserves frames 0 to rowsPerSlice, and each part evaluates frames 0 to
     * gridSize inclusive, so this must be at least every part's gridSize.
     */
    public static int rowsPerSlice;
    /**
     * Slot stride per frame, so no part may have more nodes than this.
     */
    public static int keyCount;
    /**
     * Key times per curve in frames, ascending, read from a curve's key base.
     */
    public static short[] keyTimes;
    /**
     * One value per key, read from a curve's value base in step with keyTimes.
     */
    public static float[] curveValues;
    /**
     * Three shorts per curve: type (channel in the high byte, key count in the low byte), key base
     * and value base, the bases read unsigned.
     */
    public static short[] curveOffsets;
    /**
     * Curve numbers used by a node, listed from the base in the node's ninth int.
     */
    public static short[] curveIndices;
    /**
     * Frame boundary lists: a part's draw ranges start at deformData's base, and its key frames
     * start at tableOffset's base.
     */
    public static short[] frameRanges;
    public static int[] scratch;
    public static short[] meshPoints;
    /**
     * Largest quad count of any run; it sizes staticLayout.
     */
    public static int maxInstances;
    /**
     * Geometry from Sprite.getGeometry for maxInstances quads, set as the vertex array for every
     * draw.
     */
    public static VertexBuffer staticLayout;
    /**
     * GPU buffer holding all parts' quad vertices; drawPart binds it at a run's first vertex.
     */
    public static VertexBuffer dynamicLayout;
    /**
     * Two ints per region: packed signed offset (x high 16 bits, y low 16 bits) and the packed
     * shape reference.
     */
    public static int[] boneData;
    /**
     * Seven ints per frame from a part's stripData: run info (range<<24 | start<<12 | end), draw
     * info (quads<<24 | first vertex), image bounds min and max, key segment info (segment<<24 |
     * from<<12 | to), and shape bounds min and max. Each bound packs x high and y low.
     */
    public static int[] instanceBuffer;
    public static int instanceHashCount;
    /**
     * Nine ints per node from a part's indexOffset: head (parent in the top byte, flags in bits 16
     * to 23, region below), pivot with layer, colour, then scaleX, scaleY, rotation, offsetY and
     * offsetX in 16.16 fixed point, and curve info (count<<24 | base).
     */
    public static int[] indexTable;
    /**
     * resetBounds and computeBounds write their result here, so callers must read it before the
     * next call.
     */
    public static final Box boxA = new Box();
    /**
     * Scratch for shape bounds while buildGeometry runs.
     */
    public static final Box boxB = new Box();
    /**
     * sampleFrame returns this matrix, and appendSamples and computeVertices overwrite it, so a
     * caller must copy a sampleFrame result before calling either.
     */
    public static final Affine2 tmpMatrixA = new Affine2();
    public static final Affine2 tmpMatrixB = new Affine2();
    /**
     * Node count per draw layer, for the 15 layers 0 to 14 that layers -7 to 7 map to.
     */
    public static final int[] counts;
    /**
     * Running start positions for the counting sort by layer.
     */
    public static final int[] offsets;
    /**
     * Node indices in draw order; stored as bytes and read back with 0xff, they limit a part to
     * 256 nodes.
     */
    public static final byte[] order;
    public short id;
    /**
     * Frame count; sampling clamps time to 0..gridSize, and time gridSize reads the last frame's
     * row.
     */
    public short gridSize;
    /**
     * Number of nine-int node records in this part.
     */
    public short colCount;
    /**
     * Subtracted from colCount when sizing the quad buffer, so each frame may emit at most
     * colCount - skipCount quads.
     */
    public short skipCount;
    public short minCol;
    public short widthHint;
    public short heightHint;
    /**
     * Atlas page of the last node quad built for this part; drawPart binds that page's texture for
     * all of the part's quads.
     */
    public short segmentIndex;
    /**
     * Index of this part's frame 0 row in instanceBuffer.
     */
    public int stripData;
    /**
     * Index of this part's first node record in indexTable.
     */
    public int indexOffset;
    /**
     * Draw range boundary count in the top byte, base into frameRanges below it.
     */
    public int deformData;
    /**
     * Key frame count in the top byte, base into frameRanges below it.
     */
    public int tableOffset;
    /**
     * Shape count in the top byte, base into shapeRefs below it.
     */
    public int shapeData;
    /**
     * Total shape point count in the top byte, base into shapeTransforms in six-float units below
     * it.
     */
    public int shapeTransformData;
    /**
     * Attachment count in the top byte, base into attachTransforms in six-float units below it.
     */
    public int attachData;

    static {
        new Affine2();
        counts = new int[15];
        offsets = new int[15];
        order = new byte[256];
    }

    /** Precomputes frame transforms, bounds and quad vertices for every part and uploads the quads. */
    public static void buildGeometry() {
        // Frames 0 to rowsPerSlice inclusive, because frame gridSize is evaluated as the end key
        // of a part's last run.
        int frameSlots = rowsPerSlice + 1;
        // One bit per frame, rounded up to whole ints; 33 frames need 2 words.
        markedVertices = new int[(frameSlots + 31) / 32];
        int slotCount = frameSlots * keyCount;
        vertexBuffer = new int[slotCount * 2];
        vertexPairs = new float[slotCount * 8];
        shapeRefs = new int[boneTotal];
        shapeTransforms = new float[shapeTransformCount * 6];
        if (attachTransformCount > 0) {
            attachTransforms = new float[attachTransformCount * 6];
        }
        int partTotal = parts.length;
        int quadCount = 0;
        // Upper bound on quads across all parts; times four vertices, it sizes the geometry
        // buffer, so the vertices emitted must stay within it.
        for (int i = 0; i < parts.length; i++) {
            MeshBuilder part = parts[i];
            quadCount += (part.colCount - part.skipCount) * part.gridSize;
        }

        GeometryData buffer = new GeometryData();
        // The same format value is passed to createBuffer when the data is uploaded.
        buffer.allocate(quadCount * 4, 559508);
        int partIdx = 0;
        int vertexStart = 0;
        // One part per outer pass; partIdx only advances when the part's last range finishes
        // inside the run loop.
        while (partIdx < partTotal) {
            MeshBuilder part = parts[partIdx];
            int[] regions = boneData;
            int[] nodes = indexTable;
            int[] frames = instanceBuffer;
            int nodeBase = part.indexOffset;
            short[] rects = atlas.cellBounds;
            int shapeCount = part.shapeData >> 24;
            short[] points = meshPoints;
            Box imageBounds = boxA;
            Box shapeBounds = boxB;
            int frameBase = part.stripData;
            // Per frame: evaluate the nodes and store image and shape bounds
            for (int frame = 0; frame < part.gridSize; frame++, frameBase += 7) {
                // Fills this frame's slots in vertexBuffer and vertexPairs before they are read
                // below.
                part.computeVertices(frame);
                // Bounds start inverted, so the first point sets them.
                imageBounds.minX = Float.MAX_VALUE;
                imageBounds.minY = Float.MAX_VALUE;
                imageBounds.maxX = -Float.MAX_VALUE;
                imageBounds.maxY = -Float.MAX_VALUE;
                shapeBounds.minX = Float.MAX_VALUE;
                shapeBounds.minY = Float.MAX_VALUE;
                shapeBounds.maxX = -Float.MAX_VALUE;
                shapeBounds.maxY = -Float.MAX_VALUE;
                int slot = keyCount * frame;
                int flagIdx = slot * 2;
                int xfIdx = slot * 8;
                int visible = 0;
                for (int node = 0; node < part.colCount; node++, flagIdx += 2, xfIdx += 8) {
                    int dataIdx = node * 9 + nodeBase;
                    int head = nodes[dataIdx];
                    int region = head & 0xffff;
                    int regionIdx = region * 2;
                    int nodeFlags = head >> 16;
                    // Nodes flagged 0x80 add to neither bounds.
                    if ((nodeFlags & 0x80) != 0)
                        continue;

                    float[] xf = vertexPairs;
                    float scaleX = xf[xfIdx + 2];
                    float scaleY = xf[xfIdx + 3];
                    float cos = xf[xfIdx + 4];
                    float sin = xf[xfIdx + 5];
                    float x = xf[xfIdx + 0];
                    float y = xf[xfIdx + 1];
                    // Local scales are clamped away from zero, so a zero here only comes from the
                    // degenerate parent branch in computeVertices; such nodes are skipped.
                    if (scaleX == 0.0F || scaleY == 0.0F)
                        continue;

                    int pivot = nodes[dataIdx + 1];
                    // The pivot packs two signed 12-bit values: bits 12 to 23 give pivotX and bits
                    // 0 to 11 give pivotY. For example, 0xFFF001 gives pivotX -1 and pivotY 1.
                    int pivotX = pivot << 8 >> 20;
                    int pivotY = pivot << 20 >> 20;
                    int shape = regions[regionIdx + 1];
                    int pointCount = shape >> 24 & 0xff;
                    int pointIdx = shape & 0xffffff;
                    // Linear part of the node transform from scale and the stored cos/sin, without
                    // shear.
                    float m00 = cos * scaleX;
                    float m01 = -sin * scaleY;
                    float m10 = sin * scaleX;
                    float m11 = cos * scaleY;
                    // Shape points count toward shapeBounds unless flag 0x10 is set; they are
                    // moved by the region offset minus the pivot before transforming.
                    if ((nodeFlags & 0x10) == 0 && pointCount > 0) {
                        int offset = regions[regionIdx];
                        int dx = (short) (offset >> 16) - pivotX;
                        int dy = (short) (offset & 0xffff) - pivotY;
                        float minX = shapeBounds.minX;
                        float minY = shapeBounds.minY;
                        float maxX = shapeBounds.maxX;
                        float maxY = shapeBounds.maxY;
                        for (int k = 0; k < pointCount; k++) {
                            float lx = points[pointIdx++] + dx;
                            float ly = points[pointIdx++] + dy;
                            float tx = m01 * ly + m00 * lx + x;
                            float ty = ly * m11 + lx * m10 + y;
                            minX = Math.min(minX, tx);
                            minY = Math.min(minY, ty);
                            maxX = Math.max(maxX, tx);
                            maxY = Math.max(maxY, ty);
                        }
                        shapeBounds.minX = minX;
                        shapeBounds.minY = minY;
                        shapeBounds.maxX = maxX;
                        shapeBounds.maxY = maxY;
                    }
                    // A zero colour int keeps the image out of the image bounds and the visible
                    // count.
                    if (vertexBuffer[flagIdx + 0] != 0) {
                        visible++;
                        int rectIdx = region * 4;
                        short width = rects[rectIdx + 2];
                        short height = rects[rectIdx + 3];
                        int left = 0 - pivotX;
                        int top = 0 - pivotY;
                        float x0 = left;
                        float y0 = top;
                        float x1 = width + left;
                        float y1 = height + top;
                        float ax0 = m00 * x0;
                        float ay0 = m01 * y0;
                        float bx0 = x0 * m10;
                        float by0 = y0 * m11;
                        float ax1 = m00 * x1;
                        float bx1 = m10 * x1;
                        float ay1 = m01 * y1;
                        float by1 = m11 * y1;
                        // The four corners of the rectangle from -pivot to size - pivot, under the
                        // node transform.
                        float cx0 = ax0 + ay0 + x;
                        float cy0 = bx0 + by0 + y;
                        float cx1 = ay0 + ax1 + x;
                        float cy1 = by0 + bx1 + y;
                        float cx2 = ax0 + ay1 + x;
                        float cy2 = bx0 + by1 + y;
                        float cx3 = ax1 + ay1 + x;
                        float cy3 = bx1 + by1 + y;
                        imageBounds.minX = Math.min(Math.min(Math.min(Math.min(imageBounds.minX, cx0), cx1), cx2), cx3);
                        imageBounds.minY = Math.min(Math.min(Math.min(Math.min(imageBounds.minY, cy0), cy1), cy2), cy3);
                        imageBounds.maxX = Math.max(Math.max(Math.max(Math.max(imageBounds.maxX, cx0), cx1), cx2), cx3);
                        imageBounds.maxY = Math.max(Math.max(Math.max(Math.max(imageBounds.maxY, cy0), cy1), cy2), cy3);
                    }
                }
                // Frames with nothing visible keep whatever their bound ints already held.
                if (visible > 0) {
                    // The casts truncate toward zero and y is masked, so bounds must fit in signed
                    // 16 bits. For example, minX -3.7 and minY 12.2 pack as -3 << 16 | 12.
                    frames[frameBase + 2] = (int) imageBounds.minX << 16 | (int) imageBounds.minY & 0xffff;
                    frames[frameBase + 3] = (int) imageBounds.maxX << 16 | (int) imageBounds.maxY & 0xffff;
                }
                if (shapeCount > 0) {
                    frames[frameBase + 5] = (int) shapeBounds.minX << 16 | (int) shapeBounds.minY & 0xffff;
                    frames[frameBase + 6] = (int) shapeBounds.maxX << 16 | (int) shapeBounds.maxY & 0xffff;
                }
            }
            // Evaluates frame gridSize, the end key of the last run; all frames stay in the tables
            // while quads are emitted.
            part.computeVertices(part.gridSize);
            if (part.id == 277) {}

            short[] sizes = atlas.cellRects;
            short[] sizeIndex = atlas.cellIndex;
            short[] ranges = frameRanges;
            int rangeData = part.deformData;
            int rangeBase = rangeData & 0xffffff;
            int[] skewBits = markedVertices;
            short page = -1;
            // The number of draw ranges is one less than the boundary count in deformData's top
            // byte.
            int lastRange = (rangeData >> 24 & 0xff) - 1;
            // Range 0 covers frames from ranges[rangeBase] up to ranges[rangeBase + 1].
            short rangeEnd = ranges[rangeBase + 1];
            int start = ranges[rangeBase + 0];
            int rangeIdx = 0;
            // Emit quads for runs of frames that can be interpolated between their end frames
            while (true) {
                // A run ends at the first sheared frame after start, or at the range end; a
                // sheared start gives a one-frame run. With rangeEnd 10 and only frame 4 sheared,
                // runs are 0..4, 4..5 and 5..10.
                int next = start + 1;
                int skew = skewBits[start / 32] >> (start & 0x1f) & 1;
                int end;
                for (end = next; end < rangeEnd; end++) {
                    skew |= skewBits[end / 32] >> (end & 0x1f) & 1;
                    if (skew != 0) {
                        break;
                    }
                }

                // Sort nodes by draw layer; layer 7 is the default
                int[] layerCounts = counts;
                // Layer counts are reset for each run.
                for (int l = 0; l < 15; l++) {
                    layerCounts[l] = 0;
                }
                int[] flags = vertexBuffer;
                int flagBase = keyCount * start * 2;
                int mixed = 0;
                // mixed stays zero only when every node of the start frame is on layer 7, which
                // allows the identity order.
                for (int n = 0, f = flagBase; n < part.colCount; n++, f += 2) {
                    int layer = flags[f + 1];
                    mixed |= layer - 7;
                    layerCounts[layer]++;
                }
                byte[] sorted = order;
                if (mixed == 0) {
                    for (int n = 0; n < part.colCount; n++) {
                        sorted[n] = (byte) n;
                    }
                } else {
                    // Exclusive prefix sums give each layer's first position, and placement keeps
                    // node order within a layer. With two nodes on layer 6 and one on layer 7, the
                    // layer-7 node lands at position 2.
                    int[] layerStarts = offsets;
                    layerStarts[0] = 0;
                    int sum = 0;
                    for (int l = 1; l < 15; l++) {
                        sum += layerCounts[l - 1];
                        layerStarts[l] = sum;
                    }
                    for (int n = 0; n < part.colCount; n++, flagBase += 2) {
                        // Draw order comes from the run's start frame only.
                        sorted[layerStarts[flags[flagBase + 1]]++] = (byte) n;
                    }
                }

                int vertex = vertexStart;
                for (int n = 0; n < part.colCount; n++) {
                    int nodeIdx = sorted[n] & 0xff;
                    int dataIdx = nodeIdx * 9 + nodeBase;
                    int head = nodes[dataIdx + 0];
                    int region = head & 0xffff;
                    // Nodes flagged 0x80 emit no quad.
                    if ((head >> 16 & 0x80) != 0)
                        continue;

                    int pivot = nodes[dataIdx + 1];
                    int rectIdx = region * 4;
                    short rectX = rects[rectIdx + 0];
                    short rectY = rects[rectIdx + 1];
                    short rectW = rects[rectIdx + 2];
                    short rectH = rects[rectIdx + 3];
                    // page is overwritten per node and finally becomes segmentIndex.
                    page = sizeIndex[region];
                    int sizeIdx = page * 2;
                    short pageW = sizes[sizeIdx + 0];
                    short pageH = sizes[sizeIdx + 1];
                    int left = 0 - (pivot << 8 >> 20);
                    int top = 0 - (pivot << 20 >> 20);
                    float texW = pageW;
                    // UVs normalise the cell rectangle by its page size; x 64 and width 32 on a
                    // 256-wide page give u from 0.25 to 0.375.
                    float texU0 = rectX / texW;
                    float texH = pageH;
                    float texV0 = rectY / texH;
                    float texU1 = (rectX + rectW) / texW;
                    float texV1 = (rectY + rectH) / texH;
                    float x0 = left;
                    float y0 = top;
                    float x1 = left + rectW;
                    float y1 = top + rectH;
                    int stride = keyCount;
                    // Slot A is the node at the run's start frame; slot B below is the same node
                    // at the end frame.
                    int slotA = start * stride + nodeIdx;
                    int xfA = slotA * 8;
                    int[] colors = vertexBuffer;
                    int colorA = colors[slotA * 2 + 0];
                    float[] xf = vertexPairs;
                    float fromX = xf[xfA + 0];
                    float fromY = xf[xfA + 1];
                    float scaleXA = xf[xfA + 2];
                    float scaleYA = xf[xfA + 3];
                    float rotA = xf[xfA + 6];
                    float shearA = xf[xfA + 7];
                    float cosA = xf[xfA + 4];
                    float sinA = xf[xfA + 5];
                    int slotB = stride * end + nodeIdx;
                    int xfB = slotB * 8;
                    int colorB = colors[slotB * 2 + 0];
                    float toX = xf[xfB + 0];
                    float toY = xf[xfB + 1];
                    float scaleXB = xf[xfB + 2];
                    float scaleYB = xf[xfB + 3];
                    float rotB = xf[xfB + 6];
                    float shearB = xf[xfB + 7];
                    // A quad is built only when the node has a non-zero colour at either end and
                    // scales above 0.01 on both axes at either end.
                    if ((colorA != 0 || colorB != 0) && (!(Math.abs(scaleXA) <= 0.01F) && !(Math.abs(scaleYA) <= 0.01F)
                            || !(Math.abs(scaleXB) <= 0.01F) && !(Math.abs(scaleYB) <= 0.01F))) {
                        int span = end - start;
                        if (span > 1) {
                            // For runs longer than one frame, the end angle comes from the step
                            // between start and the next frame rather than the end frame itself.
                            int nextIdx = (keyCount * next + nodeIdx) * 8;
                            rotB = vertexPairs[nextIdx + 6];
                        }
                        // The angle step from rotA, taken by MathUtil.angleDelta, is multiplied by
                        // span and added to rotA.
                        double angle = MathUtil.angleDelta(rotA, rotB) * span + rotA;
                        float cosB = (float) Math.cos(angle);
                        float sinB = (float) Math.sin(angle);
                        // Start transform of the run
                        float a00 = cosA * scaleXA;
                        float aCosY = cosA * scaleYA;
                        float aSinY = scaleYA * sinA;
                        float a01 = aCosY * shearA - aSinY;
                        float a10 = sinA * scaleXA;
                        float a11 = aSinY * shearA + aCosY;
                        // End transform of the run
                        float b00 = cosB * scaleXB;
                        float bCosY = cosB * scaleYB;
                        float bSinY = scaleYB * sinB;
                        float b01 = bCosY * shearB - bSinY;
                        float b10 = sinB * scaleXB;
                        float b11 = bSinY * shearB + bCosY;
                        // Relative transform end * inverse(start), decomposed into scale, shear and rotation
                        float det = a00 * a11 - a01 * a10;
                        float inv00 = a11 / det;
                        float inv01 = -a01 / det;
                        float inv10 = -a10 / det;
                        float inv11 = a00 / det;
                        float r00 = b01 * inv10 + b00 * inv00;
                        float r01 = b01 * inv11 + b00 * inv01;
                        float r10 = inv10 * b11 + inv00 * b10;
                        float r11 = b11 * inv11 + b10 * inv01;
                        float relDet = r00 * r11 - r01 * r10;
                        // sign carries a mirrored relative transform into scaleX, so scaleY =
                        // relDet / scaleX keeps the product equal to relDet.
                        float sign = Math.copySign(1.0F, relDet);
                        float shear = (r11 * r10 + r01 * r00) / relDet;
                        float scaleX = (float) Math.sqrt(r10 * r10 + r00 * r00) * sign;
                        float scaleY = relDet / scaleX;
                        // The relative rotation is the angle of the first column after the sign
                        // correction.
                        float rotation = (float) Math.atan2(r10 * sign, sign * r00);
                        // Corner positions are stored already multiplied by the start linear part
                        // without translation; positions and relative terms are passed as separate
                        // attributes.
                        float p00 = x0 * a00;
                        float p01 = y0 * a01;
                        float p10 = x0 * a10;
                        float p11 = y0 * a11;
                        // Corners go in the order top-left, top-right, bottom-left, bottom-right
                        // of the cell rectangle.
                        emitQuad(buffer, vertex, p00 + p01, p10 + p11, texU0, texV0, colorA, colorB, scaleX, scaleY, shear,
                                rotation, fromX, fromY, toX, toY);
                        float q00 = a00 * x1;
                        float q10 = x1 * a10;
                        emitQuad(buffer, vertex + 1, q00 + p01, q10 + p11, texU1, texV0, colorA, colorB, scaleX, scaleY,
                                shear, rotation, fromX, fromY, toX, toY);
                        float q01 = y1 * a01;
                        float q11 = y1 * a11;
                        emitQuad(buffer, vertex + 2, p00 + q01, p10 + q11, texU0, texV1, colorA, colorB, scaleX, scaleY,
                                shear, rotation, fromX, fromY, toX, toY);
                        emitQuad(buffer, vertex + 3, q00 + q01, q10 + q11, texU1, texV1, colorA, colorB, scaleX, scaleY,
                                shear, rotation, fromX, fromY, toX, toY);
                        vertex += 4;
                    }
                }

                int written = vertex - vertexStart;
                int quads = written / 4;
                // The quad count takes the top byte and the first vertex the low 24 bits, so a run
                // may hold at most 255 quads.
                int drawInfo = quads << 24 | vertexStart;
                if (written > 0) {
                    maxInstances = Math.max(quads, maxInstances);
                    // Every frame of the run gets the same run and draw info, so any frame in
                    // [start, end) finds its blend bounds.
                    int frameIdx = start * 7 + part.stripData;
                    // start and end take 12 bits each, so frames must stay below 4096.
                    int rangeInfo = rangeIdx << 24 | start << 12 | end;
                    for (; start < end; start++) {
                        frames[frameIdx + 0] = rangeInfo;
                        frames[frameIdx + 1] = drawInfo;
                        frameIdx += 7;
                    }
                }
                if (end == rangeEnd) {
                    rangeIdx++;
                    // After the last range the part is complete: key segments and shape and
                    // attachment transforms are written, then the outer loop moves to the next
                    // part.
                    if (rangeIdx == lastRange) {
                        part.segmentIndex = page;
                        int keyInfo = part.tableOffset;
                        int keyFrames = keyInfo >> 24 & 0xff;
                        int keyBase = keyInfo & 0xffffff;
                        // Segment seg spans frames ranges[keyBase + seg] to ranges[keyBase + seg +
                        // 1]; each frame's fifth int records it for sampleFrame and appendSamples.
                        int segments = keyFrames - 1;
                        for (int seg = 0; seg < segments; seg++) {
                            int segIdx = keyBase + seg;
                            int from = ranges[segIdx];
                            short to = ranges[segIdx + 1];
                            int fIdx = from * 7 + part.stripData;
                            int segInfo = seg << 24 | from << 12 | to;
                            for (; from < to; from++) {
                                frames[fIdx + 4] = segInfo;
                                fIdx += 7;
                            }
                        }
                        if (shapeCount != 0) {
                            int refBase = part.shapeData & 0xffffff;
                            int xfBase = (part.shapeTransformData & 0xffffff) * 6;
                            int[] refs = shapeRefs;
                            float[] out = shapeTransforms;
                            int keyStride = shapeCount * 6;
                            int dataIdx = part.indexOffset;
                            int shape = 0;
                            // Shapes are numbered in node order among nodes without flag 0x10, the
                            // order appendSamples reads them in.
                            for (int n = 0; n < part.colCount; n++, dataIdx += 9) {
                                int head = nodes[dataIdx + 0];
                                if ((head >> 16 & 0x10) != 0)
                                    continue;
                                int pivot = nodes[dataIdx + 1];
                                int regionIdx = (head & 0xffff) * 2;
                                int offset = regions[regionIdx + 0];
                                refs[refBase + shape] = regions[regionIdx + 1];
                                // Key 0 reads its frame directly; later keys take the frame modulo
                                // gridSize, so a key at gridSize reads frame 0.
                                int src = (ranges[keyBase + 0] * keyCount + n) * 8;
                                int dst = shape * 6 + xfBase;
                                float[] xf = vertexPairs;
                                float scaleX = xf[src + 2];
                                float scaleY = xf[src + 3];
                                float x = xf[src + 0];
                                float y = xf[src + 1];
                                float shear = xf[src + 7];
                                float rotation = xf[src + 6];
                                float offX = (short) (offset >> 16) - (pivot << 8 >> 20);
                                float offY = (short) (offset & 0xffff) - (pivot << 20 >> 20);
                                writeVertex(out, dst, offX, offY, scaleX, scaleY, shear, rotation, x, y);
                                int keyDst = dst + keyStride;
                                for (int key = 1; key < keyFrames; key++) {
                                    int keySrc = (ranges[keyBase + key] % part.gridSize * keyCount + n) * 8;
                                    float[] keyXf = vertexPairs;
                                    float keyScaleX = keyXf[keySrc + 2];
                                    float keyScaleY = keyXf[keySrc + 3];
                                    float keyX = keyXf[keySrc + 0];
                                    float keyY = keyXf[keySrc + 1];
                                    float keyShear = keyXf[keySrc + 7];
                                    // Each key's rotation is chained from the previous key's value
                                    // through MathUtil.wrapDelta instead of being read raw.
                                    rotation = MathUtil.wrapDelta(rotation, keyXf[keySrc + 6]) + rotation;
                                    writeVertex(out, keyDst, offX, offY, keyScaleX, keyScaleY, keyShear, rotation, keyX, keyY);
                                    keyDst += keyStride;
                                }
                                shape++;
                            }
                        }
                        int attachInfo = part.attachData;
                        int attachCount = attachInfo >> 24;
                        if (attachCount != 0) {
                            int xfBase = (attachInfo & 0xffffff) * 6;
                            float[] out = attachTransforms;
                            short nodeCount = part.colCount;
                            int keyStride = attachCount * 6;
                            int dataIdx = part.indexOffset;
                            int slot = 0;
                            for (int n = 0; n < nodeCount; n++, dataIdx += 9) {
                                // Only nodes with flag bit 2 get attachment transforms.
                                if ((nodes[dataIdx + 0] >> 16 & 2) == 0)
                                    continue;
                                int src = (ranges[keyBase + 0] * keyCount + n) * 8;
                                int dst = slot * 6 + xfBase;
                                slot++;
                                float[] xf = vertexPairs;
                                float rotation = xf[src + 6];
                                // Raw values are copied with rotation at index 4 and shear at 5,
                                // the layout interpolateMatrix reads.
                                out[dst + 0] = xf[src + 0];
                                out[dst + 1] = xf[src + 1];
                                out[dst + 2] = xf[src + 2];
                                out[dst + 3] = xf[src + 3];
                                out[dst + 5] = xf[src + 7];
                                out[dst + 4] = rotation;
                                int keyDst = dst + keyStride;
                                for (int key = 1; key < keyFrames; key++) {
                                    int keySrc = (ranges[keyBase + key] % part.gridSize * keyCount + n) * 8;
                                    float[] keyXf = vertexPairs;
                                    rotation += MathUtil.wrapDelta(rotation, keyXf[keySrc + 6]);
                                    out[keyDst + 0] = keyXf[keySrc + 0];
                                    out[keyDst + 1] = keyXf[keySrc + 1];
                                    out[keyDst + 2] = keyXf[keySrc + 2];
                                    out[keyDst + 3] = keyXf[keySrc + 3];
                                    out[keyDst + 5] = keyXf[keySrc + 7];
                                    out[keyDst + 4] = rotation;
                                    keyDst += keyStride;
                                }
                            }
                        }
                        // The lines after the range check are skipped by the break, so vertexStart
                        // moves past this part's quads here.
                        partIdx++;
                        vertexStart = vertex;
                        break;
                    }
                    // Ranges are contiguous, so start = end below continues into the next one.
                    rangeEnd = ranges[rangeBase + rangeIdx + 1];
                }
                vertexStart = vertex;
                start = end;
            }
        }
        // upload vertex data
        MeshBuilder.dynamicLayout = GlRenderer.createBuffer(vertexStart, 559508, false);
        MeshBuilder.dynamicLayout.uploadRegion(buffer, 0, 0, vertexStart);
        buffer.release();
        MeshBuilder.staticLayout = Sprite.getGeometry(MeshBuilder.maxInstances);
        // Load-time tables are dropped, so computeVertices and buildGeometry cannot run again;
        // instanceBuffer, indexTable and the shape and attach transforms stay for sampling.
        MeshBuilder.markedVertices = null;
        MeshBuilder.vertexBuffer = null;
        MeshBuilder.vertexPairs = null;
        MeshBuilder.keyTimes = null;
        MeshBuilder.curveValues = null;
        MeshBuilder.curveOffsets = null;
        MeshBuilder.curveIndices = null;
        MeshBuilder.frameRanges = null;
        MeshBuilder.scratch = null;
    }

    /** Blends two stored transforms and composes the result with the given matrix. */
    public static void interpolateMatrix(Affine2 out, float blend, float[] coeffs, int from, int to, Affine2 context) {
        // Each transform is six floats: x, y, scaleX, scaleY, rotation, shear.
        float x0 = coeffs[from + 0];
        float y0 = coeffs[from + 1];
        float scaleX0 = coeffs[from + 2];
        float scaleY0 = coeffs[from + 3];
        float shear0 = coeffs[from + 5];
        float rotation0 = coeffs[from + 4];
        float x1 = coeffs[to + 0];
        float y1 = coeffs[to + 1];
        float scaleX1 = coeffs[to + 2];
        float scaleY1 = coeffs[to + 3];
        float shear1 = coeffs[to + 5];
        float rotation1 = coeffs[to + 4];
        // Each channel is passed to f_2.a as end value, start value, blend and start value.
        float scaleX = f_2.a(scaleX1, scaleX0, blend, scaleX0);
        float scaleY = f_2.a(scaleY1, scaleY0, blend, scaleY0);
        float shear = f_2.a(shear1, shear0, blend, shear0);
        float rotation = f_2.a(rotation1, rotation0, blend, rotation0);
        float translateX = f_2.a(x1, x0, blend, x0);
        float translateY = f_2.a(y1, y0, blend, y0);
        // Rebuilds the linear part as rotation times scale with shear on the second axis, the form
        // writeVertex and computeVertices also use.
        double angle = rotation;
        float cosR = (float) Math.cos(angle);
        float sinR = (float) Math.sin(angle);
        float r00 = cosR * scaleX;
        float cosY = cosR * scaleY;
        float sinY = scaleY * sinR;
        float r01 = cosY * shear - sinY;
        float r10 = sinR * scaleX;
        float r11 = sinY * shear + cosY;
        // Context fields are re-read after each write so that out may be the context itself
        float firstA = context.m00 * r00;
        float ctxB = context.m10;
        out.m00 = ctxB * r10 + firstA;
        float ctxA = context.m00;
        out.m10 = ctxB * r11 + ctxA * r01;
        // The translation is the blended position mapped through the context, plus the context's
        // own translation.
        out.tx = context.m10 * translateY + ctxA * translateX + context.tx;
        float firstD = context.m01 * r00;
        float ctxE = context.m11;
        out.m01 = r10 * ctxE + firstD;
        float ctxD = context.m01;
        out.m11 = ctxE * r11 + r01 * ctxD;
        out.ty = context.m11 * translateY + ctxD * translateX + context.ty;
    }

    /** Writes one quad corner with both end transforms of its frame run. */
    public static void emitQuad(GeometryData data, int index, float x, float y, float u, float v, int colorA,
            int colorB, float scaleX, float scaleY, float shear, float rotation, float fromX, float fromY, float toX,
            float toY) {
        // Start and end colours go to attributes 1 and 2, position and UV to 0; attribute 4 holds
        // scale minus one and the position change, so an unchanged run stores zeros there.
        data.setColor(index, 1, colorA);
        data.setColor(index, 2, colorB);
        data.setVec4(x, y, u, v, index, 0);
        data.setVec4Half(shear, rotation, fromX, fromY, index, 3);
        data.setVec4Half(scaleX - 1.0F, scaleY - 1.0F, toX - fromX, toY - fromY, index, 4);
    }

    /** Stores a transform whose position is moved by the transformed offset. */
    public static void writeVertex(float[] out, int i, float offX, float offY, float scaleX, float scaleY, float shear,
            float rotation, float x, float y) {
        // The offset is mapped through the rotation-scale-shear matrix and added to the position.
        // Rotation 0, scales 2 and 1, shear 0, offset (3, 4) at (10, 0) store position (16, 4).
        double angle = rotation;
        float cosR = (float) Math.cos(angle);
        float sinR = (float) Math.sin(angle);
        float cosY = cosR * scaleY;
        float sinY = sinR * scaleY;
        out[i + 0] = (cosY * shear - sinY) * offY + cosR * scaleX * offX + x;
        out[i + 1] = (sinY * shear + cosY) * offY + sinR * scaleX * offX + y;
        out[i + 2] = scaleX;
        out[i + 3] = scaleY;
        out[i + 5] = shear;
        out[i + 4] = rotation;
    }

    /** Draws the quads of the frame at the given time. */
    public final void sampleTransform(float time, int depth, Affine2 transform) {
        // Times past the end clamp to gridSize but read the last row, so the blend reaches the
        // last run's end; in a run 4..8, time 5.5 blends 0.375.
        float frame = MathUtil.clamp(time, 0.0F, gridSize);
        int frameIdx = Math.min((int) frame, gridSize - 1);
        int[] frames = MeshBuilder.instanceBuffer;
        int base = frameIdx * 7 + this.stripData;
        int range = frames[base + 0];
        int draw = frames[base + 1];
        int start = range >> 12 & 0xfff;
        int end = range & 0xfff;
        int first = draw & 0xffffff;
        // Six indices per quad; a run with no quads draws nothing.
        int indices = (draw >> 24 & 0xff) * 6;
        if (indices == 0) {
            return;
        }
        GlRenderer.setTransform(transform);
        drawPart((frame - start) / (end - start), first, indices, depth);
    }

    /** Draws a range of precomputed quads with the given blend between their end transforms. */
    public final void drawPart(float renderMode, int src, int indexCount, int depth) {
        // The blend reaches the program through ModelCache.level with dirty bit 0x40; ModelCache
        // is pending for this draw, and currentProgram is restored afterward.
        ModelCache state = ModelCache.instance;
        GlRenderer.pending = state;
        state.level = renderMode;
        state.dirtyMask |= 0x40;
        Texture tex = MeshBuilder.atlas.quads[this.segmentIndex].region;
        GlRenderer.setDepthFunc(depth);
        GlRenderer.bindTexture(tex);
        GlRenderer.setVertexArray(MeshBuilder.staticLayout);
        GlRenderer.bindVertices(MeshBuilder.dynamicLayout, src);
        // Mode 4 is the GL triangle-list mode.
        GlRenderer.drawElements(4, 0, indexCount);
        GlRenderer.pending = GlRenderer.currentProgram;
    }

    /** Returns the transform of an attachment point at the given time, or null for an invalid index. */
    public final Affine2 sampleFrame(float time, int index, Affine2 parent) {
        // An index outside 0..attachCount - 1 returns null without touching tmpMatrixA.
        int attachCount = attachData >> 24;
        if (index >= 0 && index < attachCount) {
            float frame = MathUtil.clamp(time, 0.0F, gridSize);
            int frameIdx = Math.min((int) frame, gridSize - 1);
            // The frame's key segment picks the start key; the end key is one stride later.
            int info = instanceBuffer[frameIdx * 7 + this.stripData + 4];
            int start = info >> 12 & 0xfff;
            int base = (attachData & 0xffffff) * 6;
            int stride = attachCount * 6;
            int from = (info >> 24 & 0xff) * stride + base;
            Affine2 result = tmpMatrixA;
            float[] transforms = attachTransforms;
            int offset = index * 6;
            interpolateMatrix(result, (frame - start) / ((info & 0xfff) - start), transforms, from + offset,
                    stride + from + offset, parent);
            return result;
        }
        return null;
    }

    /** Appends the transformed collision shapes of the given time to a path. */
    public final void appendSamples(Path path, float time, Affine2 transform) {
        int shapeCount = shapeData >> 24;
        if (shapeCount == 0) {
            return;
        }
        float frame = MathUtil.clamp(time, 0.0F, this.gridSize);
        short[] points = meshPoints;
        int[] refs = shapeRefs;
        int refBase = shapeData & 0xffffff;
        int xfInfo = this.shapeTransformData;
        // The point total sizes the coordinate array for all shapes at once.
        int totalPoints = xfInfo >> 24 & 0xff;
        int frameIdx = Math.min((int) frame, this.gridSize - 1);
        int info = instanceBuffer[frameIdx * 7 + this.stripData + 4];
        int start = info >> 12 & 0xfff;
        float blend = (frame - start) / ((info & 0xfff) - start);
        int stride = shapeCount * 6;
        int from = (info >> 24 & 0xff) * stride + (xfInfo & 0xffffff) * 6;
        int to = stride + from;
        int count = path.verbCount;
        // The verbs array grows to hold one more entry per shape.
        int neededHeaders = count + shapeCount;
        int[] headers = path.verbs;
        if (headers == null || headers.length < neededHeaders) {
            int[] grown = new int[neededHeaders];
            if (count > 0) {
                MainActivity activity = Platform.activity;
                System.arraycopy(headers, 0, grown, 0, count);
            }
            path.verbs = grown;
        }
        // The next free coordinate follows the last polygon: start + 4 box floats + 2 per point
        // including the closing one. A last entry with count 5 at 10 ends at 24.
        int used = path.verbCount;
        int coordCount;
        if (used > 0) {
            int[] current = path.verbs;
            used--;
            int last = current[used];
            coordCount = (last >> 24 & 0xff) * 2 + ((last & 0xffffff) + 4);
        } else {
            coordCount = 0;
        }
        // Room for a box, the points and one closing point per shape.
        int neededCoords = shapeCount * 2 + (totalPoints * 2 + shapeCount * 4) + coordCount;
        float[] coords = path.points;
        if (coords == null || coords.length < neededCoords) {
            float[] grown = new float[neededCoords];
            if (coordCount > 0) {
                MainActivity activity = Platform.activity;
                System.arraycopy(coords, 0, grown, 0, coordCount);
            }
            path.points = grown;
        }
        Affine2 matrix = tmpMatrixA;
        for (int shape = 0; shape < shapeCount; shape++) {
            float[] transforms = shapeTransforms;
            int offset = shape * 6;
            // Each shape transform is blended between the segment's keys and composed with the
            // caller's transform.
            interpolateMatrix(matrix, blend, transforms, from + offset, to + offset, transform);
            int ref = refs[refBase + shape];
            int pointCount = ref >> 24 & 0xff;
            int pointIdx = ref & 0xffffff;
            float[] out = path.points;
            int polygons = path.verbCount;
            int headerPos;
            if (polygons > 0) {
                int[] current = path.verbs;
                polygons--;
                int last = current[polygons];
                headerPos = (last & 0xffffff) + 4 + (last >> 24 & 0xff) * 2;
            } else {
                headerPos = 0;
            }
            // Each polygon: bounding box, then its points, then the first point again
            int write = headerPos + 4;
            float m00 = matrix.m00;
            float m10 = matrix.m10;
            float m02 = matrix.tx;
            float m01 = matrix.m01;
            float m11 = matrix.m11;
            float m12 = matrix.ty;
            float maxY = -Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float minX = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            for (int k = 0; k < pointCount; k++) {
                float px = points[pointIdx++];
                float py = points[pointIdx++];
                float tx = m10 * py + m00 * px + m02;
                float ty = py * m11 + px * m01 + m12;
                out[write++] = tx;
                out[write++] = ty;
                minX = Math.min(minX, tx);
                minY = Math.min(minY, ty);
                maxX = Math.max(maxX, tx);
                maxY = Math.max(maxY, ty);
            }
            // A polygon with zero width or height gets no entry, so the next shape overwrites its
            // coordinates.
            if (minX != maxX && minY != maxY) {
                // Entry count is pointCount + 1 for the closing point.
                path.verbs[path.verbCount++] = pointCount + 1 << 24 | headerPos;
                out[headerPos] = minX;
                out[headerPos + 1] = minY;
                out[headerPos + 2] = maxX;
                out[headerPos + 3] = maxY;
                int first = headerPos + 4;
                out[write] = out[first];
                out[write + 1] = out[first + 1];
            }
        }
    }

    /** Loads the image bounds of the first frame into boxA. */
    public final void resetBounds() {
        // Reads frame 0's row; >> 16 restores signed x and the short cast restores signed y.
        int rowBase = Math.min((int) 0f, this.gridSize - 1) * 7 + this.stripData;
        int[] frames = MeshBuilder.instanceBuffer;
        int w0 = frames[rowBase + 2];
        int w1 = frames[rowBase + 3];
        Box box = MeshBuilder.boxA;
        box.minX = w0 >> 16;
        box.minY = (short) (w0 & 0xFFFF);
        box.maxX = w1 >> 16;
        box.maxY = (short) (w1 & 0xFFFF);
    }

    /** Loads the transformed image bounds of a frame into boxA. */
    public final void computeBounds(float slice, Affine2 m) {
        // slice is truncated to a frame and capped at gridSize - 1, and the unpacked rectangle is
        // transformed by m.
        int rowBase = Math.min((int) slice, this.gridSize - 1) * 7 + this.stripData;
        int[] frames = MeshBuilder.instanceBuffer;
        int w0 = frames[rowBase + 2];
        int w1 = frames[rowBase + 3];
        boxA.setFromTransformedRect(m, w0 >> 16, (short) (w0 & 0xFFFF), w1 >> 16, (short) (w1 & 0xFFFF));
    }

    /** Evaluates the node animation curves for one frame and stores the resulting transforms. */
    public final void computeVertices(int sliceIndex) {
        int[] cpData = MeshBuilder.indexTable;
        int cellBase = this.indexOffset;
        short[] times = MeshBuilder.keyTimes;
        float[] anims = MeshBuilder.curveValues;
        short[] curveTab = MeshBuilder.curveOffsets;
        short[] curveList = MeshBuilder.curveIndices;
        // Builds the shared CRC-32 lookup table on first use
        if (MathUtil.crcTable == null) {
            int[] table = new int[256];
            for (int i = 0; i < 256; i++) {
                int crc = i;
                for (int j = 8; --j >= 0;) {
                    int flag = crc & 1;
                    crc = crc >>> 1;
                    if (flag != 0) crc = crc ^ 0xEDB88320;
                }
                table[i] = crc;
            }
            MathUtil.crcTable = table;
        }
        // Slot base for this frame; partBase and transformStride advance by 2 and 8 per node.
        int stripBase = MeshBuilder.keyCount * sliceIndex;
        int partBase = stripBase * 2;
        int transformStride = stripBase * 8;
        boolean skewed = false;
        for (int col = 0; col < this.colCount; col++) {
            int curveInfo = cpData[cellBase + 8];
            int numCurves = curveInfo >> 24 & 0xFF;
            int curveBase = curveInfo & 0xFFFFFF;
            int head = cpData[cellBase + 0];
            // The top byte is the parent node index, 255 for none; partId holds the flags and the
            // parent together, and its low bits are tested below.
            int pivotIdx = head >> 24 & 0xFF;
            int partId = head >> 16;
            int layer = cpData[cellBase + 1] >> 24;
            int color = cpData[cellBase + 2];
            // 16.16 fixed point: 0x18000 reads as 1.5. offsetX comes from the eighth int and
            // offsetY from the seventh.
            float scaleX = cpData[cellBase + 3] / 65536f;
            float scaleY = cpData[cellBase + 4] / 65536f;
            float rotation = cpData[cellBase + 5] / 65536f;
            float offsetX = cpData[cellBase + 7] / 65536f;
            float offsetY = cpData[cellBase + 6] / 65536f;

            for (int f = 0; f < numCurves; f++) {
                int fi = (curveList[curveBase + f] & 0xFFFF) * 3;
                short curveType = curveTab[fi + 0];
                int keyBase = curveTab[fi + 1] & 0xFFFF;
                int valBase = curveTab[fi + 2] & 0xFFFF;
                // The low byte of the type is the key count; the high byte selects the channel it
                // drives.
                int keys = curveType & 0xFF;
                short firstTime = times[keyBase];
                short lastTime = times[keyBase + keys - 1];
                float sample;
                sampled: {
                    // Frames at or before the first key take the first value, and frames at or
                    // after the last key take the last value.
                    if (sliceIndex <= firstTime) {
                        sample = anims[valBase];
                    } else {
                        if (sliceIndex < lastTime) {
                            // Binary search for the key interval containing the frame
                            int right = keys - 1;
                            // With key times 0, 10, 20, values 0, 1, 3 and frame 15, mid 1 spans
                            // 10 to 20, so sample = (3 - 1) * 5 / 10 + 1 = 2.
                            int mid = (right + 0) / 2;
                            int left = 0;
                            while (true) {
                                int ki = keyBase + mid;
                                short startTime = times[ki];
                                if (sliceIndex < startTime) {
                                    right = mid;
                                } else {
                                    short endTime = times[ki + 1];
                                    if (sliceIndex < endTime) {
                                        int vi = valBase + mid;
                                        float startValue = anims[vi];
                                        sample = (anims[vi + 1] - startValue) * (sliceIndex - startTime) / (endTime - startTime)
                                                + startValue;
                                        break sampled;
                                    }
                                    left = mid;
                                }
                                mid = (left + right) / 2;
                            }
                        }
                        sample = anims[valBase + keys - 1];
                    }
                }

                // Channels 0 to 5 replace layer, scales, rotation and offsets; 6 to 9 replace one
                // colour byte from high to low.
                switch (curveType >> 8) {
                    case 0:
                        layer = (int) sample;
                        break;
                    case 1:
                        scaleX = sample;
                        break;
                    case 2:
                        scaleY = sample;
                        break;
                    case 3:
                        rotation = sample;
                        break;
                    case 4:
                        offsetX = sample;
                        break;
                    case 5:
                        offsetY = sample;
                        break;
                    case 6:
                        // The sample is scaled to 0..255 and rounded; 0.5 gives 128.
                        color = Math.round(sample * 255.0F) << 24 | color & 0xFFFFFF;
                        break;
                    case 7:
                        color = Math.round(sample * 255.0F) << 16 | color & 0xFF00FFFF;
                        break;
                    case 8:
                        color = Math.round(sample * 255.0F) << 8 | color & 0xFFFF00FF;
                        break;
                    case 9:
                        color = Math.round(sample * 255.0F) << 0 | color & 0xFFFFFF00;
                        break;
                    default:
                        break;
                }
            }
            // Shifts layers -7..7 to 0..14, the range counts covers.
            layer += 7;
            float angle = MathUtil.normalizeAngle(rotation);
            float cellRotX = (float) Math.cos(angle);
            float cellRotY = (float) Math.sin(angle);
            int packedColor = Sprite.multiplyAlpha(color, partId & 1);
            // The magnitude is clamped to at least 0.01 with the sign kept: 0.003 becomes 0.01 and
            // -0.003 becomes -0.01.
            float localScaleX = Math.copySign(Math.max(Math.abs(scaleX), 0.01f), scaleX);
            float localScaleY = Math.copySign(Math.max(Math.abs(scaleY), 0.01f), scaleY);

            float polyCos, polyAngle, polyShear;
            if (pivotIdx != 255) {
                // The parent's transform for this frame must already be in vertexPairs, so a
                // parent must come before its children in node order.
                int parentIdx = (MeshBuilder.keyCount * sliceIndex + pivotIdx) * 8;
                float[] xf = MeshBuilder.vertexPairs;
                float imgX = xf[parentIdx + 2];
                float imgY = xf[parentIdx + 3];
                float imgShear = xf[parentIdx + 7];
                float imgCos = xf[parentIdx + 4];
                float imgSin = xf[parentIdx + 5];
                float imgOffX = xf[parentIdx + 0];
                float imgOffY = xf[parentIdx + 1];

                Affine2 refMat = tmpMatrixA;
                refMat.tx = imgOffX;
                refMat.ty = imgOffY;
                refMat.m00 = imgCos * imgX;
                float cosY = imgCos * imgY;
                float sinY = imgY * imgSin;
                refMat.m10 = cosY * imgShear - sinY;
                refMat.m01 = imgSin * imgX;
                refMat.m11 = sinY * imgShear + cosY;

                Affine2 localMat = tmpMatrixB;
                localMat.tx = offsetX;
                localMat.ty = offsetY;
                localMat.setRotateScale(localScaleX, localScaleY, cellRotX, cellRotY);
                // Parent times local transform; the resulting translation becomes the node
                // position.
                refMat.multiply(refMat, localMat);
                offsetX = refMat.tx;
                offsetY = refMat.ty;

                // Unless both rotation and scale are kept local, take them from the combined matrix
                if ((partId & 0x60) != 96) {
                    float m0 = refMat.m00;
                    float m1 = refMat.m10;
                    float m2 = refMat.m01;
                    float m3 = refMat.m11;
                    // Decomposes into signed scale, shear and rotation as buildGeometry does; a
                    // determinant of size 1e-6 or less gives zero scale and shear instead of a
                    // division.
                    float factor = m0 * m3 - m1 * m2;
                    float sign = Math.copySign(1.0F, factor);
                    float decScaleX, decScaleY, decSin;
                    if (Math.abs(factor) > 1e-6f) {
                        polyShear = (m3 * m2 + m1 * m0) / factor;
                        decScaleX = (float) Math.sqrt(m2 * m2 + m0 * m0) * sign;
                        decScaleY = factor / decScaleX;
                        polyAngle = (float) Math.atan2(m2 * sign, sign * m0);
                        double decAngle = polyAngle;
                        polyCos = (float) Math.cos(decAngle);
                        decSin = (float) Math.sin(decAngle);
                    } else {
                        polyCos = 1f;
                        polyAngle = 0f;
                        decSin = 0f;
                        decScaleX = 0f;
                        polyShear = 0f;
                        decScaleY = 0f;
                    }
                    // Flag 0x20 keeps the local angle and cos; the local sin also stays, since
                    // cellRotY is only replaced when the flag is clear.
                    if ((partId & 0x20) == 0) {
                        cellRotY = decSin;
                    } else {
                        polyAngle = angle;
                        polyCos = cellRotX;
                    }
                    // Flag 0x40 keeps the local scales instead of the decomposed ones.
                    if ((partId & 0x40) == 0) {
                        localScaleX = decScaleX;
                        localScaleY = decScaleY;
                    }
                } else {
                    polyAngle = angle;
                    polyCos = cellRotX;
                    polyShear = 0f;
                }
            } else {
                polyAngle = angle;
                polyCos = cellRotX;
                polyShear = 0f;
            }

            MeshBuilder.vertexBuffer[partBase + 0] = packedColor;
            MeshBuilder.vertexBuffer[partBase + 1] = layer;
            MeshBuilder.vertexPairs[transformStride + 0] = offsetX;
            MeshBuilder.vertexPairs[transformStride + 1] = offsetY;
            MeshBuilder.vertexPairs[transformStride + 2] = localScaleX;
            MeshBuilder.vertexPairs[transformStride + 3] = localScaleY;
            MeshBuilder.vertexPairs[transformStride + 4] = polyCos;
            MeshBuilder.vertexPairs[transformStride + 5] = cellRotY;
            MeshBuilder.vertexPairs[transformStride + 6] = polyAngle;
            MeshBuilder.vertexPairs[transformStride + 7] = polyShear;
            // Shear is only non-zero after a parent decomposition; nodes flagged 0x80 do not mark
            // the frame.
            skewed |= polyShear != 0f && (partId & 0x80) == 0;
            cellBase += 9;
            partBase += 2;
            transformStride += 8;
        }
        // Mark frames whose nodes carry shear
        int markWord = sliceIndex / 32;
        int markBit = sliceIndex & 31;
        // Replaces bit sliceIndex of markedVertices; frame 37 sets or clears bit 5 of word 1.
        MeshBuilder.markedVertices[markWord] = ((skewed ? 1 : 0) & 1) << markBit | MeshBuilder.markedVertices[markWord] & ~(1 << markBit);
    }
}
