// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package gamesimpl;

import client.ClientHandle;

/** The connected games client. */
public abstract class StoreClient extends ClientHandle {
}
