/*
 * Wraps a Bundle and an IBinder in a Parcelable. writeToParcel stores them as two numbered fields
 * inside an object header that MathUtil opens and closes. CREATOR supplies the Parcelable.Creator
 * that the platform requires.
 */
package app.games.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import gamesimpl.AbstractParcelable;
import parcels.ParcelCreator;
import util.MathUtil;

public final class BundleBinderParcel extends AbstractParcelable {
   public static final Parcelable.Creator<BundleBinderParcel> CREATOR = new ParcelCreator(23, 0);
   public final Bundle bundle;
   public final IBinder binder;

   public BundleBinderParcel(Bundle bundle, IBinder binder) {
      this.bundle = bundle;
      this.binder = binder;
   }

   @Override
   public final void writeToParcel(Parcel dest, int flags) {
      // beginObjectHeader returns a start offset that finishObjectHeader must get back, so these
      // two calls always pair around the field writes. Field 1 is the bundle and field 2 is the
      // binder.
      int startOffset = MathUtil.beginObjectHeader(dest, 20293);
      MathUtil.writeBundle(dest, 1, this.bundle);
      MathUtil.writeIBinder(dest, 2, this.binder);
      MathUtil.finishObjectHeader(dest, startOffset);
   }
}
