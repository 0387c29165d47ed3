// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package apicall;

/** A call run against a connected client; it completes the given task source. */
public interface RemoteCall {
   void execute(Object client, Object completion);
}
