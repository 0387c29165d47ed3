package math;

/**
 * 2D affine transform: x' = m00 * x + m01 * y + tx and y' = m10 * x + m11 * y + ty. The setters of
 * the linear part keep the translation.
 */
public final class Affine2
{
   public static final Affine2 IDENTITY = new Affine2();

   public float m00 = 1f, m01, m10, m11 = 1f, tx, ty;

   public void set(final Affine2 m)
   {
      m00 = m.m00;
      m01 = m.m01;
      m10 = m.m10;
      m11 = m.m11;
      tx = m.tx;
      ty = m.ty;
   }

   public void setScale(final float sx, final float sy)
   {
      m00 = sx;
      m01 = 0f;
      m10 = 0f;
      m11 = sy;
   }

   /**
    * Scales by (sx, sy) first, then rotates by the angle whose cosine and sine are given.
    */
   public void setRotateScale(final float sx, final float sy, final float cos, final float sin)
   {
      m00 = cos * sx;
      m01 = -sin * sy;
      m10 = sin * sx;
      m11 = cos * sy;
   }

   public void setRotateScaleTranslate(final float sx, final float sy, final float cos, final float sin, final float x, final float y)
   {
      setRotateScale(sx, sy, cos, sin);
      tx = x;
      ty = y;
   }

   /**
    * Moves the origin by (dx, dy) in local coordinates.
    */
   public void translate(final float dx, final float dy)
   {
      tx += m00 * dx + m01 * dy;
      ty += m10 * dx + m11 * dy;
   }

   /**
    * Sets this to a * b, so b acts first; either may be this.
    */
   public void multiply(final Affine2 a, final Affine2 b)
   {
      final float n00 = a.m00 * b.m00 + a.m01 * b.m10;
      final float n01 = a.m00 * b.m01 + a.m01 * b.m11;
      final float n10 = a.m10 * b.m00 + a.m11 * b.m10;
      final float n11 = a.m10 * b.m01 + a.m11 * b.m11;
      final float nx = a.m00 * b.tx + a.m01 * b.ty + a.tx;
      final float ny = a.m10 * b.tx + a.m11 * b.ty + a.ty;
      m00 = n00;
      m01 = n01;
      m10 = n10;
      m11 = n11;
      tx = nx;
      ty = ny;
   }

   public float transformX(final float x, final float y)
   {
      return m00 * x + m01 * y + tx;
   }

   public float transformY(final float x, final float y)
   {
      return m10 * x + m11 * y + ty;
   }
}
