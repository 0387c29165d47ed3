/*
 * Base for drawable rectangles. Each placement method sets the renderer's offset or transform and
 * then calls commit, which subclasses implement to draw. Static helpers pack and premultiply ARGB
 * colors. They also share one quad index buffer that grows on demand and is reused by every
 * caller.
 */
package mojo;

import app.data.StoryScreen;
import math.Affine2;
import math.FixedSize;
import math.Matrix4;

public abstract class Sprite extends Base
{
   static
   {
      new FixedSize();
   }

   public static final Affine2 SHARED_TRANSFORM = new Affine2();

   public int width;
   public int height;
   /**
    * Stays -1 until setIndex assigns one.
    */
   public int index = -1;
   
   public static VertexBuffer cachedGeometry;
   public static int cachedCapacity;

   /**
    * Copies the low byte into all four channels, so 0x80 gives 0x80808080; inputs above 255 spill
    * across channels.
    */
   public static int grayToArgb(final int rgb)
   {
      return rgb << 24 | rgb << 16 | rgb << 8 | rgb;
   }

   public static int multiplyAlpha(int color, final int alpha)
   {
      final int a = (color >> 24 & 0xff);
      // Each channel becomes (c * a + 127) / 255, a rounded multiply by its alpha, so 0x80FF0000
      // gives red 128. The result alpha is a & (alpha - 1): alpha 0 keeps a and alpha 1 clears it.
      color = (((color >> 16 & 0xff) * a + 127) / 0xff << 16) |
         (((color >> 8 & 0xff) * a + 127) / 0xff << 8) |
         (((color >> 0 & 0xff) * a + 127) / 0xff << 0) |
         ((a & (alpha - 0x1)) << 24);
      return color;
   }

   public static int withAlpha(final int color, final int alpha, final int scale)
   {
      // Puts alpha into the alpha byte and then premultiplies, passing scale as multiplyAlpha's
      // alpha argument.
      return multiplyAlpha((alpha << 24) | (color & 0xffffff), scale);
   }

   public static VertexBuffer getGeometry(int count)
   {
   	if (count <= cachedCapacity)
   		return cachedGeometry;
   		
   	// Grows to at least 1024 quads of six index entries each. A request for 10 with nothing cached
   	// builds 6144 entries, and later requests up to 1024 reuse that buffer.
   	count = Math.max(count, 1024);
   	final int ieCount = 6 * count;
   	
   	final GeometryData gd = new GeometryData();
   	gd.allocate(ieCount, 0);
   	gd.addQuads(ieCount);
   	
  		cachedGeometry = GlRenderer.createBuffer(ieCount, 0, false);
  		cachedGeometry.uploadRegion(gd, 0, 0, ieCount);
   	gd.release();
   	cachedCapacity = count;
   	
   	return cachedGeometry;
   }

   public abstract void commit();

   public int getHeight()
   {
      return height;
   }

   public int getWidth()
   {
      return width;
   }

   public void setIndex(final int index)
   {
      this.index = index;
   }

   public final void translate(final float dx, final float dy)
   {
      GlRenderer.setOffset(dx, dy);
      commit();
   }

   public void moveTo(float x, float y, final int anchor)
   {
   	// 0x10 centers and takes precedence over 2, which right-aligns; 0x20 centers vertically and
   	// takes precedence over 8, which bottom-aligns. Width 100 with 0x10 moves x = 50 to 0.
   	if ((anchor & 0x10) != 0)
      	x -= width >> 1;
   	else if ((anchor & 2) != 0)
   		x -= width;
   		
   	if ((anchor & 0x20) != 0)
      	y -= height >> 1;
    	else if ((anchor & 8) != 0)
    		y -= height;
      
      GlRenderer.setOffset(x, y);
      commit();
   }

   public final void transformTo(final float x, final float y, Affine2 tmpTransform)
   {
      // Shifts by minus half the size before adding x and y to the translation. SHARED_TRANSFORM
      // is overwritten on every call, so it holds only the latest placement.
      final int halfW = -(width >> 1);
      final int halfH = -(height >> 1);
      Affine2 m = SHARED_TRANSFORM;
      m.set(tmpTransform);
      m.translate(halfW, halfH);
      m.tx += x;
      m.ty += y;
      GlRenderer.setTransform(m);
      commit();
   }

   public final void setTransform(final Affine2 m)
   {
      GlRenderer.setTransform(m);
      commit();
   }

   public final void applyStyle()
   {
   	final Matrix4 t = StoryScreen.tmpMatrix;
   	// Flags the matrix change for RenderContext; the fourth row of pendingMatrix keeps whatever it
   	// held before.
   	RenderContext.dirtyFlags |= 1;
   	final Matrix4 m = RenderContext.pendingMatrix;
   	// Copied into pendingMatrix, not into whatever modelMatrix points at, which may be the
   	// shared identityMatrix. Only the first three rows are copied.
   	m.m00 = t.m00;
   	m.m01 = t.m01;
   	m.m02 = t.m02;
   	m.m03 = t.m03;
   	m.m10 = t.m10;
   	m.m11 = t.m11;
   	m.m12 = t.m12;
   	m.m13 = t.m13;
   	m.m20 = t.m20;
   	m.m21 = t.m21;
   	m.m22 = t.m22;
   	m.m23 = t.m23;
   	RenderContext.modelMatrix = m;
      commit();
   }
}
