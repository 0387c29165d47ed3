/*
 * Mutable four-float vector with a bulk setter and an exact equality test.
 */
package math;

public final class Vec4
{
   public float x, y, z, w;

   public void set(final float x, final float y, final float z, final float w)
   {
      this.x = x;
      this.y = y;
      this.z = z;
      this.w = w;
   }

   public boolean matches(final float x, final float y, final float z, final float w)
   {
      // Exact float comparison: NaN never matches, and 0 equals -0.
      return this.x == x && this.y == y && this.z == z && this.w == w;
   }
}
