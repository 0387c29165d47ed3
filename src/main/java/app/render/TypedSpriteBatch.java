/*
 * Concrete sprite batch whose kind picks both the sprite type and the track kind: kind 0 builds
 * GlyphSprites from tracks of kind 118, and any other kind builds ImageSprites from kind 121.
 * activate pushes the batch onto one of two static stacks linked through previous. For kind 1,
 * computePosition runs drawVisible with order 2, which stamps the sprites of each visible span
 * with a new cursor value, updates newly reached sprites and advances the rest. It then releases
 * sprites not stamped in that pass; order 1 renders spans through drawRange.
 */
package app.render;

import game.entity.GameWorld;
import app.game2.Joint;
import app.store.ProductDetails;
import util.MathUtil;

public final class TypedSpriteBatch extends SpriteBatch
{
    public static TypedSpriteBatch activeFirst;
    public static TypedSpriteBatch activeSecond;
    public final int kind;
    public CharConfig[] anchor;
    public TypedSpriteBatch previous;

    public TypedSpriteBatch(int fontType)
    {
        this.kind = fontType;
    }

    @Override
    public final void build(Joint node, ProductDetails cfgData)
    {
        switch (this.kind)
        {
            case 0:
                buildSprites(node, 118);
                break;
            default:
                buildSprites(node, 121);
                break;
        }
    }

    @Override
    public final void drawSegment(int order, float x, float y, float clipLeft, float clipRight)
    {
        switch (this.kind)
        {
            case 1:
                if (order == 1)
                {
                    drawRange(x, y, clipLeft, clipRight);
                }
                else
                {
                    int minX =
                        (int)Math.floor(clipLeft - x);
                    int maxX =
                        (int)Math.ceil(clipRight - x);
                    if (maxX > this.clipTop
                            && minX < this.anchorY)
                    {
                        int spanIdx =
                            MathUtil.clamp(minX, this.firstSpanStart, spanLimit - 1);
                        // The cached value from before the lookup is compared with the new span,
                        // so stamping and updates happen only when the span changed since the last
                        // findSpan call.
                        int prevIndex =
                            this.cachedSpanValue;
                        int span =
                            findSpan(spanIdx);
                        int firstSprite =
                            0xFFFF & span;
                        int spriteCount =
                            span >> 16;
                        int removals = 0;
                        if (prevIndex != span)
                        {
                            int cursor =
                                ++this.cursor;
                            for (int i = 0; i < spriteCount; i++)
                            {
                                CharConfig sprite =
                                    this.sprites[firstSprite + i];
                                // A sprite with current -1 is not on pendingHead yet, so it is
                                // pushed there and given update, which attaches its image before
                                // use.
                                if (sprite.current == -1)
                                {
                                    removals++;
                                    sprite.free = this.pendingHead;
                                    this.pendingHead = sprite;
                                    sprite.update(x, y);
                                }
                                sprite.current = cursor;
                            }
                        }
                        int delta = GameWorld.scrollTick;
                        // Freshly queued sprites head pendingHead in reverse index order.
                        CharConfig queued = this.pendingHead;
                        // Walking the indices downward meets the newly queued sprites in list
                        // order, so each sprite that update already set up this pass is skipped
                        // and not advanced.
                        for (int i = spriteCount - 1; i >= 0; i--)
                        {
                            CharConfig sprite = this.sprites[firstSprite + i];
                            if (removals > 0 && sprite == queued)
                            {
                                removals--;
                                queued = sprite.free;
                                continue;
                            }
                            sprite.advanceBy(x, y, delta);
                        }
                    }
                }
                break;
            default:
                drawRange(x, y, clipLeft, clipRight);
                break;
        }
    }

    @Override
    public final void activate()
    {
        switch (this.kind)
        {
            case 0:
                this.previous = activeFirst;
                activeFirst = this;
                break;
            default:
                this.previous = activeSecond;
                activeSecond = this;
                break;
        }
    }

    @Override
    public final void computePosition(float x, float y)
    {
        switch (this.kind)
        {
            case 1:
                {
                    super.computePosition(x, y);
                    // The cursor saved before drawing lets the loop below tell sprites stamped in
                    // this pass from older ones.
                    int cursor =
                        this.cursor;
                    drawVisible(2);
                    // With no span change the cursor stays the same and no sprite is released.
                    if (cursor != this.cursor)
                    {
                        // release the sprites that were not reached since the saved cursor
                        CharConfig head = null;
                        CharConfig next = this.pendingHead;
                        while (next != null)
                        {
                            CharConfig sprite = next;
                            next = sprite.free;
                            int current = sprite.current;
                            // A stamp at or below the saved cursor means no span reached the
                            // sprite this pass: its link is cleared, current goes back to -1 so a
                            // later pass can queue it again, and release is called.
                            if (current <= cursor)
                            {
                                sprite.current = -1;
                                sprite.free = null;
                                sprite.release();
                            }
                            else
                            {
                                sprite.free = head;
                                head = sprite;
                            }
                        }
                        // The surviving sprites are relinked in reverse of their old order.
                        this.pendingHead = head;
                    }
                }
                break;
            default:
                super.computePosition(x, y);
                break;
        }
    }
}
