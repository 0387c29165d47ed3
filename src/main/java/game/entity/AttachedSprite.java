/*
 * Keeps a sprite pinned to an owner's sprite. attachTo sets the owner, the reference sprite and
 * which properties to copy, and applyTo is then called with the sprite to position. While the
 * owner is valid, the position follows the reference sprite, either through its matrix or by a
 * plain offset. Once the owner loses its expiry, the object detaches and freezes at its last
 * position.
 */
package game.entity;

import app.render.AnimationPlayer;
import app.render.Sprite;
import math.Affine2;

public abstract class AttachedSprite extends GameObject {
    public boolean copyMin;
    public boolean copyMax;
    public boolean useTransform;
    public float weight;
    public float offsetX;
    public float offsetY;
    public Actor owner;
    public byte ownerType;
    public Sprite bounds;

    // called when the owner is no longer alive
    public void onDetach() {
    }

    // binds this object to an owner and its sprite; offsets start at zero
    public final void attachTo(Actor owner, Sprite animator, boolean weight) {
        this.owner = owner;
        this.bounds = animator;
        this.copyMin = false;
        this.copyMax = weight;
        this.useTransform = true;
        this.ownerType = owner != null ? owner.state : (byte) 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.weight = 0;
    }

    /**
     * If the owner's hasExpiry is false, onDetach runs and the target's current position is stored
     * in the offsets, so later calls with no reference sprite hold it at that spot.
     */
    public final void applyTo(Sprite target) {
        GameObject owner = this.owner;
        if (owner != null) {
            if (!owner.hasExpiry()) {
                onDetach();
                this.owner = null;
                this.bounds = null;
                this.offsetX = target.x;
                offsetY = target.y;
                return;
            }
        }
        Sprite bounds = this.bounds;
        if (bounds == null) {
            float sine = offsetX;
            target.x = sine;
            float cosine = offsetY;
            target.y = cosine;
        } else {
            if (copyMin) {
                target.scaleX = bounds.scaleX;
                target.scaleY = bounds.scaleY;
            }
            if (copyMax) {
                target.cos = bounds.cos;
                target.sin = bounds.sin;
            }
            // With useTransform, the offsets are local coordinates mapped through the reference
            // sprite's matrix, so they follow its rotation and scale; otherwise they are simply
            // added to its position.
            if (useTransform) {
                Affine2 matrix = bounds.getMatrix();
                float sine = matrix.transformX(offsetX, offsetY);
                float cosine = matrix.transformY(offsetX, offsetY);
                target.x = sine;
                target.y = cosine;
            } else {
                float sine = bounds.x;
                float sine2 = sine + offsetX;
                target.x = sine2;
                float cosine = bounds.y;
                float cosine2 = cosine + offsetY;
                target.y = cosine2;
            }
        }
    }
}
