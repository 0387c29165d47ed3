// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package api;

/** The connected client a sign-in call runs against. */
public interface ApiCallback {
}
