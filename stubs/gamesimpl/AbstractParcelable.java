// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package gamesimpl;

import android.os.Parcelable;

public abstract class AbstractParcelable implements Parcelable {
   @Override
   public int describeContents() {
      return 0;
   }
}
