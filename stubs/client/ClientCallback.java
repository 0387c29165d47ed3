// Stand-in for Google Play services internals (names as the app uses them).
package client;

public interface ClientCallback {
}
