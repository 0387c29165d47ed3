package game.entity;

import app.level.SpriteEffect;
import mojo.PoolNode;

public final class ResetOnSpawnSprite extends PlayerUnit {

    @Override
    public final void onPrepare() {
        // Motion and effect are reset before scaling to the camera, and finishSetup runs last.
        this.resetMotion();
        this.updateEffect();
        this.applyScale(GameWorld.cameraScale);
        this.finishSetup();
    }

    @Override
    public final void onSpawn() {
        super.onSpawn();
    }

    @Override
    public final void afterInit(SpriteEffect effect) {
        this.startMove(this.moveSpeed, 0);
        this.stateId2 = 1;
        // Derived speed. For example, baseSpeed 2 * speedScale 1.5 = 3.
        this.speed = this.baseSpeed * this.speedScale;
        this.turnRate = 0.0F;
        // Zero turnRate keeps the move straight; the sprite starts transparent.
        this.opacity = 0.0F;
    }

    @Override
    public final void copyFrom(PoolNode pn) {
        super.copyFrom((ResetOnSpawnSprite) pn);
    }

    @Override
    public final PoolNode newInstance() {
        return new ResetOnSpawnSprite();
    }
}
