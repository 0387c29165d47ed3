/*
 * Holds a shared "Games" logger and builds tags, so formatTag("x") returns "PlayGamesServices[x]".
 */
package app.games.client;

import com.android.billingclient.api.o_2;

public abstract class GamesLog {
   public static final o_2 LOG = new o_2("Games", null);

   public static String formatTag(String tag) {
      return String.format("%s[%s]", "PlayGamesServices", tag);
   }
}
