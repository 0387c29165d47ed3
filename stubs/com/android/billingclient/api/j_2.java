// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

/** One-time purchase offer: formatted price a, price in micros b, offer token c. */
public final class j_2 {
   public final String a;
   public final long b;
   public final String c;

   public j_2(String formattedPrice, long priceAmountMicros, String offerToken) {
      this.a = formattedPrice;
      this.b = priceAmountMicros;
      this.c = offerToken;
   }
}
