// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package support;

/** Names an API. */
public final class ApiKey {
   public final String name;

   public ApiKey(String name) {
      this.name = name;
   }
}
