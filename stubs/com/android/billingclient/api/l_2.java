// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import org.json.JSONObject;

/**
 * Product details: JSON b, product id c, type d, details token f, serialized doc id g, and the
 * one-time offer a().
 */
public final class l_2 {
   public final JSONObject b;
   public final String c;
   public final String d;
   public final String f;
   public final String g;
   private final j_2 offer;

   public l_2(JSONObject json, j_2 offer) {
      this.b = json;
      this.c = json.optString("productId");
      this.d = json.optString("type");
      this.f = json.optString("skuDetailsToken");
      this.g = json.optString("serializedDocid");
      this.offer = offer;
   }

   public final j_2 a() {
      return this.offer;
   }
}
