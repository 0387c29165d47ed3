package app.render;

import util.MathUtil;

/**
 * One sprite of a SpriteBatch: its placement, colour and culling extent along x, and the frame it
 * shows, chosen among up to eight packed 4-bit variant offsets.
 */
public abstract class CharConfig
{
    // culling extent along x
    public int left;
    public int right;
    // link in the batch's pending list, and the cursor stamp of the last span that met it
    public CharConfig free;
    public int current = -1;
    public int color;
    public short index;
    public short bitCount;
    public int bits;
    public float scaleX = 1.0F;
    public float scaleY = 1.0F;
    public float cosAngle = 1.0F;
    public float sinAngle;
    public float tx;
    public float ty;

    public abstract void advanceBy(float x, float y, int delta);

    public abstract void render(float x, float y);

    public void update(float x, float y)
    {
    }

    public void release()
    {
    }

    /**
     * index plus one of the bitCount variant offsets, picked at random; index alone without any.
     */
    public final int currentFrame()
    {
        if (this.bitCount <= 0)
        {
            return this.index;
        }
        int pick = MathUtil.lastIndex(this.bitCount - 1);
        return this.index + (this.bits >> pick * 4 & 15);
    }
}
