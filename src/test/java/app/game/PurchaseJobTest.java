/*
 * Runs the game to the main menu without a billing key, opens the store by keys, and tries a
 * purchase twice. With no key the purchase screen shows the unavailable text and Back returns to
 * the store; with a throwaway RSA key the row tap starts the checkout activity, whose answer
 * leaves the purchase failed and nothing owned. GameHost drives the app through scripted taps,
 * keys and frame waits, so each assertion reads the state after those waits have passed.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.data.StringTable;
import com.android.billingclient.api.ProxyBillingActivity;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import mojo.ActivityPair;
import mojo.GameApp;
import mojo.Platform;
import net.brinevio.flt.GameHost;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Buying in the store from the start: the billing stand-in answers unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseJobTest {
   final GameHost host = new GameHost();

   @After
   public void tearDown() {
      host.close();
   }

   @Test
   public void aPurchaseRequestsThenFailsUnpaidAndWithoutBillingTheServiceIsUnavailable() throws Exception {
      // Cleared first so the later reads of instance see the screen this test opens, not one left
      // in the static from an earlier run.
      PurchaseScreen.instance = null;
      StoreJobTest.startAtMainMenu(host, false);
      // Two steps down the main menu, then centre, select the store item.
      host.perform("key DPAD_DOWN; key DPAD_DOWN; key DPAD_CENTER; wait 120");
      StoreActivity store = StoreActivity.instance;
      assertSame(store, GameApp.current.activity);

      // The billing service cannot open (the app's key is hidden): "unavailable", and Back brings the store back.
      host.perform("key DPAD_CENTER; wait 60");
      PurchaseScreen purchase = PurchaseScreen.instance;
      assertSame(ActivityPair.class, GameApp.current.activity.getClass());
      assertEquals(StringTable.getString(47, 0), purchase.statusText);
      host.perform("back; wait 60");
      assertSame(store, GameApp.current.activity);

      // With a key (a throwaway one, as a test may give) the purchase is requested; the checkout answers unpaid.
      KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
      // The key and a SHA1withRSA verifier go straight onto the billing manager after start, which
      // lets the second purchase request go through.
      Platform.getBillingManager().publicKey = pair.getPublic();
      Platform.getBillingManager().signature = Signature.getInstance("SHA1withRSA");
      Platform.getBillingManager().signature.initVerify(pair.getPublic());
      // This time the row is tapped.
      StoreItem row = store.itemViews[0];
      // Row bounds are relative to the list view, so its left and top are added to reach the
      // screen coordinates of the row's centre.
      host.perform("tap " + (store.listView.left + row.left + row.width / 2) + " " + (store.listView.top + row.top + row.height / 2) + "; wait 60");
      assertSame(purchase, PurchaseScreen.instance);
      assertEquals(StringTable.getString(44, 0), purchase.statusText);
      Intent checkout = shadowOf(host.activity).getNextStartedActivity();
      assertEquals(ProxyBillingActivity.class.getName(), checkout.getComponent().getClassName());
      // Creating the checkout activity from the started intent lets it answer; the status then
      // reads "Purchase Failed" after 30 frames.
      Robolectric.buildActivity(ProxyBillingActivity.class, checkout).create();
      host.perform("wait 30");
      assertEquals("Purchase Failed", purchase.statusText);
      host.perform("wait 120");
      assertSame(store, GameApp.current.activity);
      // Kind 0 means no tier is owned: the failed purchase granted nothing.
      assertEquals(0, GameActivity.instance.playerState.getKind());
   }
}
