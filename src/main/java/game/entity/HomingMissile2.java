/*
 * Models a beam-like projectile drawn as up to three animation lines that stretch from an origin
 * held in velX/velY to an end point in accX/accY. Its configuration comes from readFrom or append.
 * canRegister resets per-shot state and takes the first step, then onAdded runs each frame: it
 * advances age, removes the beam when its parent or target stops being idle, detonates at
 * lifeLimit, and otherwise calls stepTowardTarget to re-aim. stepTowardTarget picks a path segment
 * through selectSegment and re-poses the lines, onLink applies damage and knockback while age is
 * inside [minTime, maxTime), and stop releases the looping sound and tracking effect.
 */
package game.entity;

import app.game2.GameUtils;
import app.game2.SoundEffect;
import app.render.AnimationPlayer;
import math.Path;
import mojo.ByteReader;
import mojo.PoolNode;
import mojo.SoundSource;

public final class HomingMissile2 extends ResettableEntity {

    /**
     * Template instance that requireChild passes to PoolNode.obtainFrom; it is built once in the
     * static initializer.
     */
    public static final HomingMissile2 prototype;
    public short soundId;

    public short damage;
    public short impulse;

    /**
     * minTime and maxTime bound the window [minTime, maxTime) of age in which onLink deals damage
     * and stepTowardTarget may probe for hits; readFrom stores both as the streamed value times
     * 24, with maxTime counted on from minTime.
     */
    public short minTime;
    public short rotationRate;
    public short maxSpin;
    public EffectSpec sprite5;

    public HitboxData trail;
    public int age;

    /**
     * Knockback already given to lastHit in onLink; pushing stops once it reaches maxSpin, and it
     * restarts from zero when a different actor is hit unless flags bit 2 is set.
     */
    public float spinAccum;

    public Actor lastHit;

    /**
     * Start offset in path of the chosen five-short segment record, or -1 after canRegister until
     * selectSegment finds a fitting record.
     */
    public int segmentIndex;

    /**
     * Origin-to-end distance set by the latest stepTowardTarget, combined with offset and length
     * for the shape and bounds.
     */
    public float pathLength;

    public Effect trackingEffect;

    public SoundSource loopingSound;

    /**
     * Age when the impact sound last played; canRegister sets it to -720 so the first hit can play
     * at once.
     */
    public int lastSoundTime;

    /**
     * Bit 1 makes canRegister add a high-half marker; bit 2 stops hits from shortening the beam,
     * gates the clearance probe on the tracking effect and time window, and keeps spinAccum across
     * different actors.
     */
    public short flags;

    public short width;

    public short length;

    public short offset;

    /**
     * Flat array of five shorts per segment: frame, scale percent, segment length, min percent,
     * max percent; the limits are read back unsigned, so a stored -1 means 65535.
     */
    public short[] path;

    public short secondaryPathId = -1;

    public short tertiaryPathId = -1;

    public short effectId = -1;

    public short impactSoundId = -1;
    /**
     * Integer.MAX_VALUE means no upper limit when the stream omits it.
     */
    public int maxTime = Integer.MAX_VALUE;

    public short trailId = -1;
    public final AnimationPlayer mainLine = new AnimationPlayer();

    public final AnimationPlayer secondaryLine = new AnimationPlayer();

    public final AnimationPlayer tertiaryLine = new AnimationPlayer();

    public HomingMissile2() {
    }

    @Override
    public final void onRemove() {
        // The pan comes from velX through stereoPan; when createInstance yields null nothing plays
        // and loopingSound stays null.
        float panning = GameWorld2.stereoPan(velX);
        short soundId = this.soundId;
        SoundSource instance = ((SoundEffect)PoolNode.pool[soundId]).createInstance();
        loopingSound = instance;
        if (instance != null) {
            instance.dispose();
            loopingSound.setLooping(true);
            loopingSound.setPanning(panning);
            loopingSound.play(-20.0f, 36);
        }
    }

    @Override
    public final void onAdded() {
        // Per-state tick step; stepTowardTarget advances the animation lines by the same amount.
        int step = GameWorld2.screenPixels[state];
        age += step;

        Actor parent = parentLink;
        // The beam only lives while its parent, and any target, stay idle; otherwise it is removed
        // without detonating.
        if(parent == null || !parent.isIdle() || targetLink != null && !targetLink.isIdle()) {
            GameWorld2.instance.removeSprite(this);
            return;
        }

        if(age >= lifeLimit) {
            detonate();
            return;
        }

        // A failed step, such as a dropped tracker or a near-zero beam, ends the shot with a
        // detonation.
        if(!stepTowardTarget()) {
            detonate(); //爆炸
        }
    }

    @Override
    public final Path createShape() {
        float rotation = this.velX;
        float cosine = this.velY;
        AnimationPlayer line = mainLine;
        float currRotation = line.cos;
        float currCosine = line.sin;
        short width = this.width;
        Path shape = this.boundsCache;

        float startX;
        float startY;
        float endX;
        float endY;

        // With no width the shape is the plain rectangle between the back point (origin moved
        // offset units against the direction) and the tip (origin plus length + pathLength along
        // it).
        if(width == 0) {
            endX = (length + pathLength) * currRotation + rotation;
            endY = (pathLength + length) * currCosine + cosine;
            startX = rotation - offset * currRotation;
            startY = cosine - offset * currCosine;
            shape.setRect(startX, startY, endX, endY);
            return shape;
        }
        // Oriented rectangle whose corner sits width units along the negative normal (-sin, cos)
        // from the back point, long side offset + pathLength + length, short side 2 * width;
        // origin (0,0), direction (1,0), offset 10, pathLength 100, length 5, width 4 give corner
        // (-10,-4), span 115, thickness 8.
        float spanLength = (offset + pathLength) + length;
        startX = rotation - offset * currRotation;
        float normalX = -currCosine;
        float cornerX = startX - width * normalX;
        startY = cosine - offset * currCosine;
        float cornerY = startY - width * currRotation;
        shape.setOrientedRect(cornerX, cornerY, currRotation, currCosine, spanLength, width * 2);
        return shape;
    }

    @Override
    public final void onDispose() {
        // Takes the axis-aligned bounds of the oriented rectangle createShape builds via min and
        // max over its four corners; with the example there the corners are (-10,-4), (105,-4),
        // (105,4), (-10,4), giving bounds (-10,-4) to (105,4).
        float originX = velX;
        float originY = velY;
        float dirCos = mainLine.cos;
        float dirSin = mainLine.sin;
        float normalX = -dirSin;
        float span = offset + pathLength + length;
        float thickness = 2 * width;
        float firstX = originX - offset * dirCos - width * normalX;
        float firstY = originY - offset * dirSin - width * dirCos;
        float secondX = firstX + span * dirCos;
        float secondY = firstY + span * dirSin;
        float thirdX = secondX + thickness * normalX;
        float thirdY = secondY + thickness * dirCos;
        float fourthX = firstX + thickness * normalX;
        float fourthY = firstY + thickness * dirCos;
        float minX = Math.min(Math.min(Math.min(firstX, secondX), thirdX), fourthX);
        float minY = Math.min(Math.min(Math.min(firstY, secondY), thirdY), fourthY);
        float maxX = Math.max(Math.max(Math.max(firstX, secondX), thirdX), fourthX);
        float maxY = Math.max(Math.max(Math.max(firstY, secondY), thirdY), fourthY);

        setBounds(minX, minY, maxX, maxY);
    }

    @Override
    public final boolean canRegister() {
        // Any non-zero low half of packedState hides the beam.
        int lowHalf = getLowHalf();
        setHidden(lowHalf != 0);
        if ((flags & 1) != 0) {
            int highHalf = (packedState >> 16) & 65535;
            // Bit 64 of the low half picks which marker, 2 or 64, is ORed into the high half.
            int extra = (lowHalf & 64) != 0 ? 2 : 64;
            setHighHalf(highHalf | extra);
        }

        byte layer = 2;
        // path[0] is the frame of the first segment record, so path must hold at least one record.
        int firstFrame = path[0];
        AnimationPlayer line = mainLine;
        line.layer = layer;
        line.drawFlags = 36964;
        line.setFrameTiming(firstFrame, 0);

        if (secondaryPathId != -1) {
            line = secondaryLine;
            line.layer = layer;
            line.drawFlags = 36965;
            line.setFrameTiming(secondaryPathId, 0);
        }

        if (tertiaryPathId != -1) {
            line = tertiaryLine;
            line.layer = layer;
            line.drawFlags = 36965;
            line.setFrameTiming(tertiaryPathId, 0);
        }

        //重置
        trackingEffect = null;
        // The tracking effect starts at the current end point with zero weight and persist set;
        // stepTowardTarget moves it to hit points and stop releases it.
        if (trailId != -1) {
            Effect effect = Effect.obtain(trailId, accX, accY, 1.0F, 1.0F, 10 << 12, 0);
            trackingEffect = effect;
            effect.ownerType = (byte) state;
            effect.weight = 0.0f;
            effect.persist = true;
        }

        spinAccum = 0.0f;
        lastHit = null;
        segmentIndex = -1;
        age = 0;
        // -720 makes time - lastSoundTime exceed the 192-tick gap in onLink on the very first hit.
        lastSoundTime = -24 * 30;

        // Registration succeeds only if the first aiming step does.
        return this.stepTowardTarget(); //追踪
    }

    public final void detonate() {
        // Spawns sprite5 and, if a trail hitbox is set, an explosion at the end point credited to
        // the parent, then removes the beam.
        EffectSpec.spawnSimple(sprite5, accX, accY, 1.0F, 1.0F);
        if (trail != null) {
            Explosion.explode(accX, accY, parentLink, trail);
        }
        GameWorld2.instance.removeSprite(this);
    }

    // Picks the path segment whose stretch percentage is allowed and closest to 100
    public final int selectSegment(float distance) {
        // Starting from the current index keeps it when no record fits.
        int best = segmentIndex;
        int scaled = (int) (100.0f * distance);
        int bestDeviation = Integer.MAX_VALUE;
        int index = 0;
        while (index < path.length) {
            int segmentLength = path[index + 2];
            int minPercent = 65535 & path[index + 3];
            int maxPercent = 65535 & path[index + 4];
            // percent is how far the distance stretches a segment: distance 150 on segment length
            // 100 gives 15000 / 100 = 150, deviation 50. Only records whose percent lies in their
            // [min, max] compete, and strict < keeps the earlier record on ties.
            int percent = scaled / segmentLength;
            int deviation = Math.abs(percent - 100);
            if (percent >= minPercent && percent <= maxPercent && deviation < bestDeviation) {
                bestDeviation = deviation;
                best = index;
            }
            index += 5;
        }
        // Only on a change does the main line switch frame and the other two lines take the
        // record's scale percent; the main line's own scale is set in stepTowardTarget.
        if (segmentIndex != best) {
            segmentIndex = best;
            index = best;

            int frame = path[index];
            int scale = path[index + 1];

            float lineScale = (float) scale / 100.0f;
            mainLine.selectFrame(frame);
            secondaryLine.scaleX = lineScale;
            secondaryLine.scaleY = lineScale;
            tertiaryLine.scaleX = lineScale;
            tertiaryLine.scaleY = lineScale;
        }

        return best;
    }

    public final boolean stepTowardTarget() {
        Vehicle animator = this.animator;
        if (animator != null) {
            boolean tracking;
            // The tracker drives the beam only when it started no later than idleSince, lifeLimit
            // is finite or the tracker is in state 2, the tracker isn't in state 4, and its
            // runFlags bit 2 is clear.
            if (idleSince >= animator.startTick && (lifeLimit != Integer.MAX_VALUE || animator.state == 2)
                    && animator.state != 4 && (animator.runFlags & 2) == 0) {
                if ((animator.stateFlags & 4) != 0) {
                    animator.applyCurvePose(this, 0);
                } else {
                    animator.applyPose(this, 0);
                }
                float startX = velX;
                float startY = velY;
                float headingX = dirX;
                float headingY = dirY;
                // The posed origin, heading and lastX range give the far end of the unobstructed
                // beam.
                float range = lastX;
                float endX = range * headingX + startX;
                float endY = range * headingY + startY;
                accX = endX;
                accY = endY;

                boolean canDetect = age >= minTime && age < maxTime;
                // Without flags bit 2 the beam always probes for obstacles; with it, only when a
                // tracking effect exists and age is inside the damage window.
                if ((flags & 2) == 0 || (this.trackingEffect != null && canDetect)) {
                    float clearance = Vehicle.findClearance(this, startX, startY, endX, endY, range);
                    // A clearance strictly between 0 and range is a hit: state bit 16 is set and
                    // bit 8 cleared, and the beam is cut at the hit point unless flags bit 2 is
                    // set.
                    if (clearance > 0.0F && clearance < range) {
                        float hitX = headingX * clearance + startX;
                        float hitY = clearance * headingY + startY;
                        stateFlags = (stateFlags | 16) & -9;
                        if ((flags & 2) == 0) {
                            accX = hitX;
                            accY = hitY;
                        }

                        if (this.trackingEffect != null) {
                            boolean visible = GameWorld2.isVisible(hitX, hitY, 100);
                            Effect effect = trackingEffect;
                            effect.particleSprite.active = visible;
                            effect.offsetX = hitX;
                            effect.offsetY = hitY;

                            // The effect is put into the world only while it has no expiry.
                            if (!effect.hasExpiry()) {
                                GameWorld2.instance.addSprite(trackingEffect);
                            }
                        }

                        tracking = true;
                    } else {
                        // On a miss bit 8 is set and the effect is hidden at the far end; tracker
                        // behaviour bit 16 ends tracking by setting runFlags bit 2, which also
                        // fails the entry test on later steps.
                        stateFlags |= 8;
                        Effect effect = trackingEffect;
                        if (effect != null) {
                            effect.particleSprite.active = false;
                            effect.offsetX = endX;
                            effect.offsetY = endY;
                        }

                        if ((animator.behaviorFlags & 16) != 0) {
                            animator.runFlags |= 2;
                            tracking = false;
                        } else {
                            tracking = true;
                        }
                    }
                } else {
                    tracking = true;
                }
            } else {
                tracking = false;
            }

            // Dropping the tracker fails the step unless age is positive and already at or past
            // maxTime, in which case the beam keeps its last end point.
            if (!tracking) {
                this.animator = null;
                if (age == 0 || age < maxTime) {
                    return false;
                }
            }
        }

        float startX = velX;
        float startY = velY;
        float endX = accX;
        float endY = accY;
        float deltaX = endX - startX;
        float deltaY = endY - startY;
        float distance = (float) Math.sqrt(deltaY * deltaY + deltaX * deltaX);
        AnimationPlayer line = mainLine;

        // A beam shorter than 0.01 fails the step, which also keeps the division by distance below
        // away from zero.
        if (distance < 0.01f) {
            return false;
        }

        int segment = selectSegment(distance);
        int segmentLength = path[segment + 2];
        int scale = path[segment + 1];
        pathLength = distance;
        float inverse = 1.0f / distance;
        float unitX = deltaX * inverse;
        float unitY = deltaY * inverse;
        dirX = unitX;
        dirY = unitY;
        line.cos = unitX;
        line.sin = unitY;
        // The segment frame is stretched along the beam and scaled across by the record's percent:
        // distance 300 on segment length 200 gives scaleX 1.5, scale 80 gives scaleY 0.8.
        line.scaleX = distance / segmentLength;
        line.scaleY = scale / 100.0f;
        line.x = startX;
        line.y = startY;
        line.syncPosition();

        int step = GameWorld2.screenPixels[state];
        line.advance(step);

        // The secondary line is anchored at the origin and the tertiary line at the end point,
        // both turned to the main line's direction.
        if (secondaryPathId != -1) {
            AnimationPlayer secondary = secondaryLine;
            secondary.advance(step);
            secondary.cos = line.cos;
            secondary.sin = line.sin;
            secondary.x = startX;
            secondary.y = startY;
            secondary.syncPosition();
        }

        if (tertiaryPathId != -1) {
            AnimationPlayer tertiary = tertiaryLine;
            tertiary.advance(step);
            tertiary.cos = line.cos;
            tertiary.sin = line.sin;
            tertiary.x = endX;
            tertiary.y = endY;
            tertiary.syncPosition();
        }

        // Layer flag 4 asks for bounds recomputed on each step through onDispose.
        if ((layerFlags & 4) != 0) {
            onDispose();
        }

        return true;
    }

    @Override
    public final void append(PoolNode node) {
        // Copies configuration only; per-shot fields such as age, spinAccum and the lines are left
        // for canRegister. The path array is shared with the source, not copied.
        HomingMissile2 other = (HomingMissile2)node;
        this.flags = other.flags;
        this.width = other.width;
        this.length = other.length;
        this.offset = other.offset;
        this.lifeLimit = other.lifeLimit;
        this.sprite5 = other.sprite5;
        this.trail = other.trail;
        this.path = other.path;
        this.secondaryPathId = other.secondaryPathId;
        this.tertiaryPathId = other.tertiaryPathId;
        this.soundId = other.soundId;
        this.damage = other.damage;
        this.impulse = other.impulse;
        this.effectId = other.effectId;
        this.minTime = other.minTime;
        this.maxTime = other.maxTime;
        this.trailId = other.trailId;
        this.impactSoundId = other.impactSoundId;
        this.rotationRate = other.rotationRate;
        this.maxSpin = other.maxSpin;
        this.copyActorFrom(other);
    }

    @Override
    public final PoolNode requireChild() {
        return PoolNode.obtainFrom(prototype, (PoolNode)this);
    }

    @Override
    public final PoolNode newInstance() {
        return new HomingMissile2();
    }

    @Override
    public final void readFrom(ByteReader sb) {
        width = (short)sb.readUnsignedByte();
        length = (short)sb.readUnsignedByte();
        offset = (short)sb.readUnsignedByte();

        int count = sb.readShort();
        path = new short[count * 5];
        // Presence bits: two per segment (min, then max), then eleven for secondaryPathId,
        // tertiaryPathId, minTime, maxTime, trailId, impactSoundId, rotationRate with maxSpin,
        // lifeLimit, flag 1, flag 2 and sprite5. The extra left shift lets every step begin with a
        // right shift.
        int bits = sb.readBits(count * 2 + 11) << 1;

        for(int i = 0; i < count; ++i) {
            int frame = sb.readShort();
            int scale = sb.readShort();
            int segmentLength = sb.readShort();

            int shifted = bits >> 1;
            int minPercent = 0;
            if ((shifted & 1) != 0) {
                minPercent = sb.readShort();
            }

            bits = shifted >> 1;
            int maxPercent = 65535;
            if ((bits & 1) != 0) {
                maxPercent = sb.readShort();
            }

            int base = i * 5;
            path[base] = (short)frame;
            path[base + 1] = (short)scale;
            path[base + 2] = (short)segmentLength;
            path[base + 3] = (short)minPercent;
            path[base + 4] = (short)maxPercent;
        }

        int mask = bits >> 1;
        if ((mask & 1) != 0) {
            secondaryPathId = (short)sb.readShort();
        }

        mask >>= 1;
        if ((mask & 1) != 0) {
            tertiaryPathId = (short)sb.readShort();
        }

        soundId = (short)sb.readShort();
        damage = (short)sb.readShort();
        impulse = (short)sb.readShort();
        effectId = (short)sb.readShort();
        mask >>= 1;
        if ((mask & 1) != 0) {
            int seconds = sb.readShort();
            // A stored 1 gives minTime 24; a stored 2 for maxTime then gives 48 + 24 = 72.
            minTime = (short)(seconds * 24 / 1);
        }

        mask >>= 1;
        if ((mask & 1) != 0) {
            int start = minTime;
            int seconds = sb.readShort();
            maxTime = 24 * seconds / 1 + start;
        }

        mask >>= 1;
        if ((mask & 1) != 0) {
            trailId = (short)sb.readShort();
        }

        mask >>= 1;
        if ((mask & 1) != 0) {
            impactSoundId = (short)sb.readShort();
        }

        mask >>= 1;
        if ((mask & 1) != 0) {
            rotationRate = (short)sb.readShort();
            maxSpin = (short)sb.readShort();
        }

        mask >>= 1;
        if ((mask & 1) != 0) {
            int seconds = sb.readShort();
            lifeLimit = seconds * 24 / 1;
        }

        mask >>= 1;
        int firstFlag = -(mask & 1);
        mask >>= 1;
        int secondFlag = -(mask & 1);
        // The two flag bits are ORed into flags and never clear bits already set.
        short merged = (short)(flags | (short)(firstFlag & 1));
        flags = (short)(merged | (short)(secondFlag & 2));

        mask >>= 1;
        if ((mask & 1) != 0) {
            sprite5 = EffectSpec.fromStream(sb);
        }

        // The trail hitbox has its own presence bit, read after the mask.
        if (sb.readBit()) {
            trail = new HitboxData();
            trail.readFrom(sb);
        }

    }

    @Override
    public final int extent() {
        // Back-to-tip length, the same span used for the shape.
        return (int) (offset + pathLength + length);
    }

    @Override
    public final void onLink(GameObject other) {
        Actor owner = parentLink;
        // The parent is never hit, and damage applies only while age lies in [minTime, maxTime).
        if (other != owner) {
            int time = age;
            if (time >= minTime && time < maxTime) {
                float timeScale = GameWorld2.screenScale[state];
                int intensity;
                if (other instanceof Vehicle3) {
                    Vehicle3 vehicle = (Vehicle3) other;
                    // A vehicle with the same parent is skipped; other vehicles take damage scaled
                    // by impulse and the state's scale, with no sound or knockback.
                    if (owner != null && owner == vehicle.parentLink) {
                        return;
                    }
                    intensity = impulse;
                    vehicle.modifyAmount(owner, damage, timeScale * (float) intensity, effectId);
                    return;
                }

                Actor actor = (Actor) other;
                // Actors are affected only when isInside(200) holds.
                if (!actor.isInside(200.0F)) {
                    return;
                }

                intensity = impulse;
                actor.applyEffect(parentLink, damage, (float) intensity * timeScale, effectId);
                int sinceSound = time - lastSoundTime;
                short impactSound = impactSoundId;

                // Impact sounds need more than 192 ticks since the last one.
                if (impactSound != -1 && sinceSound > 192) {
                    lastSoundTime = time;
                    GameWorld2.playSound(accX, accY, impactSound);
                }

                if ((flags & 2) == 0 && lastHit != actor) {
                    lastHit = actor;
                    spinAccum = 0.0F;
                }

                float accumulated = spinAccum;
                // spinAccum is checked before adding, so the last push can carry it past maxSpin.
                if (accumulated < maxSpin && actor.canTakeKnockback()) {
                    float push = actor.scaleRate(timeScale * (float) rotationRate);
                    spinAccum = accumulated + push;
                    actor.addVelocity(dirX * push, push * dirY, 45);
                }
            }
        }
    }

    @Override
    public final void stop() {
        // Fades out the loop and hands the tracking effect back with full weight and no
        // persistence so it can expire.
        SoundSource sound = loopingSound;
        if (sound != null) {
            sound.stop(-30.0F, 72);
            loopingSound = null;
        }
        Effect effect = trackingEffect;
        if (effect != null) {
            effect.weight = 1.0F;
            effect.persist = false;
            effect.particleSprite.active = false;
            trackingEffect = null;
        }
    }

    @Override
    public final void onTick() {
        GameWorld2.addDrawable(mainLine);
        if(secondaryPathId != -1) {
            GameWorld2.addDrawable(secondaryLine);
        }

        // The tertiary line is drawn only when visible.
        if(tertiaryPathId != -1 && GameWorld2.isVisibleSprite(tertiaryLine)) {
            GameWorld2.addDrawable(tertiaryLine);
        }
    }

    static {
        prototype = new HomingMissile2();
    }
}
