package buffer;

import game.entity.ObjectPool;
import mojo.VertexBuffer;

/**
 * Vertex buffer of one text layout, with the pool whose limit sizes it.
 */
public final class BufferHolder {
    public ObjectPool pool;
    public VertexBuffer vertexBuffer;
}
