package game.entity;

import app.game2.ColorTrack;
import app.game2.GameScreen;
import app.game2.SoundEffect;
import app.game2.Transform;
import app.level.Instruction;
import app.level.PooledAction;
import app.level.SpriteEffect;
import app.render.AnimationPlayer;
import app.render.ArcLengthCurve;
import app.render.FollowerSprite;
import app.render.Sprite;
import math.Affine2;
import mojo.ByteReader;
import mojo.EventDispatcher;
import mojo.GameApp;
import mojo.PoolNode;
import util.MathUtil;

public abstract class Unit extends Actor {

    /**
     * Sets the follower's scale to fall linearly from 1 at startTick to 0 at startTick + duration,
     * with elapsed clamped to that span. For example, duration 10 and 5 ticks elapsed give 0.5. A
     * zero duration returns false before the division and leaves the scale unchanged. Returns true
     * only once the scale has reached 0 and the follower's effect has not moved.
     */
    public static boolean updateFade(FollowerSprite follower, int currentTick, int startTick, int duration) {
        if (duration == 0) return false;
        int elapsed = currentTick - startTick;
        elapsed = MathUtil.clampInt(elapsed, 0, duration);
        follower.scale = -1.0f * elapsed / duration + 1.0f;
        return follower.scale == 0.0f && !follower.effect.moved;
    }

    @Override
    public void onRemove() {
        EventDispatcher level = GameWorld2.level;
        Stage.liveCount++;
        byte team = this.team;
        Stage.countByKind[team]++;
        byte type = this.collisionLayer;
        Stage.countByTier[type]++;
        long n = this.seed;
        if (n != 0) {
            Stage.emptyList.incrementLong(n, 1);
        }
        level.dispatchEvent(2, this);
    }

    public int elapsed;
    /**
     * Sign of -1 or 1 that updateVelocity multiplies into the sprite's horizontal scale to mirror
     * it.
     */
    public byte facingSign = 1;
    public short variant;
    public short moveRange;
    public Instruction sprite2;
    public EffectSpec attributes;
    public PlayerShip target;
    /**
     * Tick at which tickAmbientSound may next try to play the spawn sound; startTransition also
     * pushes it back.
     */
    public int nextActionTime;
    /**
     * Holds state2 while a hit pause lasts, so restoreState can put it back.
     */
    public int savedState;
    /**
     * State codes used here: 0 after resetFields, 1 during a transition, 2 after it, 6 while
     * paused by a hit, 8 after explode. isImmune, isFinished and canTakeKnockback test state2 as a
     * bit position.
     */
    public int state2;
    public long targetId;
    public long secondaryId;
    public float currentAngle;
    public int invulnerableUntil;
    public int pauseUntil;
    public float targetAngle;
    public float angularSpeed;
    public float speedFactor;
    public float rotationSpeed;
    public float targetRotation;
    public short slowdownTime;
    /**
     * Holds the signed sprite scale from updateVelocity or draw, not a movement speed; fire passes
     * it on to stepMove.
     */
    public float speed;
    public float value;
    public float health;
    /**
     * Bounding box around the position, rebuilt by updateVelocity from the four edge factors and
     * the current scale.
     */
    public short minX;
    public short minY;
    public short maxX;
    public short maxY;
    public short deathEffectId;
    public short bonusPercent;
    public int attributeFlags;
    /**
     * Index into the resistance profile's percentages, chosen in readFrom from the attribute flags
     * and power.
     */
    public short tier;
    public short spawnTypeId;
    public short aggroRange;
    public short strength;
    /**
     * Ambient sound period in ticks; readFrom stores the byte times 24.
     */
    public short attackInterval;
    public short scalePercent;
    public int extraFlags;
    public short leftFactor;
    public short rightFactor;
    public short topFactor;
    public short bottomFactor;
    public short power;
    public short sortOrder;
    public short splashRate;
    public short splashRange;
    public short splashRadius;
    public short healRate;
    public short radiusPercent;
    public short effectChance;
    public short respawnDelay;
    public short delay;
    public short duration;
    public int elapsedTime;
    public short startValue;
    public short endValue;

    /**
     * These defaults stay in place whenever readFrom finds the matching header bit clear, because
     * it only overwrites a field when that bit is set.
     */
    public Unit() {
        this.scalePercent = 100;
        this.sortOrder = -1;
        this.spawnTypeId = -1;
        this.radiusPercent = 100;
        this.effectChance = 100;
        this.healRate = 100;
        this.bonusPercent = 300;
        this.strength = 100;
        this.deathEffectId = -1;
    }

    /**
     * Bullets and enemy ships both get this unit's splash effect at full strength; onLink chooses
     * which of the two is called.
     */
    public void onHitByBullet(WalkingUnit bullet) {
        this.applyAreaDamage(bullet, 1.0f);
    }

    public void onHitByEnemy(PlayerShip ship) {
        this.applyAreaDamage(ship, 1.0f);
    }

    @Override
    public float modifyAmount(Actor source, int force, float baseAmount, int preserveEffects) {
        // The hurt animation with healRate and the hit move animation both play only when the unit
        // is not already paused.
        boolean bl = this.isPaused();
        if (!bl) {
            short healRate = this.healRate;
            if (healRate > 0) {
                this.setAnim(preserveEffects, healRate, false);
            }
        }
        if (this.health <= 0.0f) {
            return 0.0f;
        }
        float amount = baseAmount;
        int elapsed = GameWorld.currentTick - this.tickSince;
        // Inside the slowdown window after tickSince, damage is scaled by the size percent. For
        // example, size 50 halves it. scaleRate applies the same rule.
        if (this.slowdownTime > 0 && elapsed < this.slowdownTime) {
            ResistanceProfile state = GameWorld2.level.stateMachine;
            amount = baseAmount * (state.size / 100.0f);
        }
        float gain = BitmaskGain.combinedGain(force, this.layerMask, amount);
        if (source != null) {
            gain = source.scaleValue(gain, force);
        }
        // While paused by a hit, damage is multiplied by bonusPercent; the default 300 triples it.
        if (this.state2 == 6) {
            gain = gain * (this.bonusPercent / 100.0f);
        }
        // Damage is capped by the remaining health
        float taken = Math.min(this.health, gain);
        // The exact zero test holds because taken equals health whenever the hit is lethal, and a
        // float minus itself is exactly 0. For example, health 5 and gain 8 give taken 5 and
        // health 0, so finishAttack runs and 5 is returned. If finishAttack returns false, the hit
        // animation below still plays.
        if ((this.health -= taken) == 0.0f && this.finishAttack(source, force)) {
            return taken;
        }
        if (!bl && this.effectChance > 0) {
            this.setMoveAnim(718, false, false);
        }
        return taken;
    }

    /**
     * Applies effect 284 to the source that touched this unit, with strength cameraScale ×
     * modifier × splashRate. For example, scale 1, modifier 1 and rate 20 give 20. Nothing happens
     * while this unit is paused, when splashRate is 0, or when the source is immune to 284.
     * Knockback pushes along this unit's own drift and needs splashRadius above 0.
     */
    public final void applyAreaDamage(Actor source, float modifier) {
        if (this.isPaused()) {
            return;
        }
        if (this.splashRate > 0 && !source.isImmune(284)) {
            float pressure = GameWorld.cameraScale * modifier * this.splashRate;
            source.applyEffect(this, 284, pressure, this.splashRange);
            if (this.splashRadius > 0 && source.canTakeKnockback()) {
                source.applyKnockback(this.driftX, this.driftY, this.splashRadius, 0);
            }
        }
    }

    public boolean tryAttack(Actor source, int type) {
        // Collision layers 4 and 13, and attribute bit 0x80, suppress the move animation 95; the
        // animation 219 plays either way.
        boolean enabled = this.collisionLayer == 4 || this.collisionLayer == 13 || (this.attributeFlags & 0x80) != 0;
        if (this.effectChance > 0 && !enabled) {
            this.setMoveAnim(95, true, true);
        }
        this.setAnim(219, 100, true);
        // Always true here, so onHit always goes on to pause the unit unless a subclass overrides
        // this.
        return true;
    }

    /**
     * Returning true makes modifyAmount return straight after a lethal hit, so no hurt animation
     * plays.
     */
    public boolean finishAttack(Actor source, int type) {
        this.resetFields(source, type);
        return true;
    }

    /**
     * Puts the unit back into state 0 with velocity and both speed scales zeroed. If the attribute
     * spec has flag bit 1, speedScale is set to 1 instead. It then reapplies the attribute spec
     * and advances the move. The death effect animation plays if one was read, and the onSpawn
     * hook runs last.
     */
    public void resetFields(Actor source, int type) {
        this.state2 = 0;
        this.elapsed = 0;
        this.flags |= 0x10;
        this.resetVelocity();
        this.speedScale = 0.0f;
        this.rotationSpeed = 0.0f;
        EffectSpec effectSpec = this.attributes;
        if (effectSpec != null) {
            boolean bl = (this.attributes.flags & 1) != 0;
            this.speedScale = bl ? 1.0f : 0.0f;
        }
        this.setDepth(0);
        this.idleSince = -1;
        this.applyAttributes(this.attributes);
        this.advanceMove();
        if (this.deathEffectId != -1) {
            this.setMoveAnim(this.deathEffectId, true, true);
        }
        this.onSpawn();
    }

    public void onSpawn() {
    }

    /**
     * Applies a placement effect on top of the values set by reset: it scales size and health, may
     * override team, starts an invulnerability window, and takes the two group ids that onKilled
     * and releaseSecondaryEffect run.
     */
    @Override
    public void onAttach(Object world, SpriteEffect effect, Affine2 matrix) {
        super.onAttach(world, effect, matrix);
        if (effect != null) {
            // Rounded percent of a percent: scalePercent 90 with alphaStart 33 gives (2970 + 50) /
            // 100 = 30.
            this.scalePercent = (short)((this.scalePercent * effect.alphaStart + 50) / 100);
            float floatValue = this.value;
            // value and health are both rescaled by alphaEnd percent, so the unit starts at full
            // health.
            this.health = this.value = floatValue * effect.alphaEnd / 100.0f;
            if (effect.frameCount != 0) {
                this.team = (byte)effect.frameCount;
            }
            this.invulnerableUntil = GameWorld.currentTick + effect.speedY;
            int directionSeed = effect.colorA;
            // A zero direction picks a random facing of -1 or 1
            this.facingSign = (byte)(directionSeed == 0 ? (1 & MathUtil.randomInt(1)) * 2 - 1 : directionSeed);
            this.targetId = effect.keyHash;
            this.secondaryId = effect.endTime;
        }
        // Runs after scalePercent and facingSign are final, so the sprite scale and bounds match
        // them.
        this.updateVelocity(1.0f);
        if (this.spawnTypeId != -1) {
            int interval = GameWorld.currentTick;
            int spawnInterval = Stage.lastUsedByTier[this.collisionLayer];
            SoundEffect sound = (SoundEffect)PoolNode.pool[this.spawnTypeId];
            int delta = GameApp.sdkLevel - sound.lastPlayTime;
            // When this condition passes, the spawn sound plays now and the next ambient attempt
            // is set to 80 to 120 percent of attackInterval later. For example, an interval of 240
            // gives 192 to 288 ticks. Otherwise nextActionTime keeps the value reset gave it.
            if (interval - delta <= spawnInterval || delta >= 3600) {
                this.nextActionTime = MathUtil.randomRange(this.attackInterval * 80 / 100, this.attackInterval * 120 / 100) + interval;
                GameWorld2.playSound(this.positionX, this.positionY, this.spawnTypeId);
            }
        }
    }

    /**
     * Called by updatePause when the pause ends. A saved state of 6 is only left by the 0x80
     * branch of onHit, where state2 was never changed, so it is skipped.
     */
    public void restoreState() {
        this.advanceMove();
        this.stopAnim();
        if (this.savedState != 6) {
            this.state2 = this.savedState;
        }
    }

    /**
     * Pauses the unit for `type` ticks by setting flag 0x1000, and enters state 6 so that
     * modifyAmount applies bonusPercent.
     */
    @Override
    public void onHit(Actor source, int type) {
        if (!this.tryAttack(source, type)) {
            return;
        }
        this.flags |= 0x1000;
        this.pauseUntil = GameWorld.currentTick + type;
        this.savedState = this.state2;
        this.state2 = 6;
        // With attribute bit 0x80 the swap is undone: state2 keeps its value and the unit never
        // gets the state 6 damage bonus, although it is still paused.
        if ((this.attributeFlags & 0x80) != 0) {
            this.state2 = this.savedState;
            this.savedState = 6;
        }
    }

    /**
     * Runs the instruction group keyed by targetId and then sprite2, both with the sprite's
     * current matrix. Flag 0x80 guards the rest: removal, the kill tallies and the score are done
     * once even if this is called again. stop sets the same flag, so a unit stopped earlier is
     * never tallied here.
     */
    public void onKilled() {
        Sprite sprite = this.sprite;
        if (this.targetId != 0L) {
            Affine2 totalMatrix = sprite.getMatrix();
            Object found = Stage.nodeMap.get(this.targetId);
            if (found != null) {
                NodeGroup track = (NodeGroup)found;
                Instruction.runAll(track.children, track, totalMatrix, false, 2);
            }
        }
        Affine2 totalMatrix = sprite.getMatrix();
        Instruction.runOne(this.sprite2, this, totalMatrix);
        if ((this.flags & 0x80) != 0) {
            return;
        }
        this.flags |= 0x80;
        GameWorld2.level.removeEntity(this);
        byte typeIndex = this.collisionLayer;
        byte team = this.team;
        Stage.groupCounts[team]++;
        Stage.tierTotals[typeIndex]++;
        if (this.seed != 0L) {
            Stage.keyCounts.incrementLong(this.seed, 1);
        }
        if ((this.attributeFlags & 0x100) != 0) {
            GameWorld2.instance.addToCounter(GameWorld2.secondaryStat, 1);
        }
        // Score is the value truncated to an int, times 10 for collision layer 19. For example,
        // value 12.7 on layer 19 scores 120.
        int value = (int) this.value;
        int score = typeIndex == 19 ? value * 10 : value;
        GameWorld2.instance.addToCounter(GameWorld2.primaryStat, score);
    }

    /**
     * Runs the group keyed by secondaryId with the sprite's matrix, unless flag 0x100 is set or no
     * id was assigned.
     */
    public final void releaseSecondaryEffect() {
        if ((this.flags & 0x100) != 0) {
            return;
        }
        if (this.secondaryId != 0L) {
            Affine2 totalMatrix = this.sprite.getMatrix();
            Object found = Stage.nodeMap.get(this.secondaryId);
            if (found != null) {
                NodeGroup track = (NodeGroup)found;
                Instruction.runAll(track.children, track, totalMatrix, false, 2);
            }
        }
    }

    /**
     * Kills the unit, marks it state 8 and removes its sprite; it always reports true.
     */
    public boolean explode() {
        this.onKilled();
        this.state2 = 8;
        GameWorld2.instance.removeSprite(this);
        return true;
    }

    public void onSpawnFinished() {
    }

    public void applyAttributes(EffectSpec spec) {
        EffectSpec.spawnWithScale(spec, this, this.sprite, 0.0f, 0.0f, true);
    }

    public void onActivate() {
    }

    @Override
    public final boolean isImmune(int type) {
        // 1 << state2 & 0x80 is nonzero only for state 7.
        if ((1 << this.state2 & 0x80) != 0) {
            return true;
        }
        if (GameWorld.currentTick < this.invulnerableUntil) {
            return true;
        }
        // Bit 0x10000 is set by readFrom from header bit 0 and grants immunity only to effect 284,
        // the splash effect that applyAreaDamage applies.
        return (this.extraFlags & 0x10000) != 0 && type == 284;
    }

    @Override
    public final boolean isPaused() {
        return (this.flags & 0x1000) != 0;
    }

    /**
     * Returns true while the hit pause lasts. At pauseUntil it clears flag 0x1000 (-4097 is every
     * bit but 0x1000), restores the saved state and returns false.
     */
    public boolean updatePause() {
        if (GameWorld.currentTick >= this.pauseUntil) {
            this.flags &= -4097;
            this.restoreState();
            return false;
        }
        return true;
    }

    @Override
    public final boolean isFinished() {
        // 0xA1 covers states 0, 5 and 7; any other state counts once the invulnerability window
        // has passed.
        return (1 << this.state2 & 0xA1) == 0 && GameWorld.currentTick >= this.invulnerableUntil;
    }

    @Override
    public boolean canTakeKnockback() {
        // State 7 never takes knockback; during a transition (state 1) knockback waits until
        // invulnerability ends.
        return (1 << this.state2 & 0x80) == 0 & (this.state2 != 1 || GameWorld.currentTick >= this.invulnerableUntil);
    }

    @Override
    public boolean isStopped() {
        return this.health == 0.0f;
    }

    public void onFire() {
    }

    /**
     * Keeps the cached ship while it is alive and searches again otherwise; with no active players
     * it caches null.
     */
    public final PlayerShip getCachedTarget() {
        PlayerShip ship;
        boolean bl = this.target == null || !this.target.isAlive();
        this.target = ship = bl ? this.findNearestTarget() : this.target;
        return ship;
    }

    /**
     * Compares squared distances, so no square root is needed, and only the first two active
     * players are considered. Ties go to the second. For example, a unit at (0,0) with ships at
     * (3,4) and (0,6) compares 25 with 36 and picks the first.
     */
    public PlayerShip findNearestTarget() {
        GameWorld2 world = GameWorld2.instance;
        float ux = this.positionX;
        float uy = this.positionY;
        int count = world.activePlayerCount;
        if (count == 0) {
            return null;
        }
        PlayerShip[] ships = world.activePlayers;
        if (count == 1) {
            return ships[0];
        }
        PlayerShip a = ships[0];
        PlayerShip b = ships[1];
        float dxA = ux - a.positionX;
        float dyA = uy - a.positionY;
        float dxB = ux - b.positionX;
        float dyB = uy - b.positionY;
        if (dyA * dyA + dxA * dxA < dyB * dyB + dxB * dxB) {
            return a;
        }
        return b;
    }

    /**
     * Reads the current heading from the sprite's cos and sin multiplied by phase, then turns
     * toward the target by at most maxAngleSpeed × cameraScale. For example, heading 0, target π/2
     * and a limit of 0.1 give a new heading of 0.1. The unit direction goes to anchor, direction ×
     * speed goes to drift, and the matrix is written back with phase reapplied.
     */
    public final float turnTowards(float speed, float maxAngleSpeed, float tx, float ty) {
        Sprite curMatrix = this.sprite;
        float rotation = this.phase;
        float cx = curMatrix.cos * rotation;
        float cy = curMatrix.sin * rotation;
        float dx = tx - this.positionX;
        float targetHeading = (float)Math.atan2(ty - this.positionY, dx);
        float currentAngle = (float)Math.atan2(cy, cx);
        float maxTurn = maxAngleSpeed * GameWorld.cameraScale;
        float diff = MathUtil.angleDiff(currentAngle, targetHeading);
        double heading = MathUtil.clampFloat(diff, -maxTurn, maxTurn) + currentAngle;
        float cosA = (float)Math.cos(heading);
        float sinA = (float)Math.sin(heading);
        this.anchorX = cosA;
        this.anchorY = sinA;
        this.driftX = cosA * speed;
        this.driftY = speed * sinA;
        curMatrix.cos = cosA * rotation;
        curMatrix.sin = rotation * sinA;
        // Returns the full, unclamped angle still to turn
        return diff;
    }

    public final void updateVelocity(float mult) {
        // Signed scale is phase × facingSign × scalePercent × mult / 100. For example, 1 × -1 ×
        // 150 × 1 / 100 = -1.5, which mirrors the sprite horizontally while scaleY stays 1.5.
        float sy = this.phase * this.facingSign * this.scalePercent * mult / 100.0f;
        this.speed = sy;
        float scaleY = Math.abs(sy);
        Sprite curMatrix = this.sprite;
        curMatrix.scaleX = sy;
        curMatrix.scaleY = scaleY;
        // The horizontal factors are multiplied by the signed scale, so left and right can swap;
        // min and max reorder them. For example, factors -10 and 20 at scale -1.5 give 15 and -30,
        // so minX is -30 and maxX is 15. The vertical factors use the absolute scale, so their
        // order holds.
        float left = this.leftFactor * sy;
        float right = sy * this.rightFactor;
        float top = this.topFactor * scaleY;
        float bottom = scaleY * this.bottomFactor;
        this.minX = (short)Math.floor(Math.min(left, right));
        this.maxX = (short)Math.ceil(Math.max(left, right));
        this.minY = (short)Math.floor(top);
        this.maxY = (short)Math.ceil(bottom);
    }

    /**
     * Returns false and stops drifting once within 0.1 units (squared distance below 0.01). With a
     * near-zero cameraScale it returns true and leaves drift unchanged, avoiding a division by it.
     * Otherwise the step is capped at dist / cameraScale. For example, distance 6, cameraScale 2
     * and speed 5 give a step of 3.
     */
    public final boolean moveTowards(float tx, float ty, float speed) {
        float dx = tx - this.positionX;
        float dy = ty - this.positionY;
        float distSq = dy * dy + dx * dx;
        if (distSq < 0.01f) {
            this.driftX = 0.0f;
            this.driftY = 0.0f;
            return false;
        }
        if (GameWorld.cameraScale < 1.0E-4f) {
            return true;
        }
        float dist = (float) Math.sqrt(distSq);
        float move = Math.min(speed, dist / GameWorld.cameraScale);
        this.anchorX = dx / dist;
        this.anchorY = dy / dist;
        this.driftX = this.anchorX * move;
        this.driftY = move * this.anchorY;
        return true;
    }

    public final void fire(int n) {
        this.stepMove(this.speed, (float)this.effectChance / 100.0f, n);
    }

    /**
     * Computes a start value f2 and an end value f3 from the effect's palette and colour values
     * times n. Only f2 gets the 1.5 multiplier, and only with more than one player and without
     * attribute 0x10. The angle jumps to f2 at once and, if f3 differs, eases to f3 over round(f4
     * × 720) ticks. For example, f2 1, f3 2, maxX 3 and paletteC 50 give f4 = 3 × 0.5 × 2 / 3 = 1,
     * so 720 ticks.
     */
    public final void configureWeapon(SpriteEffect effect, ArcLengthCurve arcLengthCurve, int n) {
        Actor.drawFrame(arcLengthCurve, effect.parentId, (effect.flags & 2) != 0);
        float f = 1.0f;
        if (GameWorld2.instance.playerCount > 1 && (this.attributeFlags & 0x10) == 0) {
            f *= 1.5f;
        }
        float f2 = effect.paletteA * effect.colorR / 10000.0f * (float)n * f;
        float f3 = effect.colorR * effect.paletteB / 10000.0f * (float)n;
        float f4 = arcLengthCurve.maxX * effect.paletteC / 100.0f * 2.0f / (f2 + f3);
        this.setTargetAngle(f2, 0);
        if (f3 != f2) {
            this.setTargetAngle(f3, Math.round(f4 * 720.0f));
        }
    }

    /**
     * The first parameter is the transition length in ticks. It also delays the next ambient sound
     * and, when bl2 is set, extends invulnerability to at least the end of the transition. The
     * scale values are percents that updateTransition interpolates.
     */
    public final void startTransition(int nextActionTime, int n, int n2, int n3, boolean bl, boolean bl2) {
        this.state2 = 1;
        this.startValue = (short)n;
        this.endValue = (short)n2;
        this.delay = (short)n3;
        this.duration = (short)nextActionTime;
        this.elapsedTime = 0;
        this.nextActionTime += nextActionTime;
        this.forceScale = 0.0f;
        this.speedScale = bl ? 1.0f : 0.0f;
        if (bl2) {
            this.invulnerableUntil = Math.max(this.invulnerableUntil, GameWorld.currentTick + nextActionTime);
        }
    }

    /**
     * Advances the state 1 transition by scrollTick. A zero duration finishes on the first call.
     */
    public final void updateTransition(short[] lightLevels) {
        AnimationPlayer spr = this.sprite;
        if (!spr.isPlaying()) {
            this.setTintFromArray(lightLevels);
        }
        this.elapsedTime += GameWorld.scrollTick;
        if (this.elapsedTime < this.duration) {
            int light = androidx.activity.f_2.b(this.elapsedTime, 255, this.duration, 0);
            float startF = this.startValue;
            // Linear scale percent: start 50, end 100 and 10 of 40 ticks give 62.5, passed on as
            // 0.625.
            this.updateVelocity(((this.endValue - startF) * this.elapsedTime / this.duration + startF) / 100.0f);
            // Opaque grey tint fading with the transition
            spr.color = light << 16 | 0xff000000 | light << 8 | light;
            return;
        }
        // At the end the force scale is restored as reset computes it, motion and knockback are
        // cleared, and rotation eases to delay / 100 over 1440 ticks. The scale is set to
        // endValue, the tint goes back to -1 (opaque white), and the unit enters state 2 before
        // the hook runs.
        GameWorld2 world = GameWorld2.instance;
        float scale = this.radiusPercent / 100.0f;
        int unitCount = world.playerCount;
        this.forceScale = unitCount > 1 ? scale * 0.5f : scale;
        this.velocityX = 0.0f;
        this.velocityY = 0.0f;
        this.knockbackUntil = 0;
        float f = (float)this.delay / 100.0f;
        this.setTargetRotation(f, 1440);
        this.updateVelocity((float)this.endValue / 100.0f);
        spr.color = -1;
        this.state2 = 2;
        this.onSpawnFinished();
    }

    /**
     * Explodes once elapsed is strictly greater than respawnDelay, which readFrom defaults to 24.
     */
    public final void tickRespawn() {
        this.elapsed += GameWorld.scrollTick;
        if (this.elapsed <= this.respawnDelay) {
            return;
        }
        this.explode();
    }

    /**
     * When the due tick passes, the next attempt is rescheduled first, so a failed chance roll or
     * an off-screen unit still waits a full period. The chance uses aggroRange, and isInside(200)
     * must pass before the sound plays.
     */
    public final void tickAmbientSound() {
        if (this.spawnTypeId == -1) {
            return;
        }
        int interval = GameWorld.currentTick;
        if (interval < this.nextActionTime) {
            return;
        }
        this.nextActionTime = MathUtil.randomRange(this.attackInterval * 80 / 100, this.attackInterval * 120 / 100) + interval;
        if (!MathUtil.rollChance(this.aggroRange)) {
            return;
        }
        if (!this.isInside(200.0f)) {
            return;
        }
        GameWorld2.playSound(this.positionX, this.positionY, this.spawnTypeId);
    }

    /**
     * Moves currentAngle toward targetAngle × speedFactor by at most cameraScale × angularSpeed
     * per call.
     */
    public final void smoothAngle() {
        float maxStep = GameWorld.cameraScale * this.angularSpeed;
        float target = this.targetAngle * this.speedFactor;
        float delta = MathUtil.clampFloat(target - this.currentAngle, -maxStep, maxStep);
        this.currentAngle = delta + this.currentAngle;
    }

    /**
     * Same rate-limited step for speedScale toward targetRotation, using rotationSpeed.
     */
    public final void smoothRotation() {
        float n = GameWorld.cameraScale * this.rotationSpeed;
        float f = MathUtil.clampFloat(this.targetRotation - this.speedScale, -n, n);
        this.speedScale += f;
    }

    /**
     * A dead unit (health 0) accepts any action; action type 59 triggers onActivate; anything else
     * is refused.
     */
    @Override
    public boolean canInteract(Object world, Affine2 matrix, PooledAction action) {
        if (this.isStopped()) {
            return true;
        }
        if (action.type == 59) {
            this.onActivate();
            return true;
        }
        return false;
    }

    /**
     * With ticks of 0 or less the angle snaps, and the 1e6 rate keeps smoothAngle from limiting
     * it. Otherwise the rate is the gap × 720 / ticks; for example, a gap of 2 over 1440 ticks
     * gives 1.
     */
    public final void setTargetAngle(float angle, int ticks) {
        this.targetAngle = angle;
        float speed = 1000000.0f;
        if (ticks > 0) {
            float diff = Math.abs(angle - this.currentAngle);
            speed = diff * 720.0f / ticks;
        } else {
            this.currentAngle = angle;
        }
        this.angularSpeed = speed;
    }

    /**
     * Snapping leaves the rate at 0, which is harmless because speedScale already equals the
     * target.
     */
    public final void setTargetRotation(float target, int n) {
        this.targetRotation = target;
        float diff = 0.0f;
        if (n > 0) {
            diff = Math.abs(target - this.speedScale);
            diff = diff * 720.0f / n;
        } else {
            this.speedScale = target;
        }
        this.rotationSpeed = diff;
    }

    /**
     * Copies the configuration that readFrom loads, not runtime state such as health, state2 or
     * the group ids. sprite2 and attributes are shared by reference.
     */
    public final void copyFrom(Unit other) {
        this.seed = other.seed;
        this.extraFlags = other.extraFlags;
        this.attributeFlags = other.attributeFlags;
        this.scalePercent = other.scalePercent;
        this.leftFactor = other.leftFactor;
        this.rightFactor = other.rightFactor;
        this.topFactor = other.topFactor;
        this.bottomFactor = other.bottomFactor;
        this.phase = other.phase;
        this.power = other.power;
        this.variant = other.variant;
        this.moveRange = other.moveRange;
        this.sortOrder = other.sortOrder;
        this.splashRate = other.splashRate;
        this.splashRange = other.splashRange;
        this.splashRadius = other.splashRadius;
        this.spawnTypeId = other.spawnTypeId;
        this.aggroRange = other.aggroRange;
        this.attackInterval = other.attackInterval;
        this.radiusPercent = other.radiusPercent;
        this.effectChance = other.effectChance;
        this.healRate = other.healRate;
        this.bonusPercent = other.bonusPercent;
        this.strength = other.strength;
        this.respawnDelay = other.respawnDelay;
        this.deathEffectId = other.deathEffectId;
        this.sprite2 = other.sprite2;
        this.attributes = other.attributes;
        this.tier = other.tier;
        this.copyActorFrom(other);
    }

    @Override
    public final float getWeight() {
        return this.health;
    }

    /**
     * Uses the same 0x80 guard as onKilled, so the unit is removed at most once.
     */
    @Override
    public void stop() {
        if ((this.flags & 0x80) != 0) {
            return;
        }
        this.flags |= 0x80;
        GameWorld2.level.removeEntity(this);
    }

    /**
     * The name's hash registers this unit in GameScreen.longMap and becomes its seed, which keys
     * the tallies in onRemove and onKilled. Thirteen header bits each gate one optional field, in
     * a fixed order that must match the stream.
     */
    @Override
    public void readFrom(ByteReader reader) {
        String name = reader.readAsciiString();
        long id = MathUtil.hashString(name);
        GameScreen.longMap.put(id, this);
        this.seed = id;
        // Header bits tell which optional fields follow
        int flags = reader.readBits(13) << 1 >> 1;
        // -(flags & 1) is all ones when bit 0 is set, so this sets 0x10000, the splash immunity
        // bit tested by isImmune.
        this.extraFlags |= 0 | -(flags & 1) & 0x10000;
        this.attributeFlags = (short) reader.readBitSet();
        // Each shift moves the next header bit to position 0 before it is tested.
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.scalePercent = (short) reader.readShort();
        }
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.leftFactor = (short) reader.readShort();
            this.rightFactor = (short) reader.readShort();
            this.topFactor = (short) reader.readShort();
            this.bottomFactor = (short) reader.readShort();
        }
        int n = reader.readByte();
        // A byte of 0 gives phase -1 and 1 gives 1.
        this.phase = (byte)(n * 2 - 1);
        this.power = (short) reader.readShort();
        this.moveRange = (short) reader.readShort();
        this.tier = 0;
        // Tier 3 for attribute bit 64, otherwise tier 2 from power 125 and tier 1 from power 55;
        // for example, power 60 gives tier 1.
        if ((this.attributeFlags & 64) != 0) {
            this.tier = 3;
        } else if (this.power >= 125) {
            this.tier = 2;
        } else if (this.power >= 55) {
            this.tier = 1;
        }
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.radiusPercent = (short) reader.readShort();
        }
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.effectChance = (short) reader.readUnsignedByte();
        }
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.healRate = (short) reader.readUnsignedByte();
        }
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.strength = (short) reader.readUnsignedByte();
        }
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.sortOrder = (short) reader.readShort();
        }
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.splashRate = (short) reader.readShort();
            this.splashRange = (short) reader.readShort();
            this.splashRadius = (short) reader.readShort();
        }
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.spawnTypeId = (short) reader.readShort();
            this.aggroRange = (short) reader.readByte();
            int n2 = reader.readUnsignedByte();
            // Stored in ticks as the byte × 24; for example, 10 becomes 240.
            this.attackInterval = (short)(n2 * 720 / 30);
        }
        flags >>= 1;
        // Without its header bit the respawn delay is 24, the same as a byte of 1.
        int n2 = 24;
        if ((flags & 1) != 0) {
            int n3 = reader.readUnsignedByte();
            n2 = n3 * 720 / 30;
        }
        this.respawnDelay = (short)n2;
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.deathEffectId = (short) reader.readShort();
        }
        flags >>= 1;
        if ((flags & 1) != 0) {
            this.sprite2 = Instruction.readInstruction(reader);
        }
        this.attributes = EffectSpec.fromStream(reader);
    }

    /**
     * Target flag bit 1 means an enemy ship and bit 8 a bullet; if both are set, only the ship
     * handler runs.
     */
    @Override
    public final void onLink(GameObject target) {
        int flags = target.getLowHalf();
        if ((flags & 1) != 0) {
            this.onHitByEnemy((PlayerShip)target);
            return;
        }
        if ((flags & 8) != 0) {
            this.onHitByBullet((WalkingUnit)target);
        }
    }

    @Override
    public final void onActiveChanged(boolean bl) {
        // Sets 0x2000 whichever way activity changed.
        this.flags |= 0x2000;
    }

    @Override
    public final float scaleRate(float f) {
        int n = GameWorld.currentTick - this.tickSince;
        // The window starts at tickSince: slowdownTime 20 and tickSince 100 scale ticks 100 to
        // 119.
        if (this.slowdownTime > 0 && n < this.slowdownTime) {
            ResistanceProfile state = GameWorld2.level.stateMachine;
            return f * (state.size / 100.0f);
        }
        return f;
    }

    @Override
    public final PoolNode requireChild() {
        // Wraps this unit in a newly acquired pool node.
        PoolNode acquired = acquire();
        acquired.append(this);
        return acquired;
    }

    @Override
    public void draw(ColorTrack colorTrack) {
        super.draw(colorTrack);
        // The track's name hash becomes the group onKilled runs, and a nonzero start frame
        // overrides the team.
        this.targetId = colorTrack.nameHash;
        if (colorTrack.startFrame != 0) {
            this.team = (byte)colorTrack.startFrame;
        }
        Transform transform = colorTrack.transform;
        float scaleX = transform.scaleX;
        // Facing combines the sign of the track's scaleX with phase. The matrix is set directly,
        // so minX to maxY are not rebuilt here.
        this.facingSign = (byte)(scaleX > 0.0f ? (int)this.phase : -this.phase);
        this.speed = scaleX;
        float cos = transform.cosAngle;
        float sin = transform.sinAngle;
        float scaleY = transform.scaleY;
        this.sprite.setMatrix(cos, sin, scaleX, scaleY);
    }

    @Override
    public void reset() {
        super.reset();
        this.flags = 0;
        this.angularSpeed = 0.0f;
        this.facingSign = 1;
        this.speedFactor = 1.0f;
        this.rotationSpeed = 0.0f;
        int interval = GameWorld.currentTick;
        // The first ambient sound comes sooner than later ones, at 10 to 50 percent of
        // attackInterval from now.
        this.nextActionTime = MathUtil.randomRange(this.attackInterval * 10 / 100, this.attackInterval * 50 / 100) + interval;
        ResistanceProfile fsm = GameWorld2.level.stateMachine;
        int n = fsm.percentages[this.tier];
        int n2 = (this.attributeFlags & 0x10) != 0 ? 100 : n;
        float n3 = n2;
        // Base value and health are power × the tier's percentage, or × 100 percent with attribute
        // 0x10. For example, power 60 at a tier percentage of 150 gives 90.
        float f = (float)this.power * n3 / 100.0f;
        this.value = f;
        // For example, duration 40 with strength 50 gives a 20-tick slowdown window.
        this.slowdownTime = (short)(fsm.duration * this.strength / 100);
        this.health = f;
        // -1 means no invulnerability until onAttach or startTransition sets a window.
        this.invulnerableUntil = -1;
        this.targetId = 0L;
        this.secondaryId = 0L;
        this.target = null;
        GameWorld2 world = GameWorld2.instance;
        float scale = this.radiusPercent / 100.0f;
        int unitCount = world.playerCount;
        // radiusPercent as a fraction, halved with more than one player; updateTransition repeats
        // this rule.
        this.forceScale = unitCount > 1 ? scale * 0.5f : scale;
        if (world.isFinished()) {
            this.flags |= 0x2000;
        }
        this.moveAnimId = -1;
        this.moveEnd = -1;
        this.setHidden(true);
        this.setPacked(32, 9);
        if ((this.attributeFlags & 0x10) != 0) {
            this.setPacked(4, 0);
        }
    }

}
