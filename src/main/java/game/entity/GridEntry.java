package game.entity;

/**
 * One object's entry in one grid cell; entries of a bucket are chained through next.
 */
public final class GridEntry {
  public int cellX;
  public int cellY;
  public int cellZ;
  public GameObject item;
  public GridEntry next;
}
