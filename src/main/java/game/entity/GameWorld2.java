/*
 * Runs one level session of a side-scrolling game through a lazily built singleton whose camera,
 * scroll, color-matrix and sprite-batch state sits in static fields that other code reads
 * directly. onSuspend builds the level once per start (clocks, counters, stage layers, trigger
 * lists, one or two PlayerShip objects, HUD). After that, onStart scales each frame's delta, and
 * onTick fires due events, moves the camera, eases effects, pairs colliding objects and drives
 * spawn groups. onEnter draws the layers and sorted sprites. The state field routes input: 0
 * during setup, 1 playing, 2 paused, 3 dialog, 4 results, 5 finished, with time counted at 720
 * units per second.
 */
package game.entity;

import android.opengl.GLES20;

import container.LongMap;
import app.config.MenuScene;
import app.data.OptionDialog;
import app.data.StringTable;
import app.game.DialogScreen;
import app.game.DialogSequence;
import app.game.GameActivity;
import app.game.GameActivity3;
import app.game.ItemData;
import app.game.StoreActivity;
import app.game.StoryScreen;
import app.game.TextureBuilder;
import app.game2.ColorTrack;
import app.game2.GameUtils;
import app.game2.Joint;
import app.game2.ScreenEffect;
import app.game2.SoundEffect;
import app.game2.Track;
import app.game2.Transform;
import app.level.Instruction;
import app.level.SpawnTable;
import app.mesh.MeshBuilder;
import app.particle.ParticleTransform;
import app.render.AnimationPlayer;
import app.render.SceneNode;
import app.render.Sprite;
import app.store.ProductDetails;
import app.text.TextNode;
import app.ui.Button;
import app.ui.Container2;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.TouchState;
import app.ui.Widget;
import app.widget.TextMeasurer;
import game.core.Counters;
import game.core.GameUtil;
import game.core.Palettes;
import game.core.Settings;
import game.graphics.ParticleSystem;
import game.anim.Emitters;
import game.spawn.SpawnControl;
import game.spawn.Spawner;
import game.render.GpuResource;
import game.util.AppState;
import game.util.RadixSorter;
import math.Affine2;
import math.Box;
import math.Matrix4;
import math.Path;
import math.SplineCurve;
import math.Vec4;
import util.MathUtil;

import mojo.Activity;
import mojo.Assets;
import mojo.Clipping;
import mojo.EventDispatcher;
import mojo.GameApp;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.PoolNode;
import mojo.RenderContext;
import mojo.SoundSource;
import mojo.SpriteQuad;
import mojo.Texture;
import mojo.audio.SoundManager;

import net.brinevio.flt.MainActivity;

public final class GameWorld2 extends GameWorld {
    /**
     * Singleton set by getInstance and never cleared here; instance.schedule and
     * instance.addPlayer go through it, so getInstance must run before onSuspend.
     */
    public static GameWorld2 instance;
    /**
     * Stage being played, assigned from setup.imageRef.iconRef in onSuspend; updateScreenMetrics,
     * updateLevelBounds and the draw and tick paths dereference it, so they need a level loaded
     * first.
     */
    public static Stage level;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Top-left corner of the view in world units; onTick sets cameraX to worldX and cameraY to
     * scrollY minus clampedHeight, and the visibility tests and stereoPan measure from here.
     */
    public static float cameraX;
    public static float cameraY;
    /**
     * Size of the drawn area; it equals the screen except when letterboxing trims viewHeight to
     * the stage limit in updateScreenMetrics.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Screen height capped at the stage's limit; cameraY sits this far above scrollY even when no
     * letterbox is drawn.
     */
    public static int clampedHeight;
    /**
     * Pixels above the drawn band when letterboxing, half of the trimmed height; onEnter, layout,
     * updateScreenBox and the touch pause zone all shift by it.
     */
    public static int letterboxOffset;
    /**
     * Packed 0xRRGGBB background taken from the level; applyColorMatrix unpacks it into tintColor,
     * the value glClearColor receives.
     */
    public static int clearColor;
    /**
     * Horizontal scroll position; onTick adds scrollSpeed times game seconds to it each tick and
     * copies it into cameraX.
     */
    public static float worldX;
    /**
     * Vertical camera offset that onTick eases toward a target set by the lead ship's distance to
     * the level's upper and lower limits.
     */
    public static float scrollY;
    /**
     * These five values mirror Stage fields in updateLevelBounds, and maxBound holds their
     * largest.
     */
    public static float worldRight;
    public static float secondaryBound;
    public static float innerBound;
    public static float middleBound;
    public static float outerBound;
    public static float maxBound;
    /**
     * Larger of the stage's ceilingY and the current cameraY; onTick uses it as the upper limit
     * when steering scrollY.
     */
    public static float viewBottom;
    /**
     * Horizontal speed in world units per second, moved toward targetScrollSpeed by at most
     * scrollRate per second.
     */
    public static float scrollSpeed;
    /**
     * Horizontal distance the camera moved on the latest tick.
     */
    public static float cameraStepX;
    public static MenuController menuController;
    /**
     * Counter ids handed out by counters.allocate in getInstance; dispatchEvent reads the first
     * two for the reported result.
     */
    public static int primaryStat;
    public static int secondaryStat;
    public static int tertiaryStat;
    public static int quaternaryStat;
    public static int quinaryStat;
    /**
     * Mirrors Platform.isFlagSet(5), refreshed by configurationChanged; handleInput ignores
     * touches while it is false.
     */
    public static boolean touchControls;
    public static boolean showTutorial;
    /**
     * True when the setup has a second vehicle node (setup.prevNode).
     */
    public static boolean twoVehicles;
    /**
     * Count of saved matrices in matrixStack; that array has four slots, so pushMatrix calls may
     * nest at most four deep before popMatrix.
     */
    public static int matrixDepth;
    public static boolean identityColor;
    /**
     * Sum of scrollMarkStep added each time worldX passes nextScrollMark.
     */
    public static int scrollBonus;
    /**
     * Raw frame time since the level started, unaffected by slowdown and speed factors but frozen
     * while running is false; scheduled event times and control-lock times are taken from it.
     */
    public static int gameTime;
    /**
     * Interface delta of the current frame after slowdown and uiSpeed; the screen flash fades by
     * it.
     */
    public static int uiDelta;
    public static float uiDeltaSeconds;
    public static int spriteCount;
    /**
     * World-space rectangle actually on screen after zoom and shake, rebuilt by updateScreenBox;
     * onEnter uses its bottom edge for the ground fill.
     */
    public static final Box screenBox = new Box();
    /**
     * Clear color after the color matrix, with alpha forced to 1.
     */
    public static final Vec4 tintColor = new Vec4();
    /**
     * Color matrix last passed to applyColorMatrix; onEnter restarts currentMatrix from it each
     * frame so pushes never carry into the next frame.
     */
    public static final Matrix4 baseMatrix = new Matrix4();
    /**
     * Running product of baseMatrix and the transforms pushed so far; every change is handed to
     * GlRenderer.setTintColor.
     */
    public static final Matrix4 currentMatrix = new Matrix4();
    /**
     * Saved copies for pushMatrix; getInstance creates all four.
     */
    public static final Matrix4[] matrixStack = new Matrix4[4];
    /**
     * Per-frame deltas in ticks and in seconds; index 0 is game time and index 1 interface time,
     * matching scrollTick and uiDelta.
     */
    public static final int[] screenPixels = new int[2];
    public static final float[] screenScale = new float[2];
    /**
     * Maps a raw key code to a game key id; a zero entry means no mapping, and mapKeyCode then
     * returns the raw code.
     */
    public static final byte[] keyCodeTable = new byte[160];
    /**
     * Parallel to spriteList: entry i is the draw-order key of sprite i; addDrawable doubles both
     * arrays together when full.
     */
    public static int[] sortKeys = new int[128];
    public static Sprite[] spriteList = new Sprite[128];
    /**
     * Kept across frames so drawSprites can reuse the previous frame's order when the keys are
     * still sorted.
     */
    public static final RadixSorter spriteSorter = new RadixSorter(true);
    /**
     * Key held back to act on release (keys 1 and 2, or any key while paused); -1 when nothing is
     * pending, and onFlagCleared acts only when the released key matches.
     */
    public int pendingKey;
    /**
     * Target of the gameSpeed easing started by setGameSpeed; gameSpeedRate and gameSpeedTimer
     * hold its rate per second and remaining ticks.
     */
    public float gameSpeedTarget;
    public Container2 root;
    public DialogScreen dialog;
    public float uiSpeedRate;
    public TutorialScreen tutorial;
    public float uiSpeedTarget;
    /**
     * Progress through the end sequence: 1 after the result event, 2 while the outro dialog shows,
     * 3 once the results screen is up; advanceResult moves it on.
     */
    public int resultStage;
    /**
     * Events waiting for dispatchDeferred, linked through chain; dispatchDeferred and
     * discardEvents both empty it.
     */
    public ScheduledEvent deferredEvents;
    public boolean victory;
    /**
     * Level result: 0 while undecided, 1 or 2 for an abort (2 when a retry was offered), 3 for a
     * loss and 4 for a win; isFinished tests it against 0.
     */
    public int outcome;
    public ResultScreen resultScreen;
    public int resetCount;
    public int playerCount;
    public int activePlayerCount;
    public int finishedCount;
    /**
     * One bit per player perk at position perk - 105; hasUnlock reads it.
     */
    public int perkMask;
    public PlayerShip player1;
    public PlayerShip player2;
    /**
     * Input ids for each ship, copied from the setup; id 6 counts as keyboard in showControls, and
     * -1 for player2Input means no second ship.
     */
    public int player1Input;
    public int player2Input;
    public Page controlsPage;
    public int channelCount;
    /**
     * Each screen effect keeps a curve, its start tick, its end tick and the priority that won it;
     * applyEventTrigger fills them and onTick samples the curve until the end tick.
     */
    public SplineCurve shakeCurve;
    public float shakeX;
    public float shakeY;
    public int shakeStart;
    public int shakeEnd;
    public int shakePriority;
    public SplineCurve zoomCurve;
    public float zoom;
    public int zoomStart;
    public int zoomEnd;
    public int zoomPriority;
    public SplineCurve colorCurve;
    public int colorStart;
    public int colorEnd;
    public int colorPriority;
    /**
     * Easing rate for scrollSpeed in units per second per second, set by setTargetScroll.
     */
    public float scrollRate;
    public float targetScrollSpeed;
    /**
     * Game state; bit tests such as 1 << state & 0x18 select states 3 and 4, and 0x1c selects 2, 3
     * and 4.
     */
    public int state;
    /**
     * World x at which scrollBonus next grows; Integer.MAX_VALUE keeps the bonus off.
     */
    public int nextScrollMark;
    /**
     * Guards the one-time setup in onSuspend; handleEvent clears it so the next onSuspend rebuilds
     * the level.
     */
    public boolean started;
    public int scrollMarkStep;
    /**
     * False while paused; onStart and the simulation part of onTick skip when it is false.
     */
    public boolean running;
    public int scrollPriority;
    /**
     * Configuration of the level being played; imageRef gives the level's ItemData, and nextNode
     * and prevNode the two vehicles.
     */
    public ResourceSlot setup;
    /**
     * Remaining ticks of the slowdown easing, -1 when idle.
     */
    public int slowdownTimer;
    /**
     * State to return to when the pause ends; -1 when no pause is active.
     */
    public int previousState;
    /**
     * Factor on the raw frame delta, applied in onStart before gameSpeed and uiSpeed.
     */
    public float slowdown;
    /**
     * Decided in pause; makes an abort report result 2 instead of 1 and adds the retry hint to the
     * pause menu.
     */
    public boolean offerRetry;
    public float slowdownRate;
    public float slowdownTarget;
    public OptionDialog retryHint;
    public int gameSpeedTimer;
    public Label loadingLabel;
    public float gameSpeedRate;
    public final MenuScene pauseMenu = new MenuScene();
    public final ScreenFlash flash = new ScreenFlash();
    /**
     * Ships in join order; activePlayers holds those counted in activePlayerCount, and both arrays
     * have room for two.
     */
    public final PlayerShip[] players = new PlayerShip[2];
    public final PlayerShip[] activePlayers = new PlayerShip[2];
    public final Counters counters = new Counters();
    public final SoundSource[] channels = new SoundSource[4];
    /**
     * Scratch color matrix filled from colorCurve in onTick.
     */
    public final Matrix4 flashMatrix = new Matrix4();
    /**
     * Rumble state per player, indexed like players.
     */
    public final ControllerFeedback[] feedback = new ControllerFeedback[2];
    public float gameSpeed = 1.0F;
    public float uiSpeed = 1.0F;
    /**
     * Binary heap of ScheduledEvent ordered by time, with its root in slot 1 and slot 0 unused;
     * schedule inserts and onTick removes due events.
     */
    public final com.android.billingclient.api.y_2 eventQueue = new com.android.billingclient.api.y_2(16, 2);

    /**
     * Copies the stage's five vertical limits into statics, keeps their maximum in maxBound and
     * recomputes viewBottom; onSuspend calls it right after zeroing scrollY, so viewBottom starts
     * at max(ceilingY, -clampedHeight).
     */
    public static void updateLevelBounds() {
        Stage current = level;
        float lower = worldRight = current.startY;
        float secondary = secondaryBound = current.groundY;
        innerBound = current.pivotY;
        middleBound = current.lowerBound;
        outerBound = current.upperBound;
        // Nested max over all five values; for example 100, 300, 250, 200 and 50 give 300.
        maxBound = Math.max(maxBound = Math.max(maxBound = Math.max(maxBound = Math.max(secondary, lower), innerBound), middleBound), outerBound);
        viewBottom = Math.max(level.ceilingY, scrollY - clampedHeight);
    }

    /**
     * Emits a particle burst with the settings of the SpriteEntry stored at presetId in the shared
     * pool, and does nothing before a ParticleSystem exists; the id must point to a SpriteEntry or
     * the cast fails.
     */
    public static void drawSprite(float x, float y, int presetId, int flags) {
        ParticleSystem particles = ParticleSystem.instance;
        if (particles == null) {
            return;
        }
        SpriteEntry preset = (SpriteEntry) PoolNode.pool[presetId];
        particles.emit(x, y, preset.count, flags, preset.color, preset.spread, preset.speed, preset.lifetime);
    }

    /**
     * Only x matters here: stereoPan turns it into a pan value and y is not read.
     */
    public static void playSound(float x, float y, int soundId) {
        SoundEffect.play(stereoPan(x), soundId);
    }

    /**
     * Undoes the latest pushMatrix by restoring the saved copy and resending it to the renderer;
     * calls must pair with pushes, since matrixDepth is decremented without a check.
     */
    public static void popMatrix() {
        Matrix4 current = currentMatrix;
        current.set(matrixStack[--matrixDepth]);
        GlRenderer.setTintColor(current);
    }

    public static void pushMatrix(Matrix4 transform) {
        Matrix4 current = currentMatrix;
        GameWorld2.matrixStack[matrixDepth++].set(current);
        float c00 = current.m00;
        float t00 = transform.m00;
        float c01 = current.m01;
        float t10 = transform.m10;
        float c02 = current.m02;
        float t20 = transform.m20;
        float c03 = current.m03;
        float t30 = transform.m30;
        float t01 = transform.m01;
        float t11 = transform.m11;
        float t21 = transform.m21;
        float t31 = transform.m31;
        float r01 = c03 * t31 + (c02 * t21 + (c01 * t11 + c00 * t01));
        float t02 = transform.m02;
        float r00 = c03 * t30 + (c02 * t20 + (c01 * t10 + c00 * t00));
        float t12 = transform.m12;
        float t22 = transform.m22;
        float t32 = transform.m32;
        float r02 = c03 * t32 + (c02 * t22 + (c01 * t12 + c00 * t02));
        float t03 = transform.m03;
        float t13 = transform.m13;
        float t23 = transform.m23;
        float t33 = transform.m33;
        float c10 = current.m10;
        float r03 = c03 * t33 + (c02 * t23 + (c01 * t13 + c00 * t03));
        float c11 = current.m11;
        float c12 = current.m12;
        float c13 = current.m13;
        float r10 = c13 * t30 + (c12 * t20 + (c11 * t10 + c10 * t00));
        float r11 = c13 * t31 + (c12 * t21 + (c11 * t11 + c10 * t01));
        float c20 = current.m20;
        float c21 = current.m21;
        float c22 = current.m22;
        float r13 = c13 * t33 + (c12 * t23 + (c11 * t13 + c10 * t03));
        float c23 = current.m23;
        float r12 = c13 * t32 + (c12 * t22 + (c11 * t12 + c10 * t02));
        float r20 = c23 * t30 + (c22 * t20 + (c21 * t10 + c20 * t00));
        float r21 = c23 * t31 + (c22 * t21 + (c21 * t11 + c20 * t01));
        float r22 = c23 * t32 + (c22 * t22 + (c21 * t12 + c20 * t02));
        float r23 = c23 * t33 + (c22 * t23 + (c21 * t13 + c20 * t03));
        float c30 = current.m30;
        float c31 = current.m31;
        float c32 = current.m32;
        float c33 = current.m33;
        float r30 = c33 * t30 + (c32 * t20 + (t10 * c31 + t00 * c30));
        float r31 = t31 * c33 + (t21 * c32 + (t11 * c31 + t01 * c30));
        float r32 = c33 * t32 + (c32 * t22 + (c31 * t12 + t02 * c30));
        float r33 = c33 * t33 + (c32 * t23 + (c31 * t13 + c30 * t03));
        current.m00 = r00;
        current.m01 = r01;
        current.m02 = r02;
        current.m03 = r03;
        current.m10 = r10;
        current.m11 = r11;
        current.m12 = r12;
        current.m13 = r13;
        current.m20 = r20;
        current.m21 = r21;
        current.m22 = r22;
        current.m23 = r23;
        current.m30 = r30;
        current.m31 = r31;
        current.m32 = r32;
        current.m33 = r33;
        GlRenderer.setTintColor(current);
    }

    /**
     * Stores the color matrix in baseMatrix and recomputes tintColor from clearColor through it.
     * The identity test compares references, so only the shared Matrix4.IDENTITY skips the
     * multiply. Unpacking example: clearColor 0x336699 gives red 0.2, green 0.4 and blue 0.6.
     */
    public static void applyColorMatrix(Matrix4 matrix) {
        identityColor = matrix == Matrix4.IDENTITY;
        Matrix4 base = GameWorld2.baseMatrix;
        base.set(matrix);
        int rgb = clearColor;
        Vec4 tint = GameWorld2.tintColor;
        float red = (rgb >> 16 & 0xff) / 255.0F;
        tint.x = red;
        float green = (rgb >> 8 & 0xff) / 255.0F;
        tint.y = green;
        float blue = (rgb >> 0 & 0xff) / 255.0F;
        tint.z = blue;
        if (!identityColor) {
            // the clear color is run through the color matrix as well
            float alpha = tint.w;
            float newRed = base.m03 * alpha + (base.m02 * blue + (base.m01 * green + base.m00 * red));
            float newGreen = base.m13 * alpha + (base.m12 * blue + (base.m11 * green + base.m10 * red));
            float newBlue = base.m23 * alpha + (base.m22 * blue + (base.m21 * green + base.m20 * red));
            float newAlpha = base.m33 * alpha + (base.m32 * blue + (base.m31 * green + base.m30 * red));
            tint.x = newRed;
            tint.y = newGreen;
            tint.z = newBlue;
            tint.w = newAlpha;
        }
        // Alpha is set to 1 after the multiply, so the clear stays opaque whatever the matrix's
        // last row produced.
        tint.w = 1.0F;
    }

    /**
     * Sets the view size from the app size, capping the height at the stage's width field; with
     * stage flag 8 the excess becomes a centered letterbox. Example: height 1080 and limit 900
     * with flag 8 give clampedHeight 900, viewHeight 900 and letterboxOffset 90; without the flag
     * clampedHeight is 900 while viewHeight stays 1080 and the offset 0.
     */
    public static void updateScreenMetrics() {
        int width = screenWidth = GameApp.width;
        int height = GameApp.height;
        screenHeight = height;
        viewWidth = width;
        viewHeight = height;
        clampedHeight = height;
        boolean letterbox = false;
        letterboxOffset = 0;
        Stage current = level;
        int maxHeight = current.width;
        if ((current.flags & 8) != 0) {
            letterbox = true;
        }
        if (height > maxHeight) {
            clampedHeight = maxHeight;
            if (letterbox) {
                letterboxOffset = (height - maxHeight) / 2;
                viewHeight = maxHeight;
            }
        }
    }

    /**
     * Appends a sprite with draw key layer << 24 | drawFlags, so the layer byte dominates the
     * ascending radix sort and drawFlags must fit in 24 bits; layer 2 with flags 10240 gives
     * 0x02002800. Both arrays double together when full, 128 growing to 256.
     */
    public static void addDrawable(Sprite sprite) {
        int count = GameWorld2.spriteCount;
        if (count == spriteList.length) {
            int capacity = count * 2;
            int[] keys = new int[capacity];
            int[] oldKeys = sortKeys;
            MainActivity activity = Platform.activity;
            System.arraycopy(oldKeys, 0, keys, 0, count);
            sortKeys = keys;
            Sprite[] sprites = new Sprite[capacity];
            System.arraycopy(spriteList, 0, sprites, 0, GameWorld2.spriteCount);
            spriteList = sprites;
        }
        int key = sprite.layer << 24 | sprite.drawFlags;
        Sprite[] sprites = spriteList;
        int index = GameWorld2.spriteCount;
        sprites[index] = sprite;
        sortKeys[index] = key;
        GameWorld2.spriteCount = index + 1;
    }

    /**
     * Creates the singleton on the first call and wires its fixed parts: an empty object list, the
     * key table, matrix stack, rumble slots, counter ids, root container, HUD pieces, tutorial,
     * loading label, dialog and result screen. Later calls return the same object and change
     * nothing.
     */
    public static GameWorld2 getInstance() {
        if (instance == null) {
            GameWorld2 world = new GameWorld2();
            instance = world;
            world.parent = null;
            // Links the two sentinels to each other so the object list starts empty.
            GameObject head = world.sentinelHead;
            (head.linkB = world.sentinelTail).linkC = head;
            // Several raw codes share one game id, so alternative keys act alike; every slot left
            // at zero falls back to the raw code in mapKeyCode.
            byte[] table = GameWorld2.keyCodeTable;
            table[96] = 2;
            table[126] = 1;
            table[97] = 9;
            table[98] = 10;
            table[99] = 11;
            table[100] = 12;
            table[106] = 13;
            table[87] = 9;
            table[83] = 10;
            table[65] = 11;
            table[68] = 12;
            table[136] = 9;
            table[133] = 10;
            table[130] = 10;
            table[132] = 11;
            table[134] = 12;
            table[90] = 4;
            table[89] = 4;
            table[88] = 5;
            table[67] = 3;
            table[44] = 6;
            table[77] = 4;
            table[78] = 5;
            table[66] = 3;
            table[44] = 6;
            for (int i = 0; i < 4; i++) {
                matrixStack[i] = new Matrix4();
            }
            int slot = 0;
            while (true) {
                ControllerFeedback[] feedbacks = world.feedback;
                if (slot >= feedbacks.length) {
                    break;
                }
                feedbacks[slot] = new ControllerFeedback();
                slot++;
            }
            // Reserves room for 16 counters and takes five ids; onSuspend zeroes every counter at
            // each level start.
            Counters store = world.counters;
            store.reserve(16);
            primaryStat = store.allocate();
            secondaryStat = store.allocate();
            GameWorld2.tertiaryStat = store.allocate();
            quaternaryStat = store.allocate();
            GameWorld2.quinaryStat = store.allocate();
            screenWidth = GameApp.width;
            screenHeight = GameApp.height;
            (world.root = new Container2()).touchState = new TouchState();
            world.root.setBounds(0, 0, GameApp.width, GameApp.height);
            // HUD controller holding the pause button, the timer label and the vehicle status
            // panel; onSuspend fills it per level and layout places it.
            MenuController hud = new MenuController();
            menuController = hud;
            hud.touchState = new TouchState();
            LayoutParams anchor = LayoutParams.DEFAULT;
            hud.anchor = anchor;
            // dirty decides whether onSuspend adds the pause button to the HUD.
            hud.dirty = !Settings.hidePauseButton;
            (hud.view = new Button()).icon = SpriteQuad.getPooled(62);
            Widget pauseButton = hud.view;
            // eventType 1 makes handleEvent call pause when this button fires.
            pauseButton.eventType = 1;
            pauseButton.setEnabled(true);
            hud.view.addListener(hud);
            hud.view.size = app.data.GameApp.accentColor & 0xffffff;
            ScoreLabel timer = hud.dragTracker;
            timer.cachedValue = -1;
            TextMeasurer timerFont = TextMeasurer.registry[4];
            (timer.textLayout = timerFont.createRenderer()).setIndex(-1);
            timer.textLayout.styleIndices = Palettes.standard;
            // Shifts the timer text by half its font's line height.
            timer.yOffset = 2 - timerFont.lineHeight() / 2;
            (timer.panel = new TextNode()).setSprite(SpriteQuad.getPooled(0), 18, 16);
            timer.panel.index = 8421504;
            VehicleStatusHud overlay = hud.leftPointer;
            overlay.barScale = (overlay.backgroundSprite = SpriteQuad.getPooled(3)).width;
            overlay.warningSprite = SpriteQuad.getPooled(5);
            // Three resource bars and one timer bar; onSuspend casts and binds them to the lead
            // ship's three resources and upgrade, so the slot order matters.
            ResourceBar firstBar = new ResourceBar();
            FadingSelectableActor[] items = overlay.slots;
            items[0] = firstBar;
            items[1] = new ResourceBar();
            items[2] = new ResourceBar();
            items[3] = new TimerBar();
            overlay.warningSprite = SpriteQuad.getPooled(5);
            SpriteQuad badge = SpriteQuad.getPooled(4);
            overlay.barTexture = badge;
            overlay.barColor = 16777215;
            overlay.badgeWidth = badge.width;
            overlay.barHeight = badge.height;
            TextMeasurer captionFont = app.data.GameApp.fontSmall;
            int captionColor = app.data.GameApp.accentColor & 0xffffff;
            (overlay.valueFont = captionFont.createRenderer()).setIndex(captionColor);
            // The aim-line overlay is built only when platform flag 5 is set, the same flag that
            // enables touchControls.
            if (Platform.isFlagSet(5)) {
                AimLineRenderer controls = new AimLineRenderer();
                hud.menu = controls;
                controls.startSprite = SpriteQuad.getPooled(56);
                SpriteQuad base = SpriteQuad.getPooled(55);
                controls.endSprite = base;
                SpriteQuad stick = controls.startSprite;
                controls.markerPivotX = -stick.width / 2;
                controls.markerPivotY = -stick.height / 2;
                controls.lineOriginX = -base.width / 2;
                controls.lineOriginY = -base.height / 2;
            }
            // Tutorial screen for touch levels; its eventType 7 makes handleEvent schedule event 7
            // two seconds later, which restarts the stage and plays the intro.
            TutorialScreen screen = new TutorialScreen();
            world.tutorial = screen;
            screen.setEnabled(true);
            TextMeasurer hintFont = app.data.GameApp.fontTitle;
            screen.leftButton = hintFont.createRenderer();
            screen.rightButton = hintFont.createRenderer();
            screen.doneText = hintFont.createRenderer();
            TextMeasurer footerFont = app.data.GameApp.fontSmall;
            int[] highlight = (screen.messageText = footerFont.createRenderer()).styleIndices = Palettes.highlight;
            footerFont.createRenderer().styleIndices = highlight;
            screen.leftButton.setIndex(-8323073);
            screen.leftButton.setText(0, StringTable.getString(102, 0));
            screen.rightButton.setIndex(-2273025);
            screen.rightButton.setText(0, StringTable.getString(101, 0));
            screen.doneText.setIndex(-6466);
            screen.doneText.setText(0, StringTable.getString(100, 0));
            TutorialScreen registeredTutorial = world.tutorial;
            registeredTutorial.eventType = 7;
            registeredTutorial.addListener(world);
            // Label shown while paused; setPaused and showHud attach it through
            // GameUtil.showLabel, and layout centers it.
            Label label = new Label();
            world.loadingLabel = label;
            label.anchor = anchor;
            label.alignment = 16;
            String loadingText = StringTable.getString(16, 0);
            TextMeasurer labelFont = app.data.GameApp.fontTitle;
            // A font change drops the cached text batch and marks the label stale so its text is
            // rebuilt.
            if (label.font != labelFont) {
                label.font = labelFont;
                label.textBatch = null;
                label.stale = true;
            }
            label.setText(loadingText);
            (world.dialog = new DialogScreen()).setup(-240);
            world.dialog.addListener(world);
            // Results screen; eventType 3 makes handleEvent advance the result sequence when it
            // fires.
            ResultScreen result = new ResultScreen();
            world.resultScreen = result;
            result.setEnabled(true);
            result.anchor = anchor;
            result.label = TextMeasurer.registry[9].createRenderer();
            // One bound texture supplies both tile rows of the screen's tile builder.
            Texture texture = Assets.getImage(1053).region;
            texture.bind();
            TextureBuilder region = new TextureBuilder();
            result.tilemap = region;
            region.cell = texture.widthPx;
            region.topTiles = texture;
            region.bottomTiles = texture;
            ResultScreen registeredResult = world.resultScreen;
            registeredResult.eventType = 3;
            registeredResult.addListener(world);
        }
        return instance;
    }

    /**
     * Returns a pan in [-1, 1] from x relative to the view, the view center giving 0. With
     * viewWidth 800, an x 800 right of cameraX gives (800 - 400) × 0.5 / 400 = 0.5 and the left
     * edge -0.5; ±1 is reached only 400 beyond either edge. The offset is truncated to an int
     * first.
     */
    public static float stereoPan(float x) {
        int offset = (int) (x - cameraX);
        int half = viewWidth / 2;
        return MathUtil.clamp((offset - half) * 0.5F / half, -1.0F, 1.0F);
    }

    /**
     * Point test against the camera rectangle grown by margin on all four sides; points exactly on
     * an edge count as visible.
     */
    public static boolean isVisible(float x, float y, int margin) {
        float left = cameraX;
        float extra = margin;
        float top = cameraY;
        float right = left + viewWidth + extra;
        float bottom = top + viewHeight + extra;
        return !(x > right) && !(x < left - extra) && !(y > bottom) && !(y < top - extra);
    }

    /**
     * Sprite test against the camera rectangle widened by a separate amount on each side; positive
     * values enlarge the area.
     */
    public static boolean isBoundsVisible(Sprite sprite, int left, int top, int right, int bottom) {
        float x = cameraX;
        float y = cameraY;
        return sprite.intersectsBounds(x - left, y - top, x + viewWidth + right, y + viewHeight + bottom, false);
    }

    /**
     * Sprite test against the plain camera rectangle, ignoring zoom and shake.
     */
    public static boolean isVisibleSprite(Sprite sprite) {
        float x = cameraX;
        float y = cameraY;
        return sprite.intersects(x, y, viewWidth + x, viewHeight + y);
    }

    /**
     * Key-down from an input port. In dialog and results states the key goes to the focused
     * widget; otherwise, outside pause, any key but 1 and 2 goes straight to the ship bound to
     * that port. Keys 1 and 2, and every key while paused, are only remembered here and handled
     * when released.
     */
    @Override
    public final void onFlagSet(int port, int key) {
        int current = this.state;
        if ((1 << current & 0x18) != 0) {
            Widget focused = root.focused;
            if (focused != null) {
                focused.keyPressed(key);
            }
            return;
        }
        if (current != 2 && key != 1 && key != 2) {
            (port == player2Input ? player2 : player1).keyPressed(key);
            return;
        }
        pendingKey = key;
    }

    /**
     * Shows the controls page, first keeping any current announcement up until at least 2160 ticks
     * (three seconds) past its show time. The page width is the item widths plus 10 between items:
     * four items of 120 give 3 × 10 + 480 = 510.
     */
    public final void showControlsPage() {
        Announcer announcer = Announcer.current;
        if (announcer != null) {
            AnnouncerTimer timer = announcer.timer;
            timer.hideAt = Math.max(timer.hideAt, timer.shownAt + 2160);
        }
        Page page = controlsPage;
        int count = page.count;
        page.totalWidth = (count - 1) * 10 + page.itemWidth * count;
        page.scroll = 0;
        page.scrollTo(0);
        root.add(controlsPage);
    }

    @Override
    public final void onFlagCleared(int port, int key) {
        int current = this.state;
        if ((1 << current & 0x18) != 0) {
            Widget focused = root.focused;
            if (focused != null) {
                focused.keyReleased(key);
            }
            return;
        }
        int pending = pendingKey;
        if (pending != -1) {
            boolean matches = key == pending;
            pendingKey = -1;
            if (!matches) {
                return;
            }
            if (current == 2) {
                // While paused, a release below 32, from 65 to 90, or of 44 ends the pause and
                // restores the saved state; other keys keep it.
                if (!(key >= 32 && (key < 65 || key > 90) && key != 44)) {
                    this.state = previousState;
                    previousState = -1;
                    setPaused(false, false, false);
                }
                return;
            }
            // Key 2 opens the pause menu through pause().
            if (key == 2) {
                pause();
                return;
            }
            // Key 1 pauses in place with label and tint but without opening the pause menu
            // activity.
            if (key == 1) {
                pendingKey = -1;
                previousState = current;
                this.state = 2;
                setPaused(true, true, true);
                SoundManager.onPauseMenu();
            }
            return;
        }
        if (current == 1) {
            (port == player2Input ? player2 : player1).keyReleased(key);
        }
    }

    /**
     * Ends the level and moves to the next activity. An abort reports result 2 when a retry was
     * offered, else 1, and stops the world; otherwise outcome was set earlier by the result event
     * or showMessage. Sound channels fade, particles are cleared, and control passes to a story
     * screen for a pending unlock, the paywall sequence, the queued next action, or back to the
     * menu.
     */
    public final void finishLevel(boolean abort) {
        if (abort) {
            int result;
            if (offerRetry) {
                result = 2;
            } else {
                result = 1;
            }
            outcome = result;
            GameActivity.instance.reportResult(result, -1, -1, 0);
        }
        state = 5;
        if (abort) {
            stop();
        }
        ScreenEffect.setVolume(0.0F);
        int result = outcome;
        short track;
        // A win passes the stage's rangeB track to ScreenEffect.setFlash, outcomes 2 and 3 pass
        // rangeC, and outcome 1 plays the same pooled effect directly.
        if (result == 4) {
            ScreenEffect.current = (ScreenEffect) PoolNode.pool[838];
            track = level.rangeB;
            ScreenEffect.setFlash(track);
        } else if (result == 1) {
            ScreenEffect.playEffect(838);
        } else {
            ScreenEffect.current = (ScreenEffect) PoolNode.pool[838];
            track = level.rangeC;
            ScreenEffect.setFlash(track);
        }
        // Each active channel is stopped with arguments -30 and 720, then the count drops to zero
        // so none is stopped twice.
        for (int i = 0; i < channelCount; i++) {
            channels[i].stop(-30.0F, 720);
        }
        channelCount = 0;
        ParticleSystem particles = ParticleSystem.instance;
        particles.pendingBursts = 0;
        particles.layerMask = 0;
        GameActivity menu = GameActivity.instance;
        // A pending unlock opens a story screen and makes the last level's stateD sequence the
        // next action, which stays set for later.
        if (menu.pendingUnlock) {
            menu.pendingUnlock = false;
            StoryScreen.openScreen(275, null, menu, 1, 5);
            ItemData[] levels = menu.levels;
            DialogSequence unlock = levels[levels.length - 1].stateD;
            if (unlock != null) {
                menu.nextAction = unlock;
            }
        } else {
            // Without a pending paywall, a next action with an index other than -1 launches; with
            // none, or index -1, the menu becomes the activity and the method returns before
            // nextAction is cleared.
            if (!menu.paywallPending) {
                DialogSequence next = menu.nextAction;
                if (next == null) {
                    GameApp.current.setActivity(menu);
                    return;
                }
                int target = next.currentIndex;
                if (target == -1) {
                    GameApp.current.setActivity(menu);
                    return;
                }
                GameActivity3.launch(target, next, menu, null, -1, 0);
            } else {
                // The store activity gets the menu as parent and the catalog's paywall sequence
                // launches inside it.
                Activity store = StoreActivity.instance;
                store.parent = menu;
                DialogSequence paywall = GameActivity.find(menu.catalog, "paywall");
                GameActivity3.launch(paywall.currentIndex, paywall, store, null, -1, 0);
            }
            menu.nextAction = null;
        }
    }

    /**
     * Switches the running flag and applies pause visuals, returning at once when the flag already
     * matches, so repeated calls neither re-tint nor re-notify. The label shows only when paused
     * and showLabel both hold, the pause tint only when paused and tint hold, and unpausing
     * restores the identity matrix. Pausing also zeroes rumble, and every live object hears the
     * new state.
     */
    public final void setPaused(boolean paused, boolean showLabel, boolean tint) {
        if (running == !paused) {
            return;
        }
        running = !paused;
        GameUtil.showLabel(root, loadingLabel, paused && showLabel);
        applyColorMatrix(paused && tint ? GameUtil.pauseTint : Matrix4.IDENTITY);
        if (paused) {
            resetFeedback();
        }
        for (GameObject effect = collectLive(); effect != null; effect = effect.linkA) {
            effect.onActiveChanged(paused);
        }
    }

    /**
     * Starts the zoom, shake, color, rumble and sound parts of a pooled SpawnEntry. A curve
     * replaces the running one when that has ended or the new priority is at least as high, so
     * equal priorities restart. Example: a zoom at priority 5 ending at tick 10000, triggered at
     * tick 8000 with priority 3, is kept; at priority 5 it restarts.
     */
    public final void applyEventTrigger(int effectId) {
        PoolNode[] table = PoolNode.pool;
        SpawnEntry effect = (SpawnEntry) table[effectId];
        short priority = effect.priority;
        int now = GameWorld.currentTick;
        short zoomId = effect.zoomCurve;
        if (zoomId != -1 && (now >= zoomEnd || zoomPriority <= priority)) {
            SplineCurve curve = zoomCurve = (SplineCurve) table[zoomId];
            zoomPriority = priority;
            zoomStart = now;
            // The curve's knot count and the current tick feed the end-tick computation.
            int frames = curve.maxKnot + 1;
            AppState appState = GameUtil.state;
            zoomEnd = androidx.activity.f_2.b(frames, 720, 30, now);
        }
        short shakeId = effect.shakeCurve;
        if (shakeId != -1 && (now >= shakeEnd || shakePriority <= priority)) {
            SplineCurve curve = shakeCurve = (SplineCurve) PoolNode.pool[shakeId];
            shakePriority = priority;
            shakeStart = now;
            int frames = curve.maxKnot + 1;
            AppState appState = GameUtil.state;
            shakeEnd = androidx.activity.f_2.b(frames, 720, 30, now);
        }
        short colorId = effect.colorCurve;
        if (colorId != -1 && (now >= colorEnd || colorPriority <= priority)) {
            SplineCurve curve = colorCurve = (SplineCurve) PoolNode.pool[colorId];
            colorPriority = priority;
            colorStart = now;
            int frames = curve.maxKnot + 1;
            AppState appState = GameUtil.state;
            colorEnd = androidx.activity.f_2.b(frames, 720, 30, now);
        }
        short feedbackId = effect.feedbackCurve;
        // Rumble runs on each controller's own clock rather than currentTick, and only the first
        // playerCount controllers are touched.
        if (feedbackId != -1) {
            for (int i = 0; i < playerCount; i++) {
                ControllerFeedback controller = feedback[i];
                int time = controller.time;
                if (time >= controller.end || controller.priority <= priority) {
                    SplineCurve curve = controller.curve = (SplineCurve) PoolNode.pool[feedbackId];
                    controller.priority = priority;
                    controller.start = time;
                    int frames = curve.maxKnot + 1;
                    AppState appState = GameUtil.state;
                    controller.end = androidx.activity.f_2.b(frames, 720, 30, time);
                }
            }
        }
        short soundId = effect.sound;
        if (soundId != -1) {
            // The sound plays centered, with pan 0.
            SoundEffect.play(0.0F, soundId);
        }
    }

    @Override
    public final void onStart() {
        if (!running) {
            return;
        }
        int delta = GameApp.scaleMode;
        // Rounded to whole ticks although stored in a float.
        float scaled = (int) Math.floor(delta * slowdown + 0.5F);
        int gameDelta = (int) Math.floor(gameSpeed * scaled + 0.5F);
        int interfaceDelta = (int) Math.floor(scaled * uiSpeed + 0.5F);
        float gameSeconds = gameDelta / 720.0F;
        float interfaceSeconds = interfaceDelta / 720.0F;
        GameWorld.scrollTick = gameDelta;
        uiDelta = interfaceDelta;
        GameWorld.cameraScale = gameSeconds;
        uiDeltaSeconds = interfaceSeconds;
        int[] deltas = GameWorld2.screenPixels;
        deltas[0] = gameDelta;
        deltas[1] = interfaceDelta;
        float[] seconds = GameWorld2.screenScale;
        seconds[0] = gameSeconds;
        seconds[1] = interfaceSeconds;
        gameTime += delta;
        GameWorld.currentTick += gameDelta;
    }

    @Override
    public final void onEnter() {
        float halfWidth = screenWidth * 0.5F;
        float halfHeight = screenHeight * 0.5F;
        float scale = this.zoom;
        GlRenderer.setRgb(-(cameraX + shakeX + halfWidth) * scale + halfWidth, -(cameraY - letterboxOffset + shakeY + halfHeight) * scale + halfHeight, scale);
        Vec4 tint = GameWorld2.tintColor;
        GLES20.glClearColor(tint.x, tint.y, tint.z, tint.w);
        // 16384 is GL_COLOR_BUFFER_BIT, so only color is cleared.
        GLES20.glClear(16384);
        int front = 0;
        matrixDepth = 0;
        currentMatrix.set(baseMatrix);
        Stage current = level;
        for (int i = 0; i < current.backLayerCount; i++) {
            Stage.largeSlots[i].draw();
        }
        for (int i = 0; i < current.midLayerCount; i++) {
            Stage.smallSlots[i].draw();
        }
        // A level body matrix, when present, applies to the sprites only, not to the layers.
        Matrix4 transform = level.body;
        if (transform == null) {
            drawSprites();
        } else {
            pushMatrix(transform);
            drawSprites();
            popMatrix();
        }
        Stage data = level;
        for (; front < data.frontLayerCount; front++) {
            Stage.smallSlotsC[front].draw();
        }
        // fill the area below the ground with black
        Box box = screenBox;
        float bottom = box.maxY;
        float ground = data.deadline;
        float left;
        float width;
        float height;
        // When the visible box reaches below the stage deadline the gap is filled from there;
        // otherwise the tallest front layer's bottom edge is the line. The fill reaches two units
        // past the box width.
        if (bottom > ground) {
            left = box.minX;
            width = box.maxX - left + 2.0F;
            height = bottom - ground;
            Clipping.draw(-16777216, left, ground, width, height);
        } else {
            SceneNode tallest = data.tallestLayer;
            if (tallest != null) {
                ground = tallest.drawY + tallest.clipBottom;
                if (bottom > ground) {
                    left = box.minX;
                    width = box.maxX - left + 2.0F;
                    height = bottom - ground + 2.0F;
                    Clipping.draw(-16777216, left, ground, width, height);
                }
            }
        }
        // Render context offset and scale are reset and marked dirty before the overlay and UI.
        RenderContext.offsetX = 0.0F;
        RenderContext.offsetY = 0.0F;
        RenderContext.scale = 1.0F;
        RenderContext.dirtyFlags |= 1;
        GlRenderer.applyState();
        ScreenFlash overlay = this.flash;
        // The flash image gets its current color and full-view transform only while a flash runs.
        if (overlay.duration != -1) {
            SpriteQuad image = ScreenFlash.image;
            image.index = overlay.currentColor;
            image.setTransform(ScreenFlash.transform);
        }
        root.onRemoved();
    }

    /**
     * Queues an event for target at gameTime + delay, reusing a pooled ScheduledEvent when one is
     * free. Example: delay 720 at gameTime 1000 runs at 1720, one second later. The heap array
     * doubles once the new size reaches its length, because slot 0 stays empty and the last used
     * index equals the size.
     */
    public final void schedule(int delay, EventDispatcher target, int eventId, Object data) {
        ScheduledEvent event = ScheduledEvent.freeList;
        if (event != null) {
            ScheduledEvent.freeList = event.nextFree;
            event.nextFree = null;
        } else {
            event = new ScheduledEvent();
        }
        event.eventId = eventId;
        event.data = data;
        event.target = target;
        event.time = gameTime + delay;
        com.android.billingclient.api.y_2 queue = eventQueue;
        int size = ++queue.a;
        ScheduledEvent[] heap = (ScheduledEvent[]) queue.b;
        if (size >= heap.length) {
            ScheduledEvent[] grown = new ScheduledEvent[heap.length * 2];
            int length = heap.length;
            MainActivity activity = Platform.activity;
            System.arraycopy(heap, 0, grown, 0, length);
            queue.b = grown;
        }
        ScheduledEvent[] entries = (ScheduledEvent[]) queue.b;
        int index = queue.a;
        entries[index] = event;
        // sift the new event up the binary heap ordered by time
        int parent;
        for (; index > 1; index = parent) {
            parent = index >> 1;
            ScheduledEvent[] nodes = (ScheduledEvent[]) queue.b;
            ScheduledEvent upper = nodes[parent];
            ScheduledEvent lower = nodes[index];
            // Times are compared by subtraction, so the order holds across int wraparound; equal
            // times stop the sift and keep the earlier event above.
            if (upper.time - lower.time <= 0) {
                break;
            }
            nodes[parent] = lower;
            nodes[index] = upper;
        }
    }

    @Override
    public final void onHide() {
        GameObject last = sentinelTail;
        GameObject node = sentinelHead;
        while (true) {
            node = node.linkB;
            if (node == last) {
                break;
            }
        }
        resetFeedback();
    }

    @Override
    public final void onPointerMove(int x, int y) {}

    /**
     * Presses reach the UI only in dialog and results states; gameplay touches come through
     * handleInput.
     */
    @Override
    public final void onPointerDown(int x, int y) {
        if ((1 << state & 0x18) != 0) {
            root.onPointerPressed(x, y);
        }
    }

    /**
     * Builds and shows the control help. Gamepad help is chosen when either player's input id is 8
     * to 11, keyboard help only when player 1 uses id 6, gamepad winning when both hold; other
     * setups show nothing. The page is refilled from scratch on each call. On levels whose
     * ItemData typeId is 0 it appears four seconds later through event 6, otherwise at once.
     */
    public final void showControls() {
        int input = player1Input;
        boolean keyboard = true;
        int delaySeconds = 0;
        boolean gamepad = (1 << input & 0xf00) != 0;
        int second = player2Input;
        if (second != -1) {
            gamepad |= (1 << second & 0xf00) != 0;
        }
        if (input != 6) {
            keyboard = false;
        }
        if (!gamepad && !keyboard) {
            return;
        }
        if (controlsPage == null) {
            (controlsPage = new Page()).anchor = LayoutParams.DEFAULT;
        }
        Page page = controlsPage;
        page.count = 0;
        page.itemWidth = 0;
        page.itemHeight = 0;
        if (gamepad) {
            String first = StringTable.getString(93, 0);
            page.add(app.data.GameApp.loadFont(9), first);
            String secondText = StringTable.getString(94, 0);
            controlsPage.add(app.data.GameApp.loadFont(8), secondText);
            String third = StringTable.getString(92, 0);
            controlsPage.add(app.data.GameApp.loadFont(2), third);
            String fourth = StringTable.getString(90, 0);
            controlsPage.add(app.data.GameApp.loadFont(5), fourth);
        } else if (keyboard) {
            page.add(SpriteQuad.getPooled(6), StringTable.getString(91, 0));
            controlsPage.add(SpriteQuad.getPooled(11), StringTable.getString(93, 0));
            controlsPage.add(SpriteQuad.getPooled(10), StringTable.getString(94, 0));
            controlsPage.add(SpriteQuad.getPooled(8), StringTable.getString(92, 0));
            controlsPage.add(SpriteQuad.getPooled(9), StringTable.getString(90, 0));
        }
        if (setup.imageRef.typeId == 0) {
            delaySeconds = 4;
        }
        if (delaySeconds == 0) {
            showControlsPage();
        } else {
            instance.schedule(delaySeconds * 720, this, 6, Boolean.TRUE);
        }
    }

    /**
     * Touch release. Dialog and results states forward it to the UI, any release while paused
     * resumes, and while playing a release inside the 100 by 100 corner below the letterbox
     * pauses.
     */
    @Override
    public final void onPointerUp(int x, int y) {
        int current = this.state;
        if ((1 << current & 0x18) != 0) {
            root.onPointerReleased(x, y);
            return;
        }
        if (current == 2) {
            this.state = previousState;
            previousState = -1;
            setPaused(false, false, false);
            return;
        }
        if (current == 1 && x < 100 && y < letterboxOffset + 100) {
            pause();
        }
    }

    /**
     * Prepares a mid-level dialog: each ship still racing (status 1) has its input cleared and
     * controls locked for 288 ticks (0.4 s), and slowdown eases from 1 to 0.1 over those ticks at
     * 0.9 × 720 / 288 = 2.25 per second. When that easing ends below 1, onTick pauses the world
     * under the dialog.
     */
    public final void continueWithReward(DialogSequence action) {
        AppState appState = GameUtil.state;
        for (int i = 0; i < playerCount; i++) {
            PlayerShip player = players[i];
            if (!player.isDestroyed() && player.status == 1) {
                player.keyMask = 0;
                player.stickX = 0;
                player.stickY = 0;
                player.keyEdges = 0;
                player.touchTime = -1;
                player.steerPointer = -1;
                player.steerFactor = 1.0F;
                player.actionPointer = -1;
                player.gesture = -1;
                player.actionTime = -1;
                player.resetInput();
                player.controlLockUntil = gameTime + 288;
                player.moveSpeed = 0.0F;
                player.moveX = 0.0F;
                player.moveY = 0.0F;
            }
        }
        slowdown = 1.0F;
        slowdownTimer = 288;
        slowdownTarget = 0.1F;
        slowdownRate = Math.abs(0.1F - 1.0F) * 720.0F / 288;
        openDialog(action, 6);
    }

    /**
     * Adds bits for the two analog triggers: (10000 - a) >> 31 & 1 is 1 only when a exceeds 10000.
     * Example: axes[4] 20000 sets bit 7 (128) while axes[5] 5000 leaves bit 8 clear; meta passes
     * through unchanged.
     */
    @Override
    public final int computeInputState(int port, int state, int meta, int[] axes) {
        return (10000 - axes[4] >> 31 & 1) << 7 | meta | (10000 - axes[5] >> 31 & 1) << 8;
    }

    /**
     * Hides the HUD, sets particle layer mask 8, enters state 3 and attaches the dialog; dialogId
     * becomes the dialog's eventType so handleEvent later knows which one closed (4 intro, 5
     * outro, 6 mid-level).
     */
    public final void openDialog(DialogSequence action, int dialogId) {
        hideOverlays();
        ParticleSystem particles = ParticleSystem.instance;
        particles.pendingBursts = 0;
        particles.layerMask = 8;
        state = 3;
        DialogScreen screen = dialog;
        screen.eventType = dialogId;
        screen.open(action, false, -8, dialogId);
        root.add(dialog);
        dialog.attachToRoot();
    }

    @Override
    public final int mapKeyCode(int key) {
        // Only the low byte indexes the table. Trace: entry 9 gives mask (9 - 1) >> 31 = 0 and
        // returns 9; entry 0 gives -1 >> 31, all ones, and returns key.
        int mapped = keyCodeTable[key & 0xff] & 0xff;
        // keep the original key when the table has no entry for it
        int unmapped = mapped - 1 >> 31;
        return mapped & ~unmapped | key & unmapped;
    }

    /**
     * Attaches the HUD if needed and starts its slide in with swipeState 1 and offset 100;
     * hideOverlays and event 3 slide it out with swipeState 2 and offset 0. While paused the
     * loading label is shown again.
     */
    public final void showHud() {
        if (!menuController.isAttached()) {
            root.add(menuController);
        }
        MenuController hud = menuController;
        hud.swipeState = 1;
        hud.startAngle = GameApp.sdkLevel;
        hud.offset = 100;
        if (state == 2) {
            GameUtil.showLabel(root, loadingLabel, true);
        }
    }

    @Override
    public final void onShow() {
        GameObject last = sentinelTail;
        GameObject node = sentinelHead;
        while (true) {
            node = node.linkB;
            if (node == last) {
                return;
            }
        }
    }

    /**
     * Optionally restarts the stage, then prepares the ships and calls onPause on every live
     * object; onSuspend passes false on the tutorial path and true on the direct start.
     */
    public final void preparePlayers(boolean restart) {
        if (restart) {
            level.restart();
        }
        player1.prepare();
        PlayerShip second = player2;
        if (second != null) {
            second.prepare();
        }
        for (GameObject effect = collectLive(); effect != null; effect = effect.linkA) {
            effect.onPause();
        }
    }

    /**
     * Relayout on viewport change, skipped only while setup is still in state 0.
     */
    @Override
    public final void onViewportChanged(int width, int height) {
        if (state != 0) {
            layout();
        }
    }

    /**
     * Clears the recorded rumble output of each player on a controller port whose last sent values
     * were nonzero.
     */
    public final void resetFeedback() {
        for (int i = 0; i < playerCount; i++) {
            ControllerFeedback controller = feedback[i];
            if (controller.port != -1 && (controller.sentValue != 0 || controller.sentSecondary != 0)) {
                controller.sentValue = 0;
                controller.sentSecondary = 0;
                MainActivity activity = Platform.activity;
            }
        }
    }

    /**
     * Recomputes screen metrics and places every HUD element. Screens wider than 2000 get a 16
     * margin. The status panel anchors to the left edge for player index 0 and mirrors to the
     * right edge for later indices by negating direction. Example at width 1920 for index 0:
     * anchorX 90, slot centers 110, 175, 240, 305, so slot lefts 85, 150, 215, 280; for index 1
     * anchorX is 1830 and slots step left by 65.
     */
    public final void layout() {
        updateScreenMetrics();
        MenuController hud = menuController;
        int width = screenWidth;
        int top = letterboxOffset;
        MenuController.instanceCount = 0;
        if (width > 2000) {
            MenuController.instanceCount = 16;
        }
        int margin = MenuController.instanceCount;
        hud.view.setBounds(margin, top, 96, 80);
        SpriteQuad frame = SpriteQuad.getPooled(3);
        int center = width / 2;
        int frameHeight = frame.height;
        hud.dragTracker.setBounds(center, top + 27, 0, frameHeight);
        VehicleStatusHud overlay = hud.leftPointer;
        int edge = screenWidth;
        int overlayTop = letterboxOffset;
        int direction;
        if (overlay.playerIndex > 0) {
            direction = -1;
        } else {
            edge = 0;
            direction = 1;
        }
        float mirror = direction;
        overlay.tempPoint.setScale(mirror, 1.0F);
        int offset = MenuController.instanceCount + 90;
        int anchorX = offset * direction + edge;
        overlay.offsetX = anchorX;
        int anchorY = overlayTop + 27;
        overlay.offsetY = anchorY;
        overlay.shadowX = direction * 0 + edge;
        overlay.shadowY = overlayTop;
        overlay.iconX = anchorX - (overlay.badgeWidth - overlay.barScale) * direction / 2;
        overlay.iconY = anchorY + 6 - overlay.barHeight;
        int itemX = direction * 20 + anchorX;
        int itemY = anchorY + 15;
        int item = 0;
        while (true) {
            FadingSelectableActor[] items = overlay.slots;
            if (item >= items.length) {
                break;
            }
            items[item].setBounds(itemX - 25, itemY, 50, 66);
            itemX += direction * 65;
            item++;
        }
        SpriteQuad frameImage = overlay.backgroundSprite;
        overlay.textX = (offset + frameImage.width) * direction + edge;
        overlay.textY = overlay.offsetY + frameImage.height;
        // Text aligns away from the edge the panel hangs on.
        overlay.textAlign = direction > 0 ? 2 : 1;
        hud.setBounds(0, top, 96, 80);
        Label label = loadingLabel;
        short labelWidth = label.width;
        int labelHeight = label.font.lineHeight();
        // The loading label is centered on the full screen, not on the letterboxed view.
        loadingLabel.setBounds((screenWidth - labelWidth) / 2, (screenHeight - labelHeight) / 2, labelWidth, labelHeight);
        root.setBounds(0, 0, screenWidth, screenHeight);
        root.screenChanged();
    }

    /**
     * Computes the world rectangle on screen when zoomed about the view center. Example: viewWidth
     * 800 and zoom 2 give inset 0.25, so the box starts 200 right of the camera and spans 400;
     * zoom 1 gives inset 0 and the plain view.
     */
    public final void updateScreenBox() {
        float scale = this.zoom;
        float inset = 0.5F - 0.5F / scale;
        float x = cameraX + shakeX;
        float width = viewWidth;
        float left = width * inset + x;
        float y = cameraY + shakeY - letterboxOffset;
        float height = viewHeight;
        float top = inset * height + y;
        Box box = screenBox;
        box.minX = left;
        box.minY = top;
        box.maxX = width / scale + left;
        box.maxY = height / scale + top;
    }

    @Override
    public final void onSuspend() {
        boolean alreadyStarted = started;
        if (!alreadyStarted) {
            started = true;
            ResourceSlot current = setup;
            ItemData info = current.imageRef;
            level = info.iconRef;
            // Live objects and every pending or deferred event are dropped before the clocks
            // restart at zero, so no old event fires on the new timeline.
            clearAll();
            discardEvents();
            SpawnControl.halted = false;
            GameWorld2.gameTime = 0;
            GameWorld.currentTick = 0;
            GameWorld.scrollTick = 0;
            uiDelta = 0;
            GameWorld.cameraScale = 0.0F;
            GameWorld2.uiDeltaSeconds = 0.0F;
            int[] deltas = GameWorld2.screenPixels;
            deltas[0] = 0;
            deltas[1] = 0;
            float[] seconds = GameWorld2.screenScale;
            seconds[0] = 0.0F;
            seconds[1] = 0.0F;
            slowdownTimer = -1;
            slowdown = 1.0F;
            gameSpeedTimer = -1;
            gameSpeed = 1.0F;
            uiSpeed = 1.0F;
            Counters store = counters;
            int size = store.size;
            for (int i = 0; i < size; i++) {
                store.set(i, 0);
            }
            state = 0;
            running = true;
            resultStage = 0;
            outcome = 0;
            resetCount = 0;
            this.previousState = -1;
            this.offerRetry = false;
            pendingKey = -1;
            // Refreshes touchControls, which showTutorial reads next.
            configurationChanged();
            showTutorial = GameWorld2.touchControls && info.typeId == 0 && !info.hasExtra;
            updateScreenMetrics();
            // Effect lifetimes depend on frameCount: below 250 they are derived from
            // max(frameCount - 100, 0) and the explosion budget is 36; otherwise fade times are 0
            // and the budget is 0, or -1 above 500.
            int performance = GameApp.frameCount;
            int explosionBudget;
            if (performance < 250) {
                performance -= 100;
                int load = Math.max(performance, 0);
                int shellLife = androidx.activity.f_2.b(load, 2160, 150, 2160);
                int fadeLife = androidx.activity.f_2.b(load, 7200, 150, 7200);
                ShellEffect.lifetime = shellLife;
                ShellEffect.fadeTime = fadeLife;
                SparkEffect.lifetime = shellLife;
                SparkEffect.fadeTime = fadeLife;
                explosionBudget = 36;
            } else {
                ShellEffect.fadeTime = 0;
                SparkEffect.fadeTime = 0;
                explosionBudget = performance > 500 ? -1 : 0;
            }
            ExplosionEffect.budget = explosionBudget;
            // Fifty explosion slots are marked empty with -1.
            for (int i = 0; i < 50; i++) {
                ExplosionEffect.slots[i] = -1;
            }
            // Root keeps only the HUD; other screens are added later as needed.
            root.removeAll();
            root.add(menuController);
            Stage data = level;
            if (Stage.camera == null) {
                Stage.camera = new ProductDetails(0);
            }
            data.removeAllListeners();
            for (int i = 0; i < 21; i++) {
                Stage.tierConfigs[i] = null;
                Stage.animationTypes[i] = null;
                com.android.billingclient.api.y_2 queue = Stage.tierLists[i];
                if (queue != null) {
                    queue.d();
                }
            }
            for (int i = 0; i < 5; i++) {
                Stage.frameGroups[i] = null;
            }
            data.stateMachine = UpgradeTable.blendStats(current.frameCount, current.prevNode != null);
            Stage.liveCount = 0;
            for (int i = 0; i < 9; i++) {
                Stage.groupCounts[i] = 0;
                Stage.countByKind[i] = 0;
            }
            for (int i = 0; i < 21; i++) {
                Stage.countByTier[i] = 0;
                Stage.lastUsedByTier[i] = 0;
                Stage.tierTotals[i] = 0;
            }
            for (int i = 0; i < 5; i++) {
                Stage.levelCounts[i] = 0;
            }
            // Both counter maps are wiped by zeroing every key slot, every value slot and the
            // size.
            CounterHashMap spawnTimes = Stage.emptyList;
            for (int i = 0; i < spawnTimes.capacity; i++) {
                ((long[]) spawnTimes.keys)[i] = 0L;
                ((int[]) spawnTimes.values)[i] = 0;
            }
            spawnTimes.size = 0;
            CounterHashMap killTimes = Stage.keyCounts;
            for (int i = 0; i < killTimes.capacity; i++) {
                ((long[]) killTimes.keys)[i] = 0L;
                ((int[]) killTimes.values)[i] = 0;
            }
            killTimes.size = 0;
            // Per-run stage values return to their base copies, so changes made during an earlier
            // run do not carry over.
            data.flags = data.baseFlags;
            data.startY = data.baseStartY;
            data.groundY = data.baseGroundY;
            data.ceilingY = data.baseCurve;
            data.gravity = data.baseGravity;
            data.jumpSpeed = data.baseJumpSpeed;
            int trackTotal = data.projectiles.length + data.emitters.length;
            SpriteGroup[] previousEvents = Stage.bullets;
            // The array is shared by projectiles and emitters, so it must hold their sum; it grows
            // only when too small.
            if (previousEvents == null || previousEvents.length < trackTotal) {
                Stage.bullets = new SpriteGroup[trackTotal];
            }
            SpriteGroup[] events = Stage.bullets;
            int tile = viewWidth;
            int start = data.screenX();
            int index = 0;
            int activeCount = 0;
            int position = 0;
            // Projectile triggers: entries with flag bit 1 are skipped; flag bit 2 sets an
            // absolute position, otherwise distances accumulate, and the trigger lies (frameIndex
            // + 1) >> 1 view widths before the position. With viewWidth 800, relative distances
            // 1000 then 500 and frameIndex 1 give positions 1000 and 1500 and triggers 200 and
            // 700; only triggers at or right of the start are kept.
            while (true) {
                SpriteGroup[] track = data.projectiles;
                if (index >= track.length) {
                    break;
                }
                SpriteGroup event = track[index];
                int flags = event.flipFlags;
                if ((flags & 1) == 0) {
                    int distance = event.animationSpeed;
                    int screens = event.frameIndex + 1 >> 1;
                    if ((flags & 2) == 0) {
                        position += distance;
                    } else {
                        position = distance;
                    }
                    int trigger = position - screens * tile;
                    if (start <= trigger) {
                        event.mirrored = true;
                        event.originX = position;
                        event.originY = 0.0F;
                        event.rotation = trigger;
                        event.spacing = 0.0F;
                        events[activeCount] = event;
                        activeCount++;
                    }
                }
                index++;
            }
            // Emitter triggers come from the pooled track's placement on its layer, moved back by
            // whole view widths and frameIndex × distance, then divided by the layer's scaleX into
            // scroll units; spacing keeps 1 - scaleX for the layer's parallax.
            int anchoredIndex = 0;
            while (true) {
                Pickup[] anchored = data.emitters;
                if (anchoredIndex >= anchored.length) {
                    break;
                }
                Pickup event = anchored[anchoredIndex];
                if ((event.flipFlags & 1) == 0) {
                    int objectId = event.frameCount;
                    Track object = (Track) PoolNode.pool[objectId];
                    Joint layer = object.owner;
                    Transform placement = object.transform;
                    int distance = event.animationSpeed;
                    int screens = event.frameIndex;
                    float x = placement.tx;
                    float y = placement.ty;
                    float trigger = (layer.offsetX + x - ((screens + 1 >> 1) * tile + screens * distance)) / layer.scaleX;
                    if (!(start > trigger)) {
                        event.rotation = trigger;
                        event.originX = layer.computeOffset(x, trigger);
                        event.originY = y;
                        event.spacing = 1.0F - layer.scaleX;
                        events[activeCount] = event;
                        activeCount++;
                    }
                }
                anchoredIndex++;
            }
            Stage.bulletCount = activeCount;
            int visited = 0;
            // The kept triggers are sorted after their count is stored in Stage.bulletCount.
            MathUtil.sortEvents(data, events, 0, activeCount);
            for (; visited < activeCount; visited++) {}
            int spawnTotal = data.sparks.length;
            TrackData[] previousSpawns = Stage.effects;
            if (previousSpawns == null || previousSpawns.length < spawnTotal) {
                Stage.effects = new TrackData[spawnTotal];
            }
            TrackData[] spawns = Stage.effects;
            int spawnTile = viewWidth;
            int spawnStart = data.screenX();
            int spawnIndex = 0;
            int spawnCount = 0;
            while (true) {
                TrackData[] list = data.sparks;
                if (spawnIndex >= list.length) {
                    break;
                }
                TrackData event = list[spawnIndex];
                // Spark triggers work like emitter triggers without the distance term, and every
                // kept one is put on layer 2.
                if ((event.flipFlags & 1) == 0) {
                    int objectId = event.phase;
                    Track object = (Track) PoolNode.pool[objectId];
                    Joint layer = object.owner;
                    Transform placement = object.transform;
                    int screens = event.frameIndex + 1 >> 1;
                    float x = placement.tx;
                    float y = placement.ty;
                    float trigger = (layer.offsetX + x - screens * spawnTile) / layer.scaleX;
                    if (!(spawnStart > trigger)) {
                        event.layer = 2;
                        event.rotation = trigger;
                        event.originX = layer.computeOffset(x, trigger);
                        event.originY = y;
                        event.spacing = 1.0F - layer.scaleX;
                        spawns[spawnCount] = event;
                        spawnCount++;
                    }
                }
                spawnIndex++;
            }
            Stage.effectCount = spawnCount;
            MathUtil.sortEvents(data, spawns, 0, spawnCount);
            for (int i = 0; i < spawnCount; i++) {}
            // Waypoint groups are indexed by the tag key of their names.
            LongMap tagged = Stage.nodeMap;
            tagged.clear();
            int tagIndex = 0;
            tagged.size = 0;
            while (true) {
                NodeGroup[] list = data.waypoints;
                if (tagIndex >= list.length) {
                    break;
                }
                NodeGroup event = list[tagIndex];
                tagged.put(MathUtil.tagKey(event.name), event);
                tagIndex++;
            }
            // Slots left from the previous run get activate, the same call stop makes, before all
            // layer counts are zeroed.
            for (int i = 0; i < data.layerCount; i++) {
                Stage.manySlots[i].activate();
            }
            data.layerCount = 0;
            data.backLayerCount = 0;
            data.midLayerCount = 0;
            data.frontLayerCount = 0;
            data.spriteLayerCount = 0;
            // The pending decal list is emptied, then used as a count with parallel sort-key and
            // ColorTrack arrays that double together when full.
            androidx.activity.result.g_2 decals = Stage.pendingEvents;
            decals.a = 0;
            decals.b = 0;
            int emitterCount = Emitters.all.length;
            for (int i = 0; i < emitterCount; i++) {
                Object owner = Emitters.all[i].owner;
            }
            Joint[] layers = data.sprite.joints;
            int layerIndex = 0;
            SceneNode[] midLayers;
            SceneNode[] backLayers;
            SceneNode[] frontLayers;
            SceneNode[] spriteLayers;
            while (true) {
                int layerTotal = layers.length;
                midLayers = Stage.smallSlots;
                backLayers = Stage.largeSlots;
                frontLayers = Stage.smallSlotsC;
                spriteLayers = Stage.mediumSlots;
                if (layerIndex >= layerTotal) {
                    break;
                }
                Joint layer = layers[layerIndex];
                // Visible joints are sorted by their layer byte: 0 back, 1 front, 2 mid, 3 sprite
                // layers; a kind 3 joint also yields its visible tracks of type 113 or 114 as
                // decals.
                if (layer.visible) {
                    byte kind = layer.layer;
                    if (kind != 0) {
                        if (kind != 1) {
                            if (kind != 2) {
                                if (kind == 3) {
                                    data.spriteLayerCount = data.collectLayers(spriteLayers, data.spriteLayerCount, layer);
                                    int objectIndex = layer.firstTrack;
                                    int end = layer.trackCount + objectIndex;
                                    Track[] objects = layer.animation.tracks;
                                    for (; objectIndex < end; objectIndex++) {
                                        Track object = objects[objectIndex];
                                        byte type = object.type;
                                        if (type == 113 || type == 114) {
                                            ColorTrack decal = (ColorTrack) object;
                                            if (decal.transform.visible) {
                                                int next = decals.a + 1;
                                                ColorTrack[] entries = (ColorTrack[]) decals.d;
                                                if (next >= entries.length) {
                                                    int capacity = entries.length * 2;
                                                    int[] keys = new int[capacity];
                                                    int[] oldKeys = (int[]) decals.c;
                                                    int length = oldKeys.length;
                                                    MainActivity activity = Platform.activity;
                                                    System.arraycopy(oldKeys, 0, keys, 0, length);
                                                    decals.c = keys;
                                                    ColorTrack[] grown = new ColorTrack[capacity];
                                                    ColorTrack[] old = (ColorTrack[]) decals.d;
                                                    System.arraycopy(old, 0, grown, 0, old.length);
                                                    decals.d = grown;
                                                }
                                                int target = decals.a++;
                                                ((ColorTrack[]) decals.d)[target] = decal;
                                            }
                                        }
                                    }
                                }
                            } else {
                                data.midLayerCount = data.collectLayers(midLayers, data.midLayerCount, layer);
                            }
                        } else {
                            data.frontLayerCount = data.collectLayers(frontLayers, data.frontLayerCount, layer);
                        }
                    } else {
                        data.backLayerCount = data.collectLayers(backLayers, data.backLayerCount, layer);
                    }
                }
                layerIndex++;
            }
            data.layerCount = 0;
            SceneNode[] allLayers = Stage.manySlots;
            // manySlots becomes back, mid, sprite and front layers concatenated in that order,
            // each copySlots call returning the new count.
            data.layerCount = Stage.copySlots(allLayers,
                    data.layerCount = Stage.copySlots(allLayers, data.layerCount = Stage.copySlots(allLayers, data.layerCount = Stage.copySlots(allLayers, 0, backLayers, data.backLayerCount), midLayers, data.midLayerCount), spriteLayers,
                    data.spriteLayerCount), frontLayers, data.frontLayerCount);
            // Sprite-layer tasks get layer 2 and flags 10240, so their draw key in drawSprites is
            // 0x02002800.
            for (int i = 0; i < data.spriteLayerCount; i++) {
                Sprite sprite = spriteLayers[i].task;
                sprite.layer = (byte) 2;
                sprite.drawFlags = 10240;
            }
            // Tallest front layer by clipBottom, which onEnter fills below with black; with no
            // front layer, or all extents 0, it stays null.
            int tallestExtent = 0;
            SceneNode tallest = null;
            for (int i = 0; i < data.frontLayerCount; i++) {
                SceneNode candidate = frontLayers[i];
                int extent = candidate.clipBottom;
                if (extent > tallestExtent) {
                    tallest = candidate;
                    tallestExtent = extent;
                }
            }
            data.tallestLayer = tallest;
            // The stage background color is forced opaque.
            data.clearColor = data.sprite.baseTime | 0xff000000;
            // Decals whose right edge lies left of the start are dropped; the rest are compacted
            // in place, keyed by the floor of their left edge minus delay, and sorted by that key.
            float startX = level.screenX();
            int kept = 0;
            for (int i = 0; i < decals.a; i++) {
                ColorTrack decal = ((ColorTrack[]) decals.d)[i];
                Transform placement = decal.transform;
                float x = decal.owner.offsetX + placement.tx;
                short imageId = placement.index;
                MeshBuilder.parts[imageId].resetBounds();
                Box bounds = MeshBuilder.boxA;
                float left = bounds.minX + x - decal.delay;
                if (!(x + bounds.maxX < startX)) {
                    int sortKey = (int) Math.floor(left);
                    ((ColorTrack[]) decals.d)[kept] = decal;
                    ((int[]) decals.c)[kept] = sortKey;
                    kept++;
                }
            }
            decals.a = kept;
            ColorTrack[] sortedDecals = (ColorTrack[]) decals.d;
            MathUtil.sortByKey(kept, (int[]) decals.c, sortedDecals);
            for (int i = 0; i < data.layerCount; i++) {
                allLayers[i].release(Stage.camera);
            }
            int script = data.variant;
            // The level's spawn script starts at the origin and every active spawner's progress
            // resets.
            Spawner.start((Instruction) PoolNode.pool[script], data, GameUtils.translateScratch(0.0F, 0.0F));
            for (int i = 0; i < Spawner.count; i++) {
                Spawner.active[i].progress = 0;
            }
            // The camera starts at the level's start x with scrollY 0, so cameraY is
            // -clampedHeight, and each screen effect is marked ended with -1.
            clearColor = level.clearColor;
            scrollY = 0.0F;
            updateLevelBounds();
            Stage startData = level;
            int initialSpeed = startData.spawnTime;
            float startPosition = worldX = startData.screenX();
            scrollY = 0.0F;
            scrollSpeed = initialSpeed;
            cameraStepX = 0.0F;
            GameWorld2.scrollBonus = 0;
            cameraX = startPosition;
            cameraY = 0.0F - clampedHeight;
            nextScrollMark = Integer.MAX_VALUE;
            scrollMarkStep = 0;
            scrollRate = 0.0F;
            targetScrollSpeed = 0.0F;
            scrollPriority = -1;
            zoom = 1.0F;
            shakeX = 0.0F;
            shakeY = 0.0F;
            shakeEnd = -1;
            zoomEnd = -1;
            colorEnd = -1;
            updateScreenBox();
            ScreenFlash overlay = this.flash;
            // The flash image loads once; its transform stretches it over the view, shifted down
            // by the letterbox.
            if (ScreenFlash.image == null) {
                ScreenFlash.image = Assets.getImage(1057);
            }
            int flashWidth = viewWidth;
            int flashHeight = viewHeight;
            SpriteQuad flashImage = ScreenFlash.image;
            int imageWidth = flashImage.width;
            int imageHeight = flashImage.height;
            float widthF = imageWidth;
            float scaleX = flashWidth / widthF;
            float heightF = imageHeight;
            float scaleY = flashHeight / heightF;
            int offsetX = (flashWidth - (int) (widthF * scaleX)) / 2;
            int offsetY = (flashHeight - (int) (heightF * scaleY)) / 2 + letterboxOffset;
            Affine2 flashTransform = ScreenFlash.transform;
            flashTransform.setScale(scaleX, scaleY);
            flashTransform.tx = offsetX;
            flashTransform.ty = offsetY;
            overlay.duration = -1;
            applyColorMatrix(Matrix4.IDENTITY);
            player1Input = current.frameWidth;
            player2Input = current.frameHeight;
            player1 = null;
            player2 = null;
            playerCount = 0;
            activePlayerCount = 0;
            finishedCount = 0;
            perkMask = 0;
            twoVehicles = setup.prevNode != null;
            Stage spawnData = level;
            // The default spawn is 480 right of the start with y 450 less than worldRight; a
            // facing marker replaces it, but its x never goes left of the start.
            float scrollStart = worldX;
            float spawnX = 480.0F + scrollStart;
            float spawnY = worldRight - 450.0F;
            short marker = spawnData.facing;
            if (marker != -1) {
                Transform placement = ((Track) PoolNode.pool[marker]).transform;
                spawnX = Math.max(placement.tx, scrollStart);
                spawnY = placement.ty;
            }
            ResourceSlot setupNow = instance.setup;
            // Ships come from a free list when one is available.
            PlayerShip first = PlayerShip.freeList;
            if (first != null) {
                PlayerShip.freeList = first.nextFree;
                first.nextFree = null;
            } else {
                first = new PlayerShip();
            }
            first.init(setupNow.nextNode, GameUtils.translateScratch(spawnX, spawnY));
            instance.addPlayer(first);
            // A second ship is added only when the setup's frameHeight, also player 2's input id,
            // is not -1; it spawns 380 right of the start with y 700 less than worldRight.
            if (setupNow.frameHeight != -1) {
                float secondX = worldX + 380.0F;
                float secondY = worldRight - 700.0F;
                PlayerShip second = PlayerShip.freeList;
                if (second != null) {
                    PlayerShip.freeList = second.nextFree;
                    second.nextFree = null;
                } else {
                    second = new PlayerShip();
                }
                second.init(setupNow.prevNode, GameUtils.translateScratch(secondX, secondY));
                instance.addPlayer(second);
            }
            // gamepad inputs occupy ids 8..11; anything else has no controller port
            int port1 = player1Input;
            if ((1 << port1 & 0xf00) != 0) {
                port1 -= 8;
            } else {
                port1 = -1;
            }
            int port2 = player2Input;
            if ((1 << port2 & 0xf00) != 0) {
                port2 -= 8;
            } else {
                port2 = -1;
            }
            ControllerFeedback[] feedbacks = this.feedback;
            // sentValue and sentSecondary are set to -1 so the first tick records the zero values,
            // since 0 differs from -1.
            ControllerFeedback firstFeedback = feedbacks[0];
            firstFeedback.port = port1;
            firstFeedback.time = 0;
            firstFeedback.value = 0;
            firstFeedback.sentValue = -1;
            firstFeedback.priority = 0;
            firstFeedback.start = 0;
            firstFeedback.end = 0;
            firstFeedback.secondaryValue = 0;
            firstFeedback.sentSecondary = -1;
            firstFeedback.secondaryPriority = 0;
            firstFeedback.secondaryStart = 0;
            firstFeedback.secondaryEnd = 0;
            // The second rumble slot is reset only when two players joined.
            if (playerCount > 1) {
                ControllerFeedback secondFeedback = feedbacks[1];
                secondFeedback.port = port2;
                secondFeedback.time = 0;
                secondFeedback.value = 0;
                secondFeedback.sentValue = -1;
                secondFeedback.priority = 0;
                secondFeedback.start = 0;
                secondFeedback.end = 0;
                secondFeedback.secondaryValue = 0;
                secondFeedback.sentSecondary = -1;
                secondFeedback.secondaryPriority = 0;
                secondFeedback.secondaryStart = 0;
                secondFeedback.secondaryEnd = 0;
            }
            level.updateAll(worldX, scrollY);
            MenuController hud = menuController;
            // The HUD is rebuilt around player 1: resource bars, the upgrade timer bar, the timer
            // label, the pause button when enabled and the aim overlay when it exists.
            hud.removeAll();
            PlayerShip lead = instance.player1;
            VehicleStatusHud status = hud.leftPointer;
            status.vehicle = lead;
            status.playerIndex = lead.index;
            status.readout = null;
            status.sliceStart = -1;
            status.sliceEnd = -1;
            status.lastProgress = -1.0F;
            FadingSelectableActor[] items = status.slots;
            ((ResourceBar) items[0]).bind(lead.primaryResource);
            ((ResourceBar) items[1]).bind(lead.secondaryResource);
            ((ResourceBar) items[2]).bind(lead.tertiaryResource);
            TimerBar timerBar = (TimerBar) items[3];
            AttackSkill upgrade = lead.upgrade;
            timerBar.stateFlags = 0;
            timerBar.animator = MeshBuilder.parts[1364];
            timerBar.sliderOffset = 1.0F;
            AnimationPlayer frontSprite = timerBar.bodyTween;
            frontSprite.active = true;
            AnimationPlayer overlaySprite = timerBar.accentTween;
            overlaySprite.speed = 1;
            overlaySprite.frame2 = 0;
            timerBar.bind(upgrade);
            hud.add(status);
            ScoreLabel timer = hud.dragTracker;
            timer.cachedValue = Integer.MAX_VALUE;
            timer.setValue(0);
            timer.cachedValue = -1;
            hud.add(timer);
            hud.swipeState = 0;
            if (hud.dirty) {
                hud.add(hud.view);
            }
            AimLineRenderer controls = hud.menu;
            if (controls != null) {
                controls.missile = lead;
                hud.add(controls);
            }
            layout();
            // Three openings: the touch tutorial without a restart, a direct start with restart
            // and control help when the level has no intro, or a stopped world with intro dialog
            // 4, whose close resumes and restarts through handleEvent.
            state = 1;
            if (showTutorial) {
                showHud();
                preparePlayers(false);
                TutorialScreen screen = tutorial;
                screen.player = player1;
                screen.setBounds(0, 0, screenWidth, screenHeight);
                screen.phase = 0;
                screen.advancePhase();
                root.add(tutorial);
            } else if (info.stateA == null) {
                showHud();
                preparePlayers(true);
                showControls();
            } else {
                running = false;
                menuController.removeFromParent();
                openDialog(info.stateA, 4);
            }
        }
        ParticleSystem particles = ParticleSystem.instance;
        if (particles != null) {
            // Sets particle flag bit 0; onResume clears it.
            particles.flags = particles.flags & ~1 | 1;
        }
        if (state == 2) {
            GameUtil.showLabel(root, loadingLabel, true);
        }
    }

    @Override
    public final boolean handleInput(int previous, int current, int[] xs, int[] ys) {
        if ((1 << state & 0x1c) == 0 && touchControls) {
            PlayerShip player = player1;
            int top = letterboxOffset;
            int now = GameWorld2.gameTime;
            int changed = current ^ previous;
            int pressed;
            int pressedMask = pressed = changed & current;
            while (pressed != 0) {
                int bit = -pressed & pressed;
                pressed &= ~bit;
                int pointer = Integer.numberOfTrailingZeros(bit);
                int x = xs[pointer];
                int y = ys[pointer];
                int pauseSize = player.pauseZoneSize;
                // A press inside the top-left pause square, shifted down by the letterbox, pauses
                // and ends handling.
                if (x < pauseSize && y < pauseSize + top) {
                    player.steerPointer = -1;
                    instance.pause();
                    return true;
                }
                // Presses left of steerZoneWidth start steering when no steer pointer is active;
                // others start an action gesture when none is active, and extra presses are
                // ignored.
                if (x < player.steerZoneWidth) {
                    if (player.steerPointer == -1) {
                        player.steerPointer = pointer;
                        float touchX = x;
                        float touchY = y;
                        player.touchX = touchX;
                        player.touchY = touchY;
                        player.touchAnchorX = touchX;
                        player.touchAnchorY = touchY;
                        player.touchTime = now;
                        player.steerFactor = 1.0F;
                        // Control scheme 2 keeps the anchor at least 60 from the left, top and
                        // bottom edges.
                        if (Settings.controlScheme == 2) {
                            player.touchAnchorX = Math.max(touchX, 60.0F);
                            player.touchAnchorY = MathUtil.clamp(touchY, 60.0F, screenHeight - 60);
                        }
                        float relativeX = player.positionX - cameraX;
                        float relativeY = player.positionY - cameraY;
                        // Offset from the touch to the ship's screen position.
                        player.touchOffsetX = relativeX - touchX;
                        player.touchOffsetY = relativeY - touchY;
                    }
                    continue;
                }
                if (player.actionPointer == -1) {
                    player.actionPointer = pointer;
                    player.actionTime = now;
                    player.actionStartX = x;
                    player.actionStartY = y;
                    player.actionX = x;
                    player.actionY = y;
                    player.gesture = 0;
                }
            }
            int released = changed & previous;
            while (released != 0) {
                int bit = -released & released;
                released &= ~bit;
                int pointer = Integer.numberOfTrailingZeros(bit);
                int x = xs[pointer];
                int y = ys[pointer];
                // Releasing the steer pointer stops movement and collapses the anchor onto the
                // last touch point.
                if (player.steerPointer == pointer) {
                    player.steerPointer = -1;
                    player.touchTime = -1;
                    player.moveX = 0.0F;
                    player.moveY = 0.0F;
                    player.touchAnchorX = player.touchX;
                    player.touchAnchorY = player.touchY;
                    player.touchFlags |= 1;
                    continue;
                }
                if (player.actionPointer == pointer) {
                    player.actionPointer = -1;
                    player.actionX = x;
                    player.actionY = y;
                    int gesture = player.gesture;
                    // Action release by gesture: 0 fires a tap action, 1 releases the gesture key
                    // and fires aimed from the aim point, 2 and 3 release keys 6 and 3.
                    if (gesture == 0) {
                        player.fireAction(false, true);
                    } else if (gesture == 1) {
                        player.keyReleased(player.gestureKey);
                        player.actionStartX = Math.round(player.aimX);
                        player.actionStartY = Math.round(player.aimY);
                        player.fireAction(true, true);
                    } else if (gesture == 2) {
                        player.keyReleased(6);
                    } else if (gesture == 3) {
                        player.keyReleased(3);
                    }
                }
            }
            int action = player.actionPointer;
            if (action != -1) {
                int x = xs[action];
                int y = ys[action];
                player.actionX = x;
                player.actionY = y;
            }
            int steer = player.steerPointer;
            // Steering follows the pointer only when it was not pressed in this same call, since a
            // fresh press was already recorded.
            if (steer != -1 && (1 << steer & pressedMask) == 0) {
                int x = xs[steer];
                int y = ys[steer];
                float touchX = x;
                float touchY = y;
                float dx = touchX - player.touchX;
                float dy = touchY - player.touchY;
                // ignore jumps that are too large to be a drag
                if (!(dy * dy + dx * dx > 250000.0F)) {
                    player.touchX = touchX;
                    player.touchY = touchY;
                    player.touchTime = now;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onTick() {
        if (this.state == 2) {
            return;
        }
        boolean active = running;
        if (active) {
            int now = GameWorld2.gameTime;
            // Pops every event due by gameTime from the heap root, dispatching and recycling each;
            // events queued during dispatch that are already due run in the same loop.
            while (true) {
                com.android.billingclient.api.y_2 queue = eventQueue;
                ScheduledEvent[] heap = (ScheduledEvent[]) queue.b;
                ScheduledEvent event = heap[1];
                if (event != null && event.time <= now) {
                    int size = queue.a;
                    heap[1] = heap[size];
                    int remaining = queue.a = size - 1;
                    heap[size] = null;
                    if (remaining > 1) {
                        queue.f();
                    }
                } else {
                    event = null;
                }
                if (event == null) {
                    break;
                }
                event.target.dispatchEvent(event.eventId, event.data);
                event.recycle();
            }
            float seconds = GameWorld.cameraScale;
            float speed = scrollSpeed;
            // Speed moves toward the target by at most scrollRate × seconds. Example: speed 200,
            // target 300, rate 600 and 1/60 s give limit 10, so speed becomes 210.
            float gap = targetScrollSpeed - speed;
            float limit = scrollRate * seconds;
            scrollSpeed = MathUtil.clamp(gap, -limit, limit) + speed;
            float interfaceSeconds = GameWorld2.uiDeltaSeconds;
            float offsetY = scrollY;
            float target;
            // The lead ship steers scrollY: within margin of the lower limit the target comes from
            // jumpSpeed, within margin of the upper limit from minus gravity, else 0. margin is
            // half the span capped at 400, so limits 1000 and 200 give 400.
            if (activePlayerCount != 0) {
                float bottom = worldRight;
                float top = viewBottom;
                PlayerShip lead = activePlayers[0];
                float y = lead.positionY;
                float below = bottom - y + lead.lowerExtent;
                float above = -(top - y + lead.upperExtent);
                float margin = Math.min(400.0F, (bottom - top) * 0.5F);
                Stage data = level;
                float push = data.gravity;
                float pull = data.jumpSpeed;
                if (below < margin) {
                    target = androidx.activity.f_2.a(0.0F, pull, Math.max(below / margin, 0.0F), pull);
                } else if (above < margin) {
                    target = -androidx.activity.f_2.a(0.0F, push, Math.max(above / margin, 0.0F), push);
                } else {
                    target = 0.0F;
                }
            } else {
                target = 0.0F;
            }
            // scrollY closes 0.55 × interface seconds of the gap each tick.
            float difference = target - offsetY;
            float factor = interfaceSeconds * 0.55F;
            float newScrollY = scrollY = factor * difference + scrollY;
            float advance = seconds * scrollSpeed;
            float newScrollX = worldX += advance;
            cameraStepX = advance;
            cameraX = newScrollX;
            float newCameraY = cameraY = newScrollY - clampedHeight;
            viewBottom = Math.max(level.ceilingY, newCameraY);
            float position = worldX;
            int mark = nextScrollMark;
            // At most one mark is counted per tick, even if worldX passed several.
            if (position > mark) {
                int step = this.scrollMarkStep;
                nextScrollMark = mark + step;
                GameWorld2.scrollBonus += step;
            }
            int timer = this.slowdownTimer;
            // Slowdown eases on raw frame time; when its timer ends the value snaps to the target,
            // and a target below 1 pauses the world.
            if (timer >= 0) {
                int frameDelta = GameApp.scaleMode;
                this.slowdownTimer = timer - frameDelta;
                float value = this.slowdown;
                float goal = this.slowdownTarget;
                float step = frameDelta / 720.0F * slowdownRate;
                this.slowdown = MathUtil.clamp(goal - value, -step, step) + value;
                if (this.slowdownTimer <= 0 && (this.slowdown = this.slowdownTarget) < 1.0F) {
                    setPaused(true, false, false);
                    SoundManager.onPauseMenu();
                }
            }
            int warpTimer = this.gameSpeedTimer;
            // Game and interface speeds ease together; when the timer ends with gameSpeed not 1,
            // setGameSpeed(1, 1, 1440) eases both back.
            if (warpTimer >= 0) {
                int frameDelta = GameApp.scaleMode;
                this.gameSpeedTimer = warpTimer - frameDelta;
                float frameSeconds = frameDelta / 720.0F;
                float value = this.gameSpeed;
                float goal = gameSpeedTarget;
                float step = gameSpeedRate * frameSeconds;
                this.gameSpeed = MathUtil.clamp(goal - value, -step, step) + value;
                float interfaceValue = uiSpeed;
                float interfaceGoal = uiSpeedTarget;
                float interfaceStep = frameSeconds * uiSpeedRate;
                uiSpeed = MathUtil.clamp(interfaceGoal - interfaceValue, -interfaceStep, interfaceStep) + interfaceValue;
                if (this.gameSpeedTimer <= 0 && this.gameSpeed != 1.0F) {
                    setGameSpeed(1.0F, 1.0F, 1440);
                }
            }
            // Effects are sampled on game time; once the end tick passes, the last sampled shake,
            // zoom or color stays in place.
            int time = GameWorld.currentTick;
            int shakeUntil = this.shakeEnd;
            float[] values = SplineCurve.tempValues;
            if (time < shakeUntil) {
                float t = GameUtils.toWorldUnits(time - this.shakeStart);
                shakeCurve.evaluate(t);
                shakeX = values[0];
                shakeY = values[1];
            }
            if (time < zoomEnd) {
                float t = GameUtils.toWorldUnits(time - zoomStart);
                zoom = zoomCurve.valueAt(t);
            }
            // The color curve yields six values: three channel scales on the diagonal and three
            // offsets in the fourth column.
            if (time < colorEnd) {
                float t = GameUtils.toWorldUnits(time - colorStart);
                colorCurve.evaluate(t);
                float redScale = values[0];
                Matrix4 matrix = flashMatrix;
                matrix.m00 = redScale;
                matrix.m11 = values[1];
                matrix.m22 = values[2];
                matrix.m03 = values[3];
                matrix.m13 = values[4];
                matrix.m23 = values[5];
                applyColorMatrix(matrix);
            }
            int gameDelta = GameWorld.scrollTick;
            for (int i = 0; i < playerCount; i++) {
                ControllerFeedback controller = feedback[i];
                // Each controller's clock advances by the game delta even without a port; values
                // scale to 0..65535 and are recorded as sent only when they change.
                int elapsed = controller.time + gameDelta;
                controller.time = elapsed;
                if (controller.port != -1) {
                    if (elapsed < controller.end) {
                        float t = GameUtils.toWorldUnits(elapsed - controller.start);
                        controller.value = (int) (controller.curve.valueAt(t) * 65535.0F);
                    }
                    if (elapsed < controller.secondaryEnd) {
                        float t = GameUtils.toWorldUnits(elapsed - controller.secondaryStart);
                        controller.secondaryValue = (int) (controller.secondaryCurve.valueAt(t) * 65535.0F);
                    }
                    int sent = controller.sentValue;
                    int value = controller.value;
                    if (sent != value || controller.sentSecondary != controller.secondaryValue) {
                        controller.sentValue = value;
                        controller.sentSecondary = controller.secondaryValue;
                        MainActivity activity = Platform.activity;
                    }
                }
            }
            // The particle viewport gets the camera rectangle and pure translations: world to
            // screen subtracts the camera, world to scroll subtracts worldX, and each inverse adds
            // it back.
            updateScreenBox();
            ParticleTransform view = MathUtil.viewport;
            float left = cameraX;
            float top = cameraY;
            float width = viewWidth;
            float height = viewHeight;
            view.left = left;
            view.top = top;
            view.right = width + left;
            view.bottom = height + top;
            float negativeX = -left;
            float negativeY = -top;
            Affine2 worldToScreen = view.matrix;
            worldToScreen.m00 = 1.0F;
            worldToScreen.m01 = 0.0F;
            worldToScreen.m10 = 0.0F;
            worldToScreen.m11 = 1.0F;
            worldToScreen.tx = negativeX;
            worldToScreen.ty = negativeY;
            Affine2 screenToWorld = view.inverseMatrix;
            screenToWorld.m00 = 1.0F;
            screenToWorld.m01 = 0.0F;
            screenToWorld.m10 = 0.0F;
            screenToWorld.m11 = 1.0F;
            screenToWorld.tx = negativeX * -1.0F;
            screenToWorld.ty = negativeY * -1.0F;
            float scroll = worldX;
            float negativeScroll = -scroll;
            Affine2 worldToScroll = view.baseMatrix;
            worldToScroll.m00 = 1.0F;
            worldToScroll.m01 = 0.0F;
            worldToScroll.m10 = 0.0F;
            worldToScroll.m11 = 1.0F;
            worldToScroll.tx = negativeScroll;
            worldToScroll.ty = 0.0F;
            Affine2 scrollToWorld = view.inverseBaseMatrix;
            scrollToWorld.m00 = 1.0F;
            scrollToWorld.m01 = 0.0F;
            scrollToWorld.m10 = 0.0F;
            scrollToWorld.m11 = 1.0F;
            scrollToWorld.tx = negativeScroll * -1.0F;
            scrollToWorld.ty = -0.0F;
            view.offsetX = scrollSpeed;
            view.offsetY = 0.0F;
            level.updateAll(scroll, scrollY);
            int updateTime = GameWorld.currentTick;
            // Objects whose expiry is before this tick get onAdded.
            for (GameObject effect = collectLive(); effect != null; effect = effect.linkA) {
                if (effect.expiry < updateTime) {
                    effect.onAdded();
                }
            }
            // bucket the effects into grid levels by their collision mask
            SpatialGrid collisionGrid = recycleStack;
            collisionGrid.frame++;
            collisionGrid.pairCount = 0;
            int[] counts = SpatialGrid.levelCountA;
            counts[0] = 0;
            for (int gridLevel = 5; gridLevel <= 8; gridLevel++) {
                counts[gridLevel] = 0;
            }
            int total = collisionGrid.stamp;
            GameObject[] entries = collisionGrid.primaryItems;
            GameObject[] scratch = collisionGrid.secondaryItems;
            int entryIndex = 0;
            boolean unsorted = false;
            int previousLevel = 0;
            while (entryIndex < total) {
                GameObject effect = entries[entryIndex];
                int mask = effect.extent();
                // Grid level is the trailing-zero count of ceilPowerOfTwo(extent), kept within 5
                // to 8; a zero extent or zero low 16 bits of packedState give level 0, which is
                // never inserted.
                int gridLevel = Math.max(5, Math.min(8, Integer.numberOfTrailingZeros(MathUtil.ceilPowerOfTwo(mask))));
                if (mask == 0) {
                    gridLevel = 0;
                }
                if ((0xffff & effect.packedState) == 0) {
                    gridLevel = 0;
                }
                effect.kind = (byte) gridLevel;
                counts[gridLevel]++;
                unsorted |= gridLevel < previousLevel;
                entryIndex++;
                previousLevel = gridLevel;
            }
            // When levels are out of order a counting sort groups them as 0, 5, 6, 7, 8, stores
            // each new index in zOrder and swaps the two item arrays.
            if (unsorted) {
                int[] offsets = SpatialGrid.levelCountB;
                int offset = counts[0];
                offsets[0] = 0;
                offsets[5] = offset;
                for (int gridLevel = 6; gridLevel <= 8; gridLevel++) {
                    offset += counts[gridLevel - 1];
                    offsets[gridLevel] = offset;
                }
                for (int i = 0; i < total; i++) {
                    GameObject effect = entries[i];
                    byte gridLevel = effect.kind;
                    int destination = offsets[gridLevel];
                    offsets[gridLevel] = destination + 1;
                    effect.zOrder = destination;
                    scratch[destination] = effect;
                }
                collisionGrid.primaryItems = scratch;
                collisionGrid.secondaryItems = entries;
                entries = scratch;
            }
            int staticCount = counts[0];
            // Objects are processed from the end, coarsest level first; each pairs with and joins
            // cells of its own level, then only searches coarser levels, so coarser objects are
            // already inserted when finer ones look.
            for (int i = total - 1; i >= staticCount; i--) {
                GameObject effect = entries[i];
                effect.tileId = -1;
                int gridLevel = effect.kind;
                // Cell coordinates are the bounds shifted by the level: at level 6 a box from 100
                // to 300 covers cells 1 to 4.
                int minX = effect.left >> gridLevel;
                int minY = effect.top >> gridLevel;
                int maxX = effect.right >> gridLevel;
                int maxY = effect.bottom >> gridLevel;
                int cellY = minY;
                com.google.android.gms.internal.play_billing.g_2[] cells;
                while (true) {
                    cells = collisionGrid.buckets;
                    if (cellY > maxY) {
                        break;
                    }
                    int lastX;
                    for (int cellX = minX; cellX <= maxX; cellX = lastX + 1) {
                        com.google.android.gms.internal.play_billing.g_2 cell = collisionGrid.findBucket(cells, cellX, cellY, gridLevel);
                        collisionGrid.addPairs(effect, cell, cellX, cellY, gridLevel);
                        com.google.android.gms.internal.play_billing.g_2 pool = SpatialGrid.emptyBucket;
                        // Grid entries are reused from the shared pool when it holds one and
                        // appended at the tail of the cell's list.
                        GridEntry node = (GridEntry) pool.b;
                        if (node == null) {
                            node = new GridEntry();
                        } else {
                            GridEntry following;
                            if (node == (GridEntry) pool.c) {
                                following = null;
                                pool.c = null;
                            } else {
                                following = (GridEntry) node.next;
                            }
                            pool.b = following;
                            node.next = null;
                        }
                        lastX = node.cellX = cellX;
                        cellY = node.cellY = cellY;
                        node.cellZ = gridLevel;
                        node.item = effect;
                        if ((GridEntry) cell.b == null) {
                            cell.c = node;
                            cell.b = node;
                        } else {
                            ((GridEntry) cell.c).next = node;
                            cell.c = node;
                        }
                    }
                    cellY++;
                }
                // gather candidates from the coarser levels as well
                while (++gridLevel <= 8) {
                    // Each coarser level halves the cell coordinates.
                    minX >>= 1;
                    minY >>= 1;
                    maxX >>= 1;
                    maxY >>= 1;
                    for (int y = minY; y <= maxY; y++) {
                        for (int x = minX; x <= maxX; x++) {
                            collisionGrid.addPairs(effect, collisionGrid.findBucket(cells, x, y, gridLevel), x, y, gridLevel);
                        }
                    }
                }
            }
            // Pairs sit as consecutive entries, so the pair count is half the entry count.
            int pairs = collisionGrid.pairCount / 2;
            int pairTime = GameWorld.currentTick;
            int pairIndex = 0;
            int cursor = 0;
            while (pairIndex < pairs) {
                GameObject[] pairList = collisionGrid.pairs;
                int secondSlot = cursor + 1;
                GameObject first = pairList[cursor];
                cursor = secondSlot + 1;
                GameObject second = pairList[secondSlot];
                // Both objects must have an expiry no later than this tick.
                if (first.expiry <= pairTime && second.expiry <= pairTime) {
                    boolean touching;
                    l3: {
                        // Strict box overlap, so boxes that only touch at an edge do not count.
                        if (second.left < first.right && second.right > first.left && second.top < first.bottom && second.bottom > first.top) {
                            Path shapeA = first.getCachedShape();
                            Path shapeB = second.getCachedShape();
                            l4: {
                                // Without a cached shape on either side the box overlap decides; a
                                // shape with no parts never touches.
                                if (shapeA != null && shapeB != null) {
                                    int countA = shapeA.verbCount;
                                    int countB = shapeB.verbCount;
                                    if (countA == 0 || countB == 0) {
                                        touching = false;
                                        break l3;
                                    }
                                    int[] headersA = shapeA.verbs;
                                    int[] headersB = shapeB.verbs;
                                    float[] coordsA = shapeA.points;
                                    float[] coordsB = shapeB.points;
                                    for (int partA = 0; partA < countA; partA++) {
                                        for (int partB = 0; partB < countB; partB++) {
                                            int headerA = headersA[partA];
                                            int headerB = headersB[partB];
                                            // Part header: the top byte is the point count and the
                                            // low 24 bits index the part's data, which starts with
                                            // a min/max box followed by the points.
                                            int pointsA = headerA >> 24 & 0xff;
                                            int cursorA = headerA & 0xffffff;
                                            int pointsB = headerB >> 24 & 0xff;
                                            int cursorB = headerB & 0xffffff;
                                            float minAx = coordsA[cursorA++];
                                            float minAy = coordsA[cursorA++];
                                            float maxAx = coordsA[cursorA++];
                                            float maxAy = coordsA[cursorA++];
                                            float minBx = coordsB[cursorB++];
                                            float minBy = coordsB[cursorB++];
                                            float maxBx = coordsB[cursorB++];
                                            float maxBy = coordsB[cursorB++];
                                            boolean hit;
                                            l5: {
                                                if (Path.boundsOverlap(minAx, minAy, maxAx, maxAy, minBx, minBy, maxBx, maxBy)) {
                                                    int pointA = cursorA;
                                                    float previousAx = coordsA[pointA++];
                                                    float previousAy = coordsA[pointA++];
                                                    int edgeA = 1;
                                                    while (edgeA < pointsA) {
                                                        float currentAx = coordsA[pointA++];
                                                        float currentAy = coordsA[pointA++];
                                                        // An edge of A is tested against B's part box before
                                                        // being tested against each edge of B.
                                                        if (Path.lineIntersectsQuad(minBx, minBy, maxBx, maxBy, previousAx, previousAy, currentAx, currentAy)) {
                                                            int pointB = cursorB;
                                                            float previousBx = coordsB[pointB++];
                                                            float previousBy = coordsB[pointB++];
                                                            int edgeB = 1;
                                                            while (edgeB < pointsB) {
                                                                float currentBx = coordsB[pointB++];
                                                                float currentBy = coordsB[pointB++];
                                                                float edgeAx = currentAx - previousAx;
                                                                float edgeAy = currentAy - previousAy;
                                                                float edgeBx = previousBx - currentBx;
                                                                float edgeBy = previousBy - currentBy;
                                                                float originX = previousAx - previousBx;
                                                                float originY = previousAy - previousBy;
                                                                // Segment test: near-parallel edges (|cross| <
                                                                // 0.001) never count; otherwise both intersection
                                                                // parameters, scaled by cross, must share its sign
                                                                // and not exceed its size, which places the crossing
                                                                // within both segments.
                                                                float cross = edgeAy * edgeBx - edgeAx * edgeBy;
                                                                float abs = Math.abs(cross);
                                                                int crossing;
                                                                if (abs < 0.001F) {
                                                                    crossing = 0;
                                                                } else {
                                                                    float along = edgeBy * originX - edgeBx * originY;
                                                                    float across = edgeAx * originY - edgeAy * originX;
                                                                    crossing = ((Math.abs(along) > abs ? 1 : 0)
                                                                            | (along * cross < 0.0F ? 1 : 0)
                                                                            | (across * cross < 0.0F ? 1 : 0)
                                                                            | (Math.abs(across) > abs ? 1 : 0)) ^ 1;
                                                                }
                                                                if (crossing != 0) {
                                                                    hit = true;
                                                                    break l5;
                                                                }
                                                                edgeB++;
                                                                previousBx = currentBx;
                                                                previousBy = currentBy;
                                                            }
                                                        }
                                                        edgeA++;
                                                        previousAx = currentAx;
                                                        previousAy = currentAy;
                                                    }
                                                    // no edges cross: one outline may still lie inside the other
                                                    if (((minAx >= minBx ? 1 : 0) & (maxAx <= maxBx ? 1 : 0)
                                                            & (minAy >= minBy ? 1 : 0) & (maxAy <= maxBy ? 1 : 0)) != 0) {
                                                        // With A's box inside B's box, A's last point is
                                                        // tested inside B by crossing parity; with B inside
                                                        // A, B's first point is tested inside A.
                                                        hit = Path.hasOddCrossings(coordsB, cursorB, pointsB, previousAx, previousAy);
                                                    } else if (((minBx >= minAx ? 1 : 0) & (maxBx <= maxAx ? 1 : 0)
                                                            & (minBy >= minAy ? 1 : 0) & (maxBy <= maxAy ? 1 : 0)) != 0) {
                                                        float firstBx = coordsB[cursorB + 0];
                                                        cursorB++;
                                                        hit = Path.hasOddCrossings(coordsA, cursorA, pointsA, firstBx, coordsB[cursorB]);
                                                    } else {
                                                        hit = false;
                                                    }
                                                } else {
                                                    hit = false;
                                                }
                                            }
                                            if (hit) {
                                                break l4;
                                            }
                                        }
                                    }
                                    touching = false;
                                    break l3;
                                }
                            }
                            touching = true;
                        } else {
                            touching = false;
                        }
                    }
                    if (touching) {
                        // Each side is notified when the other's low 16 bits share a bit with its
                        // own high 16 bits; expiry is checked again because the first onLink may
                        // change it.
                        if ((second.packedState & 0xffff & (first.packedState >> 16 & 0xffff)) != 0) {
                            first.onLink(second);
                        }
                        if (first.expiry <= pairTime && second.expiry <= pairTime && (first.packedState & 0xffff & (second.packedState >> 16 & 0xffff)) != 0) {
                            second.onLink(first);
                        }
                    }
                }
                pairIndex++;
            }
            // Objects finished last tick are cleared now, and this tick's pending list becomes the
            // next done list, so clearing happens one tick after removal.
            for (GameObject removed = this.doneList; removed != null; removed = removed.linkD) {
                removed.layerFlags = 0;
                removed.zOrder = -1;
                removed.clearState();
            }
            this.doneList = pendingList;
            pendingList = null;
            int groupIndex = 0;
            while (true) {
                SpawnTable[] groups = Stage.tierConfigs;
                if (groupIndex >= groups.length) {
                    break;
                }
                SpawnTable group = groups[groupIndex];
                if (group != null) {
                    // Each non-empty spawn group has a randomly picked member begin a sequence;
                    // when its countdown runs out, the first option whose condition fully holds
                    // sets the next time and a new count, and with no matching option the
                    // countdown stays at or below zero.
                    int memberCount = group.members.a;
                    if (memberCount != 0) {
                        short rate = level.stateMachine.speed;
                        memberCount--;
                        int pick = MathUtil.randomInt(memberCount);
                        ((UnitGroup) group.members.g(pick)).beginSequence();
                        if (--group.countdown <= 0) {
                            int optionIndex = 0;
                            while (true) {
                                app.level.SpawnEntry[] options = group.options;
                                app.level.SpawnEntry chosen;
                                if (optionIndex < options.length) {
                                    chosen = options[optionIndex];
                                    if (!Instruction.allTrue(chosen.condition)) {
                                        optionIndex++;
                                        continue;
                                    }
                                } else {
                                    chosen = null;
                                }
                                if (chosen != null) {
                                    // Delays scale by rate as a percentage, rounded: minDelay 1000
                                    // at rate 150 gives (150000 + 50) / 100 = 1500.
                                    int minDelay = (chosen.minDelay * rate + 50) / 100;
                                    int maxDelay = (chosen.maxDelay * rate + 50) / 100;
                                    int groupTime = GameWorld.currentTick;
                                    group.nextTime = MathUtil.randomBetween(minDelay, maxDelay) + groupTime;
                                    group.countdown = chosen.count;
                                }
                                break;
                            }
                        }
                        group.members.d();
                    }
                }
                groupIndex++;
            }
            dispatchDeferred();
        }
        root.onUpdate();
        ScreenFlash overlay = this.flash;
        int duration = overlay.duration;
        // The flash fades on interface time with alpha = curve value × 255, and turns off when
        // elapsed reaches duration.
        if (duration != -1) {
            int interfaceDelta = GameWorld2.uiDelta;
            int elapsed = overlay.elapsed + interfaceDelta;
            overlay.elapsed = elapsed;
            if (elapsed >= duration) {
                overlay.duration = -1;
            } else {
                float t = GameUtils.toWorldUnits(elapsed);
                int alpha = Math.round(overlay.curve.valueAt(t) * 255.0F);
                overlay.currentColor = mojo.Sprite.withAlpha(overlay.color, alpha, 1);
            }
        }
    }

    @Override
    public final void configurationChanged() {
        touchControls = Platform.isFlagSet(5);
        super.configurationChanged();
    }

    @Override
    public final void dispatchEvent(int eventId, Object data) {
        boolean won = false;
        switch (eventId) {
            case 1:
                {
                    if (outcome == 4) {
                        won = true;
                    }
                    int primary = getCounter(primaryStat);
                    int secondary = getCounter(secondaryStat);
                    // Rounds up to a multiple of 7, so 15 gives 21 and 14 stays 14; the time
                    // converts to milliseconds, tick 7200 giving 10000.
                    int rounded = (primary + 6) / 7 * 7;
                    int millis = GameWorld.currentTick * 1000 / 720;
                    victory = won;
                    int result;
                    if (won) {
                        result = 4;
                    } else {
                        result = 3;
                    }
                    outcome = result;
                    GameActivity.instance.reportResult(result, millis, rounded, secondary);
                    hideOverlays();
                    state = 4;
                    resultStage = 1;
                    advanceResult();
                    break;
                }
            case 2:
                advanceResult();
                break;
            case 3:
                {
                    MenuController hud = menuController;
                    // Skipped when the HUD is already sliding out.
                    if (hud.swipeState == 2) {
                        break;
                    }
                    hud.swipeState = 2;
                    hud.startAngle = GameApp.sdkLevel;
                    hud.offset = 0;
                    break;
                }
            case 4:
                {
                    ParticleSystem particles = ParticleSystem.instance;
                    SpriteEntry preset = (SpriteEntry) data;
                    particles.emit(0.0F, 0.0F, 0, 0, preset.color, preset.spread, preset.speed, preset.lifetime);
                    break;
                }
            case 5:
                {
                    DialogSequence action = (DialogSequence) data;
                    setPaused(true, false, false);
                    openDialog(action, 6);
                    break;
                }
            case 6:
                showControlsPage();
                break;
            case 7:
                {
                    level.restart();
                    DialogSequence intro = setup.imageRef.stateA;
                    if (intro != null) {
                        continueWithReward(intro);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Adds a ship to both player arrays, which hold two, and makes it player1 or player2 by join
     * order; a nonzero perk sets bit perk - 105, so perk 107 sets bit 2.
     */
    public final void addPlayer(PlayerShip player) {
        int count = playerCount;
        player.index = count;
        players[count] = player;
        int total = playerCount = count + 1;
        int active = activePlayerCount;
        activePlayers[active] = player;
        activePlayerCount = active + 1;
        if (total == 1) {
            player1 = player;
        } else {
            player2 = player;
        }
        int perk = player.perk;
        if (perk != 0) {
            int mask = perkMask;
            perk -= 105;
            perkMask = 1 << perk | mask;
        }
        addSprite(player);
    }

    public final void addToCounter(int counterId, int amount) {
        counters.add(counterId, amount);
    }

    /**
     * Starts easing the scroll speed. A request is refused only while an earlier easing is still
     * running at a higher priority. Duration is in ticks: 200 to 400 over 1440 ticks gives 200 ×
     * 720 / 1440 = 100 per second, reaching the target in two seconds; a duration of 0 or less
     * jumps at once.
     */
    public final void setTargetScroll(int speed, int duration, int priority) {
        float currentSpeed = scrollSpeed;
        if (currentSpeed != targetScrollSpeed && scrollPriority > priority) {
            return;
        }
        float target = speed;
        targetScrollSpeed = target;
        scrollPriority = priority;
        float rate;
        if (duration > 0) {
            rate = Math.abs(target - currentSpeed) * 720.0F / duration;
        } else {
            scrollSpeed = target;
            rate = 1E06F;
        }
        scrollRate = rate;
    }

    @Override
    public final void handleEvent(int eventId, Object source, Object data) {
        if (source instanceof Widget) {
            switch (((Widget) source).eventType & 0xff) {
                case 1:
                    pause();
                    return;
                case 2:
                    {
                        ResourceSlot current = setup;
                        started = false;
                        setup = current;
                        ScreenEffect.playEffect(current.imageRef.iconRef.rangeA);
                        return;
                    }
                case 3:
                    break;
                case 4:
                    resume();
                    preparePlayers(true);
                    return;
                case 5:
                    state = 4;
                    break;
                case 6:
                    resume();
                    return;
                case 7:
                    instance.schedule(1440, this, 7, Boolean.TRUE);
                    return;
                default:
                    return;
            }
            advanceResult();
        }
    }

    /**
     * Drops every queued and deferred event, telling each target through discardEvent instead of
     * dispatchEvent and recycling the event; deferred fields are copied before recycle so the
     * notice still carries them.
     */
    public final void discardEvents() {
        com.android.billingclient.api.y_2 queue = eventQueue;
        while (true) {
            ScheduledEvent event = queue.i();
            if (event == null) {
                break;
            }
            event.target.discardEvent(event.eventId, event.data);
            event.recycle();
        }
        ScheduledEvent next;
        for (ScheduledEvent event = deferredEvents; event != null; event = next) {
            int eventId = event.eventId;
            Object data = event.data;
            EventDispatcher target = event.target;
            next = event.chain;
            event.recycle();
            target.discardEvent(eventId, data);
        }
        deferredEvents = null;
    }

    /**
     * Resumes play in state 1, clearing each racing ship's input with no control lock and showing
     * the HUD. At full speed the control help appears; after a slowdown the world eases from 0.2
     * back to 1 over 1440 ticks at 0.8 × 720 / 1440 = 0.4 per second.
     */
    public final void resume() {
        setPaused(false, false, false);
        ParticleSystem particles = ParticleSystem.instance;
        particles.pendingBursts = 0;
        particles.layerMask = 0;
        state = 1;
        showHud();
        for (int i = 0; i < playerCount; i++) {
            PlayerShip player = players[i];
            if (!player.isDestroyed() && player.status == 1) {
                player.keyMask = 0;
                player.stickX = 0;
                player.stickY = 0;
                player.keyEdges = 0;
                player.touchTime = -1;
                player.steerPointer = -1;
                player.steerFactor = 1.0F;
                player.actionPointer = -1;
                player.gesture = -1;
                player.actionTime = -1;
                player.resetInput();
                player.controlLockUntil = gameTime + 0;
                player.moveSpeed = 0.0F;
                player.moveX = 0.0F;
                player.moveY = 0.0F;
            }
        }
        if (slowdown == 1.0F) {
            showControls();
        } else {
            slowdown = 0.2F;
            slowdownTimer = 1440;
            slowdownTarget = 1.0F;
            slowdownRate = Math.abs(1.0F - 0.2F) * 720.0F / 1440;
        }
    }

    /**
     * Runs every deferred event in order. The chain is cleared before dispatch, so events deferred
     * by these handlers wait for the next call, and each event is recycled before its target runs
     * with the copied fields.
     */
    public final void dispatchDeferred() {
        ScheduledEvent event = deferredEvents;
        ScheduledEvent reversed = null;
        ScheduledEvent following;
        // reverse the chain so events run in the order they were deferred
        for (; event != null; event = following) {
            event.next = reversed;
            following = event.chain;
            reversed = event;
        }
        deferredEvents = null;
        ScheduledEvent next;
        for (; reversed != null; reversed = next) {
            int eventId = reversed.eventId;
            Object data = reversed.data;
            EventDispatcher target = reversed.target;
            next = reversed.next;
            reversed.recycle();
            target.dispatchEvent(eventId, data);
        }
    }

    /**
     * Fills the sprite batch from the stage's sprite layers, ticks each live object, then orders
     * the batch by key with a four-pass byte radix sort and activates sprites from lowest key to
     * highest.
     */
    public final void drawSprites() {
        GameWorld2.spriteCount = 0;
        Stage current = level;
        for (int i = 0; i < current.spriteLayerCount; i++) {
            addDrawable(Stage.mediumSlots[i].task);
        }
        for (GameObject effect = collectLive(); effect != null; effect = effect.linkA) {
            effect.onTick();
        }
        // radix sort the sprite keys, reusing last frame's order when still sorted
        RadixSorter sorter = spriteSorter;
        int[] keys = sortKeys;
        int count = GameWorld2.spriteCount;
        int capacity = sorter.order.length;
        if (capacity < count) {
            int size = Math.max(count, capacity * 2);
            sorter.order = new int[size];
            sorter.buffer = new int[size];
            sorter.lastCount = 0;
        }
        int lastCount = sorter.lastCount;
        short[] histogram = sorter.histogram;
        int[] order;
        int index;
        l1: {
            // With the same count as last frame, the old order is checked for still being sorted
            // while the histograms are built; if so, the sort is skipped.
            if (count == lastCount) {
                int[] previousOrder = sorter.order;
                sorter.clearHistogram();
                int previousKey = keys[previousOrder[0]];
                int k = 0;
                int bits3 = 0;
                int bits2 = 0;
                int bits1 = 0;
                int bits0 = 0;
                int sorted = 1;
                while (k < count) {
                    int orderedKey = keys[previousOrder[k]];
                    sorted &= orderedKey >= previousKey ? 1 : 0;
                    int raw = keys[k];
                    int byte0 = raw >> 0 & 0xff;
                    int byte1 = raw >> 8 & 0xff;
                    int byte2 = raw >> 16 & 0xff;
                    int byte3 = raw >> 24 & 0xff;
                    histogram[byte0 + 0]++;
                    histogram[byte1 + 256]++;
                    histogram[byte2 + 512]++;
                    histogram[byte3 + 768]++;
                    bits0 |= byte0;
                    bits1 |= byte1;
                    bits2 |= byte2;
                    bits3 |= byte3;
                    k++;
                    previousKey = orderedKey;
                }
                sorter.bits = bits3 << 24 | bits2 << 16 | bits1 << 8 | bits0;
                if (sorted != 0) {
                    order = sorter.order;
                    index = 0;
                    break l1;
                }
            } else {
                sorter.clearHistogram();
                int bits3 = 0;
                int bits2 = 0;
                int bits1 = 0;
                int bits0 = 0;
                for (int k = 0; k < count; k++) {
                    int raw = keys[k];
                    int byte0 = raw >> 0 & 0xff;
                    int byte1 = raw >> 8 & 0xff;
                    int byte2 = raw >> 16 & 0xff;
                    int byte3 = raw >> 24 & 0xff;
                    histogram[byte0 + 0]++;
                    histogram[byte1 + 256]++;
                    histogram[byte2 + 512]++;
                    histogram[byte3 + 768]++;
                    bits0 |= byte0;
                    bits1 |= byte1;
                    bits2 |= byte2;
                    bits3 |= byte3;
                }
                sorter.bits = bits3 << 24 | bits2 << 16 | bits1 << 8 | bits0;
            }
            order = sorter.order;
            int[] buffer = sorter.buffer;
            int firstKey = keys[0];
            short firstCount = histogram[firstKey & 0xff];
            int[] offsets = sorter.offsets;
            // Pass 0 keeps identity order when every key shares the low byte, else scatters by
            // prefix sums; later passes are skipped when all keys share that byte, and each pass
            // is stable, so ties keep their batch order.
            if (firstCount != count) {
                offsets[0] = 0;
                int sum = 0;
                for (int bucket = 1; bucket < 256; bucket++) {
                    sum += histogram[bucket - 1];
                    offsets[bucket] = sum;
                }
                for (int k = 0; k < count; k++) {
                    order[offsets[keys[k] & 0xff]++] = k;
                }
            } else {
                for (int k = 0; k < count; k++) {
                    order[k] = k;
                }
            }
            // Passes alternate between order and buffer, and the final pair is saved for reuse
            // next frame.
            for (int pass = 1; pass < 4; pass++) {
                int base = pass << 8;
                int shift = pass << 3;
                if (histogram[(firstKey >> shift & 0xff) + base] != count) {
                    offsets[0] = 0;
                    int sum = 0;
                    for (int bucket = 1; bucket < 256; bucket++) {
                        sum += histogram[base + bucket - 1];
                        offsets[bucket] = sum;
                    }
                    for (int k = 0; k < count; k++) {
                        int item = order[k];
                        buffer[offsets[keys[item] >> shift & 0xff]++] = item;
                    }
                    int[] swap = buffer;
                    buffer = order;
                    order = swap;
                }
            }
            sorter.lastCount = count;
            sorter.order = order;
            sorter.buffer = buffer;
            index = 0;
        }
        for (; index < GameWorld2.spriteCount; index++) {
            int sprite = order[index];
            spriteList[sprite].activate();
        }
    }

    /**
     * Opens the pause menu unless already paused: saves the state, pauses with tint and decides
     * offerRetry. A retry is offered once play time reaches 900 seconds or the weaker active
     * ship's truncated health is below 75, so 600 seconds at health 80 gives none. The menu then
     * becomes the activity with the current one as parent.
     */
    public final void pause() {
        int current = this.state;
        if (current == 2) {
            return;
        }
        previousState = current;
        this.state = 2;
        setPaused(true, false, true);
        SoundManager.onPauseMenu();
        menuController.leftPointer.lastProgress = -1.0F;
        PlayerShip[] active = activePlayers;
        float health = active[0].healthPercent();
        int lowest = (int) (activePlayerCount > 1 ? Math.min(health, active[1].healthPercent()) : health);
        offerRetry = !(gameTime / 720 < 900 && lowest >= 75);
        MenuScene menu = this.pauseMenu;
        menu.setSelectedIndex(0);
        String title = StringTable.getString(17, 0);
        menu.eventSource = null;
        if (!Platform.objectsEqual(menu.labelText, title)) {
            menu.labelText = title;
            menu.dirtyFlags |= 1;
        }
        if (offerRetry) {
            if (retryHint == null) {
                retryHint = new OptionDialog(StringTable.getStrings(8));
            }
            String retryTitle = StringTable.getString(14, 0);
            menu.eventSource = retryHint;
            if (!Platform.objectsEqual(menu.labelText, retryTitle)) {
                menu.labelText = retryTitle;
                menu.dirtyFlags |= 1;
            }
        }
        GameApp.current.onResume();
        GameApp stage = GameApp.current;
        menu.parent = stage.activity;
        stage.setActivity(menu);
    }

    /**
     * Best health among active ships; with one active ship out of two players it reports 100.
     */
    public final float bestHealth() {
        PlayerShip[] active = activePlayers;
        float health = active[0].healthPercent();
        if (activePlayerCount > 1) {
            health = Math.max(health, active[1].healthPercent());
        } else if (playerCount > 1) {
            health = 100.0F;
        }
        return health;
    }

    /**
     * Releases player 1's controls when the world loses focus.
     */
    @Override
    public final void onDeactivate() {
        PlayerShip player = player1;
        if (player != null) {
            player.releaseControls();
        }
    }

    public final int getCounter(int counterId) {
        return counters.get(counterId);
    }

    /**
     * Tests the bit addPlayer set, so perk 107 checks bit 2.
     */
    public final boolean hasUnlock(int perk) {
        return (perkMask & 1 << perk - 105) != 0;
    }

    /**
     * Gamepad state for port 0 to 3, known as input id port + 8. In states 0 and 1, when bits 1
     * and 2 did not change, sticks and buttons go straight to the matching ship: trigger edge bits
     * join the button mask and each changed bit becomes a press or release of key bitCount(bit -
     * 1), so bit 0x10 gives key 4. Other cases go through dispatchFlagChanges.
     */
    @Override
    public final void updateFlags(int port, int previous, int current, int[] axes) {
        int input = port + 8;
        if ((1 << state & 0x1c) == 0 && ((previous ^ current) & 6) == 0) {
            int before = previous & ~6;
            int after = current & ~6;
            PlayerShip player;
            if (input == player2Input) {
                player = player2;
            } else {
                player = player1;
            }
            int stickX = axes[0];
            int stickY = axes[1];
            player.stickX = stickX;
            player.stickY = stickY;
            int keys = Activity.edgeBits(axes[4], axes[5]) | after;
            int changed = before ^ keys;
            if (changed != 0) {
                while (changed != 0) {
                    int bit = -changed & changed;
                    changed &= ~bit;
                    int key = Integer.bitCount(bit - 1);
                    if ((bit & keys) != 0) {
                        player.keyPressed(key);
                        continue;
                    }
                    player.keyReleased(key);
                }
            }
            return;
        }
        dispatchFlagChanges(input, previous, current);
    }

    /**
     * Removes the loading label, slides the HUD out when it is attached and not already leaving,
     * and dismisses the dialog only when its top ancestor is a Container2.
     */
    public final void hideOverlays() {
        loadingLabel.removeFromParent();
        if (menuController.isAttached()) {
            MenuController hud = menuController;
            if (hud.swipeState != 2) {
                hud.swipeState = 2;
                hud.startAngle = GameApp.sdkLevel;
                hud.offset = 0;
            }
        }
        Widget top = dialog;
        while (true) {
            Widget parent = top.parent;
            if (parent == null) {
                break;
            }
            top = parent;
        }
        if (top instanceof Container2) {
            dialog.dismiss(true);
        }
    }

    /**
     * Shuts the level down: halts spawners, runs deferred events, drops queued ones, clears
     * objects and layers, and resets the color matrix and stack. GPU resources whose flags are
     * exactly 8 are disposed, others with flags stay on a rebuilt list in reversed order, and
     * those with flags 0 are unlinked.
     */
    public final void stop() {
        SpawnControl.halted = true;
        dispatchDeferred();
        discardEvents();
        clearAll();
        Stage current = level;
        for (int i = 0; i < current.layerCount; i++) {
            Stage.manySlots[i].activate();
        }
        current.layerCount = 0;
        current.backLayerCount = 0;
        current.midLayerCount = 0;
        current.frontLayerCount = 0;
        current.spriteLayerCount = 0;
        GpuResource resource = MathUtil.resources;
        GpuResource kept = null;
        GpuResource next;
        for (; resource != null; resource = next) {
            next = resource.nextResource;
            int flags = resource.flags;
            if (flags != 0) {
                if ((flags & ~8) == 0) {
                    resource.dispose();
                    resource.nextResource = null;
                    resource.flags = 0;
                } else {
                    resource.nextResource = kept;
                    kept = resource;
                }
            }
        }
        MathUtil.resources = kept;
        applyColorMatrix(Matrix4.IDENTITY);
        matrixDepth = 0;
        currentMatrix.set(baseMatrix);
    }

    /**
     * True once any outcome is recorded.
     */
    public final boolean isFinished() {
        return outcome != 0;
    }

    @Override
    public final void onActivate() {
        int current = this.state;
        if (current == 1) {
            pendingKey = -1;
            previousState = current;
            this.state = 2;
            setPaused(true, true, true);
            SoundManager.onPauseMenu();
        }
    }

    /**
     * Shows the result message once; later calls in state 4 do nothing. Each racing ship switches
     * to status 6 with controls locked and a finish motion: style 0 stops, 1 moves along (1, 0), 2
     * along (0.966, -0.259), 15 degrees off the x axis. The HUD slides out a second later, and
     * event 1 is scheduled only when no ship was racing, after 216 ticks for a win or 1800 for a
     * loss.
     */
    public final void showMessage(String message, int finishStyle, boolean won) {
        int current = this.state;
        int victoryOutcome = 4;
        if (current == 4) {
            return;
        }
        this.state = 4;
        outcome = !won ? 3 : victoryOutcome;
        ResultScreen screen = resultScreen;
        screen.paused = won;
        screen.colorFrom = won ? -16749429 : -55770;
        screen.colorTo = won ? -4525596 : -42160;
        screen.colorId = won ? 1367 : 1368;
        screen.message = message;
        screen.label.setText(16, message);
        for (GameObject effect = collectLive(); effect != null; effect = effect.linkA) {
            effect.onVisibleChanged(won);
        }
        int i = 0;
        boolean anyRacing = false;
        while (true) {
            int count = playerCount;
            boolean racing = true;
            if (i >= count) {
                break;
            }
            PlayerShip player = players[i];
            if (player.status != 1) {
                racing = false;
            } else {
                player.status = 6;
                player.statusFlags |= 8;
                player.finishTimer = 0;
                player.finishStyle = finishStyle;
                player.finalProgress = player.progress;
                player.resetInput();
                player.guideStartX = -1000.0F;
                player.guideStartY = -1000.0F;
                player.guideEndX = -1000.0F;
                player.guideEndY = -1000.0F;
                player.controlLockUntil = Integer.MAX_VALUE;
                float drift = 0.0F;
                player.moveSpeed = 0.0F;
                AppState appState = GameUtil.state;
                player.finishDuration = 1200;
                int style = player.finishStyle;
                if (style != 0) {
                    if (style != 1) {
                        if (style == 2) {
                            player.moveX = (float) Math.cos(0.2617993950843811);
                            drift = -(float) Math.sin(0.2617993950843811);
                            player.moveY = drift;
                        }
                    } else {
                        player.moveX = 1.0F;
                        player.moveY = drift;
                    }
                } else {
                    player.moveX = 0.0F;
                    player.moveY = 0.0F;
                    player.finishDuration = 0;
                }
            }
            anyRacing |= racing;
            i++;
        }
        GameWorld2 world = instance;
        Boolean yes = Boolean.TRUE;
        world.schedule(720, this, 3, yes);
        if (anyRacing) {
            return;
        }
        int delay = won ? 216 : 1800;
        instance.schedule(delay, this, 1, !won ? Boolean.FALSE : yes);
    }

    @Override
    public final void goBack() {
        pause();
    }

    /**
     * Starts easing game and interface speeds, and a running timer only lengthens. The rates make
     * each change take one second whatever the duration: 1 to 0.25 gives 0.75 per second. duration
     * only sets how long the target holds before onTick eases back to 1.
     */
    public final void setGameSpeed(float target, float interfaceTarget, int duration) {
        int timer = this.gameSpeedTimer;
        this.gameSpeedTimer = timer > 0 ? Math.max(timer, duration) : duration;
        gameSpeedTarget = target;
        float change = Math.abs(target - gameSpeed) * 720.0F;
        float span = 720;
        gameSpeedRate = change / span;
        uiSpeedTarget = interfaceTarget;
        uiSpeedRate = Math.abs(interfaceTarget - uiSpeed) * 720.0F / span;
    }

    @Override
    public final void onResume() {
        resetFeedback();
        if (state == 5) {
            stop();
        }
        ParticleSystem particles = ParticleSystem.instance;
        if (particles != null) {
            particles.flags = particles.flags & ~1 | 0;
        }
    }

    /**
     * Steps through the end sequence. After the result event, a win with an outro dialog shows it
     * first; then the results screen opens 480 ticks of animation delay after its open tick, with
     * a sound, a defeat tint on loss, and event 2 scheduled after 12 seconds for a win or 8 for a
     * loss. A call at stage 3 ends the level through finishLevel(false).
     */
    public final void advanceResult() {
        dialog.reset();
        ItemData info = setup.imageRef;
        if (victory && resultStage == 1) {
            DialogSequence outro = info.stateB;
            if (outro != null) {
                resultStage = 2;
                openDialog(outro, 5);
                return;
            }
        }
        if (resultStage < 3) {
            resultStage = 3;
            ResultScreen screen = resultScreen;
            screen.setBounds(0, 0, GameApp.width, GameApp.height);
            screen.animStartTick = (screen.openTick = GameApp.sdkLevel) + 480;
            SoundEffect.play(0.0F, screen.paused ? 1619 : 1477);
            screen.layoutBoard();
            root.add(resultScreen);
            resultScreen.attachToRoot();
            if (!victory) {
                applyColorMatrix(GameUtil.defeatTint);
            }
            int seconds = victory ? 12 : 8;
            instance.schedule(seconds * 720, this, 2, Boolean.TRUE);
            return;
        }
        finishLevel(false);
    }
}
