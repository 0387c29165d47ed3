// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import android.os.Bundle;

import java.util.concurrent.Callable;

/** The buy intent request with extra params; the stand-in store answers it. */
public final class r_2 implements Callable {
   private final c_2 client;

   public r_2(c_2 client, int apiVersion, String productId, String productType, g_2 params, Bundle extraParams) {
      this.client = client;
   }

   @Override
   public Object call() {
      return this.client.buyIntent();
   }
}
