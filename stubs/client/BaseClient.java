// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package client;

/** A connected client: getService() is its service. */
public abstract class BaseClient {
   public abstract Object getService();
}
