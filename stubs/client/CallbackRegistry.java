// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package client;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Registered API client callbacks; the stand-in registers none. */
public final class CallbackRegistry {
   public static final Set instances = Collections.newSetFromMap(new WeakHashMap());
}
