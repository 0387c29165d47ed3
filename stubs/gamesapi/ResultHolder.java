// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package gamesapi;

/** An opened snapshot (data), or the conflict that kept it from opening. */
public final class ResultHolder {
   public final Object conflict;
   public final Object data;

   public ResultHolder(Object conflict, Object data) {
      this.conflict = conflict;
      this.data = data;
   }
}
