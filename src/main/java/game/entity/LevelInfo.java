/*
 * Reads a level record in stream order: one skipped bit, an ASCII name, a one-byte count and a
 * short array.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PoolNode;

public final class LevelInfo extends PoolNode {
   public String name;
   public short count;
   public short[] values;

   public LevelInfo() {
   }

   @Override
   public final void readFrom(ByteReader reader) {
      reader.readBits(1);
      this.name = reader.readAsciiString();
      this.count = (short)reader.readByte();
      this.values = reader.readShortArray();
   }
}
