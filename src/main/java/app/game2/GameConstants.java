package app.game2;

/*
 * The dialog text colour: plain white, entry 0 of the Palette.
 */
public final class GameConstants {
  public static final int textColor = 0xFFFFFFFF;
}
