package mojo;

import app.widget.TextLayout;

import dalvik.annotation.optimization.FastNative;

import java.nio.ByteBuffer;

import math.Box;

/**
 * Java-side view of a native vertex buffer addressed by handle, with the layout taken from
 * VertexBuffer.
 */
public final class GeometryData
{
    @FastNative
    private static native long Alloc(int vertexCount);

    @FastNative
    private static native void Bounds(long handle, int start, int stride, int vertexCount, float[] outBoundsArray4);

    @FastNative
    public static native ByteBuffer Buffer(long handle, int capacity);

    @FastNative
    private static native void Color(long handle, int offset, int color);

    @FastNative
    private static native int Compare(long bufferA, int offsetA, int bufferB, int offsetB);

    @FastNative
    private static native void Copy(long src, int srcOffset, long dst, int dstOffset, int numVertices);

    @FastNative
    private static native void Fan(long bufferIndex, int dstIndex, int numVertices);

    @FastNative
    private static native void Index(long bufferIndex, int dstIndex, long packedIndices, int numIndices);

    @FastNative
    private static native void QuadP(long index, int bufferOffset, float x1, float y1, float x2, float y2);

    @FastNative
    private static native void QuadPC(long index, int bufferOffset, float x1, float y1, float x2, float y2, int color);

    @FastNative
    private static native void QuadPCT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, int color);

    @FastNative
    private static native void QuadPCTxM(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, float m00, float m01, float m02, float m10, float m11, float m12, int color);

    @FastNative
    private static native void QuadPCTxRT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, float a, float s, float tu, float tv, int color);

    @FastNative
    private static native void QuadPCTxSAT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, float sx, float sy, float a, float tu, float tv, int color);

    @FastNative
    private static native void QuadPCTxSRT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, float sx, float sy, float a, float s, float tu, float tv, int color);

    @FastNative
    private static native void QuadPT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2);

    @FastNative
    private static native void QuadPTxRT(long buffer, int bufferOffset, float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2, float a, float s, float tu, float tv);

    @FastNative
    private static native long Realloc(long bufferIndex, int newVertexCount);

    public static native void RegisterNatives();

    @FastNative
    private static native void Release(long index);

    @FastNative
    private static native void Quads(long bufferIndex, int dstIndex, int numVertices);

    @FastNative
    private static native void Translate(long buffer, int bufferOffset, int dstOffset, int numVertices, float dx, float dy);

    @FastNative
    private static native void Vec2(long vector, int offset, float x, float y);

    @FastNative
    private static native void Vec2h(long vector, int offset, float x, float y);

    @FastNative
    private static native void Vec3(long vector, int offset, float x, float y, float z);

    @FastNative
    private static native void Vec3h(long vector, int offset, float x, float y, float z);

    @FastNative
    private static native void Vec4(long vector, int offset, float x, float y, float z, float w);

    @FastNative
    private static native void Vec4h(long vector, int offset, float x, float y, float z, float w);

    @FastNative
    private static native void VertexP(long buffer, int bufferOffset, float x, float y);

    @FastNative
    private static native void VertexPC(long buffer, int bufferOffset, float x, float y, int color);

    @FastNative
    private static native void VertexPCT(long buffer, int bufferOffset, float x, float y, float u, float v, int color);

    @FastNative
    private static native void VertexPT(long buffer, int bufferOffset, float x, float y, float u, float v);

    /**
     * Attribute offsets are running sums of the attribute sizes. Example: sizes 8, 4 and 8 give
     * offsets 0, 8, 12, 20. Alloc receives a byte count of vertexCount * vertexStride.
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
     * Writes into the static scratchBounds and the shared TextLayout.sharedMetrics, so each call
     * overwrites the previous result. Scans vertexCount vertices from offset 0.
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
     * The byte offset is vertex * stride + attribute offset. Example: stride 20, vertex 3 and
     * attribute offset 8 give 68.
     */
    public final void setColor(int vertex, int attrib, int color) {
        Color(handle, (vertex * vertexStride) + attributeOffsets[attrib], color);
    }

    /**
     * Each index takes 16 bits, with A lowest. Example: 1, 2, 3 packs to 0x0000000300020001.
     * indexB must be below 32768, or the int sign-extends over the higher fields.
     */
    public final void addTriangle(int index, int indexA, int indexB, int indexC) {
        Index(handle, index, (indexB << 16 | indexA) | (((long)indexC) << 32), 3);
    }

    /**
     * Same packing as addTriangle, with D in bits 48 to 63.
     */
    public final void addQuad(int index, int indexA, int indexB, int indexC, int indexD) {
        long packed = (indexB << 16 | indexA) |
                      (((long) indexC) << 32) |
                      (((long) indexD) << 48);
        Index(handle, index, packed, 4);
    }

    public final void addQuadTransformed(int vertex, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, float angle, float scale, float translateU, float translateV) {
        // Color -1 has all bits set.
        QuadPCTxRT(handle, vertex, x0, y0, u0, v0, x1, y1, u1, v1, angle, scale, translateU, translateV, -1);
    }

    public final void addQuadColored(int vertex, float x0, float y0, float u0, float v0, float x1, float y1, float u1, float v1, int color) {
        QuadPCT(handle, vertex, x0, y0, u0, v0, x1, y1, u1, v1, color);
    }

    public final void addQuadTextured(int vertex, float scaleX, float scaleY) {
        QuadPT(handle, vertex, 0, 0, 1, 1, 0, scaleX, 1, scaleY);
    }

    /**
     * Keeps the stride from allocate(), so allocate() must come first. The handle is replaced by
     * the Realloc result.
     */
    public final void resize(int vertexCount) {
        this.vertexCount = vertexCount;
        handle = Realloc(handle, vertexCount * vertexStride);
    }

    /**
     * vertexCount doubles as the allocated flag, so a second call does nothing.
     */
    public final void release() {
        if (vertexCount != 0) {
            Release(handle);
            vertexCount = 0;
            handle = 0;
        }
    }

    public final void translate(float dx, float dy, int vertexCount) {
        Translate(handle, 0, vertexStride, vertexCount, dx, dy);
    }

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

    /**
     * Passes the vertex number straight through rather than a byte offset, unlike setColor and
     * setVec4.
     */
    public final void setVertex(float x, float y, int vertex) {
        VertexP(handle, vertex, x, y);
    }

    public final void setVertexColorTexture(float x, float y, float u, float v, int vertex, int color) {
        VertexPCT(handle, vertex, x, y, u, v, color);
    }

    /**
     * This scratch array is shared by every instance.
     */
    public static final float[] scratchBounds = new float[4];
    public long handle;
    public int vertexCount;
    public int layout;
    public int vertexStride;
    public int[] attributeOffsets;
}
