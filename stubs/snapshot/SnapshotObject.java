// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package snapshot;

/** An opened snapshot: its name, description and contents. */
public final class SnapshotObject implements SnapshotContents {
   public final String name;
   public String description;
   private final Contents contents;

   public SnapshotObject(String name, byte[] bytes) {
      this.name = name;
      this.contents = new Contents(bytes);
   }

   @Override
   public final Contents getContents() {
      return this.contents;
   }

   public final void close() {
      this.contents.close();
   }
}
