// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package callbacks;

import apicall.RemoteCall;
import com.google.android.gms.games.internal.zzce;
import signin.StatusResult;
import tasks.TaskSource;

/**
 * Converts a sign-in result to its account; as a games call (6616) it answers the signed-in
 * player's id.
 */
public final class ResultCallback implements RemoteCall {
   public final Object convert(Object result) {
      return ((StatusResult) result).account;
   }

   @Override
   public void execute(Object client, Object completion) {
      zzce service = (zzce) ((client.BaseClient) client).getService();
      ((TaskSource) completion).setResult(service.playerId());
   }
}
