// Stand-in for Google Play services internals (names as the app uses them).
package com.google.android.gms.games.internal;

import app.games.client.BundleBinderParcel;

/** A games result that yields a parcel. */
public abstract class zzb {
   public abstract BundleBinderParcel a();
}
