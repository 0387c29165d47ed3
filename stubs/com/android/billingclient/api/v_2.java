// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

/** The billing results the client reports. */
public final class v_2 {
   public static final h_2 a = a(0, "");
   public static final h_2 b = a(-2, "Client does not support acknowledging pending purchases.");
   public static final h_2 f = a(-2, "Client does not support extra params.");
   public static final h_2 g = a(5, "Invalid purchase token.");
   public static final h_2 j = a(-1, "Service not connected.");
   public static final h_2 k = a(-3, "Timeout communicating with service.");
   public static final h_2 l = a(-2, "Client does not support subscriptions.");
   public static final h_2 m = a(-2, "Client does not support multi-item purchases.");
   public static final h_2 n = a(-2, "Client does not support offer tokens.");
   public static final h_2 o = a(-2, "Client does not support ProductDetails.");
   public static final h_2 q = a(5, "No purchases listener set.");
   public static final h_2 r = a(6, "An internal error occurred.");

   public static h_2 a(int code, String debugMessage) {
      h_2 result = new h_2(0);
      result.b = code;
      result.name = debugMessage;
      return result;
   }
}
