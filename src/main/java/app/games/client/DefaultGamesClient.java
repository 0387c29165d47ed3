/*
 * A concrete games client with no behaviour of its own; both constructors pass straight to
 * GamesClientBase, and the no-argument one passes a null activity and null settings.
 */
package app.games.client;

import gamesapi.ClientSettings;
import net.brinevio.flt.MainActivity;

public final class DefaultGamesClient extends GamesClientBase {
   protected DefaultGamesClient() {
      super(null, null);
   }

   public DefaultGamesClient(MainActivity activity, ClientSettings clientSettings) {
      super(activity, clientSettings);
   }
}
