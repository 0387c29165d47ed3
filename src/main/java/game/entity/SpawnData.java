/*
 * Pooled record of five shorts read from bank data; requireChild returns a copy built with acquire
 * and append.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PoolNode;

public final class SpawnData extends PoolNode {
   public short startX;
   public short startY;
   public short frameCount;
   public short frameTicks;
   public short flags;

   @Override
   public final void append(PoolNode other) {
      SpawnData spawn = (SpawnData)other;
      this.startX = spawn.startX;
      this.startY = spawn.startY;
      this.frameCount = spawn.frameCount;
      this.frameTicks = spawn.frameTicks;
      this.flags = spawn.flags;
   }

   @Override
   public final PoolNode requireChild() {
      PoolNode clone = acquire();
      clone.append(this);
      return clone;
   }

   @Override
   public final PoolNode newInstance() {
      return new SpawnData();
   }

   /**
    * The first two values are multiplied by 24 to give ticks, so 5 becomes 120; raw values beyond
    * ±1365 no longer fit the short after scaling. The other three are stored as read.
    */
   @Override
   public final void readFrom(ByteReader bankData) {
      int startX = bankData.readShort();
      this.startX = (short)(startX * 720 / 30);
      this.startY = (short)(bankData.readShort() * 720 / 30);
      this.frameCount = (short)bankData.readShort();
      this.frameTicks = (short)bankData.readShort();
      this.flags = (short)bankData.readShort();
   }
}
