/*
 * Record for one achievement; progress holds the percentage set by SignInResultCallback.
 */
package app.games.signin;

import mojo.Base;

public final class AchievementEntry extends Base {
   public String achievementId;
   public byte kind;
   public int unlockedTime;
   public int progress;
}
