package app.game2;

/*
 * The default text colour table of menu and story labels: the shared Palette.
 */
public final class IntTable {
  public static final int[] defaultIndices = Palette.colors;
}
