package game.entity;

import app.level.Instruction;
import app.render.AnimationPlayer;
import mojo.ByteReader;
import mojo.PoolNode;

/**
 * Pooled motion driver attached to an Actor (its host): runs timed attack or move runs, poses
 * the host's shots from its origin toward the target, and keeps the movement sprite on the
 * host. Templates sit in PoolNode.pool and are cloned with requireChild.
 */
public class Vehicle extends PoolNode {
    public Actor host;
    public Actor owner;
    public AnimationPlayer animator;
    public AnimationPlayer movement;
    public PlayerShip target;
    public Vehicle route;
    public Instruction attachment;
    public EffectSpec crossing;
    public int entry;
    public int baseOffset;
    public int behaviorFlags;
    public int typeFlags;
    public int mode;
    public int searchRange;
    public int lastTurnTime;
    public int runFlags;
    public int budget;
    public int state;
    public int stateFlags;
    public int progress;
    public int maxLoops;
    public int startTick;
    public int duration;
    // Resource meters (BonusState): progress toward requiredProgress, pending gain not yet
    // counted, flag 512 measuring against altDuration.
    public int flags;
    public float altDuration;
    public float pending;
    public int requiredProgress;
    public int radiusPercent = 100;
    public short unitType = -1;

    @Override
    public PoolNode newInstance() {
        return new Vehicle();
    }

    @Override
    public PoolNode requireChild() {
        PoolNode child = acquire();
        child.append(this);
        return child;
    }

    @Override
    public void append(PoolNode source) {
        copyFrom((Vehicle) source);
    }

    // The template's own values; the run state starts clear.
    public final void copyFrom(Vehicle other) {
        this.route = other;
        this.attachment = other.attachment;
        this.crossing = other.crossing;
        this.entry = other.entry;
        this.baseOffset = other.baseOffset;
        this.behaviorFlags = other.behaviorFlags;
        this.typeFlags = other.typeFlags;
        this.mode = other.mode;
        this.searchRange = other.searchRange;
        this.maxLoops = other.maxLoops;
        this.duration = other.duration;
        this.radiusPercent = other.radiusPercent;
        this.unitType = other.unitType;
        this.state = 0;
        this.runFlags = 0;
        this.progress = 0;
        this.budget = 0;
        this.target = null;
    }

    @Override
    public void readFrom(ByteReader reader) {
        int f = reader.readBits(6) << 1 >> 1;
        if ((f & 1) != 0) this.duration = reader.readShort() * 720 / 30;
        if ((f >> 1 & 1) != 0) this.maxLoops = reader.readShort();
        if ((f >> 2 & 1) != 0) this.searchRange = reader.readShort();
        if ((f >> 3 & 1) != 0) this.unitType = (short) reader.readShort();
        if ((f >> 4 & 1) != 0) this.entry = reader.readShort();
        if ((f >> 5 & 1) != 0) this.behaviorFlags = reader.readShort();
    }

    /**
     * Binds the driver to its host; owner is who its shots belong to and animator the host's
     * sprite. delay postpones the first run, loops is how many runs count before an attack.
     */
    public final void configure(Actor host, Actor owner, AnimationPlayer animator, int delay, int flags, int budget, int loops, int state) {
        this.host = host;
        this.owner = owner;
        this.animator = animator;
        this.movement = animator;
        this.target = null;
        this.state = state;
        this.stateFlags = flags;
        this.budget = budget;
        this.progress = loops;
        this.startTick = GameWorld.currentTick + delay;
        this.lastTurnTime = GameWorld.currentTick;
        this.runFlags = 0x10;
    }

    public final boolean isMoving() {
        return this.state != 0;
    }

    public final boolean isBusy() {
        return this.state != 0 && (this.runFlags & 2) == 0;
    }

    // Starts a run: flag 1 while running, flags 2 (stopped early) and 4 (finished) clear.
    public final void enterCruise() {
        this.state = 1;
        this.runFlags = (this.runFlags | 1) & ~6;
        this.startTick = GameWorld.currentTick;
        this.budget = this.duration;
    }

    // Ends a run once its duration has passed or it was stopped (flag 2).
    public final void updateMotion() {
        if (this.state == 0 || this.state == 5) return;
        int elapsed = GameWorld.currentTick - this.startTick;
        this.budget = this.duration - elapsed;
        if ((this.runFlags & 2) != 0 || elapsed >= this.duration) {
            this.state = 0;
            this.runFlags = (this.runFlags | 4) & ~1;
            this.progress++;
        }
    }

    // Puts the movement sprite on the host's position.
    public final void flushMovement() {
        AnimationPlayer sprite = this.movement;
        if (sprite != null && this.host != null) {
            sprite.x = this.host.positionX;
            sprite.y = this.host.positionY;
        }
    }

    public final PoolNode createUnit(int index) {
        return PoolNode.pool[this.unitType + index].requireChild();
    }

    // Origin at the host, pointing at the target (or along the host's facing), reach searchRange.
    public final void applyPose(ResettableEntity shot, int index) {
        poseFrom(shot, this.host.positionX, this.host.positionY);
    }

    // Origin at the animator's current point instead of the host's.
    public final void applyCurvePose(ResettableEntity shot, int index) {
        poseFrom(shot, this.animator.x, this.animator.y);
    }

    private void poseFrom(ResettableEntity shot, float x, float y) {
        float dx = 1.0F;
        float dy = 0.0F;
        if (this.target != null) {
            dx = this.target.positionX - x;
            dy = this.target.positionY - y;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            if (length > 0.0F) {
                dx /= length;
                dy /= length;
            } else {
                dx = 1.0F;
                dy = 0.0F;
            }
        }
        shot.velX = x;
        shot.velY = y;
        shot.dirX = dx;
        shot.dirY = dy;
        shot.lastX = this.searchRange;
    }

    public final void assignTarget(ResettableEntity shot) {
        shot.targetLink = this.target;
    }

    public final float getBrakeScale() {
        return this.radiusPercent / 100.0F;
    }

    public final float getAccelScale() {
        return this.radiusPercent / 100.0F;
    }

    /**
     * Distance along the segment from (x0,y0) to (x1,y1) to the first live actor box it
     * crosses, other than the shot and its owner; range when nothing is in the way.
     */
    public static float findClearance(ResettableEntity shot, float x0, float y0, float x1, float y1, float range) {
        float best = 1.0F;
        float dx = x1 - x0;
        float dy = y1 - y0;
        for (GameObject node = GameWorld2.instance.collectLive(); node != null; node = node.linkA) {
            if (node == shot || node == shot.parentLink || !(node instanceof Actor)) continue;
            float t0 = 0.0F;
            float t1 = best;
            float[] lo = {node.left - x0, node.top - y0};
            float[] hi = {node.right - x0, node.bottom - y0};
            float[] d = {dx, dy};
            boolean hit = true;
            for (int axis = 0; axis < 2 && hit; axis++) {
                if (d[axis] == 0.0F) {
                    hit = lo[axis] <= 0.0F && hi[axis] >= 0.0F;
                } else {
                    float a = lo[axis] / d[axis];
                    float b = hi[axis] / d[axis];
                    t0 = Math.max(t0, Math.min(a, b));
                    t1 = Math.min(t1, Math.max(a, b));
                    hit = t0 <= t1;
                }
            }
            if (hit) best = t0;
        }
        return best * range;
    }
}
