package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.config.MainMenuScreen;
import com.android.billingclient.api.c_2;
import game.entity.NodeGraph;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import mojo.GameApp;
import mojo.Platform;
import net.brinevio.flt.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The store job from the start: PREMIUM on the main menu, prices from the billing stand-in, the SALE badge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
      c_2.setTestPrice("upgrade", null);
      c_2.setTestPrice("upgrade_1", null);
   }

   /** Starts the game; billing gets a throwaway key before the loader opens it (the app's own key is hidden). */
   static void startAtMainMenu(GameHost host, boolean key) throws Exception {
      host.start(true);
      if (key) {
         KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
         Platform.getBillingManager().publicKey = pair.getPublic();
         Platform.getBillingManager().signature = Signature.getInstance("SHA1withRSA");
         Platform.getBillingManager().signature.initVerify(pair.getPublic());
      }
      for (int i = 0; i < 60 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
         host.waitFrames(30, 10000);
      }
   }

   @Test
   public void premiumListsTheStandInPricesLocksTheOwnedTierAndTheMenuShowsTheSale() throws Exception {
      c_2.setTestPrice("upgrade", 2990000L);
      c_2.setTestPrice("upgrade_1", 1990000L);
      startAtMainMenu(host, true);
      // The saved game owns the standard edition (tier 1).
      NodeGraph player = GameActivity.instance.playerState;
      player.bits.set(player.keyIndex, 1);

      host.perform("key DPAD_DOWN; key DPAD_DOWN; key DPAD_CENTER; wait 120");
      StoreActivity store = StoreActivity.instance;
      assertSame(store, GameApp.current.activity);
      assertTrue(store.itemViews[0].locked);
      StoreItem deluxe = store.itemViews[1];
      assertFalse(deluxe.locked);
      assertTrue(deluxe.available && deluxe.discounted);
      assertEquals("$2.99", deluxe.primaryButton.productId);
      assertEquals("$1.99", deluxe.secondaryButton.productId);

      host.perform("back; wait 120");
      assertSame(MainMenuScreen.INSTANCE, GameApp.current.activity);
      assertTrue(StoreActivity.hasDiscount);
   }
}
