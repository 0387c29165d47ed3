/*
 * Draws a status overlay for one PlayerShip: background, health bar, low-health warning sprite,
 * four slot widgets and fading value text. Everything is shifted by a slide-in spline while
 * gameTime is before slideEnd. onUpdate sets bar length and color from health, or from the state
 * timer when state4 is 3, ticks the slots, and drives a looping alarm. updateBar keeps one quad in
 * vertex storage that all GamesRequestCall objects share, and onRemoved binds and draws it. reset
 * drops the ship unless its state4 is 3 and fades out a playing alarm.
 */
package game.entity;

import app.render.AnimationPlayer;
import app.games.client.GamesRequestCall;
import app.game2.GameUtils;
import app.game2.SoundEffect;
import math.Affine2;
import math.Matrix4;
import math.SplineCurve;
import app.widget.TextLabel;
import app.mesh.MeshBuilder;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.PoolNode;
import mojo.SoundSource;
import mojo.Sprite;
import mojo.SpriteQuad;
import mojo.Texture;
import mojo.VertexBuffer;
import app.ui.Widget;
import util.MathUtil;

public final class VehicleStatusHud extends Widget {
    /**
     * This holds the HUD's quad in the shared storage. updateBar treats flags -1 as not yet
     * allocated and otherwise as the quad index; payload holds the texture.
     */
    public final GamesRequestCall quadBatch;
    /**
     * onUpdate and onRemoved dereference every element, so all four slots must be set before
     * either of them runs.
     */
    public final FadingSelectableActor[] slots;
    public final Affine2 tempPoint;
    public PlayerShip vehicle;
    // Layout set by GameWorld2: which player the overlay shows and the badge width.
    public int playerIndex;
    public int badgeWidth;
    public int sliceStart;
    public int sliceEnd;
    public int barScale;
    public int barHeight;
    public SpriteQuad backgroundSprite;
    public SpriteQuad warningSprite;
    public TextLabel valueFont;
    public AttackSkill readout;
    public int textX;
    public int textY;
    public int textAlign;
    public int warnThreshold;
    public int slideEnd;
    public float lastProgress;
    public SoundSource alarmSound;

    public float shadowX;
    public float shadowY;
    public float iconX;
    public float iconY;
    public int barColor;
    public float barWidth;
    public SpriteQuad barTexture;
    public int offsetX;
    public int offsetY;

    public VehicleStatusHud() {
        this.quadBatch = new GamesRequestCall();
        this.slots = new FadingSelectableActor[4];
        this.tempPoint = new Affine2();
    }

    /**
     * Only a changed fill rewrites the quad; the color is stored on every call and used at draw
     * time. A fill or barHeight of 0 disables drawing but keeps the allocated index.
     */
    public final void updateBar(float fill, int color) {
        this.barColor = color;
        if (this.barWidth != fill) {
            this.barWidth = fill;
            SpriteQuad quad = this.barTexture;
            float sliceH = this.barHeight;
            GamesRequestCall b = this.quadBatch;
            b.enabled = fill > 0.0f && sliceH > 0.0f;
            if (b.enabled) {
                if (b.flags == -1) {
                    int oldN = GamesRequestCall.sharedCounterD;
                    int newSize = oldN + 1;
                    // grow the shared vertex storage when it runs out of quads
                    if (newSize >= GamesRequestCall.sharedCounterE) {
                        // Capacity at least doubles, with a floor of 128 quads. Example: 127 quads
                        // in use with capacity 128 grows it to 254. Each quad takes 4 vertices.
                        int capacity = Math.max(Math.max(newSize, oldN * 2), 128);
                        GeometryData sharedGeometry = GamesRequestCall.sharedGeometry;
                        if (sharedGeometry == null) {
                            GamesRequestCall.sharedGeometry = new GeometryData();
                            GamesRequestCall.sharedGeometry.allocate(capacity * 4, 8338);
                        } else {
                            sharedGeometry.resize(capacity * 4);
                            // The GPU buffer is released and recreated at the new size. Existing
                            // quads are then uploaded from the CPU copy, so none are lost.
                            GamesRequestCall.sharedRequestState.release();
                        }
                        VertexBuffer vertexBuffer = GamesRequestCall.sharedRequestState = GlRenderer.createBuffer(capacity * 4, 8338, false);
                        if (GamesRequestCall.sharedCounterD > 0) {
                            vertexBuffer.uploadRegion(GamesRequestCall.sharedGeometry, 0, 0, GamesRequestCall.sharedCounterD * 4);
                        }
                        GamesRequestCall.sharedCounterE = capacity;
                    }
                    // The next quad index is claimed once, and later calls reuse it.
                    b.flags = GamesRequestCall.sharedCounterD++;
                }
                float uvLeft = quad.offsetX + 0.0f;
                float uvTop = 0.0f + quad.offsetY;
                Texture tex = quad.region;
                b.payload = tex;
                int quadIndex = b.flags;
                float textureW = tex.widthPx;
                float textureH = tex.heightPx;
                int baseSlot = quadIndex * 4;
                // Texture coordinates cover a fill-by-sliceH pixel area from the region offset, so
                // the bar reveals the texture rather than stretching it. Only this quad's four
                // vertices are re-uploaded.
                GamesRequestCall.sharedGeometry.addQuadColored(baseSlot, 0.0f, 0.0f, fill, sliceH, uvLeft / textureW, uvTop / textureH, (uvLeft + fill) / textureW, (uvTop + sliceH) / textureH, -1);
                GamesRequestCall.sharedRequestState.uploadRegion(GamesRequestCall.sharedGeometry, baseSlot, baseSlot, 4);
            }
        }
    }

    public final void reset() {
        PlayerShip vehicle = this.vehicle;
        // The ship reference is kept only while its state4 is 3.
        if (vehicle.state4 != 3) {
            this.vehicle = null;
        }
        if (this.alarmSound != null && this.alarmSound.isPlaying()) {
            this.alarmSound.stop(-50.0f, 1440);
        }
    }

    @Override
    public final void onRemoved() {
        PlayerShip vehicle = this.vehicle;
        boolean hasVehicle = vehicle != null && !vehicle.isDone();
        int elapsed = GameWorld2.gameTime;
        int slideEnd = this.slideEnd;
        float slideX;
        float slideY;
        if (elapsed < slideEnd) {
            // sample the slide-in curve at the current time
            SplineCurve curve = (SplineCurve) PoolNode.pool[192];
            // Time runs from slideEnd minus the curve length and is clamped to the knot range
            // before sampling.
            float time = Math.min(Math.max(GameUtils.toWorldUnits(elapsed - (slideEnd - curve.maxKnot * 720 / 30)), curve.minKnot), curve.maxKnot);
            // The found segment is cached in cachedIndex as the starting hint for the next lookup.
            int segment = curve.findSegment((int) time, curve.cachedIndex);
            curve.cachedIndex = segment;
            short[] knots = curve.knots;
            short segmentStart = knots[segment];
            // t is the fraction of the way through the segment; for example, knots 10 and 20 with
            // time 15 give 0.5.
            float t = (time - segmentStart) / (knots[segment + 1] - segmentStart);
            float[] output = SplineCurve.tempValues;
            int valueIndex = curve.stride * segment;
            for (int k = 0; k < curve.stride; k++, valueIndex++) {
                float[] values = curve.values;
                float from = values[valueIndex];
                output[k] = androidx.activity.f_2.a(values[curve.stride + valueIndex], from, t, from);
            }
            // The first two curve values are the x and y slide offsets; after slideEnd both are 0.
            slideX = output[0];
            slideY = output[1];
        } else {
            slideX = 0.0f;
            slideY = 0.0f;
        }
        float y = slideY + Widget.instanceCount;
        Affine2 va = this.tempPoint;
        if (hasVehicle) {
            float hpRatio = vehicle.health * 1.0f / vehicle.maxHealth;
            // Below half health the warning grows more opaque as health drops; for example, ratio
            // 0.25 gives alpha round(127.5) = 128.
            if (hpRatio < 0.5f) {
                int color = Sprite.withAlpha(-5630956, Math.round((1.0f - hpRatio * 2.0f) * 255.0f), 1);
                va.tx = this.shadowX;
                va.ty = this.shadowY;
                Sprite sprite = this.warningSprite;
                sprite.index = color;
                sprite.setTransform(va);
            }
        }
        float barOffsetX = this.offsetX + slideX;
        float barOffsetY = this.offsetY + y;
        va.tx = barOffsetX;
        va.ty = barOffsetY;
        this.backgroundSprite.setTransform(va);
        if (hasVehicle) {
            va.tx = this.iconX + slideX;
            va.ty = this.iconY + y;
            int color = this.barColor;
            GamesRequestCall quad = this.quadBatch;
            // slot * 4 is the same base vertex index that updateBar wrote for this quad.
            if (quad.enabled) {
                GlRenderer.setTransform(va);
                int slot = quad.flags;
                Texture texture = (Texture) quad.payload;
                GlRenderer.setDepthFunc(color);
                GlRenderer.bindTexture(texture);
                GlRenderer.bindVertices(GamesRequestCall.sharedRequestState, 0);
                GlRenderer.drawArrays(slot * 4);
            }
            for (int i = 0; i < this.slots.length; i++) {
                FadingSelectableActor slot2 = this.slots[i];
                // Only slots with state bit 1 are drawn, centred on their bounds plus the slide
                // offset.
                if ((slot2.stateFlags & 1) != 0) {
                    float slotX = slot2.width / 2 + slot2.left + slideX;
                    float slotY = slot2.height / 2 + slot2.top + y;
                    AnimationPlayer pulseTween = slot2.borderTween;
                    int tinted = Sprite.multiplyAlpha(pulseTween.color, pulseTween.alpha);
                    Affine2 pos = GameUtils.translateScratch(slotX, slotY);
                    float frameFloat = GameUtils.toWorldUnits(pulseTween.frame2);
                    Matrix4 tintMatrix = pulseTween.frame;
                    if (tintMatrix == null) {
                        pulseTween.frameSet.sampleTransform(frameFloat, tinted, pos);
                    } else {
                        GlRenderer.setTintColor(tintMatrix);
                        pulseTween.frameSet.sampleTransform(frameFloat, tinted, pos);
                        GlRenderer.markStateDirty();
                    }
                    AnimationPlayer strokeTween = slot2.bodyTween;
                    if (strokeTween.active) {
                        float frameFloat2 = GameUtils.toWorldUnits(strokeTween.frame2);
                        Affine2 pos2 = GameUtils.translateScratch(slotX, slotY);
                        strokeTween.frameSet.sampleTransform(frameFloat2, -1, pos2);
                    }
                    AnimationPlayer accentTween = slot2.accentTween;
                    if (accentTween.isPlaying()) {
                        float frameFloat3 = GameUtils.toWorldUnits(accentTween.frame2);
                        Affine2 pos3 = GameUtils.translateScratch(slotX, slotY);
                        accentTween.frameSet.sampleTransform(frameFloat3, -1, pos3);
                    }
                    float barFill = slot2.sliderOffset;
                    if (barFill > 0.0f) {
                        // State bit 2 chooses between the two fill colors.
                        int fillColor = (slot2.stateFlags & 2) != 0 ? -7012353 : -7982584;
                        // The fill is rounded to steps, each raising the bar top by 4. Example:
                        // 0.5 gives 10 steps, or 40 units.
                        int barFillI = Math.round(barFill * 19.0f);
                        Affine2 slotOrigin = GameUtils.translateScratch(slotX, slot2.top + y);
                        MeshBuilder mesh = slot2.animator;
                        int boundsIndex = Math.min(0, mesh.gridSize - 1) * 7 + mesh.stripData;
                        int barTop = barFillI * 4 + (0xffffff & MeshBuilder.instanceBuffer[boundsIndex + 1]);
                        GlRenderer.setTransform(slotOrigin);
                        mesh.drawPart(0.0f, barTop, 6, fillColor & 0xffffff);
                    }
                }
            }
            int elapsed2 = GameWorld2.gameTime;
            int threshold = this.warnThreshold;
            if (elapsed2 < threshold) {
                // Alpha is 171 while 240 or more ticks remain and reaches 0 at the threshold.
                // Example: 120 ticks left gives -85 + 171 = 86.
                int alpha = Math.max(240 - (threshold - elapsed2), 0) * -171 / 240 + 171;
                this.valueFont.setIndex(Sprite.withAlpha(-8355712, alpha, 1));
                this.valueFont.moveTo(this.textX + slideX, this.textY + y, this.textAlign);
            }
        }
    }

    @Override
    public final void onUpdate() {
        PlayerShip ship = this.vehicle;
        if (ship != null) {
            if (ship.state4 == 3) {
                // In state4 3 the bar shows the state timer's fraction, floored at 0, and the
                // health, slot and alarm logic is skipped.
                updateBar(Math.max(ship.stateTimer / ship.stateDuration, 0.0f) * this.barScale, 16711730);
                return;
            }
            float hpRatio = ship.health * 1.0f / ship.maxHealth;
            int pct = Math.round(100.0f * hpRatio);
            // The color depends on health percent. Above 90 it is fixed. From 31 to 90 it blends
            // across 60 points, so 60 is step 30 of 60. At 30 or below it blends across 15 points,
            // with 15 and under clamped to the start. The top byte is masked off.
            int color = 0xffffff & (pct <= 90
                    ? pct > 30 ? MathUtil.lerpColor(-31744, -7012353, pct - 30, 60)
                    : MathUtil.lerpColor(-64000, -31744, Math.max(pct - 15, 0), 15) : -7012353);
            updateBar(hpRatio * this.barScale, color);
            for (int i = 0; i < this.slots.length; i++) {
                FadingSelectableActor slot = this.slots[i];
                slot.onUpdate();
            }
            float progress = this.vehicle.getAlarmValue();
            // The alarm is touched only when the value changes.
            if (this.lastProgress == progress) {
                return;
            }
            this.lastProgress = progress;
            if (progress < 10.0f) {
                if (this.alarmSound == null) {
                    this.alarmSound = ((SoundEffect) PoolNode.pool[1476]).createInstance();
                }
                if (!this.alarmSound.isPlaying()) {
                    this.alarmSound.setLooping(true);
                    this.alarmSound.play();
                }
                // Pitch rises linearly from 0 at value 10 to 2 at value 0; for example, 5 gives 1.
                this.alarmSound.setPitch(((10.0f - progress) / 10.0f * 2.0f) + 0.0f);
                return;
            }
            // A value of 10 or more fades out a playing alarm.
            SoundSource soundSource = this.alarmSound;
            if (soundSource != null && soundSource.isPlaying()) {
                this.alarmSound.stop(-50.0f, 1440);
            }
        }
    }
}
