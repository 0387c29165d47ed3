/*
 * Reads a slot index, an inclusive key range, timing bytes and a list of frames. Applying it
 * installs the group in Stage.frameGroups at its index, but only while the level state machine's
 * kind lies in that range.
 */
package app.level;

import mojo.ByteReader;

import game.entity.GameWorld2;
import game.entity.Stage;
import math.Affine2;

// Per-frame condition group.
public final class FrameGroup extends Instruction {
  public int index;
  public int minKey;
  public int maxKey;
  public int delay;
  public int count2;
  public FrameEntry[] frames;

  @Override
  public final void readFrom(ByteReader reader) {
    index = reader.readByte();
    minKey = reader.readShort();
    maxKey = reader.readShort();
    delay = reader.readByte();
    count2 = reader.readByte();
    int count = reader.readShort();
    if (count > 0) {
      frames = new FrameEntry[count];
      for (int i = 0; i < frames.length; i++) {
        FrameEntry entry = new FrameEntry();
        // dx and dy come from one byte each, and delay comes from a short.
        entry.dx = (short) reader.readByte();
        entry.dy = (short) reader.readByte();
        entry.delay = (short) reader.readShort();
        entry.conditions = readConditions(reader);
        frames[i] = entry;
      }
    }
  }

  @Override
  public final void apply(Object entity, Affine2 transform) {
    // When the current state lies in [minKey, maxKey], this group owns
    // Stage.frameGroups[index].
    short state = GameWorld2.level.stateMachine.kind;
    // Outside the range the slot keeps whatever it held. With a range of 2 to 5, kind 5 claims the
    // slot and kind 6 does not.
    if (state >= minKey && state <= maxKey) {
      Stage.frameGroups[index] = this;
    }
  }
}
