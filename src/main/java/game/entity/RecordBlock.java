/*
 * Collects offsets, a link id and timing from a list of tagged child records. readFrom reads a
 * count and calls readNode with this object once per child, and readChild parses by tag and
 * returns this. Every child therefore writes into the same object, and a later record of a tag
 * overwrites an earlier one.
 */
package game.entity;

import app.game2.GameUtils;
import mojo.ByteReader;
import mojo.PoolNode;

public class RecordBlock extends PoolNode {
   public short offsetX;
   public short offsetY;
   public short duration;
   public short linkId = -1;
   public short delayTicks;

   public RecordBlock() {
   }

   // Clones of a template (a shot's weapon, Vehicle3.append) get its hit.
   @Override
   public void append(PoolNode node) {
      RecordBlock o = (RecordBlock)node;
      this.offsetX = o.offsetX;
      this.offsetY = o.offsetY;
      this.duration = o.duration;
      this.linkId = o.linkId;
      this.delayTicks = o.delayTicks;
   }

   @Override
   public void readFrom(ByteReader reader) {
      int count = reader.readShort();

      for(int i = 0; i < count; ++i) {
         reader.readNode(this);
      }

   }

   @Override
   public final PoolNode readChild(ByteReader reader, int tag) {
      // Tag 126 reads a delay rescaled by 720/30 (10 becomes 240) and a duration. Tag 127 reads
      // the offsets and, if its one flag bit is set, linkId. Other tags change nothing.
      if (tag != 126) {
         if (tag == 127) {
            int bits = reader.readBits(1);
            int shifted = bits << 1;
            this.offsetX = (short)reader.readShort();
            this.offsetY = (short)reader.readShort();
            if ((shifted >> 1 & 1) != 0) {
               this.linkId = (short)reader.readShort();
            }
         }
      } else {
         int delay = reader.readShort();
         this.delayTicks = (short)(delay * 720 / 30);
         short length = (short)reader.readShort();
         this.duration = length;
      }

      return this;
   }
}
