/*
 * Sprite that draws prebuilt textured geometry: addQuad appends a quad to a GeometryData with
 * texture coordinates normalized by textureWidth and textureHeight, and commit binds the texture
 * and the vertex and index buffers and issues one draw call.
 */
package app.game;

import mojo.GeometryData;
import mojo.GlRenderer;
import mojo.Sprite;
import mojo.SpriteQuad;
import mojo.Texture;
import mojo.VertexBuffer;

public final class TexturedQuad extends Sprite {
   public Texture texture;
   public int textureWidth;
   public int textureHeight;
   public int vertexCount;
   public VertexBuffer vertexBuffer;
   public VertexBuffer indexBuffer;
   public GeometryData geometry;
   public SpriteQuad regionA;
   public SpriteQuad regionB;

   @Override
   public final void commit() {
      // A vertexCount of zero skips every GL state change as well as the draw.
      if (this.vertexCount != 0) {
         GlRenderer.setDepthFunc(this.index);
         GlRenderer.bindTexture(this.texture);
         GlRenderer.setVertexArray(this.vertexBuffer);
         GlRenderer.bindVertices(this.indexBuffer, 0);
         GlRenderer.drawElements(4, 0, this.vertexCount);
      }
   }

   public final void addQuad(GeometryData geo, int mode, float x, float y, SpriteQuad srcRect) {
      int srcX = srcRect.offsetX;
      int srcY = srcRect.offsetY;
      int srcWidth = srcRect.width;
      int srcHeight = srcRect.height;
      float texWidth = (float)this.textureWidth;
      float texHeight = (float)this.textureHeight;
      // Example: a 64x32 region at (128, 0) in a 512x256 texture maps to u 0.25 to 0.375 and v 0
      // to 0.125; textureWidth and textureHeight must be nonzero.
      geo.addQuadColored(mode, x, y, x + srcWidth, y + srcHeight, srcX / texWidth, srcY / texHeight, (srcX + srcWidth) / texWidth, (srcY + srcHeight) / texHeight, -1431655766);
   }
}
