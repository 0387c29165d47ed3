// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as the store reports it: original JSON (a), its signature (b), parsed (c). */
public final class Purchase {
   public final String a;
   public final String b;
   public final JSONObject c;

   public Purchase(String originalJson, String signature) throws JSONException {
      this.a = originalJson;
      this.b = signature;
      this.c = new JSONObject(originalJson);
   }
}
