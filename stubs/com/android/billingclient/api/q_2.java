// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.e_2;

import query.ProductQueryBuilder;

/** Product details query parameters: the products in a. */
public final class q_2 {
   public final e_2 a;

   public q_2(ProductQueryBuilder builder) {
      this.a = builder.b;
   }
}
