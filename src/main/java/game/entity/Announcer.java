package game.entity;

/**
 * The announcement on screen, if any. GameWorld2 keeps it up while the controls page opens.
 */
public final class Announcer {
    public static Announcer current;
    public final AnnouncerTimer timer = new AnnouncerTimer();
}
