/*
 * Checks that main menu item 3 starts a fade to the MenuScreen that registered itself as
 * MenuScreen.instance when read from data, with the main menu set as its parent.
 */
package app.config;

import static org.junit.Assert.assertSame;

import app.data.MenuScreen;
import app.game2.GameScreen;
import mojo.Activity;
import mojo.ByteReader;
import mojo.FadeActivity;
import mojo.PoolNode;
import org.junit.Test;

public class MainMenuScreenTest {

    @Test
    public void aboutOpensTheScreenTheAboutPoolEntryRegistered() {
        // One flag bit, title "A", empty version and subtitle, no items.
        ByteReader reader = new ByteReader(new byte[] {0, 1, 'A', 0, 0, 0, 0, 0, 0}, 0, 9);
        reader.bits = new int[1];
        MenuScreen about = new MenuScreen();
        about.readFrom(reader);
        // readFrom itself stores the screen in the static instance that the menu later opens.
        assertSame(about, MenuScreen.instance);

        GameScreen screen = new GameScreen();
        GameScreen.instance = screen;
        new mojo.QuietApp();
        mojo.GameApp.platform = new FadeActivity();
        MainMenuScreen menu = new MainMenuScreen();
        screen.activity = menu;
        menu.onItemChosen(3);
        assertSame(about, mojo.GameApp.platform.target);
        assertSame(menu, about.parent);
    }
}
