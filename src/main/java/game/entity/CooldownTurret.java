/*
 * Runs a projectile-like unit that absorbs a hit, reacts to it and then explodes, with two
 * cooldowns. Hits from enemies or bullets stamp a cooldown on the responsible PlayerShip's energy
 * field before onHit runs the impact. Spawning through resetFields checks a shared per-screen-cell
 * table, cooldownTable, so units spawning in the same cell too soon lose their attributes.
 * readFrom loads the sprite data and effect in a fixed stream order, and onStart picks a launch
 * direction from the effect's vector or its angle.
 */
package game.entity;

import app.level.SpriteEffect;
import math.Affine2;
import util.MathUtil;
import mojo.ByteReader;
import mojo.PoolNode;

public final class CooldownTurret extends MobileUnit {

    /**
     * Shared by every instance and indexed by screen cell, from 0 to 49; each entry holds the last
     * tick at which that cell is still cooling down.
     */
    public static final int[] cooldownTable = new int[50];
    /**
     * The cooldown length in ticks; -1 turns off the per-cell check in resetFields.
     */
    public static int cooldownTicks;

    public HitboxData bodySprite;
    public HitboxData healthBar;
    public EffectSpec effectAnim;

    @Override
    public final void onHitByEnemy(PlayerShip s) {
        // The ship's energy field stores the tick at which its cooldown ends. Only a hit after
        // that tick starts a new cooldown and keeps the effect. Once cleared, effectAnim stays
        // null for this instance until append or readFrom sets it again.
        if (GameWorld.currentTick > s.energy) {
            s.energy = GameWorld.currentTick + cooldownTicks;
        } else {
            // While cooling down, effectAnim is cleared so onHit skips the opacity and effect
            // step.
            this.effectAnim = null;
        }
        this.onHit(s);
    }

    @Override
    public final void onHitByBullet(WalkingUnit b) {
        PlayerShip s = b.owner;
        if (GameWorld.currentTick > s.energy) {
            s.energy = GameWorld.currentTick + cooldownTicks;
        } else {
            this.effectAnim = null;
        }
        this.onHit(s);
    }

    @Override
    public final void resetFields(Actor host, int flag) {
        boolean onCooldown = false;
        if (cooldownTicks != -1) {
            // The screen is split into a 10x5 grid of 256px cells, each with its own cooldown.
            int cellX = (int) MathUtil.clamp(this.positionX - GameWorld2.cameraX, 0.0F, GameWorld2.screenWidth);
            int cellY = (int) MathUtil.clamp(this.positionY - GameWorld2.cameraY, 0.0F, GameWorld2.screenHeight);
            // For example, an offset of (600, 300) from the camera gives column 600/256 = 2 and
            // row 300/256 = 1, so the key is 2 + 1*10 = 12. The min calls keep wide or tall
            // screens inside the 10x5 table.
            int key = Math.min(cellX / 256, 9) + Math.min(cellY / 256, 4) * 10;
            if (GameWorld.currentTick <= cooldownTable[key]) {
                onCooldown = true;
            } else {
                cooldownTable[key] = GameWorld.currentTick + cooldownTicks;
            }
        }
        if (onCooldown) {
            // Attributes are cleared before super.resetFields runs, so the base reset sees the
            // unit without attributes.
            this.attributes = null;
        }
        super.resetFields(host, flag);
    }

    @Override
    public final void onAttach(Object host, SpriteEffect effect, Affine2 layerTransform) {
        super.onAttach(host, effect, layerTransform);
    }

    @Override
    public final void append(PoolNode pn) {
        CooldownTurret src = (CooldownTurret) pn;
        // These are reference copies, so pooled copies share the same HitboxData and EffectSpec
        // objects as their source.
        this.bodySprite = src.bodySprite;
        this.healthBar = src.healthBar;
        this.effectAnim = src.effectAnim;
        this.copyFrom(src);
    }

    @Override
    public final PoolNode newInstance() {
        return new CooldownTurret();
    }

    @Override
    public final void readFrom(ByteReader r) {
        // Depth and collision layer are assigned before super.readFrom consumes its part of the
        // stream. The two HitboxData blocks and the effect must then be read in exactly this
        // order.
        this.depth = 28672;
        this.collisionLayer = 11;
        super.readFrom(r);
        this.bodySprite = new HitboxData();
        this.bodySprite.readFrom(r);
        this.healthBar = new HitboxData();
        this.healthBar.readFrom(r);
        this.effectAnim = EffectSpec.fromStream(r);
    }

    @Override
    public final void onStart(Object host, SpriteEffect effect, Affine2 layerTransform) {
        // ShotPattern hosts get no launch setup at all.
        if (host instanceof ShotPattern) {
            return;
        }
        float vx = effect.scaleStart;
        float vy = effect.scaleEnd;
        float len2 = vx * vx + vy * vy;
        if (effect.parentId != -1) {
            this.initFromSpec(effect);
            return;
        }
        // Vectors shorter than about 0.01 count as no velocity, which avoids dividing by a
        // near-zero length.
        if (len2 > 1.0E-4F) {
            float len = (float) Math.sqrt(len2);
            // For example, a vector of (3, 4) has length 5, and with speedPercent 200 the speed is
            // 5*200/100 = 10. 0.017453292 is π/180, which converts the heading from degrees to
            // radians.
            float speed = (len * this.speedPercent) / 100.0F;
            this.beginSteer(effect.scaleStart / len, effect.scaleEnd / len, speed, this.headingDeg * 0.017453292F, 0, 0, 0);
            return;
        }
        // No velocity: aim along the effect's angle transformed into layer space.
        int baseSpeed = this.defaultRange * this.speedPercent / 100;
        double localAngle = MathUtil.angleDeg(effect.colorG, effect.colorB) * 0.017453292F;
        float lx = (float) Math.cos(localAngle);
        float ly = (float) Math.sin(localAngle);
        // Only the linear part of the layer transform is applied, with no translation, so the
        // direction is rotated and scaled but not shifted.
        float dx = layerTransform.m00 * lx + layerTransform.m01 * ly;
        float dy = layerTransform.m10 * lx + layerTransform.m11 * ly;
        float dlen2 = dx * dx + dy * dy;
        // When the transformed direction is degenerate, the scale stays at 1 rather than dividing
        // by zero.
        float scale = dlen2 < 1.0E-6F ? 1.0F : 1.0F / (float) Math.sqrt(dlen2);
        this.beginSteer(dx * scale, dy * scale, baseSpeed, this.headingDeg * 0.017453292F, 0, 0, 0);
    }

    @Override
    public final void onHit(Actor target) {
        this.resetVelocity();
        this.flags = 0;
        this.setDepth(0);
        EffectSpec spec = this.effectAnim;
        if (spec != null) {
            // Bit 0 of the spec's flags picks whether the spawned effect moves at full speed or
            // stays still.
            this.speedScale = (spec.flags & 1) != 0 ? 1.0F : 0.0F;
            EffectSpec.spawnAt(spec, 0, this.sprite);
        }
        this.state2 = 0;
        this.elapsed = 0;
        if (target != null) {
            target.tryHit(this, 0.0F, 0.0F, this.bodySprite, 1.0F, 1.0F);
        }
        // The explosion always runs, even with a null target, and uses healthBar as its hitbox
        // data.
        Explosion.explode(this.positionX, this.positionY, this, this.healthBar);
    }
}
