package game.entity;

/**
 * Lifetimes of sparks, set per level from the device performance score.
 */
public final class SparkEffect {
    public static int lifetime = 2160;
    public static int fadeTime = 7200;
}
