// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package availability;

public final class ClientVersion {
   public static final int MIN = 1;
}
