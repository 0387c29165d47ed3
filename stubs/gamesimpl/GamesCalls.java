// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package gamesimpl;

import app.store.ProductDetails;

public final class GamesCalls {
   /** The call that asks for the leaderboards screen (9003). */
   public static final ProductDetails ACHIEVEMENTS_INTENT = ProductDetails.instanceOne;
}
