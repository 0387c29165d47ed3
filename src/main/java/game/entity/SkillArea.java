/*
 * Each tick onAdded adds the scroll tick to elapsed and removes the area once it is inactive or
 * out of time; otherwise it queries collisions at the owner's position using hitMask and radius.
 * Actors other than the owner that hits.e does not report are added to hits and take random damage
 * between minDamage and maxDamage.
 */
package game.entity;

import com.android.billingclient.api.y_2;
import util.MathUtil;

/**
 * Damage aura of an area skill: follows its owner and, while active, hits each actor matching
 * hitMask inside radius once per activation, for duration ticks.
 */
public final class SkillArea extends GameObject {
    public short flags;
    public PlayerShip owner;
    public final RenderState defaultRenderState = new RenderState();
    public RenderState renderState = this.defaultRenderState;
    public short radius;
    public short start;
    public int color;
    public short end;
    public short alpha;
    public int mode;
    public int layer;
    public int kindMask;
    public int hitMask;
    public int minDamage;
    public int maxDamage;
    public int duration;
    public int elapsed;
    public boolean active;
    /**
     * Both stay -1 until an actor is struck; lastTargetId takes every target's seed, lastHitId
     * only those whose applyDamage result was above zero.
     */
    public long lastTargetId = -1L;
    public long lastHitId = -1L;
    public final y_2 found = new y_2(8);
    public final y_2 hits = new y_2(8);

    public final void initRender() {
        RenderState state = this.renderState;
        state.blendMode = 0;
        state.depth = 0;
        state.setColor(this.color, 0);
    }

    public final void addMask(int mask) {
        this.kindMask |= mask;
    }

    /**
     * ORs into hitMask, not flags, widening the mask passed to Stage.queryCollisions.
     */
    public final void addFlags(int mask) {
        this.hitMask |= mask;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Resets the timer only; isBusy also needs active to be true.
     */
    public final void restart() {
        this.elapsed = 0;
        this.hits.d();
    }

    public final boolean isBusy() {
        return this.active && this.elapsed < this.duration;
    }

    @Override
    public void onAdded() {
        this.elapsed += GameWorld.scrollTick;
        if (!this.isBusy()) {
            // Clearing active keeps isBusy false after a later restart until setActive(true) is
            // called.
            this.active = false;
            GameWorld2.instance.removeSprite(this);
            return;
        }
        // owner is read without a null check, so it must be set before the area is added.
        float x = this.owner.positionX;
        float y = this.owner.positionY;
        Stage.queryCollisions(this.found, this.hitMask, x, y, this.radius);
        for (int i = 0; i < this.found.a; i++) {
            Object o = this.found.g(i);
            if (!(o instanceof Actor) || o == this.owner || this.hits.e(o)) continue;
            Actor target = (Actor) o;
            this.hits.a(target);
            this.lastTargetId = target.seed;
            int damage = MathUtil.randomBetween(this.minDamage, this.maxDamage);
            if (target.applyDamage(this.owner, damage) > 0.0F) {
                this.lastHitId = target.seed;
            }
        }
    }
}
