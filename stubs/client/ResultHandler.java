// Stand-in for Google Play services internals (GoogleApi, sign-in, lifecycle), names as the app uses them.
package client;

/** Marks a call that handles its own result. */
public interface ResultHandler {
}
