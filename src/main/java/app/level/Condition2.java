package app.level;

import mojo.PoolNode;

// Condition -- determines when something is true.
public abstract class Condition2 extends PoolNode {
  public byte type;

  public abstract boolean evaluate();
}
