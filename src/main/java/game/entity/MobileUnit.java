/*
 * Drives a moving unit through a small set of movement modes held in moveState: 0 is held until
 * onSpawnFinished, 1 is free movement with optional homing and a timed arrival, 2 follows the
 * arc-length curve in motion, and 3 is a timed steer started by beginSteer. Each update, onAdded
 * dispatches on state2 and, for most states, calls stepPath, which picks the movement routine for
 * moveState and then integrates and commits the position. arrive, setWaiting, approach and
 * moveAlongPath hand control to each other by changing moveState, delayTicks and bits 8 and 1024
 * of flags. readFrom or copyFrom supply configuration, and onAttach applies a SpriteEffect record
 * before motion starts. When pathIndex is set, a marker sprite copies the unit's transform and
 * drift every update.
 */
package game.entity;

import app.level.SpriteEffect;
import app.render.AnimationPlayer;
import app.render.ArcLengthCurve;
import app.render.FollowerSprite;
import app.render.Sprite;
import util.MathUtil;
import math.Affine2;
import mojo.ByteReader;

public abstract class MobileUnit extends Unit {
    /**
     * Movement mode that stepPath switches on: 1 calls moveAlongPath, 2 calls approach and 3 runs
     * the steer window; 0 runs none of them.
     */
    public int moveState;
    public float targetAngle2;
    /**
     * Distance covered along the current curve, accumulated by approach as cameraScale times
     * currentAngle per update; it can carry over past the end into the next curve.
     */
    public float travelled;
    /**
     * How many curve lengths (motion.maxX each) approach follows before ending, taken from
     * data.priority or pitchLimit.
     */
    public int prevTicks;
    public int savedState2;
    public short flags4;
    public short speedPercent;
    /**
     * Set by onAttach as a relative tick count. setWaiting turns a positive value into an absolute
     * tick and a negative one into 0x7fffffff, so that no timed arrival ever happens; zero makes
     * setWaiting arrive at once.
     */
    public int delayTicks;
    public short targetIndex;
    public short pitchLimit;
    public short scaledSpeed;
    public short pathIndex = -1;
    public short defaultRange = 100;
    public short headingDeg;
    public short triggerRange;
    public short stopRange;
    public short stopTicks;
    public short baseSpeed;
    public short turnSpeed;
    public short rangeParam;
    public int steerStart;
    public int steerEnd;
    public int steerEndTick;
    public short turnPercent;
    public short[] pathNodes;
    public final ArcLengthCurve motion = new ArcLengthCurve();
    public final FollowerSprite marker = new FollowerSprite();

    @Override
    public final void onRemove() {
        super.onRemove();
        // Runs the per-update body once more after base removal. onAdded returns at once when
        // updateState() holds.
        onAdded();
    }

    @Override
    public final void onAdded() {
        // When updateState() reports true, nothing else runs for this update, including the
        // marker.
        if ( updateState() ) {
            return;
        }
        int speedFraction = GameWorld.scrollTick;
        AnimationPlayer anim = this.sprite;
        anim.advance( speedFraction );
        fire( speedFraction );
        advanceAnim( speedFraction );
        switch ( this.state2 ) {
        case 5:
            if ( !anim.isPlaying() ) {
                setTintFromArray( this.pathNodes );
            }
            // State 5 is the delayed start chosen in onAttach; once its end tick passes, motion
            // and knockback are cleared and the unit moves to the normal state 2.
            if ( GameWorld.currentTick >= this.elapsed ) {
                this.velocityX = 0.0f;
                this.velocityY = 0.0f;
                this.knockbackUntil = 0;
                this.state2 = 2;
                break;
            }
            break;
        case 0:
            stepPath();
            tickRespawn();
            break;
        case 1:
            stepPath();
            updateTransition( this.pathNodes );
            break;
        case 2:
            stepPath();
            if ( !anim.isPlaying() ) {
                setTintFromArray( this.pathNodes );
            }
            tickAmbientSound();
            break;
        case 6:
            moveWithinArea( GameWorld2.screenScale[this.state], 0.0f, 0.0f );
            commitPosition();
            updatePause();
            break;
        }
        // The marker takes the drift vector as speedScale and originY and copies the sprite
        // transform, so it follows the unit after this update's movement.
        if ( this.pathIndex != -1 ) {
            boolean enabled = !isPaused();
            float dx = this.driftX;
            float dy = this.driftY;
            FollowerSprite marker = this.marker;
            marker.speedScale = dx;
            marker.originY = dy;
            marker.copyTransform( anim );
            marker.enabled = enabled;
            marker.draw( GameWorld.scrollTick );
            marker.refreshBounds();
        }
    }

    @Override
    public float applyDamage(Actor attacker, float damage) {
        // Damage passes to the base only while isPaused() holds; otherwise nothing is applied and
        // 0 is returned.
        if ( !isPaused() ) {
            return 0.0f;
        }
        return super.applyDamage( attacker, damage );
    }

    @Override
    public final void onPush(PushSprite pd, float dirX, float dirY) {
        // Pushes are ignored unless isInside(250) holds. The new heading is the push direction,
        // and the unit's current speed (currentAngle) is kept along it.
        if ( !isInside( 250.0f ) ) {
            return;
        }
        float speed = this.currentAngle;
        this.anchorX = dirX;
        this.anchorY = dirY;
        this.driftX = speed * dirX;
        this.driftY = speed * dirY;
        float phaseValue = this.phase;
        Sprite sprite = this.sprite;
        sprite.cos = phaseValue * dirX;
        sprite.sin = phaseValue * dirY;
        Actor prevAttacker = pd.target;
        float savedHp = pd.attackDelay;
        applyKnockback( dirX, dirY, savedHp, 48 );
        // Bit 8 is set by setWaiting, so this runs only on the first push of a wait. It clears
        // targetIndex, so any arrive reached through setWaiting takes its free-movement branch.
        if ( (this.flags & 8) == 0 ) {
            if ( this.turnPercent != 100 ) {
                updateVelocity( 1.0f );
            }
            this.targetIndex = -1;
            setWaiting( false );
        }
        // Integer product, then a float division: scaledSpeed 80 and speedPercent 50 give 40.
        // Collision layer 11 raises this to at least pd.attackFrames.
        float throttle = this.scaledSpeed * this.speedPercent / 100.0f;
        if ( this.collisionLayer == 11 ) {
            throttle = Math.max( throttle, pd.attackFrames );
        }
        setTargetAngle( throttle, 720 );
        // A push during curve following drops the curve and switches to free movement with homing
        // off (targetAngle2 of 0).
        if ( this.moveState == 2 ) {
            this.targetAngle2 = 0.0f;
            this.moveState = 1;
            moveAlongPath();
        }
        setDelays( 0, 2160 );
    }

    @Override
    public final void onSpawnFinished() {
        // moveState is 0 only when onAttach parked it for a transition; the saved mode is restored
        // here.
        if ( this.moveState == 0 ) {
            this.moveState = this.savedState2;
        }
    }

    @Override
    public void onAttach(Object ctx, app.level.SpriteEffect rec, Affine2 transform) {
        super.onAttach( ctx, rec, transform );
        setTintFromArray( this.pathNodes );
        AnimationPlayer anim = this.sprite;
        anim.advance( MathUtil.wrapIndex( anim.frameCount ) );
        this.state2 = 2;
        this.moveState = 1;
        this.travelled = 0.0f;
        this.flags4 = rec.flags;
        this.speedPercent = rec.colorR;
        this.targetIndex = rec.linkId;
        this.pitchLimit = rec.layer;
        // Percent scaling with integer math: defaultRange 100 and opacity 60 give 60.
        this.scaledSpeed = (short)(this.defaultRange * rec.opacity / 100);
        // Converts a count at 30 per second into ticks at 720 per second, i.e. 24 ticks each:
        // attackId 5 gives 120.
        this.delayTicks = rec.attackId * 720 / 30;
        this.speedScale = this.baseSpeed / 100.0f;
        setTargetRotation( this.turnSpeed / 100.0f, this.rangeParam * 720 / 30 );
        commitPosition();
        if ( this.pathIndex != -1 ) {
            FollowerSprite marker = this.marker;
            marker.layer = (byte)0x2;
            marker.color = 0xa000;
            marker.setKind( this.pathIndex );
            marker.copyTransform( anim );
            marker.configure( -1, 96, true );
            marker.spawn( 0, 0 );
        }
        onStart( ctx, rec, transform );
        // A positive speedX puts the unit in state 5 for a random number of ticks drawn from
        // randomRange(speedX, 10). Otherwise, a positive pivotX starts a transition, and unless
        // flag 0x40 is set, movement is held at 0 until onSpawnFinished.
        if ( rec.speedX > 0 ) {
            this.state2 = 5;
            int durationTicks = MathUtil.randomRange( rec.speedX, 10 );
            this.elapsed = GameWorld.currentTick + durationTicks;
        }
        else if ( rec.pivotX > 0 ) {
            if ( (rec.flags & 0x40) == 0 ) {
                this.savedState2 = this.moveState;
                this.moveState = 0;
            }
            startTransition( rec.pivotX, rec.sortKey, rec.durationB, this.turnSpeed, (rec.flags & 0x20) != 0, (rec.flags & 0x80) != 0 );
        }
    }

    @Override
    public final boolean tryAttack(Actor target, int phase) {
        // Never attacks: it reports the hit through onHit with no actor and always returns false.
        onHit( null );
        return false;
    }

    @Override
    public final void onActivate() {
        // With delayTicks at zero, the next setWaiting calls arrive immediately, and moveAlongPath
        // arrives on its next homing check.
        this.delayTicks = 0;
    }

    @Override
    public void readFrom(ByteReader reader) {
        super.readFrom( reader );
        // Four presence bits, used one per shift: bit 0 gates pathIndex, bit 1 turnSpeed, bit 2
        // rangeParam and bit 3 defaultRange. The reads must stay in this order: path nodes,
        // optional pathIndex, baseSpeed, optional turnSpeed (defaulting to baseSpeed), optional
        // rangeParam, headingDeg, and optional defaultRange.
        int flags = reader.readBits( 4 ) << 1;
        this.pathNodes = reader.readShortArray();
        flags >>= 1;
        if ( (flags & 1) != 0 ) {
            this.pathIndex = (short)reader.readShort();
        }
        this.baseSpeed = (short)reader.readShort();
        this.turnSpeed = this.baseSpeed;
        flags >>= 1;
        if ( (flags & 1) != 0 ) {
            this.turnSpeed = (short)reader.readShort();
        }
        flags >>= 1;
        if ( (flags & 1) != 0 ) {
            this.rangeParam = (short)reader.readShort();
        }
        this.headingDeg = (short)reader.readShort();
        flags >>= 1;
        if ( (flags & 1) != 0 ) {
            this.defaultRange = (short)reader.readShort();
        }
    }

    public final void copyFrom(MobileUnit mu) {
        // The pathNodes array reference is shared with the source, not duplicated. Only
        // configuration fields are copied; runtime state such as moveState and travelled is not.
        this.pathNodes = mu.pathNodes;
        this.pathIndex = mu.pathIndex;
        this.defaultRange = mu.defaultRange;
        this.headingDeg = mu.headingDeg;
        this.triggerRange = mu.triggerRange;
        this.stopRange = mu.stopRange;
        this.stopTicks = mu.stopTicks;
        this.baseSpeed = mu.baseSpeed;
        this.turnSpeed = mu.turnSpeed;
        this.rangeParam = mu.rangeParam;
        this.steerStart = mu.steerStart;
        this.steerEnd = mu.steerEnd;
        this.steerEndTick = mu.steerEndTick;
        super.copyFrom( mu );
    }

    public final void initFromSpec(app.level.SpriteEffect data) {
        // Converts headingDeg from degrees to radians, for use as the homing turn rate that
        // moveAlongPath passes to turnTowards.
        this.targetAngle2 = this.headingDeg * 0.017453292f;
        this.steerStart = 0;
        this.steerEnd = 0;
        this.steerEndTick = 0;
        this.travelled = 0.0f;
        this.prevTicks = data.priority;
        // Starts in curve-following mode with the steer window cleared; configureWeapon sets up
        // motion before the curve is sampled.
        this.moveState = 2;
        short turnRate = this.defaultRange;
        ArcLengthCurve mc = this.motion;
        configureWeapon( data, mc, turnRate );
        this.turnPercent = data.durationB;
        updateVelocity( this.turnPercent / 100.0f );
        mc.advanceTo( 0.0f );
        // The initial heading comes from the curve's velocity at its start. When that velocity is
        // almost zero, the previous heading is kept.
        float mlen2 = mc.vx * mc.vx + mc.vy * mc.vy;
        if ( mlen2 > 0.001f ) {
            float mlen = (float)Math.sqrt( mlen2 );
            float newX = mc.vx / mlen;
            float newY = mc.vy / mlen;
            this.anchorX = newX;
            this.anchorY = newY;
            float phaseValue = this.phase;
            Sprite sprite = this.sprite;
            sprite.cos = phaseValue * newX;
            sprite.sin = phaseValue * newY;
        }
    }

    /**
     * Steering adds sx times cameraScale to the speed on each update while the ticks since
     * tickSince lie in [sy, sz).
     */
    public final void beginSteer(float dirX, float dirY, float speed, float angle, int sx, int sy, int sz) {
        this.targetAngle2 = angle;
        this.steerStart = sx;
        this.steerEnd = sy;
        this.steerEndTick = sz;
        // The heading that moveAlongPath scales by the speed (as onPush and initFromSpec set it).
        this.anchorX = dirX;
        this.anchorY = dirY;
        float phaseValue = this.phase;
        Sprite sprite = this.sprite;
        sprite.cos = phaseValue * dirX;
        sprite.sin = phaseValue * dirY;
        this.driftX = dirX * speed;
        this.driftY = dirY * speed;
        setTargetAngle( speed, 0 );
        setWaiting( false );
        // With a positive triggerRange, the unit stays in mode 3 until triggerRange ticks have
        // passed; stepPath then switches to mode 1 using stopRange and stopTicks.
        if ( this.triggerRange > 0 ) {
            this.moveState = 3;
            this.speedScale = this.baseSpeed / 100.0f;
        }
    }

    public abstract void onStart(Object obj, app.level.SpriteEffect sd, Affine2 tf);

    public final void arrive() {
        releaseSecondaryEffect();
        this.flags |= 256;
        setDelays( 0, 720 );
        this.pendingState = 0;
        // A linked target index moves the unit onto a new curve through drawFrame; without one,
        // the unit switches to free movement with homing off.
        if ( this.targetIndex != -1 ) {
            this.moveState = 2;
            setTargetAngle( this.scaledSpeed * this.speedPercent / 100.0f, 720 );
            ArcLengthCurve mc = this.motion;
            if ( this.delayTicks == 0 && this.moveState == 2 ) {
                // Keeps the overshoot past the old curve, measured with the old maxX before
                // drawFrame replaces it. The step that approach adds straight after is subtracted
                // first. With travelled 530, prevTicks 2, maxX 250, cs 1 and currentAngle 10, this
                // gives 20, and approach adds 10 to make 30.
                this.travelled = this.travelled - this.prevTicks * mc.maxX - GameWorld.cameraScale * this.currentAngle;
                this.prevTicks = this.pitchLimit;
                boolean flag = (this.flags4 & 4) != 0;
                Actor.drawFrame( mc, this.targetIndex, flag );
            }
            else {
                // Bit 1024 makes approach blend gradually toward the new curve instead of snapping
                // to it, and the distance restarts at zero.
                this.flags |= 1024;
                short linkKey = this.targetIndex;
                int sectorKey = this.pitchLimit;
                boolean sweep = (this.flags4 & 4) != 0;
                this.travelled = 0.0f;
                this.prevTicks = sectorKey;
                Actor.drawFrame( mc, linkKey, sweep );
            }
            approach();
        }
        else {
            setTargetAngle( this.scaledSpeed * this.speedPercent / 100.0f, 720 );
            this.targetAngle2 = 0.0f;
            this.moveState = 1;
            moveAlongPath();
        }
    }

    public abstract void onHit(Actor ctx);

    public final void setWaiting(boolean halted) {
        // Marks the unit as waiting. approach and onPush check this bit so that their end-of-curve
        // and push handling runs only once per wait.
        this.flags |= 8;
        if ( this.delayTicks < 0 ) {
            this.delayTicks = 0x7fffffff;
        }
        else if ( this.delayTicks > 0 ) {
            this.delayTicks += GameWorld.currentTick;
        }
        // With flags4 bit 256 and an unlimited wait, delays of 720 and 3600 are applied.
        if ( ((this.flags4 & 256) != 0) && this.delayTicks == 0x7fffffff ) {
            setDelays( 720, 3600 );
        }
        if ( this.delayTicks == 0 ) {
            arrive();
            return;
        }
        this.moveState = 1;
        if ( halted ) {
            moveAlongPath();
        }
    }

    public final void stepPath() {
        // Angle smoothing always runs; rotation smoothing is skipped during the steer in mode 3.
        smoothAngle();
        if ( this.moveState != 3 ) {
            smoothRotation();
        }
        switch ( this.moveState ) {
        case 1:
            moveAlongPath();
            break;
        case 3:
            float cs = GameWorld.cameraScale;
            int elapsed = GameWorld.currentTick - this.tickSince;
            // Setting targetAngle to the same value stops smoothAngle from pulling the steered
            // speed back on the next update.
            if ( elapsed >= this.steerEnd & elapsed < this.steerEndTick ) {
                this.targetAngle = (this.currentAngle += this.steerStart * cs);
            }
            if ( elapsed < this.triggerRange ) {
                break;
            }
            this.moveState = 1;
            float turnRate = this.turnSpeed / 100.0f;
            short rangeParam = this.rangeParam;
            setTargetRotation( turnRate, rangeParam * 720 / 30 );
            setTargetAngle( this.stopRange * this.speedPercent / 100.0f, this.stopTicks );
            moveAlongPath();
            break;
        case 2:
            approach();
            break;
        }
        float cs = GameWorld.cameraScale;
        // Only collision layer 10 uses physics integration; every other layer uses
        // moveTowardDefault.
        if ( this.collisionLayer == 10 ) {
            moveWithPhysics( cs );
        }
        else {
            moveTowardDefault( cs );
        }
        commitPosition();
    }

    public final void approach() {
        float cs = GameWorld.cameraScale;
        this.travelled += cs * this.currentAngle;
        ArcLengthCurve mc = this.motion;
        // The curve is followed for prevTicks laps of maxX; after that the else path below ends or
        // switches the movement.
        if ( this.travelled < this.prevTicks * mc.maxX ) {
            // Without bit 1024 the rate is 1000, so the clamped blend below is 1 and the drift
            // snaps onto the curve. With the bit, the rate grows with the distance covered.
            float morphRate = (this.flags & 1024) != 0 ? this.travelled / this.currentAngle * 9.0f + 1.0f : 1000.0f;
            // Truncation toward zero gives the position within the current lap: travelled 620 with
            // maxX 250 gives 2.48, then 2, so the position is 120. A small negative carry such as
            // -30 stays -30.
            float progress = this.travelled / mc.maxX;
            float morphBlend;
            if ( progress < 0.0f ) {
                morphBlend = (float)Math.ceil( progress );
            }
            else {
                morphBlend = (float)Math.floor( progress );
            }
            float relativeTravel = this.travelled - morphBlend * mc.maxX;
            cs = GameWorld.cameraScale;
            // Skipped when cameraScale is near zero, because the curve step is divided by it to
            // get a velocity.
            if ( !( cs < 0.0001f ) ) {
                mc.advanceTo( relativeTravel );
                float dx = mc.dxStep / cs;
                float dy = mc.dyStep / cs;
                dx -= this.driftX;
                dy -= this.driftY;
                cs *= morphRate;
                cs = Math.min( cs, 1.0f );
                this.driftX += cs * dx;
                this.driftY += cs * dy;
                float dlen2 = this.driftX * this.driftX + this.driftY * this.driftY;
                if ( dlen2 > 0.001f ) {
                    float dlen = (float)Math.sqrt( dlen2 );
                    float newX = this.driftX / dlen;
                    float newY = this.driftY / dlen;
                    this.anchorX = newX;
                    this.anchorY = newY;
                    float phaseValue = this.phase;
                    Sprite sprite = this.sprite;
                    sprite.cos = phaseValue * newX;
                    sprite.sin = phaseValue * newY;
                }
            }
            if ( (this.flags & 8) != 0 ) {
                return;
            }
            short turnPct = this.turnPercent;
            if ( turnPct != 100 ) {
                float pctVal = turnPct / 100.0f;
                // Ramps the velocity factor linearly from turnPercent/100 up to 1 over the first
                // curve length: turnPercent 40 at 125 of 250 gives 0.6 × 0.5 + 0.4 = 0.7.
                updateVelocity( (1.0f - pctVal) * Math.min( this.travelled, mc.maxX ) / mc.maxX + pctVal );
            }
            return;
        }
        // On the first end of the curve, full velocity is restored and the unit starts waiting. If
        // it is already waiting, it drops to free movement instead.
        if ( (this.flags & 8) == 0 ) {
            if ( this.turnPercent != 100 ) {
                updateVelocity( 1.0f );
            }
            setWaiting( true );
            return;
        }
        setTargetAngle( this.scaledSpeed * this.speedPercent / 100.0f, 720 );
        this.targetAngle2 = 0.0f;
        this.moveState = 1;
        moveAlongPath();
    }

    @Override
    public final void onTick() {
        // The marker and the main sprite are each queued only when visible.
        if ( this.pathIndex != -1 ) {
            Sprite sprite = this.marker;
            if ( GameWorld2.isVisibleSprite( sprite ) ) {
                GameWorld2.addDrawable( this.marker );
            }
        }
        Sprite sprite = this.sprite;
        if ( GameWorld2.isVisibleSprite( sprite ) ) {
            GameWorld2.addDrawable( this.sprite );
        }
    }

    public final void moveAlongPath() {
        float cs = GameWorld.cameraScale;
        int elapsed = GameWorld.currentTick;
        elapsed -= this.tickSince;
        if ( elapsed >= this.steerEnd & elapsed < this.steerEndTick ) {
            this.targetAngle = (this.currentAngle += this.steerStart * cs);
        }
        float newX = this.anchorX;
        this.driftX = newX * this.currentAngle;
        this.driftY = this.anchorY * this.currentAngle;
        // With targetAngle2 at zero, neither the timed arrival nor homing runs; only the steer and
        // the drift are updated.
        if ( this.targetAngle2 == 0.0f ) {
            return;
        }
        if ( GameWorld.currentTick > this.delayTicks ) {
            arrive();
            return;
        }
        // Homing turns toward the cached target's position at rate targetAngle2; if there is no
        // target, the heading stays unchanged.
        Actor ship = getCachedTarget();
        if ( ship == null ) {
            return;
        }
        float px = ship.positionX;
        float py = ship.positionY;
        turnTowards( this.currentAngle, this.targetAngle2, px, py );
    }
}
