package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ui.Widget;
import game.entity.NodeGraph;
import java.util.function.BooleanSupplier;
import mojo.ActivityPair;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The garage from the start: START, level 1 played, the hub's garage button, then the loadout by taps and keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GarageJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   void tap(Widget widget) {
      host.perform("tap " + (widget.left + widget.width / 2) + " " + (widget.top + widget.height / 2) + "; wait 30");
   }

   /** Taps the middle of the screen (the story, the briefing, the level's result) until the condition holds. */
   void tapUntil(BooleanSupplier done) {
      for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
         host.perform("tap 640 360; wait 60");
      }
      assertTrue("on " + GameApp.current.activity, done.getAsBoolean());
   }

   @Test
   public void theHubOpensTheGarageWhereUnitsUpgradesASecondPlayerAndALockedTierAreChosenAndBackSaves() throws Exception {
      PurchaseScreen.instance = null;
      StoreJobTest.startAtMainMenu(host, false);
      host.perform("key DPAD_DOWN; key DPAD_CENTER; wait 120");
      tapUntil(() -> GameApp.current.activity == GameActivity.instance);
      GameActivity hub = GameActivity.instance;
      // Level 1 from the hub: its briefing, then the level runs (frames free) to its end, and the hub is back.
      host.perform("key ENTER; wait 60");
      assertEquals(0, hub.currentLevel);
      tapUntil(() -> GameApp.current.activity == hub && hub.currentLevel == -1);

      // Earning coins is the levels' job: the test gives 500.
      NodeGraph player = hub.playerState;
      player.bits.set(player.cellSlot, 500);
      // The garage button, bottom left across from the store's, under no other widget.
      tap(hub.menuScene);
      host.perform("wait 60");
      GameActivity2 garage = GameActivity2.instance;
      assertSame(garage, GameApp.current.activity);
      assertEquals(1, garage.slots[0].x);
      // The light tank's upgrades come from its tiles (garage data), none bought yet: the cannon leads group 0.
      assertEquals(10, player.findOrAddNode(1).entries[0]);

      // The wheel steps to the heavy tank; the arrow key steps on, back to the light tank.
      tap(garage.leftPanel.leftWheel);
      assertEquals(2, garage.slots[0].x);
      host.perform("key DPAD_RIGHT; wait 10");
      assertEquals(1, garage.slots[0].x);

      // Keys pick the first group and its first slot, and X buys the cannon's first level for 50 coins;
      // a tap on the upgrade button buys the second for 120.
      host.perform("key DPAD_DOWN; wait 10; key DPAD_CENTER; wait 10; key X; wait 10");
      assertEquals(450, player.bits.get(player.cellSlot));
      assertEquals(10 | 1 << 8, player.findOrAddNode(1).entries[0]);
      tap(garage.activeView2.actionButton);
      assertEquals(330, player.bits.get(player.cellSlot));
      assertEquals(10 | 2 << 8, player.findOrAddNode(1).entries[0]);

      // A second player joins and gets the other tank; its tier is not owned: tapping it offers the purchase.
      tap(garage.leftButton);
      assertTrue(garage.hasSecondSlot());
      assertEquals(2, garage.slots[1].x);
      tap(garage.rightPanel);
      assertSame(ActivityPair.class, GameApp.current.activity.getClass());
      assertEquals("standard_1", PurchaseScreen.instance.productId);
      host.perform("back; wait 60");
      assertSame(garage, GameApp.current.activity);
      assertEquals(0, player.getKind());

      // Back leaves for the hub and saves the loadout; X, the key the garage button's hint shows, opens it again.
      hub.saveWriter.reset();
      host.perform("back; wait 60");
      assertSame(hub, GameApp.current.activity);
      assertEquals(1 | 2 << 8, player.packedBytes);
      assertTrue(hub.saveWriter.position > 0);
      host.perform("key X; wait 60");
      assertSame(garage, GameApp.current.activity);
   }
}
