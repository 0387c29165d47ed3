// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package queue;

import apicall.RemoteCall;
import com.google.android.gms.games.internal.zzce;
import tasks.TaskSource;

/** Asks for the screen of one leaderboard. */
public final class RingQueue implements RemoteCall {
   private final String leaderboardId;

   public RingQueue(String leaderboardId) {
      this.leaderboardId = leaderboardId;
   }

   @Override
   public void execute(Object client, Object completion) {
      zzce service = (zzce) ((client.BaseClient) client).getService();
      ((TaskSource) completion).setResult(service.screenIntent("leaderboards", this.leaderboardId));
   }
}
