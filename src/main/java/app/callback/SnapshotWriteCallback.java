/*
 * Fills an opened snapshot with save bytes and then commits it through the sign-in manager's
 * snapshots client. The constructor captures what to write, and onSuccess does the work once the
 * open task succeeds, so the write always comes before the commit.
 */
package app.callback;

import api.HttpClient;

import apicall.HttpRequest;

import app.games.signin.GamesSignInManager;

import gamesapi.ResultHolder;

import snapshot.CommitRequest;
import snapshot.SnapshotContents;
import snapshot.SnapshotObject;

import tasks.OnSuccessListener;

/**
 * Once the cloud save slot is open, writes the save into it and commits it (request 6672) with
 * the description.
 */
public final class SnapshotWriteCallback implements OnSuccessListener {
   public final GamesSignInManager manager;
   /**
    * Kept by reference, so changes the caller makes before onSuccess runs end up in the snapshot.
    */
   public final byte[] data;
   public final String description;

   public SnapshotWriteCallback(GamesSignInManager manager, byte[] data, String description) {
      this.manager = manager;
      this.data = data;
      this.description = description;
   }

   @Override
   public final void onSuccess(Object result) {
      ResultHolder holder = (ResultHolder) result;
      // A conflicting result stops here with an exception, before anything is written or
      // committed.
      if (holder.conflict != null) {
         throw new IllegalStateException("getData called when there is a conflict.");
      }
      SnapshotObject snapshot = (SnapshotObject) holder.data;
      ((SnapshotContents) snapshot).getContents().writeBytes(this.data);
      HttpClient client = this.manager.snapshotsClient;
      HttpRequest request = new HttpRequest();
      request.body = new CommitRequest(snapshot, this.description);
      request.requestCode = 6672;
      client.submit(1, request.build());
   }
}
