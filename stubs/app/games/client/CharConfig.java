// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package app.games.client;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/** Parcel helpers of the games client. */
public final class CharConfig {
   public static void writeStrongBinder(Parcel parcel, IBinder binder) {
      parcel.writeStrongBinder(binder);
   }

   /** Reads a parcelable written after a 0/1 presence marker. */
   public static Object readTyped(Parcel parcel, Parcelable.Creator creator) {
      return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
   }
}
