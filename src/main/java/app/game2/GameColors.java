package app.game2;

/*
 * The text colour table of the skill slots: the shared Palette.
 */
public final class GameColors {
  public static final int[] colors = Palette.colors;
}
