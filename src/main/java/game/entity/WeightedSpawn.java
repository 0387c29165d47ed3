/*
 * A weighted table of pool ids from which pick chooses one entry, descending into nested
 * WeightedSpawn tables in the general case. readFrom fills the parallel weights and ids arrays and
 * totalWeight, plus optional weight, radius, minSpacing and chance. getKind caches the collision
 * layer of the first entry. With exactly one player and kind 17, pick filters entries by the
 * player's upgrade skill type and avoids the last index it returned, caching the filter mask per
 * skill type.
 */
package game.entity;

import mojo.ByteReader;
import mojo.PoolNode;
import util.MathUtil;

public final class WeightedSpawn extends PoolNode {
   public short weight = (short)100;
   public short chance = (short)1;
   public int[] weights;
   public short[] ids;
   public int count;
   public int totalWeight;
   public short radius;
   public short minSpacing;
   /**
    * -1 means not yet computed. Likewise, a lastCheckedId of -1 forces the mask to be built on the
    * first filtered pick.
    */
   public int cachedKind = -1;
   public int lastCheckedId = -1;
   public int lastMask;
   public int lastIndex;

   @Override
   public final void readFrom(ByteReader reader) {
      int size = reader.readShort();
      this.weights = new int[size];
      this.ids = new short[size];
      int total = 0;

      for(int slot = 0; slot < size; ++slot) {
         int slotWeight = reader.readShort();
         short slotId = (short)reader.readShort();
         total += slotWeight;
         this.weights[slot] = (short)slotWeight;
         this.ids[slot] = slotId;
      }

      this.count = size;
      this.totalWeight = total;
      // The four optional bits are, low to high, weight, radius, minSpacing and chance (read as a
      // byte). The test below checks original bit 3, because optional has already been shifted
      // twice.
      int optional = reader.readBits(4) << 1 >> 1;
      if((optional & 1) != 0) {
         this.weight = (short)reader.readShort();
      }

      optional >>= 1;
      if((optional & 1) != 0) {
         this.radius = (short)reader.readShort();
      }

      optional >>= 1;
      if((optional & 1) != 0) {
         this.minSpacing = (short)reader.readShort();
      }

      if((optional >> 1 & 1) != 0) {
         this.chance = (short)reader.readByte();
      }
   }

   public final int getKind() {
      if(this.cachedKind == -1) {
         // Requires at least one slot; on an empty table, ids[0] throws.
         PoolNode first = pool[this.ids[0]];
         if(first instanceof Actor) {
            this.cachedKind = ((Actor)first).collisionLayer;
         } else {
            this.cachedKind = 0;
         }
      }

      return this.cachedKind;
   }

   public final PoolNode pick() {
      int mask = -1;
      int index = 0;
      if(GameWorld2.instance.playerCount == 1 && this.getKind() == 17) {
         AttackSkill skill = GameWorld2.instance.player1.upgrade;
         if(skill != null) {
            short skillType = skill.type;
            if(this.lastCheckedId != skillType) {
               // exclude slots whose unit uses the current skill's action type
               for(int slot = 0; slot < this.ids.length; ++slot) {
                  PoolNode node = pool[this.ids[slot]];
                  if(node instanceof Unit2 && ((AttackSkill)pool[((Unit2)node).splashRadius]).type == skillType) {
                     // Java masks shift distances to five bits, so only the first 32 slots get
                     // distinct mask bits.
                     mask &= ~(1 << slot);
                  }
               }

               this.lastCheckedId = skillType;
               this.lastMask = mask;
            } else {
               mask = this.lastMask;
            }

            // Also excludes the last returned slot, so this path avoids repeating it whenever
            // another allowed slot can cover the roll.
            int allowed = mask & ~(1 << this.lastIndex);
            int[] slotWeights = this.weights;
            int slotCount = this.count;
            int total = this.totalWeight;
            if(total > 0) {
               int roll = MathUtil.randomInt(total - 1);
               int fallback = 0;
               int sum = 0;

               // Disallowed slots still add to the running sum. Example: weights [50, 50],
               // lastIndex 0, roll 20: slot 0 reaches 50 but is excluded, and slot 1 reaches 100 >
               // 20, so slot 1 is returned. If no allowed slot covers the roll, the last allowed
               // nonzero slot passed is used, or slot 0 if there is none.
               while(index < slotCount) {
                  int slotWeight = slotWeights[index];
                  if(slotWeight != 0) {
                     sum += slotWeight;
                     if((1 << index & allowed) != 0) {
                        if(roll < sum) {
                           this.lastIndex = index;
                           return pool[this.ids[index]];
                        }

                        fallback = index;
                     }
                  }

                  ++index;
               }

               index = fallback;
            }

            this.lastIndex = index;
            // This path returns the entry directly, without descending into a nested
            // WeightedSpawn.
            return pool[this.ids[index]];
         }
      }

      int[] slotWeights = this.weights;
      int slotCount = this.count;
      int total = this.totalWeight;
      if(total > 0) {
         int roll = MathUtil.randomInt(total - 1);

         // The loop stops before the last slot, so the last slot wins when no earlier sum exceeds
         // the roll. Example: weights [30, 70] with roll 40 gives slot 1. A total of 0 or less
         // leaves slot 0.
         for(int sum = 0; index < slotCount - 1; ++index) {
            int slotWeight = slotWeights[index];
            if(slotWeight != 0) {
               sum += slotWeight;
               if(roll < sum) {
                  break;
               }
            }
         }
      }

      PoolNode picked = pool[this.ids[index]];
      // A nested table resolves recursively through its own pick.
      return picked instanceof WeightedSpawn?((WeightedSpawn)picked).pick():picked;
   }
}
