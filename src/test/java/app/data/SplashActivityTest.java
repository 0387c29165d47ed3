/*
 * Drives the splash's loading state one tick at a time against a loader that finishes on its third
 * step, and checks that a game already loaded reports done at once.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game2.GameScreen;
import mojo.Activity;
import mojo.PoolNode;
import org.junit.Test;

public class SplashActivityTest {

    /** Loader that reports done on its third step. */
    static final class Loader extends mojo.QuietApp {
        int steps;

        @Override
        public boolean onBackPressed() {
            // Counts every call; the first two return false and the third returns true.
            return ++steps >= 3;
        }
    }

    @Test
    public void theSplashRunsLoadStepsUntilTheLoaderIsDone() {
        Loader loader = new Loader();
        SplashActivity splash = new SplashActivity();
        splash.state = 5;
        splash.startTime = (int) System.currentTimeMillis();
        // In state 5 each tick runs one load step, so the state holds at 5 until the third step
        // reports done.
        splash.onTick();
        splash.onTick();
        assertEquals(5, splash.state);
        splash.onTick();
        assertEquals(3, loader.steps);
        assertEquals(6, splash.state);
    }

    @Test
    public void aLoadedGameReportsDoneWithoutRunningAStep() {
        GameScreen screen = new GameScreen();
        screen.loaded = true;
        screen.loadStep = 3;
        // loadStep stays at 3 afterwards, so no step ran.
        assertTrue(screen.onBackPressed());
        assertEquals(3, screen.loadStep);
    }
}
