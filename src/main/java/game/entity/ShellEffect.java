package game.entity;

/**
 * Lifetimes of spent shells, set per level from the device performance score.
 */
public final class ShellEffect {
    public static int lifetime = 2160;
    public static int fadeTime = 7200;
}
