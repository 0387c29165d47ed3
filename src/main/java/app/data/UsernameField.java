/*
 * An event-dispatching model for one editable text row. A tap on its row button dispatches event 1
 * with the current text. If the field is editable, the tap also opens an input dialog and listens
 * to it: a native TextInputDialog or an in-app PromocodeDialog, chosen by platform flags. When
 * that dialog reports event 0 with text different from committedText, the field dispatches event 2
 * with the new text.
 */
package app.data;

import app.ui.Button;
import app.ui.Label;

import mojo.Activity;
import mojo.Dialog;
import mojo.EventDispatcher;
import mojo.GameApp;
import mojo.Platform;
import mojo.TextInputDialog;

public final class UsernameField extends EventDispatcher {

    public Activity owner;
    public Button inputView;
    public Label textView;
    public String text;
    /**
     * Used as the dialog's initial text and as the baseline for detecting a change, so re-entering
     * the same text sends no event 2.
     */
    public String committedText;
    public String label;
    /**
     * Remembers the open dialog so that only its results are accepted.
     */
    public Dialog pending;
    public boolean editable;
    public int maxLength;
    public int mode;

    @Override
    public final void handleEvent(int type, Object source, Object value) {
        if (source instanceof Button) {
            dispatchEvent(1, text);
            if (editable) {
                GameApp.current.onResume();
                String title = label;
                String initial = committedText;
                Dialog dialog;
                // The native popup is used when flags 5 and 9 are both set, or when neither 4 nor
                // 10 is set. In every other case the in-app screen is shown.
                if ((Platform.isFlagSet(5) && Platform.isFlagSet(9))
                        || (!Platform.isFlagSet(4) && !Platform.isFlagSet(10))) {
                    int limit = maxLength;
                    TextInputDialog popup = new TextInputDialog();
                    popup.title = title;
                    popup.message = null;
                    popup.initialText = initial;
                    popup.maxLength = limit;
                    // The popup runs on the Android UI thread through the main activity.
                    Platform.mainActivity.runOnUiThread(popup);
                    dialog = popup;
                } else {
                    PromocodeDialog promo = new PromocodeDialog(maxLength, title, initial);
                    promo.parent = owner;
                    GameApp app = GameApp.current;
                    // This overwrites the owner assigned just above, so the screen's final parent
                    // is the activity current at the time of the tap.
                    promo.parent = app.activity;
                    app.setActivity(promo);
                    dialog = promo.resultSink;
                }
                pending = dialog;
                dialog.addListener(this);
            }
            return;
        }
        if (source == pending && type == 0) {
            String entered = (String) value;
            // Text equal to the committed value produces no event.
            if (Platform.objectsEqual(entered, committedText)) return;
            dispatchEvent(2, entered);
        }
    }
}
