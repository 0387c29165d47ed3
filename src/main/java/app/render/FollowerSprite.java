package app.render;

import app.particle.ParticleEmitter;
import app.particle.ParticleTransform;
import app.particle.SpriteBatch;
import util.MathUtil;
import game.entity.GameWorld;
import math.Affine2;
import math.Box;

/**
 * Sprite that drives a particle effect from its own position, scale and rotation, and keeps a
 * bounding box for it.
 */
public final class FollowerSprite extends Sprite {
    public short effectId; // particle effect index
    public short lifetime; // lifetime given to a newly spawned effect
    public SpriteBatch effect; // spawned particle effect instance
    public short fixedRadius = -1; // half size of fixed bounds (-1 = use the effect's bounds)
    public short boundsInterval = 1; // ticks between bounds recomputations
    public float scale = 1.0F;
    public boolean enabled = true;
    public boolean trackBounds; // let the effect track its bounds when no fixed radius is set

    public float speedScale; // offset passed to the effect transform
    public float originY;
    public float anchorX; // translation applied to the effect transform
    public float anchorY;
    public float lastX; // position at the last bounds update
    public float lastY;
    public int nextBoundsTick; // tick at which the bounds are recomputed

    @Override
    public final void activate() {

        SpriteBatch body = this.effect;
        // An inactive effect is neither transformed nor drawn.
        if (!body.moved) return;

        ParticleTransform transform = body.viewport;
        float ax = anchorX;
        float ay = anchorY;

        Affine2 matrix = transform.matrix;
        // The pivot goes into the matrix translation before setTransform runs, the same order
        // refreshBounds uses.
        matrix.tx = ax;
        matrix.ty = ay;

        transform.setMatrix(scaleX, scaleY, cos, sin, x, y);

        this.effect.draw();
    }

    /**
     * Requires an effect to be present. Origin and transform are pushed before the effect
     * advances, so this tick's particles use the current position.
     */
    public final boolean draw(int tick) {
        ParticleTransform transform = this.effect.viewport;
        transform.setPosition(this.speedScale, originY);

        transform.setMatrix(scaleX, scaleY, cos, sin, x, y);
        return this.effect.advance(tick, this.enabled, this.scale);
    }

    /**
     * Does nothing when no effect is held. Otherwise the effect is disposed only when asked,
     * always recycled, and the reference is cleared.
     */
    public final void release(boolean dispose) {
        if (this.effect != null) {
            if (dispose) this.effect.dispose();
            this.effect.release();
            this.effect = null;
        }
    }

    public final void configure(int radius, int interval, boolean trackBounds) {
        // Both values are truncated to short.
        this.fixedRadius = (short) radius;
        this.boundsInterval = (short) interval;
        // -1 makes the next refreshBounds recompute, because a current tick of -1 or more is never
        // below it.
        this.nextBoundsTick = -1;
        this.trackBounds = trackBounds;
    }

    public final void setKind(int id) {
        this.effectId = (short) id;
        // Every effect change resets the spawn lifetime to 8.
        this.lifetime = (short) 8;
    }

    public final void spawn(int startTime, int duration) {
        SpriteBatch particleBatch = this.effect;
        // An effect spawned for a different id is recycled, so a new one is obtained below.
        if (particleBatch != null && (this.effectId != particleBatch.layer)) {
            particleBatch.release();
            this.effect = null;
        }
        SpriteBatch particleBatch2 = this.effect;
        if (particleBatch2 == null) {
            short id = this.effectId;
            short life = this.lifetime;
            SpriteBatch[] spriteBatchArr = MathUtil.batches;
            SpriteBatch spriteBatch = spriteBatchArr[id];
            // In variant mode, an effect with a variant index other than -1 is replaced by the
            // effect listed for that variant.
            if (MathUtil.remapEnabled != 0) {
                int variant = spriteBatch.cachedIndex;
                if (variant != -1) spriteBatch = spriteBatchArr[MathUtil.remapTable[variant + 0]];
            }
            SpriteBatch fxBatch = (SpriteBatch) spriteBatch.requireChild();
            fxBatch.viewport = MathUtil.viewport;
            // a fresh instance is linked into the list of active effects
            if (fxBatch.frameCount == 0) {
                fxBatch.partner = MathUtil.freeHead;
                MathUtil.freeHead = fxBatch;
            }
            // Must come after the zero check, or a new instance would never be linked into the
            // active list.
            fxBatch.frameCount = life;
            this.effect = fxBatch;
        }

        ParticleTransform transform = this.effect.viewport;
        transform.setPosition(this.speedScale, this.originY);
        transform.setMatrix(scaleX, this.scaleY, cos, this.sin, x, this.y);

        SpriteBatch fxBatch2 = this.effect;
        // The effect only tracks its own bounds when no fixed radius is set and trackBounds is on.
        fxBatch2.dirty = this.fixedRadius < 0 && this.trackBounds;
        fxBatch2.prepare(startTime, duration, this.enabled);
    }

    public final void refreshBounds() {
        float px = this.x;
        float py = this.y;
        short radius = this.fixedRadius;
        // A fixed radius gives a square centred on the sprite, e.g. radius 16 at (100, 50) gives x
        // 84..116 and y 34..66.
        if (radius >= 0) {
            float half = radius;
            this.minX = px - half;
            this.minY = py - half;
            this.maxX = px + half;
            this.maxY = py + half;
            return;
        }

        SpriteBatch particleBatch = this.effect;
        // Without an effect the box collapses to the sprite position.
        if (particleBatch == null) {
            this.minX = px;
            this.minY = py;
            this.maxX = px;
            this.maxY = py;
            return;
        }
        int currentTick = GameWorld.currentTick;
        float minX = this.minX;
        float maxX = this.maxX;
        int i = 0;

        // non-empty bounds only follow the sprite until the next recomputation tick
        if (minX != maxX && this.minY != this.maxY && currentTick < this.nextBoundsTick) {
            // Between recomputations the box is shifted by the movement since the last update,
            // without querying the emitters. A zero-width or zero-height box always triggers a
            // recomputation.
            float dx = px - lastX;
            float dy = py - lastY;
            this.minX = minX + dx;
            this.minY += dy;
            this.maxX = maxX + dx;
            this.maxY += dy;
            lastX = px;
            lastY = py;
        } else {
            this.nextBoundsTick = currentTick + boundsInterval;

            ParticleTransform transform = particleBatch.viewport;
            float sx0 = this.anchorX;
            float sy0 = this.anchorY;
            Affine2 matrix = transform.matrix;
            matrix.tx = sx0;
            matrix.ty = sy0;
            transform.setMatrix(scaleX, scaleY, cos, sin, x, y);

            SpriteBatch body = this.effect;
            Box target = SpriteBatch.cullBounds;

            // An inactive effect starts from an all-zero box, which the emitters may still extend.
            if (!body.moved) {
                target.minX = 0.0f;
                target.minY = 0.0f;
                target.maxX = 0.0f;
                target.maxY = 0.0f;
            }

            // start from the first emitter that reports bounds, then merge the rest
            while (i < body.sprites.length && !body.sprites[i].flushBounds(target)) {
                i++;
            }

            while (i < body.sprites.length) {
                ParticleEmitter emitter = body.sprites[i];
                Box scratch = SpriteBatch.scratchBounds;
                if (emitter.flushBounds(scratch)) {
                    target.union(target, scratch);
                }
                i++;
            }

            // totalBounds is a shared static box, so it is copied out right away.
            this.minX = target.minX;
            this.minY = target.minY;
            this.maxX = target.maxX;
            this.maxY = target.maxY;
            lastX = px;
            lastY = py;
        }
    }
}
