/*
 * Particle sprite backed by an app.particle SpriteBatch taken from MathUtil.batches for the index
 * returned by currentFrame(). update attaches or replaces that batch and prepares it, advanceBy
 * positions it and advances it by GameWorld.scrollTick, and render draws it only when the batch
 * reports moved.
 */
package app.render;

import game.entity.GameWorld;
import math.Affine2;
import app.particle.SpriteBatch;
import app.particle.ParticleTransform;
import util.MathUtil;

public final class ImageSprite extends CharConfig
{
    public SpriteBatch image;

    @Override
    public final void advanceBy(float x, float y, int delta)
    {
        ParticleTransform transform = this.image.viewport;
        transform.setPosition(0.0F, 0.0F);
        transform.setMatrix(this.scaleX, this.scaleY, this.cosAngle,
                this.sinAngle, this.tx + x,
                this.ty + y);
        int elapsedTicks = GameWorld.scrollTick;
        this.image.advance(elapsedTicks,
                this.image.elapsed < this.image.limit, 1.0F);
    }

    @Override
    public final void render(float x, float y)
    {
        if (!this.image.moved)
        {
            return;
        }
        ParticleTransform transform = this.image.viewport;
        Affine2 matrix = transform.matrix;
        // The translation is cleared before setMatrix writes the new transform.
        matrix.tx = 0.0F;
        matrix.ty = 0.0F;
        transform.setMatrix(this.scaleX, this.scaleY, this.cosAngle,
                this.sinAngle, this.tx + x,
                this.ty + y);
        this.image.draw();
    }

    @Override
    public final void release()
    {
    }

    @Override
    public final void update(float x, float y)
    {
        int frameIndex = this.currentFrame();
        // A batch made for another frame index is released, so a new one is built below for the
        // current index.
        if (this.image != null
                && frameIndex != this.image.layer)
        {
            this.image.release();
            this.image = null;
        }
        if (this.image == null)
        {
            SpriteBatch source =
                MathUtil.batches[frameIndex];
            // With remapping on, a batch that has a cachedIndex is swapped for the batch that
            // remapTable names.
            if (MathUtil.remapEnabled != 0
                    && source.cachedIndex != -1)
            {
                source =
                    MathUtil.batches[MathUtil.remapTable[source.cachedIndex]];
            }
            SpriteBatch particle =
                (SpriteBatch) source.requireChild();
            particle.viewport = MathUtil.viewport;
            // link into the shared list only when not yet linked
            if (particle.frameCount == 0)
            {
                particle.partner = MathUtil.freeHead;
                MathUtil.freeHead = particle;
            }
            // After this frameCount is nonzero, so this same particle is not linked a second time
            // while it stays so.
            particle.frameCount = 8;
            this.image = particle;
        }
        ParticleTransform transform = this.image.viewport;
        transform.setPosition(0.0F, 0.0F);
        transform.setMatrix(this.scaleX, this.scaleY, this.cosAngle,
                this.sinAngle, this.tx + x,
                this.ty + y);
        this.image.prepare(0, 0, true);
    }
}
