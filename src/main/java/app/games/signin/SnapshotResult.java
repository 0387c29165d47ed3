/*
 * Payload for snapshot events 4 and 5: statusCode holds the request id, and data holds the bytes
 * or null.
 */
package app.games.signin;

public final class SnapshotResult {
   public int statusCode;
   public byte[] data;
}
