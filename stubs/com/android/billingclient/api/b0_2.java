// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import app.billing.PlayBillingService;

/** Consume timeout. */
public final class b0_2 implements Runnable {
   private final PlayBillingService listener;
   private final a_2 params;

   public b0_2(c_2 client, PlayBillingService listener, a_2 params) {
      this.listener = listener;
      this.params = params;
   }

   @Override
   public void run() {
      this.listener.d(v_2.k, this.params.a());
   }
}
