package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.android.billingclient.api.ProxyBillingActivity;
import mojo.GameApp;
import net.brinevio.flt.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The paywall from the start: a won level whose next level needs a purchase, its briefing, then the store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaywallJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   @Test
   public void aWonLevelRaisesThePaywallBriefingThenTheStoreWhoseOfferIsAnsweredUnpaid() throws Exception {
      PurchaseScreen.instance = null;
      StoreJobTest.startAtMainMenu(host, true);
      // The level data names no tiers: here the second level needs the standard edition.
      GameActivity hub = GameActivity.instance;
      hub.levels[1].tier = 1;

      host.perform("key DPAD_DOWN; key DPAD_CENTER; wait 120");
      for (int i = 0; i < 10 && GameApp.current.activity != hub; i++) {
         host.perform("tap 640 360; wait 60");
      }
      // The first level, its briefing, the level (it is won), then the paywall's briefing and the store.
      host.perform("key DPAD_CENTER; wait 120");
      boolean paywall = false;
      for (int i = 0; i < 20 && GameApp.current.activity != StoreActivity.instance; i++) {
         host.perform("tap 640 360; wait 60");
         paywall |= hub.paywallPending && GameApp.current.activity instanceof GameActivity3;
      }
      assertTrue(paywall);
      assertSame(StoreActivity.instance, GameApp.current.activity);
      assertEquals(2, hub.levelState(0));

      host.perform("key DPAD_CENTER; wait 60");
      Intent checkout = shadowOf(host.activity).getNextStartedActivity();
      assertEquals(ProxyBillingActivity.class.getName(), checkout.getComponent().getClassName());
      Robolectric.buildActivity(ProxyBillingActivity.class, checkout).create();
      host.perform("wait 120");
      assertSame(StoreActivity.instance, GameApp.current.activity);
      assertEquals(0, hub.playerState.getKind());
      assertTrue(hub.paywallPending);
   }
}
