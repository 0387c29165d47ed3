/*
 * A modal text-entry screen that shows an optional title, one text field that can be prefilled,
 * and CANCEL and OK buttons. It reports the outcome through its own resultSink Dialog rather than
 * returning a value. OK, or an event from the field itself, dispatches event 0 with the entered
 * text. CANCEL or going back dispatches event 1 with null, and after either the screen leaves.
 * While shown, onSuspend pauses the platform and focuses the field; onResume unpauses it.
 */
package app.data;

import app.game.TextEditBuffer;

import app.ui.BoxLayout;
import app.ui.Container;
import app.ui.Container2;
import app.ui.LayoutParams;
import app.ui.TextField;

import mojo.Base;
import mojo.Dialog;
import mojo.EventDispatcher;
import mojo.GameApp;
import mojo.Platform;

public final class PromocodeDialog extends BaseScreen {

    public final String title;
    public final String subtitle;
    public final String initialText;
    public TextField input;
    /**
     * Listeners such as UsernameField subscribe here. Event 0 carries the entered text and event 1
     * means the entry was cancelled.
     */
    public final Dialog resultSink;

    public PromocodeDialog(int maxLength, String title, String initialText) {
        this.title = title;
        subtitle = null;
        this.initialText = initialText;
        hasMenu = true;
        resultSink = new Dialog();
    }

    @Override
    public final int mapKeyCode(int keyCode) {
        // Only the low 8 bits are matched: codes 96 to 100 become 2, 9, 10, 11 and 12, and any
        // other code passes through unchanged with its high bits. For example, 0x161 matches 97
        // and becomes 9.
        switch (keyCode & 255) {
            case 96:
                return 2;
            case 97:
                return 9;
            case 98:
                return 10;
            case 99:
                return 11;
            case 100:
                return 12;
            default:
                return keyCode;
        }
    }

    @Override
    public final void onSuspend() {
        super.onSuspend();
        Platform.paused = true;
        // input is created in buildMenu, so this focus call relies on the menu having been built
        // before the screen is suspended.
        currentScreen.setFocus(input);
    }

    @Override
    public final void buildContent(Container2 menu) {
        addTextButton(menu, 2, Base.NLS("CANCEL"), null, -1);
        addIconButton(menu, 1, Base.NLS("OK"), null);
    }

    @Override
    public final void buildMenu(Container2 menu, Container panel) {
        // The inset is 15 percent of the screen width, for example 192 on a screen 1280 wide.
        int size = GameApp.width * 15 / 100;
        setPanelBounds(panel, 80, size, 80, size);
        panel.layout = new BoxLayout(32, 2);

        if (title != null) {
            newLabelButton(0, title, null, panel, LayoutParams.FILL_WIDTH);
        }
        if (subtitle != null) {
            newLabelButton(0, subtitle, null, panel, LayoutParams.FILL_WIDTH);
        }

        LayoutParams params = new LayoutParams();
        params.horizontalMode = 5;
        TextField field = new TextField();
        input = field;
        // Drops any font and its cached text batch, and marks the field dirty so it is redrawn
        // without them.
        if (field.font != null) {
            field.font = null;
            field.textBatch = null;
            field.dirty = true;
        }
        field.cursorColor = 0;
        field.anchor = params;
        field.addListener(this);

        // Writes the preset text straight into the edit buffer and resets both gap markers to -1.
        // Setting length and cursor to the array length puts the caret after the last character,
        // for example 5 for "ABCDE".
        if (initialText != null) {
            TextField textField = input;
            TextEditBuffer buffer = textField.buffer;
            char[] chars = initialText.toCharArray();
            buffer.chars = chars;
            buffer.gapStart = -1;
            buffer.gapEnd = -1;
            // caret goes to the end of the preset text
            textField.length = textField.cursor = chars.length;
            textField.dirty = true;
        }

        panel.add(input);
    }

    @Override
    public final void handleEvent(int type, Object source, Object value) {
        // An event from the text field itself confirms the entry, the same as pressing OK.
        if (source == input) {
            playClick();
            resultSink.dispatchEvent(0, input.getText());
            super.goBack();
            return;
        }
        super.handleEvent(type, source, value);
    }

    @Override
    public final void onItemChosen(int item) {
        EventDispatcher sink = resultSink;
        // Item 1 is OK and item 2 is CANCEL. Any other item returns without leaving the screen.
        switch (item) {
            case 1:
                playClick();
                sink.dispatchEvent(0, input.getText());
                break;
            case 2:
                playClick();
                sink.dispatchEvent(1, null);
                break;
            default:
                return;
        }
        // Calls the superclass goBack, not this class's override, so leaving after OK sends no
        // extra cancel event.
        super.goBack();
    }

    @Override
    public final void goBack() {
        // Going back by any other route reports a cancel, so listeners always get either event 0
        // or event 1.
        resultSink.dispatchEvent(1, null);
        super.goBack();
    }

    @Override
    public final void onResume() {
        Platform.paused = false;
        super.onResume();
    }
}
