/*
 * Modal dialog that lists its option strings as labels above confirm and decline buttons, and
 * reports the choice as dispatchEvent(1) for confirm or dispatchEvent(0) for decline. Key presses,
 * button clicks and goBack all end in one of those two events. Because mode is fixed at 2,
 * buildContent adds a NO button with event 2 and a YES button with event 1.
 */
package app.data;

import android.text.TextUtils;
import app.ui.BoxLayout;
import app.ui.Container;
import app.ui.Container2;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.Widget;
import app.widget.TextMeasurer;
import mojo.Base;

public final class OptionDialog extends BaseScreen {

  public final String[] options;
  public final int mode = 2, optionCount;


  public OptionDialog(String[] textures) {
    options = textures;
    optionCount = textures.length;
    // Setting hasMenu makes BaseScreen.renderFrame apply the tint while this dialog is registered.
    hasMenu = true;
  }


  @Override
  public final void onFlagSet(int buttons, int key) {
    // The fire key confirms, whatever the mode. In mode 2, key 12 confirms and key 11 declines;
    // any other key goes on to the base handling.
    if (key == KEY_FIRE) {
      playClick();
      dispatchEvent(1, null);
      return;
    }

    int mode = this.mode;
    if (mode == 3) {
      if (key == 12) {
        playClick();
        dispatchEvent(1, null);
        return;
      }
      if (key == 11) {
        BaseScreen.playClick();
        dispatchEvent(0, null);
        return;
      }
    } else if (mode == 2) {
      if (key == 12) {
        playClick();
        dispatchEvent(1, null);
        return;
      }
      if (key == 11) {
        playClick();
        dispatchEvent(0, null);
        return;
      }
    }
    super.onFlagSet(buttons, key);
  }

  @Override
  public final void buildContent(Container2 container) {
    String confirmKey = "OK";
    int mode = this.mode;
    if (mode != 1) {
      if (mode == 3) {
        addTextButton(container, 2, Base.NLS("CANCEL"), null, -1);
      } else {
        addTextButton(container, 2, Base.NLS("NO"), null, -1);
        confirmKey = "YES";
      }
    }
    addIconButton(container, 1, Base.NLS(confirmKey), null);
  }

  @Override
  public final void buildMenu(Container2 container, Container content) {
    // With a width of 800 and a layoutPercent of 10, the inset is 80 on each side; rowHeight
    // becomes the bottom margin.
    int inset = mojo.GameApp.width * GameApp.layoutPercent / 100;
    setPanelBounds(content, 0, inset, GameApp.rowHeight, inset);
    // The vertical mode that setPanelBounds set to 5 is reset to 0 here.
    content.anchor.verticalMode = 0;
    content.layout = new BoxLayout(8, 2);
    // One LayoutParams instance is shared by every option label.
    LayoutParams params = new LayoutParams();
    params.horizontalMode = 5;
    params.marginTop = 8;
    params.marginBottom = 8;
    TextMeasurer fontLabel = GameApp.fontLabel;
    for (int i = 0, index = 0; i < optionCount; i++, index++) {
      String texture = options[index];
      // Empty options get no label.
      if (!TextUtils.isEmpty(texture)) {
        Label button = BaseScreen.newCappedButton(GameApp.buttonStyle, texture, fontLabel, content, params);
        button.alignment = (16);
      }
    }
  }

  @Override
  public final void handleEvent(int eventType, Object source, Object data) {
    // The source must be a Widget, because it is cast without a check. Event 2 from the NO button
    // declines, event 1 confirms, and other values are ignored.
    int nextIndex = ((Widget) source).eventType;
    if (nextIndex == 2) {
      BaseScreen.playClick();
      dispatchEvent(0, null);
      return;
    }
    if (nextIndex == 1) {
      BaseScreen.playClick();
      dispatchEvent(1, null);
    }
  }

  @Override
  public final void goBack() {
    // Going back always counts as declining; the base overlay wait does not apply.
    BaseScreen.playClick();
    dispatchEvent(0, null);
  }
}
