// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import java.util.List;

/** Purchase history listener. */
public interface m_2 {
   void a(h_2 result, List purchases);
}
