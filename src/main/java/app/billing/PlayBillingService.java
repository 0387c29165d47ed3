/*
 * Connects the app's purchase layer to Google Play Billing. open() or startConnection() start the
 * billing client connection, and c() reacts when it finishes by loading product details, resuming
 * a pending purchase or running a restore. onProductDetailsResponse() then fills the shared
 * Product entries with descriptions and prices. Purchases come in through a() and f(), where
 * toTransactions() checks each signature, turns purchases into PurchaseTransaction entries, and
 * consumes or acknowledges them. run() is posted to the UI thread to check the stored product and
 * launch the buy flow through ProxyBillingActivity, while connecting, productsLoaded, the
 * inherited billingSupported, pendingProductId and restoreRequested carry state between these
 * calls.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.g_2;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a0_2;
import com.android.billingclient.api.b0_2;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;
import com.android.billingclient.api.h_2;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.j_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.n_2;
import com.android.billingclient.api.o_2;
import com.android.billingclient.api.p_2;
import com.android.billingclient.api.r_2;
import com.android.billingclient.api.s_2;
import com.android.billingclient.api.v_2;
import com.android.billingclient.api.z_2;
import com.google.android.gms.internal.play_billing.e_2;
import com.google.android.gms.internal.play_billing.q_2;

import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import mojo.iap.Product;
import mojo.iap.PurchaseService;
import mojo.iap.PurchaseTransaction;

import net.brinevio.flt.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import query.ProductQueryBuilder;

import util.MathUtil;

/**
 * Passes itself as the listener to most billing calls and as the Runnable given to runOnUiThread,
 * so those callbacks and run() read and write the same fields.
 */
public final class PlayBillingService extends PurchaseService implements Runnable, d_2, n_2, m_2, i_2, b_2 {
   public static PlayBillingService instance;
   public c_2 billingClient;
   /**
    * Time in milliseconds after which a new connection attempt may start even while connecting is
    * still true; each time a connection is started it is set to now plus 60000.
    */
   public long nextConnectTime;
   /**
    * Shared by every toTransactions() call, which only calls update and verify on it, so it must
    * already be initialized for verification; if it is not, update throws, the catch leaves
    * verified false and every purchase is skipped.
    */
   public Signature signature;
   public MainActivity activity;
   /**
    * Only checked for null, in open(); a null key makes open() fail at once.
    */
   public PublicKey publicKey;
   /**
    * True from the moment a connection is requested until c() or b() runs; together with
    * nextConnectTime it holds off repeated connection calls for 60 seconds.
    */
   public boolean connecting;
   /**
    * Store id of the purchase waiting to launch. While set, a second request for the same id does
    * not restart the flow. It is cleared when a purchase update succeeds, when the purchase fails,
    * or when the id is handed to the history lookup.
    */
   public String pendingProductId;
   /**
    * Set by startConnection() so that c() runs a purchase history query once the connection is
    * ready, provided no purchase is pending.
    */
   public boolean restoreRequested;
   /**
    * Set only after product details load; startConnection() does nothing until it is true, so
    * open() has to succeed first.
    */
   public boolean productsLoaded;
   /**
    * Maps store id to the details object from the last product query; run() looks the purchase up
    * here, so an id missing from the query results fails with reason 3.
    */
   public final ConcurrentHashMap productDetailsMap = new ConcurrentHashMap();

   /**
    * Handles the purchase history answer for a restore. On status 0 with a list, the verified
    * purchases go to updateTransactions and restoreComplete() is called even if none survived. Any
    * other status, or a null list, reports restoreFailed().
    */
   @Override
   public final void a(final h_2 billingResult, final List purchases) {
      if (billingResult.b == 0 && purchases != null) {
         PurchaseTransaction[] transactions = this.toTransactions(purchases);
         if (transactions != null) {
            updateTransactions(transactions);
         }

         restoreComplete();
         return;
      }

      restoreFailed();
   }

   /**
    * Clears both flags when b() is called, so the next open() or startConnection() starts a fresh
    * connection instead of waiting out the 60 second window.
    */
   @Override
   public final void b() {
      this.connecting = false;
      this.billingSupported = false;
   }

   /**
    * Runs when a connection attempt finishes. On status 0 it continues the work that caused the
    * connection: a product query if details never loaded, otherwise the pending purchase on the UI
    * thread or, with no purchase pending, a restore query. Any other status calls openFailed(),
    * and pendingProductId stays as it was.
    */
   @Override
   public final void c(final h_2 billingResult) {
      this.connecting = false;
      if (billingResult.b == 0) {
         if (this.productsLoaded) {
            if (this.pendingProductId != null) {
               this.activity.runOnUiThread(this);
            } else if (this.restoreRequested) {
               // Cleared before the query so that a later connection does not run the same restore
               // again.
               this.restoreRequested = false;
               com.android.billingclient.api.a_2 params = new com.android.billingclient.api.a_2(4);
               params.b = "inapp";
               params = new com.android.billingclient.api.a_2(params);
               // Purchase history query for type "inapp", with this object as the listener.
               this.billingClient.b(params, this);
               return;
            }
         } else {
            // On success onProductDetailsResponse sets productsLoaded, so later connections skip
            // this step.
            this.queryProducts(this);
         }
      } else {
         openFailed();
      }

   }

   @Override
   public final void d(final h_2 billingResult, final String purchaseToken) {
   }

   @Override
   public final void e(final h_2 billingResult) {
   }

   /**
    * Receives purchase updates. Status 0 with a list clears the pending id and reports the
    * verified purchases. Otherwise only a pending purchase is affected: status 7 hands the id to a
    * history lookup through an androidx.activity.h_2 callback, status 1 fails it with reason 1,
    * and any other status fails it with reason 3.
    */
   @Override
   public final void f(final h_2 billingResult, final List purchases) {
      int responseCode = billingResult.b;
      if (responseCode == 0 && purchases != null) {
         this.pendingProductId = null;
         PurchaseTransaction[] transactions = this.toTransactions(purchases);
         if (transactions != null) {
            updateTransactions(transactions);
         }
         return;
      }
      String storeId = this.pendingProductId;
      // With no pending id, a failed update is ignored, for example a status that arrives after
      // the id was already cleared.
      if (storeId != null) {
         this.pendingProductId = null;
         if (responseCode == 7) {
            com.android.billingclient.api.a_2 getHistoryParams = new com.android.billingclient.api.a_2(4);
            getHistoryParams.b = "inapp";
            getHistoryParams = new com.android.billingclient.api.a_2(getHistoryParams);
            this.billingClient.b(getHistoryParams, new androidx.activity.h_2(29, this, storeId));
            return;
         }
         purchaseFailed(storeId, responseCode != 1 ? 3 : 1);
      }
   }

   /**
    * Called with the product query result, either by the billing client or directly by
    * queryProducts() on an early failure. Each returned details object is stored by store id, and
    * a matching Product gets its description and price; ids with no Product are stored but not
    * priced. Only on status 0 are billingSupported and productsLoaded set and openComplete()
    * called; any other status leaves both flags as they were.
    */
   public final void onProductDetailsResponse(h_2 billingResult, ArrayList productDetailsList) {
      boolean hasNext;
      if (billingResult.b != 0) {
         openFailed();
         return;
      }
      System.currentTimeMillis();
      Iterator<l_2> iterator = productDetailsList.iterator();
      while (true) {
         hasNext = iterator.hasNext();
         if (!hasNext) break;
         l_2 details = (l_2) iterator.next();
         String storeId = details.c;
         this.productDetailsMap.put(storeId, details);
         Product product = Product.findByStoreId(storeId);
         if (product != null) {
            j_2 offer = details.a();
            product.description = offer.a;
            // Divides offer.b by 1000 and truncates, so 4990000 becomes 4990; a quotient beyond
            // int range would wrap in the cast.
            product.priceCents = (int)(offer.b / 1000L);
         }
      }
      this.billingSupported = true;
      this.productsLoaded = true;
      PurchaseService.openComplete();
   }

   /**
    * Converts a purchase list into transactions and, as a side effect, starts a consume or
    * acknowledge call for each verified, purchased entry. A null or empty list returns null.
    * Otherwise the result is an array, which is empty when every purchase fails verification or
    * names no product of kind 0 or 1.
    */
   public final PurchaseTransaction[] toTransactions(final List purchases) {
      if (purchases != null && !purchases.isEmpty()) {
         ArrayList transactions = new ArrayList(purchases.size());

         for (Purchase purchase : (List<Purchase>) purchases) {
            String originalJson = purchase.a;
            String purchaseSignature = purchase.b;
            Signature verifier = this.signature;
            boolean verified = false;
            try {
               // The signed data is the purchase's raw JSON string, checked against the signature
               // decoded by MathUtil.decode; any exception in update or verify leaves verified
               // false.
               verifier.update(originalJson.getBytes());
               verified = verifier.verify(MathUtil.decode(purchaseSignature));
            } catch (Exception e) {
            }
            // purchases whose signature does not check out are skipped
            if (!verified) {
               continue;
            }

            JSONObject json = purchase.c;
            int purchaseState = json.optInt("purchaseState", 1);
            // Log code used when client.a() returns false; the branches below set other codes
            // before logging.
            int logCode = 2;
            // anything but state 4 counts as purchased
            boolean purchased = purchaseState != 4;
            // Code 0 marks a completed purchase and 2 the state-4 case; for example, purchaseState
            // 4 gives code 2 and skips the consume and acknowledge steps below.
            int code = purchased ? 0 : 2;

            ArrayList productIds = new ArrayList();
            // The "productIds" array takes precedence over a single "productId". If neither key
            // exists, the purchase yields no transactions but can still be acknowledged.
            if (json.has("productIds")) {
               JSONArray ids = json.optJSONArray("productIds");
               if (ids != null) {
                  for (int index = 0; index < ids.length(); index++) {
                     productIds.add(ids.optString(index));
                  }
               }
            } else if (json.has("productId")) {
               productIds.add(json.optString("productId"));
            }

            boolean consume = false;
            for (String productId : (ArrayList<String>) productIds) {
               Product product = Product.findByStoreId(productId);
               if (product != null) {
                  byte kind = product.kind;
                  // Only kinds 0 and 1 produce transactions; other kinds and ids with no Product
                  // are dropped without a report.
                  if (kind != 0 && kind != 1) {
                     continue;
                  }
                  // kind 1 products get consumed
                  consume |= kind == 1;

                  PurchaseTransaction transaction = new PurchaseTransaction();
                  transaction.code = code;
                  // The transaction token carries the store product id, not the purchase token.
                  transaction.token = productId;
                  if (purchased) {
                     json.optLong("purchaseTime");
                  }

                  transactions.add(transaction);
               }
            }

            // Consuming takes priority over acknowledging. A purchase holding any kind 1 product
            // is consumed; otherwise it is acknowledged only when "acknowledged" is present and
            // false.
            if (purchased) {
               if (consume) {
                  // Prefers the "token" key and falls back to "purchaseToken".
                  String token = json.optString("token", json.optString("purchaseToken"));
                  if (token == null) {
                     throw new IllegalArgumentException("Purchase token must be set");
                  }

                  com.android.billingclient.api.a_2 consumeParams = new com.android.billingclient.api.a_2(3);
                  consumeParams.b = token;
                  c_2 client = this.billingClient;
                  androidx.activity.h_2 logger;
                  h_2 result;
                  // If client.a() is false, the fixed result v_2.j is logged with code 2. If h()
                  // returns a non-null future, nothing is logged here. Otherwise the result of
                  // client.f() is logged with code 25.
                  if (!client.a()) {
                     logger = client.f;
                     result = v_2.j;
                  } else {
                     if (client.h(new s_2(client, consumeParams, this, 4), 30000L, new b0_2(client, this, consumeParams), client.d()) != null) {
                        continue;
                     }
                     result = client.f();
                     logger = client.f;
                     logCode = 25;
                  }
                  // The second argument to createLogEvent is 4 on the consume path and 3 on the
                  // acknowledge path below.
                  logger.o(MathUtil.createLogEvent(logCode, 4, result));
                  continue;
               }

               // A missing "acknowledged" key counts as true, so only an explicit false leads to
               // the acknowledge call.
               if (json.optBoolean("acknowledged", true)) {
                  continue;
               }

               String token = json.optString("token", json.optString("purchaseToken"));
               if (token == null) {
                  throw new IllegalArgumentException("Purchase token must be set");
               }

               com.android.billingclient.api.a_2 acknowledgeParams = new com.android.billingclient.api.a_2(1);
               acknowledgeParams.b = token;
               c_2 client = this.billingClient;
               androidx.activity.h_2 logger;
               h_2 result;
               if (!client.a()) {
                  logger = client.f;
                  result = v_2.j;
               } else if (TextUtils.isEmpty(acknowledgeParams.a())) {
                  q_2.e("BillingClient", "Please provide a valid purchase token.");
                  logger = client.f;
                  result = v_2.g;
                  logCode = 26;
               } else if (!client.l) {
                  logger = client.f;
                  result = v_2.b;
                  logCode = 27;
               } else {
                  if (client.h(new s_2(client, acknowledgeParams, this, 1), 30000L, new a0_2(1, client, this), client.d()) != null) {
                     continue;
                  }
                  result = client.f();
                  logger = client.f;
                  logCode = 25;
               }
               logger.o(MathUtil.createLogEvent(logCode, 3, result));
            }
         }

         return (PurchaseTransaction[]) transactions.toArray(new PurchaseTransaction[transactions.size()]);
      } else {
         return null;
      }
   }

   /**
    * Requests details for every product of kind 0 or 1 as type "inapp" and delivers the answer to
    * listener.onProductDetailsResponse. When the request cannot be sent, the listener is called at
    * once with the failure result and an empty list, on the caller's thread. Throws
    * IllegalArgumentException when such a product has no storeId.
    */
   public final void queryProducts(PlayBillingService listener) {
      Product[] ps = Product.products;
      ArrayList products = new ArrayList();
      for (Product p : ps) {
         byte kind = p.kind;
         boolean isInApp = kind == 0 || kind == 1;
         if (isInApp) {
            o_2 builder = new o_2(null);
            String id = builder.a = p.storeId;
            builder.b = "inapp";
            if (id == null) {
               throw new IllegalArgumentException("Product id must be provided.");
            }
            products.add(new p_2(builder));
         }
      }
      ProductQueryBuilder params = new ProductQueryBuilder();
      // An empty list goes straight to the exception at the end, for example when the catalog
      // holds only kinds other than 0 and 1.
      if (!products.isEmpty()) {
         HashSet typeSet = new HashSet();
         for (p_2 p : (ArrayList<p_2>) products) {
            if (!"play_pass_subs".equals(p.b)) {
               typeSet.add(p.b);
            }
         }
         if (typeSet.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
         }
         params.b = e_2.i(products);
         c_2 client = this.billingClient;
         com.android.billingclient.api.q_2 query = new com.android.billingclient.api.q_2(params);
         // Each early exit logs with event type 7 and answers the listener directly: v_2.j when
         // client.a() is false, v_2.o when client.p is false.
         if (!client.a()) {
            client.f.o(MathUtil.createLogEvent(2, 7, v_2.j));
            listener.onProductDetailsResponse(v_2.j, new ArrayList());
            return;
         } else if (!client.p) {
            q_2.e("BillingClient", "Querying product details is not supported.");
            client.f.o(MathUtil.createLogEvent(20, 7, v_2.o));
            listener.onProductDetailsResponse(v_2.o, new ArrayList());
            return;
         } else {
            Future future = client.h(new s_2(client, query, listener, 3), 30000L, new a0_2(4, client, listener), client.d());
            // When h() returns null, the result of client.f() is logged with code 25 and passed
            // on.
            if (future == null) {
               h_2 result = client.f();
               client.f.o(MathUtil.createLogEvent(25, 7, result));
               listener.onProductDetailsResponse(result, new ArrayList());
            }
            return;
         }
      }
      throw new IllegalArgumentException("Product list cannot be empty.");
   }

   /**
    * Returns false when the caller must act on its own: billing is already supported, or products
    * never loaded. Otherwise it records the restore flag and returns true, and starts a new
    * connection unless one began less than 60 seconds ago. For example, after a start at 0 ms, a
    * call at 30000 ms waits while a call at 70000 ms reconnects.
    */
   public final boolean startConnection(boolean restore) {
      long now;
      if (billingSupported || !productsLoaded) {
         return false;
      }
      // Written even when no new connection starts, so a restore asked for during an ongoing
      // connect is still run by c(), unless a purchase is pending.
      restoreRequested = restore;
      now = System.currentTimeMillis();
      if (connecting && now < nextConnectTime) {
         return true;
      }
      connecting = true;
      nextConnectTime = now + 60000L;
      billingClient.c(this);
      return true;
   }

   /**
    * Fails at once without a public key and completes at once if billing is already supported;
    * otherwise it does nothing while a connection attempt is under 60 seconds old. If client.a()
    * is false, it drops any pending purchase or restore and connects, and c() then loads products.
    * If client.a() is true, it queries products directly. Unlike startConnection(), it does not
    * require productsLoaded.
    */
   @Override
   public final void open() {
      if (this.publicKey == null) {
         openFailed();
      } else if (this.billingSupported) {
         openComplete();
      } else {
         long now = System.currentTimeMillis();
         if (this.connecting && now < this.nextConnectTime) {
            return;
         }
         if (!this.billingClient.a()) {
            this.pendingProductId = null;
            this.restoreRequested = false;
            this.connecting = true;
            this.nextConnectTime = now + 60000L;
            this.billingClient.c(this);
         } else {
            this.queryProducts(this);
         }
      }
   }

   /**
    * A repeat request for the id already pending only retries the connection, so a double request
    * does not launch two flows. A new id replaces the pending one. When startConnection() returns
    * false and billing is supported, run() is posted to the UI thread; otherwise the purchase
    * fails with reason 3, for example when products never loaded.
    */
   @Override
   public final void requestPurchase(final String productId) {
      if (this.pendingProductId == null || !this.pendingProductId.equals(productId)) {
         this.pendingProductId = productId;
         if (this.startConnection(false)) {
            return;
         }

         if (this.billingSupported) {
            this.activity.runOnUiThread(this);
            return;
         }

         this.pendingProductId = null;
         purchaseFailed(productId, 3);
      } else {
         this.startConnection(false);
      }

   }

   /**
    * Works like requestPurchase: if a connection is started, c() runs the history query later; if
    * billing is supported, the query runs now; otherwise restoreFailed() is called.
    */
   @Override
   public final void requestRestore(boolean userRequested) {
      if (this.startConnection(true)) {
         return;
      }

      if (this.billingSupported) {
         this.restoreRequested = false;
         com.android.billingclient.api.a_2 params = new com.android.billingclient.api.a_2(4);
         params.b = "inapp";
         params = new com.android.billingclient.api.a_2(params);
         this.billingClient.b(params, this);
         return;
      }

      restoreFailed();
   }

   /**
    * Launches the buy flow for pendingProductId on the UI thread, returning quietly if the id was
    * cleared meanwhile. The id must map to both a Product and cached details, otherwise the
    * purchase fails with reason 3. It builds one product entry, checks type and package rules,
    * fills the flow parameters and waits up to 5000 ms for a buy intent. Later failures log with
    * event type 2 and go to billingClient.e(), leaving pendingProductId set.
    */
   @Override
   public final void run() {
      String productId = this.pendingProductId;
      if (productId == null) {
         return;
      }

      Product product = Product.findByStoreId(productId);
      l_2 productDetails = (l_2) this.productDetailsMap.get(productId);

      if (product == null || productDetails == null) {
         this.pendingProductId = null;
         purchaseFailed(productId, 3);
         return;
      }

      ArrayList productsList = new ArrayList(1);
      androidx.activity.h_2 paramsBuilder = new androidx.activity.h_2((g_2) null);

      paramsBuilder.b = productDetails;

      if (productDetails.a() != null) {
         productDetails.a().getClass();
         // The offer token comes from productDetails.a().c; without an offer, the
         // NullPointerException below is thrown.
         paramsBuilder.c = productDetails.a().c;
      }

      if ((l_2) paramsBuilder.b == null) {
         throw new NullPointerException("ProductDetails is required for constructing ProductDetailsParams.");
      }
      if ((String) paramsBuilder.c == null) {
         throw new NullPointerException("offerToken is required for constructing ProductDetailsParams.");
      }

      productsList.add(new f_2(paramsBuilder));
      // The product's consumable flag becomes billingFlowParams.g, which forces the extra-params
      // check and adds "isOfferPersonalizedByDeveloper" to the bundle.
      boolean isConsumable = product.consumable;

      // Set before the checks and the launch, so it is already true on every path that returns
      // after this point.
      MainActivity.awaitingResult = true;
      ArrayList safeProductsList = new ArrayList(productsList);
      boolean hasProducts = !safeProductsList.isEmpty();

      if (!hasProducts) {
         throw new IllegalArgumentException("Details of the products must be provided.");
      }

      f_2 firstProductParams = (f_2) safeProductsList.get(0);
      // Each later entry is compared with the first; "play_pass_subs" entries are exempt from both
      // this type check and the package name check below.
      for (int i = 0; i < safeProductsList.size(); i++) {
         f_2 subsequentParams = (f_2) safeProductsList.get(i);
         if (subsequentParams == null) {
            throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
         }

         if (i != 0) {
            l_2 firstDetails = firstProductParams.a;
            l_2 otherDetails = subsequentParams.a;
            String firstType = firstDetails.d;
            String otherType = otherDetails.d;
            if (!otherType.equals(firstType) && !otherType.equals("play_pass_subs")) {
               throw new IllegalArgumentException("All products should have same ProductType.");
            }
         }
      }

      String packageName = firstProductParams.a.b.optString("packageName");
      Iterator iterator = safeProductsList.iterator();
      boolean packageNamesMatch = true;

      while (iterator.hasNext()) {
         f_2 params = (f_2) iterator.next();
         if (!firstProductParams.a.d.equals("play_pass_subs") &&
             !params.a.d.equals("play_pass_subs") &&
             !packageName.equals(params.a.b.optString("packageName"))) {
            packageNamesMatch = false;
            break;
         }
      }

      if (!packageNamesMatch) {
        throw new IllegalArgumentException("All products must have the same package name.");
      }

      com.android.billingclient.api.g_2 billingFlowParams = new com.android.billingclient.api.g_2();
      // True when the first product's JSON has a non-empty "packageName"; that alone makes
      // needsExtraParams true below.
      billingFlowParams.a = hasProducts && !((f_2) safeProductsList.get(0)).a.b.optString("packageName").isEmpty();
      billingFlowParams.b = null;
      billingFlowParams.c = null;

      boolean hasOldSku = (!TextUtils.isEmpty(null) || !TextUtils.isEmpty(null));
      boolean hasOldExternalTxnId = !TextUtils.isEmpty(null);

      if (hasOldSku && hasOldExternalTxnId) {
        throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
      }

      androidx.activity.result.g_2 subResponse = new androidx.activity.result.g_2(null);
      subResponse.c = null;
      subResponse.a = 0;
      subResponse.b = 0;
      subResponse.d = null;

      billingFlowParams.d = subResponse;
      billingFlowParams.f = new ArrayList();
      billingFlowParams.g = isConsumable;
      billingFlowParams.e = e_2.i(safeProductsList);

      c_2 billingClient = this.billingClient;
      Activity activity = this.activity;

      // This path logs event 12 with v_2.q but, unlike the other failure paths, does not call
      // billingClient.e().
      if (billingClient.d == null || ((z_2) billingClient.d.c).a == null) {
         billingClient.f.o(MathUtil.createLogEvent(12, 2, v_2.q));
         return;
      }

      if (!billingClient.a()) {
         h_2 result = v_2.j;
         billingClient.f.o(MathUtil.createLogEvent(2, 2, result));
         billingClient.e(result);
         return;
      }

      ArrayList skuDetailsList = new ArrayList();
      skuDetailsList.addAll(billingFlowParams.f);
      e_2 productDetailsList = billingFlowParams.e;

      Iterator it = skuDetailsList.iterator();
      SkuDetails firstSku = it.hasNext() ? (SkuDetails) it.next() : null;
      Iterator listIt = productDetailsList.iterator();
      f_2 firstProdParam = listIt.hasNext() ? (f_2) listIt.next() : null;

      int errorCode;
      if (firstSku != null) {
        throw null;
      }

      String productId2 = firstProdParam.a.c;
      String productType = firstProdParam.a.d;

      // Subscription products need client.i; failure logs event 9.
      if (productType.equals("subs") && !billingClient.i) {
        q_2.e("BillingClient", "Current client doesn't support subscriptions.");
        h_2 result = v_2.l;
        billingClient.f.o(MathUtil.createLogEvent(9, 2, result));
        billingClient.e(result);
        return;
      }

      androidx.activity.result.g_2 paramsObj = billingFlowParams.d;
      // Any option beyond a plain purchase needs client.k. With the values set above, this is true
      // whenever the product is consumable or has a package name.
      boolean needsExtraParams = billingFlowParams.b != null || billingFlowParams.c != null
          || (String) paramsObj.d != null || paramsObj.a != 0 || paramsObj.b != 0
          || billingFlowParams.a || billingFlowParams.g;
      if (needsExtraParams && !billingClient.k) {
        q_2.e("BillingClient", "Current client doesn't support extra params for buy intent.");
        h_2 result = v_2.f;
        billingClient.f.o(MathUtil.createLogEvent(18, 2, result));
        billingClient.e(result);
        return;
      }

      if (skuDetailsList.size() > 1 && !billingClient.o) {
        q_2.e("BillingClient", "Current client doesn't support multi-item purchases.");
        h_2 result = v_2.m;
        billingClient.f.o(MathUtil.createLogEvent(19, 2, result));
        billingClient.e(result);
        return;
      }

      // A non-empty product list needs client.p, the same flag that queryProducts() checks.
      if (!productDetailsList.isEmpty() && !billingClient.p) {
        q_2.e("BillingClient", "Current client doesn't support purchases with ProductDetails.");
        h_2 result = v_2.o;
        billingClient.f.o(MathUtil.createLogEvent(20, 2, result));
        billingClient.e(result);
        return;
      }

      Future purchaseFuture;
      int fallbackCode;
      // With client.k, the request carries a Bundle of options built from the flow parameters and
      // client flags. Without it, a simpler s_2 call is made and the fallback log code is 80
      // instead of 78.
      if (billingClient.k) {
        boolean enablePendingPurchases = billingClient.l;
        boolean enableAlternativePurchases = billingClient.s;
        String version = billingClient.b;
        Bundle extraParams = new Bundle();
        extraParams.putString("playBillingLibraryVersion", version);

        androidx.activity.result.g_2 updateParams = billingFlowParams.d;
        // Uses updateParams.b when it is non-zero and falls back to updateParams.a; both were set
        // to 0 above, so no prorationMode is added.
        int prorationMode = updateParams.b;
        if (prorationMode != 0) {
          extraParams.putInt("prorationMode", prorationMode);
        } else {
          int otherMode = updateParams.a;
          if (otherMode != 0) {
            extraParams.putInt("prorationMode", otherMode);
          }
        }

        if (!TextUtils.isEmpty(billingFlowParams.b)) {
          extraParams.putString("accountId", billingFlowParams.b);
        }

        if (!TextUtils.isEmpty(billingFlowParams.c)) {
          extraParams.putString("obfuscatedProfileId", billingFlowParams.c);
        }

        if (billingFlowParams.g) {
          extraParams.putBoolean("isOfferPersonalizedByDeveloper", true);
        }

        if (!TextUtils.isEmpty(null)) {
          extraParams.putStringArrayList("skusToReplace", new ArrayList(Arrays.asList(new String[]{null})));
        }

        if (!TextUtils.isEmpty((String) billingFlowParams.d.c)) {
          extraParams.putString("oldSkuPurchaseToken", (String) billingFlowParams.d.c);
        }

        if (!TextUtils.isEmpty(null)) {
          extraParams.putString("oldSkuPurchaseId", null);
        }

        if (!TextUtils.isEmpty((String) billingFlowParams.d.d)) {
          extraParams.putString("originalExternalTransactionId", (String) billingFlowParams.d.d);
        }

        if (!TextUtils.isEmpty(null)) {
          extraParams.putString("paymentsPurchaseParams", null);
        }

        if (enablePendingPurchases) {
          extraParams.putBoolean("enablePendingPurchases", true);
        }

        if (enableAlternativePurchases) {
          extraParams.putBoolean("enableAlternativeBilling", true);
        }

        if (!skuDetailsList.isEmpty()) {
          ArrayList skuTokens = new ArrayList();
          new ArrayList();
          new ArrayList();
          new ArrayList();
          new ArrayList();

          for (Iterator it2 = skuDetailsList.iterator(); it2.hasNext();) {
            ((SkuDetails) it2.next()).getClass();
            throw null;
          }

          if (!skuTokens.isEmpty()) {
            extraParams.putStringArrayList("skuDetailsTokens", skuTokens);
          }

          if (skuDetailsList.size() > 1) {
            ArrayList skusToReplaceList = new ArrayList(skuDetailsList.size() - 1);
            ArrayList skusToReplaceTypes = new ArrayList(skuDetailsList.size() - 1);

            if (1 < skuDetailsList.size()) {
              ((SkuDetails) skuDetailsList.get(1)).getClass();
              throw null;
            }

            extraParams.putStringArrayList("additionalSkus", skusToReplaceList);
            extraParams.putStringArrayList("additionalSkuTypes", skusToReplaceTypes);
          }
        } else {
          // Every entry adds its pParams.b to SKU_OFFER_ID_TOKEN_LIST, plus any non-empty
          // details.f and details.g values. Entries after the first also go to additionalSkus and
          // additionalSkuTypes, so with a single entry those lists stay empty and are left out.
          ArrayList productIds = new ArrayList(productDetailsList.size() - 1);
          ArrayList productTypes = new ArrayList(productDetailsList.size() - 1);
          ArrayList offerTokens = new ArrayList();
          ArrayList subscriptionTags = new ArrayList();
          ArrayList docIds = new ArrayList();

          for (int i3 = 0; i3 < productDetailsList.size(); i3++) {
            f_2 pParams = (f_2) productDetailsList.get(i3);
            l_2 details = pParams.a;

            if (!details.f.isEmpty()) {
              offerTokens.add(details.f);
            }
            subscriptionTags.add(pParams.b);
            if (!TextUtils.isEmpty(details.g)) {
              docIds.add(details.g);
            }
            if (i3 > 0) {
              productIds.add(((f_2) productDetailsList.get(i3)).a.c);
              productTypes.add(((f_2) productDetailsList.get(i3)).a.d);
            }
          }

          extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", subscriptionTags);
          if (!offerTokens.isEmpty()) {
            extraParams.putStringArrayList("skuDetailsTokens", offerTokens);
          }
          if (!docIds.isEmpty()) {
            extraParams.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", docIds);
          }
          if (!productIds.isEmpty()) {
            extraParams.putStringArrayList("additionalSkus", productIds);
            extraParams.putStringArrayList("additionalSkuTypes", productTypes);
          }
        }

        // The product path always sets SKU_OFFER_ID_TOKEN_LIST, so it needs client.m; otherwise
        // event 21 is logged with v_2.n.
        if (extraParams.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !billingClient.m) {
          h_2 result = v_2.n;
          billingClient.f.o(MathUtil.createLogEvent(21, 2, result));
          billingClient.e(result);
          return;
        }

        if (firstSku != null) {
          throw null;
        }

        boolean hasPackageName;
        // hasPackageName feeds the choice of the value passed to r_2 below.
        if (!TextUtils.isEmpty(firstProdParam.a.b.optString("packageName"))) {
          extraParams.putString("skuPackageName", firstProdParam.a.b.optString("packageName"));
          hasPackageName = true;
        } else {
          hasPackageName = false;
        }

        if (!TextUtils.isEmpty(null)) {
          extraParams.putString("accountName", null);
        }

        Intent intent = activity.getIntent();
        if (intent == null) {
          q_2.e("BillingClient", "Activity's intent is null.");
        } else {
          // When the activity was started with a PROXY_PACKAGE extra, its name and installed
          // versionName are forwarded; a missing package is recorded as "package not found" rather
          // than failing.
          if (!TextUtils.isEmpty(intent.getStringExtra("PROXY_PACKAGE"))) {
            String proxyPackage = intent.getStringExtra("PROXY_PACKAGE");
            extraParams.putString("proxyPackage", proxyPackage);
            try {
              String versionName = billingClient.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName;
              extraParams.putString("proxyPackageVersion", versionName);
            } catch (PackageManager.NameNotFoundException e) {
              extraParams.putString("proxyPackageVersion", "package not found");
            }
          }
        }

        // The first matching flag picks the value: 17 for client.p with products, 15 for client.n
        // with a package name, 9 for client.l, else 6. A client with p true and a non-empty
        // product list therefore always uses 17.
        if (billingClient.p && !productDetailsList.isEmpty()) {
          errorCode = 17;
        } else if (billingClient.n && hasPackageName) {
          errorCode = 15;
        } else if (billingClient.l) {
          errorCode = 9;
        } else {
          errorCode = 6;
        }

        purchaseFuture = billingClient.h(new r_2(
          billingClient,
          errorCode,
          productId2,
          productType,
          billingFlowParams,
          extraParams
        ), 5000L, null, billingClient.c);
        fallbackCode = 78;
      } else {
        purchaseFuture = billingClient.h(new s_2(
          billingClient,
          productId2,
          productType,
          0
        ), 5000L, null, billingClient.c);
        fallbackCode = 80;
      }

      try {
        if (purchaseFuture == null) {
          h_2 result = v_2.j;
          billingClient.f.o(MathUtil.createLogEvent(25, 2, result));
          billingClient.e(result);
          return;
        }

        // Blocks the UI thread for at most 5000 ms waiting for the bundle. A timeout or
        // cancellation goes to the first catch, which logs event 4; other exceptions go to the
        // second, which logs event 5.
        Bundle bundle = (Bundle) purchaseFuture.get(5000L, TimeUnit.MILLISECONDS);
        int code = q_2.a(bundle, "BillingClient");
        String debugMsg = q_2.c(bundle, "BillingClient");

        if (code != 0) {
          q_2.e("BillingClient", "Unable to buy item, Error response code: " + code);
          h_2 result = v_2.a(code, debugMsg);
          // Logs 23 when a bundle came back; otherwise it logs the fallback chosen above, 78 or
          // 80.
          int subError = (bundle != null) ? 23 : fallbackCode;
          billingClient.f.o(MathUtil.createLogEvent(subError, 2, result));
          billingClient.e(result);
          return;
        }

        // ProxyBillingActivity is started from this activity, carrying the PendingIntent under the
        // same BUY_INTENT key.
        Intent proxyIntent = new Intent(activity, ProxyBillingActivity.class);
        proxyIntent.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT"));
        activity.startActivity(proxyIntent);
      } catch (TimeoutException | CancellationException e) {
        q_2.f("BillingClient", "Time out while launching billing flow. Try to reconnect", e);
        h_2 result = v_2.k;
        billingClient.f.o(MathUtil.createLogEvent(4, 2, result));
        billingClient.e(result);
        return;
      } catch (Exception e2) {
        q_2.f("BillingClient", "Exception while launching billing flow. Try to reconnect", e2);
        h_2 result = v_2.j;
        billingClient.f.o(MathUtil.createLogEvent(5, 2, result));
        billingClient.e(result);
        return;
      }
      h_2 okResult = v_2.a;
   }
}
