package display;

/**
 * Height in pixels of the screen area at the top that a display cutout or status bar covers;
 * screens keep their corner controls below it.
 */
public final class SafeArea {
    public static int top;
}
