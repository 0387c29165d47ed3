package game.core;

/**
 * Level control settings. controlScheme 2 keeps the touch steering anchor away from the screen
 * edges; hidePauseButton leaves the HUD pause button out.
 */
public final class Settings {
    public static boolean hidePauseButton;
    public static int controlScheme;
}
