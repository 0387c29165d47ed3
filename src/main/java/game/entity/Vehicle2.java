/*
 * A homing unit that reads its tuning from a bit-flagged stream, randomises it on each attach, and
 * then runs two nested state machines every frame. onAdded dispatches on state2, and most branches
 * call update(), which dispatches on state3: strike() follows the path from configureWeapon,
 * steerTowardTarget() turns toward the cached target, and coast() flies straight. The cycle runs
 * from path or launch through activate() into steering; once aimed, updateTargetTracking() hands
 * over to chaseTarget(), and coast() later re-steers or, past deadlineTick, gives up. Timers are
 * set relative in onAttach and made absolute against GameWorld.currentTick by activate().
 */
package game.entity;

import app.level.SpriteEffect;
import math.Affine2;
import mojo.ByteReader;
import mojo.PoolNode;
import app.render.ArcLengthCurve;
import util.MathUtil;

/**
 * state3 selects the movement mode run by update(): 0 waits for onFire(), 1 follows the path in
 * strike(), 2 steers at the target, 3 coasts. state2 selects the branch taken in tick().
 */
public class Vehicle2 extends TrackingSprite {
    // Unit heading, spawn serial (its parity mirrors the launch angle), record type and the
    // spawn/despawn keys read from the stream.
    // Round-robin counter shared by all vehicles picking a target.
    public static int sentinelCount;
    /**
     * Direction that coast() multiplies by speedFactor to rebuild velocity; set by onPush,
     * chaseTarget and retire.
     */
    public float scaleX;
    public float scaleY;
    public byte type;
    public short spawnKey;
    public short despawnKey;
    public short maxSpeed;
    public short maxTurnRate;
    public short speedVariance;
    public short turnRate;
    public short turnRateVariance;
    public short arrivalAngle;
    public short startSpeed;
    public short startSpeedVariance;
    public short timeScale;
    public short attackRange;
    public short hitAngle;
    public short hitRange;
    public short hitDuration;
    /**
     * Relative ticks from onAttach until activate() makes it absolute; 0 there means retire at
     * once and a negative value means no deadline.
     */
    public int deadlineTick;
    public int state3;
    /**
     * Absolute tick of the next state change; Integer.MAX_VALUE after retire() keeps coast()
     * waiting and tryAttack() from moving it.
     */
    public int nextActionTick;
    public int timeoutTick;
    /**
     * One bit per target spawnFlags value, so the contact effect fires once per chase; chaseTarget
     * clears it and retire sets every bit.
     */
    public int hitMask;
    public short[] params;
    public short healthScale;
    /**
     * Distance along path; -1 marks a launch without a path, which onFire() turns into steering.
     */
    public float travelDistance;
    /**
     * Effect and tint keys; -1 means the stream supplied none.
     */
    public short startKey = -1;
    public short targetKey = -1;
    public short endKey = -1;
    public short stopKey = -1;
    public short bonusSpeed;
    public short bonusTicks;
    public short lifetimeTicks;
    public final ArcLengthCurve path = new ArcLengthCurve();
    public short healthBase;
    public short turnBase;
    public short resetAngle;
    public short flags6;

    /**
     * Hand-off from tracking to the chase. It runs while the sprite plays or flags6 bit 0 is
     * clear, refreshing the tint from params when the sprite has stopped, and goes on only when
     * flag 4 (aimed, set by steerTowardTarget) is up, flag 8192 is down, timeoutTick has passed
     * and collidesWith(-50, -50, -50, -50) holds.
     */
    public final void updateTargetTracking() {
        if (this.sprite.isPlaying() || (this.flags6 & 1) == 0) {
            if (!this.sprite.isPlaying()) {
                this.setTintFromArray(this.params);
            }

            if ((this.flags & 4) == 0 || (this.flags & 8192) != 0) return;
            else if (GameWorld.currentTick < this.timeoutTick) return;
            else if (!this.collidesWith(-50, -50, -50, -50)) return;

            if (this.targetKey != -1) {
                this.state2 = 3;
                this.emitAt(this.startKey);
                this.setTint(this.targetKey);
                // While the targetKey animation plays, state2 3 makes onAdded call chaseTarget
                // once it stops.
                if (this.sprite.isPlaying()) return;
                this.chaseTarget();
            } else {
                this.chaseTarget();
            }
        }
    }

    public void update() {
        this.smoothAngle();
        // state3 0 has no case: a vehicle waiting for onFire skips all steering but still gets
        // moveTowardDefault and commitPosition.
        switch (this.state3) {
            case 1:
                this.strike();
                break;
            case 2:
                this.steerTowardTarget();
                break;
            case 3:
                this.coast();
                break;
        }
        this.moveTowardDefault(GameWorld.cameraScale);
        this.commitPosition();
    }

    public final void steerTowardTarget() {
        Actor targetState = this.getCachedTarget();
        if (targetState == null) {
            this.retire();
            return;
        }

        float wantPointX = targetState.positionX;
        float wantPointY = targetState.positionY;
        // Turning weakens above maxSpeed: effT is 1 up to maxSpeed and falls to 0 at twice it,
        // scaling the turn between half and full turnRate. E.g. turnRate 90 at 1.5 times maxSpeed
        // gives effT 0.5 and 67.5 degrees.
        float effT = MathUtil.clamp(2.0f - this.speedFactor / this.maxSpeed, 0.0f, 1.0f);
        short turn = this.turnRate;
        float lo = turn * 0.5f;
        float turnRad = ((turn - lo) * effT + lo) * 0.017453292f;
        // radius of the tightest circle the vehicle can turn at full speed
        float turnRadius = this.maxSpeed / (turn * 0.017453292f);

        float dx = wantPointX - this.positionX;
        float dy = wantPointY - this.positionY;
        // Inside that radius, e.g. 114.6 for maxSpeed 180 and turnRate 90, a vehicle at full speed
        // whose targetAngle exceeds maxTurnRate gets maxTurnRate as its setTargetAngle goal; once
        // outside, the maxSpeed goal returns.
        if ((dy * dy) + (dx * dx) < turnRadius * turnRadius) {
            if (this.speedFactor == this.maxSpeed && this.targetAngle > this.maxTurnRate) {
                this.setTargetAngle(this.maxTurnRate, 720);
            }
        } else if (this.targetAngle == this.maxTurnRate) {
            this.setTargetAngle(this.maxSpeed, 720);
        }

        float steerRad = this.turnTowards(this.speedFactor, turnRad, wantPointX, wantPointY);
        float absSteer = Math.abs(steerRad);
        boolean withinArrival = absSteer <= this.arrivalAngle * 0.017453292f;
        // -5 clears bit 4, which is set again only when the remaining steer is within arrivalAngle
        // degrees; updateTargetTracking waits for this flag.
        this.flags = this.flags & -5 | (withinArrival ? 4 : 0);

        int now = GameWorld.currentTick;
        // After nextActionTick in tracking state, any heading within 90 degrees of the target also
        // counts as aimed.
        if (this.state2 == 2 && now > this.nextActionTick && absSteer < 1.5707964f) {
            this.flags |= 4;
        }
        // Past the deadline, a vehicle still facing more than 90 degrees away gives up.
        if (now > this.deadlineTick && absSteer > 1.5707964f) {
            this.retire();
        }
    }

    @Override
    public final void onRemove() {
        super.onRemove();
        this.onAdded();
    }

    @Override
    public final void onAdded() {
        if (this.isPaused()) return;
        int currentTick = GameWorld.currentTick;
        this.sprite.advance(currentTick);
        this.fire(currentTick);
        this.advanceAnim(currentTick);

        // state2: 0 respawn timing, 1 transition, 2 tracking, 3 waiting for the sprite before
        // chasing, 4 resume after chaseTarget, 6 moves within screenScale bounds and calls
        // updatePause instead of update(); other values only smooth.
        switch (this.state2) {
            case 0:
                this.update();
                this.tickRespawn();
                break;
            case 1:
                this.update();
                this.updateTransition(this.params);
                break;
            case 2:
                this.update();
                this.updateTargetTracking();
                this.tickAmbientSound();
                break;
            case 3:
                this.update();
                if (!this.sprite.isPlaying()) {
                    this.chaseTarget();
                }
                break;
            case 4:
                this.update();
                this.resume();
                break;
            case 6:
                this.moveWithinArea(GameWorld2.screenScale[this.variant], 0.0f, 0.0f);
                this.commitPosition();
                this.updatePause();
                break;
        }
        this.smoothRotation();
        this.smoothAngle();
    }

    // picks the registered targets in turn
    @Override
    public final PlayerShip findNearestTarget() {
        GameWorld2 w = GameWorld2.instance;
        if (0 == w.activePlayerCount) {
            return null;
        }
        // Pre-increment round robin: with 3 active players and sentinelCount 4, the pick is index
        // 5 % 3 = 2.
        int i = (++sentinelCount) % w.activePlayerCount;
        return w.activePlayers[i];
    }

    @Override
    public final float applyDamage(Actor source, float amount) {
        // While not finished (vulnerable), no damage is applied and 0 is reported.
        if (!this.isFinished()) return 0.0f;
        return super.applyDamage(source, amount);
    }

    @Override
    public void onHitByEnemy(PlayerShip other) {
        // Contact effects apply only while isFinished() is false.
        if (this.isFinished()) return;
        // Targets with statusFlags bit 2 get no contact handling at all, not even tracking.
        if ((other.statusFlags & 2) != 0) return;

        this.trackTarget(other);
        this.applyAreaDamage(other, 1.0f);

        // trackTarget and area damage happen on every contact. The effect below happens at most once
        // per spawnFlags bit. Example: spawnFlags 3 uses bit 8.
        int hitBit = 1 << other.spawnFlags;
        if ((this.hitMask & hitBit) != 0) return;
        // The once-per-target effect needs state2 3, coasting (state3 3), or steering faster than
        // maxSpeed; otherwise the bit stays clear and a later contact may still trigger it.
        if (this.state2 != 3 && (this.state3 != 3 && (this.state3 != 2 || !(this.speedFactor > this.maxSpeed)))) return;
        this.hitMask |= hitBit;

        // The bit is recorded before the immunity check, so an immune target is not tested again
        // in this chase.
        if (other.isImmune(this.hitAngle)) return;
        other.applyEffect(this, this.hitAngle, this.hitRange, this.hitDuration);

        if (this.bonusSpeed > 0 && other.canTakeKnockback()) {
            other.applyKnockback(this.velocityX, this.velocityY, this.bonusSpeed, this.bonusTicks);
        }
    }

    @Override
    public void onPush(PushSprite canvas, float scaleX, float scaleY) {
        // Takes a new direction; a vehicle not yet activated (flag 8 clear) is activated and
        // switched to steering at once, and a steering vehicle also applies knockback to itself
        // with the pusher's attackRange and argument 48.
        float s = this.speedFactor;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.velocityX = s * scaleX;
        this.velocityY = s * scaleY;
        float speedMag = this.speed;
        this.sprite.cos = speedMag * scaleX;
        this.sprite.sin = speedMag * scaleY;
        if ((this.flags & 8) == 0) {
            if (this.healthScale != 100) {
                this.updateVelocity(1.0f);
            }
            this.activate();
            this.state3 = 2;
            this.setTargetAngle(this.maxSpeed, 360);
            this.steerTowardTarget();
        }
        if (this.state3 == 2) {
            Actor owner = canvas.target;
            float radius = canvas.attackRange;
            this.applyKnockback(scaleX, scaleY, radius, 48);
        }
    }

    @Override
    public final void onFire() {
        if (this.state3 != 0) return;
        // A travelDistance of -1, set for path-less launches in onAttach, means steer; otherwise
        // follow the path.
        this.state3 = this.travelDistance == -1.0f ? 2 : 1;
        if (this.state3 == 2) {
            Stage level = GameWorld2.level;
            int min = this.attackRange;
            int delay = MathUtil.randomRange(min / 2, min);
            // Percentages round to nearest: attackRange 100 draws from 50 to 100; a draw of 80
            // with effectiveStat 120 gives (9600 + 50) / 100 = 96 ticks.
            this.nextActionTick = GameWorld.currentTick + (level.effectiveStat(this) * delay + 50) / 100;
            this.setTargetAngle(this.maxSpeed, 360);
        }
    }

    @Override
    public final void onAttach(Object source, SpriteEffect w, Affine2 g) {
        super.onAttach(source, w, g);
        ResistanceProfile stateMachine = GameWorld2.level.stateMachine;
        int spawnDelay = w.spawnDelay;
        // Still relative, since activate() adds the current tick; a negative spawnDelay is scaled
        // at 100. E.g. 48 at speed 150 gives (7200 + 50) / 100 = 72.
        this.timeoutTick = (spawnDelay * (spawnDelay >= 0 ? stateMachine.speed : (short) 100) + 50) / 100;
        this.resetAngle = (short) ((this.turnBase * w.opacity) / 100);
        short timeBase = w.attackId;
        // attackId multiplied by 720/30: 10 becomes 240.
        this.deadlineTick = timeBase * 720 / 30;
        // Each stat is drawn within plus or minus its variance of the current value.
        this.startSpeed = (short) MathUtil.randomRange(this.startSpeed - this.startSpeedVariance, this.startSpeed + this.startSpeedVariance);
        this.maxSpeed = (short) MathUtil.randomRange(this.maxSpeed - this.speedVariance, this.maxSpeed + this.speedVariance);
        this.turnRate = (short) MathUtil.randomRange(this.turnRate - this.turnRateVariance, this.turnRate + this.turnRateVariance);
        // maxTurnRate varies in proportion to the speed spread, using the freshly drawn maxSpeed,
        // which must be non-zero: speedVariance 20, maxTurnRate 100, maxSpeed 200 gives plus or
        // minus 10.
        int maxDeviation = (this.speedVariance * this.maxTurnRate) / this.maxSpeed;
        this.maxTurnRate = (short) MathUtil.randomRange(this.maxTurnRate - maxDeviation, this.maxTurnRate + maxDeviation);
        this.setTintFromArray(this.params);
        this.state2 = 2;
        // A parent id means path mode: configureWeapon fills path, and healthScale is healthBase
        // times rotationMin percent, rounded, e.g. 50 and 80 give 40.
        if (w.parentId != -1) {
            this.travelDistance = 0.0f;
            this.state3 = 1;
            this.configureWeapon(w, this.path, this.turnBase);
            this.healthScale = (short) ((this.healthBase * w.rotationMin + 50) / 100);
            this.updateVelocity(this.healthScale / 100.0f);
        } else {
            this.state3 = 2;
            this.travelDistance = -1.0f;
            // An even spawnId gives -1 and an odd one +1, mirroring the launch angle between
            // neighbours.
            int angleDir = (this.spawnId & 1) * 2 - 1;
            // Initial speed goal is scaleEnd percent of maxSpeed.
            int pathSpeed = (int) (this.maxSpeed * w.scaleEnd) / 100;
            float targetRad = angleDir * 0.017453292f * MathUtil.angleOf(w.colorG, w.colorB);
            this.setTargetAngle(pathSpeed, 0);
            float pivotAngle;
            // When spawned by another vehicle, the launch angle is relative to that vehicle's
            // travel direction; otherwise relative to -π/2.
            if (source instanceof Vehicle2) {
                Actor parent = (Vehicle2) source;
                pivotAngle = (float) Math.atan2(parent.velocityY, parent.velocityX);
            } else {
                pivotAngle = -1.5707964f;
            }
            double angle = pivotAngle + targetRad;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            this.velocityX = cosA * this.speedFactor;
            this.velocityY = this.speedFactor * sinA;
            this.sprite.cos = cosA * this.speed;
            this.sprite.sin = this.speed * sinA;
            this.activate();
        }
        // pivotX is used as the transition length; bits 32 and 128 of flags become the
        // startTransition switches.
        short transitionTicks = w.pivotX;
        if (transitionTicks > 0) {
            short type = w.flags;
            // Without type bit 64 the vehicle waits in state3 0 until onFire().
            if ((type & 64) == 0) {
                this.state3 = 0;
            }
            this.startTransition(transitionTicks, w.sortKey, w.rotationMin, 100,
                    (type & 32) != 0, (type & 128) != 0);
        }
    }

    @Override
    public void restoreState() {
        super.restoreState();
        // Restoring always returns to tracking and checks the chase hand-off at once.
        this.state2 = 2;
        this.updateTargetTracking();
    }

    @Override
    public boolean tryAttack(Actor target, int kills) {
        // Delays both timers by kills unless retired, which also keeps Integer.MAX_VALUE from
        // overflowing; it reports true whatever the superclass does.
        if (this.nextActionTick < Integer.MAX_VALUE) {
            this.nextActionTick += kills;
            this.timeoutTick += kills;
        }
        super.tryAttack(target, kills);
        return true;
    }

    @Override
    public final void onActivate() {
        this.deadlineTick = 0;
    }

    public final void chaseTarget() {
        // Switches to coasting (state2 4, state3 3) along the sprite's current direction with
        // startSpeed as goal, and drops the aimed flag.
        this.state2 = 4;
        this.state3 = 3;
        this.flags &= -5;
        this.setTargetAngle(this.startSpeed, 0);
        this.emitAt(this.endKey);
        if (this.stopKey != -1) {
            this.setTint(this.stopKey);
        }
        float dirX = this.sprite.cos * this.speed;
        float dirY = this.speed * this.sprite.sin;
        this.velocityX = dirX * this.speedFactor;
        this.velocityY = this.speedFactor * dirY;
        this.scaleX = dirX;
        this.scaleY = dirY;
        // Distance at startSpeed over the sprite's frame count, divided by 720; it caps the coast
        // length below.
        float dt = this.sprite.frameCount * this.startSpeed / 720;

        float b = this.startSpeed;
        float d = this.maxSpeed;
        // E.g. startSpeed 100, maxSpeed 300, timeScale 360: t is 0.5 and accel is 200 × 0.5 / 2 +
        // 100 × 0.5 = 100.
        float t = this.timeScale / 720.0f;
        // distance covered while accelerating from start to max speed
        float accel = (d - b) * t / 2.0f + b * t;

        // time until the heading leaves the padded view rectangle
        float left = GameWorld2.cameraX + -100.0f;
        // The box is padded by 100 to the left, right and top; its bottom is viewBottom + 30 with
        // no camera offset.
        float right = GameWorld2.viewWidth + left - -200.0f;
        float top = GameWorld2.cameraY + -100.0f;
        float bottom = GameWorld2.viewBottom + 30.0f;
        float vx = this.positionX;
        float vy = this.positionY;
        float invX = 1.0f / dirX;
        // Slab test: distance along the direction to each vertical and horizontal edge, in units
        // of the direction vector.
        float p0x = (left - vx) * invX;
        float p1x = (right - vx) * invX;
        float invY = 1.0f / dirY;
        float p0y = (top - vy) * invY;
        float p1y = (bottom - vy) * invY;
        float min = Math.min(p0x, p1x);
        float max = Math.max(p0x, p1x);
        Math.max(min, Math.min(p0y, p1y));
        // Exit distance is the nearer of the far x and far y crossings, at least 0 and at most dt;
        // subtracting accel, then scaling by 720 / startSpeed gives the coast length T.
        int T = Math.round((Math.min(dt, Math.max(Math.min(max, Math.max(p0y, p1y)), 0.0f)) - accel) * 720.0f / this.startSpeed);

        this.nextActionTick = GameWorld.currentTick + T;
        // Clearing hitMask lets each target receive the contact effect again during this chase.
        this.hitMask = 0;
    }

    public final void retire() {
        // Gives up: sets flag 256 and setDelays(0, 720) and coasts along the current direction
        // toward the resetAngle goal; nextActionTick at Integer.MAX_VALUE keeps coast() from
        // steering again, and hitMask -1 blocks every contact effect.
        this.releaseSecondaryEffect();
        this.flags |= 256;
        this.setDelays(0, 720);
        this.delay = 0;
        this.state3 = 3;
        this.flags &= -5;
        this.setTargetAngle(this.resetAngle, 0);
        float dirX = this.sprite.cos * this.speed;
        float dirY = this.speed * this.sprite.sin;
        this.velocityX = dirX * this.speedFactor;
        this.velocityY = this.speedFactor * dirY;
        this.scaleX = dirX;
        this.scaleY = dirY;
        this.nextActionTick = Integer.MAX_VALUE;
        this.hitMask = -1;
    }

    public void activate() {
        // Flag 8 marks activation, which onPush checks. deadlineTick: negative means never,
        // positive becomes absolute, 0 retires at once.
        this.flags |= 8;
        if (this.deadlineTick < 0) {
            this.deadlineTick = Integer.MAX_VALUE;
        } else if (this.deadlineTick > 0) {
            this.deadlineTick += GameWorld.currentTick;
        }

        if (this.deadlineTick == 0) {
            this.retire();
            return;
        }
        this.nextActionTick = GameWorld.currentTick + this.lifetimeTicks;
        // With no timeout from the spawn, a random delay between half and all of attackRange is
        // scaled by effectiveStat percent; either way it then becomes absolute. E.g. attackRange
        // 60, a draw of 40 and stat 100 give 40 ticks after now.
        if (this.timeoutTick == 0) {
            Stage level = GameWorld2.level;
            int delay = MathUtil.randomRange(this.attackRange / 2, this.attackRange);
            this.timeoutTick = (level.effectiveStat(this) * delay + 50) / 100;
        }
        this.timeoutTick += GameWorld.currentTick;
    }

    public final void readStateFields(ByteReader stream, int type) {
        // The same three-bit mask, 4096 | 8192 | 16384, as Missile.
        this.layerMask = 28672;
        this.type = (byte) type;
        super.readFrom(stream);
        this.extraFlags |= 32;
        // presence bits for the optional fields below
        int v = stream.readBits(9);
        v <<= 1;
        this.params = stream.readShortArray();
        v >>= 1;
        if ((v & 1) != 0) {
            this.startKey = (short) stream.readShort();
        }
        v >>= 1;
        if ((v & 1) != 0) {
            this.targetKey = (short) stream.readShort();
        }
        v >>= 1;
        if ((v & 1) != 0) {
            this.endKey = (short) stream.readShort();
        }
        v >>= 1;
        if ((v & 1) != 0) {
            this.stopKey = (short) stream.readShort();
        }
        v >>= 1;
        if ((v & 1) != 0) {
            this.spawnKey = (short) stream.readShort();
        }
        v >>= 1;
        if ((v & 1) != 0) {
            this.despawnKey = (short) stream.readShort();
        }
        v >>= 1;
        // The OR can only set flags6 bit 0, never clear it.
        this.flags6 = (short) ((-(v & 1)) & 1 | this.flags6);
        this.healthBase = (short) stream.readByte();
        this.turnBase = (short) stream.readShort();
        this.maxSpeed = (short) stream.readShort();
        this.maxTurnRate = (short) stream.readShort();
        this.speedVariance = (short) stream.readShort();
        this.turnRate = (short) stream.readShort();
        this.turnRateVariance = (short) stream.readShort();
        this.arrivalAngle = (short) stream.readShort();
        this.startSpeed = (short) stream.readShort();
        this.startSpeedVariance = (short) stream.readShort();
        int timeSeconds = stream.readShort();
        // Multiplied by 720/30, so a stored 15 becomes 360.
        this.timeScale = (short) (timeSeconds * 720 / 30);
        this.attackRange = (short) androidx.activity.f_2.c(stream, 720, 30);
        v >>= 1;
        if ((v & 1) != 0) {
            this.hitAngle = (short) stream.readShort();
            this.hitRange = (short) stream.readShort();
            this.hitDuration = (short) stream.readShort();
        }
        if ((v >> 1 & 1) != 0) {
            this.bonusSpeed = (short) stream.readShort();
            this.bonusTicks = (short) stream.readUnsignedByte();
        }
        // Fixed whatever the stream holds; activate and coast use it as the next-action delay.
        this.lifetimeTicks = (short) 3600;
    }

    public final void strike() {
        // cameraScale is the frame step; a near-zero step skips the frame, which also keeps the
        // division below finite.
        float dt = GameWorld.cameraScale;
        if (dt < 1.0E-4f) {
            return;
        }
        this.travelDistance += dt * this.speedFactor;

        ArcLengthCurve curve = this.path;
        float totalDistance = curve.maxX;
        short scale = this.healthScale;
        if (scale != 100) {
            float progress = scale / 100.0f;
            // With healthScale below 100, speed ramps from healthScale percent at the start to
            // full at the path end: 40 at halfway gives 0.6 × 0.5 + 0.4 = 0.7.
            this.updateVelocity((1.0f - progress) * Math.min(this.travelDistance, totalDistance) / totalDistance + progress);
        }

        // Within 0.3 × speedFactor of the end while at turnBase speed, the goal is halved.
        if (this.speedFactor == this.turnBase && this.speedFactor * 0.3f + this.travelDistance >= totalDistance) {
            this.setTargetAngle(this.turnBase / 2, 360);
        }

        if (this.travelDistance < totalDistance) {
            curve.advanceTo(this.travelDistance);
            // Velocity is this frame's curve step per unit of frame time, and the sprite heading
            // is that step normalised and scaled by speed.
            this.velocityX = curve.dxStep / dt;
            this.velocityY = curve.dyStep / dt;
            float speedMag = this.speed;
            float stepX = curve.dxStep;
            float stepY = curve.dyStep;
            float magnitude = (float) Math.sqrt(stepY * stepY + stepX * stepX);
            this.sprite.cos = stepX * speedMag / magnitude;
            this.sprite.sin = speedMag * stepY / magnitude;
        } else {
            // Path finished: timers start and the vehicle steers at its target in this same frame.
            this.activate();
            this.state3 = 2;
            this.setTargetAngle(this.maxSpeed, 360);
            this.steerTowardTarget();
        }
    }

    @Override
    public void append(PoolNode node) {
        Vehicle2 t = (Vehicle2) node;
        this.copyState(t);
    }

    @Override
    public PoolNode newInstance() {
        return new Vehicle2();
    }

    @Override
    public void readFrom(ByteReader seed) {
        // Vehicle2 records are read as type 7.
        this.readStateFields(seed, 7);
    }

    public void resume() {
        // Returns to tracking only once the sprite stops playing.
        if (this.sprite.isPlaying()) return;
        this.state2 = 2;
        this.updateTargetTracking();
    }

    public final void coast() {
        float speedNow = this.speedFactor;
        // Velocity is rebuilt every tick, so a change of speedFactor takes effect during the
        // coast.
        this.velocityX = this.scaleX * speedNow;
        this.velocityY = this.scaleY * speedNow;
        int now = GameWorld.currentTick;
        if (now < this.nextActionTick) {
            return;
        }
        // Past the deadline, it stops acting for good instead of re-steering.
        if (now > this.deadlineTick) {
            this.flags |= 256;
            this.nextActionTick = Integer.MAX_VALUE;
            this.setDelays(0, 720);
            this.delay = 0;
            return;
        }
        this.state3 = 2;
        Stage level = GameWorld2.level;
        short range = this.attackRange;
        // Re-steer: a random wait between attackRange and 4/3 of it, scaled by effectiveStat
        // percent, after timeScale; e.g. range 60 draws from 60 to 80.
        int randomDelay = MathUtil.randomRange(range, range * 4 / 3);
        int wait = (level.effectiveStat(this) * randomDelay + 50) / 100;
        this.nextActionTick = this.lifetimeTicks + now;
        short time = this.timeScale;
        this.timeoutTick = now + time + wait;
        this.setTargetAngle(this.maxSpeed, time);
        this.steerTowardTarget();
    }

    public final void copyState(Vehicle2 other) {
        // Copies the stream-read settings from a pool template; the params array is shared, not
        // cloned.
        this.flags6 = other.flags6;
        this.params = other.params;
        this.startKey = other.startKey;
        this.targetKey = other.targetKey;
        this.healthBase = other.healthBase;
        this.turnBase = other.turnBase;
        this.maxSpeed = other.maxSpeed;
        this.maxTurnRate = other.maxTurnRate;
        this.speedVariance = other.speedVariance;
        this.turnRate = other.turnRate;
        this.turnRateVariance = other.turnRateVariance;
        this.arrivalAngle = other.arrivalAngle;
        this.startSpeed = other.startSpeed;
        this.startSpeedVariance = other.startSpeedVariance;
        this.timeScale = other.timeScale;
        this.attackRange = other.attackRange;
        this.endKey = other.endKey;
        this.stopKey = other.stopKey;
        this.hitAngle = other.hitAngle;
        this.hitRange = other.hitRange;
        this.hitDuration = other.hitDuration;
        this.bonusSpeed = other.bonusSpeed;
        this.bonusTicks = other.bonusTicks;
        this.lifetimeTicks = other.lifetimeTicks;
        this.spawnKey = other.spawnKey;
        this.despawnKey = other.despawnKey;
        this.copyFrom(other);
    }
}
