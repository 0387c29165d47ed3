// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

/** Carries purchase updates to the purchases listener in c until q() unregisters it. */
public final class BroadcastManager {
   public Object c;

   public BroadcastManager(z_2 receiver) {
      this.c = receiver;
   }

   public final void q() {
      ((z_2) this.c).a = null;
   }
}
