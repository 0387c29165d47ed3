// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import app.billing.PlayBillingService;

import java.util.ArrayList;

/** Timeouts: kind 1 acknowledge, kind 4 product details query. */
public final class a0_2 implements Runnable {
   private final int kind;
   private final PlayBillingService listener;

   public a0_2(int kind, c_2 client, PlayBillingService listener) {
      this.kind = kind;
      this.listener = listener;
   }

   @Override
   public void run() {
      if (this.kind == 1) {
         this.listener.e(v_2.k);
      } else {
         this.listener.onProductDetailsResponse(v_2.k, new ArrayList());
      }
   }
}
