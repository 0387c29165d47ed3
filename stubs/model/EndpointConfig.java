// Stand-in for Google DataTransport (names as the app uses them).
package model;

/** Settings of an upload endpoint; the app sets none. */
public final class EndpointConfig {
}
