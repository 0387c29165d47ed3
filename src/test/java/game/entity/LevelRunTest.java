package game.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.StyleSheet;
import app.game.GameActivity;
import app.game2.GameScreen;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import mojo.GameApp;
import mojo.GameLoop;
import mojo.GameToolkit;
import mojo.Toolkit;
import net.brinevio.flt.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Level 1 of the shipped data, entered with the setup the hub fills and played to its end. */
@RunWith(RobolectricTestRunner.class)
public class LevelRunTest {
   @Test
   public void firstLevelScrollsToItsVictoryEventAndReportsTheWin() throws Exception {
      // The start as AssetPackTest runs it, then every load step on the shipped data.
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      Toolkit toolkit = activity.surface.toolkit;
      Field display = Toolkit.class.getDeclaredField("display");
      display.setAccessible(true);
      display.set(toolkit, activity.getWindowManager().getDefaultDisplay());
      Method start = Toolkit.class.getDeclaredMethod("startDeferred");
      start.setAccessible(true);
      start.invoke(toolkit);
      Field loop = GameToolkit.class.getDeclaredField("gameLoop");
      loop.setAccessible(true);
      GameApp.gameLoop = (GameLoop) loop.get(toolkit);
      GameScreen screen = new GameScreen();
      GameScreen.instance = screen;
      GameApp.width = GameApp.screenWidth = 1280;
      GameApp.height = GameApp.screenHeight = 720;
      GameApp.density = 320;
      new StyleSheet();
      for (int steps = 0; steps < 20 && !screen.onBackPressed(); steps++) {
      }

      // The hub's part: the level, one ship on the keyboard, a middle difficulty.
      GameWorld2 world = GameWorld2.instance;
      GameActivity hub = GameActivity.instance;
      ResourceSlot setup = hub.pendingAction;
      setup.imageRef = hub.levels[0];
      setup.nextNode = hub.playerState.findOrAddNode(0);
      setup.prevNode = null;
      setup.frameCount = 5;
      setup.frameWidth = 6;
      setup.frameHeight = -1;
      hub.currentLevel = 0;
      world.setup = setup;
      world.started = false;
      world.onSuspend();
      assertEquals(1, world.state);
      assertEquals(1, world.playerCount);
      // An enemy's contact reaches the ship through applyEffect, as Unit.applyAreaDamage sends it.
      PlayerShip ship = world.activePlayers[0];
      ship.applyEffect(null, 284, 10.0F, 225);
      assertEquals(ship.maxHealth - 10.0F, ship.health, 1e-3F);
      ship.prepare();
      Stage stage = GameWorld2.level;
      assertEquals(stage.spawnTime, GameWorld2.scrollSpeed, 0.0F);

      GameApp.scaleMode = 24;
      int frames = 0;
      while (world.outcome == 0 && frames < 10000) {
         world.onStart();
         world.onTick();
         frames++;
      }
      // The level's only timeline event, at distance 4000, is its victory.
      assertEquals(4, world.outcome);
      assertTrue(GameWorld2.worldX >= 4000.0F);
      while (world.resultStage < 3 && frames < 12000) {
         world.onStart();
         world.onTick();
         frames++;
      }
      assertTrue(world.victory);
      assertEquals(1, hub.gameState);
      assertEquals(2, hub.levelState(0));
   }
}
