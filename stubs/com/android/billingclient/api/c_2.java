// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The billing client, connected to a local stand-in store instead of Google Play. The store knows
 * the products the app asks about, but nothing can be paid there: every purchase ends unpaid
 * (USER_CANCELED) and the purchase history is empty. Only a test may put a purchase in the store,
 * through setTestPurchase. State a: 0 disconnected, 1 connecting, 2 connected, 3 closed.
 */
public final class c_2 {
   /** The client that ProxyBillingActivity reports to. */
   public static c_2 active;
   private static Purchase testPurchase;
   /** Prices in micros that a test put in the stand-in store, by product id; the store has none of its own. */
   private static final java.util.Map<String, Long> testPrices = new java.util.HashMap<>();

   public int a;
   public String b = "stand-in";
   public Handler c;
   public BroadcastManager d;
   public Context e;
   public androidx.activity.h_2 f = new androidx.activity.h_2(0, null, null);
   public Object g;
   public u_2 h;
   public boolean i;
   public boolean k;
   public boolean l;
   public boolean m;
   public boolean n;
   public boolean o;
   public boolean p;
   public boolean s;
   public ExecutorService t;

   public c_2(Context context, n_2 purchasesListener) {
      this.e = context.getApplicationContext() != null ? context.getApplicationContext() : context;
      this.c = new Handler(Looper.getMainLooper());
      this.d = new BroadcastManager(new z_2(purchasesListener));
      active = this;
   }

   /** Test hook: the purchase the stand-in store reports as bought and owned; null for none. */
   public static void setTestPurchase(Purchase purchase) {
      testPurchase = purchase;
   }

   /** Test hook: the price (in micros, US dollars) the stand-in store answers for a product; null for none. */
   public static void setTestPrice(String productId, Long micros) {
      if (micros == null) {
         testPrices.remove(productId);
      } else {
         testPrices.put(productId, micros);
      }
   }

   public final boolean a() {
      return this.a == 2 && this.g != null && this.t != null;
   }

   /** Queries the purchase history of the given type. */
   public final void b(a_2 params, m_2 listener) {
      if (!a()) {
         listener.a(v_2.j, null);
         return;
      }
      String type = params.b;
      h(() -> {
         ArrayList owned = new ArrayList();
         Purchase purchase = testPurchase;
         if (purchase != null && type.equals(purchase.c.optString("type", "inapp"))) {
            owned.add(purchase);
         }
         this.c.post(() -> listener.a(v_2.a, owned));
         return null;
      }, 30000L, () -> listener.a(v_2.k, null), this.c);
   }

   /** Starts the connection; the setup result is reported on the main thread. */
   public final void c(d_2 listener) {
      if (a()) {
         listener.c(v_2.a);
         return;
      }
      if (this.a == 3) {
         listener.c(v_2.j);
         return;
      }
      this.a = 2;
      this.g = this;
      this.t = Executors.newSingleThreadExecutor();
      this.i = this.k = this.l = this.m = this.n = this.o = this.p = true;
      this.f.p("startConnection");
      this.c.post(() -> listener.c(v_2.a));
   }

   public final Handler d() {
      return this.c;
   }

   /** Reports a result with no purchases to the purchases listener. */
   public final void e(h_2 result) {
      n_2 listener = ((z_2) this.d.c).a;
      if (listener != null) {
         this.c.post(() -> listener.f(result, null));
      }
   }

   /** The result for a request that could not be scheduled. */
   public final h_2 f() {
      return this.a == 0 || this.a == 3 ? v_2.j : v_2.r;
   }

   /** Runs the call on the client's executor; onTimeout runs if it is not done in time. */
   public final Future h(Callable call, long timeoutMillis, Runnable onTimeout, Handler handler) {
      Future future;
      try {
         future = this.t.submit(call);
      } catch (Exception ex) {
         return null;
      }
      handler.postDelayed(() -> {
         if (!future.isDone() && !future.isCancelled()) {
            future.cancel(true);
            if (onTimeout != null) {
               onTimeout.run();
            }
         }
      }, (long) (timeoutMillis * 0.95));
      return future;
   }

   /** The store's details for the queried products; a product has no price unless a test gave it one. */
   final ArrayList queryProducts(q_2 query) throws JSONException {
      ArrayList details = new ArrayList();
      for (Object item : query.a) {
         p_2 product = (p_2) item;
         JSONObject json = new JSONObject();
         json.put("productId", product.a);
         json.put("type", product.b);
         json.put("packageName", this.e.getPackageName());
         Long micros = testPrices.get(product.a);
         String price = micros == null ? "\u2014" : String.format(java.util.Locale.US, "$%.2f", micros / 1e6);
         details.add(new l_2(json, new j_2(price, micros == null ? 0L : micros, "offer:" + product.a)));
      }
      return details;
   }

   /** The store's answer to a buy request: the checkout (ProxyBillingActivity) may open. */
   final Bundle buyIntent() {
      Bundle bundle = new Bundle();
      bundle.putInt("RESPONSE_CODE", 0);
      return bundle;
   }

   /** Consumes the purchase with this token; nothing else is owned. */
   final h_2 consume(String token) {
      Purchase purchase = testPurchase;
      if (purchase != null && token.equals(purchase.c.optString("purchaseToken", purchase.c.optString("token")))) {
         testPurchase = null;
         return v_2.a;
      }
      return v_2.a(8, "Item not owned.");
   }

   /** Called by the checkout when it closes: unpaid unless a test set a purchase. */
   final void finishCheckout() {
      n_2 listener = ((z_2) this.d.c).a;
      if (listener == null) {
         return;
      }
      Purchase purchase = testPurchase;
      if (purchase != null) {
         List purchases = new ArrayList();
         purchases.add(purchase);
         listener.f(v_2.a, purchases);
      } else {
         listener.f(v_2.a(1, "Not paid."), null);
      }
   }
}
