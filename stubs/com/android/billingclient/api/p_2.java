// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

/** One product of a product details query: id a, type b. */
public final class p_2 {
   public final String a;
   public final String b;

   public p_2(o_2 builder) {
      this.a = builder.a;
      this.b = builder.b;
   }
}
