/*
 * Describes one GL buffer object: its id, target, stride and a packed attribute format in
 * sharedFlag, where each four-bit slot holds a type index into typeSizes and typeComponents. Like
 * Texture, it maps a phantom reference to its GlObject in Platform.trackedResources. uploadRegion
 * copies a range of vertices from GeometryData into the buffer with glBufferSubData.
 */
package mojo;

import android.opengl.GLES20;

import java.lang.ref.PhantomReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import net.brinevio.flt.MainActivity;

public final class VertexBuffer {

    /**
     * Indexed by type code and given in bytes; for example, type 2 has 2 components in 8 bytes and
     * type 5 has 1 component in 2 bytes.
     */
    public static final int[] typeSizes = new int[] { 0, 4, 8, 12, 16, 2, 4,
            6, 8, 4, 64, 0 };
    public static final int[] typeComponents = new int[] { 0, 1, 2, 3, 4, 1, 2,
            3, 4, 4, 16, 0 };

    public int bufferId, target, reserved, stride, sharedFlag;

    public final GlObject handle;

    public VertexBuffer() {
        super();
        this.handle = new GlObject(GlObject.RESOURCE_VERTEX_BUFFER);
        MainActivity activity = Platform.activity;
        PhantomReference reference = new PhantomReference<>(this, Platform.referenceQueue);
        Platform.trackedResources.put(reference, this.handle);
    }

    @Override
    public final int hashCode() {
        return bufferId;
    }

    public static int attributeSize(int vertexFlags, int location) {
        // The shift is location times 4 for locations 0 to 63; for example, flags 0x12 at location
        // 1 give type 1, which is 4 bytes.
        return typeSizes[0x0f & (vertexFlags >> (((location << 2) & 0xff)))];
    }

    /**
     * Sums the sizes of the attribute types packed in four-bit slots; a zero
     * format gives 2.
     */
    public static int totalSize(int vertexFlags) {
        // A zero format returns 2 rather than 0; otherwise 0x12, for example, sums 8 and 4 to 12.
        if (vertexFlags == 0) {
            return 2;
        }
        int size = 0;
        size += attributeSize(vertexFlags, 0);
        size += attributeSize(vertexFlags, 1);
        size += attributeSize(vertexFlags, 2);
        size += attributeSize(vertexFlags, 3);
        size += attributeSize(vertexFlags, 4);
        size += attributeSize(vertexFlags, 5);
        size += attributeSize(vertexFlags, 6);
        size += attributeSize(vertexFlags, 7);
        return size;
    }

    public final void release() {
        // Clears the cached id, then deletes the GL name held by the GlObject.
        bufferId = 0;
        handle.release();
    }

    public final void uploadRegion(GeometryData data, int srcOffset, int dstOffset,
            int vertexCount) {
        // Positions the source at srcOffset times this buffer's stride, so the source data must
        // use the same stride for the offset to land on a vertex boundary.
        ByteBuffer array = GeometryData.Buffer(data.handle,
                data.vertexCount * data.vertexStride);
        ((Buffer) array).position(stride * srcOffset);
        GLES20.glBindBuffer(target, bufferId);
        // Both the destination offset and the length are in bytes, found by multiplying the vertex
        // counts by the stride.
        GLES20.glBufferSubData(target, dstOffset * stride, stride * vertexCount,
                array);

        int flags = RenderContext.indexBuffer != null
                ? 0x1000000
                : 0;
        // Raises the index-buffer bit only when sharedFlag is zero and an index buffer is set.
        RenderContext.dirtyFlags |= sharedFlag == 0 ? flags : 0;
    }
}
