package game.entity;

import app.level.Instruction;
import mojo.ByteReader;

public final class NodeGroup extends Instruction {
  /// Name of the group.
  public String name;
  /// Child instructions of this group.
  public Instruction[] children;

  /// Reads this group's name followed by its child instructions.
  @Override
  public void readFrom(ByteReader in) {
    this.name = in.readAsciiString();
    // The child count is read as a short right after the name.
    this.children = Instruction.readInstructions(in, in.readShort());
  }
}
