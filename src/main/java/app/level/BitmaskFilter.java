/*
 * Reads up to three optional 64-bit masks from the level stream. When applied, it passes itself to
 * the target actor's canInteract, which can then test the actor's own bits against them.
 */
package app.level;

import mojo.ByteReader;

import game.entity.Actor;
import math.Affine2;

// Event action carrying three bitmasks, handled by the target actor.
public final class BitmaskFilter extends PooledAction {
  public long maskA;
  public long maskB;
  public long maskC;

  /**
   * Reads a short count, then that many byte indices, and sets bit index of the result; indices 0
   * and 3 give 9. An empty list yields -1, with every bit set.
   */
  public static long readBitmask(ByteReader reader) {
    int count = reader.readUnsignedShort();
    long result = 0;
    for (int i = 0; i < count; i++) {
      int index = reader.readByte() & 0xFF;
      result |= 1L << index;
    }
    return result == 0 ? -1L : result;
  }

  @Override
  public final void readFrom(ByteReader reader) {
    // Three presence bits, lowest first, choose which of maskA, maskB and maskC are read; a mask
    // that is absent keeps its current value.
    int f = reader.readBits(3) << 1 >> 1;
    if ((f & 1) != 0) maskA = readBitmask(reader);
    f >>= 1;
    if ((f & 1) != 0) maskB = readBitmask(reader);
    f >>= 1;
    if ((f & 1) != 0) maskC = readBitmask(reader);
  }

  @Override
  public final void apply(Object entity, Affine2 transform) {
    // Route to the entity's handler.
    Actor actor = (Actor) entity;
    // The cast requires an Actor; the actor is passed again as the entity argument, together with
    // this action.
    actor.canInteract(entity, transform, this);
  }
}
