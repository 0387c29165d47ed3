/*
 * Robolectric tests for PlayBillingService that read its results from the game loop. setUp builds
 * fresh state for each test: a one-product catalogue, a new GameLoop and a verifier on a generated
 * RSA key. Each test then opens the service, waits for isOpen, and buys or restores. Posted events
 * are read by reflection and filtered by type, and tearDown clears the static test purchase.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mojo.EventListener;
import mojo.EventNode;
import mojo.GameApp;
import mojo.GameLoop;
import mojo.iap.Product;
import mojo.iap.PurchaseTransaction;

import net.brinevio.flt.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayBillingServiceTest {
   private MainActivity activity;
   private PlayBillingService billing;
   private Product product;

   @Before
   public void setUp() throws Exception {
      product = new Product();
      product.kind = 0;
      product.productId = "standard";
      product.storeId = "standard_1";
      // Product.products is static, so each test resets it; both tests use this product's store
      // id.
      Product.products = new Product[] {product};
      // A new loop per test starts the post chain empty, so transactions() only sees this test's
      // events.
      GameApp.gameLoop = new GameLoop();
      activity = Robolectric.buildActivity(MainActivity.class).get();
      billing = new PlayBillingService();
      billing.activity = activity;
      billing.billingClient = new c_2(activity, billing);
      // open() needs a key; the store never signs anything with it.
      KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
      billing.publicKey = key.getPublic();
      billing.signature = Signature.getInstance("SHA1withRSA");
      // The verifier is initialised with the generated public key; the second test signs with a
      // different pair.
      billing.signature.initVerify(key.getPublic());
      billing.addListener(new EventListener());
   }

   @After
   public void tearDown() {
      c_2.setTestPurchase(null);
   }

   @Test
   public void purchaseIsAnsweredUnpaid() throws Exception {
      billing.open();
      waitFor(billing::isOpen);
      // The store answered the product query: the price text comes from its details.
      assertTrue(product.description != null);

      billing.requestPurchase("standard_1");
      // A null here means no checkout was started, and the next line then fails.
      Intent checkout = shadowOf(activity).getNextStartedActivity();
      assertEquals(ProxyBillingActivity.class.getName(), checkout.getComponent().getClassName());
      Robolectric.buildActivity(ProxyBillingActivity.class, checkout).create();

      List<PurchaseTransaction> updates = transactions();
      assertEquals(1, updates.size());
      assertEquals("standard_1", updates.get(0).token);
      assertEquals(1, updates.get(0).code);
   }

   @Test
   public void purchaseWithBadSignatureIsNotRestored() throws Exception {
      KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
      String json = "{\"productId\":\"standard_1\",\"purchaseToken\":\"t1\",\"purchaseState\":1}";
      Signature signer = Signature.getInstance("SHA1withRSA");
      signer.initSign(other.getPrivate());
      signer.update(json.getBytes());
      // NO_WRAP keeps the Base64 signature on one line, with no trailing newline in the string.
      c_2.setTestPurchase(new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)));

      billing.open();
      waitFor(billing::isOpen);
      billing.requestRestore(true);
      // Waiting for a type-4 event first makes the empty result below mean the restore was
      // handled, not that it had not run yet.
      waitFor(() -> types().contains(4));
      assertTrue(transactions().isEmpty());
   }

   private void waitFor(BooleanSupplier condition) throws InterruptedException {
      // Polls up to 400 times with 5 ms sleeps, about two seconds, and drains queued main-looper
      // tasks each round; a condition that is already true returns at once.
      for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
         Thread.sleep(5);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(condition.getAsBoolean());
   }

   private static List<EventNode> posted() {
      try {
         Field head = GameLoop.class.getDeclaredField("eventsListPost");
         head.setAccessible(true);
         List<EventNode> nodes = new ArrayList<>();
         // Each node is inserted at index 0, so the list reverses the chain: a chain A, B, C
         // yields C, B, A.
         for (EventNode node = (EventNode) head.get(GameApp.gameLoop); node != null; node = node.postNext) {
            nodes.add(0, node);
         }
         return nodes;
      } catch (ReflectiveOperationException ex) {
         // A renamed or missing field fails the test instead of forcing checked exceptions on
         // callers.
         throw new AssertionError(ex);
      }
   }

   private static List<Integer> types() {
      List<Integer> types = new ArrayList<>();
      for (EventNode node : posted()) {
         types.add(node.type);
      }
      return types;
   }

   private static List<PurchaseTransaction> transactions() {
      List<PurchaseTransaction> transactions = new ArrayList<>();
      for (EventNode node : posted()) {
         if (node.type == 5) {
            transactions.add((PurchaseTransaction) node.payload);
         }
      }
      return transactions;
   }
}
