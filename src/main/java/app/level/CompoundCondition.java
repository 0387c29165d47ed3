/*
 * Combines other conditions: type 30 is true if any child is, type 31 only if all are, and type 32
 * negates a single child. Reading fills child for type 32 and children for the other types.
 */
package app.level;

import mojo.ByteReader;

// Compound condition: AND/OR/NOT
public final class CompoundCondition extends Condition2 {
  public Condition2 child;
  public Condition2[] children;

  @Override
  public final void readFrom(ByteReader reader) {
    if (type == 32) {
      child = (Condition2) reader.readNode(Instruction.NOOP);
    } else {
      children = Instruction.readConditions(reader);
    }
  }

  @Override
  public final boolean evaluate() {
    switch (type) {
      case 30: {
        // Stops at the first true child; an empty list gives false here, while the all-children
        // case gives true.
        for (int i = 0; i < children.length; i++) {
          if (children[i].evaluate()) return true;
        }
        return false;
      }
      case 31: {
        for (int i = 0; i < children.length; i++) {
          if (!children[i].evaluate()) return false;
        }
        return true;
      }
      case 32:
        return !child.evaluate();
    }
    return false;
  }
}
