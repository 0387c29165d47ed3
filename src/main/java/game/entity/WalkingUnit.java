/*
 * Runs an actor attached to a PlayerShip owner that follows one frame of the owner's sprite,
 * absorbs incoming amounts until remainingAmount runs out, and deals damage to linked units.
 * onAdded advances it by scrollTick each step, and onRemove restarts its elapsed counter. It is
 * removed, with attackFx spawned at the owner, once the owner stops or it is depleted after
 * threshold ticks.
 */
package game.entity;

import app.render.AnimationPlayer;
import math.Affine2;
import math.Path;

public final class WalkingUnit extends Actor {

    public float remainingAmount;
    public int frameIndex;
    public int elapsed;
    public int threshold , spanTicks;
    public short spriteFlags, lowerBound, retryState;
    public AnimationPlayer pathTrack;
    public PlayerShip owner;
    public EffectSpec attackFx;

    
    @Override
    public final void onRemove() {
        // Setting elapsed to -scrollTick before onAdded adds scrollTick restarts the counter at 0.
        this.elapsed = -GameWorld.scrollTick;
        this.onAdded();
        GameWorld2.playSound(this.positionX, this.positionY, this.spriteFlags);
    }

    @Override
    public final void onAdded() {
        this.elapsed += GameWorld.scrollTick;
        // Depletion alone does not remove the unit: elapsed must also exceed threshold. A stopped
        // owner removes it at once.
        if (this.owner.isStopped() || this.remainingAmount == 0.0F && this.elapsed > this.threshold) {
            EffectSpec.spawnWithScale(this.attackFx, this.owner, this.owner.sprite, 0.0F, 0.0F, false);
            GameWorld2.instance.removeSprite(this);
            return;
        }
        this.pathTrack.advance(GameWorld.scrollTick);
        // The position is taken from the translation of the owner's sprite transform at
        // frameIndex, so the unit moves with the owner.
        Affine2 xform = this.owner.sprite.frameAt(this.frameIndex);
        this.positionX = xform.tx;
        this.positionY = xform.ty;
        this.pathTrack.x = this.positionX;
        this.pathTrack.y = this.positionY;
        this.stepMove(1.0F, 1.0F, GameWorld.scrollTick);
        this.advanceAnim(GameWorld.scrollTick);
        this.pathTrack.syncPosition();
        // Bounds are remeasured after the path track is synced, so they reflect this step's
        // position.
        this.onDispose();
    }

    @Override
    public final Path createShape() {
        Path p = this.boundsCache;
        // The cached Path is reset and reused, so each call overwrites the shape returned by the
        // previous call.
        p.verbCount = 0;
        this.pathTrack.drawWith(p);
        return p;
    }

    @Override
    public final void onDispose() {
        this.measureInto(this.pathTrack);
    }

    @Override
    public final float modifyAmount(Actor source, int amount, float powerMultiplier, int eventId) {

        if (this.remainingAmount == 0.0F) {
            return 0.0F;
        }
        float gain = BitmaskGain.combinedGain(amount, this.layerMask, powerMultiplier);
        // For example, 10 remaining with a gain of 4 applies 4 and leaves 6. A gain of 15 applies
        // only 10 and depletes it.
        float applied = Math.min(this.remainingAmount, gain);
        this.remainingAmount -= applied;
        if (this.remainingAmount == 0.0F) {
            if (this.elapsed > this.threshold) {
                EffectSpec.spawnWithScale(this.attackFx, this.owner, this.owner.sprite, 0.0F, 0.0F, false);
                GameWorld2.instance.removeSprite(this);
            }
            return applied;
        }
        // Hit animations play only while some amount remains.
        this.setAnim(eventId, 100, false);
        this.setMoveAnim(this.retryState, false, false);
        return applied;
    }

    @Override
    public final boolean hasFlag(int bit) {
        return this.owner.hasFlag(bit);
    }

    @Override
    public final void onLink(GameObject other) {
        if ((other.getLowHalf() & 288) != 0) {
            Unit u = (Unit) other;
            if (u.isStopped()) {
                return;
            }
            float incoming = u.health;
            float capped = Math.min(incoming, this.remainingAmount);
            boolean aoe = (u.attributeFlags & 32) != 0;
            // Units with attribute flag 32 get their full health passed while elapsed is below
            // threshold. Otherwise the amount is capped by remainingAmount. For example, health 50
            // with 20 remaining passes 20, or 50 for such a unit early on.
            float allowed = !aoe || this.elapsed >= this.threshold ? capped : incoming;

            float dealt = u.applyEffect(this, 284, allowed, 225);
            if (dealt > 0.0F) {
                this.applyDamage(u, dealt);
            }
        }
    }

    @Override
    public final void onTick() {
        // Only the path track is queued for drawing; the actor itself adds nothing else.
        GameWorld2.addDrawable(this.pathTrack);
    }
}
