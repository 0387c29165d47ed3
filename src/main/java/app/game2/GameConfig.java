package app.game2;

/*
 * The text colour table of the match screen's info labels: the shared Palette.
 */
public final class GameConfig {
  public static final int[] textColors = Palette.colors;
}
