// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package auth;

/** The sign-in API key. */
public final class SignInApi {
   public static final Object api = new Object();
}
