/*
 * A Vehicle2 that can latch onto an enemy PlayerShip. onHitByEnemy moves it into state3 5, records
 * its offset from the enemy, and holds it there for initialDelay ticks. While latched, update
 * keeps the missile at that offset through the enemy's sprite matrix and caps the enemy's
 * scaleFactor by damagePercent. resetState ends the latch: it passes aimAngle, launchSpeed and
 * turnRate2 to a target still set, restores the animation, picks a new timeout and returns to
 * steering in state 2. Outside the latch, states 1, 2 and 3 coast, steer and strike.
 */
package game.entity;

import app.render.AnimationPlayer;
import math.Affine2;
import app.mesh.MeshBuilder;
import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

public final class HomingMissile extends Vehicle2 {
    public PlayerShip target3;
    public float targetOffsetX;
    public float targetOffsetY;
    /**
     * This is the tick until which the latch holds: the hit tick plus initialDelay.
     */
    public int lockStartTime;
    /**
     * This is the earliest tick at which a new latch may start. It follows timeoutTick in activate
     * and in resetState.
     */
    public int expireTime;
    /**
     * The latch length in ticks. A value of 0 disables latching in onHitByEnemy.
     */
    public short initialDelay;
    public short aimAngle;
    public short launchSpeed;
    public short turnRate2 = -1;
    public short damagePercent;
    public short fallbackAnim;
    public short targetAnim;
    public short strikeAnim;

    public HomingMissile() {
    }

    @Override
    public final void activate() {
        super.activate();
        this.expireTime = this.timeoutTick;
    }

    @Override
    public final void onHitByEnemy(PlayerShip enemy) {
        // Enemies with type flag 2 are ignored, and an already latched missile (state3 5) does not
        // retarget.
        if ((enemy.typeFlags & 2) != 0) {
            return;
        }
        int state = this.state3;
        if (state != 5) {
            int tick = GameWorld.currentTick;
            int mode = this.state2;
            // A latch needs tick > expireTime and one of these: mode 3, strike state 3, or
            // steering state 2 with either nextActionTick passed or currentAngle above maxSpeed.
            boolean ready = (mode == 3 || state == 3
                    || (state == 2 && tick > this.nextActionTick)
                    || (state == 2 && this.currentAngle > this.maxSpeed))
                    && tick > this.expireTime;
            int flags = this.flags;
            // Flag 0x100 or mode 6 also blocks a latch. Example: a hit at tick 1000 with
            // initialDelay 48 holds until tick 1048.
            if (ready && (flags & 0x100) == 0 && this.initialDelay != 0 && mode != 6) {
                this.state2 = 2;
                this.state3 = 5;
                // Clearing flag 4 and zeroing velocity and target angle stop the missile's own
                // motion while it is latched.
                this.flags = flags & ~4;
                this.lockStartTime = tick + this.initialDelay;
                this.target3 = enemy;
                // This is the offset from the enemy at the hit. update maps it through the enemy's
                // sprite matrix, so the missile follows the enemy's movement and rotation.
                this.targetOffsetX = this.positionX - enemy.positionX;
                this.targetOffsetY = this.positionY - enemy.positionY;
                this.resetVelocity();
                this.setTargetAngle(0.0f, 0);
                this.setTint(this.fallbackAnim);
            }
        }
    }

    @Override
    public final void onHitByBullet(WalkingUnit unit) {
    }

    @Override
    public final void onPush(PushSprite collider, float x, float y) {
        // The target is dropped before resetState, so no applyEffect is made on a push. The
        // missile returns to steering before the inherited push handling.
        if (this.state3 == 5) {
            this.target3 = null;
            this.resetState();
        }
        super.onPush(collider, x, y);
    }

    @Override
    public final void update() {
        this.smoothAngle();
        int state = this.state3;
        if (state != 1) {
            if (state != 2) {
                if (state != 3) {
                    if (state == 5) {
                        // A target that is no longer idle is dropped without receiving the effect.
                        if (!this.target3.isIdle()) {
                            this.target3 = null;
                            this.resetState();
                        } else {
                            PlayerShip target = this.target3;
                            // damagePercent 25 gives 0.75, and Math.min keeps any lower value
                            // already in scaleFactor.
                            float scale = (100 - this.damagePercent) / 100.0f;
                            target.scaleFactor = Math.min(target.scaleFactor, scale);
                            if (GameWorld.currentTick <= this.lockStartTime) {
                                AnimationPlayer sprite = this.sprite;
                                // The sprite is restarted on targetAnim through setFrameRange
                                // whenever it has stopped playing.
                                if (!sprite.isPlaying()) {
                                    sprite.setFrameRange(this.targetAnim, 0, this.strikeAnim, 1);
                                }
                                Affine2 matrix = this.target3.sprite.getMatrix();
                                this.positionX = matrix.transformX(this.targetOffsetX, this.targetOffsetY);
                                this.positionY = matrix.transformY(this.targetOffsetX, this.targetOffsetY);
                                this.commitPosition();
                            } else {
                                // Once lockStartTime has passed, the target is still set, so
                                // resetState applies the effect to it.
                                this.resetState();
                            }
                        }
                    }
                } else {
                    this.strike();
                }
            } else {
                this.steerTowardTarget();
            }
        } else {
            this.coast();
        }
        // This runs for every state, after that state's handler.
        this.moveTowardDefault(GameWorld.cameraScale);
        this.commitPosition();
    }

    @Override
    public final void readFrom(ByteReader reader) {
        this.depth = 28672;
        this.readStateFields(reader, 9);
        int delay = reader.readShort();
        // The stored delay is scaled by 720/30; for example, 2 becomes 48.
        this.initialDelay = (short) (delay * 720 / 30);
        this.aimAngle = (short) reader.readShort();
        this.launchSpeed = (short) reader.readShort();
        this.turnRate2 = (short) reader.readShort();
        this.damagePercent = (short) reader.readShort();
        this.fallbackAnim = (short) reader.readShort();
        this.targetAnim = (short) reader.readShort();
        this.strikeAnim = (short) reader.readShort();
    }

    @Override
    public final void restoreState() {
        if (this.state3 == 5) {
            // Speed is restored because tryAttack sets it to 0 while the missile is latched.
            this.sprite.speed = 1;
            this.target3 = null;
            this.resetState();
        }
        super.restoreState();
    }

    @Override
    public final void onSpawnFinished() {
        // Steering (state2 2) starts only once the spawn animation has stopped playing.
        if (this.sprite.isPlaying()) {
            return;
        }
        this.state2 = 2;
        this.updateTargetTracking();
    }

    @Override
    public final boolean tryAttack(Actor attacker, int hitFlags) {
        if (this.state3 == 5) {
            // This freezes the latched animation when the missile is hit. The method reports true
            // whatever the inherited call does.
            this.sprite.speed = 0;
        }
        super.tryAttack(attacker, hitFlags);
        return true;
    }

    @Override
    public final void append(PoolNode source) {
        HomingMissile hm = (HomingMissile) source;
        this.initialDelay = hm.initialDelay;
        this.aimAngle = hm.aimAngle;
        this.launchSpeed = hm.launchSpeed;
        this.turnRate2 = hm.turnRate2;
        this.damagePercent = hm.damagePercent;
        this.fallbackAnim = hm.fallbackAnim;
        this.targetAnim = hm.targetAnim;
        this.strikeAnim = hm.strikeAnim;
        // Copies the configuration fields that readFrom fills, then the inherited state through
        // copyState.
        this.copyState(hm);
    }

    @Override
    public final PoolNode newInstance() {
        return new HomingMissile();
    }

    public final void resetState() {
        Actor target = this.target3;
        // The effect goes only to a target still set; callers that clear target3 first skip it.
        if (target != null) {
            target.applyEffect(this, this.aimAngle, this.launchSpeed, this.turnRate2);
        }
        short targetAnim = this.targetAnim;
        AnimationPlayer sprite = this.sprite;
        // On targetAnim, the sprite restarts from the current frame scaled by 30/720, with the
        // part's widthHint as the duration argument. On fallbackAnim, attributes are reapplied
        // instead.
        if (sprite.isFrame(targetAnim)) {
            short targetAnim2 = this.targetAnim;
            short duration = MeshBuilder.parts[targetAnim2].widthHint;
            int frame2 = sprite.frame2;
            sprite.setFrameRange(targetAnim2, frame2 * 30 / 720, duration, 1);
        } else if (sprite.isFrame(this.fallbackAnim)) {
            this.applyAttributes(this.attributes);
        }
        int tick = GameWorld.currentTick;
        Stage level = GameWorld2.level;
        short range = this.attackRange;
        // The delay is a pick between attackRange and 4/3 of it, scaled by the level stat as a
        // rounded percentage. Example: pick 350 with stat 80 gives (28000 + 50) / 100 = 280 ticks.
        int picked = MathUtil.pickInt(range, range * 4 / 3);
        int delay = (level.effectiveStat(this) * picked + 50) / 100;
        this.state3 = 2;
        // expireTime and timeoutTick share the new value, so no new latch starts before that tick.
        this.expireTime = this.timeoutTick = delay + tick;
        this.nextActionTick = tick + this.lifetimeTicks;
        this.setTargetAngle(this.maxSpeed, this.timeScale);
        this.steerTowardTarget();
    }
}
