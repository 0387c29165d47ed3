package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.ui.Widget;
import game.entity.NodeGraph;
import mojo.ActivityPair;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The garage from the start: START, the hub's garage button, then the loadout by taps and keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GarageJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   void tap(Widget widget, int dx) {
      host.perform("tap " + (widget.left + dx) + " " + (widget.top + widget.height / 2) + "; wait 30");
   }

   @Test
   public void unitsUpgradesASecondPlayerAndALockedTierAreChosenAndBackSavesTheLoadout() throws Exception {
      PurchaseScreen.instance = null;
      StoreJobTest.startAtMainMenu(host, false);
      // The saved game has 500 coins and an unbought cannon upgrade for the light tank (unit 1).
      NodeGraph player = GameActivity.instance.playerState;
      player.bits.set(player.cellSlot, 500);
      player.findOrAddNode(1).insertEntry(10, 0, 0);

      host.perform("key DPAD_DOWN; key DPAD_CENTER; wait 120");
      for (int i = 0; i < 10 && GameApp.current.activity != GameActivity.instance; i++) {
         host.perform("tap 640 360; wait 60");
      }
      GameActivity hub = GameActivity.instance;
      assertSame(hub, GameApp.current.activity);
      // The garage button, left of the store button.
      tap(hub.menuScene, (hub.infoScene.left - hub.menuScene.left) / 2);
      host.perform("wait 60");
      GameActivity2 garage = GameActivity2.instance;
      assertSame(garage, GameApp.current.activity);
      assertEquals(1, garage.slots[0].x);

      // The wheel steps to the heavy tank; the arrow key steps on, back to the light tank.
      tap(garage.leftPanel.leftWheel, garage.leftPanel.leftWheel.width / 2);
      assertEquals(2, garage.slots[0].x);
      host.perform("key DPAD_RIGHT; wait 10");
      assertEquals(1, garage.slots[0].x);

      // The first group, its first slot, and X buys the cannon's first level for 50 coins.
      host.perform("key DPAD_DOWN; wait 10; key DPAD_CENTER; wait 10; key X; wait 10");
      assertEquals(450, player.bits.get(player.cellSlot));
      assertEquals(10 | 1 << 8, player.findOrAddNode(1).entries[0]);

      // A second player joins and gets the other tank; its tier is not owned: tapping it offers the purchase.
      tap(garage.leftButton, garage.leftButton.width / 2);
      assertTrue(garage.hasSecondSlot());
      assertEquals(2, garage.slots[1].x);
      tap(garage.rightPanel, garage.rightPanel.width / 2);
      assertSame(ActivityPair.class, GameApp.current.activity.getClass());
      assertEquals("standard_1", PurchaseScreen.instance.productId);
      host.perform("back; wait 60");
      assertSame(garage, GameApp.current.activity);

      // Back leaves for the hub and saves the loadout.
      hub.saveWriter.reset();
      host.perform("back; wait 60");
      assertSame(hub, GameApp.current.activity);
      assertEquals(1 | 2 << 8, player.packedBytes);
      assertTrue(hub.saveWriter.position > 0);
   }
}
