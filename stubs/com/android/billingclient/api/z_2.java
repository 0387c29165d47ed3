// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

/** Holds the purchases listener that the client reports to. */
public final class z_2 {
   public n_2 a;

   public z_2(n_2 listener) {
      this.a = listener;
   }
}
