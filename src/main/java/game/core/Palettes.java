package game.core;

/**
 * Text colour tables picked by the style escapes ('\f' and a digit) in HUD labels. Entry 0 is the
 * plain colour and entry 1 the dimmed (standard) or accented (highlight) one.
 */
public final class Palettes {
    public static final int[] standard = {-1, 0xff808080};
    public static final int[] highlight = {-1, 0xffffc000};
}
