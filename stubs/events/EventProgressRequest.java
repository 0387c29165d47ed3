// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package events;

import apicall.RemoteCall;
import com.google.android.gms.games.internal.zzce;
import tasks.TaskSource;

/** Submits a score to a leaderboard. */
public final class EventProgressRequest implements RemoteCall {
   private final String leaderboardId;
   private final long score;

   public EventProgressRequest(String leaderboardId, long score) {
      this.leaderboardId = leaderboardId;
      this.score = score;
   }

   @Override
   public void execute(Object client, Object completion) {
      ((zzce) ((client.BaseClient) client).getService()).submitScore(this.leaderboardId, this.score);
      ((TaskSource) completion).setResult(null);
   }
}
