/*
 * Builds vertex and index data for GL draws in direct, native-order ByteBuffers held in a static
 * list and addressed by long handles. An instance works out its stride and attribute offsets from
 * a layout in allocate and gets a handle sized in bytes. Its setters turn a vertex number and an
 * attribute into a byte offset before calling the static writers, while the quad and fan helpers
 * write 16-bit indices. Some writers are declared native. The list and scratchBounds are shared by
 * all instances, handle 0 means nothing is allocated, and release frees the slot for reuse.
 */
package mojo;

import app.widget.TextLayout;

import dalvik.annotation.optimization.FastNative;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import math.Box;

public final class GeometryData
{
    /**
     * The vertex memory behind each handle: handle h is buffers.get(h - 1), and released slots
     * hold null until Alloc reuses them.
     */
    private static final ArrayList<ByteBuffer> buffers = new ArrayList<>();
    /**
     * Read by Quads at each index's position within its group of six.
     */
    private static final int[] QUAD_CORNERS = {0, 1, 2, 2, 1, 3};

    /**
     * Handle h lives at list slot h - 1. A handle of 0 is out of range and a released one yields
     * null, so only live handles from Alloc may be passed.
     */
    private static ByteBuffer data(long handle) {
        return buffers.get((int) handle - 1);
    }

    /**
     * IEEE half float, rounded toward zero; values beyond the half range become infinity.
     */
    private static short half(float f) {
        // Rebiases the float exponent from 127 to the half bias of 15 and keeps the top 10
        // mantissa bits: 1.0f gives exponent 15 and 0x3C00, and 0.5f gives 0x3800.
        int bits = Float.floatToIntBits(f);
        int sign = bits >>> 16 & 0x8000;
        int exp = (bits >>> 23 & 0xff) - 127 + 15;
        int mantissa = bits & 0x7fffff;
        // NaN keeps its sign and becomes a quiet half NaN.
        if ((bits & 0x7fffffff) > 0x7f800000) return (short) (sign | 0x7e00);
        if (exp >= 31) return (short) (sign | 0x7c00);
        // Below the normal half range, the implicit leading bit is restored and shifted into a
        // subnormal; exponents under -10 leave nothing and give a signed zero.
        if (exp <= 0) return exp < -10 ? (short) sign : (short) (sign | (mantissa | 0x800000) >> 14 - exp);
        return (short) (sign | exp << 10 | mantissa >> 13);
    }

    /**
     * Takes the lowest released slot before appending, so handles are reused. Because slots start
     * at 0, a handle is at least 1, and 0 stays free to mean none. Negative sizes give an empty
     * buffer.
     */
    @FastNative
    private static long Alloc(int vertexCount) {
        // vertexCount is a byte count here (see allocate). The handle is the slot index plus one.
        ByteBuffer b = ByteBuffer.allocateDirect(Math.max(vertexCount, 0)).order(ByteOrder.nativeOrder());
        int slot = buffers.indexOf(null);
        if (slot < 0) {
            slot = buffers.size();
            buffers.add(b);
        } else {
            buffers.set(slot, b);
        }
        return slot + 1;
    }

    /**
     * Reads x and y as the first two floats of each vertex, at start plus i times stride bytes.
     * The first vertex seeds all four extremes; with no vertices the box is all zeros.
     */
    @FastNative
    private static void Bounds(long handle, int start, int stride, int vertexCount, float[] outBoundsArray4) {
        ByteBuffer b = data(handle);
        float minX = 0, minY = 0, maxX = 0, maxY = 0;
        for (int i = 0; i < vertexCount; i++) {
            float x = b.getFloat(start + i * stride), y = b.getFloat(start + i * stride + 4);
            if (i == 0 || x < minX) minX = x;
            if (i == 0 || y < minY) minY = y;
            if (i == 0 || x > maxX) maxX = x;
            if (i == 0 || y > maxY) maxY = y;
        }
        outBoundsArray4[0] = minX;
        outBoundsArray4[1] = minY;
        outBoundsArray4[2] = maxX;
        outBoundsArray4[3] = maxY;
    }

    /**
     * duplicate shares the bytes but gets its own position and limit and big-endian order, so
     * native order is set again. A capacity above the buffer's own makes limit throw
     * IllegalArgumentException.
     */
    @FastNative
    public static ByteBuffer Buffer(long handle, int capacity) {
        ByteBuffer b = data(handle).duplicate().order(ByteOrder.nativeOrder());
        ((Buffer) b).limit(capacity);
        return b;
    }

    /**
     * Example: 0x80FF2010 is written as the bytes FF, 20, 10, 80.
     */
    @FastNative
    private static void Color(long handle, int offset, int color) {
        // ARGB is stored as the bytes R, G, B, A that a normalized ubyte4 attribute reads.
        ByteBuffer b = data(handle);
        b.put(offset, (byte) (color >> 16));
        b.put(offset + 1, (byte) (color >> 8));
        b.put(offset + 2, (byte) color);
        b.put(offset + 3, (byte) (color >> 24));
    }

    @FastNative
    private static native int Compare(long bufferA, int offsetA, int bufferB, int offsetB);

    @FastNative
    private static native void Copy(long src, int srcOffset, long dst, int dstOffset, int numVertices);

    /**
     * Writes numVertices - 2 triangles as 16-bit indices starting at byte dstIndex * 2. Four
     * vertices give (0, 1, 2) and (0, 2, 3); fewer than 3 write nothing.
     */
    @FastNative
    private static void Fan(long bufferIndex, int dstIndex, int numVertices) {
        // Triangles (0, i, i + 1) around the first vertex.
        ByteBuffer b = data(bufferIndex);
        for (int i = 1, p = dstIndex * 2; i < numVertices - 1; i++, p += 6) {
            b.putShort(p, (short) 0);
            b.putShort(p + 2, (short) i);
            b.putShort(p + 4, (short) (i + 1));
        }
    }

    /**
     * Index i comes from bits 16i upward of packedIndices, and the short cast keeps its low 16
     * bits, so at most four indices fit in one call.
     */
    @FastNative
    private static void Index(long bufferIndex, int dstIndex, long packedIndices, int numIndices) {
        ByteBuffer b = data(bufferIndex);
        for (int i = 0; i < numIndices; i++) {
            b.putShort((dstIndex + i) * 2, (short) (packedIndices >> i * 16));
        }
    }

    @FastNative
    private static native void QuadP(long index, int bufferOffset, float x1, float y1, float x2, float y2);

    @FastNative
    private static native void QuadPC(long index, int bufferOffset, float x1, float y1, float x2, float y2, int color);

    @FastNative
    private static void QuadPCT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, int color) {
        // Callers pass the rectangle first and the texture rectangle after it, so (x1, y1)-(u1, v1)
        // here is the rectangle and (x2, y2)-(u2, v2) the texture one. The four vertices go in
        // triangle-strip order.
        VertexPCT(buffer, bufferOffset, x1, y1, x2, y2, color);
        VertexPCT(buffer, bufferOffset + 1, u1, y1, u2, y2, color);
        VertexPCT(buffer, bufferOffset + 2, x1, v1, x2, v2, color);
        VertexPCT(buffer, bufferOffset + 3, u1, v1, u2, v2, color);
    }

    @FastNative
    private static native void QuadPCTxM(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, float m00, float m01, float m02, float m10, float m11, float m12, int color);

    /**
     * Each corner (x, y) is rotated by the cosine and sine and then translated, while texture
     * coordinates pass through unchanged; with u1 = 1 and v1 = 0 the corners just move by (x1,
     * y1).
     */
    @FastNative
    private static void QuadPCTxRT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, float a, float s, float tu, float tv, int color) {
        // As passed by addQuadTransformed's caller: translation (x1, y1), rotation cosine u1 and
        // sine v1, the local rectangle (x2, y2)-(u2, v2) and the texture rectangle (a, s)-(tu, tv).
        float[] xs = {x2, u2, x2, u2}, ys = {y2, y2, v2, v2}, us = {a, tu, a, tu}, vs = {s, s, tv, tv};
        for (int i = 0; i < 4; i++) {
            VertexPCT(buffer, bufferOffset + i, x1 + xs[i] * u1 - ys[i] * v1, y1 + xs[i] * v1 + ys[i] * u1, us[i], vs[i], color);
        }
    }

    @FastNative
    private static native void QuadPCTxSAT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, float sx, float sy, float a, float tu, float tv, int color);

    @FastNative
    private static native void QuadPCTxSRT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, float sx, float sy, float a, float s, float tu, float tv, int color);

    @FastNative
    private static void QuadPT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2) {
        // Same argument order as QuadPCT, for position and texture coordinates only.
        VertexPT(buffer, bufferOffset, x1, y1, x2, y2);
        VertexPT(buffer, bufferOffset + 1, u1, y1, u2, y2);
        VertexPT(buffer, bufferOffset + 2, x1, v1, x2, v2);
        VertexPT(buffer, bufferOffset + 3, u1, v1, u2, v2);
    }

    @FastNative
    private static native void QuadPTxRT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, float a, float s, float tu, float tv);

    /**
     * Copies the first min(old, new) bytes into a fresh zero-filled buffer in the same slot, so
     * the handle stays valid: shrinking drops the tail, and growth leaves zeros after the old
     * data. clear resets the position that the bulk put advanced.
     */
    @FastNative
    private static long Realloc(long bufferIndex, int newVertexCount) {
        ByteBuffer old = data(bufferIndex);
        ByteBuffer b = ByteBuffer.allocateDirect(newVertexCount).order(ByteOrder.nativeOrder());
        ByteBuffer src = old.duplicate();
        ((Buffer) src).limit(Math.min(old.capacity(), newVertexCount));
        b.put(src);
        ((Buffer) b).clear();
        buffers.set((int) bufferIndex - 1, b);
        return bufferIndex;
    }

    public static native void RegisterNatives();

    /**
     * Nulls the slot so Alloc can reuse it; the list never shrinks.
     */
    @FastNative
    private static void Release(long index) {
        buffers.set((int) index - 1, null);
    }

    /**
     * Example: index 7 belongs to quad 1, whose base vertex is 4, at pattern position 1, so it
     * writes 4 + 1 = 5; 12 indices cover two quads.
     */
    @FastNative
    private static void Quads(long bufferIndex, int dstIndex, int numVertices) {
        // numVertices counts indices: six per quad, triangles (0, 1, 2) and (2, 1, 3) over the
        // quad's strip-ordered vertices.
        ByteBuffer b = data(bufferIndex);
        for (int i = 0; i < numVertices; i++) {
            int q = i / 6 * 4;
            b.putShort((dstIndex + i) * 2, (short) (q + QUAD_CORNERS[i % 6]));
        }
    }

    /**
     * Adds dx and dy to the first two floats of each vertex in place, stepping by the stride
     * passed as dstOffset.
     */
    @FastNative
    private static void Translate(long buffer, int bufferOffset, int dstOffset, int numVertices, float dx, float dy) {
        // Called with a start byte offset, the stride and the vertex count.
        ByteBuffer b = data(buffer);
        for (int i = 0; i < numVertices; i++) {
            int p = bufferOffset + i * dstOffset;
            b.putFloat(p, b.getFloat(p) + dx);
            b.putFloat(p + 4, b.getFloat(p + 4) + dy);
        }
    }

    @FastNative
    private static native void Vec2(long vector, int offset, float x, float y);

    @FastNative
    private static native void Vec2h(long vector, int offset, float x, float y);

    @FastNative
    private static native void Vec3(long vector, int offset, float x, float y, float z);

    @FastNative
    private static native void Vec3h(long vector, int offset, float x, float y, float z);

    /**
     * Four floats, 16 bytes, at a byte offset.
     */
    @FastNative
    private static void Vec4(long vector, int offset, float x, float y, float z, float w) {
        ByteBuffer b = data(vector);
        b.putFloat(offset, x);
        b.putFloat(offset + 4, y);
        b.putFloat(offset + 8, z);
        b.putFloat(offset + 12, w);
    }

    /**
     * Four halves from half, 8 bytes, so the attribute must be laid out as half floats.
     */
    @FastNative
    private static void Vec4h(long vector, int offset, float x, float y, float z, float w) {
        ByteBuffer b = data(vector);
        b.putShort(offset, half(x));
        b.putShort(offset + 2, half(y));
        b.putShort(offset + 4, half(z));
        b.putShort(offset + 6, half(w));
    }

    /**
     * The byte address uses a fixed 8-byte stride, not the instance's vertexStride.
     */
    @FastNative
    private static void VertexP(long buffer, int bufferOffset, float x, float y) {
        // Position-only layout: 8 bytes a vertex.
        ByteBuffer b = data(buffer);
        b.putFloat(bufferOffset * 8, x);
        b.putFloat(bufferOffset * 8 + 4, y);
    }

    @FastNative
    private static native void VertexPC(long buffer, int bufferOffset, float x, float y, int color);

    @FastNative
    private static void VertexPCT(long buffer, int bufferOffset, float x, float y, float u, float v, int color) {
        // Layout 8338: position at 0, colour at 8, texture coordinates at 12; 20 bytes a vertex.
        ByteBuffer b = data(buffer);
        int p = bufferOffset * 20;
        b.putFloat(p, x);
        b.putFloat(p + 4, y);
        Color(buffer, p + 8, color);
        b.putFloat(p + 12, u);
        b.putFloat(p + 16, v);
    }

    @FastNative
    private static void VertexPT(long buffer, int bufferOffset, float x, float y, float u, float v) {
        // Layout 8194: position at 0, texture coordinates at 8; 16 bytes a vertex.
        ByteBuffer b = data(buffer);
        int p = bufferOffset * 16;
        b.putFloat(p, x);
        b.putFloat(p + 4, y);
        b.putFloat(p + 8, u);
        b.putFloat(p + 12, v);
    }

    /**
     * Attribute offsets are running sums of VertexBuffer.attributeSize over the eight slots: sizes
     * 8, 4 and 8 in slots 0 to 2, with zero sizes after them, give offsets 0, 8, 12, then 20 for
     * the rest. The buffer is sized in bytes, vertexCount times the stride.
     */
    public final void allocate(int vertexCount, int vertexLayout) {
        this.vertexCount = vertexCount;
        layout = vertexLayout;
        vertexStride = VertexBuffer.totalSize(vertexLayout);
        int[] offsets = new int[8];
        int offset = 0;
        offsets[0] = offset;
        offset += VertexBuffer.attributeSize(vertexLayout, 0);
        offsets[1] = offset;
        offset += VertexBuffer.attributeSize(vertexLayout, 1);
        offsets[2] = offset;
        offset += VertexBuffer.attributeSize(vertexLayout, 2);
        offsets[3] = offset;
        offset += VertexBuffer.attributeSize(vertexLayout, 3);
        offsets[4] = offset;
        offset += VertexBuffer.attributeSize(vertexLayout, 4);
        offsets[5] = offset;
        offset += VertexBuffer.attributeSize(vertexLayout, 5);
        offsets[6] = offset;
        offset += VertexBuffer.attributeSize(vertexLayout, 6);
        offsets[7] = offset;
        offset += VertexBuffer.attributeSize(vertexLayout, 7);
        attributeOffsets = offsets;

        handle = Alloc(vertexCount * vertexStride);
    }

    /**
     * Writes the box of the first vertexCount vertices into the shared TextLayout.sharedMetrics by
     * way of the static scratchBounds, so callers must read it before the next call overwrites it.
     */
    public final void getBounds(int vertexCount) {
        final Box bounds = TextLayout.sharedMetrics;
        float[] scratch = scratchBounds;
        Bounds(handle, 0, vertexStride, vertexCount, scratch);
        bounds.minX = scratch[0];
        bounds.minY = scratch[1];
        bounds.maxX = scratch[2];
        bounds.maxY = scratch[3];
    }

    /**
     * The byte offset is vertex times stride plus the attribute's offset: vertex 3 of a 20-byte
     * layout with colour at 8 is byte 68.
     */
    public final void setColor(int vertex, int attrib, int color) {
        Color(handle, (vertex * vertexStride) + attributeOffsets[attrib], color);
    }

    /**
     * Each index takes 16 bits, with A lowest. Example: 1, 2, 3 packs to 0x0000000300020001.
     * The low 32 bits are masked so that indexB of 32768 or more stays within its field.
     */
    public final void addTriangle(int index, int indexA, int indexB, int indexC) {
        Index(handle, index, ((indexB << 16 | indexA) & 0xFFFFFFFFL) | (((long)indexC) << 32), 3);
    }

    /**
     * Same packing as addTriangle, with D in bits 48 to 63; 1, 2, 3, 4 packs to
     * 0x0004000300020001.
     */
    public final void addQuad(int index, int indexA, int indexB, int indexC, int indexD) {
        long packed = ((indexB << 16 | indexA) & 0xFFFFFFFFL) |
                      (((long) indexC) << 32) |
                      (((long) indexD) << 48);
        Index(handle, index, packed, 4);
    }

    /**
     * Colour -1 writes 255 to all four colour bytes.
     */
    public final void addQuadTransformed(int vertex, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, float angle, float scale, float translateU, float translateV) {
        QuadPCTxRT(handle, vertex, x0, y0, u0, v0, x1, y1, u1, v1, angle, scale, translateU, translateV, -1);
    }

    public final void addQuadColored(int vertex, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, int color) {
        QuadPCT(handle, vertex, x0, y0, u0, v0, x1, y1, u1, v1, color);
    }

    /**
     * In QuadPT's argument order this is the unit rectangle (0, 0)-(1, 1) with texture rectangle
     * (0, scaleX)-(1, scaleY), so vertex 0 gets position (0, 0) and texture (0, scaleX).
     */
    public final void addQuadTextured(int vertex, float scaleX, float scaleY) {
        QuadPT(handle, vertex, 0, 0, 1, 1, 0, scaleX, 1, scaleY);
    }

    /**
     * Keeps the handle and the leading bytes that still fit; vertexStride must already have been
     * set by allocate.
     */
    public final void resize(int vertexCount) {
        this.vertexCount = vertexCount;
        handle = Realloc(handle, vertexCount * vertexStride);
    }

    /**
     * handle doubles as the allocated flag, so a second call does nothing.
     */
    public final void release() {
        if (handle != 0) {
            Release(handle);
            vertexCount = 0;
            handle = 0;
        }
    }

    /**
     * Works on the count passed in, which may be below the vertexCount field, starting at vertex
     * 0.
     */
    public final void translate(float dx, float dy, int vertexCount) {
        Translate(handle, 0, vertexStride, vertexCount, dx, dy);
    }

    /**
     * Writes from index 0, replacing any earlier indices there; addQuads does the same.
     */
    public final void addFan(int vertexCount) {
        Fan(handle, 0, vertexCount);
    }

    public final void addQuads(int vertexCount) {
        Quads(handle, 0, vertexCount);
    }

    public final void setVec4(float x, float y, float z, float w, int vertex, int attrib) {
        Vec4(handle, (vertex * vertexStride) + attributeOffsets[attrib], x, y, z, w);
    }

    public final void setVec4Half(float x, float y, float z, float w, int vertex, int attrib) {
        Vec4h(handle, (vertex * vertexStride) + attributeOffsets[attrib], x, y, z, w);
    }

    public final void setPosition(float x, float y, int vertex) {
        VertexP(handle, vertex, x, y);
    }

    public final void setVertexColorTexture(float x, float y, float u, float v, int vertex, int color) {
        VertexPCT(handle, vertex, x, y, u, v, color);
    }

    /**
     * Shared by all instances as the output array of Bounds in getBounds.
     */
    public static final float[] scratchBounds = new float[4];
    /**
     * Handle from Alloc; 0 before allocate and after release.
     */
    public long handle;
    public int vertexCount;
    public int layout;
    public int vertexStride;
    /**
     * Byte offset of each of the eight attributes within a vertex, set by allocate.
     */
    public int[] attributeOffsets;
}
