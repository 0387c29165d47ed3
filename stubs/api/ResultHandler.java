// Stand-in for Google Play services internals (names as the app uses them).
package api;

import com.google.android.gms.common.api.Status;

public interface ResultHandler {
   void onResult(Status status);
}
