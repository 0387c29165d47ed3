// Stand-in for Google DataTransport (names as the app uses them).
package mapping;

/** Event priorities: 0 default, 1 very low, 2 highest. */
public final class PriorityMapper {
   public static int fromValue(int value) {
      if (value < 0 || value > 2) {
         throw new IllegalArgumentException("Unknown Priority for value " + value);
      }
      return value;
   }
}
