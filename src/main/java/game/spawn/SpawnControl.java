package game.spawn;

/**
 * halted is set while the level is stopped, so no spawn script starts new work.
 */
public final class SpawnControl {
    public static boolean halted;
}
