// Stand-in for Google DataTransport (names as the app uses them).
package synchronization;

public final class DatabaseTimeoutException extends RuntimeException {
   public DatabaseTimeoutException(String message, Throwable cause) {
      super(message, cause);
   }
}
