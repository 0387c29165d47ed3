package app.level;

import app.game2.GameUtils;


import math.Affine2;

import mojo.ByteReader;

import game.entity.EffectSpec;
import game.entity.GameWorld2;
import game.entity.Spawner2;

import util.MathUtil;

// Spawns an effect at the context's position or the view center, with fixed
// offsets and optional random jitter, now or after a delay.
public final class SpriteAction extends Instruction {

    public short spriteIndex;
    public int offsetX;
    public int offsetY;
    public short jitterX;
    public short jitterY;
    public boolean flipped;
    public game.entity.EffectSpec frames;
    public short opacity = 100;

    @Override
    public final void readFrom(ByteReader reader) {
        // Bit 0 is the sprite index and bit 1 the value kept in opacity.
        int mask = (reader.readBits(4) << 1) >> 1;
        if ((mask & 1) != 0) {
            this.spriteIndex = (short) reader.readShort();
        }
        if (((mask >> 1) & 1) != 0) {
            this.opacity = (short) reader.readByte();
        }
        // After this shift, the tests below read original bit 2 (flipped) and bit 3 (jitter). The
        // two offsets are always read between them.
        mask >>= 1;
        this.flipped = ((mask >> 1) & 1) != 0;
        this.offsetX = reader.readShort();
        this.offsetY = reader.readShort();
        if (((mask >> 1) >> 1 & 1) != 0) {
            this.jitterX = (short) reader.readShort();
            this.jitterY = (short) reader.readShort();
        }
        this.frames = EffectSpec.fromStream(reader);
    }

    @Override
    public final void runWith(ActionContext ctx) {
        // The whole action is gated by MathUtil.chance on this value, which defaults to 100.
        if (!MathUtil.chance(this.opacity)) {
            return;
        }
        // Zero draws at once. Any other value is a delay of value × 24 frames; for example, 10
        // gives 240.
        if (this.spriteIndex == 0) {
            this.draw(ctx.gameState);
        } else {
            // Schedule the effect; flag bit 0 picks mode 2, else mode 1.
            int mode = (this.frames.flags & 1) != 0 ? 2 : 1;
            TimedEvent event = TimedEvent.obtain();
            int startTime = this.spriteIndex * 720 / 30;
            event.init(ctx, this, mode, startTime, Integer.MAX_VALUE, Integer.MAX_VALUE);
            event.target = null;
        }
    }

    @Override
    public final int check(ActionContext ctx, boolean complete, int elapsedMs) {
        this.draw(ctx.gameState);
        return -1; // never reschedules
    }

    // Spawn the configured effect at the context's position plus the fixed
    // and randomized offsets. Flipped effects anchor on the view center instead.
    public final void draw(Affine2 gameState) {
        int jx = this.jitterX;
        int jy = this.jitterY;
        // The random offsets are drawn only when at least one range is nonzero.
        if ((jx | jy) != 0) {
            jx = Spawner2.randomSigned(jx);
            jy = Spawner2.randomSigned(jy);
        }
        float baseX = gameState.tx;
        float baseY = gameState.ty;
        if (this.flipped) {
            baseX = GameWorld2.cameraX;
            baseY = GameWorld2.cameraY;
            baseX += GameWorld2.viewWidth / 2;
            baseY += GameWorld2.viewHeight / 2;
        }
        EffectSpec.spawnSimple(this.frames, baseX + this.offsetX + jx,
                baseY + this.offsetY + jy, 1.0F, 1.0F);
    }
}
