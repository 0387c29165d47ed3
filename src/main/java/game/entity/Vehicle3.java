package game.entity;

import app.game2.GameUtils;
import app.level.Instruction;
import app.render.AnimationPlayer;
import app.render.FollowerSprite;
import app.render.Sprite;
import math.Path;
import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

/**
 * Projectile that moves under acceleration, drift and thrust, can bounce off the
 * level and off targets, and may trigger an explosion when it hits or expires.
 */
public class Vehicle3 extends ResettableEntity {
    /**
     * Shared instance that requireChild passes to PoolNode.obtainFrom along with this one.
     */
    public static final Vehicle3 PROTOTYPE = new Vehicle3();

    /** Behaviour bits taken from the definition. */
    public short flags;
    /**
     * Read as an unsigned byte and scaled by the sprite's scaleY; it gives the sideways half-width
     * of the shape in createShape and the padding in onDispose, and zero selects the axis-aligned
     * shape.
     */
    public short speed;
    /**
     * Distance from the position to the tip along the heading, scaled by scaleY; also added into
     * extent.
     */
    public short rangeA;
    /**
     * Distance from the previous position back to the tail, against the heading, scaled by scaleY;
     * also added into extent.
     */
    public short rangeB;
    /** Initial energy; the projectile is used up when the energy reaches zero. */
    public short turnRate;
    /**
     * Copied into forceScale as a fraction in canRegister, so 150 becomes 1.5.
     */
    public short maxShield;
    /** Remaining bounces. */
    public short burstCount;
    /**
     * Passed to setTint after each bounce off the level.
     */
    public short target = -1;
    /** Minimum number of ticks between two hits. */
    public short range = 120;
    /** Speed kept after a bounce, in percent. */
    public short homingPct = 100;
    /**
     * Base continuous damage per contact, multiplied by speedScale5 and the state's screen scale
     * in onLink.
     */
    public short fireDelay;
    /**
     * Budget for continuous damage; onLink subtracts dealt / speedScale5 and clears flag 0x40 once
     * it reaches zero or below.
     */
    public float fuel;
    /** Knockback applied to targets hit by continuous damage. */
    public short trailRate;
    /**
     * Handed to the sprite's setFrameTiming in canRegister.
     */
    public short launchDelay;
    /**
     * -1 means no attached effect; a value read from the stream also sets flag 0x02.
     */
    public short effectId = -1;
    /**
     * Added to the x velocity every step, scaled per state; together with angularVel it makes
     * integratePosition re-aim the heading.
     */
    public short accelX;
    /**
     * Added to the y velocity every step; when positive it caps the bounce speed and lengthens the
     * delays set in canRegister.
     */
    public short angularVel;
    /**
     * Half-width of the random spread added to angularVel in canRegister.
     */
    public short angularAccel;
    /**
     * Extra speed along the heading while ageTicks lies in [thrustStart, thrustEnd).
     */
    public short thrustBoost;
    public short thrustStart;
    public short thrustEnd;

    /**
     * Run at the sprite matrix when the projectile dies on impact (renderAt).
     */
    public Instruction bodyAnim;
    /**
     * Drawn on impact, on each target bounce and as the repeating continuous-damage effect.
     */
    public EffectSpec deathSprite;
    /**
     * Run at the sprite matrix when the lifetime runs out.
     */
    public Instruction smokeAnim;
    /**
     * Drawn when the lifetime runs out or the energy reaches zero.
     */
    public EffectSpec explodeSprite;

    /**
     * Hit data handed to tryHit and, for continuous damage, its offsetX and linkId to applyEffect.
     */
    public final RecordBlock weapon = new RecordBlock();
    /**
     * Explosion data, read only when the stream sets flag 0x20; passed to Explosion.explodeAt.
     */
    public final HitboxData trail = new HitboxData();

    /**
     * Grows by the per-state dt in onAdded before tick runs, so every age check in tick sees the
     * updated value.
     */
    public int ageTicks;
    /**
     * Age of the last bounce off a target; starts at -range so the very first hit passes the
     * cooldown (0 - (-120) = 120 ≥ 120).
     */
    public int lastFireTick;
    /**
     * Earliest age at which the continuous-damage effect may be drawn again; -1 lets the first one
     * through.
     */
    public int lastSmokeTick;
    /** Damage multiplier, scaled when the projectile is pushed. */
    public float speedScale5;
    /**
     * Starts at turnRate; modifyAmount never lets it drop below zero, which keeps the exact == 0
     * checks sound.
     */
    public float energy;
    /**
     * Attached effect created by spawnEffect; dropped when it has no expiry, on stop and on
     * removal.
     */
    public Effect effect;

    @Override
    public void onRemove() {
        // The old reference is dropped first; a fresh effect is spawned only when the definition
        // names one.
        this.effect = null;
        if (this.effectId != -1) {
            this.spawnEffect();
        }
    }

    @Override
    public final void onAdded() {
        // Step length comes from the per-state table, so projectiles in different states age at
        // different rates.
        int dt = GameWorld2.screenPixels[this.state];
        this.ageTicks += dt;
        this.tick(dt);
    }

    @Override
    public final Path createShape() {
        // The sprite's cos and sin are the unit heading; the shape spans from the tail (previous
        // position, then rangeB further back) to the tip rangeA ahead.
        Sprite sp = this.sprite;
        float rot = sp.cos;
        float cosv = sp.sin;
        float ss = sp.scaleY;
        float width = this.speed * ss;
        float ra = this.rangeA * ss;
        float rb = ss * this.rangeB;
        Path bc = this.boundsCache;
        // Without width the shape is the plain rectangle between the tail and tip points.
        if (this.speed == 0) {
            bc.setRect(
                this.positionX - this.deltaX - rot * rb,
                this.positionY - this.deltaY - rb * cosv,
                ra * rot + this.positionX,
                ra * cosv + this.positionY
            );
        } else {
            // Length covers the scaled lastX plus both ranges, matching extent; the start corner
            // is shifted one width sideways along (sin, -cos), so width * 2 spans both sides of
            // the path.
            float halfLen = this.lastX * GameWorld2.screenScale[this.state] + (ra + rb);
            bc.setOrientedRect(
                this.positionX - this.deltaX - rb * rot - (-cosv) * width,
                this.positionY - this.deltaY - rb * cosv - width * rot,
                rot, cosv, halfLen, width * 2f
            );
        }
        return bc;
    }

    @Override
    public final void commitPosition() {
        float px = this.positionX;
        float py = this.positionY;
        AnimationPlayer sp = this.sprite;
        sp.x = px;
        sp.y = py;
        sp.syncPosition();
        Effect e = this.effect;
        // An effect without expiry is only forgotten here, not removed from the world.
        if (e != null) {
            if (e.hasExpiry()) {
                this.syncEffectPosition();
            } else {
                this.effect = null;
            }
        }
        // Layer bit 4 asks for the bounds to be rebuilt after each move.
        if ((this.layerFlags & 4) != 0) {
            this.onDispose();
        }
    }

    @Override
    public final void onDispose() {
        // Sets bounds to the box around the tail-to-tip segment padded by speed on every side,
        // e.g. heading (1,0), scale 1, rangeA 10, rangeB 5, position (100,0), delta (4,0), speed 3
        // gives x 88..113 and y -3..3.
        Sprite sp = this.sprite;
        float rot = sp.cos;
        float cosv = sp.sin;
        float ss = sp.scaleY;
        float pad = this.speed * ss;
        float ra = this.rangeA * ss;
        float rb = ss * this.rangeB;
        float px = this.positionX;
        float tipX = ra * rot + px;
        float py = this.positionY;
        float tipY = ra * cosv + py;
        float tailX = px - this.deltaX - rot * rb;
        float tailY = py - this.deltaY - rb * cosv;
        this.setBounds(Math.min(tailX, tipX) - pad, Math.min(tailY, tipY) - pad,
                Math.max(tailX, tipX) + pad, Math.max(tailY, tipY) + pad);
    }

    /** Mirrors the projectile's position and velocity onto the attached effect. */
    public void syncEffectPosition() {
        Effect e = this.effect;
        e.offsetX = this.positionX;
        e.offsetY = this.positionY;
        FollowerSprite p = e.particleSprite;
        p.speedScale = this.velocityX;
        p.originY = this.velocityY;
    }

    public void spawnEffect() {
        // Owner type and transform are set before the effect joins the world, so its first frame
        // already has the heading.
        this.effect = Effect.obtain(this.effectId,
            this.positionX, this.positionY, 1.0f, 1.0f, 0xA00A, 0);
        this.effect.ownerType = (byte) this.state;
        this.syncEffectTransform();
        GameWorld gw = GameWorld2.instance;
        gw.addSprite(this.effect);
    }

    public void syncEffectTransform() {
        // Copies heading and velocity to the particle sprite, then calls configure(-1, 96, true).
        FollowerSprite p = this.effect.particleSprite;
        p.cos = this.dirX;
        p.sin = this.dirY;
        p.speedScale = this.velocityX;
        p.originY = this.velocityY;
        p.configure(-1, 96, true);
    }

    @Override
    public final float modifyAmount(Actor source, int damageType, float amount, int seed) {
        // Incoming damage passes through combinedGain with the layer mask, then is capped by the
        // remaining energy, e.g. energy 30 and gain 50 deal 30, empty the energy, draw
        // explodeSprite, remove the projectile and return 30.
        this.setAnim(seed, 100, false);
        float eff = BitmaskGain.combinedGain(damageType, this.layerMask, amount);
        float dmg = Math.min(this.energy, eff);
        this.energy -= dmg;
        if (this.energy == 0f) {
            this.drawOverlay(this.explodeSprite);
            GameWorld2.instance.removeSprite(this);
        }
        return dmg;
    }

    /** Applies acceleration, thrust and drift to the velocity, then moves the projectile. */
    public final void integratePosition() {
        // The camera term enters x only, so the projectile is carried along with the camera's
        // horizontal step.
        float scale = GameWorld2.screenScale[this.state];
        float extentScreenX = this.speedScale * GameWorld2.cameraStepX;
        float vx = this.velocityX + this.accelX * scale;
        float vy = this.velocityY + this.angularVel * scale;
        // Both comparisons are always evaluated; with thrustStart 24 and thrustEnd 48 the boost
        // applies on ages 24 to 47.
        if (this.ageTicks >= this.thrustStart & this.ageTicks < this.thrustEnd) {
            vx += this.thrustBoost * scale * this.dirX;
            vy += this.thrustBoost * scale * this.dirY;
        }
        // The heading is recomputed only when there is acceleration, and a near-zero velocity
        // keeps the previous heading instead of dividing by almost nothing.
        if ((this.angularVel | this.accelX) != 0) {
            float lenSq = vy * vy + vx * vx;
            if (lenSq > 0.01f) {
                float len = (float) Math.sqrt(lenSq);
                this.dirX = vx / len;
                this.dirY = vy / len;
            }
        }
        // Drift decays towards zero, but not while the knockback is still running.
        float windBase = (GameWorld.currentTick < this.knockbackUntil) ? 0f : 1f;
        // Each step clamps -drift to ±windLimit and adds it, so drift 1000 at scale 1 becomes 250,
        // then 0; a zero windBase leaves drift untouched.
        float windLimit = windBase * scale * 750f;
        this.driftX += MathUtil.clampStep(-this.driftX, -windLimit, windLimit);
        this.driftY += MathUtil.clampStep(-this.driftY, -windLimit, windLimit);

        // The move adds velocity, the lastY/lastAngle components and drift, all scaled, plus the
        // camera term; deltaX/deltaY keep the step so the shape can reach back to the old position
        // and a bounce can undo it.
        float nx = (this.lastY + this.driftX + vx) * scale + this.positionX + extentScreenX;
        float ny = (this.lastAngle + this.driftY + vy) * scale + this.positionY;
        this.velocityX = vx;
        this.velocityY = vy;
        this.deltaX = nx - this.positionX;
        this.deltaY = ny - this.positionY;
        this.positionX = nx;
        this.positionY = ny;
    }

    /** Plays the death effects and removes the projectile. */
    public final void renderAt(Actor impact) {
        // Effects come first so they use the sprite's matrix before the projectile is removed;
        // impact goes to the explosion.
        this.drawOverlay(this.deathSprite);
        Instruction.runOne(this.bodyAnim, this.parentLink, this.sprite.getMatrix());
        if ((this.flags & 0x20) != 0) {
            Explosion.explodeAt(this.positionX, this.positionY, this.parentLink, this.trail, impact,
                    this.sprite.scaleY, this.speedScale5);
        }
        GameWorld gw = GameWorld2.instance;
        gw.removeSprite(this);
    }

    /** Spawns the given effect at the projectile if the sprite is on screen. */
    public final void drawOverlay(EffectSpec s) {
        if (s == null) {
            return;
        }
        AnimationPlayer sp = this.sprite;
        // Off-screen effects are skipped with a 50-unit margin; callers still remove the
        // projectile regardless.
        if (!GameWorld2.isBoundsVisible(sp, 50, 50, 50, 50)) {
            return;
        }
        EffectSpec.spawnSimple(s, this.positionX, this.positionY, sp.scaleX, sp.scaleY);
    }

    public void tick(int dt) {
        // Lifetime over: play the expiry effects once and remove.
        if (this.ageTicks >= this.lifeLimit && (this.stateFlags & 1) == 0) {
            this.stateFlags |= 1;
            this.drawOverlay(this.explodeSprite);
            Instruction.runOne(this.smokeAnim, this.parentLink, this.sprite.getMatrix());
            if ((this.flags & 0x20) != 0) {
                Explosion.explodeAt(this.positionX, this.positionY, this.parentLink, this.trail, null,
                        this.sprite.scaleY, this.speedScale5);
            }
            GameWorld2.instance.removeSprite(this);
            return;
        }

        // Order: sprite animation, own animation, movement, sprite sync, then re-aim.
        this.sprite.advance(dt);

        this.advanceAnim(dt);
        this.integratePosition();
        this.commitPosition();
        // Re-aiming is needed only when a turn flag is on and acceleration could have changed the
        // heading.
        if ((this.flags & 3) != 0 && (this.accelX | this.angularVel) != 0) {
            this.syncVelocity();
        }

        // Drop the link to a parent that has finished.
        if (this.parentLink != null && this.parentLink.isDone()) {
            this.parentLink = null;
        }

        // Finished projectiles skip the level check below.
        if (this.isFinished()) {
            return;
        }

        // Level hits are ignored until timerTicks, which each bounce pushes 120 ticks ahead to
        // avoid bouncing again inside the surface.
        if (this.ageTicks >= this.timerTicks) {
            int hit = GameWorld2.level.sideOfBoundary(this);
            if (hit != 0) {
                // Flag 8 is cleared in canRegister on levels without bit 1, so those levels always
                // end the projectile via renderAt(null).
                if ((this.flags & 8) != 0 && this.burstCount > 0) {
                    // Reflect the velocity about the vertical normal of the surface that was hit.
                    float ny = (hit == 1) ? -1f : 1f;
                    float vx = this.velocityX + this.lastY, vy = this.velocityY + this.lastAngle;
                    float len = (float) Math.sqrt(vy * vy + vx * vx);
                    boolean relocated = true;
                    float nx = 0f;
                    // With almost no speed, relocated stays true and the new heading is the bare
                    // normal (0, ±1), straight off the surface.
                    if (len > 0.01f) {
                        float u = vx / len, v = vy / len;
                        float dot = v * ny + u * 0f;
                        // Moving away from the surface already: neither bounce nor death this
                        // tick.
                        if (dot > 0f) {
                            relocated = false;
                        } else {
                            float d2 = dot * 2f;
                            nx = u - d2 * 0f;
                            // Reflection v - 2(v·n)n with n = (0, ny); e.g. heading (0.6, 0.8)
                            // with ny = -1 gives dot -0.8 and new heading (0.6, -0.8).
                            ny = v - d2 * ny;
                        }
                    }
                    if (relocated) {
                        // With downward acceleration, the bounce speed is capped by the height above the floor.
                        float height;
                        float speedCap;
                        if (this.angularVel > 0
                                && (height = this.positionY - (GameWorld2.scrollY - GameWorld2.viewHeight)) > 0f) {
                            // sqrt(2·a·h) caps the speed at what the acceleration can reach over
                            // the height; h 200 and angularVel 100 give 200.
                            speedCap = (float) Math.sqrt(height * 2.0f * this.angularVel);
                        } else {
                            speedCap = Float.MAX_VALUE;
                        }
                        // Speed keeps homingPct percent of the old one (500 at 50% gives 250),
                        // then is held between 100 and the cap.
                        len = MathUtil.clampStep(this.homingPct / 100f * len, 100f, speedCap);
                        this.dirX = nx; this.dirY = ny;
                        this.velocityX = nx * len; this.velocityY = len * ny;
                        this.lastY = 0f; this.lastAngle = 0f;
                        // The step into the surface is undone and redone with the reflected
                        // velocity, so the projectile leaves from where it was before the hit.
                        this.positionX -= this.deltaX; this.positionY -= this.deltaY;
                        this.deltaY = 0f; this.deltaX = 0f;
                        this.integratePosition();
                        this.commitPosition();
                        this.syncVelocity();
                        // Marks that a bounce happened; with flag 0x10 it zeroes later hit damage
                        // in onLink.
                        this.stateFlags |= 0x20;
                        this.burstCount--;
                        this.timerTicks = this.ageTicks + 120;
                        this.setTint(this.target);
                    }
                } else {
                    this.renderAt(null);
                }
            }
        }
    }

    @Override
    public void onPush(PushSprite attacker, float launchDx, float launchDy) {
        // Flag 0x400 is set by readFrom when stream bit 12 is clear.
        if ((this.flags & 0x400) == 0) {
            return;
        }
        // Enables the counting done by checkPickup.
        this.stateFlags |= 0x40;
        // Reflect the current heading about the push direction if it points against it.
        float vx = this.velocityX + this.lastY, vy = this.velocityY + this.lastAngle;
        float mag = (float) Math.sqrt(vy * vy + vx * vx);
        if (mag > 0.01f) {
            float ox = vx / mag, oy = vy / mag;
            float dot = oy * launchDy + ox * launchDx;
            // A heading against the push is mirrored across the plane normal to it, e.g. heading
            // (-1,0) pushed along (1,0) gives dot -1 and new direction (1,0).
            if (dot < 0f) {
                float d = dot * 2f;
                launchDx = ox - launchDx * d;
                launchDy = oy - d * launchDy;
            }
        }
        // Speed never drops below the attacker's attackHits.
        float newSpeed = Math.max(mag, attacker.attackHits);
        this.dirX = launchDx; this.dirY = launchDy;
        this.velocityX = launchDx * newSpeed; this.velocityY = newSpeed * launchDy;
        this.lastY = 0f; this.lastAngle = 0f;
        // attackSpeed is a percentage, e.g. 150 makes later damage 1.5 times stronger; fuel use
        // divides by this factor.
        this.speedScale5 *= attacker.attackSpeed / 100f;
        this.syncVelocity();
        // Hits from now on are credited to the attacker's target, and onLink ignores that object.
        this.parentLink = attacker.target;
        this.setPacked(2, 800);
        // A marker Bullet is created expired, attached to this sprite, placed right after this
        // object in the world list and then recycled.
        Bullet m = Bullet.create(0f, 0f, 1f, 1f, 0x304, 0x9000);
        m.expired = true;
        m.attachTo(this, this.sprite, false);
        GameWorld gw = GameWorld2.instance;
        GameWorld.insertAfter(this, m);
        gw.recycleSprite(m);
    }

    /** Turns the sprite and the effect to the current direction, as the flags ask. */
    public final void syncVelocity() {
        float ca = this.dirX, sa = this.dirY;
        // Flag 1 turns the sprite; flag 2, set when an effect id is read, turns the effect.
        if ((this.flags & 1) != 0) {
            Sprite sp = this.sprite;
            sp.cos = ca; sp.sin = sa;
        }
        if ((this.flags & 2) != 0 && this.effect != null) {
            Sprite fp = this.effect.particleSprite;
            fp.cos = ca; fp.sin = sa;
        }
    }

    @Override
    public final boolean isImmune(int s) {
        // The argument is not used; only flag 0x100 (stream bit 11) decides.
        return (this.flags & 0x100) == 0;
    }

    @Override
    public final boolean canTakeKnockback() {
        return true;
    }

    @Override
    public final boolean isStopped() {
        // Zero energy makes the projectile count as stopped and weightless.
        return this.energy == 0f;
    }

    @Override
    public final float getWeight() {
        return this.energy;
    }

    @Override
    public final boolean overlapsRect(float a, float b, float c, float d) {
        // Overlap is tested against a fixed circle of radius 100 around the position, not the
        // heading-aligned shape.
        return MathUtil.rectHitsCircle(a, b, c, d, this.positionX, this.positionY, 100);
    }

    @Override
    public void append(PoolNode parent) {
        // Copies only definition fields; per-flight state such as ageTicks, energy and effect is
        // set in canRegister. weapon and trail use their own append, while animations and effect
        // specs are shared references.
        Vehicle3 src = (Vehicle3) parent;
        this.flags = src.flags;
        this.state = src.state;
        this.speed = src.speed;
        this.rangeA = src.rangeA;
        this.rangeB = src.rangeB;
        this.turnRate = src.turnRate;
        this.maxShield = src.maxShield;
        this.burstCount = src.burstCount;
        this.target = src.target;
        this.range = src.range;
        this.homingPct = src.homingPct;
        this.healthPercent = src.healthPercent;
        this.fireDelay = src.fireDelay;
        this.fuel = src.fuel;
        this.trailRate = src.trailRate;
        this.lifeLimit = src.lifeLimit;
        this.accelX = src.accelX;
        this.angularVel = src.angularVel;
        this.angularAccel = src.angularAccel;
        this.thrustBoost = src.thrustBoost;
        this.thrustStart = src.thrustStart;
        this.thrustEnd = src.thrustEnd;
        this.launchDelay = src.launchDelay;
        this.effectId = src.effectId;
        RecordBlock r = this.weapon;
        r.append(src.weapon);
        this.trail.append(src.trail);
        this.bodyAnim = src.bodyAnim;
        this.deathSprite = src.deathSprite;
        this.smokeAnim = src.smokeAnim;
        this.explodeSprite = src.explodeSprite;
        this.copyActorFrom(src);
    }

    @Override
    public PoolNode requireChild() {
        return PoolNode.obtainFrom(PROTOTYPE, this);
    }

    @Override
    public PoolNode newInstance() {
        return new Vehicle3();
    }

    @Override
    public void readFrom(ByteReader r) {
        // Optional fields are present when the matching bit of the 20-bit mask is set.
        int mask = r.readBits(20) << 1;
        // Fixed fields are always read, in this order, between the optional ones; the read order
        // must match the stream exactly.
        this.speed = (short) r.readUnsignedByte();
        this.rangeA = (short) r.readUnsignedByte();
        this.rangeB = (short) r.readUnsignedByte();
        this.turnRate = (short) r.readShort();
        if (((mask >> 1) & 1) != 0) {
            this.maxShield = (short) r.readShort();
        }
        if (((mask >> 2) & 1) != 0) {
            this.burstCount = (short) r.readUnsignedByte();
        }
        if (((mask >> 3) & 1) != 0) {
            this.target = (short) r.readShort();
        }
        if (((mask >> 4) & 1) != 0) {
            // A byte of 5 becomes 5 * 720 / 30 = 120, the default.
            this.range = (short) (r.readUnsignedByte() * 720 / 30);
        }
        if (((mask >> 5) & 1) != 0) {
            this.homingPct = (short) r.readShort();
        }
        short flagBits = this.flags;
        // -(bit) is 0 or all ones, so each & keeps the flag only when its stream bit is set.
        flagBits = (short) (flagBits | ((-((mask >> 6) & 1)) & 4));
        flagBits = (short) (flagBits | ((-((mask >> 7) & 1)) & 8));
        flagBits = (short) (flagBits | ((-((mask >> 8) & 1)) & 0x10));
        flagBits = (short) (flagBits | ((-((mask >> 9) & 1)) & 1));
        flagBits = (short) (flagBits | ((-((mask >> 10) & 1)) & 0x200));
        flagBits = (short) (flagBits | ((-((mask >> 11) & 1)) & 0x100));
        // Inverted: 0x400 is set when stream bit 12 is clear.
        flagBits = (short) (flagBits | ((~(-((mask >> 12) & 1))) & 0x400));
        // -1 when stream bit 13 is set, which keeps 0x80 off at the next step.
        int noRepeatEffect = -((mask >> 13) & 1);
        this.flags = flagBits;
        if (((mask >> 14) & 1) != 0) {
            // Bit 14 turns on continuous damage and reads its damage, fuel and knockback.
            this.flags = (short) (flagBits | 0x40 | (~noRepeatEffect & 0x80));
            this.fireDelay = (short) r.readShort();
            this.fuel = (short) r.readShort();
            this.trailRate = (short) r.readShort();
        }
        if (((mask >> 15) & 1) != 0) {
            this.healthPercent = (short) r.readShort();
        }
        if (((mask >> 16) & 1) != 0) {
            int seconds = r.readShort();
            // Converted like range, e.g. 10 becomes 240.
            this.lifeLimit = seconds * 720 / 30;
        }
        this.launchDelay = (short) r.readShort();
        if (((mask >> 17) & 1) != 0) {
            this.flags |= 0x02;
            this.effectId = (short) r.readShort();
        }
        if (((mask >> 18) & 1) != 0) {
            this.accelX = (short) r.readShort();
            this.angularVel = (short) r.readShort();
            this.angularAccel = (short) r.readShort();
        }
        if (((mask >> 19) & 1) != 0) {
            this.thrustBoost = (short) r.readShort();
            int startVal = r.readShort();
            this.thrustStart = (short) (startVal * 720 / 30);
            int endVal = r.readShort();
            // Zero or negative leaves the thrust window open-ended.
            this.thrustEnd = endVal <= 0 ? Short.MAX_VALUE : (short) (endVal * 720 / 30);
        }
        if (((mask >> 20) & 1) != 0) {
            this.bodyAnim = Instruction.readInstruction(r);
        }
        // Trailing optional blocks are each announced by one bit; the death effect gets its
        // durations before readFields runs.
        if (r.readBit()) {
            EffectSpec spec = new EffectSpec();
            spec.effectDuration = 0x9000;
            spec.spriteDuration = 0xB000;
            spec.readFields(r);
            this.deathSprite = spec;
        }
        if (r.readBit()) {
            this.smokeAnim = Instruction.readInstruction(r);
        }
        if (r.readBit()) {
            this.explodeSprite = EffectSpec.fromStream(r);
        }
        // The weapon record is always present; trail data appears only with its bit, which also
        // turns on explosions.
        this.weapon.readFrom(r);
        if (r.readBit()) {
            this.flags |= 0x20;
            this.trail.readFrom(r);
        }
    }

    @Override
    public boolean canRegister() {
        this.setDelays(0, 720);
        // Random spread is added on top of the copied angularVel at each registration.
        this.angularVel += MathUtil.randomRange(-this.angularAccel, this.angularAccel);
        if (this.angularVel > 0) {
            this.setDelays(0, 720 * 4);
        }
        this.setHidden(this.getLowHalf() != 0);
        // velX/velY hold the spawn point; zero deltas keep the first shape from reaching back.
        this.positionX = this.velX;
        this.positionY = this.velY;
        this.deltaX = 0f;
        this.deltaY = 0f;
        // Launch speed is lastX along the heading.
        this.velocityX = this.dirX * this.lastX;
        this.velocityY = this.lastX * this.dirY;
        this.forceScale = this.maxShield / 100f;
        this.ageTicks = 0;
        this.lastFireTick = -this.range;
        this.speedScale5 = 1f;
        this.energy = this.turnRate;
        this.lastSmokeTick = -1;
        if (this.parentLink != null) {
            // The parent may lower the number of bounces.
            this.burstCount = (short) this.parentLink.filterCount(this, this.burstCount);
        }
        // Level bounces need level flag bit 1.
        if ((GameWorld2.level.flags & 1) == 0) {
            this.flags &= ~8;
        }
        AnimationPlayer p = this.sprite;
        p.drawFlags = 0x8000;
        p.layer = (byte) 2;
        p.setMatrix(1f, 0f, 1f, 1f);
        p.x = this.positionX;
        p.y = this.positionY;
        p.setFrameTiming(this.launchDelay, 0);
        if ((this.flags & 0x100) != 0) {
            this.setHighHalf((this.packedState >> 16 & 0xFFFF) | 2);
        }
        // Heading is applied before the position sync, so the first drawn frame already faces the
        // right way.
        this.syncVelocity();
        p.syncPosition();
        return true;
    }

    @Override
    public final void onTick() {
        AnimationPlayer p = this.sprite;
        // Only visible sprites are queued for drawing.
        if (!GameWorld2.isVisibleSprite(p)) {
            return;
        }
        GameWorld2.addDrawable(p);
    }

    @Override
    public void stop() {
        Effect e = this.effect;
        if (e != null) {
            FollowerSprite p = e.particleSprite;
            // An expiring effect off-screen is removed at once; otherwise its particle sprite is
            // just disabled.
            if (e.hasExpiry() && !GameWorld2.isVisibleSprite(p)) {
                GameWorld2.instance.removeSprite(this.effect);
            } else {
                this.effect.particleSprite.enabled = false;
            }
            this.effect = null;
        }
    }

    @Override
    public final int extent() {
        // Truncated to int; matches the length used by the oriented shape.
        return (int) (this.lastX * GameWorld2.screenScale[this.state]) + this.rangeA + this.rangeB;
    }

    @Override
    public final void onLink(GameObject other) {
        // The owner is never hit.
        if (other == this.parentLink) {
            return;
        }
        // Objects with packedState bit 2 take the contact themselves.
        if ((other.packedState & 2) != 0) {
            other.onLink(this);
            return;
        }
        Actor victim = (Actor) other;
        if (!victim.isInside(0f)) {
            return;
        }
        // With flag 0x800, targets carrying flag 118 are skipped while the world's slowdownTimer
        // runs.
        if ((this.flags & 0x800) != 0 && victim.hasFlag(118) && GameWorld2.instance.slowdownTimer > 0) {
            return;
        }
        boolean continuous = (this.flags & 0x40) != 0 && (victim.packedState & 0x37d) != 0;
        RecordBlock r = this.weapon;
        if (continuous) {
            // Damage over time, paid for out of the fuel.
            float pow = this.speedScale5;
            if (pow != 0f) {
                float scale = GameWorld2.screenScale[this.state];
                // Damage per contact, e.g. speedScale5 1, scale 1 and fireDelay 5 give 5.
                float amount = pow * scale * this.fireDelay;
                float dealt = victim.applyEffect(this.parentLink, r.offsetX, amount, r.linkId);
                this.checkPickup(victim);
                if (this.trailRate > 0 && victim.canTakeKnockback()) {
                    float sc = victim.scaleRate(scale * this.trailRate);
                    victim.addVelocity(this.dirX * sc, sc * this.dirY, 45);
                }
                if ((this.flags & 0x80) != 0) {
                    int age = this.ageTicks;
                    if (age >= this.lastSmokeTick) {
                        // The continuous-damage effect shows at most once every 72 ticks.
                        this.lastSmokeTick = age + 72;
                        this.drawOverlay(this.deathSprite);
                    }
                }
                // Dividing by speedScale5 makes a boosted hit cost base fuel only, e.g. 10 dealt
                // at 2× costs 5; pow != 0 above keeps this from dividing by zero.
                this.fuel -= dealt / this.speedScale5;
                if (this.fuel <= 0f) {
                    this.flags &= ~0x40;
                }
            }
            return;
        }

        // Cooldown since the last target bounce, counted from lastFireTick.
        if (this.ageTicks - this.lastFireTick < this.range) {
            return;
        }
        // Flag 0x200 lets the projectile pass through weightless targets.
        if (victim.getWeight() == 0f && (this.flags & 0x200) != 0) {
            return;
        }
        // With flag 0x10, hits after a bounce deal no damage.
        float damageScale = (this.flags & 0x10) != 0 && (this.stateFlags & 0x20) != 0 ? 0f : 1f;
        Actor impact;
        // The victim is passed on to the explosion only when tryHit returns false.
        if (!victim.tryHit(this.parentLink, this.dirX, this.dirY, r, this.speedScale5, 1.0f * damageScale)) {
            impact = victim;
        } else {
            impact = null;
        }
        this.checkPickup(victim);
        // Flag 4 comes from stream bit 6.
        if ((this.flags & 4) != 0 && this.burstCount > 0) {
            // Bounce off the target into a randomly turned reverse direction.
            this.stateFlags |= 0x20;
            this.burstCount--;
            this.drawOverlay(this.deathSprite);
            float vx2 = this.velocityX + this.lastY, vy2 = this.velocityY + this.lastAngle;
            float len2 = (float) Math.sqrt(vy2 * vy2 + vx2 * vx2);
            if (!(len2 < 0.01f)) {
                float angle = (float) Math.atan2(-(vy2 / len2), -(vx2 / len2));
                // Random sign times 15 to 60 degrees, converted to radians, turns the reversed
                // heading.
                double turned = ((MathUtil.randomBits(1) & 1) * 2 - 1) * 0.017453292f * MathUtil.randomRange(15, 60) + angle;
                float vx3 = (float) Math.cos(turned), vy3 = (float) Math.sin(turned);
                // Speed is at least 50 before the percentage, e.g. 30 at 80% gives 40.
                float newLen = Math.max(len2, 50f) * (this.homingPct / 100f);
                this.dirX = vx3;
                this.dirY = vy3;
                this.velocityX = vx3 * newLen;
                this.velocityY = newLen * vy3;
                this.lastY = 0f;
                this.lastAngle = 0f;
                this.lastFireTick = this.ageTicks;
                this.syncVelocity();
            }
            // An explosion still fires on a bounce, and the projectile survives.
            if ((this.flags & 0x20) != 0) {
                Explosion.explodeAt(this.positionX, this.positionY, this.parentLink, this.trail, impact,
                        this.sprite.scaleY, this.speedScale5);
            }
            return;
        }
        // No bounce left: the projectile dies here.
        this.renderAt(impact);
    }

    /** Raises the pending event when a pushed projectile stops a matching target. */
    public final void checkPickup(Actor victim) {
        // Counts only for pushed projectiles, targets with packedState bit 0x20, and targets
        // already stopped by the hit.
        if ((this.stateFlags & 0x40) == 0) {
            return;
        }
        if ((victim.packedState & 0x20) == 0) {
            return;
        }
        if (!victim.isStopped()) {
            return;
        }
        GameWorld2.instance.addToCounter(GameWorld2.quinaryStat, 1);
    }
}
