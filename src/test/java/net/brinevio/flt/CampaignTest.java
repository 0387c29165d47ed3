package net.brinevio.flt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.config.MainMenuScreen;
import app.config.MenuScene;
import app.game.GameActivity;
import app.game.GameActivity3;
import app.game.StoryScreen;
import app.game2.GameScreen;
import game.entity.GameWorld2;
import java.util.function.BooleanSupplier;
import mojo.GameApp;
import mojo.PoolNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The campaign from the start, on the shipped data, with the input a player gives (issue 13). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CampaignTest {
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

   /** Main menu START: the intro story, skipped from its corner, then the hub; its first level's briefing. */
   void startToBriefing() {
      host.start(true);
      host.pace(2);
      until(() -> on(MainMenuScreen.class), "the main menu");
      // The Play Games sign-in that the menu opens is turned down with Back.
      host.perform("wait 30; result; key DPAD_DOWN; key ENTER");
      until(() -> on(StoryScreen.class), "the intro story");
      StoryScreen story = (StoryScreen) PoolNode.pool[273];
      assertSame(story, GameApp.current.activity);
      until(() -> story.totalTime > 2200, "the skip delay");
      host.perform("tap 1250 30");
      assertEquals("skipped", 4, story.status & 4);
      until(() -> on(GameActivity.class), "the hub");
      // Right asks for level 2, which is still locked: the hub keeps level 1.
      host.perform("wait 30; key DPAD_RIGHT; wait 5");
      assertEquals(0, GameActivity.instance.selectedLevel);
      host.perform("key ENTER");
      until(() -> on(GameActivity3.class), "the briefing");
      assertSame(GameActivity.instance.levels[0].stateA, GameActivity3.instance.screenMode);
   }

   /** Taps through the briefing's steps until the level runs. */
   void briefingToLevel() {
      until(() -> GameActivity3.instance.state == 1 && GameActivity3.instance.pauseMenu.phase == 1, "the briefing dialog");
      for (int i = 0; i < 10 && !on(GameWorld2.class); i++) {
         host.perform("wait 20; tap 640 360");
      }
      until(() -> on(GameWorld2.class) && GameWorld2.instance.state == 1, "the level");
   }

   /**
    * One start (the engine keeps static state, so a second start in this JVM cannot load again): START, the
    * story, the hub, the briefing, the level with a pause and the player's keys, the win, the hub with the next
    * level open, and the save written when the app is left.
    */
   @Test
   public void startPlaysTheStoryHubBriefingAndLevelWhichPausesIsWonAndSaved() throws java.io.IOException {
      startToBriefing();
      briefingToLevel();
      GameWorld2 world = GameWorld2.instance;
      assertSame(GameActivity.instance.levels[0].iconRef, GameWorld2.level);
      assertEquals(1, world.playerCount);
      float x = GameWorld2.worldX;
      host.perform("wait 30; back");
      assertTrue("the view scrolls", GameWorld2.worldX > x);
      until(() -> on(MenuScene.class), "the pause menu");
      assertEquals(2, world.state);
      // The menu gets the focus on its first item, RESUME, which ENTER chooses.
      host.perform("wait 30; key DPAD_DOWN; key ENTER");
      until(() -> on(GameWorld2.class), "the level after RESUME");
      // The level waits, paused, for the player's next key.
      assertEquals(2, world.state);
      host.perform("wait 10; key ENTER");
      assertEquals(1, world.state);
      float y = world.player1.positionY;
      host.perform("hold DPAD_DOWN 10");
      assertTrue("keys move the vehicle", world.player1.positionY > y);
      // Frames run free again: the rest of the level and its result pass at once.
      host.paceNanos = 0;
      until(() -> on(GameActivity.class), "the hub after the result");
      assertEquals(4, world.outcome);
      GameActivity hub = GameActivity.instance;
      assertEquals(2, hub.levelState(0));
      assertEquals(1, hub.levelState(1));
      assertEquals(1, hub.selectedLevel);
      // Leaving the app writes the save: "0.tmp", then renamed to "0".
      host.close();
      assertTrue(host.activity.getFileStreamPath("0").length() > 0);
      assertTrue(!host.activity.getFileStreamPath("0.tmp").exists());
      // The next start reads it back as the loader does (a second start cannot load in this JVM).
      hub.resetProgress();
      assertEquals(0, hub.levelState(1));
      app.io.ByteStream in = GameScreen.instance.saveBuffer.parse(
            java.nio.file.Files.readAllBytes(host.activity.getFileStreamPath("0").toPath()));
      GameScreen.instance.readSaveData(in, in.readByte() & 255);
      assertEquals(2, hub.levelState(0));
      assertEquals(1, hub.levelState(1));
   }
}
