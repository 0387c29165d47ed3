// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package com.google.android.gms.games.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.games.zza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import gamesimpl.GamesCallbacks;
import signin.AccountStorage;
import snapshot.SnapshotObject;

/**
 * The games service, kept in this process: what the game writes (snapshots, scores, achievement
 * progress) is kept here and read back. Every call needs the signed-in player, else it throws
 * SecurityException. Requests by parcel: H 9003 (leaderboards screen) and 9005 (achievements
 * screen) reply with an Intent; t0 15001 opens a snapshot by name.
 */
public final class zzce extends zza {
   private static final Map<String, byte[]> snapshots = new HashMap<>();
   private static final Map<String, Long> scores = new LinkedHashMap<>();
   /** Achievement id to {type, state, current steps, total steps}; state 0 is unlocked. */
   private static final Map<String, int[]> achievements = new LinkedHashMap<>();
   private static Object popupView;
   private final Context context;
   private final GoogleSignInAccount account;

   public zzce(Context context, GoogleSignInAccount account) {
      this.context = context;
      this.account = account;
   }

   private void checkSignedIn() {
      GoogleSignInAccount saved = AccountStorage.getInstance(this.context).getSavedAccount();
      if (this.account == null || saved == null || !saved.id.equals(this.account.id)) {
         throw new SecurityException("Not signed in");
      }
   }

   public final Parcel H(Parcel data, int code) {
      checkSignedIn();
      data.setDataPosition(0);
      data.enforceInterface(DESCRIPTOR);
      data.recycle();
      Intent intent = screenIntent(code == 9005 ? "achievements" : "leaderboards", null);
      Parcel reply = Parcel.obtain();
      reply.writeInt(1);
      intent.writeToParcel(reply, 0);
      reply.setDataPosition(0);
      return reply;
   }

   @Override
   public final void t0(Parcel data, int code) {
      checkSignedIn();
      data.setDataPosition(0);
      data.enforceInterface(DESCRIPTOR);
      GamesCallbacks callbacks = (GamesCallbacks) data.readStrongBinder();
      String name = data.readString();
      boolean createIfNotFound = data.readInt() != 0;
      data.readInt();
      data.recycle();
      byte[] saved;
      synchronized (zzce.class) {
         saved = snapshots.get(name);
      }
      if (saved == null && !createIfNotFound) {
         callbacks.onSnapshotOpened(null);
      } else {
         callbacks.onSnapshotOpened(new SnapshotObject(name, saved == null ? new byte[0] : saved.clone()));
      }
   }

   public final Intent screenIntent(String screen, String leaderboardId) {
      checkSignedIn();
      Intent intent = new Intent(this.context, GamesScreenActivity.class);
      intent.putExtra("screen", screen);
      intent.putExtra("leaderboardId", leaderboardId);
      return intent;
   }

   public final String playerId() {
      checkSignedIn();
      return this.account.id;
   }

   public final void setPopupView(Object view) {
      checkSignedIn();
      popupView = view;
   }

   /** Closes an opened snapshot without saving it. */
   public final void discard(SnapshotObject snapshot) {
      checkSignedIn();
      snapshot.close();
   }

   public final void commit(SnapshotObject snapshot, String description) {
      checkSignedIn();
      synchronized (zzce.class) {
         snapshots.put(snapshot.name, snapshot.getContents().readBytesNow());
      }
      snapshot.description = description;
      snapshot.close();
   }

   /** Keeps the best score of each leaderboard. */
   public final void submitScore(String leaderboardId, long score) {
      checkSignedIn();
      synchronized (zzce.class) {
         Long best = scores.get(leaderboardId);
         if (best == null || score > best) {
            scores.put(leaderboardId, score);
         }
      }
   }

   /** The recorded achievements as rows of id, type, state, current steps, total steps. */
   public final DataHolder loadAchievements() {
      checkSignedIn();
      ArrayList<Object[]> rows = new ArrayList<>();
      synchronized (zzce.class) {
         for (Map.Entry<String, int[]> entry : achievements.entrySet()) {
            int[] values = entry.getValue();
            rows.add(new Object[] {entry.getKey(), values[0], values[1], values[2], values[3]});
         }
      }
      return new DataHolder(rows.toArray(new Object[0][]));
   }

   /** The text a games screen shows. */
   static synchronized String describe(String screen, String leaderboardId) {
      StringBuilder text = new StringBuilder();
      if ("achievements".equals(screen)) {
         text.append("Achievements\n");
         for (Map.Entry<String, int[]> entry : achievements.entrySet()) {
            int[] values = entry.getValue();
            text.append(entry.getKey()).append(values[1] == 0 ? "  unlocked" : "  " + values[2] + "/" + values[3]).append('\n');
         }
      } else {
         text.append("Leaderboards\n");
         for (Map.Entry<String, Long> entry : scores.entrySet()) {
            if (leaderboardId == null || leaderboardId.equals(entry.getKey())) {
               text.append(entry.getKey()).append("  ").append(entry.getValue()).append('\n');
            }
         }
      }
      return text.toString();
   }
}
