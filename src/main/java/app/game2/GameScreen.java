/*
 * Drives the game's startup and persistence. The loader method onBackPressed runs one loading step
 * per call, chosen by loadStep, and reads packed asset files into static tables for strings,
 * atlases, fonts, sprite meshes, figure parts, particles, pooled objects and sounds; its last step
 * sets styles and calls initGame. initGame builds the menu and HUD widgets once, reads the local
 * save file into the static settings and game progress, and records its MD5 so saveGame rewrites
 * the file only when the bytes differ, through a temporary file and a rename. Cloud snapshots are
 * sent by uploadSnapshot and requested by loadSnapshot; handleEvent merges a received one only
 * when its seed differs from this run's saveSeed. getScene is the type-id factory the loaders use,
 * and onActivityChanged re-keys the shared scrambler on every activity switch.
 */
package app.game2;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.render.ResourceLoader;

import app.games.client.GamesRequestCall;
import app.callback.SnapshotWriteCallback;
import api.HttpClient;
import app.config.StyleSheet;
import app.data.StringTable;
import tasks.HttpFuture;
import app.game.DataReader;
import app.game.DialogScreen;
import app.game.GameActivity;
import app.game.GameActivity2;
import app.game.InfoPanel;
import app.game.PathWalker;
import app.game.ProductCell;
import app.game.ProductLabel;
import app.game.ResourceTables;
import app.game.ScorePanel;
import app.game.SpeechBubble;
import app.game.StoryScreen;
import app.game.TextEditBuffer;
import app.games.signin.GamesSignInManager;
import app.games.signin.SignInResultCallback;
import app.games.signin.SnapshotLoadCallback;
import app.games.signin.SnapshotResult;
import app.io.ByteStream;
import container.LongMap;
import app.level.Instruction;
import app.level.LoopAction;
import app.mesh.Atlas;
import app.mesh.MeshBuilder;
import app.mesh.MeshData;
import app.mesh.ModelCache;
import app.particle.ParticleEmitter;
import app.particle.ParticleLayer;
import app.particle.ParticleTransform;
import app.particle.SpriteBatch;
import apicall.HttpRequest;
import app.ui.Container2;
import app.ui.FocusManager;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.TouchState;
import util.MathUtil;
import app.widget.TextMeasurer;
import app.widget.FontIndex;
import app.widget.TextLabel;
import math.Affine2;
import math.Box;
import math.TransformNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import mojo.Activity;
import mojo.FadeActivity;
import mojo.AssetFile;
import mojo.Assets;
import mojo.EventDispatcher;
import mojo.GameApp;
import mojo.GamepadInput;
import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.PoolNode;
import mojo.ByteReader;
import mojo.SoundSource;
import mojo.SpriteQuad;
import mojo.TextRenderer;
import mojo.audio.SoundManager;
import mojo.audio.SoundSystem;
import mojo.Texture;

import game.entity.AreaSprite;
import game.entity.PushSprite;
import game.entity.PathSprite;
import game.entity.StateSnapshot;
import game.entity.SeekingMissile;
import game.entity.BonusState;
import game.entity.Stage;
import game.entity.Bird;
import game.entity.Vehicle2;
import game.entity.Missile;
import game.entity.HomingMissile;
import game.entity.AttachedObject;
import game.entity.TimedSoundEmitter;
import game.entity.AttackSkill;
import game.entity.CooldownTurret;
import game.entity.NodeGraph;
import game.entity.ObjectRef;
import game.entity.RotatingSprite;
import game.entity.ResetOnSpawnSprite;
import game.entity.PlayerUnit;
import game.entity.UnitDefinition;
import game.entity.HomingUnit;
import game.entity.Spawner;
import game.entity.Hovercraft;
import game.entity.HomingMissile2;
import game.entity.SpriteEffect;
import game.entity.Unit2;
import game.entity.Vehicle3;
import game.entity.ShotPattern;
import game.entity.FixedSprite;
import game.entity.GameWorld2;
import game.entity.SpawnData;

public final class GameScreen extends GameApp {
    public static GameScreen instance;
    public static boolean compactInput;
    /**
     * Play time in whole units: saveGame adds (sdkLevel - lastSdkLevel) / 720 to it, and it is
     * written as the first int of a version 5 or later save.
     */
    public int elapsedUnits;
    /**
     * Baseline sdkLevel for the next elapsed-time calculation. It is reset on load and on every
     * save, so only the time since then is counted and the remainder of the division by 720 is
     * dropped.
     */
    public int lastSdkLevel;
    /**
     * Set by initGame. Once true, the loader returns true at once, and onPause's session and
     * snapshot work is allowed to run.
     */
    public boolean loaded;
    /**
     * Index of the next loading step, 0 to 7; 8 means loading has finished and initGame has run.
     */
    public int loadStep;
    /**
     * Created in initGame. Its data array and stream are reused by saveGame, uploadSnapshot and
     * handleEvent, so these must not run before initGame.
     */
    public SaveBuffer saveBuffer;
    /**
     * Per-run seed, the app-name hash XOR the start time, written into uploaded snapshots.
     * handleEvent skips any snapshot carrying the same seed, so data written by this run is not
     * merged back into it.
     */
    public long saveSeed;
    public static boolean shieldDevice;
    /**
     * Settings below are written by saveGame in a fixed order and read back by readSaveData;
     * initGame sets their defaults before the save is read.
     */
    public static int effectVolume;
    /**
     * Default is 1 when StyleSheet.musicEnabled is false and 0 when it is true, from 1 ^
     * (musicEnabled ? 1 : 0).
     */
    public static int progressB;
    public static int progressA;
    public static int touchSensitivity = 50;
    public static int musicVolume;
    /**
     * Shared key-XORed word table. NodeGraph takes its slots from it in initGame, and
     * onActivityChanged swaps its key on every activity change while keeping checksum ^ key equal
     * to the XOR of the plain values.
     */
    public static final Scrambler scrambler = new Scrambler();
    /**
     * Input bitmask toggled by onInput and saved as an int. initGame sets it to -65, which is
     * every bit except 64. Bit 8 must be set before any cloud snapshot traffic happens.
     */
    public static int flags;
    public static final LongMap longMap = new LongMap(150);
    /**
     * extraA, extraB and extraC are only present in version 6 saves; they are written as an int, a
     * byte and a short.
     */
    public static int extraA;
    public static int extraB;
    public static int extraC;

    /**
     * Listens to two sources. From the settings dispatcher, code 5 carries a SnapshotResult and
     * codes 4 and 5 both end the exchange by unregistering; any other code leaves the listener
     * registered. From a SoundManager, code 1 closes the pack that holds the first sound file, id
     * 3072.
     */
    @Override
    public final void handleEvent(int arg0, Object arg1, Object arg2) {
        if (arg1 == Platform.getSettings()) {
            EventDispatcher dispatcher = Platform.getSettings();
            if (arg0 == 5) {
                // A snapshot is merged only when its data parses, its status code is 1 and its
                // seed differs from saveSeed. Any exception from malformed data is swallowed, so
                // the listener is still removed below.
                SnapshotResult result = (SnapshotResult) arg2;
                int num = result.statusCode;
                byte[] data = result.data;
                if (data != null) {
                    ByteStream stream = this.saveBuffer.parse(data);
                    if (stream != null) {
                        try {
                            // The layout mirrors uploadSnapshot: a version byte, the writer's
                            // seed, then the game block, which loadSaveData consumes with the
                            // version.
                            int version = stream.readByte() & 255;
                            long seed = stream.readKey();
                            if (seed != this.saveSeed && num == 1) {
                                GameActivity.instance.loadSaveData(stream, version);
                            }
                        } catch (Exception ignored) { }
                    }
                }
            } else if (arg0 != 4) {
                // Codes other than 4 and 5 return early so the listener stays registered for the
                // final result.
                return;
            }

            dispatcher.removeListener(this);
            return;
        }
        // Only code 1 from a SoundManager is handled. Other events from other senders are ignored.
        if (arg1 instanceof SoundManager && arg0 == 1) {
            Assets.closePack(Assets.getFileById(3072));
        }
    }

    /**
     * Staged loader. Each call performs one step and increments loadStep, and the caller must keep
     * calling until it returns true. The return value is false while loadStep is 0 to 7 after the
     * step, and true once step 7 has run or initGame has set loaded.
     */
    @Override
    public final boolean onBackPressed() {
        boolean done = true;
        if (this.loaded) {
            return true;
        }
        switch (this.loadStep) {
            case 0: {
                // String groups. Each group length is an unsigned byte, packed as length << 16 |
                // first index. For example, lengths 3 and 2 give offsets 3 << 16 | 0 and 2 << 16 |
                // 3, with a total of 5 strings.
                ByteReader data = Platform.openAsset(Assets.getFileById(4100));
                int count = data.readShort();
                int[] offsets = new int[count];
                int total = 0;

                for (int i = 0; i < count; ++i) {
                    int len = data.readUnsignedByte();
                    offsets[i] = len << 16 | total;
                    total += len;
                }

                // All strings are read into one flat array in group order, so a group's packed
                // start indexes straight into it.
                String[] strings = new String[total];

                for (int i = 0; i < total; ++i) {
                    strings[i] = data.readAsciiString();
                }

                StringTable.stringOffsets = offsets;
                StringTable.stringCache = strings;
                // One bit per string, rounded up to whole ints: 33 strings need 2 ints, and 0
                // strings give an empty array.
                StringTable.loadedFlags = new int[(total + 31) / 32];
                ByteReader atlasData = Platform.openAsset(Assets.getFileById(4096));
                int atlasCount = atlasData.readShort();
                Atlas.atlases = new Atlas[atlasCount];
                // Bytes between the atlas count and the first atlas record, atlasCount * 2 + 2 of
                // them, are stepped over without being read.
                atlasData.skip(atlasCount * 2 + 2);

                for (int a = 0; a < atlasCount; ++a) {
                    Atlas atlas = new Atlas();
                    atlas.name = atlasData.readAsciiString();
                    atlas.cellCount = atlasData.readShort();
                    // The stored count is doubled to get the length of the cellRects array in
                    // shorts.
                    int arrayLen = atlasData.readShort() * 2;
                    atlas.cellRects = new short[arrayLen];
                    atlasData.readShorts(atlas.cellRects, 0, arrayLen);
                    // When bit 2 of MathUtil.mathFlags is clear, every rect value passes through
                    // decodeShort. When it is set, the raw shorts are kept.
                    if ((MathUtil.mathFlags & 2) == 0) {
                        for (int i = 0; i < atlas.cellRects.length; ++i) {
                            atlas.cellRects[i] = (short) MathUtil.decodeShort(atlas.cellRects[i]);
                        }
                    }
                    int cellCount2 = atlasData.readShort();
                    atlas.cellIndex = new short[cellCount2];
                    atlas.cellBounds = new short[cellCount2 * 4];
                    int maxIdx = 0;
                    // Each cell record is an index short followed by four bound shorts, placed at
                    // i * 4. The largest index seen sizes the quads array.
                    for (int i = 0; i < cellCount2; ++i) {
                        int idx = atlasData.readShort();
                        atlasData.readShorts(atlas.cellBounds, i * 4, 4);
                        atlas.cellIndex[i] = (short) idx;
                        maxIdx = Math.max(maxIdx, idx);
                    }

                    // Sized to the largest cell index plus one, so any stored cellIndex is a valid
                    // slot in quads.
                    atlas.quads = new SpriteQuad[maxIdx + 1];
                    atlas.loadState = 0;
                    Atlas.atlases[a] = atlas;
                }

                // Font setup. The "font" atlas is uploaded only if Atlas.load finds it. One
                // TextMeasurer per listed type id is created through getScene.
                AssetFile fontFile = Assets.getFileById(4098);
                Atlas fontAtlas = Atlas.load("font");
                TextMeasurer.defaultFont = fontAtlas;
                if (fontAtlas != null) {
                    fontAtlas.upload();
                }

                ByteReader fontData = Platform.openAsset(fontFile);
                int measurerCount = fontData.readShort();
                TextMeasurer.registry = new TextMeasurer[measurerCount];
                GameApp scene = GameApp.current;

                for (int i = 0; i < measurerCount; ++i) {
                    int id = fontData.readShort();
                    // Each object is created from its id before any of them reads data, so every
                    // registry entry exists before the readFrom pass.
                    TextMeasurer.registry[i] = (TextMeasurer) scene.getScene(id);
                }

                // The bit cursor and bit array must be set before readFrom, because the measurers
                // read packed fields through this reader.
                fontData.bitIndex = 0;
                fontData.bits = fontData.readIntArray();

                for (int i = 0; i < measurerCount; ++i) {
                    PoolNode node = TextMeasurer.registry[i];
                    node.readFrom(fontData);
                }

                // Drops the reader's buffer once every measurer has read its data.
                fontData.data = null;
                ++this.loadStep;
                done = true;
                break;
            }
            case 1: {
                int spriteCount = SpriteQuad.quadCount;
                (SpriteQuad.spritePool = Atlas.load("image")).upload();
                Atlas atlas = SpriteQuad.spritePool;
                int cellLen = atlas.cellIndex.length;

                for (int i = 0; i < cellLen; ++i) {
                    atlas.buildCell(i);
                }

                ++this.loadStep;
                done = true;
                break;
            }
            // Sprite meshes. The header gives sizes for four shared pools: 2 shorts per vertex, 3
            // per triangle, 2 per edge and 1 per extra value. Every mesh's data lies in these
            // arrays at running cursor offsets.
            case 2: {
                AssetFile meshFile = Assets.getFileById(4114);
                MeshData.atlas = Atlas.load("spritemesh");
                ByteReader meshData = Platform.openAsset(meshFile);
                int meshCount = meshData.readUnsignedShort();
                // Skips meshCount shorts that follow the count without reading them.
                meshData.skip(meshCount * 2);
                meshData.bitIndex = 0;
                meshData.bits = meshData.readIntArray();
                int vertDataLen = meshData.readInt();
                int indexDataLen = meshData.readInt();
                int stripDataLen = meshData.readInt();
                int boneDataLen = meshData.readInt();
                MeshData[] meshes = MeshData.meshes = new MeshData[meshCount];
                MeshData.posData = new short[vertDataLen * 2];
                MeshData.triData = new short[indexDataLen * 3];
                MeshData.edgeData = new short[stripDataLen * 2];
                MeshData.extraData = new short[boneDataLen * 1];

                for (int i = 0; i < meshCount; ++i) {
                    MeshData mesh = new MeshData();
                    meshes[i] = mesh;
                    short[] posData = MeshData.posData;
                    short[] triData = MeshData.triData;
                    short[] edgeData = MeshData.edgeData;
                    short[] extraData = MeshData.extraData;
                    mesh.id = (short) meshData.readUnsignedShort();
                    mesh.originX = (short) meshData.readShort();
                    mesh.originY = (short) meshData.readShort();
                    // Reads a 3-bit flag field; shifting left and then right by one leaves a value
                    // this small unchanged. Bit value 2 turns on the optional edge block below.
                    int meshFlags = meshData.readBits(3) << 1 >> 1;
                    // Offsets come from the running cursors, so each mesh's data follows the
                    // previous mesh in the shared arrays. The loop depends on the meshes being
                    // read in order.
                    int vertexOffset = mesh.vertexOffset = MeshData.posCursor;
                    mesh.triOffset = MeshData.triCursor;
                    // The count is in shorts, so 10 values make 5 vertices and the vertex cursor
                    // moves by 5.
                    int posCount = meshData.readCount();
                    meshData.readShorts(posData, vertexOffset * 2, posCount);
                    mesh.vertexCount = (short) (posCount / 2);
                    int triStart = mesh.triOffset * 3;
                    int triCount = meshData.readCount();
                    meshData.readShorts(triData, triStart, triCount);
                    // The triangle count is the index count divided by 3, so 12 indices make 4
                    // triangles.
                    short tris = mesh.triCount = (short) (triCount / 3);
                    MeshData.posCursor += mesh.vertexCount;
                    MeshData.triCursor += tris;
                    // Optional edge data. edgeOffset keeps the extra-pool start in its low 24 bits
                    // and the extra count in its top byte: a start of 100 with 3 extras gives (3
                    // << 24) | 100.
                    if ((meshFlags >> 1 & 1) != 0) {
                        int edgeCursor = MeshData.edgeCursor;
                        mesh.edgeOffset = MeshData.extraCursor;
                        int edgeCount = meshData.readCount();
                        meshData.readShorts(edgeData, edgeCursor * 2, edgeCount);
                        short edges = (short) (edgeCount / 2);
                        int extraOffset = mesh.edgeOffset;
                        int extraCount = meshData.readCount();
                        meshData.readShorts(extraData, extraOffset, extraCount);
                        short extras = (short) extraCount;
                        mesh.edgeOffset |= extras << 24;
                        MeshData.edgeCursor += edges;
                        MeshData.extraCursor += extras;
                    }

                    // The bounding box is taken relative to the mesh origin. A mesh with no
                    // vertices ends up with minX and minY of -1 and maxX and maxY of 0, because of
                    // the short casts of the start values.
                    short vertexCount = mesh.vertexCount;
                    int base = mesh.vertexOffset * 2;
                    int maxX = Integer.MIN_VALUE;
                    int minX = Integer.MAX_VALUE;
                    int minY = Integer.MAX_VALUE;
                    int maxY = Integer.MIN_VALUE;

                    for (int j = 0; j < vertexCount; ++j) {
                        int at = j * 2 + base;
                        int x = posData[at + 0] - mesh.originX;
                        int y = posData[at + 1] - mesh.originY;
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }

                    mesh.minX = (short) minX;
                    mesh.minY = (short) minY;
                    mesh.maxX = (short) maxX;
                    mesh.maxY = (short) maxY;
                }

                // The pools are expanded into GPU-ready geometry. Each mesh is emitted with the
                // identity transform at the running cursors.
                meshData.data = null;
                int vertexTotal = MeshData.posData.length / 2;
                int triTotal = MeshData.triData.length;
                GeometryData vertexGeometry = new GeometryData();
                vertexGeometry.allocate(vertexTotal, 8338);
                GeometryData indexGeometry = new GeometryData();
                indexGeometry.allocate(triTotal, 0);
                int vertexCursor = 0;
                int triangleCursor = 0;

                for (int i = 0; i < MeshData.meshes.length; ++i) {
                    // emit packs what it wrote: vertices in the low 16 bits and triangles from bit
                    // 16 up. For example, (4 << 16) | 6 adds 6 vertices and 4 triangles.
                    int emitted = MeshData.meshes[i].emit(Affine2.IDENTITY, -1, vertexGeometry, vertexCursor, indexGeometry, triangleCursor);
                    vertexCursor += emitted & 65535;
                    triangleCursor += emitted >> 16;
                }

                // The buffer stored in MeshData.indexBuffer gets the emitted vertex geometry,
                // vertexCursor entries in format 8338. MeshData.vertexBuffer gets the triangle
                // indices, triangleCursor * 3 entries. Each CPU copy is released right after its
                // upload.
                MeshData.indexBuffer = GlRenderer.createBuffer(vertexCursor, 8338, false);
                MeshData.indexBuffer.uploadRegion(vertexGeometry, 0, 0, vertexCursor);
                vertexGeometry.release();
                MeshData.vertexBuffer = GlRenderer.createBuffer(triTotal, 0, false);
                MeshData.vertexBuffer.uploadRegion(indexGeometry, 0, 0, triangleCursor * 3);
                indexGeometry.release();
                MeshData.atlas.upload();
                ++this.loadStep;
                done = true;
                break;
            }
            // Figure parts. The header ints that are read but not kept only advance the reader.
            // The counts that are kept size the shared tables: 2 ints per figure cell in boneData,
            // 7 per shape in instanceBuffer and 9 per type in indexTable.
            case 3: {
                Box temp = MeshBuilder.boxA;
                AssetFile figureFile = Assets.getFileById(4097);
                if (ModelCache.instance == null) {
                    ModelCache.instance = new ModelCache();
                }

                MeshBuilder.atlas = Atlas.load("figure");
                ByteReader data2 = Platform.openAsset(figureFile);
                data2.skip(data2.readUnsignedShort() * 2);
                data2.bitIndex = 0;
                data2.bits = data2.readIntArray();
                data2.readInt();
                int typeCount = data2.readInt();
                data2.readInt();
                int shapeCount = data2.readInt();
                data2.readInt();
                MeshBuilder.rowsPerSlice = data2.readShort();
                MeshBuilder.keyCount = data2.readShort();
                data2.readInt();
                data2.readInt();
                data2.readInt();
                MeshBuilder.boneData = new int[MeshBuilder.atlas.cellIndex.length * 2];
                MeshBuilder.instanceBuffer = new int[shapeCount * 7];
                MeshBuilder.indexTable = new int[typeCount * 9];
                MeshBuilder.keyTimes = data2.readShortArray();
                MeshBuilder.curveValues = data2.readFixedFloatArray();
                MeshBuilder.curveOffsets = data2.readShortArray();
                MeshBuilder.curveIndices = data2.readShortArray();
                int runCount = data2.readCount();
                int[] indexTable = MeshBuilder.indexTable;
                int slot = 0;
                int total = 0;

                // Run table. A non-negative byte v writes v << 24 | running total into word 8 of
                // the current slot. For example, bytes 2, -127, 3 give slot 0 = 2 << 24 | 0, skip
                // slots 1 and 2, and give slot 3 = 3 << 24 | 2. Word 8 is never touched by the
                // part loop below, which fills words 0 to 7.
                for (int j = 0; j < runCount; ++j) {
                    int v = data2.readByte();
                    if (v < 0) {
                        // negative bytes skip a run of empty slots
                        slot = (v & 127) + 1 + slot;
                    } else {
                        indexTable[slot * 9 + 8] = v << 24 | total;
                        ++slot;
                        total += v;
                    }
                }

                MeshBuilder.frameRanges = data2.readShortArray();
                MeshBuilder.scratch = data2.readIntArray();
                MeshBuilder.meshPoints = data2.readShortArray();
                int boneEntries = data2.readShort();
                int[] boneData = MeshBuilder.boneData;

                // Sparse writes to the odd words of boneData. The top byte of these values is read
                // later as an entry's bone-weight count.
                for (int j = 0; j < boneEntries; ++j) {
                    boneData[data2.readUnsignedShort() * 2 + 1] = data2.readInt();
                }

                // Group and range size tables are read as size << 16 | start, the same packing as
                // the string offsets, which moves the reader to the key entries that follow.
                int groupCount = data2.readUnsignedShort();
                int[] groupOffsets = new int[groupCount];
                int groupTotal = 0;

                for (int j = 0; j < groupCount; ++j) {
                    int size = data2.readUnsignedShort();
                    groupOffsets[j] = size << 16 | groupTotal;
                    groupTotal += size;
                }

                int rangeCount = data2.readUnsignedShort();
                int[] rangeOffsets = new int[rangeCount];
                int rangeTotal = 0;

                for (int j = 0; j < rangeCount; ++j) {
                    int size = data2.readUnsignedShort();
                    rangeOffsets[j] = size << 16 | rangeTotal;
                    rangeTotal += size;
                }

                int keyEntries = data2.readUnsignedShort();

                // Key entries fill the even words of boneData, the other half of each cell's pair.
                for (int j = 0; j < keyEntries; ++j) {
                    int index = data2.readUnsignedShort();
                    int v = data2.readInt();
                    MeshBuilder.boneData[index * 2 + 0] = v;
                }

                int partCount = data2.readUnsignedShort();
                MeshBuilder[] parts = new MeshBuilder[partCount];

                // Parts take their deform data and table offset from consecutive pairs in
                // MeshBuilder.scratch. Their strip and index starts are the running counters as
                // they stand before this part advances them.
                for (int j = 0; j < partCount; ++j) {
                    MeshBuilder part = new MeshBuilder();
                    part.id = (short) j;
                    parts[j] = part;
                    int[] scratch = MeshBuilder.scratch;
                    int at = j * 2;
                    part.deformData = scratch[at + 0];
                    part.tableOffset = scratch[at + 1];
                    part.minCol = (short) data2.readUnsignedShort();
                    part.widthHint = (short) data2.readUnsignedShort();
                    part.heightHint = (short) data2.readUnsignedShort();
                    part.stripData = MeshBuilder.dirtyFlag;
                    part.indexOffset = MeshBuilder.pendingCount;
                    int vertexCount = data2.readUnsignedShort();
                    int entryCount = data2.readUnsignedShort();
                    int[] bones = MeshBuilder.boneData;
                    int[] table = MeshBuilder.indexTable;
                    int entryOffset = part.indexOffset;
                    int blendCount = 0;
                    int weightedCount = 0;
                    int weightTotal = 0;
                    int extraCount = 0;

                    // Each entry starts with a 9-bit presence mask, and each set bit means one
                    // optional field follows in mask-bit order. Absent fields default to
                    // pieceIndex -1, flags 0, color1 -1, scales 65536 and offsets and rotation 0.
                    // For example, opt 5 reads only pieceIndex and color1.
                    for (int k = 0; k < entryCount; ++k) {
                        int opt = data2.readBits(9);
                        int pieceIndex = (opt & 1) != 0 ? data2.readUnsignedByte() : -1;
                        int flags2 = (opt & 2) != 0 ? data2.readUnsignedByte() : 0;
                        int uv0 = data2.readUnsignedShort();
                        int uv1 = data2.readShort();
                        int color0 = data2.readShort();
                        int color1 = (opt & 4) != 0 ? data2.readInt() : -1;
                        int flags1 = (opt & 8) != 0 ? data2.readByte() : 0;
                        int scale1 = 65536;
                        int scale0 = (opt & 16) != 0 ? data2.readInt() : 65536;
                        if ((opt & 32) != 0) {
                            scale1 = data2.readInt();
                        }

                        int offset0 = (opt & 64) != 0 ? data2.readInt() : 0;
                        int offset1 = (opt & 128) != 0 ? data2.readInt() : 0;
                        int rotation = (opt & 256) != 0 ? data2.readInt() : 0;
                        // Counts entries whose flags2 has bit value 2 (extras) and bit value 128
                        // (blend). These totals set the part's skipCount and attach count below.
                        extraCount += flags2 >> 1 & 1;
                        blendCount += flags2 >> 7 & 1;
                        // Only entries without flag 16 are checked. The weight count is the top
                        // byte of boneData[uv0 * 2 + 1]. Subtracting 1 from the 0/1 result gives 0
                        // or -1, so & 16 adds the flag only when the count is zero.
                        if ((flags2 & 16) == 0) {
                            int boneWeights = bones[uv0 * 2 + 1] >> 24 & 255;
                            int weighted = boneWeights > 0 ? 1 : 0;
                            weightedCount += weighted;
                            weightTotal += boneWeights;
                            // entries without bone weights get flag 16
                            weighted--;
                            flags2 |= weighted & 16;
                        }

                        // Word 0 packs pieceIndex, flags2 and uv0; with no piece, the -1 fills the
                        // top byte. Word 1 packs flags1 at bit 24 with uv1 and color0 as 12-bit
                        // fields. offset1 goes to word 7 and rotation to word 6, and each entry
                        // advances 9 words.
                        table[entryOffset + 0] = pieceIndex << 24 | flags2 << 16 | uv0;
                        table[entryOffset + 1] = (uv1 & 4095) << 12 | flags1 << 24 | color0 & 4095;
                        table[entryOffset + 2] = color1;
                        table[entryOffset + 3] = scale0;
                        table[entryOffset + 4] = scale1;
                        table[entryOffset + 5] = offset0;
                        table[entryOffset + 7] = offset1;
                        table[entryOffset + 6] = rotation;
                        entryOffset += 9;
                    }

                    // Each packed field holds a count in its top byte and the running global start
                    // in its low bits. Worked example: weightedCount 2, multiplier 3 (the top byte
                    // of tableOffset) and a current key count of 10 move shapeTransformCount to 2
                    // * 3 + 10 = 16.
                    part.gridSize = (short) vertexCount;
                    part.colCount = (short) entryCount;
                    part.skipCount = (short) blendCount;
                    int multiplier = part.tableOffset >> 24 & 255;
                    int boneTotal = MeshBuilder.boneTotal;
                    part.shapeData = weightedCount << 24 | boneTotal;
                    int keyCount = MeshBuilder.shapeTransformCount;
                    part.shapeTransformData = weightTotal << 24 | keyCount;
                    int frameCount = MeshBuilder.attachTransformCount;
                    part.attachData = extraCount << 24 | frameCount;
                    // The running totals advance by 7 words per part vertex and 9 words per entry,
                    // matching the strides of instanceBuffer and indexTable.
                    MeshBuilder.dirtyFlag = vertexCount * 7 + MeshBuilder.dirtyFlag;
                    MeshBuilder.pendingCount = entryCount * 9 + MeshBuilder.pendingCount;
                    MeshBuilder.boneTotal = boneTotal + weightedCount;
                    MeshBuilder.shapeTransformCount = weightedCount * multiplier + keyCount;
                    MeshBuilder.attachTransformCount = multiplier * extraCount + frameCount;
                }

                // Parts are published before buildGeometry, which works from the tables filled
                // above.
                MeshBuilder.parts = parts;
                data2.data = null;
                MeshBuilder.buildGeometry();
                ++this.loadStep;
                done = true;
                break;
            }
            // Loads the figure atlas if step 3 left it null, then uploads it. This step does not
            // change the return value.
            case 4:
                if (MeshBuilder.atlas == null) {
                    MeshBuilder.atlas = Atlas.load("figure");
                }

                MeshBuilder.atlas.upload();
                ++this.loadStep;
                break;
            // Particles. The header layout and the run table decode the same way as in the figure
            // step, with the packed starts kept in tempInts only while the batches read their
            // data.
            case 5: {
                AssetFile particleFile = Assets.getFileById(4112);
                MathUtil.viewport = new ParticleTransform();
                ParticleEmitter.sharedTexture = Atlas.load("particles");
                ByteReader particleData = Platform.openAsset(particleFile);
                particleData.skip(particleData.readUnsignedShort() * 2);
                particleData.bitIndex = 0;
                particleData.bits = particleData.readIntArray();
                particleData.readShort();
                int emitterCount = particleData.readShort();
                ParticleEmitter.curveKeys = particleData.readShortArray();
                ParticleEmitter.curveValues = particleData.readFixedFloatArray();
                ParticleEmitter.segmentData = particleData.readShortArray();
                ParticleEmitter.segmentOffsets = particleData.readShortArray();
                ParticleEmitter.tempInts = new int[emitterCount];
                int runCount = particleData.readCount();
                int[] tempInts = ParticleEmitter.tempInts;
                int total = 0;
                int slot = 0;

                for (int i = 0; i < runCount; ++i) {
                    int v = particleData.readByte();
                    if (v < 0) {
                        // negative bytes skip a run of empty slots
                        slot = (v & 127) + 1 + slot;
                    } else {
                        tempInts[slot] = v << 24 | total;
                        ++slot;
                        total += v;
                    }
                }

                // Group sizes are read only to move the reader to the batch records.
                int groupCount = particleData.readShort();
                int[] groupOffsets = new int[groupCount];
                int groupTotal = 0;

                for (int i = 0; i < groupCount; ++i) {
                    int size = particleData.readUnsignedShort();
                    groupOffsets[i] = size << 16 | groupTotal;
                    groupTotal += size;
                }

                int batchCount = particleData.readUnsignedShort();
                MathUtil.batches = new SpriteBatch[batchCount];

                // Batches are numbered by their position and read their own data from the same
                // reader, which may use tempInts while it is still set.
                for (int i = 0; i < batchCount; ++i) {
                    SpriteBatch batch = new SpriteBatch();
                    MathUtil.batches[i] = batch;
                    batch.layer = (short) i;
                    batch.readFrom(particleData);
                }

                ParticleEmitter.tempInts = null;
                // An optional trailing section is read only when bytes remain. After one byte is
                // skipped, each record stores a value in remapTable and points its batch's
                // cachedIndex at it; a batch listed twice keeps its last index.
                if (particleData.end - particleData.pos != 0) {
                    particleData.readByte();
                    int sparkCount = particleData.readUnsignedShort();
                    MathUtil.remapTable = new int[sparkCount * 1];
                    int cursor = 0;

                    for (int i = 0; i < sparkCount; ++i) {
                        int batchIndex = particleData.readUnsignedShort();
                        int value = particleData.readUnsignedShort();
                        SpriteBatch batch = MathUtil.batches[batchIndex];
                        MathUtil.remapTable[cursor + 0] = value;
                        batch.cachedIndex = cursor;
                        cursor++;
                    }

                    if (frameCount < 250) {
                        MathUtil.remapEnabled = 1;
                    }
                }

                // The particle texture is uploaded every time this step runs, while the shared
                // ParticleLayer is created only once.
                ParticleEmitter.sharedTexture.upload();
                if (ParticleLayer.instance == null) {
                    ParticleLayer.instance = new ParticleLayer();
                }

                ++this.loadStep;
                break;
            }
            // Pooled objects. All objects are created from their type ids first, then each reads
            // its data with the full object array and a resolver attached to the reader, so one
            // object can refer to another by index. The links are cleared afterwards so the reader
            // holds no references.
            case 6: {
                AssetFile poolFile = Assets.getFileById(4099);
                ResourceLoader loader = new ResourceLoader(1);
                ByteReader data = Platform.openAsset(poolFile);
                int objectCount = data.readUnsignedShort();
                PoolNode[] objects = new PoolNode[objectCount];

                for (int i = 0; i < objectCount; ++i) {
                    int typeId = data.readShort();
                    objects[i] = GameApp.current.getScene(typeId);
                }

                data.bitIndex = 0;
                data.bits = data.readIntArray();
                data.objects = objects;
                data.resolver = loader;

                for (int i = 0; i < objectCount; ++i) {
                    objects[i].readFrom(data);
                }

                data.objects = null;
                data.resolver = null;
                data.bits = null;
                PoolNode.pool = objects;
                data.data = null;
                // The pack opened for the atlas step is closed now that its data has been
                // consumed.
                Assets.closePack(Assets.getFileById(4096));

                // Creates 969 sounds from file ids 3072 to 4040. Slot i holds file id i + 3072,
                // which is why each sound's slot is found with soundId - 3072 below.
                for (int i = 0; i < 969; ++i) {
                    AssetFile soundFile = Assets.getFileById(i + 3072);
                    SoundSlot.soundSources[i] = SoundSystem.createSound(1, soundFile);
                }

                SoundSource[] sources = SoundSlot.soundSources;

                // Walks the registry through previous links. Each entry packs a slot count in its
                // top byte and a start in its low 16 bits: (2 << 24) | 10 binds slots 10 and 11.
                for (SoundEffect ref = SoundEffect.registry; ref != null; ref = ref.previous) {
                    int packed = ref.packed;
                    int count = packed >> 24;
                    int start = packed & 65535;

                    for (int i = 0; i < count; ++i) {
                        SoundSlot soundSlot = SoundEffect.slots[start + i];
                        soundSlot.source = sources[soundSlot.soundId - 3072];
                    }
                }

                // Clearing the registry makes this binding pass run only once, before the sound
                // manager is told that preloading is complete.
                SoundEffect.registry = null;
                SoundManager.onPreloadComplete(this);
                ++this.loadStep;
                break;
            }
            // Styles. Platform flags 5 or 12 turn on both the wide layout and touch. A width of at
            // least 2200 enables sfx. A hint font that is not a WordLayout enables ads.
            case 7: {
                app.data.GameApp.fontNormal = FontIndex.lookupByCode(1);
                app.data.GameApp.fontMenu = FontIndex.lookupByCode(2);
                app.data.GameApp.fontOverlay = FontIndex.lookupByCode(3);
                app.data.GameApp.fontHint = FontIndex.lookupByCode(4);
                app.data.GameApp.fontLabel = FontIndex.lookupByCode(3);
                app.data.GameApp.fontCaption = FontIndex.lookupByCode(5);
                FontIndex.lookupByCode(6);
                StyleSheet.font = FontIndex.lookupByCode(7);
                StyleSheet.altFont = FontIndex.lookupByCode(8);
                boolean flag12 = Platform.isFlagSet(12);
                boolean flag5 = Platform.isFlagSet(5);
                StyleSheet.wideLayout = flag5 || flag12;
                boolean touch = flag5 || flag12;
                StyleSheet.touchEnabled = touch;
                boolean wide = width >= 2200;
                StyleSheet.sfxEnabled = wide;
                StyleSheet.adsEnabled = !(app.data.GameApp.fontHint instanceof app.widget.WordLayout);
                // touchEnabled is narrowed to touch-capable screens that are wide or taller than
                // 1150. For example, a 1920x1200 touch screen qualifies and swaps the body, hint
                // and label fonts to altFont.
                boolean large = StyleSheet.touchEnabled = touch & (wide || height > 1150);
                TextMeasurer bodyFont = app.data.GameApp.fontOverlay;
                if (large) {
                    bodyFont = StyleSheet.altFont;
                    app.data.GameApp.fontHint = bodyFont;
                    app.data.GameApp.fontLabel = bodyFont;
                }

                int w = screenWidth;
                int h = screenHeight;
                // Compares the pixel diagonal divided by density with 6.95. A 1280x720 screen at
                // density 320 gives about 4.59, so music is enabled.
                StyleSheet.musicEnabled = (float) Math.sqrt(h * h + w * w) / density < 6.95F;
                TextMeasurer hintFont = app.data.GameApp.fontHint;
                // Whether the hint font ended up as altFont, as in the large case. initGame uses
                // this to choose the info screen width.
                StyleSheet.themeMatches = hintFont == StyleSheet.altFont;
                app.data.GameApp.buttonHeight = -4525596;
                app.data.GameApp.gapX = 1118481;
                app.data.GameApp.pageOffset = StyleSheet.wideLayout ? 48 : 30;
                app.data.GameApp.rowHeight = 120;
                app.data.GameApp.textPadding = 10;
                app.data.GameApp.buttonStyle = -1;
                app.data.GameApp.accentColor = 40;
                app.data.GameApp.iconSize = 7;
                app.data.GameApp.layoutPercent = 20;
                app.data.GameApp.iconOffset = -44544;
                app.data.GameApp.cellHeight = -1;
                app.data.GameApp.cellWidth = -1118482;
                app.data.GameApp.colSpacing = -3355444;
                app.data.GameApp.backgroundColor = -26336;
                TextMeasurer titleFont = app.data.GameApp.fontTitle = app.data.GameApp.fontNormal;
                app.data.GameApp.fontBody = bodyFont;
                app.data.GameApp.fontSmall = StyleSheet.font;
                app.data.GameApp.buttonWidth = 65;
                app.data.GameApp.fontButton = titleFont;
                app.data.GameApp.fontHeader = hintFont;
                app.data.GameApp.fontNote = bodyFont;
                app.data.GameApp.fontIndex = -1;
                app.data.GameApp.rowSpacing = 1;
                app.data.GameApp.itemStyle = -1431655766;
                // Default layout margins are 60 and 70, widened to 90 and 150 for the wide layout.
                app.ui.LayoutParams layout = new app.ui.LayoutParams();
                StyleSheet.defaultLayout = layout;
                layout.marginLeft = 60;
                layout.marginRight = 70;
                layout.horizontalMode = 5;
                layout.verticalMode = 5;
                if (StyleSheet.wideLayout) {
                    layout.marginLeft = 90;
                    layout.marginRight = 150;
                }

                // Gamepad bits come from bits 16 to 19 of Platform.flags, and the lowest set bit
                // picks the pad: 0b0100 selects pad 2. Table B is used when that pad's axis value
                // has bit 8 or 16 set. configurationChanged repeats this choice.
                int gamepadBits = Platform.flags >> 16 & 15;
                int[] indices;
                if (gamepadBits != 0) {
                    int pad = Integer.numberOfTrailingZeros(gamepadBits);
                    if ((GamepadInput.axisValues[pad] & 24) != 0) {
                        indices = StyleSheet.layoutTableB;
                    } else {
                        indices = StyleSheet.layoutTableA;
                    }
                } else {
                    indices = StyleSheet.layoutTableA;
                }
                StyleSheet.cachedIndexes = indices;

                // initGame sets loaded, and the step count then reaches 8, so this call returns
                // true.
                this.initGame();
                ++this.loadStep;
                break;
            }
            default:
                break;
        }

        return this.loadStep <= 7 ? false : done;
    }

    @Override
    public final void onResume() {
        SoundEffect.play(0.0F, 1521);
    }

    /**
     * The activity is deactivated first in every case. Saving the session, checking for a cloud
     * snapshot and pausing the world happen only after loading, and only when the game is not
     * already paused.
     */
    @Override
    public final void onPause() {
        this.activity.setActive(false);
        if (!this.loaded) {
            return;
        }
        if (paused) {
            return;
        }

        this.restoreSession(GameActivity.instance, false);
        this.loadSnapshot();
        Activity current = this.activity;
        FadeActivity host = GameApp.platform;
        // When the current activity is the platform's fade host, the activity it leads to is the
        // one checked.
        Activity top = current == host ? host.target : current;
        GameWorld2 world = GameWorld2.instance;
        if (top == world) {
            int state = world.state;
            // Only a world in state 1 is moved to state 2. Its old state is kept in previousState,
            // pendingKey is cleared and the pause menu sound is started.
            if (state == 1) {
                world.pendingKey = -1;
                world.previousState = state;
                world.state = 2;
                world.setPaused(true, true, true);
                SoundManager.onPauseMenu();
            }
        }
    }

    /**
     * Sets or clears the bits of opt in the static flags. A call that would not change anything
     * returns without marking the game as started.
     */
    @Override
    public final void onInput(int opt, boolean pressed) {
        int current = flags;
        if (pressed == ((current & opt) != 0)) {
            return;
        }
        this.started = true;
        // Clears opt and then ORs it back only when pressed. For example, flags 0 with opt 8
        // pressed gives 8.
        flags = current & ~opt | (pressed ? opt : 0);
        // Bit 8 gates getSignInManager, so turning it on triggers a snapshot check straight away.
        if (opt == 8 && pressed) {
            this.loadSnapshot();
        }
    }

    /**
     * Returns the manager only when input bit 8 is set, the manager is connected and its flag 4 is
     * set; every other case returns null.
     */
    public final GamesSignInManager getSignInManager() {
        if ((flags & 8) == 0) {
            return null;
        } else {
            GamesSignInManager manager = Platform.getSettings();
            if (manager != null && manager.connected) {
                return manager.hasFlag(4) ? manager : null;
            } else {
                return null;
            }
        }
    }

    /**
     * Requests the cloud snapshot in slot "1", but only with an active or connecting network, an
     * available manager and a signed-in account. Errors raised while sending are logged rather
     * than thrown.
     */
    public final void loadSnapshot() {
        ConnectivityManager connectivity = Platform.connectivityManager;
        boolean online;
        NetworkInfo network;
        if (connectivity != null && (network = connectivity.getActiveNetworkInfo()) != null) {
            online = network.isConnectedOrConnecting();
        } else {
            online = false;
        }

        if (!online) {
            return;
        }

        GamesSignInManager manager = this.getSignInManager();
        if (manager == null) {
            return;
        }

        // Removing before adding keeps a single registration, so handleEvent receives the
        // manager's codes 4 and 5 once per exchange.
        manager.removeListener(this);
        manager.addListener(this);
        if (manager.isSignedInAccount()) {
            try {
                String slotName = String.valueOf(1);
                HttpClient client = manager.snapshotsClient;
                HttpRequest r = new HttpRequest();
                r.body = new GamesRequestCall(slotName, false);
                r.requestCode = 6671;
                HttpFuture future = client.submit(1, r.build());
                // The same callback type handles both success and failure of the request.
                future.addOnSuccessListener(new SnapshotLoadCallback(manager));
                future.addOnFailureListener(new SnapshotLoadCallback(manager));
            } catch (Exception e) {
                Platform.logError(e);
            }
        }
    }

    /**
     * Sets loaded first, then builds the scene graph and widgets only if sceneRoot is null, reads
     * the local save file, and applies volume settings. Defaults are assigned before reading, so
     * they remain when there is no save.
     */
    public final void initGame() {
        this.loaded = true;
        this.saveBuffer = new SaveBuffer();
        this.saveSeed = MathUtil.hashString(Platform.appName) ^ Platform.startTime;
        GameActivity game = GameActivity.instance;
        byte[] saved = null;
        if (game.sceneRoot == null) {
            NodeGraph graph = new NodeGraph();
            game.playerState = graph;
            // Each NodeGraph field takes the next slot index handed out by the shared scrambler.
            graph.keyIndex = (graph.bits = scrambler).next();
            graph.cachedHash = graph.bits.next();
            graph.cellSlot = graph.bits.next();
            graph.startIndex = graph.bits.next();
            graph.width = graph.bits.next();
            graph.mask = graph.bits.next();
            // Reserves 8 more scrambler words holding an encoded zero, key ^ 0. The checksum is
            // XORed with the zero plain value, which keeps the checksum-and-key invariant. offset
            // records where the block starts.
            Scrambler bits = graph.bits;
            int start = bits.length;
            bits.length = start + 8;
            for (int i = 0; i < 8; ++i) {
                bits.words[start + i] = bits.key ^ 0;
                bits.checksum ^= 0;
            }

            graph.offset = start;
            graph.kindCount = graph.bits.next();
            graph.height = graph.bits.next();
            graph.size = graph.bits.next();
            graph.epoch = graph.bits.next();
            graph.stride = graph.bits.next();
            graph.phase = graph.bits.next();
            graph.tag = graph.bits.next();
            graph.depth = graph.bits.next();
            graph.seed = graph.bits.next();
            graph.clearNodes();
            game.saveWriter.reset();
            game.loadBuffer.reset();
            (game.sceneRoot = new Container2()).touchState = new TouchState();
            (game.sceneManager = new DialogScreen()).setup(-108);
            game.sceneManager.addListener(game);
            game.mapScene = app.data.GameApp.instance.createView(game.sceneRoot, game, 0);
            ScorePanel menu = new ScorePanel();
            game.menuPanel = menu;
            menu.setEnabled(false);
            LayoutParams anchor = menu.anchor = LayoutParams.DEFAULT;
            menu.titleLabel = app.data.GameApp.fontHint.createRenderer();
            int[] indices = (menu.valueLabel = app.data.GameApp.fontHint.createRenderer()).styleIndices = IntTable.defaultIndices;
            Texture scrollTexture = GameUtils.loadTexture(1073);
            (menu.scrollBar = new TextEditBuffer()).chars = scrollTexture;
            TextMeasurer menuFont = app.data.GameApp.fontMenu;
            // Menu offset is the wider of string entries 54 and 57 measured in the menu font.
            menu.offset = Math.max(menuFont.measureString(StringTable.getString(54, 0)), menuFont.measureString(StringTable.getString(57, 0)));
            game.menuPanel.visible = false;
            InfoPanel info = new InfoPanel();
            game.infoPanel = info;
            info.setEnabled(false);
            info.anchor = anchor;
            TextMeasurer hintFont = app.data.GameApp.fontHint;
            info.primaryIcon = InfoPanel.createIcon(hintFont, 64);
            info.secondaryIcon = InfoPanel.createIcon(hintFont, 63);
            info.tertiaryIcon = InfoPanel.createIcon(hintFont, 62);
            // Each info row is 13 units taller than the primary icon's width.
            info.rowHeight = (int) info.primaryIcon.width + 13;
            // Six label slots are allocated, but only slots 1, 3 and 5 get renderers here.
            info.labels = new TextLabel[6];
            for (int i = 0; i < 3; ++i) {
                TextLabel label = hintFont.createRenderer();
                label.setIndex(-7483963);
                info.labels[i * 2 + 1] = label;
            }

            // Info screen width is 522 when the hint font is altFont and 458 otherwise, at a
            // height of 48.
            int screenWidthPx = StyleSheet.themeMatches ? 522 : 458;
            Texture screenTexture = GameUtils.loadTexture(1075);
            TextEditBuffer screen = new TextEditBuffer();
            info.screen = screen;
            screen.gapStart = -12559782;
            screen.chars = screenTexture;
            screen.setSize(screenWidthPx, 48);
            game.infoPanel.visible = false;
            Label hud = new Label();
            game.hud = hud;
            hud.eventType = 6;
            hud.addListener(game);
            game.hud.setEnabled(true);
            Label hudLabel = game.hud;
            TextMeasurer hudFont = app.data.GameApp.fontHint;
            // When the font changes, the cached text batch is dropped and the label is marked
            // stale, so it is laid out again with the new font.
            if (hudLabel.font != hudFont) {
                hudLabel.font = hudFont;
                hudLabel.textBatch = null;
                hudLabel.stale = true;
            }

            hudLabel.glyphAdvances = indices;
            hudLabel.alignment = 16;
            GameUtils.setClip(hudLabel, 0, 3, app.data.GameApp.pageOffset, 0, 0, 0);
            PathWalker walker = new PathWalker();
            game.pathWalker = walker;
            // The path walker is scaled to half the screen width and height.
            walker.scaleX = width / 2;
            walker.scaleY = height / 2;
            walker.y = -1;
            walker.paint.setFrameTiming(714, 0);
            // Menu, info and level widgets are created with ids 2, 3 and 1 and titles from the
            // string table. Their clips are offset by pageOffset from the styles step.
            ProductCell menuScene = game.menuScene = GameUtils.createWidget(game, 2, StringTable.getString(54, 0), null);
            int menuOffset = app.data.GameApp.pageOffset;
            GameUtils.setClip(menuScene, 1, 4, 40, 80, menuOffset, menuOffset + 0);
            GameUtils.attachSprite(4, game.menuScene, 2);
            ProductCell infoScene = game.infoScene = GameUtils.createWidget(game, 3, StringTable.getString(58, 0), null);
            int infoOffset = app.data.GameApp.pageOffset;
            GameUtils.setClip(infoScene, 2, 4, 40, infoOffset + 0, infoOffset, 80);
            GameUtils.attachSprite(2, game.infoScene, 2);
            ProductLabel overlay = new ProductLabel(1);
            game.overlayScene = overlay;
            // Clearing and then ORing bit 2 leaves it set whatever it was before.
            overlay.flags = overlay.flags & ~2 | 2;
            String overlayText = StringTable.getString(53, 0);
            overlay.slot = 10;
            overlay.alignment = 20;
            // A renderer is created only when the overlay has no target yet. Its text is then set
            // from string entry 53 with a limit of 128.
            if ((TextLabel) overlay.target == null) {
                overlay.target = app.data.GameApp.fontHint.createRenderer();
            }

            ((TextLabel) overlay.target).setIndex(-1431655766);
            ((TextLabel) overlay.target).setText(128, overlayText);
            GameUtils.setClip(game.overlayScene, 0, 4, 0, 0, 210, 0);
            ProductCell levelScene = game.levelScene = GameUtils.createWidget(game, 1, StringTable.getString(51, 0), null);
            int levelOffset = app.data.GameApp.pageOffset;
            GameUtils.setClip(levelScene, 2, 3, levelOffset, levelOffset + 0, 40, 80);
            GameUtils.attachSprite(5, game.levelScene, 4);
            game.gameState = 0;
            GameWorld2.getInstance();
        }

        // Default settings. If the save file is missing, unreadable or fails to parse, these
        // values stay and progress is reset.
        this.elapsedUnits = 0;
        this.lastSdkLevel = sdkLevel;
        flags = -65;
        musicVolume = 60;
        effectVolume = 80;
        progressA = 0;
        progressB = 1 ^ (StyleSheet.musicEnabled ? 1 : 0);
        touchSensitivity = 50;
        SaveBuffer buffer = this.saveBuffer;
        try {
            String name = String.valueOf(0);
            // Reads file "0" in a loop, because a single read may return fewer bytes. The MD5 of
            // the contents is stored under key 0, which lets saveGame skip identical writes. The
            // block holds the same lock that saveGame holds around its rename.
            File saveFile = Platform.mainActivity.getFileStreamPath(name);
            if (saveFile.exists()) {
                synchronized (Platform.emptyArray) {
                    FileInputStream input = Platform.mainActivity.openFileInput(name);
                    int length = (int) saveFile.length();
                    byte[] bytes = new byte[length];
                    int remaining = length;
                    int offset = 0;
                    while (remaining > 0) {
                        int read = input.read(bytes, offset, remaining);
                        // On an early end of file the rest of the array stays zero, and its digest
                        // is still taken over the full length.
                        if (read == -1) {
                            break;
                        }
                        remaining -= read;
                        offset += read;
                    }
                    byte[] digest = Platform.md5(bytes, length);
                    Platform.handleMap.put(new Integer(0), digest);
                    input.close();
                    saved = bytes;
                }
            }
        } catch (Exception ignored) { }

        // When parse returns null the progress is reset. Otherwise the first byte is passed on as
        // the save version.
        ByteStream stream = buffer.parse(saved);
        if (stream == null) {
            GameActivity.instance.resetProgress();
        } else {
            try {
                this.readSaveData(stream, stream.readByte() & 255);
            } catch (Exception e) {
                Platform.logError(e);
                GameActivity.instance.resetProgress();
            }
        }

        // Volumes are applied after the save is read, so loaded values take effect.
        SoundManager.setMusicVolume(musicVolume);
        SoundManager.setEffectVolume(effectVolume);
        ScreenEffect.applySoundLevel(musicVolume);
        this.openSession(GameActivity.instance);
        // Cleared last so that the setup done here is not counted as new input.
        this.started = false;
    }

    /**
     * Reads settings in the order saveGame writes them. Version 5 adds elapsedUnits and the two
     * progress bytes, and version 6 adds the three extra fields. Resetting lastSdkLevel means time
     * spent before loading is not counted.
     */
    public final void readSaveData(ByteStream stream, int version) {
        if (version >= 5) {
            this.elapsedUnits = stream.readInt();
            this.lastSdkLevel = sdkLevel;
        }

        flags = stream.readInt();
        musicVolume = stream.readByte();
        effectVolume = stream.readByte();
        touchSensitivity = stream.readByte();
        if (version >= 5) {
            progressB = stream.readByte();
            progressA = stream.readByte();
        }

        if (version >= 6) {
            extraA = stream.readInt();
            extraB = stream.readByte();
            extraC = stream.readShort();
        }

        // The game block is prefixed by its length, and limit confines reads to that block. A
        // length of 0 resets progress; otherwise node states are reset and then restored, loaded
        // and written back, in that order.
        int length = stream.readShort();
        stream.limit = stream.position + length;
        GameActivity game = GameActivity.instance;
        if (stream.limit - stream.position == 0) {
            game.resetProgress();
        } else {
            game.resetNodeStates();
            game.restoreSaveData(stream, version);
            game.loadPlayerState();
            game.writeSaveData();
        }
    }

    /**
     * Uploads a snapshot only when a manager is available, the game is not dirty and it has
     * pending unlocks. The record is the 4 skipped bytes, version byte 6, saveSeed and the game
     * block XORed with saveSlot, with no settings and no length prefix, which is the layout
     * handleEvent reads back.
     */
    public final void uploadSnapshot() {
        GamesSignInManager manager = this.getSignInManager();
        if (manager == null) {
            return;
        }

        GameActivity game = GameActivity.instance;

        if (game.dirty) {
            return;
        }

        if (!game.hasPendingUnlocks()) {
            return;
        }

        SaveBuffer save = this.saveBuffer;
        byte[] data = save.data;
        int size = data.length;
        ByteStream out = save.stream;
        out.data = data;
        out.position = 0;
        out.limit = size + 0;
        out.skip(4);
        out.writeByte(6);
        out.writeLong(this.saveSeed);
        ByteStream saveWriter = game.saveWriter;
        int written = saveWriter.position;
        if (written != 0) {
            int index = out.position;
            // The game data is copied into place, then XORed in place over exactly the copied
            // range.
            out.writeBytes(saveWriter.data, 0, written);
            MathUtil.xorInPlace(game.saveSlot, out.data, index, written);
        }

        this.saveBuffer.finish();
        byte[] saved = out.data;
        size = out.position;
        if (manager.isSignedInAccount()) {
            // The shared buffer is usually larger than the record, so a copy trimmed to the
            // written size is what gets sent.
            if (size != saved.length) {
                byte[] trimmed = new byte[size];
                System.arraycopy(saved, 0, trimmed, 0, size);
                saved = trimmed;
            }

            try {
                String playerId = manager.playerId;
                String slotName = String.valueOf(1);
                HttpClient client = manager.snapshotsClient;
                HttpRequest r = new HttpRequest();
                // Writes slot "1" under the same request code as loadSnapshot. Success carries the
                // bytes and the player id, and failure reports code 3 to the manager.
                r.body = new GamesRequestCall(slotName, true);
                r.requestCode = 6671;
                HttpFuture future = client.submit(1, r.build());
                future.addOnSuccessListener(new SnapshotWriteCallback(manager, saved, playerId));
                future.addOnFailureListener(new SignInResultCallback(manager, 3));
            } catch (Exception e) {
                Platform.logError(e);
            }
        }
    }

    /**
     * Writes the full local record: 4 skipped bytes, version 6, elapsed time, flags, settings,
     * then the length-prefixed game block.
     */
    public final void saveGame() {
        boolean written = false;
        this.started = false;
        SaveBuffer save = this.saveBuffer;
        byte[] buffer = save.data;
        int bufLen = buffer.length;
        ByteStream stream = save.stream;
        stream.data = buffer;
        stream.position = 0;
        stream.limit = bufLen + 0;
        stream.skip(4);
        stream.writeByte(6);
        int previous = this.elapsedUnits;
        int now = sdkLevel;
        // For example, with lastSdkLevel 1000, sdkLevel 8200 and previous 5: 7200 / 720 = 10, so
        // elapsed becomes 15.
        int elapsed = this.elapsedUnits = (now - this.lastSdkLevel) / 720 + previous;
        this.lastSdkLevel = now;
        stream.writeInt(elapsed);
        stream.writeInt(flags);
        stream.writeByte(musicVolume);
        stream.writeByte(effectVolume);
        stream.writeByte(touchSensitivity);
        stream.writeByte(progressB);
        stream.writeByte(progressA);
        stream.writeInt(extraA);
        stream.writeByte(extraB);
        stream.writeShort(extraC);
        // The mark remembers where the length goes. After the block is written, the length is
        // patched in as end - mark - 2: with mark 24 and end 56, the block length is 30.
        int mark = stream.position;
        // room for the length of the game data block
        stream.skip(2);
        GameActivity game = GameActivity.instance;
        ByteStream saveWriter = game.saveWriter;
        int pending = saveWriter.position;
        if (pending != 0) {
            int index = stream.position;
            stream.writeBytes(saveWriter.data, 0, pending);
            MathUtil.xorInPlace(game.saveSlot, stream.data, index, pending);
        }

        int end = stream.position;
        stream.position = mark;
        stream.writeShort(end - mark - 2);
        stream.position = end;
        this.saveBuffer.finish();
        buffer = stream.data;
        int size = stream.position;
        // The file is written only when no digest is stored or the new digest differs byte for
        // byte from the stored one.
        byte[] stored = (byte[]) Platform.handleMap.get(new Integer(0));
        boolean changed;
        if (stored == null) {
            changed = true;
        } else {
            byte[] digest = Platform.md5(buffer, size);
            boolean same;
            if (stored == digest) {
                same = true;
            } else if (digest != null && stored.length == digest.length) {
                same = true;
                for (int i = 0; i < stored.length; ++i) {
                    if (stored[i] != digest[i]) {
                        same = false;
                        break;
                    }
                }
            } else {
                same = false;
            }
            changed = !same;
        }

        // The new digest is stored before the write is attempted. The bytes go to "0.tmp", and
        // written becomes true only after close succeeds.
        if (changed) {
            byte[] digest = Platform.md5(buffer, size);
            Platform.handleMap.put(new Integer(0), digest);
            String outPath = String.valueOf(0);
            String tmpPath = outPath + ".tmp";
            FileOutputStream out = null;
            try {
                out = Platform.mainActivity.openFileOutput(tmpPath, 0);
                out.write(buffer, 0, size);
                out.close();
                written = true;
            } catch (Exception e) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            if (written) {
                File file = Platform.mainActivity.getFileStreamPath(outPath);
                File tmpFile = Platform.mainActivity.getFileStreamPath(tmpPath);
                // Renames the temporary file over "0". If that fails, the old file is deleted and
                // the rename is tried again. The lock is shared with the read in initGame.
                synchronized (Platform.emptyArray) {
                    if (!tmpFile.renameTo(file)) {
                        file.delete();
                        tmpFile.renameTo(file);
                    }
                }
            }
        }
    }

    /**
     * Recomputes input-mode globals from platform flags. compactInput is true with flag 12, or
     * with flag 3 or 4 when neither flag 2 nor flag 5 is set; for example, flag 4 alone gives true
     * and flags 4 and 5 give false.
     */
    @Override
    public final void configurationChanged() {
        boolean flag12 = Platform.isFlagSet(12);
        boolean flag2 = Platform.isFlagSet(2);
        boolean flag3 = Platform.isFlagSet(3);
        boolean flag5 = Platform.isFlagSet(5);
        boolean flag4 = Platform.isFlagSet(4);
        compactInput = (!flag2 && !flag5 && flag3 | flag4) | flag12;
        shieldDevice = flag12;
        // shieldDevice also becomes true when Platform.appVersion equals one specific string.
        shieldDevice = flag12 | "SHIELD".equals(Platform.appVersion);
        // Only bit values 4 and 2 of lastFocusId are rewritten: 4 when flag 3 is set, and 2 when
        // input is not compact. All other bits are kept.
        FocusManager.lastFocusId = (!flag3 ? 0 : 4) | 0 | (compactInput ? 0 : 2) | FocusManager.lastFocusId & ~6;
        ProductLabel.enabled = flag3;
        int gamepadBits = Platform.flags >> 16 & 15;
        int[] indices;
        if (gamepadBits != 0) {
            int pad = Integer.numberOfTrailingZeros(gamepadBits);
            if ((GamepadInput.axisValues[pad] & 24) != 0) {
                indices = StyleSheet.layoutTableB;
            } else {
                indices = StyleSheet.layoutTableA;
            }
        } else {
            indices = StyleSheet.layoutTableA;
        }

        StyleSheet.cachedIndexes = indices;
        // The orientation is copied from pointerFrame before the activity syncs its configuration.
        GameApp.orientation = GameApp.pointerFrame;
        this.activity.syncConfiguration();
    }

    @Override
    public final void onActivityChanged(Activity oldActivity, Activity newActivity) {
        // re-key the scrambled table with a fresh key
        Scrambler table = scrambler;
        // Each word is decoded with the old key and encoded again with the new one, and the
        // decoded values are XORed into sum. For example, plain values 5 and 3 under new key K
        // give checksum K ^ 6.
        int oldKey = table.key;
        int newKey = Scrambler.randomKey();
        table.key = newKey;
        int sum = 0;
        for (int i = 0; i < table.length; i++) {
            int[] values = table.words;
            int value = values[i] ^ oldKey;
            values[i] = value ^ newKey;
            sum ^= value;
        }
        table.checksum = newKey ^ sum;
        // After re-keying, the outgoing activity is told about the incoming one and the reverse.
        oldActivity.onChildRemoved(newActivity);
        newActivity.onChildAdded(oldActivity);
    }

    /**
     * Maps type ids read from asset files to fresh objects. Ids without a case, whether or not
     * they are listed, end in IllegalArgumentException. Track ids 107 to 115 store the id in the
     * track's type so one class covers several ids, and id 26 makes a LoopAction with type 37.
     */
    @Override
    public final PoolNode getScene(int type) {
        switch (type) {
            case 40:
                return new app.level.SpriteEffect();
            case 41:
                return new ObjectRef();
            default:
                switch (type) {
                    case 5:
                        return new app.widget.WordLayout();
                    case 6:
                        return new TextRenderer();
                    case 7:
                        return new FontIndex();
                    case 8:
                        return new ResourceLoader(2);
                    default:
                        switch (type) {
                            case 3:
                                return new TransformNode();
                            case 11:
                                return new app.data.MenuScreen();
                            case 12:
                                return new app.data.ConfirmScreen();
                            case 13:
                                return new app.data.TrialPurchaseDialog();
                            case 14:
                                return new app.data.StoryScreen();
                            case 15:
                                return new DataReader(1);
                            case 16:
                                return new math.SplineCurve();
                            case 17:
                                return new game.entity.WeightedSpawn();
                            case 18:
                                return new AnimationSet();
                            default:
                                switch (type) {
                                    case 22:
                                        return new GameActivity();
                                    case 23:
                                        return new SpeechBubble();
                                    case 24:
                                        return new StoryScreen();
                                    case 25:
                                        return new Stage();
                                    case 26:
                                        Instruction action = new LoopAction();
                                        action.type = 37;
                                        return action;
                                    case 27:
                                        return new game.entity.UpgradeTable();
                                    default:
                                        switch (type) {
                                            case 68:
                                                return new game.entity.SweepEffect();
                                            case 69:
                                                return new game.entity.Tower();
                                            case 70:
                                                return new UnitDefinition();
                                            case 71:
                                                return new game.entity.Creep();
                                            default:
                                                switch (type) {
                                                    case 73:
                                                        return new AreaSprite();
                                                    case 74:
                                                        return new PushSprite();
                                                    case 75:
                                                        return new AttackSkill();
                                                    case 76:
                                                        return new GameActivity2();
                                                    case 77:
                                                        return new app.game.StoreActivity();
                                                    case 78:
                                                        return new ResourceTables();
                                                    default:
                                                        switch (type) {
                                                            case 1:
                                                            case 2:
                                                            case 4:
                                                            case 9:
                                                            case 10:
                                                            case 19:
                                                            case 20:
                                                            case 21:
                                                            case 28:
                                                            case 29:
                                                            case 30:
                                                            case 31:
                                                            case 32:
                                                            case 33:
                                                            case 34:
                                                            case 35:
                                                            case 36:
                                                            case 37:
                                                            case 38:
                                                            case 39:
                                                            case 42:
                                                            case 43:
                                                            case 44:
                                                            case 45:
                                                            case 46:
                                                            case 47:
                                                            case 48:
                                                            case 49:
                                                            case 50:
                                                            case 51:
                                                            case 52:
                                                            case 53:
                                                            case 54:
                                                            case 55:
                                                            case 56:
                                                            case 57:
                                                            case 58:
                                                            case 59:
                                                            case 60:
                                                            case 61:
                                                            case 62:
                                                            case 63:
                                                            case 64:
                                                            case 65:
                                                            case 66:
                                                            case 72:
                                                            case 79:
                                                            case 83:
                                                            case 100:
                                                            case 116:
                                                            case 117:
                                                            case 118:
                                                            case 119:
                                                            case 120:
                                                            case 121:
                                                            case 122:
                                                            case 123:
                                                            case 124:
                                                            case 125:
                                                            case 126:
                                                            case 127:
                                                            case 129:
                                                            case 130:
                                                            case 131:
                                                            case 132:
                                                            default:
                                                                // The message is "unknown type " followed by the id.
                                                                throw new IllegalArgumentException(androidx.activity.f_2.d("unknown type ", type));
                                                            case 67:
                                                                return new Unit2();
                                                            case 80:
                                                                return new BonusState();
                                                            case 81:
                                                                return new StateSnapshot();
                                                            case 82:
                                                                return new Spawner();
                                                            case 84:
                                                                return new Vehicle3();
                                                            case 85:
                                                                return new HomingUnit();
                                                            case 86:
                                                                return new Hovercraft();
                                                            case 87:
                                                                return new HomingMissile2();
                                                            case 88:
                                                                return new SpriteEffect();
                                                            case 89:
                                                                return new game.entity.FlagData();
                                                            case 90:
                                                                return new SpawnData();
                                                            case 91:
                                                                return new FixedSprite();
                                                            case 92:
                                                                return new SeekingMissile();
                                                            case 93:
                                                                return new PlayerUnit();
                                                            case 94:
                                                                return new ResetOnSpawnSprite();
                                                            case 95:
                                                                return new TimedSoundEmitter();
                                                            case 96:
                                                                return new RotatingSprite();
                                                            case 97:
                                                                return new Vehicle2();
                                                            case 98:
                                                                return new HomingMissile();
                                                            case 99:
                                                                return new Bird();
                                                            case 101:
                                                                return new CooldownTurret();
                                                            case 102:
                                                                return new Missile();
                                                            case 103:
                                                                return new AttachedObject();
                                                            case 104:
                                                                return new PathSprite();
                                                            case 105:
                                                                return new ShotPattern();
                                                            case 106:
                                                                return new ControlPanel();
                                                            case 107:
                                                            case 108:
                                                            case 110:
                                                                Track track = new Track();
                                                                track.type = (byte) type;
                                                                return track;
                                                            case 109:
                                                                Track plainTrack = new Track();
                                                                plainTrack.type = (byte) type;
                                                                return plainTrack;
                                                            case 111:
                                                                Track namedTrack = new NamedTrack();
                                                                namedTrack.type = (byte) type;
                                                                return namedTrack;
                                                            case 112:
                                                                Track packedTrack = new PackedTrack();
                                                                packedTrack.type = (byte) type;
                                                                return packedTrack;
                                                            case 113:
                                                            case 114:
                                                                Track colorTrack = new ColorTrack();
                                                                colorTrack.type = (byte) type;
                                                                return colorTrack;
                                                            case 115:
                                                                Track toggleTrack = new ToggleTrack();
                                                                toggleTrack.type = (byte) type;
                                                                return toggleTrack;
                                                            case 128:
                                                                return new game.entity.BitmaskGain();
                                                            case 133:
                                                                return new ScreenEffect();
                                                            case 134:
                                                                return new SoundEffect();
                                                            // Id 135 makes a ResourceLoader with argument 0 and
                                                            // id 8 one with argument 2, while the pool step
                                                            // builds its own with argument 1.
                                                            case 135:
                                                                return new ResourceLoader(0);
                                                        }
                                                }
                                        }
                                }
                        }
                }
        }
    }
}
