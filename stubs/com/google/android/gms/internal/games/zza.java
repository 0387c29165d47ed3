// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package com.google.android.gms.internal.games;

import android.os.Parcel;

/** Base of the games service proxy: o() starts a request parcel. */
public abstract class zza {
   public static final String DESCRIPTOR = "com.google.android.gms.games.internal.IGamesService";

   public static Parcel o() {
      Parcel data = Parcel.obtain();
      data.writeInterfaceToken(DESCRIPTOR);
      return data;
   }

   /** Sends a one-way request. */
   public abstract void t0(Parcel data, int code);
}
