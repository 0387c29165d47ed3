/*
 * Animated glyph that plays a MeshBuilder frame range at 24 ticks per frame and draws it with its
 * own matrix, offset by the draw position. setFrameIndex loads the range from MeshBuilder.parts,
 * and advanceBy steps currentPos and reloads the range from currentFrame() once it has ended.
 */
package app.render;

import game.entity.GameWorld;
import math.Affine2;
import app.mesh.MeshBuilder;
import app.game2.GameUtils;

public final class GlyphSprite extends CharConfig
{
    public int endFrame;

    public int frameStride;
    public MeshBuilder frame;

    public int currentPos;
    public final Affine2 matrix = new Affine2();
    public int elapsedCount;
    public int startFrame;

    @Override
    public final void advanceBy(float x, float y, int delta)
    {
        this.elapsedCount += delta;
        int clamped =
            Math.min(this.elapsedCount, this.endFrame);
        this.currentPos = this.startFrame + (clamped %
                                             this.frameStride);
        // Past the end the range is reselected from currentFrame(), which also resets elapsedCount
        // to 0.
        if (this.elapsedCount > this.endFrame)
        {
            int frameIndex2 = this.currentFrame();
            setFrameIndex(frameIndex2);
        }
    }

    @Override
    public final void render(float x, float y)
    {
        advanceBy(x, y, GameWorld.scrollTick);
        Affine2 matrix =
            this.matrix;
        // The offset is added only for this sample and subtracted afterwards, so the stored matrix
        // keeps its own translation.
        matrix.tx += x;
        matrix.ty += y;
        float t = GameUtils.toWorldUnits(this.currentPos);
        this.frame.sampleTransform(t, this.color, matrix);
        matrix.tx -= x;
        matrix.ty -= y;
    }

    public final void setFrameIndex(int index)
    {
        MeshBuilder animation = MeshBuilder.parts[index];
        short start = animation.minCol;
        short end = animation.widthHint;
        // With bitCount above 1 the range plays once and then ends; otherwise endTick is
        // Integer.MAX_VALUE and the range loops.
        int repeat = this.bitCount > 1 ? 1 : 0;
        int frameTicks = end - start + 1;
        int endTick =
            repeat > 0 ? repeat * frameTicks * 720 / 30 - 1 : Integer.MAX_VALUE;
        int startTick = start * 720 / 30;
        this.startFrame = startTick;
        this.endFrame = endTick;
        this.frameStride = frameTicks * 720 / 30;
        this.elapsedCount = 0;
        this.currentPos = startTick;
        this.frame = animation;
    }
}
