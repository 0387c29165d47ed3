/*
 * Runs a unit that plays animation sequences, follows an anchor-based position and plays a death
 * sequence. readFrom and append fill its frames, sequences and named path segments. resetState
 * starts the default sequence in state 2, and onAdded, called each frame, advances the animation,
 * picks the next sequence frame and handles the dying state 7. A trigger of type 58 can swap the
 * active sequence for a named segment. explode moves the unit to state 7, or, without an idle
 * frame, to state 8 and removes it.
 */
package game.entity;

import app.game2.ColorTrack;
import app.game2.GameUtils;
import app.game2.Joint;
import app.level.PooledAction;
import app.level.SpriteEffect;
import app.level.TriggerEffect;
import app.render.AnimationPlayer;
import app.render.FollowerSprite;
import math.Affine2;
import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

public final class PathSprite extends Unit {
    public static int mapOffsetY;
    public static int mapOffsetX;

    public short startFrame;
    public short endFrame;

    public short attackFrame = -1;
    public short idleFrame = -1;
    public short chaseFrame = -1;

    public short[] defaultSeq;
    public short[] activeSeq;
    public LevelInfo[] pathSegments;
    public int loopStart;
    public int segmentIndex;
    public final FollowerSprite chaseAnim = new FollowerSprite();

    // anchor offset cache
    public Joint anchor;
    public float anchorOffsetX;
    public float anchorOffsetY;
    public int elapsedTicks;

    @Override
    public void onRemove() {
        // After the base removal step this runs the per-frame update, which may remove the object
        // itself.
        super.onRemove();
        onAdded();
    }

    @Override
    public void onAdded() {
        AnimationPlayer frameAnim = sprite;
        // The object removes itself once its sprite's maxX is at or left of worldX; the negated
        // comparison also removes it when maxX is NaN.
        if (!(frameAnim.maxX > GameWorld2.worldX)) {
            GameWorld2.instance.removeSprite(this);
            return;
        }
        int delta = GameWorld.scrollTick;
        frameAnim.advance(delta);
        frameAnim.syncPosition();
        fire(delta);
        advanceAnim(delta);
        updateAnchor();
        switch (state2) {
            case 2:
                if (!frameAnim.isPlaying()) {
                    // segmentIndex advances once per finished frame. Before loopStart, frames play
                    // in order; from there on, a random entry from loopStart onward is chosen.
                    // With loopStart 0, as after resetState, every pick is random. With 5 entries
                    // and loopStart 3, entries 0 to 2 play once, then randomIndex(1) is added to
                    // 3.
                    short[] source = activeSeq;
                    int ii = segmentIndex + 1;
                    segmentIndex = ii;
                    int bi = loopStart;
                    short random;
                    if (ii >= bi) {
                        int nextInt = MathUtil.randomIndex(source.length - bi - 1);
                        random = source[loopStart + nextInt];
                    } else {
                        random = source[ii];
                    }
                    frameAnim.setFrameTiming(random, 1);
                }
                tickAmbientSound();
                break;
            case 0:
                tickRespawn();
                break;
            case 7:
                // In the dying state the chase effect runs on its own elapsed counter. When
                // updateFade reports that it has finished, chaseFrame is cleared, so onTick stops
                // drawing it.
                if (chaseFrame != -1) {
                    int delta2 = elapsedTicks += delta;
                    int mapOffsetX = PathSprite.mapOffsetX;
                    int mapOffsetY = PathSprite.mapOffsetY;
                    FollowerSprite chaseAnim = this.chaseAnim;
                    boolean finished = Unit.updateFade(chaseAnim, delta2, mapOffsetX, mapOffsetY);
                    if (finished) {
                        chaseFrame = -1;
                    } else {
                        float scale = driftX;
                        float originY = driftY;
                        chaseAnim.speedScale = scale;
                        chaseAnim.originY = originY;
                        chaseAnim.copyTransform(frameAnim);
                        chaseAnim.draw(delta);
                        chaseAnim.refreshBounds();
                    }
                }
                tickAmbientSound();
                break;
            default:
        }
    }

    @Override
    public boolean canTakeKnockback() {
        return false;
    }

    @Override
    public void onSpawn() {
        speedScale = 0f;
        setDepth(0);
    }

    @Override
    public void onAttach(Object term, SpriteEffect effect, Affine2 matrix) {
        super.onAttach(term, effect, matrix);
        anchor = null;
        resetState(effect);
    }

    @Override
    public void applyAttributes(EffectSpec effectSpec) {
        EffectSpec.spawnAt(effectSpec, 0, sprite);
    }

    @Override
    public boolean finishAttack(Actor source, int action) {
        // Only a unit with no health left and not in state 0 or 7 is reset; every other case
        // rejects the call.
        if (health > 0f) return false;
        switch (state2) {
            case 0:
            case 7:
                return false;
        }
        resetFields(source, action);
        return true;
    }

    @Override
    public void append(PoolNode node) {
        PathSprite sprite = (PathSprite) node;
        defaultSeq = sprite.defaultSeq;
        attackFrame = sprite.attackFrame;
        startFrame = sprite.startFrame;
        endFrame = sprite.endFrame;
        idleFrame = sprite.idleFrame;
        chaseFrame = sprite.chaseFrame;
        pathSegments = sprite.pathSegments;
        copyFrom(sprite);
    }

    @Override
    public boolean isStopped() {
        int state2 = this.state2;
        return state2 == 0 || state2 == 7 || state2 == 8;
    }

    @Override
    public PoolNode newInstance() {
        return new PathSprite();
    }

    @Override
    public void readFrom(ByteReader input) {
        // These defaults are set before super.readFrom; collisionLayer is then replaced only when
        // mask bit 0 is set.
        depth = 4096;
        collisionLayer = 19;
        value = 0;
        super.readFrom(input);
        // Four flag bits select optional fields: bit 0 the collision layer, bit 1 the attack,
        // start and end frames, bit 2 the idle frame and bit 3 the chase frame. The default
        // sequence is always present.
        int mask = input.readBits(4) << 1 >> 1;
        if ((mask & 1) != 0) {
            collisionLayer = (byte) input.readByte();
        }
        defaultSeq = input.readShortArray();
        mask >>= 1;
        if ((mask & 1) != 0) {
            attackFrame = (short) input.readShort();
            startFrame = (short) input.readByte();
            int duration = input.readUnsignedByte();
            // The byte is scaled by 720/30, so 5 becomes 120.
            endFrame = (short) (duration * 720 / 30);
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            idleFrame = (short) input.readShort();
        }
        if ((mask >> 1 & 1) != 0) {
            chaseFrame = (short) input.readShort();
        }
        // A count of zero or less leaves pathSegments unset.
        short amount = (short) input.readShort();
        if (amount > 0) {
            pathSegments = new LevelInfo[amount];
            for (int ii = 0; ii < amount; ii += 1) {
                LevelInfo segment = new LevelInfo();
                segment.readFrom(input);
                pathSegments[ii] = segment;
            }
        }
    }

    @Override
    public boolean canInteract(Object owner, Affine2 matrix, PooledAction item) {
        if (super.canInteract(owner, matrix, item)) return true;
        switch (item.type) {
            case 58: {
                String tag = ((TriggerEffect) item).tag;
                LevelInfo segment = null;
                if (pathSegments != null) {
                    for (int ii = 0; ii < pathSegments.length; ii += 1) {
                        // The first segment whose name equals the trigger tag wins.
                        if (tag.equals(pathSegments[ii].name)) {
                            segment = pathSegments[ii];
                            break;
                        }
                    }
                }
                if (segment == null) return false;
                segmentIndex = -1;
                short[] shorts = segment.values;
                activeSeq = shorts;
                short[] seq = activeSeq;
                // The last count entries of the segment's values form the random tail; the entries
                // before them play once, in order.
                loopStart = seq.length - segment.count;
                break;
            }
            default:
                return false;
        }
        return true;
    }

    public final void resetState(SpriteEffect effect) {
        int range = 16;
        // The range is 16 when depth bit 16 is set and 256 otherwise; the tick interval is 9 only
        // when splashRate is positive.
        if ((depth & 16) == 0) {
            range = 256;
        }

        int tickInterval = splashRate > 0 ? 9 : 0;
        setPacked(range, tickInterval);
        setTintFromArray(defaultSeq);
        updateAnchor();
        commitPosition();
        state2 = 2;
        // Starting at -1 means the first finished frame advances to index 0; with loopStart 0,
        // that first pick is already random.
        segmentIndex = -1;
        loopStart = 0;
        activeSeq = defaultSeq;
    }

    public final void updateAnchor() {
        Joint local = this.anchor;
        if (local == null) return;
        float scaleX = local.scaleX;
        float scaleY = local.scaleY;
        // The position is (1 - scale) times the world scroll plus the stored offset. With scaleX
        // 0.5, worldX 100 and offset 10, x is 60, and a scale of 1 keeps the object at its offset.
        final float v1 = 1f - scaleX;
        float v = v1 * GameWorld2.worldX;
        float sine = v + anchorOffsetX;
        positionX = sine;
        float v4 = 1f - scaleY;
        float v2 = v4 * GameWorld2.scrollY;
        float cosine = v2 + anchorOffsetY;
        positionY = cosine;
        commitPosition();
    }

    @Override
    public void draw(ColorTrack context) {
        super.draw(context);
        // The anchor offset combines the joint's offset with the context transform's translation.
        anchor = context.owner;
        anchorOffsetX = anchor.offsetX + context.transform.tx;
        anchorOffsetY = anchor.offsetY + context.transform.ty;
        resetState(null);
    }

    @Override
    public void onTick() {
        final AnimationPlayer sprite = this.sprite;
        if (GameWorld2.isVisibleSprite(sprite)) {
            GameWorld2.addDrawable(sprite);
        }
        // The chase effect is drawn only while dying and before its fade has finished.
        if (state2 != 7 || chaseFrame == -1) return;
        final FollowerSprite sprite2 = chaseAnim;
        if (GameWorld2.isVisibleSprite(sprite2)) {
            GameWorld2.addDrawable(sprite2);
        }
    }

    // Starts the death sequence. Without an idle frame the object is removed at once.
    // @return true when the object was removed right away.
    @Override
    public boolean explode() {
        onKilled();

        final boolean noIdle = idleFrame == -1;
        if (noIdle) {
            state2 = 8;
            GameWorld2.instance.removeSprite(this);
            return true;
        }

        state2 = 7;
        elapsedTicks = 0;
        setPacked(0, 0);

        short idleFrame = this.idleFrame;
        AnimationPlayer sprite = this.sprite;
        // An idle frame that is already showing is left untouched.
        if (!sprite.isFrame(idleFrame)) {
            sprite.setFrameTiming(this.idleFrame, 0);
        }

        short attackFrame = this.attackFrame;
        if (attackFrame != -1) {
            // With an attack frame set, the next action is scheduled 1440 ticks ahead and the
            // attack values read from the stream are applied.
            nextActionTime = GameWorld.currentTick + 6 * 4 * 60;
            aggroRange = attackFrame;
            attackInterval = startFrame;
            duration = endFrame;
        }

        short chaseFrame = this.chaseFrame;
        if (chaseFrame != -1) {
            final FollowerSprite chaseAnim = this.chaseAnim;
            chaseAnim.layer = 2;
            chaseAnim.drawFlags = 8192;
            chaseAnim.setKind(chaseFrame);
            chaseAnim.copyTransform(sprite);
            chaseAnim.configure(-1, 0, false);
            chaseAnim.spawn(0, 0);
            chaseAnim.refreshBounds();
        }

        return false;
    }
}
