package game.entity;

/**
 * Explosion budget per level (-1 unlimited, 0 none) and the 50 slots of running explosions, -1
 * when free.
 */
public final class ExplosionEffect {
    public static int budget = -1;
    public static final int[] slots = new int[50];
}
