/*
 * Writes sprite quads, index lists and plain positions into GeometryData storage, then reads the
 * bytes back to check exact offsets. Each test allocates, writes, and inspects the layout that
 * allocate's arguments select.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The vertex and index writers behind sprites, text and meshes. */
public class GeometryDataTest {
   /**
    * Views only the vertex region, vertexCount times vertexStride bytes, in native order so that
    * floats and shorts read back as they were written.
    */
   private static ByteBuffer bytes(GeometryData data) {
      return GeometryData.Buffer(data.handle, data.vertexCount * data.vertexStride).order(ByteOrder.nativeOrder());
   }

   @Test
   public void colouredQuadIsWrittenInStripOrder() {
      GeometryData data = new GeometryData();
      data.allocate(4, 8338);
      // With these arguments each vertex holds two position floats, four colour bytes and two
      // texture floats: 8 + 4 + 8 = 20 bytes.
      assertEquals(20, data.vertexStride);
      data.addQuadColored(0, 10, 20, 30, 40, 0.25f, 0.5f, 0.75f, 1f, 0x80112233);
      ByteBuffer b = bytes(data);
      // Vertex 1 is the top right corner, vertex 2 the bottom left.
      assertEquals(30f, b.getFloat(20), 0f);
      assertEquals(20f, b.getFloat(24), 0f);
      assertEquals(0.75f, b.getFloat(32), 0f);
      assertEquals(0.5f, b.getFloat(36), 0f);
      assertEquals(10f, b.getFloat(40), 0f);
      assertEquals(40f, b.getFloat(44), 0f);
      assertEquals(1f, b.getFloat(56), 0f);
      // The colour is stored as R, G, B, A bytes after the position.
      assertEquals(0x11, b.get(8));
      assertEquals(0x22, b.get(9));
      assertEquals(0x33, b.get(10));
      assertEquals((byte) 0x80, b.get(11));
      data.release();
   }

   @Test
   public void quadIndicesFormTwoTrianglesEach() {
      GeometryData data = new GeometryData();
      data.allocate(15, 0);
      data.addQuads(12);
      data.addTriangle(12, 5, 6, 7);
      ByteBuffer b = bytes(data);
      // Each quad of four vertices gets indices base, base+1, base+2, base+2, base+1, base+3, with
      // base stepping by 4. addTriangle then writes 5, 6, 7 from index 12.
      short[] expected = {0, 1, 2, 2, 1, 3, 4, 5, 6, 6, 5, 7, 5, 6, 7};
      for (int i = 0; i < expected.length; i++) assertEquals(expected[i], b.getShort(i * 2));
   }

   @Test
   public void transformedQuadIsRotatedAndMoved() {
      GeometryData data = new GeometryData();
      data.allocate(4, 8338);
      // A 16x16 tile turned a quarter (cos 0, sin 1) and centred on (100, 50).
      data.addQuadTransformed(0, 100, 50, 0, 1, -8, -8, 8, 8, 0, 0, 1, 1);
      ByteBuffer b = bytes(data);
      // The quarter turn sends corner (-8, -8) to (8, -8), so vertex 0 lands at (108, 42). Vertex
      // 3, at byte 60, turns (8, 8) into (-8, 8) and lands at (92, 58).
      assertEquals(108f, b.getFloat(0), 0f);
      assertEquals(42f, b.getFloat(4), 0f);
      assertEquals(92f, b.getFloat(60), 0f);
      assertEquals(58f, b.getFloat(64), 0f);
      assertEquals(1f, b.getFloat(72), 0f);
   }

   @Test
   public void resizeKeepsVerticesAndTranslateMovesThem() {
      GeometryData data = new GeometryData();
      data.allocate(2, 2);
      data.setPosition(1, 2, 0);
      data.setPosition(3, 4, 1);
      data.resize(4);
      data.translate(10, 20, 2);
      ByteBuffer b = bytes(data);
      // Here a vertex is 8 bytes. Vertex 0's x moves from 1 to 11 and vertex 1's y, at byte 12,
      // from 4 to 24. Vertex 2, added by resize, lies outside translate's count of 2 and stays 0.
      assertEquals(11f, b.getFloat(0), 0f);
      assertEquals(24f, b.getFloat(12), 0f);
      assertEquals(0f, b.getFloat(16), 0f);
   }
}
