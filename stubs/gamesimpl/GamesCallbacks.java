// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package gamesimpl;

import android.os.Binder;

import gamesapi.ResultHolder;
import snapshot.SnapshotObject;
import tasks.TaskSource;

/** The callback the games service answers. */
public final class GamesCallbacks extends Binder {
   private final TaskSource promise;

   public GamesCallbacks(int kind, TaskSource promise) {
      this.promise = promise;
   }

   /** A snapshot was opened, or (null) none of that name exists. */
   public final void onSnapshotOpened(SnapshotObject snapshot) {
      if (snapshot == null) {
         this.promise.setException(new Exception("Snapshot not found"));
      } else {
         this.promise.setResult(new ResultHolder(null, snapshot));
      }
   }
}
