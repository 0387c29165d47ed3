/*
 * Runs one owner-bound skill as a three-state cycle: state 0 waits to fire, state 1 keeps the
 * skill running until its type-specific end condition holds, and state 2 counts recoveryTime down
 * before returning to 0. onAdded drives the cycle each tick using GameWorld.scrollTick. trigger
 * and the flag bits request a firing, and activate spends a charge from hitCount, spawns the
 * linked effect, child action and visual, and applies the per-type behaviour. advanceMovement
 * refills hitCount toward maxCount when magnitude is positive. Activation writes the owner's
 * activeSkills slot, skillFlags and the team's HUD tracker, and leaving state 1 undoes them, so
 * attach must run before the first tick.
 */
package game.entity;

import androidx.activity.f_2;
import app.game.NumUtil;
import app.level.SpriteEffect;
import math.Affine2;
import mojo.ByteReader;
import mojo.PoolNode;
import app.render.Sprite;
import app.data.StringTable;

// Charge-based ability: tracks charges, recovery timer, and creates child action
public final class AttackSkill extends GameObject {
    /**
     * Shared template that requireChild hands to PoolNode.obtainFrom together with this object.
     */
    public static final AttackSkill INSTANCE = new AttackSkill();
    public short baseDamage;
    public short zoneDuration;
    public short shakeDuration;
    public short shakeX;
    public short shakeY;
    public EffectSpec effectSpec;
    public PlayerShip owner;
    /**
     * 0 means ready to fire, 1 running, 2 recovering; onAdded dispatches on it.
     */
    public int state;
    /**
     * Bits 0x1 and 0x4 request a firing, 0x4 only while lifeTimer is non-negative; attach sets
     * 0x10 when given a source, which makes finish remove the skill instead of recovering; 0x20
     * makes overrideValue replace durations, damage and particle count.
     */
    public int flags;
    /**
     * Accumulates scrollTick; types 1, 6 and 8 compare it against endTime.
     */
    public int elapsed;
    /**
     * Charges left; a firing needs at least one.
     */
    public int hitCount;
    /**
     * Fraction of a charge gathered by advanceMovement; it is reset to 0 on each firing and when
     * charges refill.
     */
    public float rechargeProgress;
    /**
     * Compared with GameWorld2.gameTime for type 3 and with elapsed for types 1, 6 and 8; activate
     * sets it to -1 before the type code runs.
     */
    public int endTime;
    public int recoveryTimer;
    /**
     * Window in which the 0x4 request stays valid; attach sets it to Integer.MAX_VALUE and trigger
     * sets it to 288.
     */
    public int lifeTimer;
    public int overrideValue;
    public SecondaryAction linkedEffect;
    public Vehicle childAction;
    public SkillArea area;
    public Effect visual;
    public SpriteEffect scene;
    public Affine2 transform;
    public short type;
    public short recoveryTime;
    public short maxCount;
    public short magnitude;
    public short statA;
    public short statB;
    public short statC;
    /**
     * -1 means none; readFrom sets it only when its header bit is present.
     */
    public short linkedEffectId = -1;
    public short childActionId = -1;
    public short secondActionId = -1;

    @Override
    public final void onAdded() {
        int dt = GameWorld.scrollTick;
        this.elapsed += dt;
        // While the owner is paused, both pending requests are dropped and a running skill is
        // ended, so nothing fires when the pause ends.
        if (this.owner.isPaused()) {
            this.flags &= ~0x00000005;
            if (this.state == 1) {
                this.finish();
            }
            return;
        }
        // lifeTimer drops by dt, and once negative its sign bit shifted by 31 gives all ones, so
        // the mask clears request 0x4; e.g. lifeTimer 5 and dt 8 give -3 and 0x4 is cleared, while
        // any non-negative value gives mask 0.
        this.flags &= ~((this.lifeTimer -= dt) >> 0x0000001F & 0x00000004);
        if (this.childAction != null) {
            this.childAction.updateMotion();
        }
        switch (this.state) {
            case 0:
                this.activate(dt);
                return;
            case 1:
                // Keeps the visual's particle sprite on the owner each tick while the skill runs.
                if (this.visual != null) {
                    Effect tween = this.visual;
                    PlayerShip unit = this.owner;
                    float ownerX = unit.positionX;
                    float ownerY = unit.positionY;
                    Sprite sprite = tween.particleSprite;
                    sprite.x = ownerX;
                    sprite.y = ownerY;
                }
                // The skill keeps running while the linked effect or child action is still busy;
                // after that, type 0 waits for its area, type 3 waits for game time to reach
                // endTime, types 1, 6 and 8 wait for elapsed to reach endTime, and other types end
                // at once.
                if (this.linkedEffect != null && this.linkedEffect.isBusy()) {
                    return;
                }
                if (this.childAction != null && this.childAction.isMoving()) {
                    return;
                }
                switch (this.type) {
                    case 0:
                        if (this.area.isBusy()) return;
                        break;
                    case 3:
                        if (GameWorld2.gameTime < this.endTime) {
                            return;
                        }
                        break;
                    case 1:
                    case 6:
                    case 8:
                        if (this.elapsed < this.endTime) {
                            return;
                        }
                        break;
                    default:
                        break;
                }
                // Releases the owner's activeSkills slot and the skill flags for this type; for
                // types 6 and 8, bit 8 is cleared and refreshState called only when bit 0x80 is
                // clear.
                PlayerShip unit = this.owner;
                short skillType = this.type;
                unit.activeSkills[skillType] = null;
                if (skillType == 0) {
                    unit.skillFlags &= ~2;
                } else if (skillType == 1) {
                    unit.skillFlags &= ~0x40;
                    unit.buffIcon.active = false;
                    unit.buffAura.active = false;
                    unit.buffTrail.active = false;
                } else if (skillType == 6 || skillType == 8) {
                    int skillFlags = unit.skillFlags;
                    if ((skillFlags & 0x80) == 0) {
                        unit.skillFlags = skillFlags & ~8;
                        unit.refreshState();
                    }
                }
                MenuController gameData = GameWorld2.menuController;
                VehicleStatusHud tracker;
                // Team 0 uses the left HUD pointer, every other team the right one.
                if (unit.team == 0) {
                    tracker = gameData.leftPointer;
                } else {
                    tracker = gameData.rightPointer;
                }
                // If this skill is the one on the HUD readout, warnThreshold moves 240 game-time
                // units ahead, which holds back the next type-0 announcement in activate for that
                // long.
                if (this == tracker.readout) tracker.warnThreshold = GameWorld2.gameTime + 240;
                this.finish();
                return;
            case 2:
                // Once recovery reaches zero the skill returns to state 0 and tries to fire in the
                // same tick.
                this.recoveryTimer -= dt;
                if (this.recoveryTimer > 0) return;
                this.state = 0;
                this.activate(dt);
                return;
            default:
                return;
        }
    }

    /**
     * Hides the visual, then enters recovery with recoveryTimer set to recoveryTime, or removes
     * the skill from the world when attach set flag 0x10. A recoveryTime of 0 skips recovery and
     * calls activate(0) at once, so a skill with a pending request and a charge can fire again
     * within the same call.
     */
    public final void finish() {
        if (this.visual != null) {
            this.visual.particleSprite.enabled = false;
        }
        if ((this.flags & 0x00000010) == 0) {
            short interval = this.recoveryTime;
            this.state = 2;
            this.recoveryTimer = interval;
            if (interval == 0 && (this.recoveryTimer = interval - 0) <= 0) {
                this.state = 0;
                this.activate(0);
            }
            return;
        }
        GameWorld2.instance.removeSprite(this);
    }

    /**
     * Binds the skill to its owner and resets state, flags, charges and lifeTimer; it must run
     * before onAdded. The perk changes rewrite magnitude and maxCount in place, so attaching the
     * same instance again applies them again.
     */
    public final void attach(PlayerShip owner, Unit2 source) {
        this.owner = owner;
        int i = 0;
        this.state = 0;
        this.flags = 0x00000000;
        if (source != null) {
            this.flags = 0x00000010;
        }
        // Perk 110 on a type 7 skill scales magnitude to 80 percent with integer division; e.g.
        // 300 becomes 240.
        if (owner.hasPerk(110) && this.type == 7) {
            this.magnitude = (short) ((this.magnitude * 80) / 100);
        }
        // Perk 112 gives types 2 and 4 one more charge, and hitCount then starts full.
        if (owner.hasPerk(112) && (this.type == 2 || this.type == 4)) {
            this.maxCount = (short) (this.maxCount + 1);
        }
        this.hitCount = this.maxCount;
        this.lifeTimer = Integer.MAX_VALUE;
        if (this.type == 0) {
            // Type 0 creates its SkillArea once and reuses it, copying the aura look from the
            // owner's stats on every attach.
            if (this.area == null) {
                SkillArea newArea = new SkillArea();
                this.area = newArea;
                newArea.flags = (short) ((newArea.flags & ~8) | 8);
            }
            SkillArea skillArea = this.area;
            skillArea.owner = owner;
            skillArea.renderState = skillArea.defaultRenderState;
            UnitStats stats = owner.stats;
            skillArea.radius = stats.auraRadius;
            skillArea.start = stats.auraStart;
            skillArea.color = stats.auraColor;
            skillArea.end = stats.auraEnd;
            skillArea.alpha = stats.auraAlpha;
            skillArea.mode = 1;
            skillArea.layer = 3;
            skillArea.initRender();
            RenderState renderState = skillArea.renderState;
            renderState.blendMode = (byte) 2;
            renderState.depth = 24576;
            skillArea.addMask(8);
            skillArea.addFlags(544);
        }
        // Type 5 creates its scene and transform on first attach; spawnParticles needs both.
        if (this.type == 5 && this.scene == null) {
            this.scene = new SpriteEffect();
            this.transform = new Affine2();
        }
        short actionId = this.childActionId;
        int emptyIndex = -1;
        if (actionId != -1) {
            UnitStats stats = owner.stats;
            Vehicle skillActionRef = (Vehicle) PoolNode.pool[actionId].requireChild();
            short[] slots;
            // Scans stats.slots in triples for the first one whose first value is 0 and uses its
            // next two values as the child action's angle range; if no triple starts with 0,
            // emptyIndex stays -1 and the indexing below throws.
            do {
                slots = stats.slots;
                if (i >= slots.length) break;
                if (slots[i + 0] == 0) {
                    emptyIndex = i / 3;
                    break;
                }
                i += 3;
            } while (true);
            int base = emptyIndex * 3;
            short angleMin = slots[base + 1];
            short angleMax = slots[base + 2];
            skillActionRef.configure(owner, owner, owner.sprite, 0, angleMin, angleMax, 1, 0);
            // The movement part takes the animator's layer so both draw on the same layer.
            int layer = skillActionRef.animator.layer;
            skillActionRef.movement.layer = (byte) layer;
            this.childAction = skillActionRef;
        }
    }

    /**
     * Spends a budget of owner stat 38, or overrideValue when flag 0x20 is set, on particles
     * picked from pool entry 141, taking each one's cost off the budget. The last particle may
     * overshoot: budget 5 with cost 2 each spawns three. A budget of 0 or less spawns none.
     */
    public final void spawnParticles() {
        WeightedSpawn particleSource = (WeightedSpawn) PoolNode.pool[141];
        PlayerShip unit = this.owner;
        int particleCount = (int) unit.statValues[38];
        if ((this.flags & 0x00000020) != 0) particleCount = this.overrideValue;
        Affine2 matrix = this.transform;
        matrix.tx = unit.positionX;
        matrix.ty = unit.positionY;
        SpriteEffect spawnScene = this.scene;
        // The scene's colour fields carry the spawn source's weight, radius, spacing and chance,
        // and the scene is handed to each particle's onAttach.
        spawnScene.colorR = particleSource.weight;
        spawnScene.colorG = particleSource.radius;
        spawnScene.colorB = particleSource.minSpacing;
        spawnScene.colorA = particleSource.chance;
        while (particleCount > 0) {
            Unit2 template = (Unit2) particleSource.pick();
            int selectedSubtype = (int) GameWorld2.instance.bestHealth();
            Unit2 particle = (Unit2) ((Unit2) Stage.resolveSprite(Stage.frameGroups[2], template, selectedSubtype)).requireChild();
            particle.onAttach(this.owner, this.scene, this.transform);
            GameWorld2.instance.addSprite(particle);
            particleCount -= particle.cost;
        }
    }

    /**
     * Requests a firing by setting 0x4, clearing 0x2 and opening a 288-unit lifeTimer window,
     * after which onAdded drops the request; when the skill is ready it tries to fire at once with
     * this tick's scrollTick.
     */
    public final void trigger() {
        this.flags = (this.flags | 0x00000004) & ~0x00000002;
        this.lifeTimer = 288;
        if (this.state == 0) {
            this.activate(GameWorld.scrollTick);
        }
    }

    /**
     * With flag 0x20 set, overrideValue times 720 over 30 replaces the input, e.g. 5 becomes 120,
     * and the owner then scales the result.
     */
    public final int resolveDuration(int value) {
        if ((this.flags & 0x00000020) != 0) {
            int override = this.overrideValue;
            value = (override * 720) / 30;
        }
        return this.owner.scaleDuration(this, value);
    }

    /**
     * Recharges first when magnitude is positive, then fires only if a request is pending (0x4
     * inside its lifeTimer window, or 0x1) and at least one charge is left; otherwise nothing
     * changes.
     */
    public final void activate(int dt) {
        if (this.magnitude > 0) {
            this.advanceMovement(dt);
        }
        int currentFlags = this.flags;
        boolean active = ((currentFlags & 0x00000004) != 0 && this.lifeTimer >= 0) || (currentFlags & 0x00000001) != 0;
        if (active && this.hitCount >= 1) {
            // Only request 0x4 is used up; 0x1 stays set and fires again whenever state and
            // charges allow.
            this.flags = currentFlags & ~0x00000004;
            this.state = 1;
            this.linkedEffect = null;
            this.visual = null;
            this.endTime = -1;
            this.rechargeProgress = 0.0f;
            // Skills with magnitude 0 never spend charges.
            if (this.magnitude != 0) this.hitCount = this.hitCount - 1;
            EffectSpec spec = this.effectSpec;
            if (spec != null) {
                PlayerShip unit = this.owner;
                EffectSpec.spawnWithScale(spec, unit, unit.sprite, 0.0f, 0.0f, false);
            }
            short linkedId = this.linkedEffectId;
            if (linkedId != -1) {
                SecondaryAction secondaryAction = (SecondaryAction) PoolNode.pool[linkedId].requireChild();
                PlayerShip unit = this.owner;
                // The owner scales both the start delay and the duration of the linked action
                // before placing it at the owner's position.
                secondaryAction.startDelay = unit.scaleDuration(this, secondaryAction.startDelay);
                secondaryAction.duration = unit.scaleDuration(this, secondaryAction.duration);
                secondaryAction.spawnAt(unit, unit.positionX, unit.positionY);
                GameWorld2 clock = GameWorld2.instance;
                secondaryAction.owner = this.owner;
                clock.addSprite(secondaryAction);
                this.linkedEffect = secondaryAction;
            }
            if (this.childAction != null) {
                this.childAction.enterCruise();
            }
            short visualId = this.secondActionId;
            if (visualId != -1) {
                PlayerShip unit = this.owner;
                Effect tween = Effect.obtain(visualId, unit.positionX, unit.positionY, 1.0f, 1.0f, 0x00005000, 0);
                tween.weight = 1.0f;
                PlayerShip target = this.owner;
                tween.attachTo(target, target.sprite, false);
                tween.particleSprite.configure(1, 1, false);
                this.visual = tween;
                GameWorld2.instance.addSprite(tween);
            }
            switch (this.type) {
                case 0: {
                    SkillArea skillArea = this.area;
                    int minDamage = this.baseDamage;
                    // Same override rule as resolveDuration, applied to damage without the owner's
                    // duration scaling.
                    if ((this.flags & 0x00000020) != 0) {
                        int override = this.overrideValue;
                        minDamage = (override * 720) / 30;
                    }
                    PlayerShip unit = this.owner;
                    int damage = NumUtil.adjust(minDamage, unit.damageBonus);
                    // The type is already 0 in this branch, so perk 112 adds 50 damage on top of
                    // the bonus.
                    if (unit.hasPerk(112) && this.type == 0) damage += 50;
                    int duration = this.owner.scaleDuration(this, this.zoneDuration);
                    skillArea.minDamage = damage;
                    skillArea.maxDamage = damage;
                    skillArea.duration = duration;
                    skillArea.setActive(true);
                    skillArea.lastTargetId = -1;
                    skillArea.lastHitId = -1;
                    skillArea.restart();
                    skillArea.renderState.setColor(skillArea.color, 0);
                    GameWorld2 clock = GameWorld2.instance;
                    this.area.owner = this.owner;
                    clock.addSprite(this.area);
                    break;
                }
                case 1:
                    // Timed types store their end on the elapsed clock, which onAdded checks to
                    // decide when to finish.
                    this.endTime = this.elapsed + this.resolveDuration(this.owner.dashDuration);
                    break;
                case 5:
                    this.spawnParticles();
                    break;
                case 6:
                    this.endTime = this.elapsed + this.resolveDuration(this.owner.baseDuration);
                    this.owner.setStealth(false);
                    break;
                case 3: {
                    int duration = this.resolveDuration(this.shakeDuration);
                    // Type 3 ends on game time instead, and shakeX and shakeY are passed in
                    // hundredths, e.g. 50 becomes 0.5.
                    this.endTime = GameWorld2.gameTime + duration;
                    GameWorld2.instance.setGameSpeed(this.shakeX / 100.0f, this.shakeY / 100.0f, duration);
                    // Skills attached with a source (flag 0x10) also turn off the owner's shield.
                    if ((this.flags & 0x00000010) != 0) {
                        this.owner.setShielded(false);
                    }
                    break;
                }
                case 8: {
                    this.endTime = this.elapsed + this.resolveDuration(this.owner.baseDuration);
                    // Like type 6, type 8 ends on the elapsed clock, but it turns stealth and
                    // shield on and also changes game speed for the shake duration.
                    this.owner.setStealth(true);
                    this.owner.setShielded(true);
                    int cooldown = this.resolveDuration(this.shakeDuration);
                    GameWorld2.instance.setGameSpeed(this.shakeX / 100.0f, this.shakeY / 100.0f, cooldown);
                    break;
                }
            }
            PlayerShip unit = this.owner;
            short skillType = this.type;
            // Puts this skill in the owner's slot for its type; onAdded clears the slot when the
            // skill ends.
            unit.activeSkills[skillType] = this;
            if (skillType == 0) {
                unit.skillFlags |= 2;
            } else if (skillType == 1) {
                unit.skillFlags |= 0x40;
                unit.buffIcon.active = true;
                unit.buffAura.active = true;
                unit.buffTrail.active = true;
            }
            MenuController gameData = GameWorld2.menuController;
            VehicleStatusHud tracker;
            if (unit.team == 0) {
                tracker = gameData.leftPointer;
            } else {
                tracker = gameData.rightPointer;
            }
            short announcedType = this.type;
            int now;
            // Type 0 is announced only after warnThreshold has passed; it then clears the readout
            // and blocks repeats for 1440 units. Type 7 is never announced, and other types take
            // the readout and hold it until their running state ends.
            if (announcedType == 0) {
                now = GameWorld2.gameTime;
                if (now < tracker.warnThreshold) return;
                tracker.readout = null;
                now += 1440;
            } else {
                if (announcedType == 7) return;
                tracker.readout = this;
                now = Integer.MAX_VALUE;
            }
            tracker.warnThreshold = now;
            // The skill type indexes StringTable table 0 for the HUD label.
            String actionName = StringTable.getString(0, announcedType);
            tracker.valueFont.setText(0, actionName);
        }
    }

    /**
     * Adds dt * maxCount / magnitude of a charge per tick, scaled by the owner and raised by
     * regenBonus percent, and refills to maxCount in one step once hitCount plus progress reaches
     * it. Example with scaleRecharge returning its input and no bonus: max 3, magnitude 720, dt 24
     * give 0.1 per tick, so from 2 charges the skill is full after 10 ticks.
     */
    public final void advanceMovement(int dt) {
        short max = this.maxCount;
        if (this.hitCount >= max) {
            return;
        }
        float baseDist = this.owner.scaleRecharge((float) (dt * max) / this.magnitude);
        float add = (this.owner.regenBonus * baseDist) / 100f + baseDist;
        float progress = this.rechargeProgress += add;
        if (this.hitCount + progress >= max) {
            this.hitCount = max;
            this.rechargeProgress = 0.0f;
        }
    }

    @Override
    public final void append(PoolNode node) {
        // Copies the definition fields that readFrom fills; the owner, timers, area and other
        // runtime state stay with this instance, and effectSpec is shared by reference.
        AttackSkill other = (AttackSkill) node;
        this.type = other.type;
        this.recoveryTime = other.recoveryTime;
        this.maxCount = other.maxCount;
        this.magnitude = other.magnitude;
        this.statA = other.statA;
        this.statB = other.statB;
        this.statC = other.statC;
        this.linkedEffectId = other.linkedEffectId;
        this.childActionId = other.childActionId;
        this.baseDamage = other.baseDamage;
        this.zoneDuration = other.zoneDuration;
        this.shakeDuration = other.shakeDuration;
        this.shakeX = other.shakeX;
        this.shakeY = other.shakeY;
        this.secondActionId = other.secondActionId;
        this.effectSpec = other.effectSpec;
    }

    @Override
    public final PoolNode requireChild() {
        return PoolNode.obtainFrom(INSTANCE, this);
    }

    @Override
    public final PoolNode newInstance() {
        return new AttackSkill();
    }

    @Override
    public final void readFrom(ByteReader reader) {
        // Seven header bits select optional groups, and durations are converted by 720 over 30,
        // e.g. a raw recovery time of 5 becomes 120.
        int bits = reader.readBits(7);
        this.type = (short) reader.readByte();
        int rawTime = reader.readShort();
        this.recoveryTime = (short) ((rawTime * 720) / 30);
        // Without bit 0, maxCount is Short.MAX_VALUE and magnitude keeps its value, 0 on a new
        // instance, so charges are neither spent nor refilled.
        this.maxCount = Short.MAX_VALUE;
        if ((bits & 1) != 0) {
            this.maxCount = (short) reader.readShort();
            this.magnitude = (short) f_2.c(reader, 720, 30);
        }
        this.statA = (short) reader.readShort();
        this.statB = (short) reader.readShort();
        this.statC = (short) reader.readShort();
        if ((bits >> 1 & 1) != 0) {
            this.linkedEffectId = (short) reader.readShort();
        }
        if ((bits >> 2 & 1) != 0) {
            this.childActionId = (short) reader.readShort();
        }
        if ((bits >> 3 & 1) != 0) {
            this.baseDamage = (short) reader.readShort();
            this.zoneDuration = (short) f_2.c(reader, 720, 30);
        }
        if ((bits >> 4 & 1) != 0) {
            this.shakeDuration = (short) f_2.c(reader, 720, 30);
            this.shakeX = (short) reader.readShort();
            this.shakeY = (short) reader.readShort();
        }
        if ((bits >> 5 & 1) != 0) {
            this.secondActionId = (short) reader.readShort();
        }
        if ((bits >> 6 & 1) != 0) {
            this.effectSpec = EffectSpec.fromStream(reader);
        }
    }

    @Override
    public final void onDispose() {
    }
}
