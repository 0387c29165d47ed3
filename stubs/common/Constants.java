// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package common;

/** Version token written ahead of service calls. */
public final class Constants {
   public static final int initToken = 1;
}
