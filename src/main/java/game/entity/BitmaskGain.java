/*
 * Holds up to 21 per-bit gain factors and multiplies a value by each gain whose bit is set both in
 * the stored mask and in the caller's flags. readFrom builds the mask and gains from a record, and
 * combinedGain finds the entry by pool index and applies them.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PoolNode;

public final class BitmaskGain extends PoolNode {
   public int mask;
   public final float[] gains = new float[21];

   public BitmaskGain() {
   }

   public static float combinedGain(int index, int flags, float value) {
      BitmaskGain entry = (BitmaskGain)PoolNode.pool[index];
      float[] gains = entry.gains;
      // Only bits present in both masks count, and a stored percent of 100 never sets a bit, so it
      // acts as a factor of 1. Example: percent 150 for bit 3 gives gains[3] = 1.5, and with flags
      // 9 against mask 8 the result is value * 1.5.
      int remaining = entry.mask & flags;
      float factor = 1.0F;

      while(remaining != 0) {
         int lowest = -remaining & remaining;
         remaining &= ~lowest;
         // bit count of (lowest - 1) is the index of the lowest set bit
         int below = lowest - 1;
         int pairs = below - (below >>> 1 & 1431655765);
         int nibbles = (pairs & 858993459) + (pairs >>> 2 & 858993459);
         int bytes = 252645135 & nibbles + (nibbles >>> 4);
         int halves = bytes + (bytes >>> 8);
         factor *= gains[halves + (halves >>> 16) & 63];
      }

      return value * factor;
   }

   @Override
   public final void readFrom(ByteReader reader) {
      int count = reader.readShort();
      int bits = 0;

      for(int i = 0; i < count; ++i) {
         int bit = reader.readByte();
         int percent = reader.readShort();
         if (percent != 100) {
            bits |= 1 << bit;
            this.gains[bit] = (float)percent / 100.0F;
         }
      }

      this.mask = bits;
   }
}
