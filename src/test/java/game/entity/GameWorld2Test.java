/*
 * Tests the running level in GameWorld2 without loading a game. setUp builds a world by hand,
 * installs it and a fresh Stage in the shared statics, and zeroes the clock, scroll and camera
 * statics. restore puts the saved statics back after each test. frame() runs onStart then onTick,
 * one frame of 24 ticks. prepareResult adds the hub, string table, result screen and sound pool
 * that the end-of-level sequence reads.
 */
package game.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.DialogScreen;
import app.game.GameActivity;
import app.game.InfoPanel;
import app.game.ItemData;
import app.game.TextureBuilder;
import app.game2.GameScreen;
import app.game2.Scrambler;
import app.game2.SoundEffect;
import app.widget.TextLabel;
import app.particle.ParticleTransform;
import app.ui.Container2;
import app.ui.Label;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import math.Affine2;
import mojo.GameApp;
import mojo.PoolNode;
import util.MathUtil;

/**
 * The running level: scrolling and camera, player input, collisions and the level result.
 */
@RunWith(RobolectricTestRunner.class)
public class GameWorld2Test {
    private GameWorld2 world;
    private Stage stage;
    // Shared statics this test replaces; put back afterwards for the tests that follow.
    private final Object[] saved = {PoolNode.pool, GameWorld2.instance, GameWorld2.level, GameActivity.instance,
            GameScreen.instance, MathUtil.viewport, app.data.StringTable.stringOffsets,
            app.data.StringTable.stringCache, app.data.StringTable.loadedFlags};

    @After
    public void restore() {
        // Each index here must match the field's position in saved; a newly replaced static needs
        // an entry in both places.
        PoolNode.pool = (PoolNode[]) saved[0];
        GameWorld2.instance = (GameWorld2) saved[1];
        GameWorld2.level = (Stage) saved[2];
        GameActivity.instance = (GameActivity) saved[3];
        GameScreen.instance = (GameScreen) saved[4];
        MathUtil.viewport = (ParticleTransform) saved[5];
        app.data.StringTable.stringOffsets = (int[]) saved[6];
        app.data.StringTable.stringCache = (String[]) saved[7];
        app.data.StringTable.loadedFlags = (int[]) saved[8];
    }

    @Before
    public void setUp() {
        world = new GameWorld2();
        GameWorld2.instance = world;
        (world.sentinelHead.linkB = world.sentinelTail).linkC = world.sentinelHead;
        world.root = new Container2();
        world.loadingLabel = new Label();
        world.dialog = new DialogScreen();
        // Row -1 makes the label keep no text.
        world.dialog.widget = label(-1);
        for (int i = 0; i < 2; i++) {
            world.feedback[i] = new ControllerFeedback();
        }
        GameWorld2.menuController = new MenuController();
        MathUtil.viewport = new ParticleTransform();
        stage = new Stage();
        stage.startY = 2000;
        stage.ceilingY = -10000;
        stage.jumpSpeed = 600;
        stage.gravity = 600;
        GameWorld2.level = stage;
        // Called only after the stage is set up and installed in GameWorld2.level, so the bounds
        // come from this stage.
        GameWorld2.updateLevelBounds();
        GameWorld2.clampedHeight = 720;
        GameWorld2.viewWidth = 1280;
        GameWorld2.viewHeight = 720;
        GameWorld2.worldX = 0.0F;
        GameWorld2.scrollY = 0.0F;
        GameWorld2.scrollSpeed = 0.0F;
        GameWorld2.gameTime = 0;
        GameWorld.currentTick = 0;
        GameWorld.scrollTick = 0;
        GameWorld.cameraScale = 0.0F;
        GameWorld2.uiDeltaSeconds = 0.0F;
        GameWorld2.cameraStepX = 0.0F;
        world.running = true;
        world.slowdown = 1.0F;
        world.slowdownTimer = -1;
        world.gameSpeedTimer = -1;
        world.state = 1;
        world.previousState = -1;
        world.pendingKey = -1;
        GameApp.scaleMode = 24;
    }

    /** One frame: the clock advance at the end of a frame, then the update. */
    private void frame() {
        // onStart advances the clocks by 24 ticks, scaled by slowdown for the game ticks, before
        // onTick updates the world; the tick counts in the tests depend on this order.
        world.onStart();
        world.onTick();
    }

    /** A ship whose box follows its position; the figure that would give the box is not loaded. */
    private static final class BoxShip extends PlayerShip {
        @Override
        public void commitPosition() {
            onDispose();
        }

        @Override
        public void onDispose() {
            // commitPosition routes here too, so the 40 by 40 box is recomputed whenever a
            // position is committed.
            setBounds(positionX - 20.0F, positionY - 20.0F, positionX + 20.0F, positionY + 20.0F);
        }
    }

    private PlayerShip addShip(float x, float y) {
        PlayerShip ship = new BoxShip();
        Affine2 at = new Affine2();
        at.tx = x;
        at.ty = y;
        ship.init(null, at);
        world.addPlayer(ship);
        return ship;
    }

    @Test
    public void scrollSpeedEasesToTargetAndCameraFollows() {
        // 0 to 720 units/s over 1440 ticks: 360 per second of change.
        world.setTargetScroll(720, 1440, 1);
        frame();
        // 720 ticks make a second, so one frame is 1/30 s. After it the speed is 360 / 30 = 12,
        // and worldX has moved 12 / 30 = 0.4.
        float seconds = 24 / 720.0F;
        assertEquals(360.0F * seconds, GameWorld2.scrollSpeed, 0.01F);
        assertEquals(GameWorld2.scrollSpeed * seconds, GameWorld2.worldX, 0.01F);
        assertEquals(GameWorld2.worldX, GameWorld2.cameraX, 0.0F);
        // The camera's y sits 720 above scrollY.
        assertEquals(GameWorld2.scrollY - 720, GameWorld2.cameraY, 0.0F);
        // 121 frames cover 2904 ticks, well past the 1440 of the ramp, so the speed must have
        // settled at 720.
        for (int i = 0; i < 120; i++) {
            frame();
        }
        assertEquals(720.0F, GameWorld2.scrollSpeed, 0.01F);
    }

    @Test
    public void lowerPriorityCannotInterruptScrollChange() {
        world.setTargetScroll(720, 1440, 5);
        // Priority 1 is below the running change's 5, so the call is ignored and the target stays
        // 720.
        world.setTargetScroll(100, 0, 1);
        assertEquals(720.0F, world.targetScrollSpeed, 0.0F);
        // At equal priority the call replaces the change, and with a duration of 0 the speed jumps
        // to 100 at once.
        world.setTargetScroll(100, 0, 5);
        assertEquals(100.0F, GameWorld2.scrollSpeed, 0.0F);
    }

    @Test
    public void shipNearTheGroundPushesTheViewDownWithinTheLevelTop() {
        // The ship starts at y 1900, 100 above the stage's startY of 2000.
        addShip(400.0F, 1900.0F);
        frame();
        assertTrue(GameWorld2.scrollY > 0.0F);
        // The top bound never lies above the camera's top edge or the level ceiling.
        assertEquals(Math.max(stage.ceilingY, GameWorld2.cameraY), GameWorld2.viewBottom, 0.0F);
    }

    @Test
    public void slowdownScalesGameTimeButNotRawTime() {
        world.slowdown = 0.5F;
        world.onStart();
        // With slowdown 0.5 a frame of 24 raw ticks adds 12 to scrollTick and currentTick, while
        // gameTime counts the full 24.
        assertEquals(12, GameWorld.scrollTick);
        assertEquals(12, GameWorld.currentTick);
        assertEquals(24, GameWorld2.gameTime);
        world.setPaused(true, false, false);
        // While paused, onStart leaves currentTick at 12.
        world.onStart();
        assertEquals(12, GameWorld.currentTick);
    }

    @Test
    public void keyboardInputMovesTheShip() {
        PlayerShip ship = addShip(400.0F, 1000.0F);
        world.player1Input = 6;
        float startY = ship.positionY;
        // Keys arrive from the keyboard as port 1, already mapped: 10 is down.
        world.onFlagSet(1, PlayerShip.KEY_DOWN);
        frame();
        assertTrue(ship.positionY > startY);
        world.onFlagCleared(1, PlayerShip.KEY_DOWN);
        // After the flag is cleared, a further frame leaves positionY unchanged.
        float stopped = ship.positionY;
        frame();
        assertEquals(stopped, ship.positionY, 0.0F);
    }

    @Test
    public void collisionDamagesTheShip() {
        PlayerShip ship = addShip(400.0F, 1000.0F);
        final PlayerShip[] hit = new PlayerShip[1];
        // An enemy body that hurts whatever player (low half 1) it touches.
        GameObject enemy = new GameObject() {
            @Override
            public void onLink(GameObject other) {
                hit[0] = (PlayerShip) other;
                ((PlayerShip) other).applyDamage(null, 30.0F);
            }
        };
        enemy.layerFlags |= 4;
        enemy.setPacked(2, 1);
        world.addSprite(enemy);
        float health = ship.health;
        GameWorld.currentTick = 10;
        // This box, 400..440 by 1000..1040, overlaps the ship's box around (400, 1000), so one
        // onTick links the two and onLink deals 30 damage.
        enemy.setBounds(400, 1000, 440, 1040);
        world.onTick();
        assertEquals(ship, hit[0]);
        assertEquals(health - 30.0F, ship.health, 0.001F);
    }

    @Test
    public void enemyMeasuresToTheNearEdgeOfAShipOnEitherSide() {
        addShip(400.0F, 1000.0F);
        PlayerUnit unit = new PlayerUnit();
        unit.targetId3 = 100;
        unit.positionY = 500.0F;
        // The ship's box reaches 48 to each side of its position.
        unit.positionX = 600.0F;
        assertTrue(unit.tryAttackNearest(false));
        // From x 600 the near edge is 400 + 48 = 448, and from x 200 it is 400 - 48 = 352.
        assertEquals(448.0F, unit.targetAngle3, 0.0F);
        unit.positionX = 200.0F;
        assertTrue(unit.tryAttackNearest(false));
        assertEquals(352.0F, unit.targetAngle3, 0.0F);
    }

    @Test
    public void pushFollowsTheCameraAcrossButNotDown() {
        PushSprite push = new PushSprite();
        push.onTarget(null, 100.0F, 200.0F);
        push.durationTicks = 240;
        GameWorld.scrollTick = 24;
        GameWorld2.cameraStepX = 10.0F;
        // onAdded shifts the origin by the camera's step, 100 + 10 = 110, and leaves y at 200.
        push.onAdded();
        assertEquals(110.0F, push.originX, 0.0F);
        assertEquals(200.0F, push.originY, 0.0F);
    }

    /**
     * Holds the last text laid out in each row of the hub's info panel; the result tests read it
     * here.
     */
    private final String[] rows = new String[6];

    /** A text sprite that remembers the text of its row. */
    private TextLabel label(final int row) {
        return new TextLabel() {
            @Override
            public TextLabel layoutText(char[] chars, int length, int flags) {
                if (row >= 0) {
                    // Only rows 0 and above record, so label(-1) serves where the text is not
                    // checked.
                    rows[row] = new String(chars, 0, length);
                }
                return this;
            }

            @Override
            public void commit() {
            }
        };
    }

    /** The campaign hub that receives the result, and the screens of the result sequence. */
    private void prepareResult() {
        app.data.StringTable.stringOffsets = new int[32];
        app.data.StringTable.stringCache = new String[] {"lost"};
        app.data.StringTable.loadedFlags = new int[] {-1};
        GameActivity hub = new GameActivity();
        GameActivity.instance = hub;
        hub.playerState = new NodeGraph();
        hub.playerState.bits = new Scrambler();
        hub.playerState.bits.next();
        hub.infoPanel = new InfoPanel();
        hub.infoPanel.labels = new TextLabel[6];
        for (int i = 0; i < 6; i++) {
            hub.infoPanel.labels[i] = label(i);
        }
        GameScreen.instance = new GameScreen();
        ResultScreen screen = new ResultScreen();
        screen.label = label(-1);
        screen.tilemap = new TextureBuilder();
        screen.tilemap.cell = 64;
        // The background tiles are already built for this screen size (no GL in these tests).
        screen.tilemap.lastColor = (GameApp.width + 63) / 64 * 64;
        screen.tilemap.lastX = (GameApp.height + 63) / 64 * 64;
        screen.tilemap.lastFlags = 0x1F;
        world.resultScreen = screen;
        world.setup = new ResourceSlot();
        world.setup.imageRef = new ItemData();
        PoolNode.pool = new PoolNode[2048];
        SoundEffect quiet = new SoundEffect();
        quiet.lastPlayTime = GameApp.sdkLevel;
        PoolNode.pool[1619] = quiet;
        PoolNode.pool[1477] = quiet;
    }

    private void runTicks(int ticks) {
        // Runs whole frames of 24 ticks: 1440 ticks run 60 frames and 240 ticks run 10.
        for (int t = 0; t < ticks; t += 24) {
            frame();
        }
    }

    @Test
    public void winReportsTimeAndScoreRoundedUpToSeven() {
        prepareResult();
        world.counters.reserve(16);
        GameWorld2.primaryStat = 0;
        GameWorld2.secondaryStat = 1;
        world.addToCounter(GameWorld2.primaryStat, 15);
        world.addToCounter(GameWorld2.secondaryStat, 3);
        runTicks(1440);
        // Passing true ends the level as a win: state and outcome both become 4 at once, before
        // the result screens play.
        world.showMessage("won", 0, true);
        assertEquals(4, world.state);
        assertEquals(4, world.outcome);
        runTicks(240);
        assertTrue(world.victory);
        assertEquals(3, world.resultStage);
        // The primary counter, 15, is reported rounded up to a multiple of seven, 21; the
        // secondary counter, 3, is shown unchanged.
        assertEquals("21", rows[3]);
        assertEquals("3", rows[5]);
        // 1440 ticks at 720 per second are 2 seconds, shown in row 1 as 0:02.
        assertEquals("0:02", rows[1]);
    }

    @Test
    public void losingTheShipShowsTheDefeatAfterADelay() {
        prepareResult();
        PlayerShip ship = addShip(400.0F, 1000.0F);
        // Damage equal to the ship's whole health destroys it at once: the outcome becomes 3 and
        // no player is left active.
        ship.applyDamage(null, ship.health);
        assertEquals(3, world.outcome);
        assertEquals(0, world.activePlayerCount);
        runTicks(1680);
        // Seventy frames after the loss the result stage is still 0; ten more frames reach stage
        // 3.
        assertEquals(0, world.resultStage);
        runTicks(240);
        assertEquals(3, world.resultStage);
        assertTrue(!world.victory);
    }
}
