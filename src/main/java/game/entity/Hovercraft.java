/*
 * Extends HomingUnit with an effect that follows the tracker's movement plus a gravity drop, and
 * with drift borrowed from the parent. spawnEffect records the spawn point as anchor and resets
 * the offsets; syncEffectPosition then places the effect at position minus an offset measured from
 * that anchor, freezing the last offset once the tracker is dropped.
 */
package game.entity;

import app.game2.GameUtils;
import app.render.FollowerSprite;
import app.render.Sprite;
import mojo.ByteReader;
import mojo.PoolNode;

public final class Hovercraft extends HomingUnit {
    public short followFactor;

    public short maxSpeedLimit;

    public short gravity;

    /**
     * Spawn position; tracker movement is measured from it.
     */
    public float anchorX3;

    public float anchorY3;

    /**
     * Offset last applied, reused after the tracker is dropped so the effect keeps its place
     * relative to position.
     */
    public float lastOffsetX;

    public float lastOffsetY;

    public static final Hovercraft prototype;
    public Hovercraft() {
    }

    @Override
    public final void spawnEffect() {
        super.spawnEffect();
        anchorX3 = positionX;
        anchorY3 = positionY;
        lastOffsetX = 0.0f;
        lastOffsetY = 0.0f;
        FollowerSprite sprite = effect.particleSprite;
        sprite.layer = (byte)2;
        sprite.drawFlags = 20480;
        sprite.configure(-1, 8 * 24, true);
        sprite.anchorX = 0.0f;
        sprite.anchorY = 0.0f;
    }

    @Override
    public final void syncEffectPosition() {
        Effect effect = this.effect;
        float currentDriftX = driftX;
        float currentDriftY = driftY;
        FollowerSprite follower = effect.particleSprite;
        follower.speedScale = currentDriftX;
        follower.originY = currentDriftY;
        Vehicle animator = this.animator;
        if (animator != null) {
            // A non-idle host drops the tracker and falls through to the frozen-offset branch;
            // passing maxSpeedLimit drops it and returns without moving the effect on this call.
            if (!animator.host.isIdle()) {
                this.animator = null;
            } else if (ageTicks > maxSpeedLimit) {
                this.animator = null;
                return;
            }
        }

        Effect moved = this.effect;
        FollowerSprite follower2 = moved.particleSprite;

        Vehicle animator2 = this.animator;
        if (animator2 != null) {
            // drop = gravity / 2 * t squared with t = ageTicks / 720: gravity 100 at ageTicks 720
            // gives 50.
            float seconds = ageTicks / 720.0f;
            float drop = gravity * 0.5f * seconds * seconds;
            Sprite movement = animator2.movement;
            float mirroredX = movement.x - anchorX3;
            float mirroredY = movement.y - anchorY3 - drop;
            moved.offsetX = positionX - mirroredX;
            moved.offsetY = positionY - mirroredY;
            lastOffsetX = mirroredX;
            lastOffsetY = mirroredY;
            follower2.anchorX = mirroredX;
            follower2.anchorY = mirroredY;
            Actor parent = parentLink;
            float parentDriftX = parent.driftX;
            float parentDriftY = parent.driftY;
            // followFactor is a percent of the parent's drift added to this drift on each call, so
            // 50 adds half.
            float factor = followFactor / 100.0f;

            driftX = parentDriftX * factor + driftX;
            driftY = factor * parentDriftY + driftY;
        } else {
            moved.offsetX = positionX - lastOffsetX;
            moved.offsetY = positionY - lastOffsetY;
        }
    }

    @Override
    public final void append(PoolNode node) {
        Hovercraft other = (Hovercraft)node;
        followFactor = other.followFactor;
        maxSpeedLimit = other.maxSpeedLimit;
        gravity = other.gravity;

        super.append((PoolNode)other);
    }

    @Override
    public final PoolNode requireChild() {
        return (PoolNode)PoolNode.obtainFrom((PoolNode)prototype, (PoolNode)this);
    }

    @Override
    public final PoolNode newInstance() {
        return new Hovercraft();
    }

    @Override
    public final void readFrom(ByteReader sb) {
        super.readFrom(sb);

        int factor = sb.readShort();
        followFactor = (short)factor;

        int seconds = sb.readShort();
        // Stored as value times 24, so 3 gives 72 ticks; the unlabelled shorts around gravity are
        // read and discarded to keep the stream aligned.
        maxSpeedLimit = (short)(24 * seconds / 1);

        sb.readShort();
        gravity = (short)sb.readShort();

        sb.readShort();
    }

    static {
        prototype = new Hovercraft();
    }
}
