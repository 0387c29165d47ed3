// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package adapters;

import apicall.RemoteCall;
import com.google.android.gms.games.internal.zzce;
import snapshot.SnapshotObject;
import tasks.TaskSource;

/** Games calls by kind: 10 sets the view for pop-ups, 11 discards an opened snapshot. */
public final class CallbackAdapter implements RemoteCall {
   private final int kind;
   private final Object argument;

   public CallbackAdapter(int kind, Object argument) {
      this.kind = kind;
      this.argument = argument;
   }

   @Override
   public void execute(Object client, Object completion) {
      zzce service = (zzce) ((client.BaseClient) client).getService();
      if (this.kind == 10) {
         service.setPopupView(this.argument);
      } else {
         service.discard((SnapshotObject) this.argument);
      }
      ((TaskSource) completion).setResult(null);
   }
}
