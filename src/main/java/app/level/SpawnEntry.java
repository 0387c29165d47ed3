package app.level;

import mojo.Base;

// Spawn entry.
public final class SpawnEntry extends Base {
  public short id;
  public int minRange;
  public int maxRange;
  public Condition2[] conditions;
}
