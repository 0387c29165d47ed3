// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

/** Consume listener. */
public interface i_2 {
   void d(h_2 result, String purchaseToken);
}
