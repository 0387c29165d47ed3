// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package achievements;

import com.google.android.gms.common.data.DataHolder;

/** One achievement row: id, type (1 incremental), state (0 unlocked), steps done and total. */
public final class DataRow {
   private final Object[] row;

   public DataRow(DataHolder holder, int index) {
      this.row = holder.rows[index];
   }

   public final String id() {
      return (String) this.row[0];
   }

   public final int type() {
      return (Integer) this.row[1];
   }

   public final int flag() {
      return (Integer) this.row[2];
   }

   public final int done() {
      return (Integer) this.row[3];
   }

   public final int total() {
      return (Integer) this.row[4];
   }
}
