/*
 * Draws textured rectangles that all share one growing vertex buffer. Each quad owns four
 * consecutive vertices, and bufferIndex holds its first vertex index, or -1 before allocation.
 * allocateQuad appends a quad, growing the CPU-side GeometryData and recreating the GPU buffer
 * when it is full. updateVertices writes one quad's positions and texture coordinates and uploads
 * only those four vertices. commit binds the texture and shared buffer and draws through
 * GlRenderer.
 */
package mojo;

import app.mesh.Atlas;
import proguard.annotation.Keep;

public final class SpriteQuad extends Sprite {
   public static Atlas spritePool;
   public static int quadCount;
   public static int quadCapacity;
   public static VertexBuffer sharedBuffer;
   public static GeometryData sharedGeometry;
   public int bufferIndex = -1;
   public int offsetX;
   public int offsetY;
   public Texture region;

   // Reserves a quad in the shared buffer, growing it when full; returns the first vertex index.
   public static int allocateQuad(SpriteQuad quad) {
      if(quadCount == quadCapacity) {
         // Capacity doubles with a floor of 256 quads: 256 full quads grow to 512, which is 2048
         // vertices.
         int i = Math.max(256, quadCount * 2);
         if(sharedGeometry == null) {
            sharedGeometry = new GeometryData();
            sharedGeometry.allocate(i * 4, 8338);
         } else {
            sharedGeometry.resize(i * 4);
            // The old GPU buffer is released and replaced, so quads already written are uploaded
            // again from sharedGeometry.
            sharedBuffer.release();
         }

         sharedBuffer = GlRenderer.createBuffer(i * 4, 8338, false);
         if(quadCount > 0) {
            sharedBuffer.uploadRegion(sharedGeometry, 0, 0, quadCount * 4);
         }

         quadCapacity = i;
      }

      int quadIndex = quadCount;
      quadCount += 1;
      updateVertices(quadIndex, quad);
      return quadIndex * 4;
   }

   public static SpriteQuad getPooled(int index) {
      return spritePool.get(index);
   }

   public static void updateVertices(int quadIndex, SpriteQuad quad) {
      Texture region = quad.region;
      int texWidth = region.widthPx;
      int texHeight = region.heightPx;
      int width = quad.width;
      int height = quad.height;
      int srcX = quad.offsetX;
      int outOff = texWidth;
      int srcY = quad.offsetY;
      int heightF = texHeight;
      int vertexOffset = quadIndex * 4;
      // Texture coordinates are pixel positions divided by texture size: offsetX 32 and width 16
      // on a 128-pixel-wide texture give u from 0.25 to 0.375; color -1 has all bits set.
      sharedGeometry.addQuadColored(vertexOffset, 0.0F, 0.0F, width, height, (float)srcX / (float)outOff, (float)srcY / (float)heightF, (float)(srcX + width) / (float)outOff, (float)(srcY + height) / (float)heightF, -1);
      sharedBuffer.uploadRegion(sharedGeometry, vertexOffset, vertexOffset, 4);
   }

   @Override
   public final void commit() {
      GlRenderer.setDepthFunc(index);
      GlRenderer.bindTexture(this.region);
      GlRenderer.bindVertices(sharedBuffer, 0);
      GlRenderer.drawArrays(this.bufferIndex);
   }

   @Override
   public final void dispose() {
      Texture region = this.region;
      if(region != null) {
         // Only the texture handle is released; the quad's slot in the shared buffer is not given
         // back.
         region.handle.release();
         this.region = null;
      }

   }

   @Override
   public final void run() {
      if(this.bufferIndex == -1) {
         this.bufferIndex = allocateQuad(this);
      }

   }

   /**
    * Offsets are relative to this quad's own, and the child shares its texture and gets a slot
    * right away.
    */
   public final SpriteQuad createSubQuad(int x, int y, int width, int height) {
      SpriteQuad child = new SpriteQuad();
      child.offsetX = this.offsetX + x;
      child.offsetY = this.offsetY + y;
      child.width = width;
      child.height = height;
      child.region = this.region;
      child.bufferIndex = allocateQuad(child);
      return child;
   }

   @Keep
   public void update(int x, int y, int width, int height, Texture texture) {
      this.offsetX = x;
      this.offsetY = y;
      this.width = width;
      this.height = height;
      this.region = texture;
      if(this.bufferIndex == -1) {
         this.bufferIndex = allocateQuad(this);
      } else {
         // bufferIndex / 4 gives back the quad index, so the existing slot is rewritten instead of
         // a new one being taken.
         updateVertices(this.bufferIndex / 4, this);
      }

   }
}
