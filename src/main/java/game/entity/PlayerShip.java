package game.entity;

import app.data.StringTable;
import app.game.RecordState;
import app.level.SpriteEffect;
import app.render.AnimationPlayer;
import math.Affine2;
import math.Path;
import mojo.PoolNode;

/**
 * The player's vehicle. GameWorld2 writes the input state (keys, stick, touch steering, the
 * action pointer and its gesture) into these fields; the per-tick update steers the ship from
 * it, scrolls it with the camera and keeps it between the level bounds. Status 1 is racing, 6
 * is driving off after the level ended.
 */
public class PlayerShip extends Actor {
    // Largest stat bonuses of the loadout, added to spawn depths by kind-17/18 spawners.
    public static int maxStatA;
    public static int maxStatB;
    // Trigger delays indexed by the lowest attribute bit of a unit group.
    public static final int[] statBuffer = new int[4];
    public static final com.android.billingclient.api.y_2 visibleSprites = new com.android.billingclient.api.y_2(4);
    // Records of finished levels, reused by the next ones.
    public static PlayerShip freeList;

    // Keys of the translated key table: 9 up, 10 down, 11 left, 12 right.
    public static final int KEY_UP = 9;
    public static final int KEY_DOWN = 10;
    public static final int KEY_LEFT = 11;
    public static final int KEY_RIGHT = 12;
    // Steering speed in world units per second at full deflection.
    public static final float STEER_SPEED = 900.0F;

    public PlayerShip nextFree;
    public UnitSlots loadout;
    public int index;
    public int perk;
    public int status;
    public int statusFlags;
    public int typeFlags;
    public int spawnFlags;
    // Tick at which this ship's turret-touch cooldown ends.
    public int energy;
    public float health;
    public float baseHealth;
    public float maxHealth;
    // Share of the base health in percent that a repair pickup (Unit2 kind 1) restores.
    public int healPercent = 25;
    // [3] health scale, [4] regeneration, [5] seconds of a sub-action, [38] particle budget of
    // the particle skill.
    public final int[] statValues = new int[40];
    // Skills: the active one of each type, state bits (2 area, 8 stealth, 0x40 dash, 0x80 keeps
    // stealth), the dash buff sprites and the loadout stats and bonuses they scale by.
    public final AttackSkill[] activeSkills = new AttackSkill[9];
    public int skillFlags;
    public final AnimationPlayer buffIcon = new AnimationPlayer();
    public final AnimationPlayer buffAura = new AnimationPlayer();
    public final AnimationPlayer buffTrail = new AnimationPlayer();
    public final UnitStats stats = new UnitStats();
    public int damageBonus;
    public int durationBonus;
    public int regenBonus;
    public int dashDuration = 720;
    public int baseDuration = 2160;
    public boolean stealth;
    public boolean shielded;
    public float scaleFactor = 1.0F;
    public float strengthMult = 1.0F;
    public float speedMult = 1.0F;
    public int kind2PullBonus;
    public int kind2RangeBonus;
    public int kind3PullBonus;
    public int kind3RangeBonus;
    public float originX;
    public float originY;
    public float targetX;
    public float targetY;
    public float minRange = 40.0F;
    public float maxRange = 200.0F;
    public int hitTarget = -1;
    public int state4;
    public float stateTimer;
    public float stateDuration = 1.0F;
    public UnitDefinition shipData;
    public final HitBox hitBox = new HitBox();
    public int heldKeys;
    public BonusState primaryResource;
    public BonusState secondaryResource;
    public BonusState tertiaryResource;
    public AttackSkill upgrade;

    // Input written by GameWorld2.
    public int keyMask;
    public int keyEdges;
    public int stickX;
    public int stickY;
    public int steerPointer = -1;
    public int actionPointer = -1;
    public int gesture = -1;
    public int gestureKey;
    public int touchTime = -1;
    public int touchFlags;
    public int actionTime = -1;
    public int actionStartX;
    public int actionStartY;
    public int actionX;
    public int actionY;
    public float touchX;
    public float touchY;
    public float touchAnchorX;
    public float touchAnchorY;
    public float touchOffsetX;
    public float touchOffsetY;
    public float steerFactor = 1.0F;
    public float aimX;
    public float aimY;
    public float moveX;
    public float moveY;
    public float moveSpeed;
    public int controlLockUntil;
    public int pauseZoneSize = 120;
    public int steerZoneWidth = 400;
    public float lowerExtent = 40.0F;
    public float upperExtent = 40.0F;

    // Level progress and the drive-off after the end.
    public int progress;
    public int finalProgress;
    public int finishStyle;
    public int finishTimer;
    public int finishDuration;
    public float guideStartX = -1000.0F;
    public float guideStartY = -1000.0F;
    public float guideEndX = -1000.0F;
    public float guideEndY = -1000.0F;

    /**
     * Starts a level with the loadout at the given place: full health, racing, no input. The
     * ship is a player (low half 1) that enemies test against.
     */
    public final void init(UnitSlots slots, Affine2 at) {
        this.loadout = slots;
        // The unit of the loadout (its zone) at the level the player owns names the
        // UnitDefinition whose animation ids the ship plays (as the garage shows it). A loadout of
        // no unit (no garage visit yet) flies the garage's first unit.
        app.game.ResourceTables tables = app.game.ResourceTables.instance;
        app.game.NumUtil unit = slots != null ? tables.zonesById[slots.pageIndex] : null;
        if (unit == null && slots != null) {
            unit = tables.groups[0];
        }
        this.primaryResource = this.secondaryResource = this.tertiaryResource = null;
        if (unit != null) {
            RecordState vehicle = unit.records[Math.max(app.game.GameActivity.instance.playerState.getCell(unit.id), 1) - 1];
            this.shipData = (UnitDefinition) PoolNode.pool[vehicle.size];
            this.setTintFromArray(this.shipData.projectiles);
            this.arm(vehicle);
            // Then each filled slot of the loadout (groups 0 to 5), through its level's definition.
            for (int group = 0; group < 6; group++) {
                for (int i = 0; i < (0x621111 >> group * 4 & 15); i++) {
                    this.arm(slots.getSlotItem(group, i));
                }
            }
        }
        this.positionX = at.tx;
        this.positionY = at.ty;
        this.velocityX = 0.0F;
        this.velocityY = 0.0F;
        this.maxHealth = this.baseHealth = 100.0F * (100 + this.statValues[3]) / 100.0F;
        this.health = this.maxHealth;
        this.status = 1;
        this.statusFlags = 0;
        this.progress = 0;
        this.finishTimer = 0;
        this.finishDuration = 0;
        this.energy = 0;
        this.controlLockUntil = 0;
        this.keyMask = 0;
        this.keyEdges = 0;
        this.stickX = 0;
        this.stickY = 0;
        this.touchTime = -1;
        this.steerPointer = -1;
        this.actionPointer = -1;
        this.gesture = -1;
        this.resetInput();
        this.layerFlags |= 4;
        // High half 1024: the ship collects the pickups (Unit2) that it flies into.
        this.setPacked(1, 1024);
    }

    /**
     * The bonus rows of a level's definition arm the ship: a row (slot, gun, -) puts a gun (a
     * BonusState template) into the primary (0), secondary (1) or tertiary (2) resource, in place
     * of the one an earlier definition put there.
     */
    public final void arm(RecordState level) {
        if (level == null) {
            return;
        }
        short[] rows = ((UnitDefinition) PoolNode.pool[level.size]).bonusTable;
        for (int i = 0; i + 2 < rows.length; i += 3) {
            BonusState gun = (BonusState) PoolNode.pool[rows[i + 1]].requireChild();
            gun.configure(this, this, this.sprite, 0, 0, 0, 0, 0);
            if (rows[i] == 0) this.primaryResource = gun;
            else if (rows[i] == 1) this.secondaryResource = gun;
            else this.tertiaryResource = gun;
        }
    }

    // Back to the ready state at a (re)start; GameWorld2.addPlayer has already added the ship.
    public final void prepare() {
        this.status = 1;
        this.health = this.maxHealth;
        this.controlLockUntil = 0;
        this.releaseControls();
    }

    /**
     * A charged shot keeps growing while its firing ship still holds the action (pointer down
     * or key 4/5 held).
     */
    public static boolean refresh(ResettableEntity shot) {
        if (!(shot.parentLink instanceof PlayerShip)) return false;
        PlayerShip ship = (PlayerShip) shot.parentLink;
        return ship.actionPointer != -1 || (ship.keyMask & (1 << 4 | 1 << 5)) != 0;
    }

    /**
     * Event 1 with a creep is the escort that died earlier coming back (Creep schedules it
     * after the ship's respawn time): it starts again at the ship.
     */
    @Override
    public void dispatchEvent(int type, Object data) {
        if (type == 1 && data instanceof Creep && this.status == 1) {
            Creep escort = (Creep) data;
            Affine2 at = new Affine2();
            at.tx = this.positionX;
            at.ty = this.positionY;
            escort.initWith(this, at, escort.leader);
            GameWorld2.instance.addSprite(escort);
            return;
        }
        super.dispatchEvent(type, data);
    }

    public final boolean isDestroyed() {
        return this.health <= 0.0F;
    }

    @Override
    public final boolean isAlive() {
        return this.health > 0.0F;
    }

    public final boolean hasPerk(int perk) {
        return this.perk == perk;
    }

    // Skill durations grow by durationBonus percent.
    public final int scaleDuration(AttackSkill skill, int ticks) {
        return ticks + ticks * this.durationBonus / 100;
    }

    // Charge regained per tick, faster with the regeneration stat.
    public final float scaleRecharge(float amount) {
        return amount * (100 + this.statValues[4]) / 100.0F;
    }

    public final void setStealth(boolean stealth) {
        this.stealth = stealth;
        this.refreshState();
    }

    public final void setShielded(boolean shielded) {
        this.shielded = shielded;
        this.refreshState();
    }

    // Stealth (or skill bit 8) draws the ship half transparent; a shielded ship takes no damage.
    public final void refreshState() {
        boolean hidden = this.stealth || (this.skillFlags & 8) != 0;
        this.sprite.color = hidden ? 0x80FFFFFF : -1;
    }

    public final int healthPercent() {
        return this.maxHealth <= 0.0F ? 0 : (int) (this.health * 100.0F / this.maxHealth);
    }

    // Health in percent, which the HUD's low-health alarm (VehicleStatusHud) sounds below 10.
    public final float getAlarmValue() {
        return this.maxHealth <= 0.0F ? 0.0F : this.health * 100.0F / this.maxHealth;
    }

    // Key 4 (Z, Y, M, the pad's B) fires the primary gun.
    public final void keyPressed(int key) {
        this.keyMask |= 1 << key;
        this.keyEdges |= 1 << key;
        if (key == 4) {
            this.fireAction(false, true);
        }
    }

    public final void keyReleased(int key) {
        this.keyMask &= ~(1 << key);
        this.keyEdges |= 1 << key;
    }

    // Drops the steering and action input, keeping the keys that are still held.
    public final void resetInput() {
        this.moveX = 0.0F;
        this.moveY = 0.0F;
        this.touchFlags = 0;
        this.gestureKey = 0;
        this.aimX = this.positionX;
        this.aimY = this.positionY;
    }

    public final void releaseControls() {
        this.keyMask = 0;
        this.keyEdges = 0;
        this.steerPointer = -1;
        this.actionPointer = -1;
        this.gesture = -1;
        this.resetInput();
    }

    /**
     * A tap or key 4 (secondary false) or a released aim gesture (secondary true). The secondary
     * action triggers the ship's skill when it has one. The action's gun (the secondary one when
     * the ship has it), unless it is still reloading (a run of its duration), fires a shot of its
     * unit type from the ship, forward or toward the aim point.
     */
    public final void fireAction(boolean secondary, boolean released) {
        if (this.status != 1 || GameWorld2.gameTime < this.controlLockUntil) {
            return;
        }
        // The tutorial's steps (TutorialScreen) count the actions in heldKeys: 2 a tap (or key 4),
        // 4 an aimed drag; 8 and 16 the same while the other hand steers on the left.
        int action = secondary ? 4 : 2;
        this.heldKeys |= this.steerPointer != -1 ? action | action << 2 : action;
        if (secondary && released && this.upgrade != null) {
            this.upgrade.trigger();
        }
        BonusState gun = secondary && this.secondaryResource != null ? this.secondaryResource : this.primaryResource;
        if (gun == null || gun.isMoving()) {
            return;
        }
        ResettableEntity shot = (ResettableEntity) gun.createUnit(0);
        shot.parentLink = this;
        shot.animator = gun;
        gun.applyPose(shot, 0);
        float dx = this.aimX - this.positionX;
        float dy = this.aimY - this.positionY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (secondary && distance > 0.0F) {
            shot.dirX = dx / distance;
            shot.dirY = dy / distance;
        }
        // A player's shot touches the enemies (low halves 32, 256, 512), as Vehicle3.onPush
        // makes a shot the player turned.
        shot.setPacked(2, 800);
        shot.registerIfAllowed();
        gun.enterCruise();
    }

    @Override
    public void onLink(GameObject other) {
        if (other instanceof Unit2) {
            ((Unit2) other).onHit(this, 1.0F);
        }
    }

    // The ship is hit inside its hit box around its position.
    @Override
    public Path createShape() {
        Path shape = this.boundsCache;
        shape.setRect(this.positionX + this.hitBox.left, this.positionY + this.hitBox.top,
                this.positionX + this.hitBox.right, this.positionY + this.hitBox.bottom);
        return shape;
    }

    @Override
    public void onDispose() {
        this.setBounds(this.positionX + this.hitBox.left, this.positionY + this.hitBox.top,
                this.positionX + this.hitBox.right, this.positionY + this.hitBox.bottom);
    }

    @Override
    public void onAdded() {
        float dt = GameWorld.cameraScale;
        if (this.status == 6) {
            // Drives off along (moveX, moveY) until finishDuration has passed.
            this.finishTimer += GameWorld.scrollTick;
            if (this.finishTimer < this.finishDuration) {
                this.positionX += this.moveX * STEER_SPEED * dt;
                this.positionY += this.moveY * STEER_SPEED * dt;
            } else if ((this.statusFlags & 16) == 0) {
                // Counted once; when every ship has driven off the result is scheduled.
                this.statusFlags |= 16;
                GameWorld2 world = GameWorld2.instance;
                if (++world.finishedCount >= world.playerCount) {
                    boolean won = world.outcome == 4;
                    world.schedule(won ? 216 : 1800, world, 1, won ? Boolean.TRUE : Boolean.FALSE);
                }
            }
        } else if (this.status == 1) {
            this.positionX += GameWorld2.cameraStepX;
            if (GameWorld2.gameTime >= this.controlLockUntil) {
                this.steer(dt);
                this.updateAim();
                // The guns reload.
                if (this.primaryResource != null) this.primaryResource.updateMotion();
                if (this.secondaryResource != null) this.secondaryResource.updateMotion();
                if (this.tertiaryResource != null) this.tertiaryResource.updateMotion();
                // Held, key 4 fires the primary gun again each time it has reloaded.
                if ((this.keyMask & 1 << 4) != 0) {
                    this.fireAction(false, true);
                }
            }
            this.positionY = Math.max(GameWorld2.viewBottom + this.upperExtent,
                    Math.min(GameWorld2.worldRight - this.lowerExtent, this.positionY));
            this.positionX = Math.max(GameWorld2.cameraX, Math.min(GameWorld2.cameraX + GameWorld2.viewWidth, this.positionX));
            this.progress = (int) this.positionX;
        }
        this.keyEdges = 0;
        AnimationPlayer sprite = this.sprite;
        if (sprite.frameSet != null) {
            sprite.advance(GameWorld.scrollTick);
            if (!sprite.isPlaying() && this.shipData != null) {
                this.setTintFromArray(this.shipData.projectiles);
            }
        }
        this.commitPosition();
    }

    @Override
    public void onTick() {
        if (this.sprite.frameSet != null && GameWorld2.isVisibleSprite(this.sprite)) {
            GameWorld2.addDrawable(this.sprite);
        }
    }

    /**
     * A touch steers toward the finger plus the offset taken at touch-down; otherwise keys and
     * stick give a direction.
     */
    public final void steer(float dt) {
        float dx;
        float dy;
        if (this.steerPointer != -1) {
            float goalX = GameWorld2.cameraX + this.touchX + this.touchOffsetX;
            float goalY = GameWorld2.cameraY + this.touchY + this.touchOffsetY;
            dx = goalX - this.positionX;
            dy = goalY - this.positionY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            float step = STEER_SPEED * this.steerFactor * this.speedMult * dt;
            if (distance > step && distance > 0.0F) {
                dx = dx * step / distance;
                dy = dy * step / distance;
            }
            this.moveX = dx;
            this.moveY = dy;
        } else {
            int keys = this.keyMask;
            float kx = ((keys >> KEY_RIGHT & 1) - (keys >> KEY_LEFT & 1)) + this.stickX / 32767.0F;
            float ky = ((keys >> KEY_DOWN & 1) - (keys >> KEY_UP & 1)) + this.stickY / 32767.0F;
            kx = Math.max(-1.0F, Math.min(1.0F, kx));
            ky = Math.max(-1.0F, Math.min(1.0F, ky));
            this.moveX = kx;
            this.moveY = ky;
            float step = STEER_SPEED * this.speedMult * dt;
            dx = kx * step;
            dy = ky * step;
        }
        this.moveSpeed = (float) Math.sqrt(dx * dx + dy * dy);
        this.positionX += dx;
        this.positionY += dy;
    }

    /**
     * A ship whose health reaches 0 leaves the active players; when none is left the level is
     * lost.
     */
    /**
     * A drag of the action pointer beyond minRange becomes an aim (gesture 1, holding key 5);
     * the aim line runs from the touch-down point to the finger, and the aim point lies up to
     * 150 units from the ship in that direction, full at maxRange.
     */
    public final void updateAim() {
        if (this.actionPointer == -1) {
            this.hitTarget = -1;
            return;
        }
        float dx = this.actionX - this.actionStartX;
        float dy = this.actionY - this.actionStartY;
        float distance = (float) Math.sqrt(dx * dx + dy * dy);
        if (this.gesture == 0 && distance > this.minRange) {
            this.gesture = 1;
            this.gestureKey = 5;
            this.keyPressed(5);
        }
        if (this.gesture != 1) {
            return;
        }
        this.hitTarget = this.actionPointer;
        this.originX = this.actionStartX;
        this.originY = this.actionStartY;
        this.targetX = this.actionX;
        this.targetY = this.actionY;
        float strength = distance <= this.minRange ? 0.0F
                : Math.min(1.0F, (distance - this.minRange) / (this.maxRange - this.minRange));
        float reach = distance > 0.0F ? strength * 150.0F / distance : 0.0F;
        this.aimX = this.positionX + dx * reach;
        this.aimY = this.positionY + dy * reach;
    }

    @Override
    public float modifyAmount(Actor source, int effectType, float damage, int effectId) {
        if (this.health <= 0.0F || this.shielded) {
            return 0.0F;
        }
        float taken = Math.min(this.health, damage);
        this.health -= taken;
        if (this.health <= 0.0F) {
            this.destroyed();
        }
        return taken;
    }

    public final void destroyed() {
        GameWorld2 world = GameWorld2.instance;
        PlayerShip[] active = world.activePlayers;
        int count = world.activePlayerCount;
        for (int i = 0; i < count; i++) {
            if (active[i] == this) {
                System.arraycopy(active, i + 1, active, i, count - i - 1);
                active[--count] = null;
                world.activePlayerCount = count;
                break;
            }
        }
        this.releaseControls();
        this.controlLockUntil = Integer.MAX_VALUE;
        // Status 3 (destroyed) keeps showMessage from sending this ship on the drive-off.
        this.status = 3;
        if (count == 0) {
            world.showMessage(StringTable.getString(19, 0), 0, false);
        }
    }

    @Override
    public void onSpecial(float amount) {
        this.health = Math.min(this.maxHealth, this.health + amount);
    }

    /**
     * Spawns pool object id at the ship for the given number of ticks; source is the unit that
     * granted it, or null.
     */
    public final void spawnSubAction(int id, int ticks, Object source) {
        if (PoolNode.pool[id] instanceof AttackSkill) {
            // A skill that a pickup hands on becomes the ship's own: single-use (attach with a
            // source), on the world's clock, and shown by the HUD's skill bar.
            AttackSkill skill = (AttackSkill) PoolNode.pool[id].requireChild();
            skill.attach(this, source instanceof Unit2 ? (Unit2) source : null);
            this.upgrade = skill;
            GameWorld2.instance.addSprite(skill);
            MenuController hud = GameWorld2.menuController;
            ((TimerBar) (this.team == 0 ? hud.leftPointer : hud.rightPointer).slots[3]).bind(skill);
            return;
        }
        Actor child = (Actor) PoolNode.pool[id].requireChild();
        Affine2 at = new Affine2();
        at.translate(this.positionX, this.positionY);
        child.onAttach(this, (SpriteEffect) null, at);
        child.setDelays(ticks, 0);
        GameWorld2.instance.addSprite(child);
    }
}
