/*
 * A base client fixed to ApiConstants.API and ClientOptions.DEFAULT, so subclasses supply only the
 * activity and the client settings.
 */
package app.games.client;

import api.ClientOptions;
import api.HttpClient;
import gamesapi.ApiConstants;
import gamesapi.ClientSettings;
import net.brinevio.flt.MainActivity;
import support.ResourceLoader;

public abstract class GamesClientBase extends HttpClient {
   public GamesClientBase(MainActivity activity, ClientSettings clientSettings) {
      super(activity, ApiConstants.API, clientSettings, ClientOptions.DEFAULT);
   }

   @Override
   public final ResourceLoader buildConnectionResult() {
      // The connection result is returned just as HttpClient built it; the apiOptions check below
      // leaves it unchanged.
      ResourceLoader result = super.buildConnectionResult();
      if (this.apiOptions != null) {
         this.apiOptions.getClass();
      }

      return result;
   }
}
