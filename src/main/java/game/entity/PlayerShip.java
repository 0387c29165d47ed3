package game.entity;

import app.level.SpriteEffect;
import math.Affine2;
import mojo.PoolNode;

/**
 * The player's vehicle: health, stats and bonuses from its loadout, input state and the
 * per-ship timers that enemies and pickups read.
 */
public class PlayerShip extends Actor {
    // Largest stat bonuses of the loadout, added to spawn depths by kind-17/18 spawners.
    public static int maxStatA;
    public static int maxStatB;
    // Trigger delays indexed by the lowest attribute bit of a unit group.
    public static final int[] statBuffer = new int[4];
    public static final com.android.billingclient.api.y_2 visibleSprites = new com.android.billingclient.api.y_2(4);

    public int typeFlags;
    public int statusFlags;
    public int spawnFlags;
    // Tick at which this ship's turret-touch cooldown ends.
    public int energy;
    public float health;
    public float baseHealth;
    public float maxHealth;
    public int healPercent;
    // [3] health scale, [4] regeneration, [5] seconds of a sub-action.
    public final int[] statValues = new int[8];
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
    public float minRange;
    public float maxRange;
    public boolean hitTarget;
    public int state4;
    public float stateTimer;
    public float stateDuration = 1.0F;
    public UnitDefinition shipData;
    public int heldKeys;
    public int lockedTarget = -1;

    @Override
    public final boolean isAlive() {
        return this.health > 0.0F;
    }

    public final int healthPercent() {
        return this.maxHealth <= 0.0F ? 0 : (int) (this.health * 100.0F / this.maxHealth);
    }

    // Low-health alarm strength: 0 at or above a quarter of full health, rising to 1 at 0.
    public final float getAlarmValue() {
        float ratio = this.maxHealth <= 0.0F ? 0.0F : this.health / this.maxHealth;
        return ratio >= 0.25F ? 0.0F : 1.0F - ratio / 0.25F;
    }

    @Override
    public float applyDamage(Actor source, float damage) {
        float taken = Math.min(this.health, damage);
        this.health -= taken;
        return taken;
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
        Actor child = (Actor) PoolNode.pool[id].requireChild();
        Affine2 at = new Affine2();
        at.translate(this.positionX, this.positionY);
        child.onAttach(this, (SpriteEffect) null, at);
        child.setDelays(ticks, 0);
        GameWorld2.instance.addSprite(child);
    }
}
