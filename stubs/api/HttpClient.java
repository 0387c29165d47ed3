// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package api;

import android.app.Activity;

import app.store.Holder;
import apicall.HttpRequest;
import apicall.RemoteCall;
import gamesapi.ClientSettings;
import support.ApiKey;
import support.ResourceLoader;
import tasks.HttpFuture;
import tasks.TaskSource;

/** A games API client: submit runs a call against the connected games service. */
public class HttpClient {
   public final ClientSettings apiOptions;
   private final Activity activity;
   private Holder connection;

   public HttpClient(Activity activity, ApiKey api, ClientSettings settings, ClientOptions options) {
      this.activity = activity;
      this.apiOptions = settings;
   }

   public ResourceLoader buildConnectionResult() {
      return new ResourceLoader(this.apiOptions == null ? null : this.apiOptions.account);
   }

   /** Runs the call (kind 0 read, 1 write); its outcome completes the returned task. */
   public final HttpFuture submit(int kind, Object call) {
      if (this.connection == null) {
         this.connection = new Holder(this.activity, buildConnectionResult().account);
      }
      Object body = ((HttpRequest) call).body;
      TaskSource source = new TaskSource();
      try {
         if (body instanceof RemoteCall) {
            ((RemoteCall) body).execute(this.connection, source);
         } else {
            ((Serializer) body).accept(this.connection, source);
         }
      } catch (RuntimeException ex) {
         if (!source.task.isComplete()) {
            source.setException(ex);
         }
      }
      return source.task;
   }
}
