/*
 * Decodes a spawn-effect record from level data and, when run, places a pooled Spawner2 and either
 * queues it with the world or fires its shots at once. readFrom walks two bitmasks (15 and 25
 * bits) plus an optional one-bit sub-mask, bit by bit; each set bit means an optional field
 * follows in the stream, and time fields are multiplied by 720/30, which is 24. runWith resolves
 * the source kind once, using flagBits = -1 as the done marker, then computes the burst count and
 * the start transform, applies the offsets and the tall-view shift, and finally either gives the
 * spawner to GameWorld2 or fires it and releases it.
 */
package app.level;

import mojo.ByteReader;

import app.game2.GameUtils;
import app.game2.Joint;
import app.game2.Track;
import app.game2.Transform;
import game.entity.Actor;
import game.entity.GameWorld2;
import game.entity.PlayerShip;
import game.entity.Spawner2;
import game.entity.SpriteGroup;
import game.entity.WeightedSpawn;
import math.Affine2;
import mojo.PoolNode;
import util.MathUtil;

/**
 * An {@link Instruction} that spawns a {@link Spawner2} effect. The spawn position comes
 * from the action context, or from a {@link Track} when {@link #targetId} is set. Effects
 * with a positive duration are handed to the world; all others fire their shots at once.
 */
public final class SpriteEffect extends Instruction {
    /** Source kind, resolved from the pooled sprite on the first run. */
    public short stateIndex;
    /** Presence bits of the optional fields; -1 once the source has been resolved. */
    public short flagBits;
    public short flags;
    public short xOffsetStep;
    public short offsetX;
    public short offsetY;
    public short scaleXStart;
    public short scaleYStart;
    /** 0 takes the context's mode; 1 full speed; 2 the source group's spacing. */
    public short blendMode = 0;
    public short spriteId;
    public short frameCount;
    public short durationA;
    public short depth = 100;
    public float scaleStart;
    public float scaleEnd;
    public short alphaStart = 100;
    public short alphaEnd = 100;
    public short pivotX;
    public short colorR = 100;
    public short colorG;
    public short colorB;
    public short colorA = 1;
    public short rotationMin = 100;
    public int spawnDelay;
    public long keyHash;
    public long endTime;
    public short durationB;
    public short eventId = -1;
    public short opacity = 100;
    public short targetId = -1;
    public short enabled = 1;
    public short parentId = -1;
    public short priority = 1;
    public short paletteA = 100;
    public short paletteB = 100;
    public short paletteC = 100;
    public short linkId = -1;
    public short layer = 1;
    public short attackId = -1;
    public short sortKey = 50;
    public short maskId = -1;
    public short speedX;
    public short speedY;
    public short[] frameIndices;
    public short loopCount;
    public short loopStart;
    public short loopEnd;
    public short loopLimit;

    static {
        new Affine2();
    }

    @Override
    public final void readFrom(mojo.ByteReader s) {
        int a;
        // --- one combined-bitmask read ---
        int mask = s.readBits(15);
        // The left shift and the right shift at 219 cancel out, so the test at 220 reads bit 0 of
        // the 15 bits.
        mask <<= 1;
        flags = (short) s.readBitSet();
        mask >>= 1;
        if ((mask & 1) != 0) {
            targetId = (short) s.readShort();
        }
        // offsetX, offsetY and spriteId are not gated by the mask; they are always in the stream,
        // between the optional fields.
        offsetX = (short) s.readShort();
        offsetY = (short) s.readShort();
        mask >>= 1;
        if ((mask & 1) != 0) {
            scaleXStart = (short) s.readShort();
            scaleYStart = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            blendMode = (short) s.readByte();
        }
        spriteId = (short) s.readShort();
        mask >>= 1;
        if ((mask & 1) != 0) {
            frameCount = (short) s.readByte();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            a = s.readShort();
            // Frames are scaled by 24, so 30 becomes 720 and 5 becomes 120. Inputs above 1365
            // exceed the short range after scaling.
            durationA = (short) (a * 720 / 30);
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            depth = (short) s.readByte();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            enabled = (short) s.readUnsignedByte();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            a = s.readShort();
            durationB = (short) (a * 720 / 30);
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            xOffsetStep = (short) s.readByte();
        }
        // At this point bit 0 is the xOffsetStep bit, bits 1–2 are the alpha bits and bits 3–6 are
        // the colorR, colorG, colorB and colorA bits. runWith tests bits 3–6 to find which colours
        // were absent. The value lies in 0..127, so it can never equal the -1 marker.
        flagBits = (short) mask;
        mask >>= 1;
        if ((mask & 1) != 0) {
            alphaStart = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            alphaEnd = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            colorR = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            colorG = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            colorB = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            colorA = (short) s.readByte();
        }
        // --- second combined-bitmask read (25 bits) ---
        mask = s.readBits(25);
        mask <<= 1;
        mask >>= 1;
        if ((mask & 1) != 0) {
            rotationMin = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            parentId = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            priority = (short) s.readUnsignedByte();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            paletteA = (short) s.readShort();
            paletteB = (short) s.readShort();
            paletteC = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            eventId = (short) s.readByte();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            linkId = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            layer = (short) s.readUnsignedByte();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            opacity = (short) s.readShort();
        }
        // --- inline booleans → flags bits (order: 2,4,0x10,0x8,0x100) ---
        mask >>= 1;
        // -(mask & 1) is 0 or -1 (all bits set), so ANDing it with a constant gives either 0 or
        // exactly that flag bit.
        int bSeen = -(mask & 1);
        mask >>= 1;
        int bBegin = -(mask & 1);
        mask >>= 1;
        int b10 = -(mask & 1);
        mask >>= 1;
        int bSound = -(mask & 1);
        mask >>= 1;
        int bAir = -(mask & 1);
        flags |= (bSeen & 2);
        flags |= (bBegin & 4);
        flags |= (b10 & 0x10);
        flags |= (bSound & 8);
        // Inverted: 0x100 is set when the stream bit is clear.
        flags |= (~bAir & 0x100);
        mask >>= 1;
        if ((mask & 1) != 0) {
            attackId = (short) s.readShort();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            sortKey = (short) s.readUnsignedByte();
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            a = s.readShort();
            pivotX = (short) (a * 720 / 30);
        }
        // --- inline booleans → flags bits (order: 0x20,0x40,0x80) ---
        mask >>= 1;
        int b20 = -(mask & 1);
        mask >>= 1;
        int b40 = -(mask & 1);
        mask >>= 1;
        int b80 = -(mask & 1);
        flags |= (b20 & 0x20);
        flags |= (b40 & 0x40);
        // As with 0x100, 0x80 is set only when the stream bit is 0.
        flags |= (~b80 & 0x80);
        mask >>= 1;
        if ((mask & 1) != 0) {
            a = s.readShort();
            speedX = (short) (a * 720 / 30);
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            a = s.readShort();
            speedY = (short) (a * 720 / 30);
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            a = s.readShort();
            spawnDelay = a * 720 / 30;
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            keyHash = MathUtil.hash(s.readAsciiString());
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            // endTime holds the hash of a second optional string, in the same way as keyHash.
            endTime = MathUtil.hash(s.readAsciiString());
        }
        mask >>= 1;
        if ((mask & 1) != 0) {
            // one bit in the sub-bitmask
            mask = s.readBits(1);
            mask <<= 1;
            // The short array is read before maskId even though the maskId bit comes first, so the
            // stream order must be kept as written.
            frameIndices = s.readShortArray();
            mask >>= 1;
            if ((mask & 1) != 0) {
                maskId = (short) s.readShort();
            }
            loopCount = (short) s.readShort();
            loopStart = (short) s.readShort();
            loopEnd = (short) s.readShort();
            loopLimit = (short) s.readShort();
        }
    }

    @Override
    public final void runWith(ActionContext ctx) {
        // enabled is also the shot count used below, so 0 means the effect does nothing.
        if (enabled == 0) {
            return;
        }
        if (GameWorld2.instance.isFinished()) {
            return;
        }

        Object src = ctx.data;

        // --- on the first run, resolve the source kind and take unset colours from the source ---
        short cur = flagBits;
        // Runs once per instance: the -1 written next stops the colour defaults from being applied
        // again on later runs.
        if (cur != -1) {
            flagBits = -1;
            stateIndex = 0;
            short targetId2 = this.spriteId;
            PoolNode src2 = PoolNode.pool[targetId2];
            // A WeightedSpawn gives both the kind and defaults for the colour fields; an Actor
            // gives only its collisionLayer; any other pooled node leaves the kind at 0.
            if (!(src2 instanceof WeightedSpawn)) {
                if (src2 instanceof Actor) {
                    stateIndex = (short) ((Actor) src2).collisionLayer;
                }
            } else {
                WeightedSpawn ob = (WeightedSpawn) src2;
                stateIndex = (short) ob.getKind();
                int f = cur;
                // A clear presence bit means the stream had no colorR, so the source's weight is
                // used instead.
                if (((f >> 3) & 1) == 0) {
                    colorR = ob.weight;
                }
                if (((f >> 4) & 1) == 0) {
                    colorG = ob.radius;
                }
                if (((f >> 5) & 1) == 0) {
                    colorB = ob.minSpacing;
                }
                if (((f >> 6) & 1) == 0) {
                    colorA = ob.chance;
                }
            }
        }

        // --- repeat-count resolution ---
        int sx = this.depth;
        short srcKind = this.stateIndex;
        // Kinds 18 and 17 add player stats to the burst count. For example, depth 100, kind 17,
        // maxStatB 5 and unlock 117 owned give 115.
        if (srcKind == 18) {
            sx += PlayerShip.maxStatA;
        } else if (srcKind == 17) {
            sx += PlayerShip.maxStatB;
            if (GameWorld2.instance.hasUnlock(117)) {
                sx += 10;
            }
        } else {
            com.android.billingclient.api.y_2 visibleSprites = PlayerShip.visibleSprites;
        }

        // --- allocate the spawner and place it ---
        Spawner2 save = (Spawner2) Spawner2.instance.acquire();
        save.spawnTarget = ctx.data;
        save.spawnData = this;
        save.burstCount = sx;
        // Keeping the two low bits gives a random count from 0 to 3.
        save.spawnCount = MathUtil.randomBits(8) & 3;
        int blend = blendMode;
        save.spawnSpeed = 1.0F;
        Affine2 transform = save.offset;
        // The start transform is the context's; the branches below overwrite the position.
        transform.set(ctx.gameState);

        // Track path: x comes from the joint's offset against worldX and y from the track. Blend
        // modes 0 and 2 both use 1 - joint.scaleX, and mode 1 keeps 1.0.
        if (targetId != -1) {
            Track track = (Track) PoolNode.pool[targetId];
            Joint joint = track.owner;
            Transform trackTx = track.transform;
            float ox = joint.computeOffset(trackTx.tx, GameWorld2.worldX);
            float oy = trackTx.ty;
            transform.tx = ox;
            transform.ty = oy;
            if (blend == 0 || blend == 2) {
                save.spawnSpeed = 1.0F - joint.scaleX;
            }
        } else {
            if (blend == 0) {
                // Mode 0 falls back to the context's flags, which can again be 0, 1 or 2.
                blend = ctx.flags;
            }
            Object data = ctx.data;
            // Mode 1 gives 1.0, and mode 2 with SpriteGroup data gives its spacing. Everything
            // else gives 0.
            save.spawnSpeed = blend != 1
                    ? (blend != 2 || !(data instanceof SpriteGroup) ? 0.0F : ((SpriteGroup) data).spacing)
                    : 1.0F;
            int step = xOffsetStep;
            if (step != 0) {
                // (step + 1) >> 1 whole view widths past worldX: step 1 or 2 gives one width, step
                // 3 gives two, and step -1 gives zero.
                transform.tx = GameWorld2.worldX + ((step + 1) >> 1) * GameWorld2.viewWidth;
            }
            int act = ctx.state;
            // Context state bit 1 shifts ty by the ground line (worldRight), but only for effects without a
            // parentId.
            if (((act & 1) != 0) && parentId == -1) {
                transform.ty += GameWorld2.worldRight;
            }
        }

        // --- apply the per-effect X/Y-offset ---
        transform.translate(offsetX, offsetY);

        // On views taller than 1080, effects within the camera band and above -1140
        // are moved up by the extra height.
        int band = GameWorld2.viewHeight - 1080;
        if (band > 0) {
            float sc = transform.tx;
            float sy = transform.ty;
            float cam = GameWorld2.cameraX;
            if (sc > cam && sc < cam + GameWorld2.viewWidth && sy < -1140.0F) {
                // For example, viewHeight 1200 gives band 120, so an on-camera effect at y -1500
                // moves to -1620.
                transform.ty = sy - band;
            }
        }

        // --- timed effects go to the world, the rest fire at once ---
        SpriteEffect spawner = save.spawnData;
        // spawnData was set to this above, so the shot count is this effect's enabled value.
        int reps = spawner.enabled;
        save.remainingShots = (short) reps;
        boolean bl;
        if (reps != 0) {
            // A positive durationA or durationB means the world owns the spawner from here on, so
            // it must not be released.
            if (spawner.durationA > 0 || spawner.durationB > 0) {
                GameWorld2.instance.addSprite(save);
                bl = true;
            } else {
                int shotCount = reps;
                // Immediate effects fire all their shots in this call.
                while (shotCount > 0) {
                    save.fire();
                    --shotCount;
                }
                bl = false;
            }
        } else {
            bl = false;
        }

        if (!bl) {
            // Spawners that were not handed to the world, including those with zero shots, go back
            // to the pool here.
            save.release();
        }
    }
}
