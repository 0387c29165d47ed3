package app.game2;

/*
 * The ARGB colours that inline style codes in text select, by code: 0 plain white, then gold,
 * green, red and blue for highlights. TextLabel.styleIndices points at this table.
 */
public final class Palette {
  public static final int[] colors = {0xFFFFFFFF, 0xFFFFD040, 0xFF80FF80, 0xFFFF6060, 0xFF60C0FF};
}
