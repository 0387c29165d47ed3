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
import mojo.GameApp;
import mojo.PoolNode;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The campaign from the start, on the shipped data, with the input a player gives. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {
   static final String SAVE = "flt.test.campaignSave";
   GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   /** Main menu START: the intro story, skipped from its corner, then the hub; its first level's briefing. */
   static void startToBriefing(GameHost host) {
      host.start(true);
      host.pace(2);
      host.until(() -> host.on(MainMenuScreen.class), "the main menu");
      // The Play Games sign-in that the menu opens is turned down with Back.
      host.perform("wait 30; result; key DPAD_DOWN; key ENTER");
      host.until(() -> host.on(StoryScreen.class), "the intro story");
      StoryScreen story = (StoryScreen) PoolNode.pool[273];
      assertSame(story, GameApp.current.activity);
      host.until(() -> story.totalTime > 2200, "the skip delay");
      host.perform("tap 1250 30");
      assertEquals("skipped", 4, story.status & 4);
      host.until(() -> host.on(GameActivity.class), "the hub");
      // Right asks for level 2, which is still locked: the hub keeps level 1.
      host.perform("wait 30; key DPAD_RIGHT; wait 5");
      assertEquals(0, GameActivity.instance.selectedLevel);
      host.perform("key ENTER");
      host.until(() -> host.on(GameActivity3.class), "the briefing");
      assertSame(GameActivity.instance.levels[0].stateA, GameActivity3.instance.screenMode);
   }

   /** Taps through the briefing's steps until the level runs. */
   static void briefingToLevel(GameHost host) {
      host.until(() -> GameActivity3.instance.state == 1 && GameActivity3.instance.pauseMenu.phase == 1, "the briefing dialog");
      for (int i = 0; i < 10 && !host.on(GameWorld2.class); i++) {
         host.perform("wait 20; tap 640 360");
      }
      host.until(() -> host.on(GameWorld2.class), "the level");
      if (GameWorld2.instance.state == 3) {
         // The level's data plays the briefing at its start too (no tutorial there): the dialog, tapped on.
         assertSame(GameWorld2.instance.setup.imageRef.stateA, GameWorld2.instance.dialog.sequence);
         for (int i = 0; i < 10 && GameWorld2.instance.state == 3; i++) {
            host.perform("wait 40; tap 640 360");
         }
      }
      host.until(() -> GameWorld2.instance.state == 1, "the level's play");
   }

   /**
    * One start (the engine keeps static state, so a second start in this JVM cannot load again): START, the
    * story, the hub, the briefing, level 1 with its HUD, tutorial, a pause and the player's keys, the win and its
    * result, the hub with level 2 open; level 2 with its briefing at its start, paused by its button, OPTIONS,
    * QUIT with its question; level 2 again, and the save written when the app ends during it.
    */
   @Test
   public void a_startPlaysTheStoryHubBriefingAndLevelsWhichPauseQuitAndSave() throws java.io.IOException {
      startToBriefing(host);
      briefingToLevel(host);
      GameWorld2 world = GameWorld2.instance;
      assertSame(GameActivity.instance.levels[0].iconRef, GameWorld2.level);
      assertEquals(1, world.playerCount);
      // The HUD shows the ship's health and the score.
      assertSame(world.root, GameWorld2.menuController.parent);
      assertSame(world.player1, GameWorld2.menuController.leftPointer.vehicle);
      // Level 1 on a touch screen opens the tutorial; its first step is done by steering on the left for 2 s.
      game.entity.TutorialScreen tutorial = world.tutorial;
      assertSame(world.root, tutorial.parent);
      assertEquals(1, tutorial.phase);
      host.touch(android.view.MotionEvent.ACTION_DOWN, 200, 360);
      for (int i = 0; i < 300 && tutorial.phase == 1; i++) {
         host.waitFrames(1, 5000);
         host.touch(android.view.MotionEvent.ACTION_MOVE, 200, i / 20 % 2 == 0 ? 260 : 460);
      }
      host.touch(android.view.MotionEvent.ACTION_UP, 200, 360);
      assertEquals("WELL DONE", 7, tutorial.phase);
      // Its next step, as its hint says: three taps on the right fire.
      host.until(() -> tutorial.phase == 3, "the tutorial's fire step");
      host.perform("tap 900 360; wait 5; tap 900 360; wait 5; tap 900 360; wait 5");
      assertEquals("WELL DONE", 7, tutorial.phase);
      float x = GameWorld2.worldX;
      host.perform("wait 30; back");
      assertTrue("the view scrolls", GameWorld2.worldX > x);
      host.until(() -> host.on(MenuScene.class), "the pause menu");
      assertEquals(2, world.state);
      // The menu gets the focus on its first item, RESUME, which ENTER chooses.
      host.perform("wait 30; key DPAD_DOWN; key ENTER");
      host.until(() -> host.on(GameWorld2.class), "the level after RESUME");
      // The level waits, paused, for the player's next key.
      assertEquals(2, world.state);
      host.perform("wait 10; key ENTER");
      assertEquals(1, world.state);
      float y = world.player1.positionY;
      host.perform("hold DPAD_DOWN 10");
      assertTrue("keys move the vehicle", world.player1.positionY > y);
      // Frames run free again: the rest of the level and its result pass at once (the ship shielded: combat
      // is the combat job's).
      world.player1.setShielded(true);
      host.paceNanos = 0;
      host.until(() -> host.on(GameActivity.class), "the hub after the result");
      assertEquals(4, world.outcome);
      // The result screen showed the level's win text; the hub shows the time, score and kills of the result.
      assertEquals("The valley is clear. Well done!", world.resultScreen.message);
      GameActivity hub = GameActivity.instance;
      assertTrue(hub.infoPanel.visible);
      assertEquals(2, hub.levelState(0));
      assertEquals(1, hub.levelState(1));
      assertEquals(1, hub.selectedLevel);
      // Level 2, picked from the hub: its briefing, then the level.
      host.pace(2);
      host.perform("wait 30; key ENTER");
      host.until(() -> host.on(GameActivity3.class), "the briefing of level 2");
      briefingToLevel(host);
      assertSame(hub.levels[1].iconRef, GameWorld2.level);
      // Hit by an enemy, the ship is below 75%: quitting asks first. The pause button is the top-left corner.
      world.player1.applyEffect(null, 284, 30.0F, 225);
      host.perform("wait 10; tap 40 40");
      host.until(() -> host.on(MenuScene.class), "the pause menu from its button");
      MenuScene menu = world.pauseMenu;
      // OPTIONS and back, then QUIT, whose question Back answers NO; QUIT again and ENTER answers YES.
      host.perform("wait 30; key DPAD_DOWN; key DPAD_DOWN; key ENTER");
      host.until(() -> host.on(app.config.OptionsScreen.class), "the options");
      host.perform("wait 30; back");
      host.until(() -> host.on(MenuScene.class), "the pause menu after the options");
      host.perform("wait 30; key DPAD_DOWN; key DPAD_DOWN; key DPAD_DOWN; key ENTER");
      host.until(() -> GameApp.current.activity == menu.eventSource, "the question");
      host.perform("wait 30; back");
      host.until(() -> host.on(MenuScene.class), "the pause menu after NO");
      host.perform("wait 30; key DPAD_DOWN; key DPAD_DOWN; key DPAD_DOWN; key ENTER");
      host.until(() -> GameApp.current.activity == menu.eventSource, "the question again");
      host.perform("wait 30; key ENTER");
      host.until(() -> host.on(GameActivity.class), "the hub after quitting");
      assertEquals(2, world.outcome);
      assertEquals(1, hub.levelState(1));
      // Level 2 again; the app ends while the hit ship plays (GameApp.ready, as Activity.goBack at the root and
      // GameLoop.workDestroy set it): the save keeps the level to continue.
      host.perform("wait 30; key ENTER");
      host.until(() -> host.on(GameActivity3.class), "the briefing of level 2 again");
      briefingToLevel(host);
      world.player1.applyEffect(null, 284, 30.0F, 225);
      host.perform("wait 10");
      GameApp.ready = true;
      // The save is written as "0.tmp", then renamed to "0".
      host.close();
      assertTrue(!host.activity.getFileStreamPath("0.tmp").exists());
      byte[] save = java.nio.file.Files.readAllBytes(host.activity.getFileStreamPath("0").toPath());
      System.setProperty(SAVE, java.util.Base64.getEncoder().encodeToString(save));
   }

   /**
    * The next start (a new process: its own sandbox) finds the save of the level left unfinished: START goes to
    * the hub, which offers to continue it; CONTINUE plays it, and winning the last level posts the unlock notice.
    */
   @Test
   @Config(instrumentedPackages = "next.start")
   public void b_nextStartContinuesTheSavedLevel() throws java.io.IOException {
      java.nio.file.Files.write(org.robolectric.RuntimeEnvironment.getApplication().getFileStreamPath("0").toPath(),
            java.util.Base64.getDecoder().decode(System.getProperty(SAVE)));
      host.start(true);
      host.pace(2);
      host.until(() -> host.on(MainMenuScreen.class), "the main menu");
      GameActivity hub = GameActivity.instance;
      assertEquals(2, hub.levelState(0));
      host.perform("wait 30; key DPAD_DOWN; key ENTER");
      host.until(() -> host.on(app.config.ConfirmDialog.class), "the offer to continue");
      host.perform("wait 30; key DPAD_LEFT");
      host.until(() -> host.on(GameActivity3.class), "the briefing of the saved level");
      briefingToLevel(host);
      assertSame(hub.levels[1].iconRef, GameWorld2.level);
      GameWorld2.instance.player1.setShielded(true);
      host.paceNanos = 0;
      host.until(() -> host.on(StoryScreen.class), "the unlock notice");
      assertSame(PoolNode.pool[275], GameApp.current.activity);
      host.perform("wait 300; tap 1250 30");
      host.until(() -> host.on(GameActivity.class), "the hub after the notice");
      assertEquals(2, hub.levelState(1));
   }
}
