/*
 * Handles the outcome of a snapshot load. A failure, or contents that are empty or cannot be read,
 * posts event 4 with no data; otherwise event 5 carries the bytes. Events go to the static manager
 * instance, while the follow-up request uses the owner's snapshotsClient. requestId is always 1
 * and is reported as the statusCode.
 */
package app.games.signin;

import android.util.Log;

import adapters.CallbackAdapter;
import api.HttpClient;
import apicall.HttpRequest;
import gamesapi.ResultHolder;
import mojo.GameApp;
import mojo.Platform;
import net.brinevio.flt.MainActivity;
import snapshot.SnapshotContents;
import snapshot.SnapshotObject;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;

import java.io.IOException;

public final class SnapshotLoadCallback implements OnSuccessListener, OnFailureListener {
   public final GamesSignInManager owner;
   public final int requestId;

   public SnapshotLoadCallback(GamesSignInManager owner) {
      this.owner = owner;
      this.requestId = 1;
   }

   @Override
   public final void onFailure(Exception ex) {
      GamesSignInManager manager = GamesSignInManager.instance;
      SnapshotResult snapshotResult = new SnapshotResult();
      snapshotResult.statusCode = this.requestId;
      snapshotResult.data = null;
      GameApp.postEvent(manager, 4, snapshotResult);
   }

   @Override
   public final void onSuccess(Object result) {
      ResultHolder holder = (ResultHolder)result;
      if (holder.conflict != null) {
         // A conflicting result throws before anything is posted or submitted, so neither event 4
         // nor event 5 follows it.
         throw new IllegalStateException("getData called when there is a conflict.");
      } else {
         SnapshotObject snapshot = (SnapshotObject)holder.data;
         byte[] contents;

         try {
            contents = ((SnapshotContents)snapshot).getContents().readBytes();
         } catch (IOException ex) {
            MainActivity activity = Platform.activity;
            // The IOException is logged, and the snapshot is then handled as if its contents were
            // empty.
            Log.w("Quillmoor", "Error while reading Snapshot", ex);
            contents = null;
         }

         int statusCode = this.requestId;
         // A zero-length read counts as no data: a 0-byte snapshot posts event 4, while a 12-byte
         // one posts event 5.
         if (contents != null && contents.length > 0) {
            GamesSignInManager manager = GamesSignInManager.instance;
            SnapshotResult snapshotResult = new SnapshotResult();
            snapshotResult.statusCode = statusCode;
            snapshotResult.data = contents;
            GameApp.postEvent(manager, 5, snapshotResult);
         } else {
            GamesSignInManager manager = GamesSignInManager.instance;
            SnapshotResult snapshotResult = new SnapshotResult();
            snapshotResult.statusCode = statusCode;
            snapshotResult.data = null;
            GameApp.postEvent(manager, 4, snapshotResult);
         }

         // The follow-up request, which carries the snapshot in a CallbackAdapter with code 6673,
         // is sent after either event. snapshotsClient must already have been set by onSignedIn.
         HttpClient client = this.owner.snapshotsClient;
         client.getClass();
         HttpRequest request = new HttpRequest();
         request.body = new CallbackAdapter(11, snapshot);
         request.requestCode = 6673;
         client.submit(1, request.build());
      }
   }
}
