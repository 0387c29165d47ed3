package game.entity;

import app.level.SpriteEffect;
import mojo.PoolNode;

public final class ResetOnSpawnSprite extends PlayerUnit {

    @Override
    public final void onPrepare() {
        // Motion and effect are reset before scaling to the camera, and commitPosition runs last.
        this.smoothAngle();
        this.updateEffect();
        this.moveTowardDefault(GameWorld.cameraScale);
        this.commitPosition();
    }

    @Override
    public final void onSpawn() {
        super.onSpawn();
    }

    @Override
    public final void afterInit(SpriteEffect effect) {
        this.setTargetAngle(this.moveSpeed, 0);
        this.stateId2 = 1;
        // Derived speed. For example, speedFactor 2 * speedScale 1.5 = 3.
        this.speed = this.speedFactor * this.speedScale;
        this.rotationSpeed = 0.0F;
        // Zero turnRate keeps the move straight; the sprite starts transparent.
        this.speedScale = 0.0F;
    }

    @Override
    public final void append(PoolNode pn) {
        super.append((ResetOnSpawnSprite) pn);
    }

    @Override
    public final PoolNode newInstance() {
        return new ResetOnSpawnSprite();
    }
}
