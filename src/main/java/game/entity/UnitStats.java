package game.entity;

/**
 * Loadout stats of a player ship that its skills read: the aura of the area skill and the
 * mount slots of child actions, in groups of three (marker, minimum angle, maximum angle; a
 * zero marker is free).
 */
public final class UnitStats {
    public short auraRadius = 200;
    public short auraStart;
    public int auraColor = -1;
    public short auraEnd;
    public short auraAlpha = 255;
    public short[] slots = {0, -45, 45, 0, 135, 225};
}
