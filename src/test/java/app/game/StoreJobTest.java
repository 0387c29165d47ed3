package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import app.config.MainMenuScreen;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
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

/** The store job from the start: the SALE badge, a restored purchase, PREMIUM's rows priced by the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoreJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
      for (String id : new String[] {"deluxe", "deluxe_1", "upgrade", "upgrade_1"}) {
         c_2.setTestPrice(id, null);
      }
      c_2.setTestPurchase(null);
   }

   /** Starts the game; billing gets a throwaway key before the loader opens it (the app's own key is hidden). */
   static KeyPair startAtMainMenu(GameHost host, boolean key) throws Exception {
      host.start(true);
      KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
      if (key) {
         Platform.getBillingManager().publicKey = pair.getPublic();
         Platform.getBillingManager().signature = Signature.getInstance("SHA1withRSA");
         Platform.getBillingManager().signature.initVerify(pair.getPublic());
      }
      for (int i = 0; i < 60 && !(GameApp.current.activity instanceof MainMenuScreen); i++) {
         host.waitFrames(30, 10000);
      }
      return pair;
   }

   @Test
   public void theMenuShowsTheSaleARestoreLocksTheOwnedTierAndPremiumListsTheStandInPrices() throws Exception {
      c_2.setTestPrice("deluxe", 4990000L);
      c_2.setTestPrice("deluxe_1", 2990000L);
      c_2.setTestPrice("upgrade", 2990000L);
      c_2.setTestPrice("upgrade_1", 2990000L);
      KeyPair pair = startAtMainMenu(host, true);
      for (int i = 0; i < 20 && !StoreActivity.hasDiscount; i++) {
         host.perform("wait 30");
      }
      // The billing service opened at the start: the deluxe edition is on sale, the PREMIUM badge shows it.
      assertTrue(StoreActivity.hasDiscount);

      // The store holds a signed standard edition (a test's own purchase); RESTORE PURCHASES in the options brings it.
      String json = "{\"productId\":\"standard\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":true}";
      Signature signer = Signature.getInstance("SHA1withRSA");
      signer.initSign(pair.getPrivate());
      signer.update(json.getBytes());
      c_2.setTestPurchase(new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));
      host.perform("tap 1095 340; wait 60; tap 640 570; wait 60; back; wait 60");
      assertSame(MainMenuScreen.INSTANCE, GameApp.current.activity);
      for (int i = 0; i < 20 && GameActivity.instance.playerState.getKind() == 0; i++) {
         host.perform("wait 30");
      }
      assertEquals(1, GameActivity.instance.playerState.getKind());
      // Owning the standard edition offers the upgrade, which is not on sale: no badge.
      assertFalse(StoreActivity.hasDiscount);

      host.perform("tap 1095 228; wait 120");
      StoreActivity store = StoreActivity.instance;
      assertSame(store, GameApp.current.activity);
      assertTrue(store.itemViews[0].locked);
      StoreItem deluxe = store.itemViews[1];
      assertFalse(deluxe.locked);
      assertTrue(deluxe.available);
      assertFalse(deluxe.discounted);
      assertEquals("$2.99", deluxe.primaryButton.productId);

      host.perform("back; wait 120");
      assertSame(MainMenuScreen.INSTANCE, GameApp.current.activity);

      // The garage's PREMIUM (Y) opens the store too; back returns to the garage. START, the story tapped through, the hub, X.
      host.perform("tap 1095 116; wait 60");
      for (int i = 0; i < 20 && GameApp.current.activity != GameActivity.instance; i++) {
         host.perform("tap 640 360; wait 60");
      }
      host.perform("key X; wait 60");
      assertSame(GameActivity2.instance, GameApp.current.activity);
      host.perform("key Y; wait 60");
      assertSame(store, GameApp.current.activity);
      host.perform("back; wait 60");
      assertSame(GameActivity2.instance, GameApp.current.activity);
   }
}
