/*
 * Plays a frame range of a MeshBuilder as a timed animation and draws or measures it at the
 * current frame. setRange, reached through setFrame, setFrameTiming or setFrameRange, converts
 * frame numbers to ticks at 24 per frame and resets playback. advance then moves elapsed forward
 * and derives frame2, the tick that every draw and bounds method turns into a time with
 * GameUtils.toWorldUnits. selectFrame caches the set taken from MeshBuilder.parts, and
 * syncPosition copies bounds out of the shared MeshBuilder.boxA.
 */
package app.render;

import game.entity.GameWorld2;
import math.Affine2;
import math.Matrix4;
import math.Path;
import app.mesh.MeshBuilder;
import app.game2.GameUtils;

public final class AnimationPlayer extends Sprite
{
    public int endTick;
    public MeshBuilder frameSet;
    public int frame2;
    public int speed;
    public short currentIndex = -1;
    public int offset;
    public int startTick;
    public int elapsed;
    public int frameCount = 1;

    @Override
    public final void activate()
    {
        // Alpha is folded into the color before sampling; when the inherited frame matrix is set,
        // it is pushed before the sample and popped after it so the matrix stack stays balanced.
        int color = mojo.Sprite.multiplyAlpha(this.color, this.alpha);
        float t = GameUtils.toWorldUnits(this.frame2);
        Matrix4 transform = this.frame;
        Affine2 matrix =
            getMatrix();
        if (transform == null)
        {
            this.frameSet.sampleTransform(t, color, matrix);
        }
        else
        {
            GameWorld2.pushMatrix(transform);
            this.frameSet.sampleTransform(t, color, matrix);
            GameWorld2.popMatrix();
        }
    }

    /**
     * With setRange(2, 5, 1) and offset 0, startTick is 48, frameCount 96 and endTick 95, so an
     * elapsed of 100 clamps to 95, frame2 becomes 48 + 95 = 143, the last tick, and false reports
     * that the range has ended.
     */
    public final boolean advance(int delta)
    {
        this.elapsed =
            this.elapsed + this.speed * delta;
        int clamped =
            Math.min(this.elapsed, this.endTick);
        int wrapped =
            ((clamped % this.frameCount) ^ this.offset);
        this.frame2 =
            this.startTick + wrapped;
        return this.elapsed <= this.endTick;
    }

    public final MeshBuilder selectFrame(int index)
    {
        MeshBuilder cur =
            this.frameSet;
        // frameSet is null until the first call, so that call always loads from MeshBuilder.parts;
        // later calls with the same index reuse the loaded set.
        if (this.currentIndex == index
                && cur != null)
        {
            return cur;
        }
        this.currentIndex = (short) index;
        cur = MeshBuilder.parts[index];
        this.frameSet = cur;
        return cur;
    }

    public final Affine2 frameAt(int tick)
    {
        float t = GameUtils.toWorldUnits(this.frame2);
        Affine2 out =
            getMatrix();
        return this.frameSet.sampleFrame(t, tick, out);
    }

    public final void drawCurrent()
    {
        float t = GameUtils.toWorldUnits(this.frame2);
        Affine2 matrix =
            getMatrix();
        MeshBuilder set = this.frameSet;
        // Clamps the time to the last row so that a time past the end reads the final row's
        // bounds.
        int row =
            Math.min((int) t, set.gridSize - 1);
        int[] data = MeshBuilder.instanceBuffer;
        // seven ints per row; entries 5 and 6 hold the packed rectangle corners
        int boundsIndex = row * 7 + set.stripData;
        int topHalf = data[boundsIndex + 5];
        int bottomHalf = data[boundsIndex + 6];
        // The arithmetic shift and the short casts keep both 16-bit halves signed.
        int minY = topHalf >> 16;
        short minX = (short)(topHalf & 0xFFFF);
        int maxY = bottomHalf >> 16;
        short maxX = (short)(bottomHalf & 0xFFFF);
        MeshBuilder.boxA.setFromTransformedRect(matrix, minY, minX, maxY,
                maxX);
    }

    public final void drawWith(Path p)
    {
        float t = GameUtils.toWorldUnits(this.frame2);
        Affine2 tmp =
            getMatrix();
        this.frameSet.appendSamples(p, t, tmp);
    }

    public final boolean isPlaying()
    {
        return this.elapsed <= this.endTick;
    }

    public final boolean isFrame(int id)
    {
        return this.currentIndex == id;
    }

    public final void setFrame(int index)
    {
        MeshBuilder mb =
            selectFrame(index);
        // Uses the set's heightHint as the delay, where setFrameTiming passes its own.
        setRange(mb.minCol, mb.widthHint, mb.heightHint);
    }

    public final void setFrameTiming(int frameIndex, int delay)
    {
        MeshBuilder mb =
            selectFrame(frameIndex);
        setRange(mb.minCol, mb.widthHint, delay);
    }

    public final void setRange(int startFrame, int endFrame, int delay)
    {
        int frameDiff = endFrame - startFrame + 1;
        // A delay of zero or less never ends; otherwise endTick is the last tick of delay passes,
        // e.g. delay 2 over 4 frames gives 2 * 4 * 24 - 1 = 191.
        int endTick =
            delay > 0 ? delay * frameDiff * 720 / 30 - 1 : Integer.MAX_VALUE;
        this.startTick = startFrame * 720 / 30;
        this.endTick = endTick;
        this.frameCount = frameDiff * 720 / 30;
        this.offset = 0;
        this.speed = 1;
        this.elapsed = 0;
        this.frame2 = this.startTick;
    }

    public final void setFrameRange(int frameIndex, int startFrame, int endFrame, int delay)
    {
        selectFrame(frameIndex);
        setRange(startFrame, endFrame, delay);
    }

    public final void syncPosition()
    {
        Affine2 matrix =
            getMatrix();
        // Without a frame set the bounds collapse to the translation point.
        if (this.frameSet == null)
        {
            this.minX = matrix.tx;
            this.minY = matrix.ty;
            this.maxX = matrix.tx;
            this.maxY = matrix.ty;
        }
        else
        {
            float t = GameUtils.toWorldUnits(this.frame2);
            this.frameSet.computeBounds(t, matrix);
            this.minX = MeshBuilder.boxA.minX;
            this.minY = MeshBuilder.boxA.minY;
            this.maxX = MeshBuilder.boxA.maxX;
            this.maxY = MeshBuilder.boxA.maxY;
        }
    }
}
