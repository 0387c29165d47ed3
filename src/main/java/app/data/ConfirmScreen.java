/*
 * A two-button confirmation menu built on MenuScreen, where NO carries action 4 and closes the
 * screen, and YES carries action 3 and passes an input event to the running game app. Flag events
 * 11 and 12 map to these two actions, and any other flag event goes to the parent handler.
 */
package app.data;

import app.ui.Container2;

import mojo.Base;
import mojo.ByteReader;

public final class ConfirmScreen extends MenuScreen
{
    @Override
    public final void onFlagSet(int i, int evt)
    {
        int action;
        switch (evt)
        {
        case 11:
            action = 4;
            break;
        case 12:
            action = 3;
            break;
        default:
            super.onFlagSet(i, evt);
            return;
        }
        if (action == 3)
        {
            mojo.GameApp.current.onInput(GameApp.gapY, false);
            throw null;
        }
        else if (action == 4)
        {
            close();
        }
    }

    @Override
    public final void buildContent(Container2 content)
    {
        addTextButton(content, 4, Base.NLS("NO"), null, -1);
        addIconButton(content, 3, Base.NLS("YES"), null);
    }

    @Override
    public final void readFrom(ByteReader reader)
    {
        // Sets hasMenu before reading state, as the parent does, but does not store itself in the
        // static instance field.
        this.hasMenu = true;
        readState(reader);
    }

    @Override
    public final void onItemChosen(int evt)
    {
        switch (evt)
        {
        case 3:
            mojo.GameApp.current.onInput(GameApp.gapY, false);
            throw null;
        case 4:
            close();
        }
    }
}
