// Stand-in for the Google Play Games services client and service (names as the app uses them); kept on this device.
package apicall;

/** Builds a call: its body and method key. */
public final class HttpRequest {
   public Object body;
   public int requestCode;

   public final HttpRequest build() {
      if (this.body == null) {
         throw new IllegalArgumentException("execute parameter required");
      }
      return this;
   }
}
