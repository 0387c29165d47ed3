/*
 * Holds a group of particle emitters decoded from a binary stream, steps them along a looping tick
 * window, and draws them from vertex buffers they all share. readFrom builds each ParticleEmitter
 * and precomputes its atlas coordinates, bounds estimates and state words. prepare must then run
 * with viewport already set: it sizes every emitter's particle ring, allocates the shared buffers,
 * hands each emitter its slice, seeds randomness and binds transform references. advance moves the
 * window and restarts emitters when it wraps. draw culls each emitter against viewport, pushes its
 * values into the shared ParticleLayer with change bits, and issues one or two indexed draws.
 */
package app.particle;

import n2.Settings;
import app.game2.GameUtils;
import app.mesh.Atlas;
import util.MathUtil;
import math.Affine2;
import math.Box;
import math.Point2;
import math.Vec4;
import mojo.ByteReader;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.PoolNode;
import mojo.Platform;
import mojo.RenderContext;
import mojo.Sprite;
import mojo.Texture;
import mojo.VertexBuffer;
import net.brinevio.flt.MainActivity;

public final class SpriteBatch extends PoolNode {
    public short layer;
    /**
     * Start of the window in ticks, set by readFrom as startFrame * 24; advance adds it to the
     * position within the loop.
     */
    public int startX;
    /**
     * Length of one loop in ticks, (endFrame - startFrame + 1) * 24; for example frames 2 to 5
     * give startX 48 and width 96.
     */
    public int width;
    public ParticleEmitter[] sprites;
    /**
     * Ticks since prepare, clamped to limit when read in advance.
     */
    public int elapsed;
    /**
     * Window position at the previous advance; a new position below it means the loop wrapped.
     */
    public int lastPos;
    /**
     * Last tick of the run: width * count - 1 for a positive count, otherwise Integer.MAX_VALUE,
     * so the loop runs without end.
     */
    public int limit;
    /**
     * True when any emitter reported change on the last advance or prepare; append clears it.
     */
    public boolean moved;
    public boolean dirty;
    public ParticleTransform viewport;
    /**
     * Index data from Sprite.getGeometry, bound by draw as RenderContext.indexBuffer; holds room
     * for the largest single emitter capacity.
     */
    public VertexBuffer texture;
    /**
     * One vertex buffer of four vertices per particle slot for all emitters, each starting at its
     * own baseIndex.
     */
    public VertexBuffer vertexBuffer;
    public GeometryData geometry;
    public float[] vertexData;
    public Texture material;
    public int frameCount;
    public SpriteBatch partner;
    /**
     * count * width from the last sizing pass in prepare; -1 forces the next prepare to resize.
     */
    public int cachedCount = -1;
    public int cachedIndex = -1;
    /**
     * Running sequence number handed to each emitter read, including the ones readFrom discards.
     */
    public static int spriteCount;
    /**
     * Scratch box that flushBounds fills for each emitter before the viewport test in draw.
     */
    public static final Box cullBounds = new Box();
    public static final Box scratchBounds = new Box();

    /**
     * Releases the geometry and vertex buffer and drops vertexData; resetting cachedCount makes
     * the next prepare allocate again instead of reusing released buffers.
     */
    @Override // mojo.PoolNode
    public final void dispose() {
        cachedCount = -1;
        this.vertexData = null;
        GeometryData geom = this.geometry;
        if (geom != null) {
            geom.release();
            this.geometry = null;
        }
        VertexBuffer buf = this.vertexBuffer;
        if (buf != null) {
            buf.release();
            this.vertexBuffer = null;
        }
    }

    /**
     * Ignores the node and clears both change flags, so a batch taken from the pool starts with
     * nothing marked moved or dirty.
     */
    @Override // mojo.PoolNode
    public final void append(PoolNode node) {
        this.moved = false;
        this.dirty = false;
    }

    /**
     * Takes a node from the pool and attaches this batch to it through that node's append.
     */
    @Override // mojo.PoolNode
    public final PoolNode requireChild() {
        PoolNode node = acquire();
        node.append(this);
        return node;
    }

    /**
     * Copies the layer, window and the full configuration of every emitter into fresh
     * ParticleEmitter objects; runtime state such as buffers, timers, viewport and material is not
     * carried over, so the copy needs prepare before use.
     */
    @Override // mojo.PoolNode
    public final PoolNode newInstance() {
        SpriteBatch copy = new SpriteBatch();
        copy.layer = this.layer;
        copy.startX = this.startX;
        copy.width = this.width;
        ParticleEmitter[] source = this.sprites;
        int length = source.length;
        ParticleEmitter[] copies = new ParticleEmitter[length];
        for (int idx = 0; idx < length; idx++) {
            ParticleEmitter src = source[idx];
            // Throws NullPointerException if a slot is empty, before any field is read.
            src.getClass();
            ParticleEmitter dst = new ParticleEmitter();
            dst.shapeA = src.shapeA;
            dst.shapeC = src.shapeC;
            dst.scale = src.scale;
            dst.baseAngle = src.baseAngle;
            dst.offsetX = src.offsetX;
            dst.offsetY = src.offsetY;
            dst.depthA = src.depthA;
            dst.depthB = src.depthB;
            dst.minLife = src.minLife;
            dst.maxLife = src.maxLife;
            dst.maxCount = src.maxCount;
            dst.emitLimit = src.emitLimit;
            dst.minSpeed = src.minSpeed;
            dst.maxSpeed = src.maxSpeed;
            dst.initialScale = src.initialScale;
            dst.minScale = src.minScale;
            dst.minAngle = src.minAngle;
            dst.maxAngle = src.maxAngle;
            dst.minSpin = src.minSpin;
            dst.maxSpin = src.maxSpin;
            dst.minOffset = src.minOffset;
            dst.maxOffset = src.maxOffset;
            dst.spawnAngle = src.spawnAngle;
            dst.angleCenter = src.angleCenter;
            dst.angleSpread = src.angleSpread;
            dst.scaleVariance = src.scaleVariance;
            dst.spin = src.spin;
            dst.spinFlags = src.spinFlags;
            dst.spinOffset = src.spinOffset;
            dst.layerIndex = src.layerIndex;
            dst.texIndex = src.texIndex;
            dst.sortIndex = src.sortIndex;
            dst.countCap = src.countCap;
            dst.shapeB = src.shapeB;
            dst.shapeD = src.shapeD;
            dst.alphaMode = src.alphaMode;
            dst.colorIndex = src.colorIndex;
            dst.blendSrc = src.blendSrc;
            dst.wrapEnabled = src.wrapEnabled;
            dst.widthB = src.widthB;
            dst.fadeCount = src.fadeCount;
            dst.emitMode = src.emitMode;
            dst.spawnMode = src.spawnMode;
            dst.repeatCount = src.repeatCount;
            dst.blendDst = src.blendDst;
            dst.hueStart = src.hueStart;
            dst.hueEnd = src.hueEnd;
            dst.looping = src.looping;
            dst.visible = src.visible;
            dst.emitRadius = src.emitRadius;
            dst.trackMask = src.trackMask;
            dst.widthA = src.widthA;
            dst.heightA = src.heightA;
            dst.heightB = src.heightB;
            dst.startR = src.startR;
            dst.startG = src.startG;
            dst.startB = src.startB;
            dst.startA = src.startA;
            dst.endR = src.endR;
            dst.endG = src.endG;
            dst.endB = src.endB;
            dst.endA = src.endA;
            dst.tintR = src.tintR;
            dst.tintG = src.tintG;
            dst.tintB = src.tintB;
            dst.tintA = src.tintA;
            dst.sizeMul = src.sizeMul;
            dst.speedMul = src.speedMul;
            dst.lifeMul = src.lifeMul;
            dst.alphaMul = src.alphaMul;
            dst.capacity = src.capacity;
            dst.drag = src.drag;
            dst.fadeDistance = src.fadeDistance;
            dst.stretch = src.stretch;
            dst.turbulence = src.turbulence;
            dst.gravityX = src.gravityX;
            dst.emitScale = src.emitScale;
            dst.fadeStep = src.fadeStep;
            dst.uScale = src.uScale;
            dst.vScale = src.vScale;
            dst.uOffset = src.uOffset;
            dst.vOffset = src.vOffset;
            dst.zDepth = src.zDepth;
            dst.uStart = src.uStart;
            dst.vStart = src.vStart;
            dst.uEnd = src.uEnd;
            dst.sizeX = src.sizeX;
            dst.sizeY = src.sizeY;
            dst.spinScale = src.spinScale;
            dst.spinAccel = src.spinAccel;
            copies[idx] = dst;
        }
        copy.sprites = copies;
        return copy;
    }

    /**
     * Reads the window frames, then each emitter as a 19-bit mask, fields gated by those bits, a
     * 30-bit mask and its gated fields. Every read happens in stream order, so a field must be
     * consumed even when the emitter is later discarded. After reading, it derives texture
     * coordinates, size estimates and state words.
     */
    @Override // mojo.PoolNode
    public final void readFrom(ByteReader reader) {
        int startFrame = reader.readByte();
        int endFrame = reader.readShort();
        Settings settings = GameUtils.stringBuffer;
        // Frames become ticks at 720 / 30 = 24 ticks per frame; the window covers both end frames
        // inclusively.
        this.startX = (startFrame * 720) / 30;
        this.width = ((endFrame - startFrame) + 1) * 720 / 30;
        reader.readByte();
        int count = reader.readShort();
        ParticleEmitter[] emitters = new ParticleEmitter[count];
        int kept = 0;
        for (int idx = 0; idx < count; idx++) {
            ParticleEmitter emitter = new ParticleEmitter();
            int i = spriteCount;
            spriteCount = i + 1;
            emitter.shapeA = (short) i;
            // Bit 0 of this mask marks the emitter as hidden. Bits 1 to 18 each gate one optional
            // field below, in this order: scale, baseAngle, offsetX, offsetY, widthB, fadeCount,
            // emitMode, spawnMode, repeatCount, blendDst, hueStart, hueEnd, layerIndex, texIndex,
            // sortIndex, countCap, shapeD, shapeB.
            int flags1 = (reader.readBits(19) << 1) >> 1;
            // Evaluates to (flags1 & 1) | shapeC, so the hidden bit lands in bit 0 of shapeC,
            // which the keep test at the end reads.
            emitter.shapeC = (short) (-(flags1 & 1) & 1 | emitter.shapeC);
            int flags2 = flags1 >> 1;
            if ((flags2 & 1) != 0) {
                emitter.scale = reader.readFloat();
            }
            int flags3 = flags2 >> 1;
            if ((flags3 & 1) != 0) {
                emitter.baseAngle = reader.readFloat();
            }
            int flags4 = flags3 >> 1;
            if ((flags4 & 1) != 0) {
                emitter.offsetX = reader.readFloat();
            }
            int flags5 = flags4 >> 1;
            if ((flags5 & 1) != 0) {
                emitter.offsetY = reader.readFloat();
            }
            // colorIndex selects the atlas cell, blendSrc the number of rows that cell's height is
            // split into, and the next byte turns wrapping on when nonzero; these three are always
            // present.
            emitter.colorIndex = (short) ((short) reader.readShort());
            emitter.blendSrc = (byte) reader.readByte();
            emitter.wrapEnabled = reader.readByte() != 0;
            int flags6 = flags5 >> 1;
            if ((flags6 & 1) != 0) {
                emitter.widthB = (short) ((short) reader.readShort());
            }
            int flags7 = flags6 >> 1;
            if ((flags7 & 1) != 0) {
                emitter.fadeCount = (short) ((short) reader.readShort());
            }
            int flags8 = flags7 >> 1;
            if ((flags8 & 1) != 0) {
                emitter.emitMode = (byte) reader.readByte();
            }
            // repeatCount defaults to blendSrc and is only replaced when bit 9 is set.
            emitter.repeatCount = emitter.blendSrc;
            int flags9 = flags8 >> 1;
            if ((flags9 & 1) != 0) {
                emitter.spawnMode = (byte) reader.readByte();
            }
            int flags10 = flags9 >> 1;
            if ((flags10 & 1) != 0) {
                emitter.repeatCount = (byte) reader.readByte();
            }
            int flags11 = flags10 >> 1;
            if ((flags11 & 1) != 0) {
                emitter.blendDst = (byte) reader.readByte();
            }
            int flags12 = flags11 >> 1;
            if ((flags12 & 1) != 0) {
                emitter.hueStart = (short) reader.readUnsignedByte();
            }
            int flags13 = flags12 >> 1;
            if ((flags13 & 1) != 0) {
                emitter.hueEnd = (short) reader.readUnsignedByte();
            }
            int flags14 = flags13 >> 1;
            if ((flags14 & 1) != 0) {
                emitter.layerIndex = reader.readInt();
            }
            // texIndex falls back to layerIndex when bit 14 is clear.
            emitter.texIndex = emitter.layerIndex;
            int flags15 = flags14 >> 1;
            if ((flags15 & 1) != 0) {
                emitter.texIndex = reader.readInt();
            }
            int flags16 = flags15 >> 1;
            if ((flags16 & 1) != 0) {
                emitter.sortIndex = reader.readInt();
            }
            int flags17 = flags16 >> 1;
            if ((flags17 & 1) != 0) {
                emitter.countCap = (short) ((short) reader.readShort());
            }
            int flags18 = flags17 >> 1;
            if ((flags18 & 1) != 0) {
                emitter.shapeD = (short) ((short) reader.readShort());
            }
            if (((flags18 >> 1) & 1) != 0) {
                emitter.shapeB = (short) ((short) reader.readShort());
            }
            // alphaMode is always present; it decides the top byte of the three state words
            // further down.
            emitter.alphaMode = (byte) reader.readByte();
            // Bits 0 to 29 of the second mask gate, in order: widthA, heightA, heightB, depthB,
            // minLife, a life spread, maxCount, emitLimit, maxSpeed, initialScale, minScale,
            // maxAngle, minSpin, maxSpin, minOffset, maxOffset, spawnAngle, angleCenter,
            // angleSpread, scaleVariance, spin, spinFlags, spinOffset, four colour groups,
            // looping, visible and emitRadius.
            int flags19 = (reader.readBits(30) << 1) >> 1;
            if ((flags19 & 1) != 0) {
                emitter.widthA = (short) ((short) reader.readShort());
            }
            int flags20 = flags19 >> 1;
            if ((flags20 & 1) != 0) {
                emitter.heightA = (short) ((short) reader.readShort());
            }
            int flags21 = flags20 >> 1;
            if ((flags21 & 1) != 0) {
                emitter.heightB = (short) ((short) reader.readShort());
            }
            // depthA, minSpeed and minAngle are read unconditionally, between the gated fields.
            emitter.depthA = (short) ((short) reader.readShort());
            int flags22 = flags21 >> 1;
            if ((flags22 & 1) != 0) {
                emitter.depthB = (short) ((short) reader.readShort());
            }
            int flags23 = flags22 >> 1;
            if ((flags23 & 1) != 0) {
                emitter.minLife = (short) ((short) reader.readShort());
            }
            // Without a spread, minLife and maxLife are equal.
            short life = emitter.minLife;
            emitter.maxLife = life;
            int flags24 = flags23 >> 1;
            if ((flags24 & 1) != 0) {
                // A positive spread widens life both ways: life 10 with spread 4 gives 6 to 14. A
                // negative spread only lowers the minimum: spread -4 gives 6 to 10. The minimum is
                // clamped at zero, so spread -15 gives 0 to 10.
                short delta = (short) reader.readShort();
                int lowLife;
                if (delta > 0) {
                    emitter.maxLife = (short) (life + delta);
                    lowLife = life - delta;
                } else {
                    emitter.maxLife = life;
                    lowLife = life + delta;
                }
                emitter.minLife = (short) Math.max(lowLife, 0);
            }
            // Both counts are stored in ticks, scaled by the same 24 ticks per frame as the
            // window.
            int flags25 = flags24 >> 1;
            if ((flags25 & 1) != 0) {
                int scaledA = reader.readShort();
                Settings settingsA = GameUtils.stringBuffer;
                emitter.maxCount = (scaledA * 720) / 30;
            }
            int flags26 = flags25 >> 1;
            if ((flags26 & 1) != 0) {
                int scaledB = reader.readShort();
                Settings settingsB = GameUtils.stringBuffer;
                emitter.emitLimit = (scaledB * 720) / 30;
            }
            emitter.minSpeed = (short) ((short) reader.readShort());
            int flags27 = flags26 >> 1;
            if ((flags27 & 1) != 0) {
                emitter.maxSpeed = (short) ((short) reader.readShort());
            }
            int flags28 = flags27 >> 1;
            if ((flags28 & 1) != 0) {
                emitter.initialScale = reader.readFloat();
            }
            int flags29 = flags28 >> 1;
            if ((flags29 & 1) != 0) {
                emitter.minScale = reader.readFloat();
            }
            emitter.minAngle = reader.readFloat();
            int flags30 = flags29 >> 1;
            if ((flags30 & 1) != 0) {
                emitter.maxAngle = reader.readFloat();
            }
            int flags31 = flags30 >> 1;
            if ((flags31 & 1) != 0) {
                emitter.minSpin = (short) ((short) reader.readShort());
            }
            int flags32 = flags31 >> 1;
            if ((flags32 & 1) != 0) {
                emitter.maxSpin = (short) ((short) reader.readShort());
            }
            int flags33 = flags32 >> 1;
            if ((flags33 & 1) != 0) {
                emitter.minOffset = (short) ((short) reader.readShort());
            }
            int flags34 = flags33 >> 1;
            if ((flags34 & 1) != 0) {
                emitter.maxOffset = (short) ((short) reader.readShort());
            }
            int flags35 = flags34 >> 1;
            if ((flags35 & 1) != 0) {
                emitter.spawnAngle = (short) reader.readByte();
            }
            int flags36 = flags35 >> 1;
            if ((flags36 & 1) != 0) {
                emitter.angleCenter = (short) ((short) reader.readShort());
            }
            int flags37 = flags36 >> 1;
            if ((flags37 & 1) != 0) {
                emitter.angleSpread = (short) ((short) reader.readShort());
            }
            int flags38 = flags37 >> 1;
            if ((flags38 & 1) != 0) {
                emitter.scaleVariance = reader.readFloat();
            }
            int flags39 = flags38 >> 1;
            if ((flags39 & 1) != 0) {
                emitter.spin = reader.readFloat();
            }
            int flags40 = flags39 >> 1;
            if ((flags40 & 1) != 0) {
                // The value is shifted up and bit 0 set, so a stored spinFlags is always odd and
                // zero means the field was absent.
                emitter.spinFlags = (short) ((short) (1 | (reader.readShort() << 1)));
            }
            int flags41 = flags40 >> 1;
            if ((flags41 & 1) != 0) {
                emitter.spinOffset = (short) ((short) reader.readShort());
            }
            // Each of the four colour groups is read by readBounds, passed through
            // MathUtil.clampVec, and then copied out of this shared vector, so the groups must be
            // handled one after another.
            Vec4 bounds = emitter.tmpVec;
            int flags42 = flags41 >> 1;
            if ((flags42 & 1) != 0) {
                emitter.readBounds(reader);
                MathUtil.clampVec(bounds);
                emitter.startR = bounds.x;
                emitter.startG = bounds.y;
                emitter.startB = bounds.z;
                emitter.startA = bounds.w;
            }
            int flags43 = flags42 >> 1;
            if ((flags43 & 1) != 0) {
                emitter.readBounds(reader);
                MathUtil.clampVec(bounds);
                emitter.endR = bounds.x;
                emitter.endG = bounds.y;
                emitter.endB = bounds.z;
                emitter.endA = bounds.w;
            }
            int flags44 = flags43 >> 1;
            if ((flags44 & 1) != 0) {
                emitter.readBounds(reader);
                MathUtil.clampVec(bounds);
                emitter.tintR = bounds.x;
                emitter.tintG = bounds.y;
                emitter.tintB = bounds.z;
                emitter.tintA = bounds.w;
            }
            int flags45 = flags44 >> 1;
            if ((flags45 & 1) != 0) {
                emitter.readBounds(reader);
                MathUtil.clampVec(bounds);
                emitter.sizeMul = bounds.x;
                emitter.speedMul = bounds.y;
                emitter.lifeMul = bounds.z;
                emitter.alphaMul = bounds.w;
            }
            int flags46 = flags45 >> 1;
            // Bit 27 carries no data and only sets looping, which later makes the emitter share
            // the batch seed in prepare.
            emitter.looping = (flags46 & 1) != 0;
            int flags47 = flags46 >> 1;
            if ((flags47 & 1) != 0) {
                emitter.visible = (byte) reader.readByte();
            }
            if (((flags47 >> 1) & 1) != 0) {
                emitter.emitRadius = reader.readFloat();
            }
            // The lookup uses the global sequence number from spriteCount as the index.
            emitter.trackMask = emitter.tempInts[emitter.shapeA];
            // avgSpeed is the speed sum over 30; for example minSpeed 10 and maxSpeed 20 give 1.0.
            float avgSpeed = (emitter.minSpeed + emitter.maxSpeed) / 30.0f;
            float scaleLocal = emitter.scale;
            float spanScale = (emitter.minAngle + emitter.maxAngle) * scaleLocal;
            // halfSize is half of the larger magnitude of scaleVariance and spin, and is stored as
            // drag.
            float halfSize = Math.max(Math.abs(emitter.scaleVariance), Math.abs(emitter.spin)) * 0.5f;
            bounds.set(emitter.startR, emitter.startG, emitter.startB, emitter.startA);
            float partA = bounds.x * 0.25f;
            float partB = bounds.y * 0.25f;
            float partC = bounds.z * 0.25f;
            float partD = bounds.w * 0.25f;
            // magnitude combines spanScale * avgSpeed * (mean of the start components) with
            // halfSize * avgSpeed squared. turbulence then adds scale * (initialScale + minScale)
            // * the largest end component * radius to it.
            float velocitySum = halfSize * avgSpeed * avgSpeed;
            float magnitude = Math.abs(spanScale * avgSpeed * (partD + (partC + (partB + partA))) + velocitySum);
            Atlas atlas = emitter.sharedTexture;
            short[] frameData = atlas.cellBounds;
            int frameBase = emitter.colorIndex * 4;
            short frameW = frameData[frameBase + 2];
            // Integer division: the cell height is split into blendSrc rows, so a zero blendSrc
            // throws ArithmeticException here.
            int frameH = atlas.cellBounds[frameBase + 3] / emitter.blendSrc;
            float scaleSum = emitter.initialScale + emitter.minScale;
            float radius = Math.max(frameW, frameH) * 0.5f;
            float maxTint = Math.max(Math.max(Math.max(emitter.endR, emitter.endG), emitter.endB), emitter.endA);
            emitter.turbulence = emitter.scale * scaleSum * maxTint * radius + magnitude;
            emitter.drag = halfSize;
            emitter.stretch = maxTint * radius;
            emitter.fadeDistance = partD + (partC + (partB + partA));
            Atlas atlas2 = emitter.sharedTexture;
            short[] frames = atlas2.cellBounds;
            short colorIdx = emitter.colorIndex;
            int base = colorIdx * 4;
            int frameX = frames[base + 0];
            int frameY = frames[base + 1];
            int frameWidth = frames[base + 2];
            int frameHeight = frames[base + 3];
            // cellBounds holds four shorts per cell (x, y, width, height). cellIndex maps the cell
            // to a pair in cellRects, and those two values divide pixel positions into normalised
            // coordinates.
            short uvIndex = atlas2.cellIndex[colorIdx];
            short[] uvs = atlas2.cellRects;
            int uvBase = uvIndex * 2;
            float uvW = uvs[uvBase + 0];
            float uvH = uvs[uvBase + 1];
            // Row height: a cell 64 tall with blendSrc 4 gives rows of 16.
            int cellH = frameHeight / emitter.blendSrc;
            byte repeat = emitter.repeatCount;
            // With more than one repeat, fadeStep is one row height in normalised units.
            if (repeat > 1) {
                emitter.fadeStep = cellH / uvH;
            }
            boolean wrap = emitter.wrapEnabled;
            float accel = 0.0f;
            // For wrapped, repeated cells, gravityX and emitScale form a linear map a * t + b,
            // identity by default. With hue margins, it sends t = hueStart / minSpeed to 0 and t =
            // (minSpeed - hueEnd) / minSpeed to 1. For example minSpeed 100, hueStart 10 and
            // hueEnd 20 give span 70, a = 100 / 70 and b = -10 / 70. A span of zero or less keeps
            // the identity.
            if (wrap && repeat > 1) {
                emitter.gravityX = 1.0f;
                if (emitter.hueStart != 0 || emitter.hueEnd != 0) {
                    float span = (emitter.minSpeed - emitter.hueEnd) - emitter.hueStart;
                    if (span > 0.0f) {
                        emitter.gravityX = emitter.minSpeed / span;
                        emitter.emitScale = (-emitter.hueStart) / span;
                    }
                }
            }
            // spawnMode picks the row, so with rows of 16, spawnMode 2 starts 32 below frameY. The
            // four values that follow are the left, top, right and bottom texture edges of that
            // row.
            int rowY = emitter.spawnMode * cellH + frameY;
            emitter.zDepth = frameX / uvW;
            emitter.uStart = rowY / uvH;
            emitter.vStart = (frameX + frameWidth) / uvW;
            emitter.uEnd = (rowY + cellH) / uvH;
            // Quad corners relative to the pivot: the cell is centred, then shifted by widthB and
            // fadeCount. Width 32 with widthB 4 gives a left edge of -20 and a right edge of 12.
            int offX = (frameWidth / 2) + emitter.widthB;
            int offY = (cellH / 2) + emitter.fadeCount;
            int negX = -offX;
            emitter.uScale = negX;
            int negY = -offY;
            emitter.vScale = negY;
            emitter.uOffset = negX + frameWidth;
            emitter.vOffset = negY + cellH;
            // When shapeD does not exceed countCap, sortIndex is replaced by layerIndex.
            if (emitter.shapeD <= emitter.countCap) {
                emitter.sortIndex = emitter.layerIndex;
            }
            // The mask is 0xFF000000 when alphaMode is zero or negative and 0 for any positive
            // alphaMode. It then replaces the top byte of all three words, keeping their low 24
            // bits.
            int mask = (emitter.alphaMode - 1) & (-16777216);
            emitter.layerIndex = (emitter.layerIndex & 16777215) | mask;
            emitter.sortIndex = (emitter.sortIndex & 16777215) | mask;
            emitter.texIndex = (emitter.texIndex & 16777215) | mask;
            // pFloat keeps minSpeed as the divisor even when shapeB replaces pInt. These four
            // ratios therefore become infinite or NaN, with no exception, when minSpeed is zero.
            int pInt = emitter.minSpeed;
            float pFloat = pInt;
            if (emitter.shapeB != 0) {
                pInt = Math.max(emitter.shapeB, emitter.countCap);
            }
            // minCount and mid split 0..pInt into three segments. sizeX and sizeY are the two
            // break points over pFloat, and spinScale and spinAccel are the reciprocals of the
            // middle and last segment lengths, or 0 when a segment is empty.
            int minCount = Math.min(emitter.countCap, pInt);
            int mid = MathUtil.scaleCount(emitter.shapeD, minCount, pInt);
            emitter.sizeX = minCount / pFloat;
            emitter.sizeY = mid / pFloat;
            emitter.spinScale = mid > minCount ? pFloat / (mid - minCount) : 0.0f;
            if (mid < pInt) {
                accel = pFloat / (pInt - mid);
            }
            emitter.spinAccel = accel;
            // Only emitters whose hidden bit is clear are kept, packed to the front of the array
            // in stream order.
            if (((emitter.shapeC & 1) == 0)) {
                emitters[kept] = emitter;
                kept++;
            }
        }
        // Discarded emitters leave spare slots, so the array is copied down to the kept length.
        if (kept < count) {
            ParticleEmitter[] trimmed = new ParticleEmitter[kept];
            MainActivity activity = Platform.activity;
            System.arraycopy(emitters, 0, trimmed, 0, kept);
            emitters = trimmed;
        }
        this.sprites = emitters;
    }

    /**
     * Adds ticks to elapsed and finds the position in the window, clamped at limit. It restarts
     * every emitter when the position wrapped, advances all of them, and returns false once
     * elapsed has reached limit. Example: startX 48, width 96, lastPos 130 and 20 ticks taking
     * elapsed to 102 give position 102 % 96 + 48 = 54, below 130, so all emitters restart.
     */
    public final boolean advance(int ticks, boolean spawn, float timeScale) {
        int min = Math.min(this.elapsed += ticks, this.limit);
        int start = this.startX;
        int pos = (min % this.width) + start;
        boolean more = true;
        // Restart: each emitter gets its burst bit, an age of -ticks, and a fresh emitRate between
        // depthA and depthB.
        if (pos < this.lastPos) {
            for (int idx = 0; idx < this.sprites.length; idx++) {
                ParticleEmitter emitter = this.sprites[idx];
                emitter.burstFlags |= 1;
                emitter.ageTicks = -ticks;
                emitter.emitRate = emitter.randomRange(emitter.depthA, emitter.depthB);
            }
        }
        this.lastPos = pos;
        boolean anyMoved = false;
        for (int idx = 0; idx < this.sprites.length; idx++) {
            anyMoved |= this.sprites[idx].advance(ticks, spawn, timeScale);
        }
        this.moved = anyMoved;
        // With count 2 and width 96, limit is 191, so the run ends on the tick that reaches 191,
        // at window position 143.
        if (this.elapsed >= this.limit) {
            more = false;
        }
        return more;
    }

    /**
     * Binds the shared ParticleLayer, material and index buffer, then draws each emitter whose
     * bounds overlap viewport. Change bits are set only where a value differs from what the layer
     * holds, except a few bits that are set on every emitter. GlRenderer.pending is restored to
     * the current program at the end.
     */
    public final void draw() {
        if (ParticleLayer.instance == null) {
            ParticleLayer.instance = new ParticleLayer();
        }
        ParticleLayer layer = ParticleLayer.instance;
        GlRenderer.pending = layer;
        layer.setTexture(this.material);
        VertexBuffer buffer = this.texture;
        // Bit 24 of the context flags is raised only when a different index buffer is bound.
        if (RenderContext.indexBuffer != buffer) {
            RenderContext.dirtyFlags |= 16777216;
            RenderContext.indexBuffer = buffer;
        }
        // flushBounds fills the shared box and returns false for emitters with nothing to draw;
        // those are skipped without the viewport test.
        Box box = cullBounds;
        ParticleTransform transform = this.viewport;
        for (int idx = 0; idx < this.sprites.length; idx++) {
            ParticleEmitter emitter = this.sprites[idx];
            if (emitter.flushBounds(box)) {
                transform.getClass();
                boolean inside = false;
                // Axis-aligned overlap test: any side fully beyond the viewport edge rejects the
                // emitter, and touching edges count as inside.
                if (!(box.minX > transform.right) && !(box.maxX < transform.left) && !(box.minY > transform.bottom) && !(box.maxY < transform.top)) {
                    inside = true;
                }
                if (inside) {
                    int layerIndex = emitter.layerIndex;
                    // Each value is compared before it is stored: colorValue raises bit 1 of
                    // RenderContext.dirtyFlags, texIndex bit 6, sortIndex bit 13 and the four time
                    // ratios bit 14 of the layer mask.
                    if (RenderContext.colorValue != layerIndex) {
                        RenderContext.dirtyFlags |= 2;
                        RenderContext.colorValue = layerIndex;
                    }
                    int texIndex = emitter.texIndex;
                    int dirtyA = (layer.particleCount != texIndex ? 1 : 0) << 6;
                    layer.dirtyMask = dirtyA | layer.dirtyMask;
                    layer.particleCount = texIndex;
                    int sortIdx = emitter.sortIndex;
                    layer.dirtyMask = ((layer.renderLayer != sortIdx ? 1 : 0) << 13) | layer.dirtyMask;
                    layer.renderLayer = sortIdx;
                    float sx = emitter.sizeX;
                    float sy = emitter.sizeY;
                    float sc = emitter.spinScale;
                    float sa = emitter.spinAccel;
                    Vec4 life = layer.timeStampScale;
                    layer.dirtyMask = ((!life.matches(sx, sy, sc, sa) ? 1 : 0) << 14) | layer.dirtyMask;
                    life.set(sx, sy, sc, sa);
                    // stepCount over 720 goes into tintA.w; bit 8 is raised every time because
                    // this value changes as the emitter advances.
                    float stepNorm = emitter.stepCount / 720.0f;
                    Vec4 colorVec = layer.tintA;
                    colorVec.w = stepNorm;
                    layer.dirtyMask |= 1 << 8;
                    float gravX = emitter.gravityX;
                    float emitS = emitter.emitScale;
                    float blendDstF = emitter.blendDst;
                    float repeatF = emitter.repeatCount;
                    float fadeStepF = emitter.fadeStep;
                    Vec4 posVec = layer.timeStampPosition;
                    posVec.x = gravX;
                    posVec.y = emitS;
                    // The small offset keeps blendDst just below its whole value, and the repeat
                    // count is stored minus one; bits 7 and 8 are raised without a comparison.
                    posVec.z = blendDstF - 1.0E-6f;
                    posVec.w = repeatF - 1.0f;
                    colorVec.z = fadeStepF;
                    layer.dirtyMask |= 3 << 7;
                    float scVar = emitter.scaleVariance;
                    float spinV = emitter.spin;
                    float halfW = scVar * 0.5f;
                    float halfH = spinV * 0.5f;
                    // Bit 8 is already set above, so this comparison does not change the mask.
                    layer.dirtyMask = ((!(colorVec.x == halfW && colorVec.y == halfH) ? 1 : 0) << 8) | layer.dirtyMask;
                    colorVec.x = halfW;
                    colorVec.y = halfH;
                    float sR = emitter.startR;
                    float sG = emitter.startG;
                    float sB = emitter.startB;
                    float sA = emitter.startA;
                    Vec4 scaleVec = layer.offsetRadius;
                    layer.dirtyMask = ((!scaleVec.matches(sR, sG, sB, sA) ? 1 : 0) << 9) | layer.dirtyMask;
                    scaleVec.set(sR, sG, sB, sA);
                    float eR = emitter.endR;
                    float eG = emitter.endG;
                    float eB = emitter.endB;
                    float eA = emitter.endA;
                    Vec4 rotVec = layer.scaleSpin;
                    layer.dirtyMask = ((!rotVec.matches(eR, eG, eB, eA) ? 1 : 0) << 10) | layer.dirtyMask;
                    rotVec.set(eR, eG, eB, eA);
                    float tR = emitter.tintR;
                    float tG = emitter.tintG;
                    float tB = emitter.tintB;
                    float tA = emitter.tintA;
                    Vec4 spinVec = layer.extent;
                    layer.dirtyMask = ((!spinVec.matches(tR, tG, tB, tA) ? 1 : 0) << 12) | layer.dirtyMask;
                    spinVec.set(tR, tG, tB, tA);
                    float sizeM = emitter.sizeMul;
                    float speedM = emitter.speedMul;
                    float lifeM = emitter.lifeMul;
                    float alphaM = emitter.alphaMul;
                    Vec4 alphaVec = layer.tintB;
                    // Start, end, tint and multiplier groups raise bits 9, 10, 12 and 11
                    // respectively when any component differs.
                    layer.dirtyMask = ((1 ^ (alphaVec.matches(sizeM, speedM, lifeM, alphaM) ? 1 : 0)) << 11) | layer.dirtyMask;
                    alphaVec.set(sizeM, speedM, lifeM, alphaM);
                    RenderContext.applyState(emitter.clipRect);
                    // Each particle uses four vertices, so the emitter's slice starts at baseIndex
                    // * 4 in the shared buffer.
                    layer.setVertexBuffer(emitter.batch, emitter.baseIndex * 4);
                    int live = emitter.liveCount;
                    int read = emitter.readHead;
                    int cap = emitter.capacity;
                    // Live particles form a ring of capacity slots starting at readHead, with six
                    // indices per particle for two triangles (mode 4 is GL_TRIANGLES).
                    if (read + live <= cap) {
                        GlRenderer.drawElements(4, read * 6, live * 6);
                    } else {
                        int first = cap - read;
                        GlRenderer.drawElements(4, read * 6, first * 6);
                        GlRenderer.drawElements(4, 0, (live - first) * 6);
                    }
                }
            }
        }
        GlRenderer.pending = GlRenderer.currentProgram;
    }

    /**
     * Resets the timeline for count loops (zero or less runs without end) and resizes the shared
     * buffers when count * width differs from cachedCount. It then reseeds, rebinds and empties
     * every emitter, optionally advancing each by ticks right away. The viewport must be set
     * first, since every visible mode reads it.
     */
    public final void prepare(int ticks, int count, boolean spawn) {
        this.limit = count > 0 ? (this.width * count) - 1 : Integer.MAX_VALUE;
        this.elapsed = 0;
        this.lastPos = this.startX;
        int width = this.width;
        int total = count * width;
        if (this.cachedCount != total) {
            this.cachedCount = total;
            int idx = 0;
            int totalVerts = 0;
            int maxReach = 0;
            int maxCapacity = 0;
            while (true) {
                ParticleEmitter[] emitters = this.sprites;
                if (idx >= emitters.length) {
                    break;
                }
                ParticleEmitter emitter = emitters[idx];
                // reach is how far in ticks one emitter's particles span; the largest reach across
                // emitters sizes the geometry allocation.
                int reach = (int) Math.ceil((emitter.depthA + emitter.depthB) / 24.0f + emitter.maxLife);
                int spanSum = emitter.depthA + emitter.depthB;
                short maxLife = emitter.maxLife;
                int speedSum = emitter.minSpeed + emitter.maxSpeed;
                Settings settings = GameUtils.stringBuffer;
                // Capacity estimate per emitter, for example with width 96, count 1, depthA 2,
                // depthB 4, maxLife 14, speeds 1 and 2, emitLimit 48 and maxCount 24. That gives
                // distance 72, rows = min((95 + 72) / 96, 1) = 1, emitCap 48, emitting span 24,
                // capped 24, and capacity ceil(48 * 6 / 720) + 1 * 14 = 15.
                int distance = (speedSum * 720) / 30;
                int countCap = count > 0 ? count : Integer.MAX_VALUE;
                int rows = Math.min(((width - 1) + distance) / width, countCap);
                int emitCap = Math.min(emitter.emitLimit, width);
                // Never negative: the subtracted value is at most emitCap.
                int min = emitCap - Math.min(emitter.maxCount, emitCap);
                int capped = Math.min(rows * min, distance);
                int verts = ((int) Math.ceil(((capped + 24) * spanSum) / 720.0f)) + (rows * maxLife);
                emitter.capacity = verts;
                totalVerts += verts;
                maxReach = Math.max(maxReach, reach);
                maxCapacity = Math.max(maxCapacity, verts);
                idx++;
            }
            // When every capacity is zero nothing is allocated or released, and emitter slices are
            // left as they were.
            if (totalVerts != 0) {
                // Releases the previous buffers before building new ones; this also resets
                // cachedCount to -1.
                if (this.vertexBuffer != null) {
                    dispose();
                }
                // Four vertices per particle in the GPU buffer, five floats per particle in
                // vertexData.
                int bufferVerts = totalVerts * 4;
                GeometryData geom = new GeometryData();
                this.geometry = geom;
                geom.allocate(maxReach * 4, 4472836);
                this.texture = Sprite.getGeometry(maxCapacity);
                this.vertexBuffer = GlRenderer.createBuffer(bufferVerts, 4472836, true);
                this.vertexData = new float[totalVerts * 5];
                if (this.material == null) {
                    // With no material set, the first quad region of the shared atlas is used.
                    this.material = ParticleEmitter.sharedTexture.quads[0].region;
                }
                int idx2 = 0;
                int offset = 0;
                while (true) {
                    ParticleEmitter[] emitters2 = this.sprites;
                    if (idx2 >= emitters2.length) {
                        break;
                    }
                    ParticleEmitter emitter2 = emitters2[idx2];
                    VertexBuffer buffer = this.vertexBuffer;
                    GeometryData geom2 = this.geometry;
                    float[] data = this.vertexData;
                    // Slices are laid out back to back in array order: capacities 15 and 30 give
                    // baseIndex 0 and 15. All emitters share the same buffer, geometry and float
                    // array.
                    emitter2.baseIndex = offset;
                    emitter2.batch = buffer;
                    emitter2.geometry = geom2;
                    emitter2.particleData = data;
                    offset += emitter2.capacity;
                    idx2++;
                }
            }
        }
        // 48-bit linear congruential steps on MathUtil.seed (the mask is 2^48 - 1). One step gives
        // the batch-wide base, then each emitter takes one more step, so the global seed moves
        // once per emitter plus once.
        long base = MathUtil.seed = (25214903917L * MathUtil.seed + 11) & 281474976710655L;
        int idx = 0;
        boolean anySpawned = false;
        while (true) {
            ParticleEmitter[] emitters3 = this.sprites;
            if (idx >= emitters3.length) {
                break;
            }
            long lcg = (25214903917L * MathUtil.seed + 11) & 281474976710655L;
            MathUtil.seed = lcg;
            ParticleEmitter emitter3 = emitters3[idx];
            emitter3.system = this;
            emitter3.trackBounds = this.dirty;
            // Looping emitters all take the batch base, while the rest get their own successive
            // values.
            if (emitter3.looping) {
                lcg = base;
            }
            emitter3.randomSeed = lcg;
            ParticleTransform transform = this.viewport;
            byte vis = emitter3.visible;
            Affine2 matrix;
            // visible picks the transform set: 0 uses the origin point, the identity matrix and
            // worldMatrix. 1, 2 and 3 use three different sets from viewport. Any other value
            // leaves the previous references in place.
            if (vis != 0) {
                if (vis != 1) {
                    if (vis != 2) {
                        if (vis == 3) {
                            emitter3.velocity = transform.lastOffsetVec;
                            emitter3.emitMatrix = transform.normalMatrix;
                            matrix = transform.baseMatrix;
                            emitter3.clipRect = matrix;
                        }
                    } else {
                        emitter3.velocity = transform.positionVec;
                        emitter3.emitMatrix = transform.combinedMatrix;
                        matrix = transform.tempMatrix;
                        emitter3.clipRect = matrix;
                    }
                } else {
                    emitter3.velocity = transform.offsetVec;
                    emitter3.emitMatrix = transform.worldMatrix;
                    matrix = transform.matrix;
                    emitter3.clipRect = matrix;
                }
            } else {
                Point2 point = Point2.ORIGIN;
                emitter3.velocity = point;
                emitter3.emitMatrix = Affine2.IDENTITY;
                matrix = transform.worldMatrix;
                emitter3.clipRect = matrix;
            }
            // The particle ring is emptied and the bounds are inverted to the extremes, so the
            // first point added sets both minimum and maximum.
            emitter3.liveCount = 0;
            emitter3.writeHead = 0;
            emitter3.readHead = 0;
            emitter3.emitAccumulator = 0.0f;
            emitter3.emitRate = emitter3.randomRange(emitter3.depthA, emitter3.depthB);
            emitter3.dirty = false;
            emitter3.minX = Float.MAX_VALUE;
            emitter3.minY = Float.MAX_VALUE;
            emitter3.maxX = -3.4028235E38f;
            emitter3.maxY = -3.4028235E38f;
            boolean spawned;
            // With spawn, the emitter starts in burst with age and step at -ticks and is advanced
            // ticks right away. Without it, all three counters are zero and nothing is advanced.
            if (spawn) {
                emitter3.burstFlags = 1;
                emitter3.ageTicks = -ticks;
                emitter3.stepCount = -ticks;
                spawned = emitter3.advance(ticks, true, 1.0f);
            } else {
                emitter3.burstFlags = 0;
                emitter3.stepCount = 0;
                emitter3.ageTicks = 0;
                spawned = false;
            }
            anySpawned |= spawned;
            idx++;
        }
        // moved reports whether any emitter's initial advance returned true.
        this.moved = anySpawned;
    }
}
