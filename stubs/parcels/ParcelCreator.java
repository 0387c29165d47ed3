// Stand-in for the Play services parcel creators (merged by kind, as the app builds them).
package parcels;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import app.games.client.BundleBinderParcel;
import app.parcel.PackedValue;

/** Reads parcelables back by kind: 11 PackedValue, 23 BundleBinderParcel (fields 1 and 2). */
public final class ParcelCreator implements Parcelable.Creator {
   private final int kind;

   public ParcelCreator(int kind, int unused) {
      this.kind = kind;
   }

   @Override
   public Object createFromParcel(Parcel in) {
      if (this.kind == 11) {
         return new PackedValue();
      }
      int end = fieldEnd(in, in.readInt());
      Bundle bundle = null;
      IBinder binder = null;
      while (in.dataPosition() < end) {
         int header = in.readInt();
         int fieldEnd = fieldEnd(in, header);
         switch (header & 0xFFFF) {
            case 1:
               bundle = in.readBundle(getClass().getClassLoader());
               break;
            case 2:
               binder = in.readStrongBinder();
               break;
         }
         in.setDataPosition(fieldEnd);
      }
      in.setDataPosition(end);
      return new BundleBinderParcel(bundle, binder);
   }

   /** The end of a field whose header was just read: the size is in the high bits or follows. */
   private static int fieldEnd(Parcel in, int header) {
      int size = (header & 0xFFFF0000) == 0xFFFF0000 ? in.readInt() : header >>> 16;
      return in.dataPosition() + size;
   }

   @Override
   public Object[] newArray(int size) {
      return this.kind == 11 ? new PackedValue[size] : new BundleBinderParcel[size];
   }
}
