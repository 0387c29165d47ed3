/*
 * A projectile unit configured from a bit-flagged byte stream, launched in onStart and resolved in
 * onHit. When the spawn spec has a parent, onStart delegates to initFromSpec; otherwise it builds
 * a direction and speed and hands them to beginSteer. On an accepted hit it stops, spawns its
 * emitter effect, damages the target with bodyShape, runs sprite4, and explodes with tailShape
 * when one was read. It takes no damage itself, and append copies a pooled template's fields.
 */
package game.entity;

import app.level.Instruction;
import app.level.SpriteEffect;
import math.Affine2;
import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

public final class Missile extends MobileUnit {
    public Instruction sprite4;
    public HitboxData bodyShape;
    public HitboxData tailShape;
    public EffectSpec emitter;

    /**
     * Bullets with flag 118 are ignored while the world slowdownTimer runs.
     */
    @Override
    public final void onHitByBullet(WalkingUnit bullet) {
        if (Actor.testFlag(bullet, 118)) {
            final GameWorld2 level = GameWorld2.instance;
            if (level.slowdownTimer > 0) return;

        }
        this.onHit(bullet);
    }

    @Override
    public final float applyDamage(Actor source, float amount) {
        // Reporting 0 means incoming damage never affects the missile.
        return 0.0f;
    }

    @Override
    public final void onHitByEnemy(PlayerShip other) {
        if (Actor.testFlag(other, 118)) {
            final GameWorld2 level = GameWorld2.instance;
            if (level.slowdownTimer > 0) return;

        }
        this.onHit(other);
    }

    @Override
    public final void onAttach(Object source, SpriteEffect w, Affine2 g) {
        super.onAttach(source, w, g);
    }

    @Override
    public final void applyAttributes(EffectSpec spec) {
        EffectSpec.spawnAt(spec, 0, this.sprite);
    }

    @Override
    public final void append(PoolNode node) {
        // Pool copy: the shape, instruction and effect references are shared with the template,
        // not duplicated.
        final Missile s = (Missile) node;
        sprite4 = s.sprite4;
        bodyShape = s.bodyShape;
        tailShape = s.tailShape;
        emitter = s.emitter;
        copyFrom(s);
    }

    @Override
    public final PoolNode newInstance() {
        return new Missile();
    }

    @Override
    public final void readFrom(ByteReader b) {
        // Three bits, 28672 in total, the same mask Vehicle2 uses.
        this.layerMask = 4096 | 8192 | 16384;
        this.collisionLayer = (byte) 0xA;
        super.readFrom(b);

        // presence bits for the optional fields below
        int v = b.readBits(2) << 1;

        int triggerSeconds = b.readShort();
        // Multiplied by 720/30, i.e. 24: a stored 5 becomes 120.
        this.triggerRange = (short) (triggerSeconds * 720 / 30);
        this.stopRange = (short) b.readShort();
        this.stopTicks = (short) androidx.activity.f_2.c(b, 720, 30);
        v >>= 1;

        if ((v & 1) != 0) {
            this.steerStart = (short) b.readShort();
            this.steerEnd = (short) androidx.activity.f_2.c(b, 720, 30);
            int cutD = b.readShort();
            // A non-positive cut value leaves the steer end at Short.MAX_VALUE; a stored 2 gives
            // 48.
            this.steerEndTick = Short.MAX_VALUE;
            if (cutD > 0) {
                this.steerEndTick = (short) (cutD * 720 / 30);
            }
        }
        v >>= 1;

        if ((v & 1) != 0) this.sprite4 = Instruction.readInstruction(b);

        this.bodyShape = new HitboxData();
        this.bodyShape.readFrom(b);

        if (b.readBit()) {
            this.tailShape = new HitboxData();
            this.tailShape.readFrom(b);
        }
        this.emitter = EffectSpec.fromStream(b);
    }

    @Override
    public final void onStart(Object source, SpriteEffect w, Affine2 g) {
        if (w.parentId != -1) {
            initFromSpec(w);
        } else {
            float nx = w.scaleStart;
            float ny = w.scaleEnd;
            // Squared length of the scale vector; above 0.0001 it is normalised and its length
            // becomes the launch speed, otherwise the heading comes from the colorG/colorB angle
            // with defaultRange as speed.
            float n = (ny * ny) + (nx * nx);
            if (n > 0.0001f) {
                n = (float) Math.sqrt(n);
                nx = w.scaleStart / n;
                ny = w.scaleEnd / n;
                // Degrees to radians, scaled by speedPercent; cutoverTick scales the same way,
                // e.g. steerStart 50 at speedPercent 150 gives 75.
                float steerAngle = headingDeg * 0.017453292f * speedPercent / 100.0f;
                int cutoverTick = Math.round(steerStart * speedPercent / 100.0f);
                beginSteer(nx, ny, n, steerAngle, cutoverTick,
                        steerEnd, steerEndTick);
            } else {
                int a = MathUtil.angleOf(w.colorG, w.colorB);
                float initialSpeed = defaultRange * speedPercent / 100.0f;
                double angleRad = a * 0.017453292f;
                nx = (float) Math.cos(angleRad);
                ny = (float) Math.sin(angleRad);
                float steerAngle = headingDeg * 0.017453292f * speedPercent / 100.0f;
                int cutoverTick = Math.round(steerStart * speedPercent / 100.0f);
                beginSteer(nx, ny, initialSpeed, steerAngle, cutoverTick,
                        steerEnd, steerEndTick);
            }
        }
    }

    @Override
    public final void onHit(Actor target) {
        resetVelocity();
        this.flags = 0;
        this.setDepth(0);
        EffectSpec spec = this.emitter;
        // Bit 0 of the emitter flags keeps speedScale at 1; otherwise it is zeroed.
        this.speedScale = (spec.flags & 1) != 0 ? 1.0f : 0.0f;
        EffectSpec.spawnAt(spec, 0, this.sprite);
        this.state2 = 0;
        this.elapsed = 0;
        // With no target, only the effect and the tail explosion occur.
        if (target != null) {
            target.tryHit(this, 0.0f, 0.0f, bodyShape, 1.0f, 1.0f);
            Instruction.runOne(sprite4, this, sprite.getMatrix());
        }
        HitboxData tail = this.tailShape;
        if (tail != null) {
            Explosion.explode(this.positionX, this.positionY, this, tail);
        }
    }
}
