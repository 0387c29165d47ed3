// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package api;

/** A call's result, which carries a Status. */
public interface ApiResult {
}
