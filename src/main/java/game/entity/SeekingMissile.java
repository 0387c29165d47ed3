/*
 * Runs a pooled homing unit as a per-frame state machine: onPrepare switches on phase2 and calls
 * the handler for the current state, then applies physics. onAttach configures each spawn from a
 * SpriteEffect, starting either on an arc-length curve (LAUNCHING) or on a straight, randomly
 * angled flight (INTRO). checkArrival ends the entry, tryLaunchAt picks an anchor point and
 * beginPursuit drives toward it, updateSwing then oscillates around it and periodically relocates,
 * and startApproach leaves along another curve or off-screen. lastX is kept relative to
 * GameWorld2.worldX and has that offset added back whenever it is used as a world target. readFrom
 * and copyFrom load and duplicate the tuning fields that drive all of this.
 */
package game.entity;

import app.game2.ColorTrack;
import app.level.SpriteEffect;
import app.render.ArcLengthCurve;
import app.render.FollowerSprite;
import app.render.Sprite;
import math.Affine2;
import math.Point2;
import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

// 追踪型单位：沿曲线或直线入场，随后在玩家侧方摆动，并择机重新定位。
public class SeekingMissile extends UnitGroup {

    /**
     * One shared instance: updateSwing writes the swing velocity here and hands it to tryLaunchAt,
     * so its contents only hold within that call.
     */
    public static final Point2 scratchVector = new Point2();

    /**
     * Tuning values filled by readFrom; maxRange stays 4096 and animId2 stays -1 when the optional
     * field is absent, and -1 in animId2 means no follower sprite. flags3, weight, initialPower,
     * targetIndex and scaledSpeed are set per spawn in onAttach instead.
     */
    public short animId2 = -1, rangeLeft, rangeTop, baseOffset, marginBottom,
            turnSpeedDeg, turnAccelDeg, turnLimitDeg, speedScale3, fireSpeed,
            heightOffset, edgeSpacing, minReach, maxRange = 4096,
            delayTicks, cycleLength, clampBand, sideBand,
            spreadCenter, spreadRadius, flags3,
            weight, initialPower, targetIndex, scaledSpeed;
    /**
     * onAttach stores timeoutTicks as a duration; checkArrival turns it into an absolute tick, or
     * Integer.MAX_VALUE for a negative value. savedPhase holds the state to resume after a PAUSED
     * fade.
     */
    public int timeoutTicks, phase2, savedPhase;
    /**
     * Distance travelled along spring while in LAUNCHING; -1 when no curve is in use.
     */
    public float elapsedTime2;
    /**
     * startTick is the reference tick for the swing phase; nextTick is the end of INTRO, or the
     * next relocation check while swinging; pendingSide and pendingDir are ±1 signs for the swing
     * offsets.
     */
    public int
            startTick,
            nextTick,
            pendingSide,
            pendingDir;
    /**
     * lastX is the view-local anchor x, lastY the swing base y, targetY2 the chase target y, and
     * lastOffsetX/Y the previous swing offset, so the change between frames yields a velocity.
     */
    public float
            lastX,
            lastY,
            targetY2,
            lastOffsetX,
            lastOffsetY;
    /**
     * Swing amplitudes, re-randomised from clampBand and sideBand by MathUtil.jitter.
     */
    public short sideSwing, sideSwingAlt;
    // State bits (4 steering, 8 curve done, 0x100 approach started), type bits from the data
    // (8, 0x2000, 0x4000, 0x20000 mirrored range), the unit heading and the draw scale.
    public int stateFlags;
    public int typeFlags;
    public float dirX;
    public float dirY;
    public float drawScale = 1.0F;
    /**
     * Path followed in LAUNCHING, built by configureWeapon or Actor.drawFrame; its maxX is read as
     * the total length.
     */
    public final ArcLengthCurve spring = new ArcLengthCurve();

    /** 跟随主精灵的附属精灵，动画 id 为 animId2。 */
    public final FollowerSprite sprite3 = new FollowerSprite();

    /** 状态机常量。 */
    public static final int
            STATE_INTRO        = 0,
            STATE_LAUNCHING    = 1,
            STATE_CHASE        = 2,
            STATE_SWING        = 3,
            STATE_IDLE         = 4,
            STATE_PAUSED       = 5;

    /**
     * Copies the data-loaded tuning fields and typeFlags; the per-spawn values that onAttach sets
     * and the runtime state are not copied.
     */
    public final void copyFrom(SeekingMissile other) {
        animId2 = other.animId2;
        rangeLeft = other.rangeLeft;
        rangeTop = other.rangeTop;
        baseOffset = other.baseOffset;
        marginBottom = other.marginBottom;
        turnSpeedDeg = other.turnSpeedDeg;
        turnAccelDeg = other.turnAccelDeg;
        turnLimitDeg = other.turnLimitDeg;
        speedScale3 = other.speedScale3;
        fireSpeed = other.fireSpeed;
        heightOffset = other.heightOffset;
        edgeSpacing = other.edgeSpacing;
        minReach = other.minReach;
        maxRange = other.maxRange;
        delayTicks = other.delayTicks;
        cycleLength = other.cycleLength;
        sideBand = other.sideBand;
        clampBand = other.clampBand;
        spreadCenter = other.spreadCenter;
        spreadRadius = other.spreadRadius;
        typeFlags = other.typeFlags;
        super.copyFrom(other);
    }

    /**
     * IDLE has no case in onPrepare, so until onAttach picks a state only physics, position and
     * animation run.
     */
    @Override
    public void onStart() { phase2 = STATE_IDLE; super.onStart(); }

    /**
     * Knockback uses the push's attack range as size with a fixed strength of 48.
     */
    @Override
    public final void onPush(PushSprite push, float aimPx, float aimPy) {
        Actor source = push.target;
        float size = push.attackRange;
        applyKnockback(aimPx, aimPy, size, 48);
    }

    /**
     * Resumes the state that onAttach parked in savedPhase when a fade transition paused the
     * machine.
     */
    @Override
    public final void onSpawnFinished() { if (phase2 == STATE_PAUSED) phase2 = savedPhase; }

    /**
     * Example: opacity 50 and speedScale3 200 give scaledSpeed 50*200/100 = 100; attackId 5 gives
     * timeoutTicks 5*720/30 = 120. A set parentId chooses the curve launch; otherwise the unit
     * flies straight for pivotX + speedX ticks.
     */
    @Override
    public final void onAttach(Object e, SpriteEffect eff, Affine2 lv) {
        super.onAttach(e, eff, lv);
        stateFlags |= 4;
        flags3 = eff.flags;
        weight = eff.colorR;
        targetIndex = eff.linkId;
        short speedFactor = speedScale3;
        scaledSpeed = (short) (eff.opacity * speedFactor / 100);
        timeoutTicks = eff.attackId * 720 / 30;
        elapsedTime2 = -1.0F;
        drawScale = 1.0F;
        if (eff.parentId != -1) {
            elapsedTime2 = 0;
            phase2 = STATE_LAUNCHING;
            initialPower = eff.rotationMin;
            configureWeapon(eff, spring, speedFactor);
        } else {
            float mag = fireSpeed;
            float sx = eff.scaleStart, sy = eff.scaleEnd, mag2 = sy * sy + sx * sx;
            float baseAngle;
            // A near-zero (scaleStart, scaleEnd) vector falls back to a fixed -π/2 heading and
            // leaves the magnitude at fireSpeed.
            if (mag2 > 1.0e-4f) {
                mag = (float) Math.sqrt(mag2);
                float nx = eff.scaleStart / mag;
                baseAngle = (float) Math.atan2(eff.scaleEnd / mag, nx);
            } else {
                baseAngle = -1.5707964F;
            }
            // Target speed is the vector length scaled by colorR percent, e.g. length 200 and
            // colorR 50 give 100.
            setTargetAngle(mag * eff.colorR / 100f, 0);
            // Odd spawnId tilts by +, even by -, a value in degrees from
            // MathUtil.randomInRange(colorG, colorB), so neighbouring spawns spread to opposite
            // sides.
            double a = ((spawnId & 1) * 2 - 1) * 0.017453292F * MathUtil.randomInRange(eff.colorG, eff.colorB) + baseAngle;
            float cos = (float) Math.cos(a);
            float sin = (float) Math.sin(a);
            float spd = speed;
            velocityX = cos * spd;
            velocityY = spd * sin;
            dirX = cos;
            dirY = sin;
            int t = eff.pivotX + eff.speedX;
            // Zero intro duration falls back to 720 ticks.
            if (t == 0) t = 720;
            phase2 = STATE_INTRO;
            nextTick = GameWorld.currentTick + t;
        }
        short anim = animId2;
        // Follower only exists when animId2 is set; copying the main sprite's transform before
        // spawning makes it start aligned.
        if (anim != -1) {
            sprite3.layer = (byte) 2;
            sprite3.drawFlags = 40960;
            sprite3.setKind(anim);
            sprite3.copyTransform(sprite);
            sprite3.configure(-1, 96, true);
            sprite3.spawn(0, 0);
        }

        initialize(eff);
        // pivotX serves both here as fade length and above as part of the intro duration.
        short fade = eff.pivotX;
        if (fade > 0) {
            short eflags = eff.flags;
            // 未设置 0x0040 时，过渡期间暂停状态机
            if ((eflags & 0x0040) == 0) { savedPhase = phase2; phase2 = STATE_PAUSED; }
            // Flag bits 0x0020 and 0x0080 are passed through as the two booleans.
            startTransition(fade, eff.sortKey, eff.rotationMin, 100,
                    (eflags & 0x0020) != 0,
                    (eflags & 0x0080) != 0);
        }
    }

    /**
     * With timeoutTicks 0, checkArrival skips straight to startApproach, and nextTick -1 lets the
     * next INTRO frame reach checkArrival at once.
     */
    @Override
    public final void onActivate() { timeoutTicks = 0; nextTick = -1; }

    // ─── PoolNode ──────────────────────────────────────────────────────
    @Override public PoolNode newInstance() { return new SeekingMissile(); }
    /**
     * Pool copy goes through copyFrom, so only the tuning fields carry over.
     */
    @Override public void append(PoolNode g) {
        copyFrom((SeekingMissile) g);
    }

    @Override
    public void readFrom(ByteReader br) {
        // Assigned before super.readFrom, so any value that read assigns to these fields replaces
        // them.
        depth = 16384;
        collisionLayer = 5;
        super.readFrom(br);
        // 低位依次标记可选字段是否存在，随后两位写入 typeFlags
        int bits = br.readBits(5) << 1 >> 1;
        if ((bits & 1) != 0) animId2 = (short) br.readShort();
        rangeLeft = (short) br.readShort();
        rangeTop = (short) br.readShort();
        baseOffset = (short) br.readShort();
        marginBottom = (short) br.readShort();
        turnSpeedDeg = (short) br.readShort();
        turnAccelDeg = (short) br.readShort();
        turnLimitDeg = (short) br.readShort();
        speedScale3 = (short) br.readShort();
        fireSpeed = (short) br.readShort();
        heightOffset = (short) br.readShort();
        edgeSpacing = (short) br.readShort();
        // Bit 1 gates minReach and bit 2 gates maxRange; reads must stay in exactly this order to
        // match the stream.
        int bits2 = bits >> 1;
        if ((bits2 & 1) != 0) minReach = (short) br.readShort();
        int bits3 = bits2 >> 1;
        if ((bits3 & 1) != 0) maxRange = (short) br.readShort();
        delayTicks = (short) br.readShort();
        cycleLength = (short) br.readShort();
        clampBand = (short) br.readShort();
        sideBand = (short) br.readShort();
        int spread = br.readShort();
        // Multiplies by 24, e.g. a stored 10 becomes 240.
        spreadCenter = (short) (spread * 720 / 30);
        spreadRadius = (short) androidx.activity.f_2.c(br, 720, 30);
        int bits4 = bits3 >> 1;
        // bits4 is bits >> 3: bit 3 clear adds 8 and bit 4 set adds 0x20000, OR-ed into existing
        // typeFlags. Example: bits 0b10001 reads animId2, skips minReach and maxRange, and adds
        // both 8 and 0x20000.
        typeFlags = -(bits4 >> 1 & 1) & 0x20000 | (-(~bits4 & 1) & 8 | typeFlags);
    }

    @Override
    public final void draw(ColorTrack painter) {}

    // Scales the sprite by s, keeping its facing.
    public final void setDrawScale(float s) {
        this.drawScale = s;
        this.sprite.scaleX = Math.copySign(s, this.sprite.scaleX);
        this.sprite.scaleY = Math.copySign(s, this.sprite.scaleY);
    }

    /** 选定新的停靠点并切换到 CHASE；force=false 时若位置未变化或偏角超过 45° 则放弃。 */
    public final boolean tryLaunchAt(PlayerShip pl, Point2 velocity2, boolean force) {
        // Works in view-local x (world minus GameWorld2.worldX). velocity2 is null from
        // checkArrival, which skips the angle check.
        float worldX = GameWorld2.worldX;
        float localX = positionX - worldX;
        float plLocalX = pl.positionX - worldX;
        float plY = pl.positionY;
        // +1 when the player is below, -1 otherwise, so the target y sits heightOffset beyond the
        // player on the unit's far side.
        float vertSign = Math.copySign(1.0f, plY - positionY);
        float desiredViewY = heightOffset * vertSign + plY;
        short halfH = sideBand;
        float viewTop = GameWorld2.viewBottom + baseOffset - minY + halfH;
        float viewBot = GameWorld2.worldRight - (marginBottom + maxY + halfH);
        // Math.min keeps the lower bound at or under viewBot even when the band is inverted.
        float clamped = MathUtil.clamp(desiredViewY, Math.min(viewTop, viewBot), viewBot);
        HitBox box = pl.hitBox;
        short boxLeft = box.left;
        float leftLocal  = rangeLeft - minX;
        float rightLocal = GameWorld2.viewWidth - (rangeTop + maxX);
        // maxL never drops under leftLocal; without the mirror bit the right edge is pulled in by
        // clampBand.
        float maxL = Math.max(leftLocal, (typeFlags & 0x20000) == 0 ? rightLocal - clampBand : rightLocal);
        float plPivot = boxLeft + plLocalX;

        // Example: plPivot 300, minReach 100, maxRange 400, leftLocal 50, maxL 600 give lo 400 and
        // hi 600 (700 clamped).
        float lo = MathUtil.clamp(minReach + plPivot, leftLocal, maxL);
        float hi = MathUtil.clamp(plPivot + maxRange, leftLocal, maxL);
        int halfW = GameWorld2.viewWidth / 2;
        if ((typeFlags & 0x20000) != 0 && plLocalX > halfW) { // only mirror when target on right half
            float mirror = box.right + plLocalX;
            lo = MathUtil.clamp(mirror - maxRange, leftLocal, maxL);
            hi = MathUtil.clamp(mirror - minReach, leftLocal, maxL);
        }
        // The new x never lies more than edgeSpacing left of the current position.
        float newPivotX = Math.max(MathUtil.randomBetween(lo, hi), localX - edgeSpacing);
        float dx = newPivotX - localX;
        float sideSign = Math.copySign(1.0f, dx);
        boolean indifferentY = (clamped == lastY);
        float prevX = lastX;
        boolean insideRange = (typeFlags & 0x20000) != 0
                ? prevX >= lo && prevX <= hi
                : plLocalX < prevX;
        // Without force, the move is skipped when y is unchanged and the previous x is still
        // acceptable.
        if (!force && indifferentY && insideRange)
            return false;
        // 0.7853982 = 45°
        if (velocity2 != null && Math.abs(MathUtil.angleBetween(velocity2.x, velocity2.y, dx, clamped - positionY)) > 0.7853982F)
            return false;

        phase2 = STATE_CHASE;
        // Type bit 8 clears steering bit 4 for the chase.
        if ((typeFlags & 8) != 0) stateFlags &= ~4;
        targetY2 = clamped;
        lastX = newPivotX;
        pendingSide = (int) sideSign;
        pendingDir = (int) vertSign;

        lastOffsetX = 0;
        lastOffsetY = 0;
        sideSwing = (short) MathUtil.jitter(clampBand, 20);
        sideSwingAlt = (short) MathUtil.jitter(sideBand, 20);

        return true;
    }

    /**
     * Bit 8 marks the entry as done, so later curve ends in onPrepare lead to approach or removal
     * instead of here.
     */
    public final void checkArrival() {
        stateFlags |= 8;
        int timeout = timeoutTicks;
        if      (timeout < 0) timeoutTicks = Integer.MAX_VALUE;
        else if (timeout > 0) timeoutTicks = timeout + GameWorld.currentTick;
        if (timeoutTicks == 0) { startApproach(); return; }
        boolean loopPhase = (flags3 & 0x0100) != 0;
        // A looping flag with no timeout sets a continuous rotation.
        if (loopPhase && timeoutTicks == Integer.MAX_VALUE) setTargetRotation(720, 3600);

        int sxSign = velocityX > 0.0F ? 1 : -1;
        int side = (spawnId & 1) * 2 - 1;
        // Example: odd spawnId, a random 40 and rightward motion give 40 + 50 = 90; this seeds
        // lastX so tryLaunchAt has a previous x.
        int perturb = MathUtil.randomRange(30, 50) * side + sxSign * 50;
        startTick = GameWorld.currentTick;
        lastX = positionX + perturb - GameWorld2.worldX;

        PlayerShip pl = getCachedTarget();
        if (pl != null) {
            // Forced, so the first anchor is always taken.
            tryLaunchAt(pl, null, true);
            setTargetAngle(fireSpeed, 720);
            beginPursuit();
        } else {
            startApproach();
        }
    }

    public final void startApproach() {
        // Sets 0x100 so beginPursuit stops checking the timeout and does not restart the approach
        // every frame.
        restoreState();
        int flags = stateFlags |= 0x104;
        if ((typeFlags & 0x2000) != 0) stateFlags = flags & ~4;
        setTargetRotation(0, 720);
        rotationSpeed = 0;

        // With a linked curve the unit leaves along it, reversed by flags3 bit 0x0004; when it
        // ends, onPrepare clears targetIndex and returns here, or removes the unit if type bit
        // 0x4000 is set.
        if (targetIndex != -1) {
            phase2 = STATE_LAUNCHING;
            setTargetAngle(scaledSpeed * weight / 100f, 720);
            short index = targetIndex;
            boolean reverse = (flags3 & 0x0004) != 0;
            elapsedTime2 = 0;
            Actor.drawFrame(spring, index, reverse);
        } else {
            phase2 = STATE_CHASE;
            targetY2 = GameWorld2.viewBottom + baseOffset - minY;

            float viewW = GameWorld2.viewWidth + 4000;
            // Off-screen exit 4000 past the edge on the facing side, at the top band's y.
            lastX = (facingSign < 0) ? -4000.0F : viewW;
            setTargetAngle(scaledSpeed, 0x870);
        }
    }

    public final void beginPursuit() {
        // Before the approach starts, an expired timeout diverts to startApproach.
        if ((stateFlags & 0x0100) == 0 && GameWorld.currentTick > timeoutTicks) { startApproach(); return; }

        boolean needsDispatch = moveTowards(GameWorld2.worldX + lastX, targetY2, speed);
        // A true result keeps chasing; false switches to SWING at the anchor.
        if (needsDispatch) return;
        phase2 = STATE_SWING;
        stateFlags |= 4;
        setTargetAngle(delayTicks, 720);
        if ((typeFlags & 0x20000) == 0) {
            Actor pl = getCachedTarget();
            // Without mirroring, a player right of the anchor forces pendingSide to 1.
            if (pl != null && pl.positionX > lastX + GameWorld2.worldX) pendingSide = 1;
        }

        int frameTicks = GameWorld.scrollTick;
        lastOffsetX = 0;
        lastOffsetY = 0;
        // Backdated by one scroll step so the first updateSwing sees a non-zero tick count.
        startTick = GameWorld.currentTick - frameTicks;
        nextTick = MathUtil.randomRange(spreadCenter - spreadRadius, spreadCenter + spreadRadius) + startTick;
        lastY = positionY;
        updateSwing();
    }

    /** 摆动阶段：按正弦叠加侧向偏移，到时后检查是否需要重新定位。 */
    public final void updateSwing() {
        Point2 velocity2 = SeekingMissile.scratchVector;
        int ticks = GameWorld.currentTick - startTick;
        // The angle in degrees is cycleLength*ticks/720, so one full period ends when
        // ticks*cycleLength reaches 360*720 = 259200; posY counts finished periods. Example:
        // cycleLength 720 turns 1° per tick, with a 360-tick period.
        int posY = ticks * cycleLength / 259200;
        double angle = cycleLength * 0.017453292F * ticks / 720.0F;
        float sinA = (float) Math.sin(angle);
        float cosA = 1f - (float) Math.cos(angle);
        // 1 - cos keeps x between 0 and 2*sideSwing and back, with the sign flipping each period
        // via posY's parity; y follows sin.
        float offsetXSq = (float) ((~posY & 1) * 2 - 1) * pendingSide * sideSwing * cosA;
        float offsetYSq = pendingDir * sideSwingAlt * sinA;
        // Velocity is the change in offset since the previous frame.
        float vx = offsetXSq - lastOffsetX;
        float vy = offsetYSq - lastOffsetY;
        lastOffsetX = offsetXSq;
        lastOffsetY = offsetYSq;
        velocity2.x = vx;
        velocity2.y = vy;

        float dt = GameWorld.cameraScale;
        float x1 = rangeLeft - minX + clampBand;
        float x2 = Math.max(x1, GameWorld2.viewWidth - (rangeTop + maxX + clampBand));
        float nextX = driftX * dt + lastX;
        // Drift moves the anchor x only while it stays inside the band x1..x2; y drifts unbounded.
        if (nextX > x1 && nextX < x2) lastX = nextX;
        lastY = dt * driftY + lastY;

        moveTowards(GameWorld2.worldX + lastX + offsetXSq, lastY + offsetYSq, speed);

        // The same count one scroll step earlier, so a parity change marks a period boundary.
        int oscAfter  = (ticks - GameWorld.scrollTick) * cycleLength / 259200;
        int oscBefore = posY;
        // 摆动方向翻转时重新随机摆幅
        if ((oscAfter & 1) != (oscBefore & 1)) {
            sideSwing = (short) MathUtil.jitter(clampBand, 20);
            sideSwingAlt = (short) MathUtil.jitter(sideBand, 20);
        }

        int now = GameWorld.currentTick;
        // Checks run in order: not before nextTick, timeout leads to approach, and no relocation
        // during the first half period (129600).
        if (now < nextTick) return;
        if (now > timeoutTicks) { startApproach(); return; }
        if ((now - startTick) * cycleLength / 129600 == 0) return;
        PlayerShip pl = getCachedTarget();
        if (pl == null) return;
        HitBox box = pl.hitBox;
        short boxLeft = box.left;
        float plX = pl.positionX;
        float myX = lastX + GameWorld2.worldX;
        float xDist = myX - (boxLeft + plX);
        float reach = minReach;
        // Measured from the hitbox left edge; mirroring also accepts the distance from the right
        // edge.
        boolean inRange = xDist >= reach && xDist <= maxRange;
        if ((typeFlags & 0x20000) != 0) {
            xDist = plX + box.right - myX;
            inRange |= xDist >= reach && xDist <= maxRange;
        }
        boolean speedThreaten = (Math.abs(pl.positionY - lastY) < sideBand) && inRange;
        // A player level within sideBand and in range postpones the check by half a random spread
        // instead.
        if (speedThreaten) {
            nextTick = MathUtil.randomRange(spreadCenter - spreadRadius, spreadCenter + spreadRadius) / 2 + nextTick;
            return;
        }

        Math.copySign(1.0f, offsetYSq);
        // Forced once more than 3600 ticks overdue.
        if (tryLaunchAt(pl, velocity2, now - nextTick > 3600)) {
            setTargetAngle(fireSpeed, 720);
        }
    }

    public final void steerHeading() {
        // Turns the sprite's cos/sin toward the cached target, limited per frame by
        // turnSpeedDeg*speedScale2*cameraScale. Example: 2° with both scales 1 allows about 0.035
        // rad.
        if (turnSpeedDeg == 0) return;
        Actor home = getCachedTarget();
        if (home == null) return;
        float scale = speedScale2;
        float step    = turnSpeedDeg * 0.017453292F * scale;
        float cap     = turnAccelDeg * 0.017453292F;
        float rotStep = turnLimitDeg * 0.017453292F;

        float mx = home.positionX, my = home.positionY;
        float sign = facingSign;
        // facingSign mirrors the offset so the angle is relative to the facing.
        float srcRot = (mx - positionX) * sign;
        float target = (float) Math.atan2((my - positionY) * sign, srcRot);
        // 目标在身后时按 0 处理，不掉头
        target = MathUtil.clamp(Math.abs(target) > 1.5707964F ? 0.0F : target, cap, rotStep);
        Sprite s = sprite;
        float rot = s.cos;
        float curA = (float) Math.atan2(s.sin, rot);
        float step2 = step * GameWorld.cameraScale;
        double newA = MathUtil.clamp(MathUtil.angleDiff(curA, target), -step2, step2) + curA;
        float newRot = (float) Math.cos(newA);
        float newSin = (float) Math.sin(newA);
        s.cos = newRot;
        s.sin = newSin;
    }

    public final void updateAnimation() {
        if (animId2 != -1) {
            int tick = GameWorld.scrollTick;
            float px = velocityX;
            float py = velocityY;
            // The follower takes the velocity in speedScale/originY and is redrawn on the main
            // sprite's transform each frame.
            sprite3.speedScale = px;
            sprite3.originY    = py;
            sprite3.copyTransform(sprite);
            sprite3.draw(tick);
            sprite3.refreshBounds();
        }
    }

    /**
     * The follower is queued for drawing only while visible, before the parent tick.
     */
    @Override
    public void onTick() {
        if (animId2 != -1) {
            FollowerSprite follower = sprite3;
            if (GameWorld2.isVisibleSprite(follower)) GameWorld2.addDrawable(follower);
        }
        super.onTick();
    }

    /** 每帧状态分发。 */
    @Override
    public void onPrepare() {
        // Smoothing runs every frame; PAUSED returns before physics, so a paused unit does not
        // move.
        smoothAngle();
        smoothRotation();
        switch (phase2) {
            case STATE_INTRO:
                // Velocity comes from the fixed intro heading and the current smoothed speed.
                velocityX = dirX * speed;
                velocityY = dirY * speed;
                if (GameWorld.currentTick >= nextTick) { checkArrival(); }
                steerHeading();
                break;
            case STATE_LAUNCHING: {
                float dt = GameWorld.cameraScale;
                // Skips progress when the frame step is near zero, since velocity divides by dt.
                if (!(dt < 0.0001F)) {
                    float cur = speed;
                    elapsedTime2 = dt * cur + elapsedTime2;
                    float T = spring.maxX;
                    // 接近曲线末端时减速
                    if (cur == targetAngle && cur * 0.3F + elapsedTime2 >= T) setTargetAngle(fireSpeed / 2, 360);
                    if (elapsedTime2 < T) {
                        spring.advanceTo(elapsedTime2);
                        // The curve step divided by dt gives the velocity that lets
                        // moveWithPhysics reproduce the curve motion.
                        velocityX = spring.dxStep / dt;
                        velocityY = spring.dyStep / dt;
                        if ((stateFlags & 8) == 0) {
                            short pcut = initialPower;
                            // Scale grows from initialPower/100 to 1 along the curve; example
                            // initialPower 40 at the halfway point gives 0.4 + 0.6*0.5 = 0.7.
                            if (pcut != 100) { float lr = pcut / 100f; setDrawScale((1f - lr) * elapsedTime2 / T + lr); }
                        }
                    } else if ((stateFlags & 8) == 0) {
                        if (initialPower != 100) setDrawScale(1.0F);
                        checkArrival();
                    } else if ((typeFlags & 0x4000) == 0) {
                        targetIndex = -1;
                        startApproach();
                    } else {
                        GameWorld2.instance.removeSprite(this);
                    }
                }
                steerHeading();
                break;
            }
            case STATE_CHASE: {
                beginPursuit();
                steerHeading();
                break;
            }
            case STATE_SWING: {
                updateSwing();
                steerHeading();
                break;
            }
            case STATE_PAUSED: {
                updateAnimation();
                return;
            }
        }
        moveWithPhysics(GameWorld.cameraScale);
        commitPosition();
        updateAnimation();
    }
}
