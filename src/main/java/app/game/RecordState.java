/*
 * Plain data holder for kind, size, values, flags, owner, position and label.
 */
package app.game;

import mojo.Base;

public final class RecordState extends Base {
    public byte kind;
    public short size;
    public int[] values;
    public byte flags;
    public NumUtil owner;
    public int x;
    public int y;
    public String label;
}
