package net.brinevio.flt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.config.MainMenuScreen;
import app.config.MenuScene;
import app.game.GameActivity;
import app.game.GameActivity3;
import app.game.StoryScreen;
import game.entity.GameWorld2;
import java.util.function.BooleanSupplier;
import mojo.GameApp;
import mojo.PoolNode;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The campaign from the start, on the shipped data, with the input a player gives (issue 13). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CampaignTest {
   GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   void until(BooleanSupplier done, String what) {
      long end = System.currentTimeMillis() + 90000;
      while (!done.getAsBoolean()) {
         assertTrue("waited for " + what, System.currentTimeMillis() < end);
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
      host.perform("key DPAD_DOWN; key ENTER");
      until(() -> on(StoryScreen.class), "the intro story");
      StoryScreen story = (StoryScreen) PoolNode.pool[273];
      assertSame(story, GameApp.current.activity);
      // Too early: the skip corner only answers after the story's delay.
      host.perform("tap 1250 30; wait 10");
      assertSame(story, GameApp.current.activity);
      until(() -> story.totalTime > 2200, "the skip delay");
      host.perform("tap 1250 30");
      until(() -> on(GameActivity.class), "the hub");
      host.perform("wait 30; key ENTER");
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

   @Test
   public void startPlaysTheStoryThenTheHubBriefsTheChosenLevelAndStartsIt() {
      startToBriefing();
      briefingToLevel();
      GameWorld2 world = GameWorld2.instance;
      assertSame(GameActivity.instance.levels[0].iconRef, GameWorld2.level);
      assertEquals(1, world.playerCount);
      float x = GameWorld2.worldX;
      host.perform("wait 30");
      assertTrue("the view scrolls", GameWorld2.worldX > x);
   }
}
