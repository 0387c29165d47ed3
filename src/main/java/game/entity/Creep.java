package game.entity;

import app.mesh.MeshBuilder;
import app.game.NumUtil;
import math.Affine2;
import math.Path;
import mojo.ByteReader;
import mojo.PoolNode;
import app.render.AnimationPlayer;
import util.MathUtil;

/**
 * An enemy that holds station at waypoints placed around its target {@link PlayerShip},
 * regenerates health and attacks through its {@link Vehicle} body.
 *
 * <p>State machine ({@link #state5}): 0 = killed, waiting {@link #spawnDelay} before being removed;
 * 1 = looking for a chance to attack; 2 = playing the attack wind-up; 3 = attacking.</p>
 */
public final class Creep extends Actor {
    /** Scratch buffer used by {@link #findWaypoint} for candidate collection. */
    public static final int[] pathBuffer = new int[16];

    public int state5;
    /** Bit 0 = may attack, bit 1 = deactivated. */
    public int flags;
    /**
     * Advances by frameTime in each onAdded. Hold times in nextCheckTick use the same units.
     */
    public int tickTime;
    /** 1 = moves between the waypoints around the target. */
    public int mode;
    /** Current movement speed, eased toward {@link #targetAngle} at {@link #turnRate}. */
    public float angle;
    /**
     * Largest change of angle per unit of shakeOffset. 1.0E6 makes the clamp in onAdded never
     * bind.
     */
    public float turnRate;
    public float targetAngle;
    public float health;
    public int cooldown;
    public Vehicle body;
    /**
     * Index of a waypoint triple. Other creeps in the group compare against it in isFreeSpot, so
     * two members never hold the same one.
     */
    public int waypointIndex;
    /**
     * Integer.MAX_VALUE means no hold is running while the creep heads to a new waypoint.
     */
    public int nextCheckTick;
    public int idleTimer;
    /** Health regenerated per unit of frame time. */
    public int speedRate;
    public PlayerShip target;
    /** First creep of the group this creep belongs to. */
    public Creep leader;
    public short spawnMask;
    public int attackStart;
    public Creep nextInGroup;

    public short abilityFlags;
    public short flags2;
    public short maxHealth;
    public short boundsLeft;
    public short boundsRight;
    public short boundsTop;
    public short boundsBottom;
    public short[] scriptData;
    public short turnSpeedBase;
    public short turnSpeedMax;
    /** Offsets from the target as (x, y, radius) triples. */
    public short[] waypoints;
    public short sightRange;
    public short moveSpeed;
    public short bodyType;
    public short spawnDelay;
    public EffectSpec onDeath;
    /**
     * -1 means the ability animation is absent. readFrom only overwrites them when the matching
     * flag bit is set.
     */
    public short ability1 = -1;
    public short ability2 = -1;
    public short ability3 = -1;

    @Override
    public final void onRemove() {
        // Picks a free waypoint, falling back to 0. Only in world state 0 is the creep placed on it
        // with a hold of 2880-4320.
        int index = this.waypointIndex = this.findWaypoint(0);
        if (GameWorld2.instance.state == 0) {
            float homeX = this.target.positionX;
            float homeY = this.target.positionY;
            int base = index * 3;
            this.positionX = homeX + this.waypoints[base + 0];
            this.positionY = homeY + this.waypoints[base + 1];
            this.nextCheckTick = MathUtil.randomBetween(2880, 4320);
        }
        // The onAdded call below adds frameTime back, so tickTime starts at 0.
        this.tickTime = -GameWorld.scrollTick;
        onAdded();
    }

    @Override
    public final void onAdded() {
        int frameTick = GameWorld.scrollTick;
        tickTime += frameTick;
        moveWithPhysics(GameWorld.cameraScale);
        commitPosition();
        AnimationPlayer sprite = this.sprite;
        sprite.advance(frameTick);
        stepMove(1.0f, 1.0f, frameTick);
        advanceAnim(frameTick);
        float dt = GameWorld.cameraScale;
        float current = this.angle;
        float maxStep = dt * this.turnRate;
        // Eases the speed toward targetAngle. With speed 0, target 100, turnRate 2 and dt 10, the
        // step is limited to 20.
        this.angle = MathUtil.clamp(this.targetAngle - current, -maxStep, maxStep) + current;
        if (this.mode == 1) {
            float homeX = this.target.positionX;
            float homeY = this.target.positionY;
            int waypointBase = this.waypointIndex * 3;
            short wx = this.waypoints[waypointBase + 0];
            short wy = this.waypoints[waypointBase + 1];
            short waypointRadius = this.waypoints[waypointBase + 2];
            float goalX = wx + homeX;
            float goalY = wy + homeY;
            boolean wasMoving = this.body.isMoving();
            // A goal that is out of view or taken by another member counts as reached, which
            // forces a new pick below.
            boolean arrived = !this.isFreeSpot(goalX, goalY, this.waypointIndex);

            float distX = goalX - this.positionX;
            float distY = goalY - this.positionY;
            if (distY * distY + distX * distX < waypointRadius * waypointRadius) {
                // On arrival while still moving, slow to 0 over 360 and hold for 1440-2880.
                if (this.targetAngle > 0.0f) {
                    this.setTurnTarget(0.0f, 360);
                    int now = this.tickTime;
                    this.nextCheckTick = MathUtil.randomBetween(1440, 2880) + now;
                } else if (this.tickTime > this.nextCheckTick && !wasMoving) {
                    arrived = true;
                }
            } else {
                // A creep stopped outside the radius also picks a new waypoint.
                arrived |= this.targetAngle == 0.0f;
            }
            if (arrived) {
                this.setTurnTarget(this.turnSpeedBase, 720);
                // A deactivated creep keeps its waypoint and only speeds up again.
                if ((this.flags & 2) == 0) {
                    this.nextCheckTick = Integer.MAX_VALUE;
                    int next = this.waypointIndex = this.findWaypoint(this.waypointIndex);
                    int frameMask = next * 3;
                    goalX = homeX + this.waypoints[frameMask + 0];
                    goalY = homeY + this.waypoints[frameMask + 1];
                }
            }
            float speed = this.angle;
            float dx = goalX - this.positionX;
            float dy = goalY - this.positionY;
            float distSquared = dy * dy + dx * dx;
            // Below 0.1 units the drift is zeroed instead of dividing by a near-zero distance.
            if (distSquared < 0.01f) {
                this.driftX = 0.0f;
                this.driftY = 0.0f;
            } else {
                float step = GameWorld.cameraScale;
                // For a tiny step the previous drift is kept. Capping t at distance / step stops
                // overshoot: distance 5, step 2 and speed 4 give t = 2.5, which moves exactly 5.
                if (!(step < 1.0E-4f)) {
                    float distance = (float) Math.sqrt(distSquared);
                    float t = Math.min(speed, distance / step);
                    this.driftX = dx * t / distance;
                    this.driftY = dy * t / distance;
                }
            }
        }
        this.body.updateMotion();
        switch (this.state5) {
            case 0 -> {
                // Killed: once the delay has passed, notify the target and remove the creep.
                this.idleTimer += GameWorld.scrollTick;
                if (this.idleTimer > this.spawnDelay) {
                    PlayerShip ship = this.target;
                    if (!ship.isStopped() && !GameWorld2.instance.isFinished()) {
                        // The stat is scaled by 720 and truncated, so 1.5 gives 1080.
                        int duration = (int) ship.statValues[5] * 720;
                        GameWorld2.instance.schedule(duration, ship, 1, this);
                        if (GameWorld2.instance.hasUnlock(123)) {
                            ship.spawnSubAction(1137, 90, null);
                        }
                    }
                    GameWorld2.instance.removeSprite(this);
                }
            }

            case 1 -> {
                this.advanceHealth();
                this.tryAcquire();
            }

            case 2 -> {
                // Wind-up: attack as soon as the animation stops.
                this.advanceHealth();
                if (!sprite.isPlaying()) {
                    this.state5 = 3;
                    this.body.enterCruise();
                }
            }

            case 3 -> {
                // Attacking: when the body is done, recover and go back to state 1.
                this.advanceHealth();
                if (!sprite.isPlaying()) {
                    this.setTintFromArray(this.scriptData);
                    boolean done = false;
                    // The attack counts as done while the body moves, or once it stops with run
                    // flag 4 set and a non-negative budget.
                    if (!this.body.isMoving()) {
                        Vehicle vehicle = this.body;
                        if ((vehicle.runFlags & 4) != 0 && vehicle.budget >= 0) {
                            done = true;
                        }
                    } else {
                        done = true;
                    }
                    if (done) {
                        short anim = this.ability2;
                        if (anim != -1) {
                            sprite.setFrameRange(anim, MeshBuilder.parts[anim].minCol, this.ability3, 1);
                        }
                        // While the target stays in range, the creep remains in state 3 and no
                        // cooldown starts.
                        if (this.isInRange(this.body.target)) {
                            return;
                        }
                        Vehicle vehicle = this.body;
                        // Sets run flag 2 and clears flags 1 and 4. setHalted does the same when
                        // halted mid-attack.
                        vehicle.runFlags = (vehicle.runFlags | 2) & ~5;
                    }
                    // moveSpeed is already scaled by 24 in readFrom.
                    this.cooldown = this.moveSpeed;
                    short anim = this.ability2;
                    if (anim != -1) {
                        short last = MeshBuilder.parts[anim].widthHint;
                        short from = this.ability3;
                        // Plays the frames of ability2 after ability3, if any remain.
                        if (last > from) {
                            sprite.setFrameRange(anim, from + 1, last, 1);
                        }
                    }
                    this.state5 = 1;
                    this.tryAcquire();
                    // With flags2 bit value 2, the body drops its target after every attack.
                    if ((this.flags2 & 2) != 0) {
                        this.body.target = null;
                    }
                }
            }
        }
    }

    @Override
    public final Path createShape() {
        Path path = this.boundsCache;
        // The cached path is cleared and reused, and stays empty while the animator is hidden.
        path.verbCount = 0;
        AnimationPlayer animator = this.body.animator;
        if (animator.active) {
            animator.drawWith(path);
        }
        return path;
    }

    @Override
    public final void onDispose() {
        this.measureInto(this.body.animator);
    }

    /**
     * Decides whether the creep may attack now: the cooldown has run out, the body is
     * idle and ready, the path ahead is clear (when abilityFlags bit 1 is set), and the
     * body's target is in range.
     */
    public final boolean canAttack() {
        if (cooldown > 0) return false;
        Vehicle body = this.body;
        int runFlags;
        // Ready means body state 0, run flag 0x10 set, run flag 4 clear, and progress at least
        // maxLoops.
        boolean ready = body.state == 0 && ((runFlags = body.runFlags) & 0x10) != 0 && (runFlags & 4) == 0
                && body.progress >= body.maxLoops;
        if (!ready) return false;
        if ((this.abilityFlags & 2) != 0) {
            // The probe is released on every path after it is created.
            ResettableEntity probe = (ResettableEntity) body.createUnit(0);
            if ((body.stateFlags & 4) != 0) {
                body.applyCurvePose(probe, 0);
            } else {
                body.applyPose(probe, 0);
            }
            float startX = probe.velX;
            float startY = probe.velY;
            float dirX = probe.dirX;
            float dirY = probe.dirY;
            float reach = probe.lastX;
            float endX = dirX * reach + startX;
            float endY = dirY * reach + startY;
            probe.accX = endX;
            probe.accY = endY;
            float clearance = Vehicle.findClearance(probe, startX, startY, endX, endY, reach);
            probe.release();
            // Passes only when the clearance lies strictly between 0 and the full reach.
            if (!(clearance > 0.0f && clearance < reach)) return false;
        }
        if (!this.isInRange(this.body.target)) return false;
        return true;
    }

    /**
     * Checks whether a candidate waypoint position keeps the creep's bounds inside the
     * view and is not already taken by another creep of the same group.
     *
     * @param worldX candidate X in world coords
     * @param worldY candidate Y in world coords
     * @param selfIndex waypoint index being tested
     * @return true if the spot is free
     */
    public final boolean isFreeSpot(float worldX, float worldY, int selfIndex) {
        // The creep's bounds are added to the candidate position, and every edge must stay inside
        // the view and world limits.
        if (this.boundsTop + worldY < GameWorld2.viewBottom) return false;
        if (worldY + this.boundsBottom > GameWorld2.worldRight) return false;
        float left = GameWorld2.worldX;
        float rightEdge = GameWorld2.viewWidth + left;
        if (this.boundsLeft + worldX < left) return false;
        if (worldX + this.boundsRight > rightEdge) return false;
        // Walks the group from the leader, skipping itself. With a null leader there is no group
        // check.
        for (Creep walker = this.leader; walker != null; walker = walker.nextInGroup) {
            if (walker != this && walker.waypointIndex == selfIndex) return false;
        }
        return true;
    }

    /**
     * Checks whether the given entity can be attacked: the creep must be allowed to attack
     * and the entity idle; if abilityFlags bit 2 is set, the entity must also be within
     * {@link #sightRange} and the body must not have run flag 0x20 set.
     */
    public final boolean isInRange(Actor enemy) {
        if ((this.flags & 1) == 0) return false;
        // A null or non-idle enemy is never in range.
        if (enemy != null && enemy.isIdle()) {
            if ((this.abilityFlags & 4) == 0) return true;
            float originX = this.positionX - enemy.positionX;
            float originY = this.positionY - enemy.positionY;
            short range = this.sightRange;
            // Compares squared distances, so a distance exactly equal to sightRange is still in
            // range.
            if (originY * originY + originX * originX > range * range) return false;
            return (this.body.runFlags & 0x20) == 0;
        }
        return false;
    }

    @Override
    public final float modifyAmount(Actor attacker, int damage, float currentMax, int hitAnimId) {
        // The hit animation plays even when the creep is already dead.
        setAnim(hitAnimId, 100, false);
        if (this.health <= 0.0f) return 0.0f;

        float scaled = BitmaskGain.combinedGain(damage, this.layerMask, currentMax);
        // Capping at the remaining health makes a lethal hit leave exactly 0.0f, which the
        // equality below and isStopped rely on.
        float actualDamage = Math.min(this.health, scaled);
        if ((this.health -= actualDamage) == 0.0f) {
            this.onKilled(attacker, damage);
            return actualDamage;
        }
        this.setMoveAnim(718, false, false);
        return actualDamage;
    }

    /**
     * Starts easing {@link #angle} toward {@code targetAngle} over {@code duration} ticks.
     * If duration <= 0, snaps instantly.
     */
    public final void setTurnTarget(float targetAngle, int duration) {
        this.targetAngle = targetAngle;
        if (duration > 0) {
            float delta = targetAngle - this.angle;
            float absDelta = Math.abs(delta);
            // The rate is |delta| * 720 / duration. Going from 0 to 100 over 360 gives a turnRate
            // of 200.
            delta = absDelta * 720.0f;
            delta /= duration;
            this.turnRate = delta;
        } else {
            // Snaps the speed and sets a rate large enough that the clamp never limits it.
            this.angle = targetAngle;
            this.turnRate = 1.0E6f;
        }
    }

    /**
     * Picks a random free waypoint around the target.
     * If none is free, returns {@code fallback}.
     */
    public final int findWaypoint(int fallback) {
        int count = this.waypoints.length / 3;
        float baseX = this.target.positionX;
        float baseY = this.target.positionY;
        int[] candidates = pathBuffer;
        int freeCount = 0;
        for (int i = 0; i < count; i++) {
            int base = i * 3;
            // Waypoints are offsets from the target's current position.
            if (this.isFreeSpot(this.waypoints[base + 0] + baseX, this.waypoints[base + 1] + baseY, i)) {
                candidates[freeCount++] = i;
            }
        }
        if (freeCount == 0) return fallback;
        // randomIndex gets the last valid slot rather than the count. With 3 free waypoints it
        // gets 2.
        freeCount--;
        return candidates[MathUtil.randomIndex(freeCount)];
    }

    /**
     * Attaches this creep to a target ship as a member of {@code leader}'s group, spawns its
     * vehicle body and scales health and regeneration by the ship's stats.
     */
    /**
     * Spawned for a player ship (its spawner's owner), the creep becomes one of its escorts
     * through initWith; initWith's own onAttach call passes no spawn record and goes to the base.
     */
    @Override
    public final void onAttach(Object owner, app.level.SpriteEffect effect, Affine2 transform) {
        if (effect != null && owner instanceof PlayerShip) {
            this.initWith((PlayerShip) owner, transform, null);
            return;
        }
        super.onAttach(owner, effect, transform);
    }

    public final void initWith(PlayerShip ship, Affine2 transform, Creep leader) {
        // The target and leader are set after onAttach, so onAttach sees the previous values.
        this.onAttach(ship, null, transform);
        this.target = ship;
        this.leader = leader;
        this.setTintFromArray(this.scriptData);
        if (GameWorld2.instance.hasUnlock(123)) {
            // Integer math: 200 becomes 300.
            this.turnSpeedBase = (short) (this.turnSpeedBase * 150 / 100);
        }
        this.state5 = 1;
        this.flags = 1;
        this.mode = 1;
        (this.body = (Vehicle) PoolNode.pool[this.bodyType].requireChild()).configure(this, this, this.sprite, 0, 0, 0, 1, 0);
        Vehicle vehicle = this.body;
        vehicle.behaviorFlags &= ~8;
        // The body mode is 1 with flags2 bit value 1, otherwise 32.
        vehicle.mode = (this.flags2 & 1) == 0 ? 32 : 1;
        vehicle.searchRange = this.sightRange;
        int entry = vehicle.route.entry;
        vehicle.animator.offset = entry;
        // maxHealth is adjusted by ship stat 3, truncated to a short, and health starts full.
        short scaled = this.maxHealth = (short) NumUtil.adjust(this.maxHealth, ship.statValues[3]);
        this.speedRate = (short) (int) ship.statValues[4];
        this.health = scaled;
        this.attackStart = -1;
        this.moveEnd = -1;
    }

    /**
     * Puts the creep into state 0 and plays the onDeath effect.
     */
    public final void onKilled(Actor attacker, int cause) {
        this.state5 = 0;
        this.idleTimer = 0;
        this.resetVelocity();
        float value = 0.0f;
        this.speedScale = 0.0f;
        EffectSpec t = this.onDeath;
        if (t != null) {
            // speedScale stays 1 only when the death effect has flag bit 1. Otherwise it is 0.
            this.speedScale = (t.flags & 1) != 0 ? 1.0f : value;
        }
        this.setHighHalf(0);
        EffectSpec.spawnAt(this.onDeath, 0, this.sprite);
    }

    /**
     * Counts down the cooldown and, when allowed, starts an attack: through the wind-up
     * animation {@link #ability1} if there is one, otherwise straight away.
     */
    public final void tryAcquire() {
        // The cooldown keeps falling even when this method returns early, so it can go negative.
        this.cooldown -= GameWorld.scrollTick;
        AnimationPlayer sprite = this.sprite;
        boolean animFinished = sprite.isPlaying();
        if (animFinished && (this.abilityFlags & 1) != 0) return;
        if (!animFinished) {
            this.setTintFromArray(this.scriptData);
        }
        if ((this.flags & 1) == 0) return;
        if (!this.target.isIdle()) return;
        // In this mode the body always tracks the ship. Run flag 0x100 is set while the ship is at
        // full health, and an attack starts only once it is damaged.
        if ((this.flags2 & 1) != 0) {
            Vehicle targetTracker = this.body;
            PlayerShip ship = this.target;
            targetTracker.target = ship;
            targetTracker.lastTurnTime = GameWorld.currentTick;
            boolean isDamaged = ship.health < ship.baseHealth;
            targetTracker.runFlags = (isDamaged ? 0 : 256) | (targetTracker.runFlags & ~0x100);
            if (isDamaged && this.canAttack()) {
                short abilitySlot = this.ability1;
                if (abilitySlot != -1) {
                    this.state5 = 2;
                    this.setTint(abilitySlot);
                    // Same check as state 2: the wind-up may turn straight into the attack in this
                    // tick.
                    if (!sprite.isPlaying()) {
                        this.state5 = 3;
                        this.body.enterCruise();
                    }
                } else {
                    this.state5 = 3;
                    this.body.enterCruise();
                }
            }
        } else if (this.isInside(50.0f) && this.canAttack()) {
            short animId = this.ability1;
            if (animId != -1) {
                this.state5 = 2;
                this.setTint(animId);
                if (!sprite.isPlaying()) {
                    this.state5 = 3;
                    this.body.enterCruise();
                }
            } else {
                this.state5 = 3;
                this.body.enterCruise();
            }
        }
    }

    /**
     * Regenerates health at {@link #speedRate} per unit of frame time, up to {@link #maxHealth}.
     */
    public final void advanceHealth() {
        float dt = GameWorld.cameraScale;
        float charge = dt * this.speedRate;

        // If health exceeds maxHealth, the charge turns negative and pulls health back down. With
        // speedRate 3 and dt 2, at most 6 is added.
        float remainingArmor = this.maxHealth - this.health;
        charge = Math.min(remainingArmor, charge);
        this.health += charge;
    }

    @Override
    public final float getWeight() {
        return this.health;
    }

    @Override
    public final void append(PoolNode node) {
        // Copies only the template fields. scriptData and waypoints are shared by reference, and
        // runtime state is left to reset.
        Creep other = (Creep) node;
        abilityFlags = other.abilityFlags;
        flags2 = other.flags2;
        maxHealth = other.maxHealth;
        spawnMask = other.spawnMask;
        boundsLeft = other.boundsLeft;
        boundsRight = other.boundsRight;
        boundsTop = other.boundsTop;
        boundsBottom = other.boundsBottom;
        scriptData = other.scriptData;
        ability1 = other.ability1;
        ability2 = other.ability2;
        ability3 = other.ability3;
        turnSpeedBase = other.turnSpeedBase;
        turnSpeedMax = other.turnSpeedMax;
        waypoints = other.waypoints;
        sightRange = other.sightRange;
        moveSpeed = other.moveSpeed;
        bodyType = other.bodyType;
        spawnDelay = other.spawnDelay;
        onDeath = other.onDeath;
        copyActorFrom(other);
    }

    @Override
    public final boolean overlapsRect(float x1, float y1, float x2, float y2) {
        return this.body.animator.intersects(x1, y1, x2, y2);
    }

    @Override
    public final PoolNode requireChild() {
        PoolNode copy = acquire();
        copy.append(this);
        return copy;
    }

    @Override
    public final boolean isStopped() {
        // True only at exactly 0, which modifyAmount and onActiveChanged guarantee for a dead
        // creep.
        return this.health == 0.0f;
    }

    @Override
    public final PoolNode newInstance() {
        return new Creep();
    }

    @Override
    public final void readFrom(ByteReader reader) {
        // Fields must be read in this exact stream order.
        collisionLayer = 2;
        depth = 28672;
        // Bits 0-2 mark the optional ability fields, bits 3-4 set abilityFlags bits 1 and 2
        int packed5bit = reader.readBits(5) << 1;
        // Exactly one bit is set, selected by the byte.
        flags2 = (short) (1 << reader.readByte());
        maxHealth = (short) reader.readUnsignedShort();
        spawnMask = (short) reader.readUnsignedShort();
        boundsLeft = (short) reader.readUnsignedShort();
        boundsRight = (short) reader.readUnsignedShort();
        boundsTop = (short) reader.readUnsignedShort();
        boundsBottom = (short) reader.readUnsignedShort();
        // Four values are read and discarded to stay aligned with the stream.
        reader.readUnsignedShort();
        reader.readUnsignedShort();
        reader.readUnsignedShort();
        reader.readUnsignedShort();
        scriptData = reader.readShortArray();
        int shiftedOnce = packed5bit >> 1;
        if ((shiftedOnce & 1) != 0) {
            ability1 = (short) reader.readUnsignedShort();
        }
        int shiftedTwice = shiftedOnce >> 1;
        if ((shiftedTwice & 1) != 0) {
            ability2 = (short) reader.readUnsignedShort();
        }
        int shiftedThrice = shiftedTwice >> 1;
        if ((shiftedThrice & 1) != 0) {
            ability3 = (short) reader.readUnsignedShort();
        }
        turnSpeedBase = (short) reader.readUnsignedShort();
        turnSpeedMax = (short) reader.readUnsignedShort();
        int waypointCount = reader.readUnsignedShort();
        // Each waypoint is an (x, y, radius) triple.
        this.waypoints = new short[waypointCount * 3];
        for (int j = 0; j < waypointCount; j++) {
            int base = j * 3;
            this.waypoints[base + 0] = (short) reader.readUnsignedShort();
            this.waypoints[base + 1] = (short) reader.readUnsignedShort();
            this.waypoints[base + 2] = (short) reader.readUnsignedShort();
        }
        sightRange = (short) reader.readUnsignedShort();
        int moveSpeedRaw = reader.readUnsignedShort();
        // Scales by 24, so 30 becomes 720. Raw values above 1365 overflow the short.
        moveSpeed = (short) (moveSpeedRaw * 720 / 30);
        int tail = shiftedThrice >> 1;
        // -(bit) is either 0 or all ones, so the mask keeps 2 or 4 only when the bit is set. The
        // result is ORed into the existing flags.
        abilityFlags = (short) ((short) (2 & -(tail & 1) | abilityFlags) | -(tail >> 1 & 1) & 4);
        bodyType = (short) reader.readUnsignedShort();
        spawnDelay = (short) androidx.activity.f_2.c(reader, 720, 30);
        onDeath = EffectSpec.fromStream(reader);
    }

    @Override
    public final void onLink(GameObject other) {
    }

    @Override
    public final void reset() {
        super.reset();
        // Attacking stays off until initWith sets flags to 1.
        this.flags = 0;
        this.angle = 0.0f;
        this.turnRate = 0.0f;
        this.targetAngle = 0.0f;
        this.waypointIndex = 0;
        // -1 means no hold is running yet.
        this.nextCheckTick = -1;
        this.cooldown = 0;
        this.setHidden(true);
        this.setLowHalf(4);
        this.setHighHalf(0);
    }

    /**
     * Deactivates the creep and releases the body's target. When {@code active} is false the
     * creep is killed outright; otherwise it switches to {@link #turnSpeedMax}.
     */
    @Override
    public final void onActiveChanged(boolean active) {
        // Once bit 1 is set, setHalted(false) can never restore the attack bit.
        this.flags = (this.flags | 2) & ~1;
        Vehicle vehicle = this.body;
        vehicle.state = 5;
        vehicle.target = null;
        if (!active) {
            this.health = 0.0f;
            this.onKilled(null, 285);
        } else {
            short speed = this.turnSpeedBase = this.turnSpeedMax;
            // Only a moving creep gets the new speed right away. A stopped one picks it up on its
            // next departure.
            if (this.targetAngle > 0.0f) {
                this.setTurnTarget(speed, 720);
            }
        }
    }

    public final void setHalted(boolean halted) {
        if (halted) {
            this.flags &= ~1;
            if (this.state5 == 3) {
                Vehicle vehicle = this.body;
                vehicle.runFlags = (vehicle.runFlags | 2) & ~5;
            }
        } else {
            int current = this.flags;
            // A deactivated creep is never re-enabled here.
            if ((current & 2) == 0) {
                this.flags = current | 1;
            }
        }
    }

    @Override
    public final void onTick() {
        this.body.flushMovement();
    }
}
