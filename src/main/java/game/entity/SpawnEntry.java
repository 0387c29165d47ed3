package game.entity;

import mojo.PoolNode;

/**
 * A camera effect in the resource pool: pool ids of its zoom, shake, colour and controller
 * feedback curves and of its sound (-1 for none), and the priority it takes each channel with.
 */
public final class SpawnEntry extends PoolNode {
    public short priority;
    public short zoomCurve = -1;
    public short shakeCurve = -1;
    public short colorCurve = -1;
    public short feedbackCurve = -1;
    public short sound = -1;
}
