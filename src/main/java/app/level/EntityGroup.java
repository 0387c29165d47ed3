/*
 * Reads a layer mask and a list of members, each an id plus conditions. When applied, it stores
 * itself in Stage.animationTypes at every index set in the mask.
 */
package app.level;

import mojo.ByteReader;

import game.entity.GameWorld2;
import game.entity.Stage;
import math.Affine2;

// Per-entity-type condition group.
public final class EntityGroup extends Instruction {
  public int mask;
  public GroupMember[] members;

  @Override
  public final void readFrom(ByteReader reader) {
    mask = reader.readBitSet();
    // Zero is replaced by all 21 low indices.
    if (mask == 0) mask = 0x1FFFFF;
    int count = reader.readShort();
    if (count > 0) {
      members = new GroupMember[count];
      for (int i = 0; i < members.length; i++) {
        GroupMember member = new GroupMember();
        member.id = (short) reader.readShort();
        member.conditions = readConditions(reader);
        members[i] = member;
      }
    }
  }

  @Override
  public final void apply(Object entity, Affine2 transform) {
    // Register this group in the Stage table for every bit of the mask.
    GameWorld2.level.getClass();
    // A group with no members stores null, so applying it clears those slots instead of
    // registering itself.
    EntityGroup self = members != null ? this : null;

    int maskBits = mask;
    while (maskBits != 0) {
      // x & -x isolates the lowest set bit: mask 12 gives bit 4, index 2, then bit 8, index 3.
      int bit = maskBits & -maskBits;
      int index = Integer.numberOfTrailingZeros(bit);
      Stage.animationTypes[index] = self;
      maskBits &= ~bit;
    }
  }
}
