// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package com.google.android.gms.common.data;

/** Rows of loaded data; h is the row count. */
public final class DataHolder {
   public final Object[][] rows;
   public final int h;

   public DataHolder(Object[][] rows) {
      this.rows = rows;
      this.h = rows.length;
   }
}
