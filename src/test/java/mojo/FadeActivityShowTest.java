/*
 * Checks the hand-over order through FadeActivity: once the fade ends, the leaving screen gets
 * only onResume, and the next one gets onSuspend before onShow.
 */
package mojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FadeActivityShowTest {

    /** Records the order of its lifecycle calls. */
    static final class Screen extends Activity {
        final StringBuilder calls = new StringBuilder();

        @Override
        public void onSuspend() {
            calls.append("enter ");
        }

        @Override
        public void onShow() {
            calls.append("show ");
        }

        @Override
        public void onResume() {
            calls.append("leave ");
        }
    }

    @Test
    public void theNextScreenIsEnteredBeforeItIsShown() {
        new mojo.QuietApp();
        GameApp.platform = new FadeActivity();
        Screen from = new Screen();
        Screen to = new Screen();
        from.setSuspended(true);
        // Clears whatever setSuspended recorded, so only the hand-over's calls are compared.
        from.calls.setLength(0);
        FadeActivity fade = (FadeActivity) from.attachTo(to);
        int start = GameApp.sdkLevel;
        // Raising sdkLevel by 1000 for a single tick lets the fade finish; the old value is put
        // back afterwards.
        GameApp.sdkLevel = start + 1000;
        fade.onTick();
        GameApp.sdkLevel = start;
        assertEquals("leave ", from.calls.toString());
        assertEquals("enter show ", to.calls.toString());
    }
}
