package game.entity;

/**
 * How a skill area is drawn: blend mode, sort depth and its ARGB colour.
 */
public final class RenderState {
    public byte blendMode;
    public int depth;
    public int color = -1;
    public int colorIndex;

    public final void setColor(int color, int index) {
        this.color = color;
        this.colorIndex = index;
    }
}
