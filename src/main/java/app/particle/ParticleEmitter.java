/*
 * Simulates one particle emitter whose particles sit in a ring of slots inside shared arrays.
 * advance retires expired particles from the read end and turns accumulated emission into new
 * particles at the write end. It writes their per-vertex start state into geometry and uploads it
 * to the vertex buffer. Each particle's death time and bounding box stay in particleData, so the
 * CPU can retire particles and keep the emitter's bounds, which flushBounds rebuilds when
 * retirement left them stale. Randomness comes from a per-emitter 48-bit generator in randomSeed,
 * so results repeat for the same seed and call order.
 */
package app.particle;

import app.mesh.Atlas;
import math.Affine2;
import math.Box;
import math.Point2;
import math.Vec4;
import mojo.Base;
import mojo.ByteReader;
import mojo.GeometryData;
import mojo.VertexBuffer;
import util.MathUtil;

public final class ParticleEmitter extends Base {
    public static Atlas sharedTexture;
    /**
     * Keyframe tables shared by every emitter: trackMask points into segmentOffsets, whose entries
     * select three-short records in segmentData that index byte frame keys in curveKeys and
     * matching floats in curveValues.
     */
    public static short[] curveKeys;
    public static float[] curveValues;
    public static short[] segmentData;
    public static short[] segmentOffsets;
    public static int[] tempInts;
    public static final Vec4 tmpVec = new Vec4();
    // corner direction pairs for the four quad orientations
    public static final int[] DIRECTIONS =
            {1, 0, 0, 1, -1, 0, 0, -1};

    public short angleCenter;
    public short angleSpread;
    /**
     * Ticks since this emitter started; drives curve frames, the maxCount threshold before any
     * emission and the emitLimit cutoff, while stepCount (same increments) drives particle
     * timestamps.
     */
    public int ageTicks;
    /**
     * Occupied ring slots from readHead up to writeHead.
     */
    public int liveCount;
    public float scaleVariance;
    /**
     * Next ring slot to fill, relative to baseIndex; wraps to 0 at capacity.
     */
    public int writeHead;
    public float spin;
    public int readHead;
    public short spinFlags;
    public int capacity;
    public short spinOffset;
    /**
     * First slot of this emitter's ring, scaled by 5 into particleData and by 4 into the vertex
     * buffer.
     */
    public int baseIndex;
    public VertexBuffer batch;
    public GeometryData geometry;
    // five floats per particle: death time, left, top, right, bottom
    public float[] particleData;
    /**
     * Cached union of particle boxes; advance only grows it, and flushBounds shrinks it on a
     * rescan.
     */
    public float minX, minY, maxX, maxY;
    /**
     * Set when a retired particle's box touched the cached bounds, so flushBounds must rescan;
     * raised only while trackBounds is on.
     */
    public boolean dirty;
    public boolean trackBounds;
    public float fadeIn;
    public float fadeOut;
    public float fadeStep;
    public float uScale, vScale, uOffset, vOffset;
    public float zDepth, uStart, vStart, uEnd;
    public int textureIndex;
    public int frameCount;
    public short frameRate;
    public short typeId;
    public short blendMode;
    public float pivotX;
    public short variant;
    public short sortOrder;
    public float pivotY;
    public byte shape;
    public float alphaStart;
    public float baseAngle;
    public short trailLength;
    public float alphaEnd;
    public float offsetX;
    public SpriteBatch system;
    public float offsetY;
    public boolean wrapEnabled;
    public Point2 velocity;
    public short widthA;
    public short minFrame;
    public Affine2 emitMatrix;
    public short heightA;
    public short maxFrame;
    public Affine2 clipRect;
    public short heightB;
    public byte emitMode;
    public long randomSeed;
    public short columns;
    public byte colorMode;
    public short rows;
    public byte repeatCount;
    public short minLife;
    public short maxLife;
    public short hueStart;
    public int maxCount;
    public short hueEnd;
    public boolean looping;
    public short minSpeed;
    public short maxSpeed;
    public float emitRadius;
    public int trackMask;
    public float minScale;
    public float drag;
    public float minAngle;
    public float stretch;
    public float maxAngle;
    public float turbulence;
    public short minSpin;
    public float fadeDistance;
    public short maxSpin;
    public int burstFlags;
    public short minOffset;
    public float emitRate;
    public short maxOffset;
    /**
     * Owed particles plus a fraction that carries across calls. Example: 0.4 per call emits on the
     * third call (0.4, 0.8, 1.2) and keeps 0.2.
     */
    public float emitAccumulator;
    public short spawnAngle;
    public int stepCount;
    public float scale = 1.0F;
    public int emitLimit = Integer.MAX_VALUE;
    public float initialScale = 1.0F;
    public float speedCurve0 = 1.0F;
    public float speedCurve1 = 1.0F;
    public float speedCurve2 = 1.0F;
    public float speedCurve3 = 1.0F;
    public float startR = 1.0F, startG = 1.0F, startB = 1.0F, startA = 1.0F;
    public float endR = 1.0F, endG = 1.0F, endB = 1.0F, endA = 1.0F;
    public float tintR = 1.0F, tintG = 1.0F, tintB = 1.0F, tintA = 1.0F;
    public int layerIndex = -1;
    public byte hueMode = 1;
    public byte fadeMode = 1;
    public byte visible = 1;
    // Read by SpriteBatch only: id (indexes tempInts), flags (bit 0 of shapeC drops the emitter),
    // emission rate centre and variance, atlas cell and its rows, pivot offsets, texture row.
    public short shapeA, shapeB, shapeC, shapeD;
    public short depthA, depthB;
    public short countCap;
    public short colorIndex;
    public short widthB, fadeCount;
    public byte alphaMode, blendSrc, blendDst, spawnMode;
    // shader inputs set up by SpriteBatch.readFrom and passed on by SpriteBatch.draw
    public int texIndex, sortIndex;
    public float gravityX = 1.0F, emitScale;
    public float sizeX, sizeY, spinScale, spinAccel;
    public float sizeMul = 1.0F, speedMul = 1.0F, lifeMul = 1.0F, alphaMul = 1.0F;

    /**
     * Reads four floats in x, y, z, w order into the shared tmpVec, overwriting its previous
     * contents.
     */
    public static void readBounds(ByteReader in) {
        tmpVec.x = in.readFloat();
        tmpVec.y = in.readFloat();
        tmpVec.z = in.readFloat();
        tmpVec.w = in.readFloat();
    }

    /**
     * Advances the emitter by ticks and returns whether any particle is still live. With allowEmit
     * false, nothing new accumulates, but whole particles already owed are still emitted;
     * rateScale multiplies emitRate.
     */
    public final boolean advance(int ticks, boolean allowEmit, float rateScale) {
        stepCount += ticks;
        int age = ageTicks += ticks;
        // -1 or 0, used to zero the burst count when emission is off.
        int allowMask = allowEmit ? -1 : 0;
        int emitMask;
        // Nothing accumulates until ageTicks reaches maxCount; the retire pass below still runs.
        if (age >= maxCount) {
            int flags = burstFlags;
            if ((flags & 1) != 0) {
                // one-shot burst
                burstFlags = flags & ~1;
                short low = minLife;
                int range = maxLife - low;
                // Uniform in minLife..maxLife. Example: minLife 3, maxLife 5 gives range 2 and
                // roll = bits % 3 + 3, so 3 to 5.
                int roll = randomBits(31) % (range + 1) + low;
                // 0 for a positive roll, -1 otherwise; 0 makes timeStep zero later, so every
                // particle emitted this call shares one birth time.
                emitMask = roll - 1 >> 31;
                emitAccumulator += (float) (allowMask & roll);
            } else {
                emitMask = -1;
            }
            if (allowEmit && ageTicks < emitLimit) {
                float pending = emitAccumulator;
                // Adds emitRate particles per 720 ticks, scaled by rateScale. Example: ticks 24,
                // emitRate 60, rateScale 1 adds 2.
                emitAccumulator = ticks / 720.0F * rateScale * emitRate + pending;
            }
        } else {
            emitMask = -1;
        }

        // retire particles whose lifetime has ended
        float time = stepCount / 720.0F;
        int remaining = liveCount;
        int slot = (baseIndex + readHead) * 5;
        int freed = 0;
        // Stops at the first particle still alive, so an expired particle behind a longer-lived
        // one stays counted until that one retires; flushBounds skips such entries.
        while (remaining > 0) {
            float[] data = particleData;
            if (!(time > data[slot + 0])) {
                break;
            }
            float left = data[slot + 1];
            float top = data[slot + 2];
            float right = data[slot + 3];
            float bottom = data[slot + 4];
            boolean wasDirty = dirty;
            // Only a box lying on an edge of the cached bounds can shrink them, so only that case
            // forces a rescan.
            dirty = (trackBounds && (left == minX || right == maxX || top == minY || bottom == maxY)) | wasDirty;
            remaining--;
            freed++;
            int head = ++readHead;
            slot += 5;
            if (head >= capacity) {
                readHead = 0;
                slot = baseIndex * 5;
            }
        }
        liveCount -= freed;

        if (emitAccumulator >= 1.0F) {
            int mask = trackMask;
            if (mask != 0) {
                // animated properties: count in the top byte, first segment index below
                short[] offsets = segmentOffsets;
                short[] segments = segmentData;
                short[] keys = curveKeys;
                float[] values = curveValues;
                // Curve time runs at 30 frames per 720 ticks; keys are unsigned bytes, so curves
                // span frames 0 to 255.
                float frame = ageTicks * 30.0F / 720.0F;
                // Example: trackMask 0x02000010 evaluates two curves whose segment numbers sit at
                // segmentOffsets[16] and [17].
                int curves = mask >> 24;
                int index = mask & 0xffffff;
                for (int curve = 0; curve < curves; curve++) {
                    // Record layout: header (low byte key count, high byte target property), first
                    // key index, first value index.
                    int segment = (offsets[index] & 0xffff) * 3;
                    index++;
                    short header = segments[segment];
                    int keyStart = segments[segment + 1] & 0xffff;
                    int valueStart = segments[segment + 2] & 0xffff;
                    int keyCount = header & 0xff;
                    int firstKey = keys[keyStart] & 0xff;
                    int lastKey = keys[keyStart + keyCount - 1] & 0xff;
                    float value;
                    evaluate: {
                        // Before the first key or after the last one, the end value is held.
                        if (frame <= firstKey) {
                            value = values[valueStart];
                        } else {
                            if (!(frame >= lastKey)) {
                                // binary search for the surrounding keys
                                int high = keyCount - 1;
                                int mid = (high + 0) / 2;
                                int low = 0;
                                while (true) {
                                    int key = keys[keyStart + mid] & 0xff;
                                    float keyFrame = key;
                                    if (frame < keyFrame) {
                                        high = mid;
                                        mid = low;
                                    } else {
                                        int nextKey = keys[keyStart + mid + 1] & 0xff;
                                        if (!(frame >= nextKey)) {
                                            int at = valueStart + mid;
                                            float from = values[at];
                                            // Linear interpolation. Example: keys 0, 10, 20 with
                                            // values 1, 3, 5 at frame 15 start at mid 1 (key 10);
                                            // the next key is 20, so the value is 3 + 2 * 5 / 10 =
                                            // 4.
                                            value = from + (values[at + 1] - from) * (frame - keyFrame) / (nextKey - key);
                                            break evaluate;
                                        }
                                    }
                                    int next = (mid + high) / 2;
                                    low = mid;
                                    mid = next;
                                }
                            }
                            value = values[valueStart + keyCount - 1];
                        }
                    }
                    // High byte picks the driven property; other targets are evaluated and
                    // discarded.
                    switch (header >> 8) {
                        case 1:
                            scale = value;
                            break;
                        case 2:
                            baseAngle = value;
                            break;
                        case 3:
                            offsetX = value;
                            break;
                        case 4:
                            offsetY = value;
                            break;
                        default:
                            break;
                    }
                }
            }

            int writeStart = writeHead;
            float accumulated = emitAccumulator;
            int count = (int) accumulated;
            emitAccumulator = accumulated - count;
            // A batch that would overflow the ring is dropped whole; its particles are lost, not
            // deferred, since the accumulator was already reduced.
            if (liveCount + count <= capacity) {
                float parentAngle;
                if (visible == 1 && spawnAngle == 0) {
                    ParticleTransform transform = system.viewport;
                    // Viewport rotation in degrees (57.29578 is 180/π).
                    parentAngle = (float) Math.atan2(transform.skew, transform.scale) * 57.29578F;
                } else {
                    parentAngle = 0.0F;
                }
                float strength = emitRadius;
                Point2 direction = velocity;
                float forceX = strength * direction.x;
                float forceY = strength * direction.y;
                Affine2 matrix = emitMatrix;
                // Spreads birth times evenly over this call's ticks. Example: ticks 24 and count 2
                // give a step of 24 / 1440 = 1/60 time unit.
                float timeStep = (float) (ticks & emitMask) / (count * 720);
                for (int i = 0; i < count; i++) {
                    // randomRange(a, b) yields a ± b, so life is minSpeed ± maxSpeed divided by
                    // 30. Example: minSpeed 60, maxSpeed 30 gives life between 1 and 3.
                    float life = randomRange(minSpeed, maxSpeed) / 30.0F;
                    // -1 when emitMatrix flips handedness (negative determinant), else 1;
                    // rotations, spins and corner x are multiplied by it.
                    float mirror = Math.copySign(1.0F, matrix.m00 * matrix.m11 - matrix.m01 * matrix.m10);
                    float currentScale = scale;
                    // Spawn offset lies within ±heightA by ±heightB, scaled and then shifted by
                    // the curve-driven offsets.
                    float localX = randomRange(0.0F, heightA) * currentScale + offsetX;
                    float localY = randomRange(0.0F, heightB) * currentScale + offsetY;
                    // Direction is baseAngle - 90 ± widthA degrees; reach moves the spawn point
                    // along it by minOffset ± maxOffset.
                    double angle = randomRange(baseAngle - 90.0F, widthA) * 0.017453292F;
                    float dirX = (float) Math.cos(angle) * currentScale;
                    float dirY = currentScale * (float) Math.sin(angle);
                    float reach = randomRange(minOffset, maxOffset);
                    float px = dirX * reach + localX;
                    float py = reach * dirY + localY;
                    float m00 = matrix.m00;
                    float m01 = matrix.m01;
                    // Point and direction are mapped through emitMatrix; the direction's length
                    // carries the matrix scale into particle size.
                    float worldX = m01 * py + m00 * px + matrix.tx;
                    float m10 = matrix.m10;
                    float m11 = matrix.m11;
                    float worldY = matrix.ty + (py * m11 + px * m10);
                    float worldDirX = m01 * dirY + m00 * dirX;
                    float worldDirY = m11 * dirY + m10 * dirX;
                    float dirLength = (float) Math.sqrt(worldDirY * worldDirY + worldDirX * worldDirX);
                    float particleSize = randomRange(initialScale, minScale) * dirLength;
                    float velocityScale = randomRange(minAngle, maxAngle);
                    float velocityX = worldDirX * velocityScale;
                    float velocityY = worldDirY * velocityScale;
                    short mode = spawnAngle;
                    // spawnAngle 0 uses baseAngle plus the viewport angle, 2 aligns with the world
                    // velocity, and any other value gives 0.
                    float baseRotation = mode != 0
                            ? mode != 1 && mode == 2 ? mirror * 57.29578F * (float) Math.atan2(velocityY, velocityX * mirror) : 0.0F
                            : baseAngle * mirror + parentAngle;
                    float particleRotation = (randomRange(angleCenter, angleSpread) * mirror + baseRotation) * 0.017453292F;
                    float spinRate = randomRange(minSpin, maxSpin) * (0.017453292F * mirror);
                    int repeat;
                    float rowOffset;
                    // Shifts both v coordinates by fadeStep times MathUtil.trailFactor(repeatCount
                    // - 1).
                    if (!wrapEnabled && (repeat = repeatCount) > 1) {
                        float step = fadeStep;
                        repeat--;
                        rowOffset = MathUtil.trailFactor(repeat) * step;
                    } else {
                        rowOffset = 0.0F;
                    }
                    int orientation = emitMode;
                    // Mode 8 picks one of 0, 4 or 6, mode 9 picks 0 or 4, and mode 10 picks 0 or
                    // 6; any other value from 8 up gives 0.
                    if (orientation >= 8) {
                        // random orientation modes
                        int bits = randomBits(16);
                        orientation = switch (orientation) {
                            case 8 -> {
                                int roll = bits % 3;
                                yield roll == 0 ? 0 : roll == 1 ? 4 : 6;
                            }
                            case 9 -> (bits & 1) != 0 ? 4 : 0;
                            case 10 -> (bits & 1) != 0 ? 6 : 0;
                            default -> 0;
                        };
                    }
                    float originY = matrix.ty;
                    short floor;
                    float stopTime;
                    // Floor line sits at spinFlags >> 1 ± spinOffset from the emitter origin's y;
                    // spin serves as vertical acceleration.
                    if (spin != 0.0F && ((floor = spinFlags) & 1) != 0) {
                        // step back from the end of life until the particle is above the floor line
                        float fallSpeed = life * velocityY;
                        float invLife = 1.0F / life;
                        float floorY = randomRange(floor >> 1, spinOffset) + originY;
                        float halfGravity = spin * 0.5F;
                        float t = life - 0.033333335F;
                        float limit = floorY - worldY;
                        stopTime = t;
                        for (; t > 0.0F; t -= 0.033333335F) {
                            float s = t * invLife;
                            float c0 = startR;
                            float c1 = startG;
                            float c2 = startB;
                            float c3 = startA;
                            float s2 = s * s;
                            float s3 = s * s2;
                            float s4 = s2 * s2;
                            float h1 = s2 * 1.5F;
                            float h2 = 0.75F * s4;
                            // Offset at time t: half spin times t squared, plus life * velocityY
                            // times the integral of a cubic Bernstein curve weighted by startR,
                            // startG, startB and startA (the four terms integrate (1-s)³,
                            // 3s(1-s)², 3s²(1-s) and s³).
                            if (halfGravity * t * t + (c3 * (s4 * 0.25F) + (c2 * (s3 * 1.0F - h2)
                                    + (c1 * (h2 - 2.0F * s3 + h1) + c0 * (-0.25F * s4 + s3 - h1 + s)))) * fallSpeed
                                    < limit) {
                                break;
                            }
                            // stopTime ends at the earliest step of the trailing run whose offset
                            // is at least limit, or life minus one step if the last step already
                            // fails.
                            stopTime = t;
                        }
                    } else {
                        stopTime = life;
                    }
                    // Attribute 0 of all four vertices holds the spawn point, rotation in radians
                    // and birth time; attribute 3 holds total travel, spin rate and 1 / life;
                    // attribute 5 holds force and stopTime.
                    writeQuad(worldX, worldY, particleRotation, time, i, 0);
                    float moveX = life * velocityX;
                    float moveY = life * velocityY;
                    writeQuad(moveX, moveY, spinRate, 1.0F / life, i, 3);

                    float u0 = zDepth;
                    float v0 = uStart + rowOffset;
                    float u1 = vStart;
                    float v1 = uEnd + rowOffset;
                    float edgeLeft = uScale;
                    float edgeTop = vScale;
                    float edgeRight = uOffset;
                    float edgeBottom = vOffset;
                    int dirIndex = (orientation & 3) * 2;
                    float cornerX = DIRECTIONS[dirIndex + 0] * particleSize;
                    float cornerY = DIRECTIONS[dirIndex + 1] * particleSize;
                    // -1 for orientations above 3 and 1 otherwise, so 4 and 6 are directions 0 and
                    // 2 reversed.
                    float flip = (3 - orientation >> 31) * 2 + 1;
                    float axisY = cornerY * flip;
                    float axisX = cornerX * flip * mirror;
                    float crossX = mirror * -cornerY;
                    // Each corner is the axis times uScale or uOffset plus the perpendicular times
                    // vScale or vOffset. Example: orientation 0, size 2, mirror 1 give axis (2, 0)
                    // and perpendicular (0, 2), so the first corner is (2·uScale, 2·vScale).
                    int vertex = i * 4;
                    float leftX = axisX * edgeLeft;
                    float topX = crossX * edgeTop;
                    float leftY = edgeLeft * axisY;
                    float topY = edgeTop * cornerX;
                    geometry.setVec4(leftX + topX, leftY + topY, u0, v0, vertex + 0, 4);
                    float rightX = axisX * edgeRight;
                    float rightY = axisY * edgeRight;
                    geometry.setVec4(rightX + topX, rightY + topY, u1, v0, vertex + 1, 4);
                    float bottomX = crossX * edgeBottom;
                    float bottomY = cornerX * edgeBottom;
                    geometry.setVec4(leftX + bottomX, leftY + bottomY, u0, v1, vertex + 2, 4);
                    geometry.setVec4(rightX + bottomX, rightY + bottomY, u1, v1, vertex + 3, 4);
                    writeQuad(forceX, forceY, 0.0F, stopTime, i, 5);

                    int head = writeHead;
                    int ring = (baseIndex + head) * 5;
                    // Geometry quad i maps to ring slot writeStart + i, which is why the upload
                    // starts at writeStart.
                    particleData[ring + 0] = time + life;
                    if ((writeHead = head + 1) >= capacity) {
                        writeHead = 0;
                    }
                    float acceleration = drag;
                    // With positive drag, the box is a square around the spawn point whose
                    // half-width is drag·life² + max|velocity|·life·fadeDistance + pad. Otherwise
                    // it spans the straight path out to fadeDistance times the travel, padded on
                    // each side.
                    float pad = particleSize * stretch;
                    float travel = fadeDistance;
                    float bx0, by0, bx1, by1;
                    if (acceleration > 0.0F) {
                        float ext = acceleration * life * life + Math.max(Math.abs(velocityX), Math.abs(velocityY)) * life * travel + pad;
                        bx0 = worldX - ext;
                        by0 = worldY - ext;
                        bx1 = worldX + ext;
                        by1 = worldY + ext;
                    } else {
                        float endX = moveX * travel + worldX;
                        float endY = moveY * travel + worldY;
                        bx0 = Math.min(worldX, endX) - pad;
                        by0 = Math.min(worldY, endY) - pad;
                        bx1 = Math.max(worldX, endX) + pad;
                        by1 = Math.max(worldY, endY) + pad;
                    }
                    particleData[ring + 1] = bx0;
                    particleData[ring + 2] = by0;
                    particleData[ring + 3] = bx1;
                    particleData[ring + 4] = by1;
                    minX = Math.min(minX, bx0);
                    minY = Math.min(minY, by0);
                    maxX = Math.max(maxX, bx1);
                    maxY = Math.max(maxY, by1);
                    time += timeStep;
                }
                liveCount += count;
                VertexBuffer buf = batch;
                int cap = capacity;
                int base = baseIndex;
                // Offsets are quad slots times four vertices, matching the i * 4 layout in
                // geometry.
                int byteStart = (base + writeStart) * 4;
                if (writeStart + count <= cap) {
                    buf.uploadRegion(geometry, 0, byteStart, count * 4);
                } else {
                    // the new particles wrap around the end of the ring
                    int first = cap - writeStart;
                    buf.uploadRegion(geometry, 0, byteStart, first * 4);
                    buf.uploadRegion(geometry, first * 4, base * 4, (count - first) * 4);
                }
            }
        }
        return liveCount > 0;
    }

    // Passes the particle bounds to the box; recomputes them from live particles when they went stale.
    public final boolean flushBounds(Box box) {
        // With no live particles, false is returned and the box is left untouched.
        int n0 = liveCount;
        if (n0 == 0) {
            return false;
        }
        if (dirty) {
            int cap = capacity;
            int ring = readHead;
            int n1;
            // n0 covers readHead to the ring end and n1 the wrapped rest from the ring start.
            if (ring + n0 > cap) {
                int first = cap - ring;
                n1 = n0 - first;
                n0 = first;
            } else {
                n1 = 0;
            }
            float f = stepCount / 720.0F;
            float[] d = particleData;
            int base = (baseIndex + ring) * 5;
            float maxXx = -Float.MAX_VALUE;
            float minXx = Float.MAX_VALUE;
            float minYx = Float.MAX_VALUE;
            float maxYx = -Float.MAX_VALUE;
            for (int i = 0; i < n0; i++, base += 5) {
                // Expired entries that advance has not yet retired are skipped.
                if (!(f > d[base + 0])) {
                    minXx = Math.min(minXx, d[base + 1]);
                    minYx = Math.min(minYx, d[base + 2]);
                    maxXx = Math.max(maxXx, d[base + 3]);
                    maxYx = Math.max(maxYx, d[base + 4]);
                }
            }
            base = baseIndex * 5;
            for (int j = 0; j < n1; j++, base += 5) {
                if (!(f > d[base + 0])) {
                    minXx = Math.min(minXx, d[base + 1]);
                    minYx = Math.min(minYx, d[base + 2]);
                    maxXx = Math.max(maxXx, d[base + 3]);
                    maxYx = Math.max(maxYx, d[base + 4]);
                }
            }
            dirty = false;
            minX = minXx;
            minY = minYx;
            maxX = maxXx;
            maxY = maxYx;
        }
        box.setFromTransformedRect(clipRect, minX, minY, maxX, maxY);
        return true;
    }

    /**
     * Steps a 48-bit linear congruential generator with java.util.Random's multiplier and addend
     * and returns its top bits, a non-negative value below 2^bits; works for bits 1 to 31.
     */
    public final int randomBits(int bits) {
        int val = (int) ((randomSeed = randomSeed * 25214903917L + 11 & 0xFFFFFFFFFFFFL)
                >> (48 - bits));
        return val & (1 << bits) - 1;
    }

    /**
     * Spreads evenly from low - high to low + high, so low is the centre and high the half-width.
     * Example: randomRange(10, 4) gives 6 at bits 0 and 14 at bits 65535.
     */
    public final float randomRange(float low, float high) {
        return randomBits(16) / 65535f * 2 * high + (low - high);
    }

    /**
     * Writes the same vec4 into attribute var of vertices quad*4 through quad*4+3, so all four
     * corners of a particle carry equal values.
     */
    public final void writeQuad(float x, float y, float shear, float life, int quad, int var) {
        int base = quad * 4;
        geometry.setVec4(x, y, shear, life, base + 0, var);
        geometry.setVec4(x, y, shear, life, base + 1, var);
        geometry.setVec4(x, y, shear, life, base + 2, var);
        geometry.setVec4(x, y, shear, life, base + 3, var);
    }
}
