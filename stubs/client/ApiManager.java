// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package client;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

/** The shared API connection manager; the stand-in keeps no connections, so none is created. */
public final class ApiManager {
   public static final Object lock = new Object();
   public static ApiManager instance;
   public final AtomicInteger counter = new AtomicInteger();
   public Handler handler;
}
