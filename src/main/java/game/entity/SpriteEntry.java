package game.entity;

import mojo.PoolNode;

/**
 * A particle preset in the resource pool: how many particles, their colour, spread, speed and
 * lifetime, as passed to ParticleSystem.emit.
 */
public final class SpriteEntry extends PoolNode {
    public int count;
    public int color;
    public int spread;
    public int speed;
    public int lifetime;
}
