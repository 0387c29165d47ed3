/*
 * Wraps a GL program: it compiles shader stages for GlProgramBase.find and sets uniforms and
 * texture bindings through per-slot location tables. Callers address attributes and uniforms by
 * small slot numbers. find fills attribLocations and uniformLocations with GL locations, where -1
 * marks a slot the program lacks, and every setter skips those. Matrix uploads share one static
 * scratch array.
 */
package mojo;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;
import math.Matrix4;
import math.Vec4;

public final class GlProgram extends GlProgramBase
{
   /**
    * Indexed by attribute type code: entry 0 holds 0, codes 1 to 4 give GL_FLOAT, 5 to 8 give
    * GL_HALF_FLOAT and 9 gives GL_UNSIGNED_BYTE.
    */
   public static final int[] attribTypes =
   {
      0, GLES20.GL_FLOAT, GLES20.GL_FLOAT, GLES20.GL_FLOAT, GLES20.GL_FLOAT, GLES30.GL_HALF_FLOAT, GLES30.GL_HALF_FLOAT, GLES30.GL_HALF_FLOAT, GLES30.GL_HALF_FLOAT, GLES20.GL_UNSIGNED_BYTE
   };

   public static final float[] matrixScratch = new float[16];

   public int programId;
   public final int[] attribLocations = new int[16];
   public final int[] uniformLocations = new int[16];

   /**
    * Returns the shader name, or 0 if creation or compilation fails. A failed shader is deleted
    * after its info log is written, so callers delete only the nonzero names they get back. The
    * status is read into the shared GlRenderer.tmpNames.
    */
   public static int compileShader(final int type, final String source)
   {
      final int sid = GLES20.glCreateShader(type);
      if (sid == 0)
         return 0;

      GLES20.glShaderSource(sid, source);
      GLES20.glCompileShader(sid);

      final int[] status = GlRenderer.tmpNames;
      GLES20.glGetShaderiv(sid, GLES20.GL_COMPILE_STATUS, status, 0);
      if (status[0] == 0)
      {
         Log.i("Pinewood", "Error compiling shader:\n" + GLES20.glGetShaderInfoLog(sid));
         GLES20.glDeleteShader(sid);
         return 0;
      }
      return sid;
   }

   public final void setUniformColor(final int uniform, final int value)
   {
      // value is packed ARGB: 0x80FF0000 gives r 1, g 0, b 0 and a 128/255, about 0.502, and the
      // shader receives them in r, g, b, a order.
      final float a = (0xff & (value >> 24)) / 255f;
      final float r = (0xff & (value >> 16)) / 255f;
      final float g = (0xff & (value >> 8)) / 255f;
      final float b = (0xff & (value >> 0)) / 255f;
      final int pos = uniformLocations[uniform];
      if (pos != -1)
         GLES20.glUniform4f(pos, r, g, b, a);
   }

   public final void setUniformMatrix(final int uniform, final Matrix4 m)
   {
      final int pos = uniformLocations[uniform];
      if (pos == -1)
         return;

      // The fields are written m00, m01, through m33 and sent with transpose false, so GL takes
      // m00 to m03 as its first column.
      matrixScratch[0] = m.m00;
      matrixScratch[1] = m.m01;
      matrixScratch[2] = m.m02;
      matrixScratch[3] = m.m03;
      matrixScratch[4] = m.m10;
      matrixScratch[5] = m.m11;
      matrixScratch[6] = m.m12;
      matrixScratch[7] = m.m13;
      matrixScratch[8] = m.m20;
      matrixScratch[9] = m.m21;
      matrixScratch[10] = m.m22;
      matrixScratch[11] = m.m23;
      matrixScratch[12] = m.m30;
      matrixScratch[13] = m.m31;
      matrixScratch[14] = m.m32;
      matrixScratch[15] = m.m33;
      GLES20.glUniformMatrix4fv(pos, 1, false, matrixScratch, 0);
   }

   public final void bindTexture(final int uniform, final Texture texture)
   {
      if (texture == null)
         return;
      
      final int pos = uniformLocations[uniform];
      if (pos == -1)
         return;
         
      // texture uniforms start at index 2; the offset is the texture unit
      int u = uniform - 2;
      int tid = texture.handle.handle;
      // Unit 0 binds on whichever unit is active, so it relies on GL_TEXTURE0 being left active.
      // Other units are selected, bound, and then GL_TEXTURE0 is restored. Example: uniform 3 uses
      // unit 1.
      if (u == 0)
      {
	      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tid);
	      GLES20.glUniform1i(pos, u);
      }
      else
      {
	      GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + u);
	      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tid);
	      GLES20.glUniform1i(pos, u);
	      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      }
   }

   public final void setUniformVec4(final int uniform, final Vec4 value)
   {
      final float x = value.x;
      final float y = value.y;
      final float z = value.z;
      final float w = value.w;
      final int pos = uniformLocations[uniform];
      if (pos != -1)
         GLES20.glUniform4f(pos, x, y, z, w);
   }
}
