package game.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameActivity;
import app.game2.GameScreen;
import mojo.GameApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Level 1 of the shipped data, entered with the setup the hub fills and played to its end. */
@RunWith(RobolectricTestRunner.class)
public class LevelRunTest {
   @Test
   public void firstLevelScrollsToItsVictoryEventAndReportsTheWin() throws Exception {
      GameWorld2 world = enterFirstLevel();
      GameActivity hub = GameActivity.instance;
      assertEquals(1, world.state);
      assertEquals(1, world.playerCount);
      // An enemy's contact reaches the ship through applyEffect, as Unit.applyAreaDamage sends it.
      PlayerShip ship = world.activePlayers[0];
      ship.applyEffect(null, 284, 10.0F, 225);
      assertEquals(ship.maxHealth - 10.0F, ship.health, 1e-3F);
      ship.prepare();
      // The birds' contacts would end the run before its victory: the ship takes no damage.
      ship.setShielded(true);
      Stage stage = GameWorld2.level;
      assertEquals(stage.spawnTime, GameWorld2.scrollSpeed, 0.0F);

      GameApp.scaleMode = 24;
      int frames = 0;
      while (world.outcome == 0 && frames < 10000) {
         world.onStart();
         world.onTick();
         frames++;
      }
      // The level's last timeline event, at distance 5800, is its victory.
      assertEquals(4, world.outcome);
      assertTrue(GameWorld2.worldX >= 5800.0F);
      while (world.resultStage < 3 && frames < 12000) {
         world.onStart();
         world.onTick();
         frames++;
      }
      assertTrue(world.victory);
      assertEquals(1, hub.gameState);
      assertEquals(2, hub.levelState(0));
   }

   @Test
   public void theShipsShellsDestroyTheBirdsAndTheTankAndEachKillScores() throws Exception {
      GameWorld2 world = enterFirstLevel();
      PlayerShip ship = world.activePlayers[0];
      // The ship's definition arms it with its gun; the tank enters from the right at 2920, the
      // birds after it (3000, then 3520), where shells aimed at the tank may also reach them.
      assertTrue(ship.primaryResource != null);
      ship.setShielded(true);
      GameApp.scaleMode = 24;
      shootDown(world, ship, PathSprite.class);
      // A shell's impact makes its effect: the sound of the shell's data (1400) played.
      assertTrue(((app.game2.SoundEffect) mojo.PoolNode.pool[1400]).lastPlayTime != -720000);
      shootDown(world, ship, Bird.class);
   }

   // Runs the level until an enemy of the class is in the view, then fires aimed shots (the
   // released aim gesture) at it until it is down and gone: it was hit and its kill scored.
   private static void shootDown(GameWorld2 world, PlayerShip ship, Class<? extends Unit> kind) {
      Unit enemy = null;
      for (int frames = 0; enemy == null && frames < 10000; frames++) {
         world.onStart();
         world.onTick();
         for (GameObject o = world.collectLive(); o != null && enemy == null; o = o.linkA) {
            if (kind.isInstance(o) && ((Unit) o).isInside(0.0F)) enemy = (Unit) o;
         }
      }
      assertTrue(enemy != null);
      float full = enemy.health;
      int score = world.getCounter(GameWorld2.primaryStat);
      boolean hit = false;
      for (int frames = 0; frames < 3000 && (enemy.layerFlags & 1) != 0; frames++) {
         ship.aimX = enemy.positionX;
         ship.aimY = enemy.positionY;
         ship.fireAction(true, true);
         world.onStart();
         world.onTick();
         hit |= enemy.health < full;
      }
      assertTrue(hit);
      assertEquals(0.0F, enemy.health, 0.0F);
      assertTrue(world.getCounter(GameWorld2.primaryStat) > score);
   }

   @Test
   public void aShipLeftToTheBirdsIsDestroyedAndTheLevelLost() throws Exception {
      GameWorld2 world = enterFirstLevel();
      GameActivity hub = GameActivity.instance;
      PlayerShip ship = world.activePlayers[0];
      // No input: the script's barrage (2400) fires bolts at the ship, its tank (2920) and birds
      // (3000) spawn; bolts and birds that touch the ship in the world's collision pass take its
      // health until it is destroyed.
      GameApp.scaleMode = 24;
      int frames = 0;
      boolean birds = false, tank = false, hitByBolt = false, hitByBird = false;
      while (world.outcome == 0 && frames < 10000) {
         float health = ship.health;
         world.onStart();
         world.onTick();
         frames++;
         for (GameObject o = world.collectLive(); o != null; o = o.linkA) {
            birds |= o instanceof Bird;
            tank |= o instanceof PathSprite;
            boolean touching = ship.health < health && o.right >= ship.left && o.left <= ship.right
                  && o.bottom >= ship.top && o.top <= ship.bottom;
            hitByBolt |= o instanceof CooldownTurret && touching;
            hitByBird |= o instanceof Bird && touching;
         }
      }
      assertTrue(birds && tank && hitByBolt && hitByBird);
      assertEquals(3, world.outcome);
      assertEquals(0.0F, ship.health, 0.0F);
      assertEquals(0, world.activePlayerCount);
      // The defeat result follows 2.5 s later and is reported to the hub as a loss.
      hub.gameState = 0;
      while (world.resultStage < 3 && frames < 12000) {
         world.onStart();
         world.onTick();
         frames++;
      }
      assertTrue(!world.victory);
      assertEquals(1, hub.gameState);
      assertEquals(-1, hub.currentLevel);
   }

   @Test
   public void theRepairCrateOfTheScriptShotByTheShipGivesItsBonus() throws Exception {
      GameWorld2 world = enterFirstLevel();
      PlayerShip ship = world.activePlayers[0];
      ship.setShielded(true);
      GameApp.scaleMode = 24;
      // The script floats a crate at distance 3600 (entering one screen early).
      Unit2 crate = null;
      for (int frames = 0; crate == null && frames < 10000; frames++) {
         world.onStart();
         world.onTick();
         for (GameObject o = world.collectLive(); o != null; o = o.linkA) {
            if (o instanceof Unit2 && ((Unit2) o).isInside(-100.0F)) {
               crate = (Unit2) o;
            }
         }
      }
      assertTrue(crate != null);
      // Aimed shells until one reaches it: it is collected (removed), repairs the damaged ship by its
      // repair percent (25 of the base health 100) and counts its pickup points.
      ship.health = 50.0F;
      for (int frames = 0; frames < 3000 && (crate.layerFlags & 1) != 0; frames++) {
         ship.aimX = crate.positionX;
         ship.aimY = crate.positionY;
         ship.fireAction(true, true);
         world.onStart();
         world.onTick();
      }
      assertEquals(0, crate.layerFlags & 1);
      assertEquals(75.0F, ship.health, 1e-3F);
      assertEquals(100, world.getCounter(GameWorld2.tertiaryStat));
   }

   @Test
   public void theLoadoutsSlotsArmTheShipInGroupOrderOverItsUnitsGun() throws Exception {
      GameWorld2 world = enterFirstLevel();
      short unitGun = world.activePlayers[0].primaryResource.unitType;
      // The light tank (zone 1) with the cannon's second level (group 0) and the engine's first (group 4),
      // whose definition carries no gun: the cannon's gun stays.
      app.game.ResourceTables tables = app.game.ResourceTables.instance;
      UnitSlots loadout = GameActivity.instance.playerState.findOrAddNode(1);
      loadout.setSlot(0, 0, tables.zonesById[10].records[1]);
      loadout.setSlot(4, 0, tables.zonesById[14].records[0]);
      world.setup.nextNode = loadout;
      world.started = false;
      world.onSuspend();
      PlayerShip ship = world.activePlayers[0];
      UnitDefinition cannon = (UnitDefinition) mojo.PoolNode.pool[tables.zonesById[10].records[1].size];
      assertEquals(((BonusState) mojo.PoolNode.pool[cannon.bonusTable[1]]).unitType, ship.primaryResource.unitType);
      assertTrue(ship.primaryResource.unitType != unitGun);
      assertTrue(ship.shipData != cannon);
   }

   // The start as AssetPackTest runs it (once per JVM), every load step on the shipped data,
   // then level 1 entered with the setup the hub fills: one ship on the keyboard, a middle
   // difficulty.
   private static GameWorld2 enterFirstLevel() throws Exception {
      if (GameActivity.instance == null) {
         loadGame();
      }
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
      return world;
   }

   private static void loadGame() throws Exception {
      GameScreen screen = mojo.AssetPackTest.startLoader();
      for (int steps = 0; steps < 20 && !screen.onBackPressed(); steps++) {
      }
   }
}
