package math;

/**
 * 4x4 float matrix; field mRC is row R, column C, and m03, m13, m23 hold the translation. The
 * operations multiply on the right, so the last one applied acts first on a point.
 */
public final class Matrix4
{
   public static final Matrix4 IDENTITY = new Matrix4();

   public float m00, m01, m02, m03;
   public float m10, m11, m12, m13;
   public float m20, m21, m22, m23;
   public float m30, m31, m32, m33;

   public Matrix4()
   {
      setIdentity();
   }

   public void setIdentity()
   {
      m00 = m11 = m22 = m33 = 1f;
      m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = m30 = m31 = m32 = 0f;
   }

   public void set(final Matrix4 m)
   {
      m00 = m.m00; m01 = m.m01; m02 = m.m02; m03 = m.m03;
      m10 = m.m10; m11 = m.m11; m12 = m.m12; m13 = m.m13;
      m20 = m.m20; m21 = m.m21; m22 = m.m22; m23 = m.m23;
      m30 = m.m30; m31 = m.m31; m32 = m.m32; m33 = m.m33;
   }

   /**
    * Reads 16 values row by row: v[0..3] are m00 to m03.
    */
   public void setFromArray(final float[] v)
   {
      m00 = v[0]; m01 = v[1]; m02 = v[2]; m03 = v[3];
      m10 = v[4]; m11 = v[5]; m12 = v[6]; m13 = v[7];
      m20 = v[8]; m21 = v[9]; m22 = v[10]; m23 = v[11];
      m30 = v[12]; m31 = v[13]; m32 = v[14]; m33 = v[15];
   }

   /**
    * Rotates about the z axis by angle radians.
    */
   public void rotate(final float angle)
   {
      final float c = (float)Math.cos(angle), s = (float)Math.sin(angle);
      float a, b;
      a = m00; b = m01; m00 = a * c + b * s; m01 = b * c - a * s;
      a = m10; b = m11; m10 = a * c + b * s; m11 = b * c - a * s;
      a = m20; b = m21; m20 = a * c + b * s; m21 = b * c - a * s;
      a = m30; b = m31; m30 = a * c + b * s; m31 = b * c - a * s;
   }

   public void scale(final float x, final float y, final float z)
   {
      m00 *= x; m10 *= x; m20 *= x; m30 *= x;
      m01 *= y; m11 *= y; m21 *= y; m31 *= y;
      m02 *= z; m12 *= z; m22 *= z; m32 *= z;
   }

   public void translate(final float x, final float y)
   {
      m03 += m00 * x + m01 * y;
      m13 += m10 * x + m11 * y;
      m23 += m20 * x + m21 * y;
      m33 += m30 * x + m31 * y;
   }
}
