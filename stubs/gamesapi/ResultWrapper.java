// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package gamesapi;

/** A loaded result. */
public final class ResultWrapper {
   public final Object result;

   public ResultWrapper(Object result) {
      this.result = result;
   }
}
