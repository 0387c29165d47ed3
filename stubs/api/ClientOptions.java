// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package api;

public final class ClientOptions {
   public static final ClientOptions DEFAULT = new ClientOptions();
}
