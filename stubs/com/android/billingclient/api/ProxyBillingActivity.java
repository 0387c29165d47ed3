// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;

/**
 * The stand-in checkout. With no store to pay at, it closes at once and the billing client
 * reports the purchase as not paid (or the purchase a test set).
 */
public final class ProxyBillingActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      c_2 client = c_2.active;
      if (client != null) {
         client.finishCheckout();
      }
      finish();
   }
}
