/*
 * Pooled snapshot: requireChild acquires a node and fills it from this one through append.
 */
package game.entity;

import mojo.PoolNode;

public final class StateSnapshot extends Vehicle {
  @Override
  public final PoolNode newInstance() {
    return new StateSnapshot();
  }

  @Override
  public final PoolNode requireChild() {
    PoolNode child = acquire();
    child.append(this);
    return child;
  }

  @Override
  public final void append(PoolNode source) {
    // Throws ClassCastException for a source that is not a StateSnapshot.
    copyFrom((StateSnapshot) source);
  }
}
