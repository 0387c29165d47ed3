package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.android.billingclient.api.ProxyBillingActivity;
import game.entity.GameWorld2;
import java.util.function.BooleanSupplier;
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

   void until(BooleanSupplier done, String what) {
      long end = System.currentTimeMillis() + 90000;
      while (!done.getAsBoolean()) {
         assertTrue("waited for " + what + " on " + GameApp.current.activity, System.currentTimeMillis() < end);
         host.perform("tap 640 360; wait 5");
      }
   }

   @Test
   public void aWonLevelRaisesThePaywallBriefingThenTheStoreWhoseOfferIsAnsweredUnpaid() throws Exception {
      PurchaseScreen.instance = null;
      StoreJobTest.startAtMainMenu(host, true);
      // The level data names no tiers (the first commit's level format has none): here level 2 needs the standard edition.
      GameActivity hub = GameActivity.instance;
      hub.levels[1].tier = 1;

      // START, the intro story tapped through, the hub; its first level's briefing tapped through, the level.
      host.perform("key DPAD_DOWN; key DPAD_CENTER; wait 120");
      until(() -> GameApp.current.activity == hub, "the hub");
      host.pace(2);
      host.perform("wait 30; key DPAD_CENTER");
      until(() -> GameApp.current.activity == GameWorld2.instance && GameWorld2.instance.state == 1, "the level");
      // The rest of the level passes at once, the ship shielded (combat is another job's); it is won.
      GameWorld2.instance.player1.setShielded(true);
      host.paceNanos = 0;
      boolean[] paywall = new boolean[1];
      until(() -> (paywall[0] |= hub.paywallPending && GameApp.current.activity instanceof GameActivity3)
            && GameApp.current.activity == StoreActivity.instance, "the paywall's briefing, then the store");
      assertEquals(2, hub.levelState(0));

      host.perform("key DPAD_CENTER; wait 60");
      Intent checkout = shadowOf(host.activity).getNextStartedActivity();
      assertEquals(ProxyBillingActivity.class.getName(), checkout.getComponent().getClassName());
      Robolectric.buildActivity(ProxyBillingActivity.class, checkout).create();
      host.perform("wait 120");
      assertSame(StoreActivity.instance, GameApp.current.activity);
      assertEquals(0, hub.playerState.getKind());
      assertTrue(hub.paywallPending);
      // The store was opened over the hub: back returns there.
      host.perform("back; wait 120");
      assertSame(hub, GameApp.current.activity);
   }
}
