package app.game;

/**
 * The speaker ids and the sound id start at -1, and code starts at zero.
 */
public final class SlideRecord {
   public short code;
   public String text;
   public short firstId = -1;
   public short secondId = -1;
   public short thirdId = -1;
}
