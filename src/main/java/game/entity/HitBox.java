package game.entity;

/**
 * The player ship's hit rectangle, relative to its position.
 */
public final class HitBox {
    public short left = -48;
    public short top = -32;
    public short right = 48;
    public short bottom = 32;
}
