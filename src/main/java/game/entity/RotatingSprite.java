/*
 * Adapts the UnitGroup base into a sprite that keeps a fixed target rotation and cannot be knocked
 * back. Each initialize, whether from onAttach or after each draw, reapplies
 * setTargetRotation(360, 720) on top of the base setup. In state 7 onTick only queues drawables,
 * and onPrepare only commits the position.
 */
package game.entity;

import app.render.AnimationPlayer;
import app.game2.ColorTrack;
import app.level.SpriteEffect;
import math.Affine2;
import mojo.ByteReader;
import mojo.PoolNode;

public final class RotatingSprite extends UnitGroup {

    @Override
    public final boolean canTakeKnockback() {
        // Knockback is always refused for this sprite.
        return false;
    }

    @Override
    public final void onAttach(Object host, SpriteEffect effect, Affine2 layerTransform) {
        super.onAttach(host, effect, layerTransform);
        // The spec is reapplied after every frame draw, so the fixed rotation speed survives
        // whatever super.onAttach changes.
        this.initialize(effect);
    }

    @Override
    public final void append(PoolNode pn) {
        this.copyFrom((RotatingSprite) pn);
    }

    @Override
    public final PoolNode newInstance() {
        return new RotatingSprite();
    }

    @Override
    public final void readFrom(ByteReader r) {
        // These defaults are set before super.readFrom consumes the stream.
        this.depth = 4096;
        this.collisionLayer = 4;
        super.readFrom(r);
    }

    @Override
    public final void onFinish() {
        // Only bit value 4 is added to flags; other bits are kept.
        this.flags |= 4;
    }

    @Override
    public final void initialize(SpriteEffect effect) {
        super.initialize(effect);
        this.setTargetRotation(360, 720);
    }

    @Override
    public final void draw(ColorTrack tr) {
        super.draw(tr);
        // A null effect is passed here, so the base initialize must accept null.
        this.initialize(null);
    }

    @Override
    public final void reset() {
        super.reset();
        // speedScale is zeroed after the base reset, overriding whatever the base reset leaves
        // there.
        this.speedScale = 0.0F;
    }

    @Override
    public final void enterFollow() {
        super.enterFollow();
        if (this.targetId != -1) {
            // The navigator gets its draw flags only when a target exists, matching the guard in
            // onTick.
            this.targetNavigator.drawFlags = 8192;
        }
    }

    @Override
    public final void onTick() {
        // State 7 bypasses the base tick entirely. The sprite is queued only if visible, and the
        // navigator is queued whenever there is a target.
        if (this.state != 7) {
            super.onTick();
            return;
        }
        AnimationPlayer s = this.sprite;
        if (GameWorld2.isVisibleSprite(s)) {
            GameWorld2.addDrawable(s);
        }
        if (this.targetId != -1) {
            GameWorld2.addDrawable(this.targetNavigator);
        }
    }

    @Override
    public final void onPrepare() {
        this.commitPosition();
    }
}
