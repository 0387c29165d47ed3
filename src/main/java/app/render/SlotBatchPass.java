/*
 * Draws the scene texture full screen, then overlays up to eight timed circular distortions
 * through a shared ShockwaveEffect. addSlot fills the lowest free slot and sets its bit in
 * activeMask. render walks the set bits, skips slots whose start tick lies ahead, and draws each
 * as a camera-relative quad whose strength fades with elapsed time.
 */
package app.render;

import util.MathUtil;
import game.entity.GameWorld;
import game.entity.GameWorld2;
import math.Affine2;
import math.Vec4;
import mojo.Assets;
import mojo.GameApp;
import mojo.GlRenderer;
import mojo.Texture;

public final class SlotBatchPass extends RenderPass {
    public static SlotBatchPass instance;

    public Texture texture;
    /**
     * Eight floats per slot: x, y, an unread value, start radius, end radius, start tick, end
     * tick, blend weight.
     */
    public final float[] slots = new float[8 * 8];
    public int slotCount;
    /**
     * Bit i set means slot i holds data.
     */
    public int activeMask;

    public SlotBatchPass() {
        instance = this;
    }

    @Override
    public final void render(Texture texture) {
        Affine2 transform = RenderState2.scratchTransform;

        // Draw the source texture over the whole screen
        transform.setScale(GameApp.width, GameApp.height);
        transform.tx = 0.0f;
        transform.ty = 0.0f;
        GlRenderer.bindTexture(texture);
        GlRenderer.setTransform(transform);
        GlRenderer.bindVertices(RenderState2.quadBuffer, 0);
        GlRenderer.drawArrays(4);

        // Set up the effect used for the slots
        if (ShockwaveEffect.instance == null) {
            ShockwaveEffect.instance = new ShockwaveEffect();
        }
        ShockwaveEffect effect = ShockwaveEffect.instance;
        GlRenderer.pending = effect;

        float xParam = 50.0f / GameApp.width;
        float yParam = 50.0f / GameApp.height;
        effect.params.x = xParam;
        effect.params.y = yParam;
        int dirty = effect.dirtyFlags | 64;
        effect.texture2 = texture;
        effect.dirtyFlags = dirty | 8;

        int gameTime = GameWorld.currentTick;

        int mask = activeMask;
        while (mask != 0) {
            // x & -x isolates the lowest set bit, which is then cleared from mask, so slots are
            // visited from the lowest index up.
            int bit = mask;
            bit = -bit;
            bit = bit & mask;
            mask = mask ^ bit;
            int slotIdx = MathUtil.bitIndex(bit - 1);
            int s = slotIdx * 8;

            float cx = slots[s + 0];
            float cy = slots[s + 1];
            float radiusStart = slots[s + 3];
            float radiusEnd = slots[s + 4];
            float blendWeight = slots[s + 7];
            int startTime = (int) slots[s + 5];
            int endTime = (int) slots[s + 6];

            if (startTime > gameTime) continue;

            float x = cx - GameWorld2.cameraX;
            float y = cy - GameWorld2.cameraY;

            int totalSpan = endTime - startTime;
            // Elapsed time is capped at the span, so finished slots draw at t = 1.
            int elapsed = Math.min(gameTime - startTime, totalSpan);

            float t = (float) elapsed / (float) totalSpan;
            // 1 - t^8 keeps strength near full for most of the span and drops it sharply at the
            // end: t = 0.5 gives about 0.996 of the weight, t = 0.9 about 0.57, t = 1 gives 0.
            float t8 = (float) Math.pow(t, 8.0);
            float effectStrength = blendWeight * (1.0f - t8);

            float sizeX = effectStrength / (float) GameApp.width;
            float sizeY = effectStrength / (float) GameApp.height;
            Vec4 p = effect.params;
            p.x = sizeX;
            p.y = sizeY;
            effect.dirtyFlags |= 0x40;

            float radius = androidx.activity.f_2.a(radiusEnd, radiusStart, t, radiusStart);
            float x1 = x - radius;
            float y1 = y - radius;
            float x2 = x + radius;
            float y2 = y + radius;

            Texture slotTexture = this.texture;
            // Square quad of side 2*radius centred on the slot's screen position.
            transform.setScale(x2 - x1, y2 - y1);
            transform.tx = x1;
            transform.ty = y1;
            GlRenderer.bindTexture(slotTexture);
            GlRenderer.setTransform(transform);
            GlRenderer.bindVertices(RenderState2.quadBuffer, 0);
            GlRenderer.drawArrays(0);
        }
    }

    public final void addSlot(float x, float y, int startTick, int startDelay, int endDelay, int duration, int scale, int tick) {
        int freeMask = ~activeMask;
        // index of the lowest free slot
        int slotIndex = MathUtil.bitIndex((freeMask & -freeMask) - 1);
        int total = slotCount + slotIndex;

        if (total >= 8) return;

        if (texture == null) {
            texture = Assets.getImage(1090).region;
        }
        if (ShockwaveEffect.instance == null) {
            ShockwaveEffect.instance = new ShockwaveEffect();
        }

        int gameTime = GameWorld.currentTick;

        int s = (int) slotIndex * 8;
        slots[s + 0] = x;
        slots[s + 1] = y;
        // By position, startDelay lands in the unread field, endDelay is read as the start radius,
        // duration as the end radius, scale as the span in ticks and tick as the blend weight.
        slots[s + 2] = startDelay;
        slots[s + 3] = endDelay;
        slots[s + 4] = duration;
        // Stored as absolute ticks: start is now plus startTick, end is start plus scale.
        slots[s + 5] = gameTime + startTick;
        slots[s + 6] = gameTime + startTick + scale;
        slots[s + 7] = tick;

        this.activeMask |= (1 << slotIndex);
        this.flags |= 2;
    }
}
