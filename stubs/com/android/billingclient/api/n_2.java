// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import java.util.List;

/** Purchases updated listener. */
public interface n_2 {
   void f(h_2 result, List purchases);
}
