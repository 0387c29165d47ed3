package net.brinevio.flt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.entity.GameWorld2;
import game.entity.TutorialScreen;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The touch tutorial of level 1 played to its end from the start, with the fingers a player uses. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class TutorialJobTest {
   GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   /**
    * Reads the step's hint (2 s), then plays the line until the tutorial leaves the phase (at most ten times), and
    * waits for the next step.
    */
   void step(TutorialScreen tutorial, int phase, String line, int next) {
      host.perform("wait 120");
      for (int i = 0; i < 10 && tutorial.phase == phase; i++) {
         host.perform(line);
      }
      assertTrue("WELL DONE after step " + phase, tutorial.phase == 7 || tutorial.phase == next);
      host.until(() -> tutorial.phase == next || tutorial.parent == null, "the tutorial's step after " + phase);
   }

   /**
    * The device has a touch screen, so the game plays by touch (GameWorld2.touchControls) and level 1 opens the
    * tutorial. Its steps, each played after its hint is read: steering with a finger held on the left, three taps
    * on the right, three aim drags, then three taps and an aim drag with a second finger while the first one
    * steers. The level is calm meanwhile. At its end (GameWorld2's event 7) the level starts again with its intro,
    * the briefing's dialog, which taps close; then the level's waves come, and the fire key held wins it.
    */
   @Test
   public void aPlayerFinishesTheTouchTutorialAndTheLevelStartsAgainWithItsIntro() {
      CampaignTest.startToBriefing(host);
      CampaignTest.briefingToLevel(host);
      GameWorld2 world = GameWorld2.instance;
      TutorialScreen tutorial = world.tutorial;
      assertTrue(GameWorld2.touchControls);
      assertSame(world.root, tutorial.parent);
      assertEquals(1, tutorial.phase);
      host.pace(4);
      host.perform("press 180 380");
      step(tutorial, 1, "move 180 280; wait 20; move 180 480; wait 20", 3);
      host.perform("release");
      step(tutorial, 3, "tap 950 300; wait 20", 4);
      step(tutorial, 4, "drag 950 420 1100 380; wait 20", 5);
      host.perform("press 220 330");
      step(tutorial, 5, "tap 950 300; wait 20", 6);
      step(tutorial, 6, "drag 950 420 1100 380; wait 20", -1);
      host.perform("release");
      assertNull(tutorial.parent);
      assertEquals(1, world.state);
      // Event 7 comes 2 s after the tutorial's end: the level's intro dialog stops the world.
      host.until(() -> world.state == 3, "the intro after the tutorial");
      assertEquals(world.player1.maxHealth, world.player1.health, 0.0F);
      assertSame(world.setup.imageRef.stateA, world.dialog.sequence);
      assertSame(world.root, world.dialog.parent);
      for (int i = 0; i < 10 && world.state == 3; i++) {
         host.perform("wait 40; tap 640 360");
      }
      host.until(() -> world.state == 1, "the level's play after the intro");
      assertEquals(0, world.outcome);
      // The waves: a bolt, the tank and the birds; the fire key held through them wins the level.
      host.pace(8);
      boolean bolt = false, tank = false, birds = false;
      for (int i = 0; i < 200 && world.outcome == 0; i++) {
         host.perform("hold Z 20");
         bolt |= CombatJobTest.live(world, game.entity.CooldownTurret.class);
         tank |= CombatJobTest.live(world, game.entity.PathSprite.class);
         birds |= CombatJobTest.live(world, game.entity.Bird.class);
      }
      assertTrue(bolt && tank && birds);
      assertEquals(4, world.outcome);
   }
}
