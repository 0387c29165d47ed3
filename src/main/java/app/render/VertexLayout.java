package app.render;

import math.Box;
import mojo.Texture;
import mojo.VertexBuffer;

/**
 * The merged buffers of a PathBatchRenderer and its tables: three ints per mesh in ranges (left,
 * right, packed index range) and the slice table in segments, with a cached lookup cursor.
 */
public final class VertexLayout
{
    public static final Box scratchBox = new Box();
    public static int[] scratchRanges;

    public int flags;
    public int count;
    public int[] ranges;
    public int rangeMin;
    public int rangeMax;
    public int[] segments;
    public int segmentCount;
    public int cursor;
    public int cursorStart;
    public int cursorEnd;
    public int cursorValue;
    public int vertexCount;
    public VertexBuffer vertexBuffer;
    public VertexBuffer auxBuffer;
    public short textureId;
    public Texture texture;
}
