// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package snapshot;

public interface SnapshotContents {
   Contents getContents();
}
