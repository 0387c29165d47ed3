package game.util;

/**
 * The application state object that GameUtil.state holds. The level code reads it before
 * converting curve lengths from frames to ticks.
 */
public final class AppState {
}
