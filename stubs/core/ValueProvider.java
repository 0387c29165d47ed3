// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package core;

/** Names the extra that holds a value. */
public interface ValueProvider {
   String getName();
}
