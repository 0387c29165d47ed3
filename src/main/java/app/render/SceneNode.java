/*
 * Base for scene nodes whose content can repeat horizontally. init copies offsets, scales, repeat
 * count and stride from a Joint, then calls the subclass build and binds task to this node. draw
 * pushes texture, and drawVisible works out which repeats meet the screen clip and hands each
 * position to the subclass drawSegment. computePosition sets drawX and drawY before drawing.
 */
package app.render;

import game.entity.GameWorld2;
import math.Box;
import math.Matrix4;
import app.game2.Joint;
import app.store.ProductDetails;

public abstract class SceneNode
{
    public final UpdateTask task = new UpdateTask();

    public int clipTop;
    public int anchorY;
    public float drawX;
    public float offsetX;
    public int flipFlags;
    public int frameCount;
    public int clipBottom;
    public int left;
    public Matrix4 texture;
    public int frameStride;
    public float drawY;
    public float scaleX;
    public float scaleY;
    public float offsetY;

    public abstract void build(Joint node, ProductDetails cfgData);

    public abstract void activate();

    public void release(ProductDetails cfg)
    {
    }

    public void computePosition(float x, float y)
    {
        // init sets flipFlags to -1 or 0, so the mask adds either the whole scrollBonus or
        // nothing.
        int shiftMask = this.flipFlags & GameWorld2.scrollBonus;
        // A scale of 1 makes drawX ignore x, which keeps the node at its offset.
        this.drawX =
            (1.0F - this.scaleX) * x +
            this.offsetX +
            shiftMask;
        this.drawY =
            (1.0F - this.scaleY) * y +
            this.offsetY;
    }

    public final void init(Joint node, ProductDetails cfgData)
    {
        int count =
            node.weight;
        int stride =
            node.flags;
        float ox =
            node.offsetX;
        float oy =
            node.offsetY;
        this.frameCount = count;
        this.frameStride = stride;
        this.offsetX = ox;
        this.offsetY = oy;
        float sx =
            node.scaleX;
        float sy =
            node.scaleY;
        this.scaleX = sx;
        this.scaleY = sy;
        this.texture = node.matrix;
        if (this.texture == null)
        {
            this.texture = Matrix4.IDENTITY;
        }
        // Layer 2 with unit scale turns on the scrollBonus shift in computePosition.
        boolean flag =
            node.layer == 2 && sx == 1.0F;
        this.flipFlags = flag ? -1 : 0;
        build(node, cfgData);
        this.task.owner = this;
    }

    public final void draw()
    {
        Matrix4 texture = this.texture;
        if (texture == null)
        {
            drawVisible(1);
        }
        else
        {
            GameWorld2.pushMatrix(texture);
            drawVisible(1);
            GameWorld2.popMatrix();
        }
    }

    public final void drawVisible(int order)
    {
        Box clip =
            GameWorld2.screenBox;
        float clipLeft = clip.minX;
        float clipRight = clip.maxX;
        int frameCount =
            this.frameCount;
        if (frameCount == 1)
        {
            drawSegment(order, this.drawX, this.drawY, clipLeft, clipRight);
            return;
        }
        int stride =
            this.frameStride;
        float baseX = this.drawX;
        // all bits but the sign set when the repeat count is not positive: repeat without end
        int unbounded = frameCount - 1 >> 31 & 0x7fffffff;
        float localLeft = clipLeft - baseX;
        float localRight =
            localLeft + (clipRight - clipLeft);
        // clipTop and anchorY are the content's left and right extents within one repeat, as set
        // by SpriteBatch.buildSprites.
        float clipTop = this.clipTop;
        if (localRight <= clipTop)
        {
            return;
        }
        int anchorY = this.anchorY;
        // Skips when the clip starts past the last repeat's right edge; unbounded ORs this limit
        // up to Integer.MAX_VALUE.
        if (localLeft >= ((frameCount - 1) * stride + anchorY & 0x7fffffff | unbounded))
        {
            return;
        }
        int start = Math.max((int)localLeft, 0);
        int startIdx = start / stride;
        int remainder = start % stride;
        // Steps back one repeat when the previous repeat's content reaches into this one: with
        // stride 100 and anchorY 130, a localLeft of 220 gives startIdx 2 and remainder 20 < 30,
        // so drawing starts at repeat 1.
        if (startIdx > 0
                && (float) remainder < anchorY - stride)
        {
            startIdx--;
        }
        float segmentX = startIdx * stride;
        int endIdx = this.frameCount | unbounded;
        for (; startIdx < endIdx; startIdx++)
        {
            drawSegment(order, baseX + segmentX, this.drawY,
                    clipLeft, clipRight);
            segmentX += (float) stride;
            // Stops once the next repeat's content would begin at or past the clip's right edge.
            if (segmentX + clipTop >= localRight)
            {
                break;
            }
        }
    }

    public abstract void drawSegment(int order,
            float x, float y, float left, float right);
}
