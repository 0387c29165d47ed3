// Stand-in for Google DataTransport (names as the app uses them).
package runtime;

public final class TransportContextBuilder {
   public String backendName;
   public int priority;
   public byte[] extras;

   public final TransportContextBuilder setBackendName(String name) {
      if (name == null) {
         throw new NullPointerException("Null backendName");
      }
      this.backendName = name;
      return this;
   }

   public final TransportContextBuilder setPriority(int priority) {
      this.priority = priority;
      return this;
   }

   public final TransportContext build() {
      if (this.backendName == null) {
         throw new IllegalStateException("Missing required properties: backendName");
      }
      return new TransportContext(this.backendName, this.priority, this.extras);
   }
}
