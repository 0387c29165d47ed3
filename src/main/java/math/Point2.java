/*
 * Mutable pair of float coordinates; ORIGIN starts at (0, 0).
 */
package math;

public final class Point2
{
   public static final Point2 ORIGIN = new Point2();

   public float x, y;
}
