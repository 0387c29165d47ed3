// Stand-in for Google Play services internals (names as the app uses them).
package api;

import client.ClientCallback;

/** A callback completed once a call finishes. */
public interface Ability extends ClientCallback {
   void complete();
}
