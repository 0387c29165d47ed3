package game.graphics;

/**
 * The level's spark bursts. emit queues a burst; pendingBursts counts the queued ones until the
 * particle renderer takes them. layerMask selects the layers drawn (8 while a dialog is open),
 * and flag bit 0 is set while the level screen is entered. The renderer that draws these bursts
 * is not in the tree: this class keeps the state the level sets and the bursts it asks for.
 */
public final class ParticleSystem {
    public static ParticleSystem instance = new ParticleSystem();
    public int pendingBursts;
    public int layerMask;
    public int flags;
    /** Queued bursts, 8 ints each: x, y, count, flags, color, spread, speed, lifetime. */
    public int[] bursts = new int[8 * 16];

    public final void emit(float x, float y, int count, int burstFlags, int color, int spread, int speed, int lifetime) {
        int base = pendingBursts * 8;
        if (base + 8 > bursts.length) {
            int[] grown = new int[bursts.length * 2];
            System.arraycopy(bursts, 0, grown, 0, bursts.length);
            bursts = grown;
        }
        int[] b = bursts;
        b[base] = Float.floatToIntBits(x);
        b[base + 1] = Float.floatToIntBits(y);
        b[base + 2] = count;
        b[base + 3] = burstFlags;
        b[base + 4] = color;
        b[base + 5] = spread;
        b[base + 6] = speed;
        b[base + 7] = lifetime;
        pendingBursts++;
    }
}
