// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package snapshot;

import java.io.IOException;

/** The bytes of an opened snapshot. */
public final class Contents {
   private byte[] bytes;
   private boolean closed;

   Contents(byte[] bytes) {
      this.bytes = bytes;
   }

   public final synchronized byte[] readBytes() throws IOException {
      if (this.closed) {
         throw new IOException("Snapshot is closed");
      }
      return this.bytes.clone();
   }

   public final synchronized byte[] readBytesNow() {
      return this.bytes.clone();
   }

   public final synchronized void writeBytes(byte[] data) {
      if (this.closed) {
         throw new IllegalStateException("Snapshot is closed");
      }
      this.bytes = data.clone();
   }

   final synchronized void close() {
      this.closed = true;
   }
}
