/*
 * A UnitGroup that follows an anchor AnimationPlayer. It tracks either a sampled point of the
 * anchor's animation (when anchorPointIndex is not -1) or a fixed offset run through the anchor's
 * matrix. Unless flag 64 is set, onPrepare copies that anchor position into the group's position
 * and sprite. applyAttributes picks one of three EffectSpec spawn paths from extraFlags bits 4 and
 * 2. An optional parent group gets interaction checks about this object, is told of hits through
 * finishAttack, and loses this object's bit in its activeMask on stop.
 */
package game.entity;

import app.render.AnimationPlayer;
import app.game2.GameUtils;
import math.Affine2;
import mojo.ByteReader;
import mojo.PoolNode;
import app.level.PooledAction;

public final class AttachedObject extends UnitGroup {
    public AnimationPlayer anchor;
    public UnitGroup parent;
    /**
     * This is the bit position in parent.activeMask. stop clears bit 1L << bitIndex, so the value
     * must stay within 0..63.
     */
    public short bitIndex;
    /**
     * A value of -1 selects the fixed anchorX2/anchorY2 offset instead of a sampled animation
     * point.
     */
    public short anchorPointIndex;
    public short anchorX2;
    public short anchorY2;
    public short variantId;
    // Whole damage units passed on by an emitter group (TimedSoundEmitter).
    public int counter;

    public AttachedObject() {
        // -1 means no variant was read; readFrom only overwrites it when its flag bit is set.
        this.variantId = -1;
    }

    @Override
    public final void applyAttributes(EffectSpec spawner) {
        int extra = this.extraFlags;
        int attached = extra & 4;
        // There are three cases. Bit 4 without bit 2 spawns at the anchor point relative to the
        // parent. Bit 2 spawns on the first member's movement player. Neither bit spawns at this
        // object's own sprite.
        if (attached != 0 && (extra & 2) == 0) {
            AnimationPlayer aniP = this.anchor;
            short pointIndex = this.anchorPointIndex;
            float fx;
            float fy;
            // The anchor is chosen as in onPrepare: a point sampled at the anchor's current frame,
            // or else the raw offset, which is not transformed here.
            if (pointIndex != -1) {
                float frame = GameUtils.toWorldUnits(aniP.frame2);
                Affine2 point = aniP.frameSet.sampleFrame(frame, pointIndex, Affine2.IDENTITY);
                fx = point.tx;
                fy = point.ty;
            } else {
                fx = this.anchorX2;
                fy = this.anchorY2;
            }
            EffectSpec.spawnWithScale(spawner, this.parent, aniP, fx, fy, false);
        } else if ((extra & 2) != 0) {
            AnimationPlayer lead = this.members[0].movement;
            AnimationPlayer source;
            boolean relative;
            float dx;
            float dy;
            // When anchored, the offset is the lead member's position minus the anchor's, and
            // placement is not relative. Otherwise the effect rides on the lead with zero offset
            // and relative placement.
            if (attached != 0) {
                source = this.anchor;
                dx = lead.x - source.x;
                dy = lead.y - source.y;
                relative = false;
            } else {
                source = lead;
                relative = true;
                dx = 0.0f;
                dy = 0.0f;
            }
            EffectSpec.spawnOnActor(spawner, this, source, dx, dy, lead.scaleX, lead.scaleY, relative);
        } else {
            EffectSpec.spawnWithScale(spawner, this, this.sprite, 0.0f, 0.0f, true);
        }
    }

    @Override
    public final boolean canInteract(Object relationData, Affine2 pose, PooledAction collider) {
        UnitGroup parent = this.parent;
        // Only a query about this object itself goes to the parent, which then gets a null pose;
        // other queries use the inherited check.
        if (parent != null && relationData == this) {
            return parent.canInteract(relationData, null, collider);
        }
        return super.canInteract(relationData, pose, collider);
    }

    @Override
    public final boolean isDone() {
        // Flag 32 marks completion, and onSpawn skips setting delays when it is already set.
        return (this.flags & 32) != 0;
    }

    @Override
    public final void onSpawn() {
        super.onSpawn();
        if ((this.flags & 32) == 0) {
            setDelays(720, 3600);
        }
    }

    @Override
    public final void onPrepare() {
        // Flag 64 leaves the object where it is; no anchor sync and no onDispose.
        if ((this.flags & 64) != 0) {
            return;
        }
        short pointIndex = this.anchorPointIndex;
        AnimationPlayer sprite = this.sprite;
        if (pointIndex != -1) {
            Affine2 frame = this.anchor.frameAt(pointIndex);
            this.positionX = frame.tx;
            this.positionY = frame.ty;
            // A sampled frame carries rotation and scale as well, so the sprite takes the whole
            // decomposed transform; the offset path sets only x and y.
            sprite.decompose(frame);
        } else {
            Affine2 matrix = this.anchor.getMatrix();
            float px = matrix.transformX(this.anchorX2, this.anchorY2);
            float py = matrix.transformY(this.anchorX2, this.anchorY2);
            this.positionX = px;
            this.positionY = py;
            sprite.x = px;
            sprite.y = py;
        }
        sprite.syncPosition();
        this.onDispose();
    }

    @Override
    public final void reset() {
        super.reset();
        this.flags |= 4;
        // Always leaves extraFlags bit 8 set.
        this.extraFlags = (short) (this.extraFlags & ~8 | 8);
    }

    @Override
    public final void resetFields(Actor attacker, int hitFlags) {
        super.resetFields(attacker, hitFlags);
        UnitGroup parent = this.parent;
        if (parent != null) {
            parent.finishAttack(attacker, hitFlags);
        }
    }

    @Override
    public final void readFrom(ByteReader stream) {
        // The layer is set before super.readFrom, so any value the base reader assigns takes
        // precedence.
        this.collisionLayer = 13;
        super.readFrom(stream);
        // When the single flag bit is 0, no byte is read and variantId keeps its current value.
        if ((1 & stream.readBits(1) << 1 >> 1) != 0) {
            this.variantId = (short) stream.readByte();
        }
    }

    @Override
    public final PoolNode newInstance() {
        return new AttachedObject();
    }

    @Override
    public final void append(PoolNode source) {
        AttachedObject ao = (AttachedObject) source;
        // The variant is copied first, then the inherited fields through copyFrom.
        this.variantId = ao.variantId;
        super.copyFrom(ao);
    }

    @Override
    public final boolean canTakeKnockback() {
        return false;
    }

    @Override
    public final void stop() {
        super.stop();
        UnitGroup parent = this.parent;
        if (parent != null) {
            // This removes the object from the parent's active set. For example, bitIndex 3 clears
            // mask bit 0x8.
            parent.activeMask &= ~(1L << this.bitIndex);
        }
    }
}
