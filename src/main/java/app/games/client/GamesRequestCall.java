/*
 * A remote call run against a StoreClient with a TaskSource. It writes a callbacks binder, the
 * string payload, the enabled flag and the flags int into a parcel, then sends them to the games
 * service as transaction 15001. A SecurityException fails the task through MathUtil. The
 * no-argument constructor leaves payload null and flags at -1, and the two-argument one sets flags
 * to 3.
 */
package app.games.client;

import android.os.Parcel;

import com.google.android.gms.games.internal.zzce;
import com.google.android.gms.internal.games.zza;

import apicall.RemoteCall;
import client.ClientHandle;
import gamesimpl.GamesCallbacks;
import gamesimpl.StoreClient;
import mojo.GeometryData;
import mojo.VertexBuffer;
import tasks.TaskSource;
import util.MathUtil;

public final class GamesRequestCall implements RemoteCall {
   public Object payload;
   public boolean enabled;
   public int flags;
   public static int sharedCounterE;
   public static int sharedCounterD;
   public static GeometryData sharedGeometry;
   public static VertexBuffer sharedRequestState;

   public GamesRequestCall() {
      this.flags = -1;
   }

   public GamesRequestCall(String payload, boolean enabled) {
      this.payload = payload;
      this.enabled = enabled;
      this.flags = 3;
   }

   @Override
   public final void execute(Object self, Object callback) {
      String payload = (String)this.payload;
      // The boolean is sent as an int: true becomes 1 and false becomes 0.
      int showDialog = this.enabled ? 1 : 0;
      int flags = this.flags;
      ClientHandle client = (StoreClient)self;
      TaskSource promise = (TaskSource)callback;
      // getClass() throws NullPointerException on a null client before any service call is made.
      client.getClass();

      try {
         zza service = (zzce)client.getService();
         // The callbacks object holds the promise, and it is the binder handed to the service.
         GamesCallbacks callbacks = new GamesCallbacks(4, promise);
         Parcel parcel = zza.o();
         // A parcel is read back in the order it was written, so the binder, payload, enabled int
         // and flags int must keep this sequence.
         CharConfig.writeStrongBinder(parcel, callbacks);
         parcel.writeString(payload);
         parcel.writeInt(showDialog);
         parcel.writeInt(flags);
         service.t0(parcel, 15001);
      } catch (SecurityException ex) {
         MathUtil.setSecurityFailure(promise);
      }
   }
}
