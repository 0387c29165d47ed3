/*
 * Defines a pooled, data-driven actor that moves in one of three modes and then acts on whatever
 * it touches. readFrom decodes the stat block from a byte stream into a prototype, append copies
 * that block into each pooled copy, and onAttach rolls random values and picks the mode: following
 * a curve, free physics with Bezier-eased launch speed, or spinning in place. onAdded runs the
 * chosen mode each frame, then tests the stage boundary, and either bounces while ammo lasts or
 * plays an effect and removes itself. Contact through onLink or onHit leads to attack, which
 * applies a per-kind effect, adds to a score counter and removes the sprite.
 */
package game.entity;

import app.game2.GameUtils;
import app.level.Instruction;
import app.level.SpriteEffect;
import app.render.AnimationPlayer;
import app.render.ArcLengthCurve;
import app.render.Sprite;
import math.Affine2;
import math.Point2;
import math.Vec4;
import mojo.ByteReader;
import mojo.GameApp;
import mojo.PoolNode;
import util.MathUtil;

public class Unit2 extends Actor {

    public static final Vec4 tmpRect;
    public static final Point2 tmpVec;
    /**
     * Indexed by kind2 and used as the collisionLayer in readFrom, so kind2 must be 0..4; kinds 2
     * and 3 share layer 18.
     */
    public static final byte[] levelCosts;
    /**
     * Per-kind score base in attack, multiplied by max(level, 1); for example kind 4 at level 3
     * adds 500 * 3 = 1500.
     */
    public static final int[] cooldowns;

    /**
     * Pool source that requireChild passes to PoolNode.obtainFrom.
     */
    public static final Unit2 prototype;

    public short minTurnRate;
    public short maxTurnRate;
    public short dmgAdvance;
    public short dmgFalloff;
    public short rangeMin;
    public short rangeMax;
    public short rangeBonus;
    public short cost;
    public short attackSpeedBase;
    public short attackSpeedBonus;

    public short[] pathPoints;
    public short[] altPathPoints;
    public short pathLength;
    public short splashRadius;
    public short splashDamage;

    // Animation/action data
    public Instruction imageSet;
    public EffectSpec animData;

    // Movement state
    public int moveState;//2 = spinning state
    public float headingSpeed;
    public float heading;
    public float curSpeed;
    public float accel;
    public float targetSpeed;
    public float turnRate;
    /**
     * Boundary tests in onAdded wait until currentTick reaches this; it is 120 ticks after attach
     * or after a bounce, and Integer.MAX_VALUE in path and spin modes.
     */
    public int nextCheckTick;
    public int stateStartTick;
    public float travelTime;
    public ArcLengthCurve path;
    public byte kind2;
    public short level;
    public short flags;
    public short ammo;
    public short target;
    public short priority;
    public short baseDamage;
    public short damageBonus;
    public float curveA;
    public float curveB;
    public float curveC;
    public float curveD;
    public short pathDuration;
    public short range;
    public short rangeBonus2;
    public short speedBase;
    public short speedBonus;
    public short reloadBase;
    public short reloadBonus;

    public Unit2() {
        super();
        this.target = -1;
        this.priority = 100;
        this.cost = 100;
    }

    @Override
    public final void onRemove() {
        short[] tints = this.altPathPoints;
        if (tints.length != 0) {
            setTintFromArray(tints);
        } else {
            setTintFromArray(this.pathPoints);
        }
        commitPosition();
        byte kind = this.kind2;
        Stage.levelCounts[kind]++;
    }

    @Override
    public final void onAdded() {
        // A true result from updateState ends this frame before any movement.
        if (updateState()) {
            return;
        }

        int tick = GameWorld.scrollTick;
        AnimationPlayer rec = this.sprite;
        boolean val = rec.advance(tick);
        // When the animation reports no further advance, the tint from pathPoints is applied
        // again.
        if (!val) {
            this.setTintFromArray(this.pathPoints);
        }
        float cameraScale = GameWorld.cameraScale;
        int state = this.moveState;
        switch (state) {
        case 0:
            // Move along path
            float speed = this.curSpeed;
            // Moves curSpeed toward targetSpeed by at most accel * cameraScale per frame; onAttach
            // sizes accel so the change ends when the curve does.
            float speedDiff = this.targetSpeed - speed;
            float maxStep = this.accel * cameraScale;
            float newSpeed = this.curSpeed = MathUtil.clamp(speedDiff, -maxStep, maxStep) + speed;
            float frameScale = GameWorld.cameraScale;
            // Turns headingSpeed from degrees to radians and scales it by the frame step.
            this.heading = 0.017453292F * frameScale * this.headingSpeed + this.heading;
            float travel = newSpeed * frameScale + this.travelTime;
            this.travelTime = travel;

            ArcLengthCurve absp = this.path;
            // Once travelTime passes the curve's maxX, startMove hands control to the physics
            // mode.
            if (travel < absp.maxX) {
                absp.advanceTo(travel);
                // Turns the curve step into a velocity by dividing by the frame step. blend is 1
                // whenever frameScale is at least 0.001, so the drift then takes the curve
                // velocity directly.
                float dx = absp.dxStep / frameScale - this.driftX;
                float dy = absp.dyStep / frameScale - this.driftY;
                float blend = Math.min(frameScale * 1000.0F, 1.0F);
                float vx = dx * blend + this.driftX;
                this.driftX = vx;
                float vy = blend * dy + this.driftY;
                this.driftY = vy;
                float lenSq = vy * vy + vx * vx;
                // Near-zero velocity would give a unit vector with no meaningful direction, so
                // anchor and sprite direction keep their last values.
                if (lenSq > 0.001F) {
                    float len = (float) Math.sqrt(lenSq);
                    float nx = vx / len;
                    float ny = vy / len;
                    this.anchorX = nx;
                    this.anchorY = ny;
                    float size = this.curSpeed;
                    // The sprite direction is the unit heading scaled by the current speed.
                    rec.cos = nx * size;
                    rec.sin = size * ny;
                }
            } else {
                this.startMove();
            }
            moveWithPhysics(cameraScale);
            break;
        case 1:
            // Move with physics
            this.updatePosition();
            break;
        case 2:
            // Spin only
            float heading = this.heading;
            // Spin mode returns here, so it skips commitPosition and the boundary test.
            rec.setRotation(this.heading = cameraScale * 0.017453292F * this.headingSpeed + heading);
            return;
        }

        rec.setRotation(this.heading);
        commitPosition();

        int ct = GameWorld.currentTick;
        if (ct < this.nextCheckTick) return;

        Stage stage = GameWorld2.level;
        // A result of 0 means no crossing. Otherwise the sign of the surface normal (0, dir) below
        // comes from the result: 1 gives dir -1, and any other value gives +1.
        int boundaryResult = stage.sideOfBoundary(this);
        if (boundaryResult == 0) return;

        int flags = this.flags;
        int check = flags & 8;
        // Bit 8 is set only when readFrom read an ammo count, and onAttach clears it unless the
        // stage allows it; without both, the unit plays effect 0 if near the view and removes
        // itself.
        if (check == 0 || this.ammo <= 0) {
            doAction(0, true);
            GameWorld2.instance.removeSprite(this);
            return;
        }

        float dir = 1.0f;
        if (boundaryResult == 1) dir = -1.0f;

        // Try to reflect
        float vx = this.driftX;
        float vy = this.driftY;
        float mag = (float) Math.sqrt(vy * vy + vx * vx);
        float nx;
        float ny;
        if (mag > 0.01f) {
            float ux = vx / mag;
            float uy = vy / mag;
            // Reflects the direction about the normal (0, dir) using r = u - 2(u·n)n. With dir -1
            // and u = (0.6, 0.8), dot is -0.8 and r = (0.6, -0.8). A positive dot means the unit
            // is already moving away, so nothing happens.
            float dot = uy * dir + ux * 0.0f;
            if (dot > 0.0f) return;
            // A velocity almost parallel to the boundary would reflect to nearly itself, so it is
            // replaced by one pointing straight into the surface, which reflects to straight out.
            if (Math.abs(dot) < 0.01f) {
                uy = -dir;
                ux = -0.0f;
                dot = -1.0f;
            }
            float twice = dot * 2.0f;
            nx = ux - twice * 0.0f;
            ny = uy - twice * dir;
        } else {
            nx = 0.0f;
            ny = dir;
        }

        short touchY = this.dmgFalloff;
        float speed2;
        float boundary;
        // Caps the rebound speed at sqrt(2 * a * h), where a is the dmgFalloff vertical
        // acceleration and h is the height above viewBottom. That is the speed the vertical term
        // can reach across that height.
        if (touchY > 0 && (boundary = this.positionY - GameWorld2.viewBottom) > 0.0f) {
            speed2 = (float) Math.sqrt(boundary * 2.0f * touchY);
        } else {
            speed2 = Float.MAX_VALUE;
        }

        // priority is a percentage of the incoming speed, and the result is never below 50. The
        // default of 100 keeps the speed, unless the cap above is lower than 50.
        float speed = MathUtil.clamp(this.priority / 100.0f * mag, 50.0F, speed2);
        this.anchorX = nx;
        this.anchorY = ny;
        this.driftX = nx * speed;
        this.driftY = speed * ny;
        // A zero pathDuration makes updatePosition skip the eased launch and integrate from the
        // new drift.
        this.pathDuration = 0;
        // Undoes the last frame's move so that the reflected velocity starts from the position
        // before the crossing.
        this.positionX -= this.deltaX;
        this.positionY -= this.deltaY;
        this.deltaY = 0.0f;
        this.deltaX = 0.0f;

        updatePosition();
        commitPosition();

        ammo--;
        // Another bounce cannot happen for 120 ticks, which stops repeated reflection while the
        // unit is still over the boundary.
        this.nextCheckTick = ct + 120;
        emitAt(this.target);
    }

    public final void attack(PlayerShip ship) {
        byte kind = this.kind2;
        short level = this.level;
        ResistanceProfile rp = GameWorld2.level.stateMachine;
        Sprite spr = this.sprite;

        // Dispatches on kind2. Kind 0 needs ship flag 120 and spawns entity 153 at this sprite's
        // matrix, kind 1 heals healPercent of baseHealth, kind 2 scales level by the ship
        // multiplier and the stage chance, kind 3 adds level to a counter, and kind 4 passes the
        // splash values to the ship.
        if (kind != 0) {
            if (kind != 1) {
                if (kind != 2) {
                    if (kind != 3) {
                        if (kind == 4) {
                            ship.spawnSubAction(this.splashRadius, this.splashDamage, this);
                        }
                    } else {
                        GameWorld2.instance.addToCounter(GameWorld2.quaternaryStat, level);
                    }
                } else {
                    ship.onSpecial(level * ship.strengthMult * rp.chance / 100.0F);
                }
            } else {
                int healPercent = ship.healPercent;
                if (healPercent > 0) {
                    ship.onSpecial(ship.baseHealth * healPercent / 100.0F);
                }
            }
        } else if (ship.hasFlag(120)) {
            ship.onSpecial(2.0F);
            Affine2 tform = spr.getMatrix();
            Actor actor = Spawner2.obtainEntity(153);
            actor.onAttach(ship, Spawner2.spawnTemplate, tform);
            GameWorld2.instance.addSprite(actor);
        }

        int base = cooldowns[this.kind2];
        int score = Math.max(this.level, 1) * base;
        GameWorld2.instance.addToCounter(GameWorld2.tertiaryStat, score);
        // Runs imageSet at the sprite matrix before the sprite is removed, because removal must
        // come last.
        Instruction.runOne(this.imageSet, this, spr.getMatrix());
        this.doAction(0, false);
        GameWorld2.instance.removeSprite(this);
    }

    public final void doAction(int action, boolean check) {
        // With check set, the effect is spawned only if isInside(50) holds.
        if (check && !this.isInside(50.0F)) {
            return;
        }
        EffectSpec.spawnAt(this.animData, action, this.sprite);
    }

    public final void startMove() {
        // Switches to physics mode and records the start tick that the launch easing measures
        // from.
        this.moveState = 1;
        this.stateStartTick = GameWorld.currentTick;
        this.turnRate = 0.0F;
        float speedScale = this.speedScale = this.cost / 100.0F;
        if (this.attackSpeedBonus > 0) {
            // Picks a rate so that speedScale, which starts at cost / 100, reaches attackSpeedBase
            // / 100 in about 30 / attackSpeedBonus. For example cost 100, base 200 and bonus 30
            // give a rate of 1.0 per unit of frame step.
            this.turnRate = Math.abs(this.attackSpeedBase / 100.0F - speedScale) * 30.0F / this.attackSpeedBonus;
        }
        // The delay is three times longer (2160 against 720) when there is vertical acceleration.
        this.setDelays(0, (this.dmgFalloff > 0 ? 3 : 1) * 720);
    }

    public void onHit(PlayerShip unit, float health) {
        int range1 = GameWorld.currentTick - this.tickSince;
        // Hits arriving sooner than pathLength ticks after tickSince are ignored; readFrom sets
        // pathLength to 432.
        if (range1 < this.pathLength) return;
        this.attack(unit);
    }

    public final void updatePosition() {
        float scale = GameWorld.cameraScale;
        float speedScale = this.speedScale;
        // Horizontal camera motion is added to the position, scaled by speedScale, so a scale of 0
        // leaves the unit fixed in the world while 1 moves it with the camera.
        float scroll = GameWorld2.cameraStepX * speedScale;
        int ct = GameWorld.currentTick - this.stateStartTick;
        float speedDiff = this.attackSpeedBase / 100.0F - speedScale;
        float maxStep = this.turnRate * scale;
        this.speedScale += MathUtil.clamp(speedDiff, -maxStep, maxStep);

        float prevX = this.driftX;
        float prevY = this.driftY;
        float elapsed = ct;
        short duration = this.pathDuration;
        float progress = elapsed / duration;
        float vx;
        float vy;
        // When duration is 0 this test fails, and progress from the division is replaced by 1.
        if (ct < duration) {
            // Cubic Bezier easing over the path duration
            float seconds = elapsed / 720.0F;
            float p2 = progress * progress;
            float p3 = p2 * progress;
            float p1x3 = progress * 3.0F;
            float p2x3 = p2 * 3.0F;
            float p3x3 = 3.0F * p3;
            float ease = p3 * this.curveD
                    + ((p2x3 - p3x3) * this.curveC + ((p1x3 - p2 * 6.0F + p3x3) * this.curveB + (1.0F - p1x3 + p2x3 - p3) * this.curveA));
            float speed = this.curSpeed;
            vx = this.dmgAdvance * seconds + ease * speed * this.anchorX;
            vy = this.dmgFalloff * seconds + ease * speed * this.anchorY;
        } else {
            // After the launch, the velocity is integrated step by step from the last drift.
            vx = prevX + this.dmgAdvance * scale;
            vy = this.dmgFalloff * scale + prevY;
            progress = 1.0F;
        }

        // The push runs only when readFrom saw the range block (flag 16) and pathLength ticks have
        // passed since tickSince.
        if ((this.flags & 16) != 0 && GameWorld.currentTick - this.tickSince >= this.pathLength) {
            GameWorld2 gw = GameWorld2.instance;
            PlayerShip[] units = gw.players;
            int unitCount = gw.playerCount;
            Point2 pushVector = tmpVec;
            float pushX = 0.0F;
            float pushY = 0.0F;
            for (int count = 0; count < unitCount; count++) {
                PlayerShip unit = units[count];
                if (unit.isIdle()) {
                    short hideRange = this.rangeBonus;
                    boolean pushed;
                    // When rangeBonus is non-zero, only players for whom this position fails the
                    // isVisible test with margin -rangeBonus add force.
                    if (hideRange == 0 || !GameWorld2.isVisible(this.positionX, this.positionY, -hideRange)) {
                        // Calculate repulsion force
                        float radius = this.rangeMin;
                        float strength = this.rangeMax;
                        byte subType = this.kind2;
                        // Kinds 2 and 3 enlarge strength and radius by the player's percentage
                        // bonuses for that kind.
                        if (subType != 2) {
                            if (subType == 3) {
                                strength = unit.kind3PullBonus * strength / 100.0F + strength;
                                radius += unit.kind3RangeBonus * radius / 100.0F;
                            }
                        } else {
                            strength = unit.kind2PullBonus * strength / 100.0F + strength;
                            radius += unit.kind2RangeBonus * radius / 100.0F;
                        }
                        float dx = unit.positionX - this.positionX;
                        float dy = unit.positionY - this.positionY;
                        float distSq = dy * dy + dx * dx;
                        // Distances under 1 are skipped to keep dist away from zero. So are
                        // players beyond radius.
                        if (!(distSq < 1.0F) && !(distSq > radius * radius)) {
                            float dist = (float) Math.sqrt(distSq);
                            float ratio = dist / radius;
                            // Force per unit of offset. The resulting vector points from this
                            // toward the player with magnitude (1 - (d/r)²) * progress * strength;
                            // r 100, d 50, strength 200 and progress 1 give 150.
                            float force = (1.0F - ratio * ratio) * progress * strength / dist;
                            pushVector.x = dx * force;
                            pushVector.y = force * dy;
                            pushed = true;
                        } else {
                            pushed = false;
                        }
                    } else {
                        pushed = false;
                    }
                    if (pushed) {
                        pushX += pushVector.x;
                        pushY += pushVector.y;
                    }
                }
            }

            // Smooth the velocity towards the summed push
            float blend = GameWorld.cameraScale * 3.3333333F;
            float oldX = this.velocityX;
            this.velocityX = androidx.activity.f_2.a(pushX, oldX, blend, oldX);
            float oldY = this.velocityY;
            this.velocityY = androidx.activity.f_2.a(pushY, oldY, blend, oldY);
        }

        float x = this.positionX;
        float newX = (this.velocityX + vx) * scale + x + scroll;
        float y = this.positionY;
        float newY = (vy + this.velocityY) * scale + y;
        this.driftX = vx;
        this.driftY = vy;
        // deltaX and deltaY keep this frame's move so that a bounce in onAdded can undo it.
        this.deltaX = newX - x;
        this.deltaY = newY - y;
        this.positionX = newX;
        this.positionY = newY;

        this.heading = scale * 0.017453292F * this.headingSpeed + this.heading;
    }

    @Override
    public final void onAttach(Object source, SpriteEffect spawn, Affine2 node) {
        // Flag bit 1 is set before super.onAttach runs whenever unlock 120 is owned.
        boolean isBroken = GameWorld2.instance.hasUnlock(120);
        if (isBroken) this.flags |= 1;
        super.onAttach(source, spawn, node);

        // Set up parameters from unit stats (randomize if needed)
        float scale = spawn.colorR / 100f;
        float damage = MathUtil.randomRange(baseDamage, damageBonus) * scale;
        // The launch direction in degrees is spawn.colorG..colorB plus speedBase, widened by
        // speedBonus and converted to radians.
        float speed = MathUtil.randomRange(MathUtil.randomRange(spawn.colorG, spawn.colorB) + speedBase, speedBonus) * 0.017453292f;
        float startAngle = MathUtil.randomRange(minTurnRate, maxTurnRate) * 0.017453292f;
        MathUtil.randomRange(range, rangeBonus2);
        int turnDir = spawn.colorA;
        // A colorA of 0 picks a random direction: the low bit 0 or 1 maps to -1 or +1. The value
        // becomes scaleX, which mirrors the sprite.
        if (turnDir == 0) turnDir = (MathUtil.randomInt(1) & 1) * 2 - 1;

        this.headingSpeed = MathUtil.randomRange(reloadBase, reloadBonus);
        this.heading = startAngle;
        double speedD = speed;
        float cos = (float) Math.cos(speedD);
        float sin = (float) Math.sin(speedD);
        this.anchorX = cos;
        this.anchorY = sin;
        this.curSpeed = damage;
        this.driftX = cos * damage;
        this.driftY = damage * sin;
        int tick = GameWorld.currentTick;
        // The first boundary test comes 120 ticks after attach.
        this.nextCheckTick = tick + 120;

        // Drop the bounce flag unless the stage allows it
        Stage level = GameWorld2.level;
        boolean isLevel1 = false;
        if ((level.flags & 0x1) != 0) {
            isLevel1 = true;
        }
        if (!isLevel1) {
            flags = (short) (flags & ~8);
        }
        Sprite sprite = this.sprite;
        sprite.color = -1;
        sprite.scaleX = turnDir;
        sprite.scaleY = 1.0f;
        sprite.setRotation(startAngle);

        // Set tint/highlight based on unlocks
        this.setTintFromArray(this.pathPoints);
        // Layer 18 (kinds 2 and 3 in levelCosts) sets bit 5 of the high half when unlock 121 is
        // owned.
        if (this.collisionLayer == 18) {
            boolean unlocked = GameWorld2.instance.hasUnlock(121);
            if (unlocked) {
                int cols = (this.packedState >> 16) & 0xFFFF;
                this.setHighHalf(cols | (1 << 5));
            }
        }

        short effectId = spawn.parentId;
        // A parent id selects path mode. The curve is filled by drawFrame, and the boundary test
        // is turned off.
        if (effectId != -1) {
            this.moveState = 0;
            this.nextCheckTick = Integer.MAX_VALUE;
            this.speedScale = this.cost / 100f;
            this.turnRate = 0.0f;
            this.travelTime = 0.0f;
            if (this.path == null) this.path = new ArcLengthCurve();
            boolean reverse = (spawn.flags & 2) != 0;
            Actor.drawFrame(this.path, effectId, reverse);

            float base = MathUtil.randomRange(baseDamage, damageBonus);
            short curve = spawn.colorR;
            float l1 = this.path.maxX;
            float a1 = spawn.paletteA * curve / 10000f * base;
            float a2 = curve * spawn.paletteB / 10000f * base;
            // Takes the time as length / mean speed with the speed ramping linearly from a1 to a2.
            // For example length 300, paletteC 100, a1 100 and a2 200 give 2 units.
            float duration = l1 * spawn.paletteC / 100f * 2f / (a1 + a2);

            this.targetSpeed = a1;
            this.curSpeed = a1;
            float accel = 1e6f;
            this.accel = 1e6f;
            if (a2 != a1) {
                // Converts that time to ticks at 720 per unit, so the example gives 1440 ticks and
                // accel 100 * 720 / 1440 = 50. Zero ticks jumps straight to a2.
                int ticks = Math.round(duration * 720f);
                this.targetSpeed = a2;
                if (ticks > 0) {
                    accel = Math.abs(a2 - this.curSpeed) * 720f / ticks;
                } else {
                    this.curSpeed = a2;
                }
                this.accel = accel;
            }
        } else if (scale == 0.0f) {
            this.driftX = 0.0f;
            this.driftY = 0.0f;
            this.curSpeed = 0.0f;
            this.dmgAdvance = 0;
            this.dmgFalloff = 0;
            this.speedScale = 0.0f;
            this.turnRate = 0.0f;
            this.pathDuration = 0;
            this.nextCheckTick = Integer.MAX_VALUE;
            this.moveState = 2;
            this.setDelays(720, 2160);
        } else {
            this.startMove();
        }
    }

    @Override
    public void append(PoolNode node) {
        Unit2 src = (Unit2) node;

        // Copy all relevant base fields
        this.kind2 = src.kind2;
        this.level = src.level;
        this.flags = src.flags;
        this.ammo = src.ammo;
        this.target = src.target;
        this.priority = src.priority;

        // Copy appearance parameters
        this.baseDamage = src.baseDamage;
        this.damageBonus = src.damageBonus;
        this.curveA = src.curveA;
        this.curveB = src.curveB;
        this.curveC = src.curveC;
        this.curveD = src.curveD;
        this.pathDuration = src.pathDuration;
        this.range = src.range;
        this.rangeBonus2 = src.rangeBonus2;
        this.speedBase = src.speedBase;
        this.speedBonus = src.speedBonus;
        this.reloadBase = src.reloadBase;
        this.reloadBonus = src.reloadBonus;

        // Copy behavior/movement settings
        this.minTurnRate = src.minTurnRate;
        this.maxTurnRate = src.maxTurnRate;
        this.dmgAdvance = src.dmgAdvance;
        this.dmgFalloff = src.dmgFalloff;
        this.rangeMin = src.rangeMin;
        this.rangeMax = src.rangeMax;
        this.rangeBonus = src.rangeBonus;
        this.cost = src.cost;
        this.attackSpeedBase = src.attackSpeedBase;
        this.attackSpeedBonus = src.attackSpeedBonus;

        // Copy path/area data
        this.pathPoints = src.pathPoints;
        this.altPathPoints = src.altPathPoints;
        this.pathLength = src.pathLength;
        this.splashRadius = src.splashRadius;
        this.splashDamage = src.splashDamage;

        // Copy script/animation objects
        this.imageSet = src.imageSet;
        this.animData = src.animData;

        copyActorFrom(src);
    }

    @Override
    public PoolNode requireChild() {
        PoolNode pool = Unit2.prototype;
        return PoolNode.obtainFrom(pool, this);
    }

    @Override
    public PoolNode newInstance() {
        return new Unit2();
    }

    @Override
    public void readFrom(ByteReader reader) {
        // Fixed draw depth for every unit.
        depth = 0x8000;

        // Fifteen presence bits. The shift left and then right leaves the first test on bit 0, and
        // each later shift moves to the next bit, so optional fields must be read in exactly this
        // order.
        int flagsBits = reader.readBits(15);
        int flagbits = flagsBits << 1;

        this.kind2 = (byte) reader.readByte();
        this.level = (short) reader.readShort();
        this.collisionLayer = levelCosts[this.kind2];

        // Kinds 0 and 1 start with flag bit 0 set
        int isShield = (this.kind2 == 0 || this.kind2 == 1) ? 1 : 0;
        int f = this.flags;
        f |= (isShield & 1);
        this.flags = (short) f;

        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.flags = (short) (f | 8);
            this.ammo = (short) reader.readUnsignedByte();
        }
        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.target = (short) reader.readShort();
        }
        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.priority = (short) reader.readShort();
        }

        this.baseDamage = (short) reader.readShort();
        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.damageBonus = (short) reader.readShort();
        }

        // Bezier easing curve
        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            // Converts the duration from 30 per unit to 720 per unit; 15 becomes 360.
            int ticks = reader.readShort();
            ticks *= 720;
            ticks /= 30;
            this.pathDuration = (short) ticks;

            // All curve points, normalized
            Vec4 curve = tmpRect;
            curve.x = (reader.readShort()) / 100f;
            curve.y = (reader.readShort()) / 100f;
            curve.z = (reader.readShort()) / 100f;
            curve.w = (reader.readShort()) / 100f;
            MathUtil.normalize(curve);
            this.curveA = curve.x;
            this.curveB = curve.y;
            this.curveC = curve.z;
            this.curveD = curve.w;
        }

        this.range = (short) reader.readShort();
        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.rangeBonus2 = (short) reader.readShort();
        }

        this.speedBase = (short) reader.readShort();
        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.speedBonus = (short) reader.readShort();
        }

        this.reloadBase = (short) reader.readShort();
        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.reloadBonus = (short) reader.readShort();
        }

        this.minTurnRate = (short) reader.readShort();
        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.maxTurnRate = (short) reader.readShort();
        }

        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.dmgAdvance = (short) reader.readShort();
            this.dmgFalloff = (short) reader.readShort();
            reader.readShort(); // unused
        }

        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            // The range block also sets flag 16, which turns on the push in updatePosition.
            flagsBits = this.flags;
            flagsBits |= 16;
            this.flags = (short) flagsBits;
            this.rangeMin = (short) reader.readShort();
            this.rangeMax = (short) reader.readShort();
            this.rangeBonus = (short) reader.readShort();
        }

        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.cost = (short) reader.readShort();
            this.attackSpeedBase = (short) reader.readShort();
            this.attackSpeedBonus = (short) reader.readShort();
        }

        this.pathPoints = reader.readShortArray();
        this.altPathPoints = reader.readShortArray();
        // Fixed delay before hits and pushes take effect, whatever the stream holds.
        this.pathLength = 432;

        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.splashRadius = (short) reader.readShort();
        }
        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.splashDamage = (short) reader.readShort();
        }
        flagbits >>= 1;
        if ((flagbits & 1) != 0) {
            this.imageSet = Instruction.readInstruction(reader);
        }
        // Always read animData
        this.animData = EffectSpec.fromStream(reader);
    }

    @Override
    public final void onLink(GameObject other) {
        // Bit 2 marks a contact whose parentLink may be a PlayerShip, and its healthPercent is
        // passed on as a fraction. Bit 32 marks a Unit that takes an effect.
        int bits = other.getLowHalf();
        if ((bits & 2) != 0) {
            ResettableEntity thing = (ResettableEntity) other;
            Actor target = thing.parentLink;
            if (target instanceof PlayerShip) {
                float params = thing.healthPercent / 100.0F;
                onHit((PlayerShip) target, params);
            }
        } else if ((bits & 32) != 0) {
            Unit bar = (Unit) other;

            // Skip if bar is marked 'stopped'
            if (bar.isStopped()) return;

            // Prepare damage etc.
            int damage = Math.min(this.level * 50, 200);
            bar.applyEffect(this, 284, damage, 225);

            // Effect at this position, then remove self
            this.doAction(0, false);
            GameWorld2.instance.removeSprite(this);
        }
    }

    @Override
    public final void stop() {
        byte costIdx = this.kind2;
        int[] counts = Stage.levelCounts;
        int count = counts[costIdx] - 1;
        counts[costIdx] = count;
    }

    @Override
    public void reset() {
        super.reset();
        // Maps flag bit 1 to packed value 2 and hides the unit until it is shown again.
        int flags1 = flags & 0x1;
        if (flags1 != 0) flags1 = 2;
        setHidden(true);
        setPacked(1024, flags1);
    }

    @Override
    public final void onActiveChanged(boolean b) {
        // Kind 3 stays alive when activated, with its pull radius widened to the screen width and
        // its strength set to 1000. Any other case, including deactivation, plays effect 2 and
        // removes the unit.
        if (b && this.kind2 == 3) {
            this.rangeMin = (short) GameApp.width;
            this.rangeMax = 1000;
        } else {
            this.doAction(2, false);
            GameWorld2.instance.removeSprite(this);
        }
    }

    @Override
    public void onTick() {
        // Queues the sprite for drawing on each tick.
        GameWorld2.addDrawable(this.sprite);
    }

    static {
        tmpVec = new Point2();
        tmpRect = new Vec4();
        // Five entries each, one per kind2 value 0..4.
        levelCosts = new byte[]{15, 16, 18, 18, 17};
        cooldowns = new int[]{25, 100, 0, 10, 500};
        prototype = new Unit2();
    }
}
