package app.game;

/**
 * The image and both transition fields start at -1, and id starts at zero.
 */
public final class SlideRecord {
   public short id;
   public String text;
   public short imageId = -1;
   public short transLength = -1;
   public short transTime = -1;
}
