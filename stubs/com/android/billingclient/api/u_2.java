// Stand-in for Google Play Billing Library (obfuscated name kept as the app calls it); no store is reached.
package com.android.billingclient.api;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Connection to the billing service: a lock, a disconnected flag, and the state listener. */
public final class u_2 implements ServiceConnection {
   public final Object a = new Object();
   public boolean b;
   public Object c;

   @Override
   public void onServiceConnected(ComponentName name, IBinder service) {
   }

   @Override
   public void onServiceDisconnected(ComponentName name) {
      synchronized (this.a) {
         if (this.c != null && !this.b) {
            ((d_2) this.c).b();
         }
      }
   }
}
