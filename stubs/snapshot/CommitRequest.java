// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package snapshot;

import apicall.RemoteCall;
import com.google.android.gms.games.internal.zzce;
import tasks.TaskSource;

/** Saves an opened snapshot's contents under its name, with a description. */
public final class CommitRequest implements RemoteCall {
   private final SnapshotObject snapshot;
   private final String description;

   public CommitRequest(SnapshotObject snapshot, String description) {
      this.snapshot = snapshot;
      this.description = description;
   }

   @Override
   public void execute(Object client, Object completion) {
      ((zzce) ((client.BaseClient) client).getService()).commit(this.snapshot, this.description);
      ((TaskSource) completion).setResult(null);
   }
}
