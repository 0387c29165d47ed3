/*
 * Plain data for one frame of a FrameGroup: its offsets, its delay and the conditions read with
 * it.
 */
package app.level;

import mojo.Base;

// Frame entry.
public final class FrameEntry extends Base {
  public short dx;
  public short dy;
  public short delay;
  public Condition2[] conditions;
}
