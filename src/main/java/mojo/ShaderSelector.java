/*
 * Picks one of four programs from two facts: whether the vertex data is textured and whether a
 * texture is set. It switches GL state only when that choice changes. The setters just mark dirty
 * bit 0x400000. flush then disables the old program's attribute arrays, enables the new one's and
 * uploads the matrix before the base class flushes the rest.
 */
package mojo;

import android.opengl.GLES20;
import math.Vec4;

public final class ShaderSelector extends RenderContext
{
   public static final Vec4 SCRATCH = new Vec4();

   public final GlProgram[] programs = new GlProgram[4];
   public boolean textured;

   @Override
   public final void flush(int m)
   {
      if (0 != (m & 0x400000))
      {
         // bit 0: vertex data has texture coordinates, bit 1: a texture is bound
         int i = textured ? 1 : 0;
         if (texture != null)
            i |= 2;
         // programs must hold an entry for every index reached, since res is used without a check.
         final GlProgram res = programs[i];
         if (program != res)
         {
            final GlProgram prev = program;
            if (null != prev)
               for (int j = 0; j < prev.attribNames.length; j++)
               {
                  final int ai = prev.attribIndices[j] & 0xff;
                  GLES20.glDisableVertexAttribArray(prev.attribLocations[ai]);
               }

            GLES20.glUseProgram(res.programId);
            for (int j = 0; j < res.attribNames.length; j++)
            {
               final int ai = res.attribIndices[j] & 0xff;
               GLES20.glEnableVertexAttribArray(res.attribLocations[ai]);
            }

            program = res;
         }
         // The incoming flags are replaced, not merged; both constants include 0x2000000, so a
         // switch always uploads the matrix below.
         m = indexBuffer != null ? 0x3800087 : 0x2800087;
      }

      if (0 != (m & 0x2000000))
         program.setUniformMatrix(6, spareMatrix);

      super.flush(m);
   }

   @Override
   public final void enableAttributes()
   {
      // Clearing program makes the next flush treat the current choice as new and enable its
      // attributes again.
      program = null;
      dirtyFlags |= 0x400000;
   }

   @Override
   public final void setTexture(final Texture t)
   {
      if (texture == t)
         return;

      // Only a change between null and non-null alters bit 1 of the index; swapping one texture
      // for another needs no reselect.
      if (texture == null || t == null)
         dirtyFlags |= 0x400000;

      super.setTexture(t);
   }

   @Override
   public final void setVertexBuffer(final VertexBuffer vb, final int o)
   {
      // Bits 4 to 7 of sharedFlag index typeComponents, and a positive entry sets textured.
      final boolean t = VertexBuffer.typeComponents[vb.sharedFlag >> 4 & 0xf] > 0;
      if (textured != t)
      {
         textured = t;
         dirtyFlags |= 0x400000;
      }
      super.setVertexBuffer(vb, o);
   }
}
