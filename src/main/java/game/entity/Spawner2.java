package game.entity;

import math.Affine2;
import app.level.FrameGroup;
import app.level.SpriteEffect;
import mojo.PoolNode;
import app.render.ArcLengthCurve;
import app.game2.CurveTransform;
import app.game2.Track;
import util.MathUtil;

/**
 * Spawns the entities described by a {@link SpriteEffect}.
 *
 * <p>If {@link SpriteEffect#durationB} is 0, all {@link SpriteEffect#enabled} volleys are fired in one
 * tick and the spawner removes itself. Otherwise one volley is fired every {@code durationB} ticks
 * until {@link #remainingShots} runs out.</p>
 *
 * <p>A volley is a single spawn when the effect has no frame indices, a set of (x, y) points when it
 * has no mask, or points sampled along the mask's curve otherwise.</p>
 */
public final class Spawner2 extends GameObject {
    /**
     * Shared by every spawner. fire() sets its knots again from the mask's curve on each curve
     * volley.
     */
    public static final ArcLengthCurve curveHelper = new ArcLengthCurve();

    /**
     * Reused for every spawn in a volley and overwritten between spawns, so each spawnAt gets the
     * same object holding a different placement.
     */
    public static final Affine2 scratchTransformA = new Affine2();

    /**
     * Holds the jittered volley origin so that offset itself never takes on the jitter.
     */
    public static final Affine2 scratchTransformB = new Affine2();

    public static final SpriteEffect spawnTemplate = new SpriteEffect();

    public static final Spawner2 instance = new Spawner2();

    // Passed to every spawned entity when it is attached
    public Object spawnTarget;

    // Source spec; provides spawn interval, delay, frames, maskId, placement, burst count
    public SpriteEffect spawnData;

    // Tick at which the next volley is due
    public int nextSpawnTick;

    // Running id given to each spawned entity
    public int spawnCount;

    // Chance passed to MathUtil.rollChance for every single spawn
    public int burstCount;

    /**
     * Decremented before each interval volley, and the spawner goes once it reaches 0 or below. A
     * start value of 0 still fires one volley, because it drops to -1 after fire().
     */
    public short remainingShots;

    // Scales the camera step added to the spawn origin each tick
    public float spawnSpeed;

    /**
     * Spawn origin. Its tx drifts by spawnSpeed * cameraStepX every tick, even before the first
     * volley.
     */
    public final Affine2 offset = new Affine2();

    /**
     * Resolves a pool entry to a fresh entity. A WeightedSpawn is replaced by its pick, and Unit2
     * kinds 3 and 4 may be swapped for another unit first.
     */
    public static Actor obtainEntity(int poolIndex) {
        PoolNode node = PoolNode.pool[poolIndex];
        if (node instanceof WeightedSpawn) {
            node = ((WeightedSpawn) node).pick();
        }
        if (node instanceof Unit2) {
            Unit2 unit = (Unit2) node;
            FrameGroup[] groups = Stage.frameGroups;
            FrameGroup creepPool = groups[2];
            FrameGroup otherPool = groups[4];
            byte category = unit.kind2;
            if (category == 4) {
                // Once the kind-4 count reaches otherPool.count2, the unit is swapped for a pick
                // from the weighted pool at index 144.
                if (Stage.levelCounts[4] >= otherPool.count2) {
                    node = (Unit2) ((WeightedSpawn) PoolNode.pool[144]).pick();
                }
            } else if (category == 3) {
                int speedClass = (int) GameWorld2.instance.bestHealth();
                PoolNode candidate = Stage.resolveSprite(otherPool, unit, speedClass);
                // If the groups[4] lookup returns the unit itself, groups[2] is tried instead.
                node = (Unit2) (candidate == unit ? Stage.resolveSprite(creepPool, unit, speedClass) : candidate);
            }
        }
        return (Actor) node.requireChild();
    }

    /**
     * Returns a random integer in the range `[-bound, bound]`.
     *
     * @param bound inclusive absolute bound
     * @return random signed integer
     */
    public static int randomSigned(int bound) {
        // There are 2 * bound + 1 possible results. With a non-negative random value and bound 3,
        // total is 7 and the result lies in -3..3. Bound 0 always yields 0.
        int total = bound + bound + 1;
        int value = MathUtil.nextRandom(31);
        return (value % total) - bound;
    }

    @Override
    public final void onRemove() {
        // Sets the initial delay: the first volley comes durationA ticks after this call.
        int gameTime = GameWorld.currentTick;
        int nextTick = gameTime + this.spawnData.durationA;
        this.nextSpawnTick = nextTick;
    }

    @Override
    public final void onAdded() {
        float cameraVelocity = GameWorld2.cameraStepX;
        float offsetX = this.offset.tx;
        float speedScale = this.spawnSpeed;
        this.offset.tx = offsetX + (speedScale * cameraVelocity);

        int gameTime = GameWorld.currentTick;
        int nextTick = this.nextSpawnTick;
        // Before the due tick, only the origin moves.
        if (gameTime < nextTick) {
            return;
        }
        SpriteEffect t = this.spawnData;
        // A zero interval fires `enabled` volleys at once and removes the spawner. If enabled is 0
        // or less, nothing fires but the spawner is still removed.
        if (t.durationB == 0) {
            for (int i = t.enabled; i > 0; i--) {
                fire();
            }
            GameWorld2.instance.removeSprite(this);
            return;
        }
        // The counter drops before firing, so the volley that reaches 0 still fires before
        // removal.
        this.remainingShots = (short) (this.remainingShots - 1);
        int burstTime = gameTime + t.durationB;
        this.nextSpawnTick = burstTime;
        fire();
        if (this.remainingShots <= 0) {
            GameWorld2.instance.removeSprite(this);
        }
    }

    /**
     * Creates and links one spawned entity using the provided offset.
     *
     * @param gene pool index of the entity to spawn
     * @param transform placement of the spawned entity
     */
    public final void spawnAt(int gene, Affine2 transform) {
        Actor child = obtainEntity(gene);
        int nextIndex = this.spawnCount;
        // The id is cut to a short and wraps after 32767 spawns. The count runs across all
        // volleys.
        child.spawnId = (short) nextIndex;
        this.spawnCount = nextIndex + 1;
        child.onAttach(this.spawnTarget, this.spawnData, transform);
        GameWorld2.instance.addSprite(child);
    }

    /**
     * Emits one volley: a single spawn, one spawn per point pair, or one spawn per
     * sample along the mask curve, each repeated {@code loopCount} times with a
     * growing rotation and offset.
     */
    public final void fire() {
        SpriteEffect t = this.spawnData;
        short[] frameIds = t.frameIndices;
        int spawnIndex = t.spriteId;

        // The OR is non-zero when either range is set. A zero range on one axis still gives 0 from
        // randomSigned(0). The jitter is drawn once per volley and shared by all its spawns.
        short scaleRange = (short) (t.scaleXStart | t.scaleYStart);
        Affine2 baseOffset = this.offset;
        if (scaleRange != 0) {
            int xJitter = randomSigned(t.scaleXStart);
            int yJitter = randomSigned(t.scaleYStart);
            Affine2 temp = scratchTransformB;
            temp.set(baseOffset);
            temp.tx = temp.tx + xJitter;
            temp.ty = temp.ty + yJitter;
            baseOffset = temp;
        }
        // With no frame indices, a volley is a single spawn, still gated by rollChance.
        if (frameIds == null) {
            if (!MathUtil.rollChance(this.burstCount)) {
                return;
            }
            spawnAt(spawnIndex, baseOffset);
            return;
        }

        SpriteEffect t1 = this.spawnData;
        // loopCount is the number of copies. loopEnd and loopLimit are the x and y shift per copy,
        // and loopStart is the rotation in degrees per copy.
        short frameCount = t1.loopCount;
        short rotationPhase = t1.loopEnd;
        short jitterAmount = t1.loopLimit;
        short rotationStep = t1.loopStart;
        int pathIndex = t1.maskId;
        Affine2 temp = scratchTransformA;
        if (pathIndex == -1) {
            // Values are read as (x, y) pairs. An odd trailing value is ignored.
            int pairCount = frameIds.length / 2;
            for (int copy = 0; copy < frameCount; copy++) {
                for (int j = 0; j < pairCount; j++) {
                    // The chance roll is per point per copy, so a copy may come out partial.
                    if (!MathUtil.rollChance(this.burstCount)) continue;
                    int templateIndex = j * 2;
                    short x = frameIds[templateIndex + 0];
                    short y = frameIds[templateIndex + 1];
                    // Degrees to radians. Copy 2 with a step of 15 turns by 30°, and copy 0 is
                    // never rotated.
                    double angle = copy * 0.017453292f * rotationStep;
                    float fc = (float) Math.cos(angle);
                    float fs = (float) Math.sin(angle);
                    temp.setRotateScale(1.0f, 1.0f, fc, fs);
                    temp.tx = copy * rotationPhase;
                    temp.ty = copy * jitterAmount;
                    temp.translate(x, y);
                    // Places the copy relative to the volley origin, writing the result back into
                    // temp.
                    temp.multiply(baseOffset, temp);
                    spawnAt(spawnIndex, temp);
                }
            }
            return;
        }

        ArcLengthCurve spline = curveHelper;
        PoolNode pathTemplate = PoolNode.pool[pathIndex];
        // The pool entry at maskId must be a Track whose transform is a CurveTransform, or the
        // casts throw.
        CurveTransform curve = (CurveTransform) ((Track) pathTemplate).transform;
        float[] knotX = curve.curveX;
        float[] knotY = curve.curveY;
        spline.setKnots(knotX, knotY, false);
        int frameCount1 = frameIds.length;
        // maxX is used as the curve length. Frame value 25 with maxX 400 samples at 100.
        float sampleOffset = spline.maxX;
        float startX = spline.startX;
        float startY = spline.startY;

        for (int h = 0; h < frameCount; h++) {
            for (int i = 0; i < frameCount1; i++) {
                if (!MathUtil.rollChance(this.burstCount)) continue;
                // Frame values are percentages of the curve length
                spline.advanceTo(frameIds[i] * sampleOffset / 100.0f);
                // The offset is taken from the curve start, so the curve's own origin lands on the
                // spawn origin.
                float posX = spline.lastX - startX;
                float posY = spline.lastY - startY;

                double angle = h * 0.017453292f * rotationStep;
                float c = (float) Math.cos(angle);
                float s = (float) Math.sin(angle);
                temp.setRotateScale(1.0f, 1.0f, c, s);
                temp.tx = h * rotationPhase;
                temp.ty = h * jitterAmount;
                temp.translate(posX, posY);
                temp.multiply(baseOffset, temp);
                spawnAt(spawnIndex, temp);
            }
        }
    }

    @Override
    public final PoolNode newInstance() {
        return new Spawner2();
    }

}
