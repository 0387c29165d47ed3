// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package achievements;

import com.google.android.gms.common.data.DataHolder;

/** Loaded achievements. */
public final class LoadedData {
   public final DataHolder holder;

   public LoadedData(DataHolder holder) {
      this.holder = holder;
   }
}
