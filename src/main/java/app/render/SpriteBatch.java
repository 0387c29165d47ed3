/*
 * Batch of sprites laid out along x, with a span table that finds which sprites may meet a
 * horizontal clip range. buildSprites, run from build, gathers matching tracks of a Joint's
 * animation into a pooled sprite array kept in order by insertSprite. It records the overall
 * extent in clipTop and anchorY and fills spanIndex. drawRange then turns a clip into local x,
 * looks up its span with findSpan, whose cache holds the last span hit, and renders that span's
 * sprites.
 */
package app.render;

import game.entity.GameWorld2;
import math.Box;
import app.mesh.MeshBuilder;
import app.game2.GameUtils;
import app.game2.Joint;
import app.game2.PackedTrack;
import app.game2.Track;
import app.game2.Transform;
import util.MathUtil;

public abstract class SpriteBatch extends SceneNode
{
    public static int[] sortScratch;
    public int cachedSpanMax;
    public int cachedSpanMin;
    public int cachedSpanValue;
    public int cursor;
    public int count;
    public int cachedSpan;
    public int spanLimit;
    public int spanCount;
    public int[] spanIndex;
    public int firstSpanStart;
    public CharConfig pendingHead;
    public CharConfig[] sprites;

    public final void buildSprites(Joint node, int fontType)
    {
        Track[] tracks = node.animation.tracks;
        short offset = node.firstTrack;
        short count = node.trackCount;
        int spriteCount = 0;
        // Only visible tracks of type 112 and of the requested kind become sprites; this first
        // pass counts them to size the pool.
        for (int i = 0; i < count; i++)
        {
            Track track = tracks[offset + i];
            Transform transform = track.transform;
            if (track.type == 112
                    && transform.visible
                    && transform.kind == fontType)
            {
                spriteCount++;
            }
        }
        // With no matching track, count is 0 and sprites keeps its previous array.
        if (spriteCount == 0)
        {
            this.count = 0;
            return;
        }
        // the sprite pool lives on the concrete batch
        TypedSpriteBatch outer = (TypedSpriteBatch) this;
        int kind = outer.kind;
        CharConfig[] sprites;
        // Kind 0 pools GlyphSprites and any other kind pools ImageSprites, both in outer.anchor.
        switch (kind)
        {
            case 0:
                {
                    GlyphSprite[] glyphs = (GlyphSprite[]) outer.anchor;
                    int fromIndex;
                    if (glyphs == null)
                    {
                        outer.anchor = new GlyphSprite[spriteCount];
                        fromIndex = 0;
                    }
                    else
                    {
                        // The pool grows to spriteCount while keeping its existing sprite objects,
                        // it is not shrunk here, and only new slots get fresh sprites.
                        fromIndex = glyphs.length;
                        if (fromIndex < spriteCount)
                        {
                            GlyphSprite[] grown = new GlyphSprite[spriteCount];
                            System.arraycopy(glyphs, 0, grown, 0, fromIndex);
                            outer.anchor = grown;
                        }
                    }
                    glyphs = (GlyphSprite[]) outer.anchor;
                    while (fromIndex < spriteCount)
                    {
                        glyphs[fromIndex] = new GlyphSprite();
                        fromIndex++;
                    }
                    sprites = glyphs;
                }
                break;
            default:
                {
                    ImageSprite[] images = (ImageSprite[]) outer.anchor;
                    int fromIndex;
                    if (images == null)
                    {
                        outer.anchor = new ImageSprite[spriteCount];
                        fromIndex = 0;
                    }
                    else
                    {
                        fromIndex = images.length;
                        if (fromIndex < spriteCount)
                        {
                            ImageSprite[] grown = new ImageSprite[spriteCount];
                            System.arraycopy(images, 0, grown, 0, fromIndex);
                            outer.anchor = grown;
                        }
                    }
                    images = (ImageSprite[]) outer.anchor;
                    while (fromIndex < spriteCount)
                    {
                        images[fromIndex] = new ImageSprite();
                        fromIndex++;
                    }
                    sprites = images;
                }
                break;
        }
        // Each matching track takes the first unused slot, anchor[count], and insertSprite moves
        // that sprite into its ordered place, shifting later ones right by one.
        this.sprites = sprites;
        this.count = 0;
        for (int i = 0; i < count; i++)
        {
            Track track = tracks[offset + i];
            Transform transform = track.transform;
            if (track.type != 112
                    || !transform.visible
                    || transform.kind != fontType)
            {
                continue;
            }
            int ptr = this.count;
            PackedTrack nextTrack = (PackedTrack) track;
            switch (kind)
            {
                case 0:
                    {
                        GlyphSprite sp = ((GlyphSprite[]) outer.anchor)[ptr];
                        sp.scaleX = transform.scaleX;
                        sp.scaleY = transform.scaleY;
                        sp.cosAngle = transform.cosAngle;
                        sp.sinAngle = transform.sinAngle;
                        sp.tx = transform.tx;
                        sp.ty = transform.ty;
                        sp.color =
                            mojo.Sprite.multiplyAlpha(
                                transform.zOrder, transform.blend);
                        short imgIdx = transform.index;
                        short frameCount = nextTrack.bitCount;
                        int dItr = nextTrack.bits;
                        sp.index = imgIdx;
                        sp.bitCount = frameCount;
                        sp.bits = dItr;
                        // The glyph loads its range from currentFrame() and is advanced by
                        // MathUtil.lastIndex(frameStride - 1) * 720 / 30 ticks before its bounds
                        // are measured at the resulting frame.
                        sp.setFrameIndex(sp.currentFrame());
                        sp.advanceBy(
                                0.0F, 0.0F, MathUtil.lastIndex(sp.frameStride - 1) * 720 / 30);
                        sp.matrix
                        .setRotateScaleTranslate(
                                sp.scaleX, sp.scaleY, sp.cosAngle, sp.sinAngle, sp.tx, sp.ty);
                        sp.frame.computeBounds(
                                GameUtils.toWorldUnits(sp.currentPos), sp.matrix);
                        // The glyph's x extent is the measured box widened to whole units with
                        // floor and ceil.
                        Box box = MeshBuilder.boxA;
                        sp.left = (int)Math.floor(box.minX);
                        sp.right = (int)Math.ceil(box.maxX);
                        sp.free = null;
                        sp.current = -1;
                        outer.insertSprite(sp);
                    }
                    break;
                default:
                    {
                        CharConfig sprite = ((ImageSprite[]) outer.anchor)[ptr];
                        sprite.color =
                            mojo.Sprite.multiplyAlpha(
                                transform.zOrder, transform.blend);
                        short imgIdx = transform.index;
                        short frameCount = nextTrack.bitCount;
                        int dItr = nextTrack.bits;
                        sprite.index = imgIdx;
                        sprite.bitCount = frameCount;
                        sprite.bits = dItr;
                        sprite.scaleX = transform.scaleX;
                        sprite.scaleY = transform.scaleY;
                        sprite.cosAngle = transform.cosAngle;
                        sprite.sinAngle = transform.sinAngle;
                        sprite.tx = transform.tx;
                        sprite.ty = transform.ty;
                        float radius = nextTrack.initial;
                        // a negative radius means: take the widest stage of the emitter
                        if (radius < 0)
                        {
                            app.particle.SpriteBatch particle = MathUtil.batches[imgIdx];
                            if (MathUtil.remapEnabled != 0
                                    && particle.cachedIndex != -1)
                            {
                                particle =
                                    MathUtil.batches[MathUtil.remapTable[particle.cachedIndex]];
                            }
                            float turbulence = 0.0F;
                            // The widest turbulence among the emitter's sprites becomes the
                            // radius, and it stays 0 when the emitter has no sprites.
                            for (int j = 0; j < particle.sprites.length; j++)
                            {
                                turbulence =
                                    Math.max(turbulence, particle.sprites[j].turbulence);
                            }
                            radius = turbulence;
                        }
                        // An image sprite spans radius on both sides of tx.
                        sprite.left = (int)Math.floor(sprite.tx - radius);
                        sprite.right = (int)Math.ceil(sprite.tx + radius);
                        sprite.free = null;
                        sprite.current = -1;
                        outer.insertSprite(sprite);
                    }
                    break;
            }
        }
        // clipTop and anchorY become the least left and greatest right over all sprites;
        // SceneNode.drawVisible uses them as the content's extent within one repeat.
        int anchorStart = Integer.MAX_VALUE;
        int anchorEnd = Integer.MIN_VALUE;
        for (int i = 0; i < spriteCount; i++)
        {
            CharConfig sprite = sprites[i];
            int left = sprite.left;
            int right = sprite.right;
            anchorStart = Math.min(anchorStart, left);
            anchorEnd = Math.max(anchorEnd, right);
        }
        this.clipTop = anchorStart;
        this.anchorY = anchorEnd;
        this.clipBottom = anchorEnd;
        // pendingHead and cursor restart, which drops any earlier activation list.
        this.pendingHead = null;
        this.cursor = 0;
        // Spans are culled by viewWidth when it is nonzero; otherwise one span holds every sprite.
        int layerIndex = GameWorld2.viewWidth;
        if (layerIndex != 0 && this.count != 0)
        {
            boolean isBackground =
                frameCount == 1
                && scaleX == 1.0F
                && offsetX == 0.0F;
            // A background, meaning unrepeated, unscaled and without offset, gets no span starting
            // below x 0.
            int minX = isBackground ? 0 : Integer.MIN_VALUE;
            int boundsLen = 2 * this.count;
            // sortScratch is one static buffer shared by all batches and grown only when it is too
            // small.
            if (sortScratch == null
                    || sortScratch.length < boundsLen)
            {
                sortScratch = new int[boundsLen];
            }
            int[] bounds = sortScratch;
            for (int i = 0; i < this.count; i++)
            {
                CharConfig sprite = sprites[i];
                int spriteLeft = sprite.left;
                int spriteRight = sprite.right;
                // Each sprite adds two boundaries: its left moved back by viewWidth and floored at
                // minX, and its right.
                bounds[i * 2] =
                    Math.max(spriteLeft - layerIndex, minX);
                bounds[i * 2 + 1] = spriteRight;
            }
            MathUtil.sortPrefix(boundsLen, bounds);
            // spanIndex needs room for one start and one packed value per boundary.
            if (spanIndex == null
                    || spanIndex.length < 2 * boundsLen)
            {
                spanIndex = new int[2 * boundsLen];
            }
            int lastX = Integer.MAX_VALUE;
            int out = 0;
            // Each distinct boundary, in the order MathUtil.sortPrefix leaves, starts a span that
            // covers every sprite meeting [bx, bx + viewWidth], and findSpan's binary search needs
            // these starts ascending. The last boundary is kept for the sentinel. Example: sprites
            // [0,10] and [20,30] with viewWidth 5 give starts -5, 10 and 15 holding sprite 0, no
            // sprite and sprite 1, then the sentinel 30.
            for (int i = 0; i < boundsLen - 1; i++)
            {
                int bx = bounds[i];
                if (bx == lastX)
                {
                    continue;
                }
                spanIndex[out] = bx;
                out++;
                int windowEnd = bx + layerIndex;
                int minSpriteIdx = Integer.MAX_VALUE;
                int maxSpriteIdx = Integer.MIN_VALUE;
                for (int j = 0; j < this.count; j++)
                {
                    CharConfig sprite = sprites[j];
                    int spriteLeft = sprite.left;
                    int spriteRight = sprite.right;
                    if (spriteLeft <= windowEnd
                            && spriteRight > bx)
                    {
                        minSpriteIdx = Math.min(minSpriteIdx, j);
                        maxSpriteIdx = Math.max(maxSpriteIdx, j);
                    }
                }
                // A window with no sprite stores 0, which drawRange treats as nothing to draw.
                if (minSpriteIdx == Integer.MAX_VALUE)
                {
                    minSpriteIdx = 0;
                    maxSpriteIdx = 0;
                }
                else
                {
                    // The span stores the whole index range from the first to the last matching
                    // sprite, so sprites between them are rendered even when they miss the window.
                    maxSpriteIdx = maxSpriteIdx - minSpriteIdx + 1;
                }
                // sprite count in the high 16 bits, first sprite index in the low 16 bits
                spanIndex[out] = minSpriteIdx | (maxSpriteIdx << 16);
                out++;
                lastX = bx;
            }
            // A closing pair with start anchorY and value 0 ends the table; findSpan reads the
            // start of span i + 1 as the end of span i.
            spanIndex[out] = this.anchorY;
            spanIndex[out + 1] = 0;
            this.spanCount = (out + 2) / 2;
        }
        else
        {
            if (spanIndex == null
                    || spanIndex.length < 4)
            {
                spanIndex = new int[4];
            }
            // The single span starts at clipTop and holds sprites 0 to count - 1.
            spanIndex[0] = this.clipTop;
            spanIndex[1] = this.count << 16;
            spanIndex[2] = this.anchorY;
            spanIndex[3] = 0;
            this.spanCount = 2;
        }
        // The cache is cleared so that the first findSpan does a full search from span 0.
        this.cachedSpan = -1;
        this.cachedSpanMin = 0;
        this.cachedSpanMax = 0;
        this.cachedSpanValue = 0;
        this.firstSpanStart = spanIndex[0];
        // spanLimit is the sentinel's start, the first x that no span covers.
        this.spanLimit = spanIndex[2 * (this.spanCount - 1)];
    }

    public final void drawRange(float x, float y, float clipLeft, float clipRight)
    {
        int minX =
            (int)Math.floor(clipLeft - x);
        int maxX =
            (int)Math.ceil(clipRight - x);
        if (maxX > this.clipTop
                && minX < this.anchorY)
        {
            // Clamping keeps the lookup inside [firstSpanStart, spanLimit), the range findSpan
            // requires.
            int spanIdx =
                MathUtil.clamp(minX, this.firstSpanStart, spanLimit - 1);
            int span =
                findSpan(spanIdx);
            if (span == 0)
            {
                return;
            }
            // The low 16 bits give the first sprite index and the high bits the count; e.g.
            // 0x20003 draws sprites 3 and 4.
            int firstSprite = 0xFFFF & span;
            int spriteCount = span >> 16;
            for (int i = 0; i < spriteCount; i++)
            {
                sprites[firstSprite + i].render(x, y);
            }
        }
    }

    /**
     * Scans back from the end, places the sprite before each later-starting sprite it does not
     * overlap, and stops at the first overlapping one; the array must have room for one more.
     * Example: with [0,10] and [20,30], inserting [12,15] gives index 1, between them.
     */
    public final void insertSprite(CharConfig sprite)
    {
        int x0 = sprite.left;
        int x1 = sprite.right;
        int index = this.count;
        for (int i = index - 1; i >= 0; i--)
        {
            CharConfig other = this.sprites[i];
            int o0 = other.left;
            int o1 = other.right;
            if (x1 > o0 && x0 < o1)
            {
                break;
            }
            if (x0 < o0)
            {
                index = i;
            }
        }
        System.arraycopy(
            this.sprites, index, this.sprites, index + 1, this.count - index);
        this.sprites[index] = sprite;
        this.count = this.count + 1;
    }

    public final int findSpan(int x)
    {
        // A hit on the last span found skips the search.
        if (x >= this.cachedSpanMin
                && x < this.cachedSpanMax)
        {
            return this.cachedSpanValue;
        }
        // binary search, first probing the span after the last hit
        int lo = 0;
        int hi = this.spanCount - 1;
        // Starts at the span after the cached one when that is below the sentinel index hi, else
        // at 0, because the sign mask is all ones only while cachedSpan + 1 < hi.
        int i =
            (this.cachedSpan + 1) &
                ((this.cachedSpan + 1) - hi) >> 31;
        // Requires x in [spanIndex[0], spanLimit). lo moves only to spans starting at or before x
        // and hi only to spans starting after it, until span i contains x.
        for (;;)
        {
            if (x < this.spanIndex[i * 2])
            {
                hi = i;
            }
            else
            {
                if (x < this.spanIndex[i * 2 + 2])
                {
                    break;
                }
                lo = i;
            }
            i = (lo + hi) / 2;
        }
        this.cachedSpan = i;
        this.cachedSpanMin = this.spanIndex[i * 2 + 0];
        this.cachedSpanMax = this.spanIndex[i * 2 + 2];
        this.cachedSpanValue = this.spanIndex[i * 2 + 1];
        return this.cachedSpanValue;
    }
}
