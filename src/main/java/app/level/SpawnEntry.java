/*
 * Data for one SpawnTable option: a count, a delay window from minDelay to maxDelay, and its
 * conditions.
 */
package app.level;

import mojo.Base;

// Spawn entry.
public final class SpawnEntry extends Base {
  public short count;
  public int minDelay;
  public int maxDelay;
  public Condition2[] condition;
}
