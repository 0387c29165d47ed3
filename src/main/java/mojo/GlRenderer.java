/*
 * Static front end over GLES20 that batches render state. Setters write into the pending
 * RenderContext and raise bits in its dirtyFlags, and each draw call first runs applyState. When
 * another context was applied, applyState swaps vertex attribute arrays over to pending's program,
 * then passes the combined dirty bits to flush. Blend function and scissor go to GL at once, with
 * a cached value that skips repeated calls. pending and appliedState must be set before the first
 * draw.
 */
package mojo;

import android.opengl.GLES20;
import math.Affine2;
import math.Matrix4;
import util.MathUtil;

public abstract class GlRenderer extends MathUtil {
   public static final Rect2 currentScissor = new Rect2();
   public static final int[] tmpNames = new int[1];
   /**
    * Source and destination factor pairs for glBlendFunc, read at preset * 2 and preset * 2 + 1,
    * so valid presets are 0 to 4.
    */
   public static final int[] blendFactors = new int[]{1, 0, 1, 1, 770, 771, 1, 771, 0, 768};
   /**
    * All three texel tables are indexed by createTexture's format argument, from 0 to 4.
    */
   public static final int[] texelTypes = new int[]{5121, 5121, 5121, 5121, 5121};
   public static final int[] texelFormats = new int[]{6406, 6409, 6410, 6407, 6408};
   public static final int[] internalFormats = new int[]{6406, 6409, 6410, 32849, 32856};

   public static int blendPreset;
   public static String label;
   public static boolean scissorEnabled;
   public static RenderContext appliedState;
   public static RenderContext pending;
   public static ShaderSelector currentProgram;

   /**
    * Draws four consecutive vertices from vertexOffset, matching the four-vertex quads SpriteQuad
    * writes.
    */
   public static void drawArrays(int vertexOffset) {
      applyState();
      GLES20.glDrawArrays(5, vertexOffset, 4);
   }

   public static void drawElements(int mode, int firstIndex, int indexCount) {
      applyState();
      // The last argument is a byte offset: each index takes two bytes, so index 6 starts at byte
      // 12.
      GLES20.glDrawElements(mode, indexCount, 5123, firstIndex * 2);
   }

   public static void markStateDirty() {
      // Acts only when the tint is not already marked active, so repeated calls reset spareMatrix
      // just once.
      if(!pending.active) {
         pending.dirtyFlags |= 0x2000000;
         pending.active = true;
         pending.spareMatrix.setIdentity();
      }

   }

   public static void setBlendPreset(int preset) {
      if(blendPreset != preset) {
         blendPreset = preset;
         GLES20.glBlendFunc(blendFactors[0 + preset * 2], blendFactors[1 + preset * 2]);
      }

   }

   public static void setDepthFunc(int depth) {
      if(pending.colorValue != depth) {
         pending.dirtyFlags |= 2;
         pending.colorValue = depth;
      }

   }

   public static void setTintColor(Matrix4 mat) {
      boolean identity = mat == Matrix4.IDENTITY;
      // Skipped only when the tint is already active and the identity is passed again; any other
      // matrix is copied into spareMatrix and sets active to false.
      if(!pending.active || !identity) {
         pending.dirtyFlags |= 0x2000000;
         pending.active = identity;
         Matrix4 spare = pending.spareMatrix;
         spare.m00 = mat.m00;
         spare.m01 = mat.m01;
         spare.m02 = mat.m02;
         spare.m03 = mat.m03;
         spare.m10 = mat.m10;
         spare.m11 = mat.m11;
         spare.m12 = mat.m12;
         spare.m13 = mat.m13;
         spare.m20 = mat.m20;
         spare.m21 = mat.m21;
         spare.m22 = mat.m22;
         spare.m23 = mat.m23;
         spare.m30 = mat.m30;
         spare.m31 = mat.m31;
         spare.m32 = mat.m32;
         spare.m33 = mat.m33;
      }

   }

   public static void setVertexArray(VertexBuffer vbo) {
      // Compares references, so only a different buffer object raises bit 0x1000000.
      if(pending.indexBuffer != vbo) {
         pending.dirtyFlags |= 0x1000000;
         pending.indexBuffer = vbo;
      }

   }

   public static void setTransform(Affine2 transform) {
      pending.applyState(transform);
   }

   public static void setOffset(float motionX, float motionY) {
      pending.dirtyFlags |= 1;
      // Reuses pending.identityMatrix as the translation, so each call overwrites the previous
      // offset in place instead of allocating.
      Matrix4 translation = pending.identityMatrix;
      translation.m03 = motionX;
      translation.m13 = motionY;
      pending.modelMatrix = translation;
   }

   public static void setScissorEnabled(boolean enabled) {
      boolean hardwareState = scissorEnabled;
      if(hardwareState == enabled) {
         return;
      } else {
         scissorEnabled = enabled;
         if(enabled) {
            GLES20.glEnable(3089);
         } else {
            GLES20.glDisable(3089);
         }

      }
   }

   public static void bindTexture(Texture texture) {
      pending.setTexture(texture);
   }

   public static void bindVertices(VertexBuffer buffer, int offset) {
      pending.setVertexBuffer(buffer, offset);
   }

   public static void setRgb(float r, float g, float b) {
      // The three values go into offsetX, offsetY and scale and share dirty bit 1 with setOffset.
      pending.offsetX = r;
      pending.offsetY = g;
      pending.scale = b;
      pending.dirtyFlags |= 1;
   }

   // Switches to the pending context if needed, then flushes any dirty state to GL.
   public static final void applyState() {
      RenderContext ctx = appliedState;
      // Before pending enables its own arrays, every attribute array of the old program is
      // disabled, so none is left enabled; appliedState must not be null here.
      if(ctx != pending) {
         GlProgram oldProgram = ctx.program;
         if(oldProgram != null) {
            for(int i = 0; i < oldProgram.attribNames.length; ++i) {
               // The low byte of attribIndices picks each attribute's slot in attribLocations.
               int bindings = oldProgram.attribIndices[i] & 255;
               GLES20.glDisableVertexAttribArray(oldProgram.attribLocations[bindings]);
            }
         }

         pending.enableAttributes();
         appliedState = pending;
      }

      ctx = appliedState;
      // After a switch, ctx is pending, so both masks come from the same context; both are zeroed
      // before flush receives their union.
      int dirty = ctx.dirtyMask | pending.dirtyFlags;
      if(dirty != 0) {
         ctx.dirtyMask = 0;
         pending.dirtyFlags = 0;
         ctx.flush(dirty);
      }

   }

   public static void clearScreen(int color) {
      // color is packed as ARGB: 0xFF102030 gives red 16/255, green 32/255, blue 48/255 and alpha
      // 1.
      GLES20.glClearColor((float)(color >> 16 & 255) / 255.0F, (float)(color >> 8 & 255) / 255.0F, (float)((color >> 0) & 255) / 255.0F, (float)(color >> 24 & 255) / 255.0F);
      GLES20.glClear(16640);
   }

   public static VertexBuffer createBuffer(int size, int flags, boolean dynamic) {
      VertexBuffer vbo = new VertexBuffer();
      vbo.reserved = size;
      vbo.sharedFlag = flags;
      vbo.stride = VertexBuffer.totalSize(flags);
      // flags 0 selects target 34963; any vertex layout selects 34962.
      vbo.target = flags == 0?34963:34962;
      int components = VertexBuffer.typeComponents[flags >> 4 & 15];
      GLES20.glGenBuffers(1, tmpNames, 0);
      vbo.bufferId = tmpNames[0];
      vbo.handle.handle = vbo.bufferId;
      GLES20.glBindBuffer(vbo.target, vbo.bufferId);
      // Reserves size * stride bytes with no initial data; dynamic selects the usage hint.
      GLES20.glBufferData(vbo.target, size * vbo.stride, null, dynamic?35048:35044);
      // Binding the new buffer to 34963 replaces the current binding on that target. So when flags
      // is 0 and an index buffer is pending, bit 0x1000000 is raised and that buffer is applied
      // again at the next applyState.
      int dirtyFlag = pending.indexBuffer != null?0x1000000:0;
      dirtyFlag = vbo.sharedFlag == 0?dirtyFlag:0;
      pending.dirtyFlags |= dirtyFlag;
      return vbo;
   }

   public static Texture createTexture(int width, int height, int format) {
      GLES20.glGenTextures(1, tmpNames, 0);
      int texHandle = tmpNames[0];
      // The work happens on unit 33985 and the active unit is set back to 33984 at the end, so the
      // texture bound on 33984 is left as it was.
      GLES20.glActiveTexture(33985);
      GLES20.glBindTexture(3553, texHandle);
      GLES20.glTexParameteri(3553, 10240, 9729);
      GLES20.glTexParameteri(3553, 10241, 9729);
      GLES20.glTexParameteri(3553, 10243, 33071);
      GLES20.glTexParameteri(3553, 10242, 33071);
      int type = texelTypes[format];
      int glFormat = texelFormats[format];
      int internalFormat = internalFormats[format];
      // Storage is allocated without pixel data.
      GLES20.glTexImage2D(3553, 0, internalFormat, width, height, 0, glFormat, type, null);
      Texture tex = new Texture();
      tex.handle.handle = texHandle;
      tex.widthPx = width;
      tex.heightPx = height;
      GLES20.glActiveTexture(33984);
      return tex;
   }
}
