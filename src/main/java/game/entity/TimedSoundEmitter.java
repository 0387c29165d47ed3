/*
 * Extends a seeking missile with a timed emission cycle that updateActivation drives each tick.
 * While idle it polls every 180 game-time units and, if Stage.emptyList counts fewer than
 * maxInstances for its seed, sets the active bit. It then waits for the sprite's animation to end,
 * shows the charge frame and starts a sound, and counts remainingTime down before killing itself,
 * so that onKilled runs deathSpawn. Damage taken in modifyAmount can start the cycle early below a
 * health threshold, switches once to an alternate frame set, and feeds a whole-unit counter on
 * children[1]. Once the after-move bit is set, onTick and onPrepare skip the base missile logic.
 */
package game.entity;

import androidx.activity.f_2;
import app.game2.SoundEffect;
import mojo.ByteReader;
import mojo.SoundSource;
import mojo.PoolNode;
import app.render.AnimationPlayer;
import app.level.Instruction;
import app.level.SpriteEffect;
import util.MathUtil;

// SeekingMissile subclass: sound-effect emitter with percent-based state triggers
public final class TimedSoundEmitter extends SeekingMissile {
    private static final int STATE_AFTER_MOVE = 0x20000;
    /**
     * Cycle started; the emitter waits for the current animation to end before showing the charge
     * frame.
     */
    private static final int STATE_ALT_FRAMES_ACTIVE = 262144; // 0x40000
    /**
     * Charge frame shown; expireEffect now counts remainingTime down each tick.
     */
    private static final int STATE_ALT_FRAMES_APPLY_FRAME = 524288; // 0x80000
    public short altFrameCount;
    public short altFrameDuration;
    public short[] altFrames;
    /**
     * Percent of power below which modifyAmount switches to the alternate frames.
     */
    public short altFramesThreshold;
    public short chargeFrame;
    public short activeFrame;
    public short triggerDuration;
    public short damageTriggerDuration;
    public short damageTriggerThreshold;
    /**
     * Upper limit on the Stage.emptyList count for this seed, checked before an idle poll starts a
     * cycle.
     */
    public short maxInstances;
    public Instruction deathSpawn;
    /**
     * Starts at triggerDuration or damageTriggerDuration and grows by the charge animation's
     * length.
     */
    public int remainingTime;
    public int nextCheckTime;
    /**
     * Fraction carried between hits so that counterPart only receives whole units.
     */
    public float counterFraction;
    public AttachedObject counterPart;
    public short altFirstFrame = -1;
    public short soundId = -1;
    public short spriteId;
    public final SoundPlayer soundPlayer = new SoundPlayer();

    // Shows the charge frame, starts the emission sound and extends the active time
    public final void beginEmission() {
        AnimationPlayer animation = this.sprite;
        // updateActivation retries this every tick while the active bit is set, so the charge
        // frame starts only after the current animation ends.
        if (animation.isPlaying()) return;
        this.setTint(this.chargeFrame);
        if (this.soundId != -1) {
            // Pan comes from the emitter's x position; the sound plays with priority 4.
            float pan = GameWorld2.stereoPan(this.positionX);
            short id = this.soundId;
            SoundPlayer player = this.soundPlayer;
            SoundSource instance = player.instance = (player.sound = (SoundEffect) PoolNode.pool[id]).createInstance();
            player.instance.dispose();
            instance.addListener(player);
            instance.setPanning(pan);
            instance.setPriority(4);
            instance.playStream();
        }
        this.flags |= STATE_ALT_FRAMES_APPLY_FRAME;
        // Adds the tick length of the animation now on the sprite, so the active phase lasts that
        // much longer.
        this.remainingTime += animation.endTick - animation.startTick;
    }

    // Advances the emitter state; while idle, periodically starts charging if few instances exist
    public final void updateActivation() {
        // The apply-frame bit is checked first because both bits stay set through the active
        // phase.
        if ((this.flags & STATE_ALT_FRAMES_APPLY_FRAME) != 0) {
            this.expireEffect();
        } else if ((this.flags & STATE_ALT_FRAMES_ACTIVE) != 0) {
            this.beginEmission();
        } else if ((this.flags & STATE_ALT_FRAMES_ACTIVE) == 0) {
            // Idle polling; initialize schedules the first poll at least 2160 units ahead.
            int now = GameWorld2.gameTime;
            if (now >= this.nextCheckTime) {
                this.nextCheckTime = now + 180;
                CounterHashMap counts = Stage.emptyList;
                // A seed missing from the map counts as 0.
                int index = counts.findLongSlot(this.seed);
                int count = (index >= 0 ? ((int[]) counts.values)[index] : 0);
                if (count < this.maxInstances) {
                    this.flags |= STATE_ALT_FRAMES_ACTIVE;
                    this.remainingTime = this.triggerDuration;
                    this.beginEmission();
                }
            }
        }
    }

    // Counts down the active time; on expiry stops the sound and kills the emitter, else shows the active frame
    public final void expireEffect() {
        int step = GameWorld.scrollTick;
        this.remainingTime -= step;
        if (this.remainingTime <= 0) {
            // Set before finishAttack so that onKilled sees it and runs the death spawn.
            this.flags |= STATE_AFTER_MOVE;
            this.flags &= ~STATE_ALT_FRAMES_APPLY_FRAME;
            this.flags &= ~STATE_ALT_FRAMES_ACTIVE;
            // Stops idle polling until initialize schedules a new poll.
            this.nextCheckTime = Integer.MAX_VALUE;
            if (this.soundId != -1) {
                SoundPlayer player = this.soundPlayer;
                SoundSource instance = player.instance;
                if (instance != null) {
                    instance.removeListener(player);
                    instance.stop(-30.0f, 72);
                    player.instance = null;
                }
            }
            // Health is zeroed before finishAttack.
            super.health = 0.0f;
            this.finishAttack(null, 285);
            return;
        }
        AnimationPlayer animation = this.sprite;
        // While the charge animation still plays nothing changes; after it ends, the active frame
        // is applied.
        if (animation.isPlaying()) return;
        this.setTint(this.activeFrame);
    }

    @Override
    public final float modifyAmount(Actor entity, int type, float dx, int flags) {
        // Only non-zero amounts cause the reactions below; each threshold is an integer percent of
        // power, e.g. power 200 and threshold 40 give 80, compared with current health.
        float amount = super.modifyAmount(entity, type, dx, flags);
        if (amount != 0.0f) {
            // Damage below the threshold starts the cycle with damageTriggerDuration, and no
            // maxInstances check applies; updateActivation then continues through beginEmission.
            if ((this.flags & STATE_ALT_FRAMES_ACTIVE) == 0) {
                int threshold = this.power * this.damageTriggerThreshold / 100;
                if (super.health < threshold) {
                    this.flags |= STATE_ALT_FRAMES_ACTIVE;
                    this.remainingTime = this.damageTriggerDuration;
                }
            }
            // Bit 0x10000 makes the switch to the alternate frame set happen only once.
            if ((this.flags & 0x10000) == 0) {
                int threshold = this.power * this.altFramesThreshold / 100;
                if (super.health < threshold) {
                    this.flags |= 0x10000;
                    super.unitTypes = this.altFrames;
                    super.stateId = this.altFirstFrame;
                    this.stateCounter = this.altFrameCount;
                    this.frameTicks = this.altFrameDuration;
                    super.animId = -1;
                }
            }
            if (!this.isPaused()) {
                // While not paused, hits of type 0x11a add cameraScale * 8 and others add 1; e.g.
                // cameraScale 1.5 adds 12 whole units.
                float amt = type == 0x11a ? GameWorld.cameraScale * 8.0f : 1.0f;
                this.counterFraction += amt;
                int units = (int) this.counterFraction;
                this.counterFraction -= units;
                this.counterPart.counter += units;
            }
        }
        return amount;
    }

    // Halves the incoming hit impact
    @Override
    public final void onHit(Actor source, int damage) {
        super.onHit(source, damage / 2);
    }

    @Override
    public final void reset() {
        // Returns to idle and stops polling before the base reset; the after-move bit is left as
        // it is.
        this.flags &= ~STATE_ALT_FRAMES_APPLY_FRAME;
        this.flags &= ~STATE_ALT_FRAMES_ACTIVE;
        this.nextCheckTime = Integer.MAX_VALUE;
        super.reset();
    }

    // Triggers emitter effect on death subject to state flag, then delegates to super
    @Override
    public final void onKilled() {
        if ((this.flags & STATE_AFTER_MOVE) != 0) {
            this.target = null;
            Instruction.runOne(this.deathSpawn, this, this.sprite.getMatrix());
        }
        super.onKilled();
    }

    @Override
    public final boolean isStopped() {
        return super.isStopped();
    }

    @Override
    public final void append(PoolNode node) {
        // Copies the emitter definition, sharing the altFrames array and deathSpawn by reference,
        // then lets the base copy its own fields.
        TimedSoundEmitter other = (TimedSoundEmitter) node;
        this.altFrames = other.altFrames;
        this.altFirstFrame = other.altFirstFrame;
        this.altFrameCount = other.altFrameCount;
        this.altFrameDuration = other.altFrameDuration;
        this.altFramesThreshold = other.altFramesThreshold;
        this.soundId = other.soundId;
        this.chargeFrame = other.chargeFrame;
        this.activeFrame = other.activeFrame;
        this.triggerDuration = other.triggerDuration;
        this.damageTriggerDuration = other.damageTriggerDuration;
        this.damageTriggerThreshold = other.damageTriggerThreshold;
        this.maxInstances = other.maxInstances;
        this.deathSpawn = other.deathSpawn;
        super.append(other);
    }

    @Override
    public final PoolNode newInstance() {
        return new TimedSoundEmitter();
    }

    @Override
    public final void readFrom(ByteReader reader) {
        super.readFrom(reader);
        // Two header bits gate the alternate-frame group and the sound id; durations are scaled by
        // 720 over 30, e.g. a raw trigger of 10 becomes 240.
        int bits = reader.readBits(2);
        this.spriteId = (short) reader.readShort();
        if ((bits & 1) != 0) {
            this.altFirstFrame = (short) reader.readShort();
            this.altFrameCount = (short) reader.readByte();
            int rawDuration = reader.readInt();
            this.altFrameDuration = (short) (rawDuration * 720 / 30);
        }
        // Read in every case, even when bit 0 leaves altFirstFrame at its default of -1.
        this.altFrames = reader.readShortArray();
        this.altFramesThreshold = (short) reader.readByte();
        if ((bits >> 1 & 1) != 0) {
            this.soundId = (short) reader.readShort();
        }
        this.chargeFrame = (short) reader.readShort();
        this.activeFrame = (short) reader.readShort();
        int rawTrigger = reader.readShort();
        this.triggerDuration = (short) (rawTrigger * 720 / 30);
        this.damageTriggerDuration = (short) f_2.c(reader, 720, 30);
        this.damageTriggerThreshold = (short) reader.readByte();
        this.maxInstances = (short) reader.readByte();
        this.deathSpawn = Instruction.readInstruction(reader);
    }

    // While active, re-checks expiry without consuming time, then delegates base update
    @Override
    public final boolean updateState() {
        if ((this.flags & STATE_ALT_FRAMES_APPLY_FRAME) != 0) {
            int step = GameWorld.scrollTick;
            this.remainingTime += step;
            this.expireEffect();
        }
        return super.updateState();
    }

    @Override
    public final void initialize(SpriteEffect scene) {
        super.initialize(scene);
        // The first idle poll comes 2160 units ahead plus MathUtil.randomInt(720), so emitters
        // created together poll at different times.
        int base = GameWorld2.gameTime + 2160;
        this.nextCheckTime = MathUtil.randomInt(720) + base;
        this.counterFraction = 0.0f;
        AttachedObject part = this.children[1];
        // children[1] receives the whole-unit counts from applyDamage; it is reset here with the
        // fraction.
        this.counterPart = part;
        part.counter = 0;
        // Sets bit 0x1 on the counter part and keeps its other bits.
        part.flags = part.flags & ~0x00000001 | 0x00000001;
    }

    // Stops the ambient emission sound when emitter halts
    @Override
    public final void stop() {
        super.stop();
        if (this.soundId != -1) {
            SoundPlayer player = this.soundPlayer;
            SoundSource instance = player.instance;
            // The listener is removed and the instance nulled, so a later stop or expiry does not
            // stop the same sound twice.
            if (instance != null) {
                instance.removeListener(player);
                instance.stop(-30.0f, 72);
                player.instance = null;
            }
        }
    }

    @Override
    public final void onTick() {
        // Each frame drives the activation cycle (idle check, charge, active emit, expiry) before super runs
        this.updateActivation();
        // After expiry only updateActivation runs, and the base missile tick is skipped.
        if ((this.flags & STATE_AFTER_MOVE) != 0) {
            return;
        }
        super.onTick();
    }

    @Override
    public final void onPrepare() {
        // onPrepare follows the same pattern as onTick, so the cycle advances on either path.
        this.updateActivation();
        if ((this.flags & STATE_AFTER_MOVE) != 0) {
            return;
        }
        super.onPrepare();
    }
}
