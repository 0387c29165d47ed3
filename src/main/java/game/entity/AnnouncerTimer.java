package game.entity;

/**
 * Times of an announcement, in GameWorld2.gameTime ticks.
 */
public final class AnnouncerTimer {
    public int shownAt;
    public int hideAt;
}
