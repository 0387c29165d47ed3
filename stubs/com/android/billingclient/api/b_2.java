// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

/** Acknowledge listener. */
public interface b_2 {
   void e(h_2 result);
}
