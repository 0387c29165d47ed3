package net.brinevio.flt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import app.config.MainMenuScreen;
import app.game.GameActivity;
import app.game.GameActivity3;
import app.game.StoryScreen;
import game.entity.Bird;
import game.entity.BonusState;
import game.entity.GameObject;
import game.entity.GameWorld2;
import game.entity.PlayerShip;
import game.entity.ScoreLabel;
import java.util.function.BooleanSupplier;
import mojo.GameApp;
import mojo.PoolNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Playing level 1 from the start (issue 13 job 3): the ship fires by touch, keys and gamepad; its shells down enemies for score. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CombatJobTest {
   GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   void until(BooleanSupplier done, String what) {
      long end = System.currentTimeMillis() + 90000;
      while (!done.getAsBoolean()) {
         assertTrue("waited for " + what + " on " + GameApp.current.activity, System.currentTimeMillis() < end);
         host.waitFrames(5, 5000);
      }
   }

   boolean on(Class<?> screen) {
      return screen.isInstance(GameApp.current.activity);
   }

   void pad(InputDevice gamepad, int code) {
      for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
         long now = SystemClock.uptimeMillis();
         KeyEvent event = new KeyEvent(now, now, action, code, 0, 0, gamepad.getId(), 0, 0, InputDevice.SOURCE_GAMEPAD);
         shadowOf(event).setDevice(gamepad);
         host.activity.dispatchKeyEvent(event);
         host.waitFrames(2, 5000);
      }
   }

   /** Whether an object of that class is live (a bounded walk of the game's list). */
   boolean live(GameWorld2 world, Class<?> type) {
      GameObject o = world.collectLive();
      for (int i = 0; o != null && i < 500; i++, o = o.linkA) {
         if (type.isInstance(o)) {
            return true;
         }
      }
      return false;
   }

   static boolean inView(PlayerShip ship) {
      return ship.positionY > GameWorld2.cameraY && ship.positionY < GameWorld2.cameraY + GameWorld2.viewHeight;
   }

   /** The live bird nearest to the ship, or null (read from the game's thread's list, a bounded walk). */
   Bird nearestBird(GameWorld2 world, PlayerShip ship) {
      Bird best = null;
      float bestDistance = Float.MAX_VALUE;
      GameObject o = world.collectLive();
      for (int i = 0; o != null && i < 500; i++, o = o.linkA) {
         if (o instanceof Bird bird && bird.health > 0.0F && bird.isInside(0.0F)) {
            float distance = Math.abs(bird.positionX - ship.positionX) + Math.abs(bird.positionY - ship.positionY);
            if (distance < bestDistance) {
               bestDistance = distance;
               best = bird;
            }
         }
      }
      return best;
   }

   @Test
   public void theShipFiresByTouchKeysAndPadAndItsShellsDownBirdsForTheScore() {
      // START, the story skipped, the hub's first level, its briefing tapped through: the level runs.
      host.start(true);
      host.pace(2);
      until(() -> on(MainMenuScreen.class), "the main menu");
      host.perform("wait 30; result; key DPAD_DOWN; key ENTER");
      until(() -> on(StoryScreen.class), "the intro story");
      StoryScreen story = (StoryScreen) PoolNode.pool[273];
      until(() -> story.totalTime > 2200, "the skip delay");
      host.perform("tap 1250 30");
      until(() -> on(GameActivity.class), "the hub");
      host.perform("wait 30; key ENTER");
      until(() -> on(GameActivity3.class) && GameActivity3.instance.state == 1 && GameActivity3.instance.pauseMenu.phase == 1,
            "the briefing dialog");
      for (int i = 0; i < 10 && !on(GameWorld2.class); i++) {
         host.perform("wait 20; tap 640 360");
      }
      until(() -> on(GameWorld2.class) && GameWorld2.instance.state == 1, "the level");
      GameWorld2 world = GameWorld2.instance;
      PlayerShip ship = world.player1;

      // ---- enemies: the level script fires a barrage of bolts at the ship (distance 600), then spawns the tank
      // (2400, entering one screen early) and the first wave of birds (1200). Left alone, the ship is hit until it
      // is destroyed: the level is lost, its defeat result shows, a tap goes back to the hub, where the level is
      // still open to retry; ENTER plays it again.
      PlayerShip destroyed = ship;
      host.pace(8);
      until(() -> live(world, game.entity.CooldownTurret.class) && destroyed.health < destroyed.maxHealth, "a bolt's hit");
      until(() -> live(world, game.entity.PathSprite.class), "the tank");
      until(() -> live(world, Bird.class), "the birds");
      host.pace(2);
      until(() -> world.outcome != 0, "the ship destroyed");
      assertEquals(3, world.outcome);
      assertEquals(0.0F, destroyed.health, 0.0F);
      // Back before the result comes: the lost level does not pause (there is no ship left to play on).
      host.perform("back; wait 10");
      assertTrue(on(GameWorld2.class));
      assertEquals(4, world.state);
      until(() -> world.resultStage == 3, "the defeat result");
      assertEquals(app.data.StringTable.getString(19, 0), world.resultScreen.message);
      host.perform("wait 400; tap 640 360");
      until(() -> on(GameActivity.class), "the hub after the loss");
      GameActivity hub = GameActivity.instance;
      assertEquals(1, hub.levelState(0));
      assertEquals(0, hub.selectedLevel);
      host.perform("wait 30; key ENTER");
      until(() -> on(GameActivity3.class) && GameActivity3.instance.state == 1 && GameActivity3.instance.pauseMenu.phase == 1,
            "the briefing of the retry");
      for (int i = 0; i < 10 && !on(GameWorld2.class); i++) {
         host.perform("wait 20; tap 640 360");
      }
      until(() -> on(GameWorld2.class) && world.state == 1, "the level again");
      assertEquals(0, world.outcome);
      ship = world.player1;
      assertEquals(ship.maxHealth, ship.health, 0.0F);

      // The ship starts in the view; held up, it stops at the view's top edge (level 1 has no ceiling).
      host.perform("wait 10");
      assertTrue("the ship starts in the view", inView(ship));
      host.perform("hold DPAD_UP 40");
      assertTrue("the ship stays in the view", inView(ship));

      // The ship is shielded from here on: the birds' contacts are not what this part shows.
      ship.setShielded(true);
      // The ship's gun fires one shell per action and reloads (a run of its duration); each shot is one run.
      BonusState gun = ship.primaryResource;
      int shots = gun.progress;
      host.perform("wait 30; tap 900 500; wait 30");
      assertEquals("a tap right of the steering zone fires", shots + 1, gun.progress);
      host.perform("key Z; wait 30");
      assertEquals("key Z fires", shots + 2, gun.progress);
      InputDevice gamepad = new InputDevice.Builder().setId(7).setName("pad").setVendorId(1118).setProductId(654)
            .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(0, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
            .addMotionRange(11, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build();
      // Its first button registers the pad; then B fires.
      pad(gamepad, KeyEvent.KEYCODE_BUTTON_B);
      host.perform("wait 30");
      shots = gun.progress;
      pad(gamepad, KeyEvent.KEYCODE_BUTTON_B);
      host.perform("wait 30");
      assertEquals("the pad's B button fires", shots + 1, gun.progress);

      // The first wave of birds (distance 1200): the frames run faster up to it, then the player aims at the
      // nearest bird with drags (the aim gesture fires when released) until the shells have downed one.
      host.pace(8);
      until(() -> GameWorld2.worldX > 1150.0F, "the first wave");
      host.pace(2);
      assertEquals(0, world.getCounter(GameWorld2.primaryStat));
      Bird bird = null;
      for (int i = 0; i < 80 && world.getCounter(GameWorld2.primaryStat) == 0; i++) {
         // One bird at a time, until it is down or out of the view.
         if (bird == null || bird.health <= 0.0F || !bird.isInside(0.0F)) {
            bird = nearestBird(world, ship);
         }
         if (bird == null) {
            host.perform("wait 10");
            continue;
         }
         float dx = bird.positionX - ship.positionX;
         float dy = bird.positionY - ship.positionY;
         float length = (float) Math.sqrt(dx * dx + dy * dy);
         int x = 900 + Math.round(150.0F * dx / length);
         int y = 400 + Math.round(150.0F * dy / length);
         host.perform("drag 900 400 " + x + " " + y + "; wait 6");
      }
      assertTrue("a downed bird scores", world.getCounter(GameWorld2.primaryStat) > 0);
      // The HUD's score label shows the score (shells still in flight may add to it meanwhile).
      ScoreLabel label = GameWorld2.menuController.dragTracker;
      until(() -> label.cachedValue == world.getCounter(GameWorld2.primaryStat) && label.cachedValue > 0, "the score on the HUD");
   }
}
