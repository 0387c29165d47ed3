/*
 * Builds a profile menu screen with one editable username row, and routes the events that reach
 * it. buildMenu creates a UsernameField, makes this screen its owner and listener, and builds the
 * visible row inside a scrolling list: a button holding a caption label and a text label. Edits
 * come back through handleEvent from that field. Events with no source map result codes to overlay
 * messages. Events from other widgets go to onItemChosen, where item 1 returns to the previous
 * screen.
 */
package app.data;

import app.ui.BoxLayout;
import app.ui.Button;
import app.ui.Container;
import app.ui.Container2;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.ScrollPane;
import app.ui.Widget;

import mojo.Activity;
import mojo.Base;
import mojo.FadeActivity;
import mojo.GameApp;
import mojo.Platform;

import net.brinevio.flt.MainActivity;

public final class ProfileScreen extends BaseScreen {

    /**
     * Shared instance, created when the class is initialised.
     */
    public static final ProfileScreen INSTANCE = new ProfileScreen();
    /**
     * Replaced on every buildMenu call, so it always refers to the field of the most recent build.
     */
    public UsernameField usernameField;

    public ProfileScreen() {
        hasMenu = true;
    }

    @Override
    public final void onSuspend() {
        super.onSuspend();
        restoreScreen();
        throw null;
    }

    @Override
    public final void buildContent(Container2 menu) {
        app.data.GameApp.instance.createView(menu, this, 1);
    }

    @Override
    public final void buildMenu(Container2 menu, Container panel) {
        // Multiplying by 0 makes size 0 for any screen width, so both size arguments are zero.
        int size = GameApp.width * 0 / 100;
        setPanelBounds(panel, 0, size, 0, size);

        usernameField = new UsernameField();
        usernameField.mode = 1;
        usernameField.editable = true;
        usernameField.label = Base.NLS("Username");
        UsernameField field = usernameField;
        // The field starts with the placeholder "-". On a freshly created field textView is still
        // null, so only the text changes here; the label that shows it is created further down.
        if (!Platform.objectsEqual("-", field.text)) {
            field.text = "-";
            Label textView = field.textView;
            if (textView != null) {
                textView.setText("-");
                field.textView.invalidate();
            }
        }
        // Passed on as the length limit of whatever input dialog the field opens.
        usernameField.maxLength = 20;
        usernameField.addListener(this);

        ScrollPane list = new ScrollPane();
        list.layout = new BoxLayout(8, 2);
        panel.add(list);

        LayoutParams titleParams = new LayoutParams();
        titleParams.verticalMode = 3;
        titleParams.horizontalMode = 1;
        titleParams.marginBottom = 8;
        newLabelButton(0, Base.NLS("PROFILE"), app.data.GameApp.fontMenu, list, titleParams);

        UsernameField f = usernameField;
        LayoutParams labelParams = getCachedFrame(1, 3);
        // The owner is stored on the field before the row exists, because UsernameField hands it
        // to an in-app input screen as its parent.
        f.owner = this;
        LayoutParams buttonParams = getCachedFrame(5, 3);
        BoxLayout rowLayout = new BoxLayout(0, 2);
        Button button = new Button();
        button.layout = rowLayout;
        button.anchor = buttonParams;
        // The field, not this screen, listens to the row button, so a tap reaches
        // UsernameField.handleEvent and can open an input dialog.
        button.addListener(f);
        // Normalised to an empty string so the value label is never created from null.
        if (f.text == null) f.text = "";
        newLabelButton(0, f.label, null, button, labelParams);
        // Keeping the second label lets later text changes update the row in place, as done above
        // with setText and invalidate.
        f.textView = newLabelButton(0, f.text, null, button, labelParams);
        list.add(button);
        f.inputView = button;

        pushItem(usernameField.inputView);
    }

    @Override
    public final void handleEvent(int type, Object source, Object value) {
        if (source == overlayScreen) {
            restoreScreen();
            throw null;
        }
        // Events with no source carry result codes. 1 reports a connection failure, 9 a rejected
        // promocode, and 10 an accepted one, with value appended on a new line. Codes not listed
        // fall through to the return and are ignored.
        if (source == null) {
            switch (type) {
                case 1:
                    showOverlay(Base.NLS("Connection Failed"), false);
                    return;
                case 2:
                    restoreScreen();
                    throw null;
                case 9:
                    showOverlay(Base.NLS("Cannot Redeem Promocode"), false);
                    return;
                case 10:
                    showOverlay(Base.NLS("Promocode Accepted") + "\n" + value, false);
                    return;
                case 11:
                    throw null;
                case 12:
                    throw null;
            }
            return;
        }
        // The field's mode selects the handling; this screen builds its field in mode 1.
        if (source instanceof UsernameField) {
            int mode = ((UsernameField) source).mode;
            switch (mode) {
                case 1: {
                    if (type != 1) throw null;
                    UsernameField edited = usernameField;
                    MainActivity activity = Platform.mainActivity;
                    // Stores the string form of the value, giving "null" for a null value.
                    // UsernameField later uses this as the initial text of its input dialog and
                    // compares new entries against it.
                    edited.committedText = value == null ? "null" : value.toString();
                    return;
                }
                case 3: {
                    if (type == 1) throw null;
                    String name = (String) value;
                    Activity current = GameApp.current.activity;
                    FadeActivity fade = GameApp.platform;
                    // while a fade is running, the activity it leads to counts as current
                    if ((current == fade ? fade.target : current) == this) {
                        throw null;
                    }
                    return;
                }
            }
            return;
        }
        // Any other widget is treated as a menu item identified by its eventType.
        if (source instanceof Widget) {
            onItemChosen(((Widget) source).eventType);
        }
    }

    @Override
    public final void onItemChosen(int item) {
        // Only the low 8 bits are compared, so for example 0x101 also counts as item 1.
        switch (item & 255) {
            case 1:
                goBack();
                return;
        }
    }

    @Override
    public final void onResume() {
        throw null;
    }
}
