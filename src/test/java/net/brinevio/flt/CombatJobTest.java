package net.brinevio.flt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.KeyEvent;
import app.game.GameActivity;
import app.game.GameActivity3;
import game.entity.AttackSkill;
import game.entity.Bird;
import game.entity.BonusState;
import game.entity.GameObject;
import game.entity.GameWorld2;
import game.entity.PlayerShip;
import game.entity.ScoreLabel;
import game.entity.TimerBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Playing level 1 from the start: the ship fires by touch, keys and gamepad; its shells down enemies for score. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CombatJobTest {
   GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   /** The first live object that passes the test, or null (a bounded walk of the game's list). */
   static GameObject find(GameWorld2 world, java.util.function.Predicate<GameObject> test) {
      GameObject o = world.collectLive();
      for (int i = 0; o != null && i < 500; i++, o = o.linkA) {
         if (test.test(o)) {
            return o;
         }
      }
      return null;
   }

   /** Whether an object of that class is live. */
   static boolean live(GameWorld2 world, Class<?> type) {
      return find(world, type::isInstance) != null;
   }

   /** The live skill pickup (a Unit2 of kind 4), or null. */
   game.entity.Unit2 pickup(GameWorld2 world) {
      return (game.entity.Unit2) find(world, o -> o instanceof game.entity.Unit2 unit && unit.kind2 == 4);
   }

   /** The player holds the fire key through the level until it ends. */
   void winByFire(GameWorld2 world) {
      host.pace(8);
      for (int i = 0; i < 20 && world.outcome == 0; i++) {
         host.perform("hold Z 120");
      }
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
      CampaignTest.startToBriefing(host);
      CampaignTest.briefingToLevel(host);
      GameWorld2 world = GameWorld2.instance;
      PlayerShip ship = world.player1;

      // ---- enemies: after a calm start the level script fires a barrage of bolts at the ship (distance 2400),
      // then spawns the tank (4200, entering one screen early) and the first wave of birds (3000). Left alone, the
      // ship is hit until it is destroyed: the level is lost, its defeat result shows, a tap goes back to the hub,
      // where the level is still open to retry; ENTER plays it again.
      PlayerShip destroyed = ship;
      host.pace(8);
      host.until(() -> live(world, game.entity.CooldownTurret.class) && destroyed.health < destroyed.maxHealth, "a bolt's hit");
      host.until(() -> live(world, game.entity.PathSprite.class), "the tank");
      host.until(() -> live(world, Bird.class), "the birds");
      host.pace(2);
      host.until(() -> world.outcome != 0, "the ship destroyed");
      assertEquals(3, world.outcome);
      assertEquals(0.0F, destroyed.health, 0.0F);
      // Back before the result comes: the lost level does not pause (there is no ship left to play on).
      host.perform("back; wait 10");
      assertTrue(host.on(GameWorld2.class));
      assertEquals(4, world.state);
      host.until(() -> world.resultStage == 3, "the defeat result");
      assertEquals(app.data.StringTable.getString(19, 0), world.resultScreen.message);
      host.perform("wait 400; tap 640 360");
      host.until(() -> host.on(GameActivity.class), "the hub after the loss");
      GameActivity hub = GameActivity.instance;
      assertEquals(1, hub.levelState(0));
      assertEquals(0, hub.selectedLevel);
      host.perform("wait 30; key ENTER");
      host.until(() -> host.on(GameActivity3.class), "the briefing of the retry");
      CampaignTest.briefingToLevel(host);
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
      InputDevice gamepad = GameHost.gamepad();
      // Its first button registers the pad; then B fires.
      host.pad(gamepad, KeyEvent.KEYCODE_BUTTON_B);
      host.perform("wait 30");
      shots = gun.progress;
      host.pad(gamepad, KeyEvent.KEYCODE_BUTTON_B);
      host.perform("wait 30");
      assertEquals("the pad's B button fires", shots + 1, gun.progress);

      // The first wave of birds (distance 3000): the frames run faster up to it, then the player aims at the
      // nearest bird with drags (the aim gesture fires when released) until the shells have downed one.
      host.pace(8);
      host.until(() -> nearestBird(world, world.player1) != null, "the first wave");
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
      host.until(() -> label.cachedValue == world.getCounter(GameWorld2.primaryStat) && label.cachedValue > 0, "the score on the HUD");
   }

   /**
    * Level 1 won by play alone: the player holds the fire key through the level. The birds and the
    * tank come in from the right, in the way of the ship's shells, which down them and the bolts; the win's text
    * shows, and the hub comes back with level 1 won and level 2 open. (A fresh sandbox: a second start.)
    */
   @Test
   @Config(instrumentedPackages = "win.start")
   public void aPlayerWhoKeepsFiringWinsTheFirstLevel() {
      CampaignTest.startToBriefing(host);
      CampaignTest.briefingToLevel(host);
      GameWorld2 world = GameWorld2.instance;
      winByFire(world);
      assertEquals(4, world.outcome);
      host.until(() -> host.on(GameActivity.class), "the hub after the win");
      assertEquals("The valley is clear. Well done!", world.resultScreen.message);
      GameActivity hub = GameActivity.instance;
      assertEquals(2, hub.levelState(0));
      assertEquals(1, hub.levelState(1));
   }

   /**
    * The ship's skill: level 1 floats a skill pickup above the ship's way. Steered up and right into it,
    * the ship takes its skill (the time warp) and the HUD's skill bar shows it; an aim drag's release triggers it:
    * the game slows for its duration, then runs at full speed again and the skill, used once, is gone.
    */
   @Test
   @Config(instrumentedPackages = "skill.start")
   public void aSkillPickedUpInFlightSlowsTheGameWhenAnAimIsReleased() {
      CampaignTest.startToBriefing(host);
      CampaignTest.briefingToLevel(host);
      GameWorld2 world = GameWorld2.instance;
      PlayerShip ship = world.player1;
      host.pace(4);
      host.until(() -> pickup(world) != null, "the skill pickup");
      // The player steers to the pickup's height, then flies right into it.
      for (int i = 0; i < 60 && ship.upgrade == null; i++) {
         game.entity.Unit2 pickup = pickup(world);
         float dy = pickup == null ? 0.0F : pickup.positionY - ship.positionY;
         host.perform(dy < -20.0F ? "hold DPAD_UP 1" : dy > 20.0F ? "hold DPAD_DOWN 1" : "hold DPAD_RIGHT 2");
      }
      AttackSkill skill = ship.upgrade;
      assertTrue("the ship took the skill", skill != null);
      assertEquals(3, skill.type);
      assertSame(skill, ((TimerBar) GameWorld2.menuController.leftPointer.slots[3]).barTrack);
      host.perform("drag 900 400 750 400");
      host.until(() -> world.gameSpeed < 0.5F, "the game slowed");
      // The HUD announces it (its name, by type) while it runs.
      assertSame(skill, GameWorld2.menuController.leftPointer.readout);
      host.until(() -> (skill.layerFlags & 1) == 0 && world.gameSpeed == 1.0F, "the skill's end");
      assertEquals(0, world.outcome);
   }
   /**
    * A bought upgrade arms the ship: level 1 won by fire earns coins; in the hub X opens the garage,
    * where keys pick the cannon and X buys its first level. The next level's ship carries that level's gun (its
    * definition's bonus row, shells that hit harder) in place of the unit's, which it flew with before.
    */
   @Test
   @Config(instrumentedPackages = "cannon.start")
   public void aCannonBoughtInTheGarageArmsTheShipInTheNextLevel() {
      CampaignTest.startToBriefing(host);
      CampaignTest.briefingToLevel(host);
      GameWorld2 world = GameWorld2.instance;
      short unitGun = world.player1.primaryResource.unitType;
      winByFire(world);
      host.until(() -> host.on(GameActivity.class), "the hub after the win");
      host.pace(2);
      host.perform("wait 30; key X; wait 60");
      assertTrue(host.on(app.game.GameActivity2.class));
      host.perform("key DPAD_DOWN; wait 10; key DPAD_CENTER; wait 10; key X; wait 10; back; wait 60");
      assertTrue(host.on(GameActivity.class));
      app.game.RecordState bought = GameActivity.instance.playerState.findOrAddNode(1).getSlotItem(0, 0);
      assertEquals("CANNON", bought.owner.title);
      assertEquals(0, bought.kind);
      host.perform("key ENTER");
      host.until(() -> host.on(GameActivity3.class), "the briefing of level 2");
      CampaignTest.briefingToLevel(host);
      assertEquals(1, GameActivity.instance.currentLevel);
      game.entity.UnitDefinition definition = (game.entity.UnitDefinition) mojo.PoolNode.pool[bought.size];
      short boughtGun = ((BonusState) mojo.PoolNode.pool[definition.bonusTable[1]]).unitType;
      assertTrue(boughtGun != unitGun);
      assertEquals(boughtGun, world.player1.primaryResource.unitType);
      // The ship is still its unit, the light tank at its level (MK I), as the garage shows it.
      assertSame(mojo.PoolNode.pool[app.game.ResourceTables.instance.zonesById[1].records[0].size], world.player1.shipData);
   }
}
