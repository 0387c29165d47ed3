package androidx.activity;

import android.os.Handler;
import android.util.Log;

import app.billing.PlayBillingService;

import com.android.billingclient.api.m_2;

import java.util.List;

import mojo.GeometryData;
import mojo.iap.PurchaseService;
import mojo.iap.PurchaseTransaction;

/**
 * Merged by R8. Statics: the game's geometry buffer helpers. Instances, by constructor: the
 * billing library's event logger (kind 0), the product details params builder (b = details,
 * c = offer token), and kind 29, the purchase-history callback that settles a purchase of store
 * id c that the store reported as already owned. c is also the review manager's Handler.
 */
public final class h_2 implements m_2 {
   public final int kind;
   public Object a;
   public Object b;
   public Object c;

   public h_2(int kind, Object owner, Object extra) {
      this.kind = kind;
      this.a = owner;
      this.c = extra;
   }

   public h_2(g_2 unused) {
      this.kind = 1;
   }

   public h_2(Handler handler) {
      this.kind = 2;
      this.c = handler;
   }

   /** A buffer of count vertices in the given layout. */
   public static GeometryData e(int count, int layout) {
      GeometryData data = new GeometryData();
      data.allocate(count, layout);
      return data;
   }

   public static void i(GeometryData data) {
      data.release();
   }

   /** Logs a billing call's outcome. */
   public final void o(Object event) {
      Log.d("BillingClient", String.valueOf(event));
   }

   /** Logs a billing lifecycle event. */
   public final void p(Object event) {
      Log.d("BillingClient", String.valueOf(event));
   }

   /**
    * Kind 29: the purchase history after ITEM_ALREADY_OWNED. The owned purchase of that store id
    * is reported again (after the app's signature check); otherwise the purchase fails with 3.
    */
   @Override
   public final void a(com.android.billingclient.api.h_2 result, List purchases) {
      String storeId = (String) this.c;
      if (result.b == 0 && purchases != null) {
         PurchaseTransaction[] transactions = ((PlayBillingService) this.a).toTransactions(purchases);
         if (transactions != null) {
            for (PurchaseTransaction transaction : transactions) {
               if (storeId.equals(transaction.token)) {
                  PurchaseService.updateTransactions(transactions);
                  return;
               }
            }
         }
      }
      PurchaseService.purchaseFailed(storeId, 3);
   }
}
