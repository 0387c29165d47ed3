// Stand-in for Google DataTransport (names as the app uses them).
package runtime;

/** Where events go: backend name, priority and extras. */
public final class TransportContext {
   public final String backendName;
   public final int priority;
   public final byte[] extras;

   TransportContext(String backendName, int priority, byte[] extras) {
      this.backendName = backendName;
      this.priority = priority;
      this.extras = extras;
   }

   public static TransportContextBuilder builder() {
      return new TransportContextBuilder();
   }
}
