/*
 * Runs a compound unit made of a body sprite, child objects built from a six-short-per-row spawn
 * table, and member snapshots built from memberTypes. readFrom decodes the configuration and
 * copyFrom shares it by reference. initialize then creates children and members and enters state 5
 * or 2. Each frame onAdded does per-state work and then one transition step: state 2 (tryTrigger)
 * gathers ready members into pendingMask, beginSequence moves to 3 or straight to 4 (enterDeploy),
 * and finishWait returns to 2. explode ends in state 8 or the follow state 7, and the child slots
 * live in the bit masks activeMask and removedMask.
 */
package game.entity;

import app.level.BitmaskFilter;
import app.level.PooledAction;
import app.level.SpawnTable;
import app.level.Instruction;
import app.level.SpriteEffect;
import math.Affine2;
import math.Box;
import math.Path;
import app.mesh.MeshBuilder;
import mojo.ByteReader;
import mojo.Platform;
import mojo.PoolNode;
import app.render.AnimationPlayer;
import app.render.FollowerSprite;
import app.render.Sprite;
import util.MathUtil;

/**
 * Subclasses must supply onPrepare and may override afterInit. Every state2 value handled in this
 * class lies between 0 and 8.
 */
public abstract class UnitGroup extends Unit {

    /**
     * Set by createChildren to spawnTable.length / 6, or to 0 when extraFlags has 0x20, and zeroed
     * by stop.
     */
    public int childCount;
    /**
     * Bit i stands for children[i] being in the world's sprite list; onRemove, canInteract and
     * explode read or change it.
     */
    public long activeMask;
    public AttachedObject[] children;

    /**
     * Handed to setTintFromArray whenever the body sprite is idle; readFrom sets extraFlags 0x10
     * when this array is empty, which hides the body sprite from drawing and bounds.
     */
    public short[] unitTypes;
    public short openAction = -1;
    public short closeAction = -1;
    public short stateId = -1;
    /**
     * Holds a raw column count after readFrom; initialize turns it into the last column of the
     * stateId part, which enterDeploy and finishWait use as the end of the deploy frame range.
     */
    public short stateCounter = -1;
    public short destinationId = -1; // frame shown when the group leaves
    public short targetId2 = -1;     // kind of the follower sprite spawned on leaving
    public final FollowerSprite targetNavigator = new FollowerSprite();

    /**
     * Six shorts per child slot, in read order: pool type index, anchor point index, x and y
     * anchor values, depth offset, and the bit that canInteract uses as its default mask.
     */
    public short[] spawnTable;
    /**
     * Bit i set keeps slot i out of the world when onRemove rebuilds activeMask; readFrom fills
     * one bit per row.
     */
    public long removedMask;

    public short[] memberTypes;
    public Instruction[] modifiers;
    public int memberCount;
    /**
     * Reused across initialize calls when it is large enough, so entries past memberCount may be
     * stale.
     */
    public StateSnapshot[] members;

    /**
     * Bit i of this int selects members[i]; it is set by tryTrigger and cleared by tryAttack and
     * initialize, while beginSequence and enterDeploy only read it.
     */
    public int pendingMask;     // members selected to fire
    /**
     * tryTrigger does nothing until GameWorld.currentTick reaches this value; tryAttack can only
     * push it later.
     */
    public int deadline;
    public int elapsed2;        // follower timer for state 7

    public float speedScale2;   // product of the members' brake scales
    /**
     * Integer.MAX_VALUE means the first trigger delay has not been chosen yet.
     */
    public int nextCheck;
    public byte spawnType;
    public int scheduleTick;
    public float pendingRotation;

    /**
     * One static box is shared by all groups, so its contents are valid only during a single
     * onDispose call.
     */
    public static final Box boundsScratch = new Box();

    @Override
    public final void onRemove() {
        super.onRemove();

        // Copy each member's route depth onto its movement sprite.
        for (int i = 0, n = memberCount; i < n; i++) {
            StateSnapshot m = members[i];
            // Restores each member sprite's draw offset from its route before the body updates
            // again.
            m.movement.offset = m.route.baseOffset;
        }

        // Runs one full per-frame update before any child is added back.
        onAdded();

        // Add every child slot that is not marked as removed.
        activeMask = 0;
        // activeMask is rebuilt from scratch, so a slot whose removedMask bit is set stays out
        // even if it was active before.
        for (int i = 0; i < childCount; i++) {
            if ((removedMask & (1L << i)) == 0) {
                activeMask |= (1L << i);
                GameWorld2.instance.addSprite(children[i]);
            }
        }

        if (modifiers != null) {
            // The modifier instructions run against the body sprite's current matrix.
            Affine2 mtx = sprite.getMatrix();
            Instruction.runAll(modifiers, this, mtx, false, 2);
        }
    }

    /**
     * Per-frame update: advances the body sprite, runs the current state's
     * per-frame work and then its transition step.
     */
    @Override
    public final void onAdded() {
        // When updateState returns true, the whole frame is skipped, including the sprite advance.
        if (updateState()) return;

        // scrollTick is the frame step shared by the sprite advance, fire, advanceAnim and the
        // state 7 follower timer.
        int tick = GameWorld.scrollTick;
        sprite.advance(tick);
        fire(tick);
        advanceAnim(tick);

        // State 6 is excluded because its transition step below already calls updatePause, which
        // would otherwise run twice in one frame.
        if ((flags & 0x1000) != 0 && state2 != 6) {
            super.updatePause();
        }

        // Per-state work: state 1 also runs updateTransition, state 5 only rescales, and state 6
        // moves by the screen scale for this.state. State 7 skips computeScale, so members' motion
        // is not updated while following.
        switch (state2) {
            case 0:
            case 2:
            case 3:
            case 4:
                onPrepare();
                computeScale();
                tickAmbientSound();
                break;
            case 1:
                updateTransition(unitTypes);
                onPrepare();
                computeScale();
                break;
            case 5:
                computeScale();
                break;
            case 6:
                moveWithinArea(GameWorld2.screenScale[this.state], 0.0F, 0.0F);
                commitPosition();
                computeScale();
                break;
            case 7:
                onPrepare();
                break;
            default:
                break;
        }

        // Transition step; state 0 runs tickRespawn instead of a switch case.
        int variant = state2;
        if (variant != 0) {
            switch (variant) {
                case 2:
                    tryTrigger();
                    break;
                case 3:
                    // Holds state 3 while the body sprite still plays the animations started by
                    // beginSequence, then deploys.
                    if (sprite.isPlaying()) {
                        break;
                    }
                    enterDeploy();
                    break;
                case 4:
                    finishWait();
                    break;
                case 5: {
                    // State 5 is entered from initialize when the effect has a positive speedX,
                    // and it waits until currentTick reaches elapsed.
                    if (!sprite.isPlaying()) {
                        setTintFromArray(unitTypes);
                    }
                    if (GameWorld.currentTick < elapsed) {
                        break;
                    }
                    // A stored rotation is used once and then zeroed; a zero or negative value is
                    // never applied.
                    if (pendingRotation > 0f) {
                        float r = pendingRotation;
                        pendingRotation = 0f;
                        setTargetRotation(r, 1440);
                    }
                    // Motion and knockback are cleared so the group starts state 2 at rest.
                    velocityX = 0f;
                    velocityY = 0f;
                    knockbackUntil = 0;
                    state2 = 2;
                    break;
                }
                case 6:
                    updatePause();
                    break;
                case 7: {
                    // With no follower kind, state 7 has nothing left to animate.
                    if (targetId2 == -1) {
                        break;
                    }
                    elapsed2 += tick;
                    FollowerSprite followerSprite = targetNavigator;
                    // Once the fade reports done, targetId2 becomes -1, which also stops onTick
                    // from drawing the follower.
                    if (Unit.updateFade(followerSprite, elapsed2, targetX, targetY)) {
                        targetId2 = -1;
                        break;
                    }
                    // The follower takes driftX as its speed scale and driftY as its y origin. It
                    // then copies the body transform every frame so it stays on the body.
                    float trail = this.driftX;
                    float sway = this.driftY;
                    followerSprite.speedScale = trail;
                    followerSprite.originY = sway;
                    followerSprite.copyTransform(sprite);
                    followerSprite.draw(tick);
                    followerSprite.refreshBounds();
                    break;
                }
                default:
                    break;
            }
        } else {
            tickRespawn();
        }
    }

    /** Subclass per-frame hook, run before the transition step. */
    public abstract void onPrepare();

    /**
     * State 2: waits for the deadline, collects the members that are ready
     * to fire and then starts the firing sequence.
     */
    public void tryTrigger() {
        // While the body sprite plays and extraFlags has bit 1, the trigger waits; while it is
        // idle, the tint is reapplied.
        boolean finished = sprite.isPlaying();
        if (finished && (extraFlags & 1) != 0) return;
        if (!finished) {
            setTintFromArray(unitTypes);
        }
        if (GameWorld.currentTick < deadline) return;
        // Triggering needs flags bit 4 and no extraFlags 0x2000; initialize sets 0x2000 when the
        // effect has flag 8.
        if ((flags & 4) == 0 || (flags & 0x2000) != 0) return;

        int ready = 0;
        // Members are only checked within 50 units. For example, if members 0 and 2 are in state 0
        // with runFlags 0x10 set, 0x04 clear and enough loops, ready becomes 0b101 = 5.
        if (isInside(50.0F)) {
            for (int i = 0, n = memberCount; i < n; i++) {
                StateSnapshot m = members[i];
                int runFlags = m.runFlags;
                boolean ok = m.state == 0
                        && (runFlags & 0x10) != 0
                        && (runFlags & 0x04) == 0
                        && m.progress >= m.maxLoops;
                if (ok) ready |= (1 << i);
            }
        }
        if (ready == 0) return;
        // pendingMask is stored even when the delay or tier checks below return early.
        pendingMask = ready;

        // The first trigger waits for a delay chosen by the lowest attribute bit.
        if (GameWorld.currentTick < nextCheck) {
            if (nextCheck == Integer.MAX_VALUE) {
                // Example: if attributeFlags & 0xf is 0b0110, the lowest set bit is 1, so the wait
                // is statBuffer[1] ticks. If no low bit is set, the wait is 0.
                int items = attributeFlags & 0xf;
                int t = items == 0 ? 0
                        : PlayerShip.statBuffer[Integer.numberOfTrailingZeros(items)];
                nextCheck = GameWorld.currentTick + t;
            }
            if (GameWorld.currentTick < nextCheck) return;
        }

        // With a tier config for spawnType, the group never starts its own sequence here. The call
        // on slot.members is made only after that slot's nextTime has passed.
        if ((extraFlags & 0x1000) != 0) {
            SpawnTable slot = Stage.tierConfigs[spawnType];
            if (slot != null) {
                if (GameWorld.currentTick > slot.nextTime) {
                    slot.members.a(this);
                }
                return;
            }
        }
        beginSequence();
    }

    @Override
    public void onTick() {
        int variant = state2;
        AnimationPlayer self = sprite;

        if (variant == 7) {
            if (destinationId != -1 && GameWorld2.isVisibleSprite(self)) {
                GameWorld2.addDrawable(self);
            }
            if (targetId2 != -1) {
                FollowerSprite homingSprite = this.targetNavigator;
                if (GameWorld2.isVisibleSprite(homingSprite)) {
                    GameWorld2.addDrawable(homingSprite);
                }
            }
            return;
        }

        boolean visible = (extraFlags & 0x10) == 0
                && GameWorld2.isVisibleSprite(self);
        if ((extraFlags & 0x80) == 0) {
            if (visible) {
                GameWorld2.addDrawable(self);
            }
            for (int i = 0, n = memberCount; i < n; i++) {
                members[i].flushMovement();
            }
        } else {
            for (int i = 0, n = memberCount; i < n; i++) {
                members[i].flushMovement();
            }
            if (visible) {
                GameWorld2.addDrawable(self);
            }
        }
    }

    @Override
    public final Path createShape() {
        Path acc = this.boundsCache;
        // Resetting verbCount clears the cached path so the same Path object is rebuilt each call.
        acc.verbCount = 0;
        // The shape is the body, unless extraFlags 0x10 hides it, plus every active member sprite.
        if ((extraFlags & 0x10) == 0) {
            this.sprite.drawWith(acc);
        }
        for (int i = 0, n = memberCount; i < n; i++) {
            AnimationPlayer member = members[i].movement;
            if (member.active) {
                member.drawWith(acc);
            }
        }
        return acc;
    }

    @Override
    public final void onDispose() {
        Box box = boundsScratch;
        if ((extraFlags & 0x10) == 0) {
            this.sprite.drawCurrent();
            Box mb = MeshBuilder.boxA;
            box.minX = mb.minX;
            box.minY = mb.minY;
            box.maxX = mb.maxX;
            box.maxY = mb.maxY;
        } else {
            // With the body hidden, the box starts with zero width at positionX. minY and maxY
            // keep whatever the shared box held before.
            box.maxX = box.minX = positionX;
        }
        for (int i = 0, n = memberCount; i < n; i++) {
            AnimationPlayer memberSprite = members[i].movement;
            if (memberSprite.active) {
                memberSprite.drawCurrent();
                Box scratch = MeshBuilder.boxA;
                float minX = scratch.minX;
                float maxX = scratch.maxX;
                // Zero-width member boxes are skipped, and the first real one replaces a
                // zero-width start. Example: the body is hidden, member A spans x 2 to 5 and
                // member B spans 4 to 9, so the box becomes 2 to 5 and then 2 to 9.
                if (minX != maxX) {
                    if (box.minX == box.maxX) {
                        box.minX = minX;
                        box.minY = scratch.minY;
                        box.maxX = maxX;
                        box.maxY = scratch.maxY;
                    } else {
                        box.union(box, scratch);
                    }
                }
            }
        }
        setBounds(box.minX, box.minY, box.maxX, box.maxY);
    }

    @Override
    public void onHit(Actor source, int time) {
        super.onHit(source, time);
        // Forwards the hit to every alive child, whether or not its activeMask bit is set.
        for (int i = 0; i < childCount; i++) {
            AttachedObject object = children[i];
            if (object.isAlive()) {
                object.onHit(source, time);
            }
        }
    }

    @Override
    public void resetFields(Actor source, int mode) {
        super.resetFields(source, mode);

        // Members switch to state 4 and run their attached instruction and effect.
        for (int i = 0, n = memberCount; i < n; i++) {
            StateSnapshot m = members[i];
            m.state = 4;
            m.target = null;
            Instruction.runOne(m.attachment, m.host, m.movement.getMatrix());
            EffectSpec.spawnAt(m.crossing, 0, m.movement);
        }

        for (int i = 0; i < childCount; i++) {
            if ((activeMask & (1L << i)) != 0) {
                AttachedObject o = children[i];
                // 0x20 is set on every active child first. Only children without 0x10 are then
                // reset, with no source and mode 284.
                if (((o.flags |= 0x20) & 0x10) == 0) {
                    o.resetFields(null, 284);
                }
            }
        }
    }

    @Override
    public void onSpawn() {
        // Only groups with a leave frame or a follower get new delays and a cleared schedule.
        int mode = destinationId != -1 || targetId2 != -1 ? 1 : 0;
        if (mode != 0) {
            this.setDelays(0, 720);
            scheduleTick = 0;
        }
        pendingRotation = 0f;
        rotationSpeed = 0f;
    }

    @Override
    public boolean explode() {
        super.explode();

        // Mark every active child; stopped ones are removed right away.
        for (int i = 0; i < childCount; i++) {
            if ((activeMask & (1L << i)) != 0) {
                Unit c = children[i];
                c.flags |= 0x40;
                int s = c.state2;
                if (s == 0 || s == 7) {
                    if ((c.extraFlags & 0x400) == 0) {
                        GameWorld2.instance.removeSprite(c);
                    }
                }
            }
        }

        // owned is false only when a leave frame or follower is configured and flags 0x20 is
        // clear. Example: with destinationId set and flags 0x20 clear, the group enters state 7
        // and returns false.
        boolean owned = !((destinationId != -1 || targetId2 != -1) && (flags & 0x20) == 0);
        boolean terminal = (extraFlags & 0x400) == 0;
        if (owned & terminal) {
            state2 = 8;
            GameWorld2.instance.removeSprite(this);
            return true;
        } else {
            enterFollow();
            return false;
        }
    }

    @Override
    public void onAttach(Object owner, SpriteEffect effect, Affine2 matrix) {
        super.onAttach(owner, effect, matrix);
    }

    @Override
    public final boolean tryAttack(Actor source, int time) {
        for (int i = 0, n = memberCount; i < n; i++) {
            StateSnapshot m = members[i];
            // Example: runFlags 0x15 becomes 0x12, with 0x02 set and 0x01 and 0x04 cleared.
            // Clearing 0x04 lets tryTrigger count the member again.
            m.runFlags = (m.runFlags | 0x02) & ~(0x01 | 0x04);
        }
        pendingMask = 0;
        // The deadline is only ever pushed later: with deadline 500, current tick 300 and time
        // 100, it stays 500.
        deadline = Math.max(deadline, GameWorld.currentTick + time);
        // An open sequence still in progress is dropped back to state 2; pendingMask is already
        // cleared above.
        if (state2 == 3) state2 = 2;
        super.tryAttack(source, time);
        return true;
    }

    @Override
    public final void onFire() {
        // Starts a sequence with whatever pendingMask holds at that moment.
        if (state2 == 2) beginSequence();
    }

    @Override
    public void applyAttributes(EffectSpec spec) {
        // The effect spawns on the first member's sprite when bit 2 is set,
        // otherwise on the body sprite.
        AnimationPlayer anchor = (extraFlags & 2) != 0 ? members[0].movement : sprite;
        EffectSpec.spawnWithScale(spec, this, anchor, 0.0F, 0.0F, true);
    }

    @Override
    public final boolean finishAttack(Actor source, int time) {
        // Groups in state 0 or 7 refuse to finish.
        if (state2 == 0 || state2 == 7) return false;

        int flags = extraFlags;
        // With 0x100 the group finishes only after health is no longer positive. With 0x200, a
        // positive power and health exactly 0 finish it at once.
        if ((flags & 0x100) != 0 && health > 0.0F) return false;

        if ((flags & 0x200) != 0 && power > 0 && health == 0.0F) {
            resetFields(source, time);
            return true;
        }

        // Children are scanned in slot order. The first stopped child carrying 0x200 ends the
        // scan, and any running child carrying 0x100 before it blocks the finish. Example: slots
        // [stopped 0x200, running 0x100] end in a reset and true.
        for (int i = 0; i < childCount; i++) {
            AttachedObject object = children[i];
            boolean stopped = object.isStopped();
            int childFlags = object.extraFlags;
            boolean gated = (childFlags & 0x100) != 0;
            if (stopped && (childFlags & 0x200) != 0) {
                break;
            }
            if (!stopped && gated) {
                return false;
            }
        }
        resetFields(source, time);
        return true;
    }

    @Override
    public final boolean overlapsRect(float centerX, float centerZ, float labelZ, float yaw) {
        // 0x8000 is set by initialize when any member's typeFlags has bit 2, and it changes how
        // the body bounds test runs.
        boolean pass = (extraFlags & 0x8000) != 0;
        if (sprite.intersectsBounds(centerX, centerZ, labelZ, yaw, pass)) return true;
        for (int i = 0, n = memberCount; i < n; i++) {
            Sprite memberSprite = members[i].movement;
            if (memberSprite.active && memberSprite.intersects(centerX, centerZ, labelZ, yaw)) {
                return true;
            }
        }
        return false;
    }

    /** States 0, 7 and 8 count as stopped. */
    @Override
    public boolean isStopped() {
        int variant = state2;
        return variant == 0 || variant == 7 || variant == 8;
    }

    @Override
    public void readFrom(ByteReader reader) {
        super.readFrom(reader);
        // The header holds 14 flag bits. Bit 0 gates spawnType and bits 1 to 6 gate the six
        // optional shorts. Bits 7 to 13 map to extraFlags 0x80, 0x1, 0x2, 0x4, 0x400, 0x100 and
        // 0x200.
        int header = reader.readBits(14);
        header = (header << 1) >> 1;
        if ((header & 0x01) != 0) {
            this.spawnType = (byte) reader.readByte();
        }
        // unitTypes is always read, between the spawnType bit and the optional shorts.
        this.unitTypes = reader.readShortArray();
        header >>= 1;
        if ((header & 0x01) != 0) {
            this.openAction = (short) reader.readShort();
        }
        header >>= 1;
        if ((header & 0x01) != 0) {
            this.closeAction = (short) reader.readShort();
        }
        header >>= 1;
        if ((header & 0x01) != 0) {
            this.stateId = (short) reader.readShort();
        }
        header >>= 1;
        if ((header & 0x01) != 0) {
            this.stateCounter = (short) reader.readShort();
        }
        header >>= 1;
        if ((header & 0x01) != 0) {
            this.destinationId = (short) reader.readShort();
        }
        header >>= 1;
        if ((header & 0x01) != 0) {
            this.targetId2 = (short) reader.readShort();
        }
        // (length - 1) >> 31 is -1 only when the array is empty, so 0x10 is set exactly for an
        // empty unitTypes array.
        int sign = unitTypes.length - 1 >> 31;
        header >>= 1;
        // -(bit) & mask gives the mask when the bit is 1 and 0 otherwise; for example, bit 1 gives
        // -1 & 0x80 = 0x80.
        int passthrough = -(header & 0x01) & 0x80;
        header >>= 1;
        int gameOver = -(header & 0x01) & 1;
        header >>= 1;
        int first = -(header & 0x01) & 2;
        header >>= 1;
        int auto = -(header & 0x01) & 4;
        header >>= 1;
        int collisionSkipped = -(header & 0x01) & 0x400;
        header >>= 1;
        int gameOver2 = -(header & 0x01) & 0x100;
        header >>= 1;
        int independent = -(header & 0x01) & 0x200;
        // Bits are only added here, never cleared, and 0x1000 is always set.
        this.extraFlags
                = sign & 0x10
                | this.extraFlags
                | independent
                | gameOver2
                | collisionSkipped
                | auto
                | first
                | gameOver
                | passthrough
                | 4096;
        int childCount = reader.readShort();
        // 0x20 marks a count of zero or less, which makes createChildren build no children.
        sign = childCount - 1 >> 31;
        this.extraFlags = this.extraFlags | sign & 0x20;
        if (childCount > 0) {
            int bit;
            this.spawnTable = new short[childCount * 6];
            // Each row is one removed bit and then short, byte, short, short, byte, byte. They are
            // stored in that order at offsets 0 to 5.
            for (int i = 0; i < childCount; i++) {
                bit = reader.readBits(1);
                bit <<= 1;
                short colorIndex = (short) reader.readShort();
                short poseId = (short) reader.readByte();
                short boneIndex = (short) reader.readShort();
                short weight = (short) reader.readShort();
                short partIndex = (short) reader.readByte();
                short seed = (short) reader.readByte();
                this.removedMask = this.removedMask | ((long) ((bit >> 1) & 0x01) << i);
                int shift = i * 6;
                this.spawnTable[shift + 0] = colorIndex;
                this.spawnTable[shift + 1] = poseId;
                this.spawnTable[shift + 4] = partIndex;
                this.spawnTable[shift + 2] = boneIndex;
                this.spawnTable[shift + 3] = weight;
                this.spawnTable[shift + 5] = seed;
            }
        }
        this.memberTypes = reader.readShortArray();
        // 0x40 marks an empty memberTypes array, which makes initialize create no members.
        sign = memberTypes.length - 1 >> 31;
        this.extraFlags = this.extraFlags | sign & 0x40;
        boolean hasModifiers = reader.readBit();
        if (hasModifiers) {
            int length = reader.readShort();
            this.modifiers = Instruction.readInstructions(reader, length);
        }
    }

    @Override
    public boolean updatePause() {
        if (!sprite.isPlaying()) setTintFromArray(unitTypes);
        return super.updatePause();
    }

    @Override
    public boolean canInteract(Object source, Affine2 matrix, PooledAction command) {
        if (super.canInteract(source, matrix, command)) {
            return true;
        }
        byte opcode = command.type;
        int index = 0;
        // Only opcode 53 is handled here, and it always returns true; a group with no children
        // accepts it without doing anything.
        if (opcode == 53) {
            int count = childCount;
            if (count == 0) {
                return true;
            }
            AttachedObject sender = (AttachedObject) source;
            BitmaskFilter maskCommand = (BitmaskFilter) command;
            AttachedObject[] list = children;
            // Find the slot of the sending child.
            while (true) {
                if (index >= count) {
                    index = -1;
                    break;
                }
                if (Platform.objectsEqual(sender, list[index])) {
                    break;
                }
                index++;
            }
            // By default only the sender's slot restarts, and spawn and despawn default to the bit
            // stored at offset 5 of the sender's row. A mask of -1 selects the default.
            long restart = 1L << index;
            int row = index * 6;
            long spawn = maskCommand.maskA;
            long despawn = maskCommand.maskB;
            long restartOverride = maskCommand.maskC;
            if (restartOverride != -1L) {
                restart = restartOverride;
            }
            if (spawn == -1L) {
                spawn = 1L << this.spawnTable[row + 5];
            }
            if (despawn == -1L) {
                despawn = 1L << this.spawnTable[row + 5];
            }
            // Restart the selected children.
            while (restart != 0L) {
                // -mask & mask isolates the lowest set bit, and bitCount(bit - 1) is its slot.
                // Example: a mask of 0b1010 visits slot 1 and then slot 3.
                long bit = -restart & restart;
                restart &= ~bit;
                int slot = Long.bitCount(bit - 1L);
                AttachedObject child = children[slot];
                boolean attached = child.isAlive();
                if (attached) {
                    child.stop();
                }
                activeMask = bit | activeMask;
                child.reset();
                child.initialize(null);
                // A child that was alive is put back through onRemove. Any other child is linked
                // in after the nearest lower alive slot, or after the group, so list order follows
                // slot order.
                if (attached) {
                    child.onRemove();
                    continue;
                }
                Actor previous;
                do {
                    if (--slot < 0) {
                        previous = this;
                        break;
                    }
                    previous = children[slot];
                } while (!previous.isAlive());
                GameWorld world = GameWorld2.instance;
                GameWorld.insertAfter(previous, child);
                world.recycleSprite(child);
            }
            // Remove the selected active children.
            while (despawn != 0L) {
                long bit = -despawn & despawn;
                long rest = ~bit;
                despawn &= rest;
                long active = activeMask;
                if ((active & bit) != 0L) {
                    activeMask = rest & active;
                    int slot = Long.bitCount(bit - 1L);
                    GameWorld2.instance.removeSprite(children[slot]);
                }
            }
            // Spawn the selected inactive children.
            while (spawn != 0L) {
                long bit = -spawn & spawn;
                spawn &= ~bit;
                long active = activeMask;
                if ((active & bit) == 0L) {
                    activeMask = active | bit;
                    int slot = Long.bitCount(bit - 1L);
                    AttachedObject child = children[slot];
                    child.reset();
                    child.initialize(null);
                    Actor previous;
                    do {
                        if (--slot < 0) {
                            previous = this;
                            break;
                        }
                        previous = children[slot];
                    } while (!previous.isAlive());
                    GameWorld world = GameWorld2.instance;
                    GameWorld.insertAfter(previous, child);
                    world.recycleSprite(child);
                }
            }
            return true;
        }
        return false;
    }

    public final void copyFrom(UnitGroup spawnSource) {
        // Arrays are shared by reference with the source, and the parent class's fields are copied
        // last.
        this.unitTypes = spawnSource.unitTypes;
        this.openAction = spawnSource.openAction;
        this.closeAction = spawnSource.closeAction;
        this.stateId = spawnSource.stateId;
        this.stateCounter = spawnSource.stateCounter;
        this.destinationId = spawnSource.destinationId;
        this.targetId2 = spawnSource.targetId2;
        this.spawnTable = spawnSource.spawnTable;
        this.removedMask = spawnSource.removedMask;
        this.memberTypes = spawnSource.memberTypes;
        this.modifiers = spawnSource.modifiers;
        super.copyFrom(spawnSource);
    }

    public void initialize(SpriteEffect effect) {
        // The sentinel makes tryTrigger choose the first delay on demand.
        this.nextCheck = Integer.MAX_VALUE;
        this.deadline = GameWorld.currentTick;
        if (effect != null) {
            short flags = effect.flags;
            if ((flags & 1) != 0) {
                // Without 0x1000, tryTrigger no longer routes through the tier config; effect flag
                // 0x10 adds 0x4000.
                extraFlags = this.extraFlags & ~0x1000;
            }
            if ((flags & 8) != 0) {
                this.extraFlags = this.extraFlags | 0x2000;
            }
            if ((flags & 0x10) != 0) {
                this.extraFlags = this.extraFlags | 0x4000;
            }
            Stage level = GameWorld2.level;
            ResistanceProfile profile = level.stateMachine;
            int delay = effect.spawnDelay;
            short scalePercent = delay >= 0 ? profile.speed : 100;
            // The delay is scaled by the level speed percent and rounded. Delay 30 at speed 150
            // gives (4500 + 50) / 100 = 45. A negative delay uses 100, so -10 gives -950 / 100 =
            // -9.
            this.deadline = this.deadline + ((delay * scalePercent + 50) / 100);
        }
        if (power == 0) {
            short value = 9;
            int key = 128;
            setPacked(key, value);
        }
        if (this.stateId != -1) {
            MeshBuilder[] parts = MeshBuilder.parts;
            MeshBuilder part = parts[this.stateId];
            // The count is converted in place: -1 takes the part's widthHint, and otherwise minCol
            // is added. For example, minCol 4 and a count of 2 give 6.
            if (this.stateCounter == -1) {
                this.stateCounter = (short) part.widthHint;
            } else {
                this.stateCounter = (short) (part.minCol + this.stateCounter);
            }
        }

        AnimationPlayer sprite = this.sprite;
        sprite.elapsed = 1;
        sprite.endTick = 0;
        setTintFromArray(unitTypes);
        // The body starts half way through its frames, after its timing has been reset and its
        // tint applied.
        sprite.advance(MathUtil.toTicks(sprite.frameCount / 2));
        commitPosition();

        // Children are built after the deadline is final, so each one inherits the delayed
        // deadline.
        createChildren(effect);

        pendingMask = 0;
        speedScale2 = 1.0f;
        if ((extraFlags & 0x40) != 0) {
            memberCount = 0;
        } else {
            int gameOver = GameWorld.currentTick;
            // Members get the time left until the deadline as their lifetime.
            int lifetime = deadline - gameOver;
            memberCount = memberTypes.length;
            if (members == null || members.length < memberCount) {
                members = new StateSnapshot[memberCount];
            }
            int sign = 0;
            for (int i = 0; i < memberCount; i++) {
                short typeId = memberTypes[i];
                StateSnapshot member = (StateSnapshot) PoolNode.pool[typeId].requireChild();
                member.configure(this, this, this.sprite, 0, 0, 0, facingSign, lifetime);

                sign |= (member.typeFlags & 2) != 0 ? 1 : 0;
                members[i] = member;
            }
            // Any member whose typeFlags has bit 2 switches on the 0x8000 overlap mode.
            extraFlags |= sign != 0 ? 0x8000 : 0;
        }

        // The hook runs after children and members exist but before the starting state is chosen.
        afterInit(effect);

        int speedX = effect != null ? effect.speedX : 0;
        if (speedX > 0) {
            this.state2 = 5;
            // A positive speedX starts in state 5 until the scaled timer ends. The trigger
            // deadline moves past it by 720 more ticks.
            int scaledTimer = MathUtil.scaleTicks(speedX, 10);
            this.elapsed = GameWorld.currentTick + scaledTimer;
            this.deadline = this.deadline + (scaledTimer + 720);
        } else {
            this.state2 = 2;
        }
    }

    public void afterInit(SpriteEffect effect) {
    }

    public final void createChildren(SpriteEffect effect) {
        // Children are built here but not added to the world; onRemove and canInteract do that.
        if ((extraFlags & 0x20) != 0) {
            childCount = 0;
            return;
        }
        childCount = spawnTable.length / 6;
        if (children == null || children.length < childCount) {
            children = new AttachedObject[childCount];
        }
        for (int i = 0; i < childCount; i++) {
            int shift = i * 6;
            short rowTypeIndex = spawnTable[shift + 0];
            short anchorPointIndex = spawnTable[shift + 1];
            short depthOffset = spawnTable[shift + 4];
            short scaleXPercent = spawnTable[shift + 2];
            short scaleYPercent = spawnTable[shift + 3];
            AttachedObject child = (AttachedObject) PoolNode.pool[rowTypeIndex].requireChild();
            child.bitIndex = (short) i;
            child.parent = this;
            // The group's attribute bits are added to the child's and never removed.
            child.attributeFlags = child.attributeFlags | attributeFlags;
            AnimationPlayer parent = this.sprite;
            child.anchor = parent;
            child.anchorPointIndex = anchorPointIndex;
            child.anchorX2 = scaleXPercent;
            child.anchorY2 = scaleYPercent;
            child.deadline = deadline;
            // Depth is the body's offset, or the FADE_TABLE entry when the child has a variant,
            // plus the row's depth offset.
            child.depth = (child.variantId == -1 ? parent.offset
                    : EffectSpec.FADE_TABLE[child.variantId])
                    + depthOffset;
            child.onAttach(this, effect, parent.getMatrix());
            child.positionX = parent.x;
            child.positionY = parent.y;
            child.sortOrder = this.sortOrder;
            child.updateVelocity(1.0f);
            // The child's own initialize runs last, after anchor, position and deadline are in
            // place.
            child.initialize(effect);
            this.children[i] = child;
        }
    }

    @Override
    public void stop() {
        // Pull active children out of the layer list before recycle.
        for (int i = 0; i < childCount; i++) {
            if ((activeMask & (1L << i)) != 0) {
                GameWorld2.instance.removeSprite(children[i]);
            }
        }
        // Every slot is released, including inactive ones, after the active ones have left the
        // layer list.
        for (int i = 0; i < childCount; i++) {
            children[i].release();
            children[i] = null;
        }
        childCount = 0;
        for (int i = 0, n = memberCount; i < n; i++) {
            members[i].release();
            members[i] = null;
        }
        memberCount = 0;
        super.stop();
    }

    // Plays the opening animation of the group sprite.
    public final void startOpen(short anim) {
        if (anim != -1) setTint(anim);
    }

    // Queues the closing animation as the group's move track.
    public final void startClose(short anim) {
        if (anim != -1) setMoveAnim(anim, false, false);
    }

    public final void beginSequence() {
        // Without a close animation, the open animation is never played and the group deploys at
        // once. Otherwise pending members get runFlags 0x40 while state 3 waits for the
        // animations.
        if (closeAction != -1) {
            state2 = 3;
            startOpen(this.openAction);
            startClose(this.closeAction);
            int seq = pendingMask;
            for (int i = 0, n = memberCount; i < n; i++) {
                if ((seq & (1 << i)) != 0) {
                    members[i].runFlags |= 0x40;
                }
            }
        } else {
            enterDeploy();
        }
    }

    /**
     * Enters state 7: shows the leave frame on the body sprite and starts
     * the follower sprite when one is configured.
     */
    public void enterFollow() {
        this.state2 = 7;
        this.elapsed2 = 0;
        // advanceMove runs before the leave frame is set.
        setPacked(0, 0);
        advanceMove();

        if (this.destinationId != -1) {
            AnimationPlayer attachment = this.sprite;
            // The leave frame is set only if the body is not already showing it, so entering again
            // does not restart it.
            if (!attachment.isFrame(this.destinationId)) {
                attachment.setFrameTiming(this.destinationId, 0);
            }
        }
        if (this.targetId2 != -1) {
            FollowerSprite homingSprite = this.targetNavigator;
            // The follower starts at the body's transform, on layer 2 with draw flags 0x5000.
            homingSprite.layer = 2;
            homingSprite.drawFlags = 0x5000;
            homingSprite.setKind(this.targetId2);
            AnimationPlayer parentSprite = this.sprite;
            homingSprite.copyTransform(parentSprite);
            homingSprite.configure(-1, 0, false);
            homingSprite.spawn(0, 0);
            homingSprite.refreshBounds();
        }
    }

    public final void enterDeploy() {
        state2 = 4;
        if (stateId != -1) {
            // The deploy frames run from the part's minCol to stateCounter; without a stateId, the
            // tint is reapplied only when the sprite is idle.
            sprite.setFrameRange(stateId, MeshBuilder.parts[stateId].minCol, stateCounter, 1);
        } else if (!sprite.isPlaying()) {
            setTintFromArray(unitTypes);
        }

        // Only members picked by tryTrigger start cruising; pendingMask is not cleared here.
        int seq = pendingMask;
        for (int i = 0, n = memberCount; i < n; i++) {
            if ((seq & (1 << i)) != 0) {
                members[i].enterCruise();
            }
        }
    }

    /** State 4: waits until no member is busy, then returns to state 2. */
    public void finishWait() {
        boolean busy = false;
        for (int i = 0, n = memberCount; i < n; i++) {
            if (members[i].isBusy()) {
                busy = true;
                break;
            }
        }
        if (busy) {
            // While any member is busy, the deploy frames or tint are restarted whenever the
            // sprite runs out.
            if (!sprite.isPlaying()) {
                if (stateId != -1) {
                    sprite.setFrameRange(stateId, MeshBuilder.parts[stateId].minCol, stateCounter, 1);
                } else {
                    setTintFromArray(unitTypes);
                }
            }
            return;
        }
        // The rest of the part is played afterwards. For example, widthHint 9 and stateCounter 6
        // play frames 7 to 9.
        if (stateId != -1 && sprite.isFrame(stateId)) {
            short last = MeshBuilder.parts[stateId].widthHint;
            short counter = stateCounter;
            if (last > counter) {
                sprite.setFrameRange(stateId, counter + 1, last, 1);
            }
        }
        if (!sprite.isPlaying()) {
            setTintFromArray(unitTypes);
        }
        state2 = 2;
    }

    /**
     * Updates each member's motion and stores the products of their brake
     * and acceleration scales.
     */
    public final void computeScale() {
        // With no members, both scales stay 1; for example, brake scales 0.5 and 0.8 give 0.4.
        float a = 1.0f;
        float b = 1.0f;
        for (int i = 0, n = this.memberCount; i < n; ++i) {
            StateSnapshot member = this.members[i];
            member.updateMotion();
            a *= member.getBrakeScale();
            b *= member.getAccelScale();
        }
        this.speedScale2 = a;
        this.speedFactor = b;
    }

    /**
     * These static fields are shared by all groups and are passed to updateFade as the follower's
     * fade target.
     */
    public static int targetX;
    public static int targetY;
}
