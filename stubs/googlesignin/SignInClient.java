// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package googlesignin;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import apicall.ResultTask;
import callbacks.ResultCallback;
import client.ApiClient;
import client.ResultForwarder;
import net.brinevio.flt.MainActivity;
import signin.AccountRequest;
import signin.SignInHelper;
import tasks.HttpFuture;
import tasks.TaskSource;

/** The sign-in client the game uses. */
public final class SignInClient {
   public static final ResultCallback resultConverter = new ResultCallback();
   public final ApiClient apiClient;
   public final Context context;
   public final Object options;

   public SignInClient(MainActivity activity, GoogleSignInOptions options) {
      this.context = activity;
      this.options = options;
      this.apiClient = new ApiClient(activity, options);
   }

   /** 4: the sign-in service is on this device, so the plain sign-in intent is used. */
   public final int signInMode() {
      return 4;
   }

   /** Forgets the saved sign-in and tells the service. */
   public final HttpFuture signOut() {
      SignInHelper.signOut(this.context);
      AccountRequest request = new AccountRequest(this.apiClient, 0);
      TaskSource source = new TaskSource();
      new ResultTask(request).addStatusListener(new ResultForwarder(null, source, null));
      this.apiClient.callQueue.enqueueCall(0, request);
      return source.task;
   }
}
