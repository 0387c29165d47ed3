// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

/** Billing client state listener: b() on disconnect, c(result) when setup finishes. */
public interface d_2 {
   void b();

   void c(h_2 result);
}
