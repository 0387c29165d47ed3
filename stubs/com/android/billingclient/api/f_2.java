// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

/** Product details params: details a and offer token b, taken from the builder. */
public final class f_2 {
   public final l_2 a;
   public final String b;

   public f_2(androidx.activity.h_2 builder) {
      this.a = (l_2) builder.b;
      this.b = (String) builder.c;
   }
}
