// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import android.os.Bundle;

import app.billing.PlayBillingService;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Client calls run on the executor, by kind: 0 buy intent (product id, type), 1 acknowledge,
 * 3 product details query, 4 consume. Results go to the listener on the main thread.
 */
public final class s_2 implements Callable {
   private final c_2 client;
   private final Object first;
   private final Object second;
   private final int kind;

   public s_2(c_2 client, Object first, Object second, int kind) {
      this.client = client;
      this.first = first;
      this.second = second;
      this.kind = kind;
   }

   @Override
   public Object call() throws Exception {
      switch (this.kind) {
         case 0:
            return this.client.buyIntent();
         case 1: {
            b_2 listener = (b_2) this.second;
            this.client.c.post(() -> listener.e(v_2.a));
            return null;
         }
         case 3: {
            PlayBillingService listener = (PlayBillingService) this.second;
            ArrayList details = this.client.queryProducts((q_2) this.first);
            this.client.c.post(() -> listener.onProductDetailsResponse(v_2.a, details));
            return null;
         }
         default: {
            a_2 params = (a_2) this.first;
            i_2 listener = (i_2) this.second;
            h_2 result = this.client.consume(params.a());
            this.client.c.post(() -> listener.d(result, params.a()));
            return null;
         }
      }
   }
}
