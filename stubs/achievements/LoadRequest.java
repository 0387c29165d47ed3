// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package achievements;

import apicall.RemoteCall;
import com.google.android.gms.games.internal.zzce;
import gamesapi.ResultWrapper;
import tasks.TaskSource;

/** Loads the player's achievements. */
public final class LoadRequest implements RemoteCall {
   @Override
   public void execute(Object client, Object completion) {
      zzce service = (zzce) ((client.BaseClient) client).getService();
      ((TaskSource) completion).setResult(new ResultWrapper(new LoadedData(service.loadAchievements())));
   }
}
