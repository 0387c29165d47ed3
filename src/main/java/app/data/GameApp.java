/*
 * Holds process-wide UI settings as statics (fonts, sizes, spacing, colours) and keeps a pointer
 * to the most recently constructed instance. buildButton builds a Button with a box layout whose
 * icon and label children share one cached frame, and BaseScreen uses it for its text and icon
 * buttons.
 */
package app.data;

import app.config.StyleSheet;
import app.game.ProductCell;
import app.ui.BoxLayout;
import app.ui.Button;
import app.ui.Container2;
import app.ui.IconView;
import app.ui.LayoutParams;
import app.widget.TextMeasurer;
import mojo.EventListener;
import mojo.PoolNode;
import mojo.SpriteQuad;

public abstract class GameApp extends PoolNode {
  /**
   * BaseScreen.onEnter draws the focus highlight in this colour.
   */
  public static int accentColor = 3158064;
  public static int backgroundColor;
  public static int buttonHeight;
  public static TextMeasurer fontMenu, fontHeader;
  public static TextMeasurer fontSmall;
  public static TextMeasurer fontNormal;
  public static TextMeasurer fontLabel;
  public static TextMeasurer fontOverlay;
  public static TextMeasurer fontCaption, fontNote, fontHint, fontBody;
  public static TextMeasurer fontTitle;
  public static int layoutPercent;
  public static int cellWidth;
  public static int cellHeight;
  public static int colSpacing;
  public static int rowSpacing;
  public static int rowHeight;
  public static int iconSize;
  public static int buttonWidth;
  public static int padding;
  public static int margin;
  public static int gapX;
  public static int gapY;
  public static int textPadding;
  public static int spacing;
  public static int buttonStyle;
  public static int itemStyle;
  public static int iconOffset;
  public static int pageOffset;
  public static TextMeasurer fontButton;
  public static int fontIndex;
  /**
   * Each construction overwrites this field, so it holds the most recently constructed instance.
   */
  public static GameApp instance;
  /**
   * Set by BaseScreen.onSuspend; BaseScreen.renderFrame reads its hasMenu flag.
   */
  public BaseScreen screen;

  public GameApp() {
    instance = this;
  }

  public static SpriteQuad loadFont(int index) {
    SpriteQuad sq = SpriteQuad.getPooled(StyleSheet.cachedIndexes[index]);
    // The pooled quad's index is overwritten with the current fontIndex each time.
    sq.index = GameApp.fontIndex;
    return sq;
  }

  public abstract ProductCell createView(Container2 container, EventListener container1, int index);

  public static Button buildButton(String label, SpriteQuad texture, int alignment, int layoutMode) {
    Button button = new Button();
    button.layout = new BoxLayout(8, 1);
    // All four margins come from pageOffset.
    LayoutParams layoutParams = LayoutParams.of(layoutMode, 4);
    int offset = pageOffset;
    layoutParams.marginLeft = (offset);
    layoutParams.marginTop = (offset + 0);
    layoutParams.marginRight = (offset);
    layoutParams.marginBottom = (offset + 0);
    button.anchor = layoutParams;
    LayoutParams frame = BaseScreen.getCachedFrame(1, 4);

    // Layout mode 2 puts the label first and the icon second; any other mode reverses the order.
    // Both children use the cached frame (1, 4), and alignment becomes the label's frame index and
    // the icon's index.
    if (layoutMode == 2) {
      if (label != null) {
        BaseScreen.newLabelButton(alignment, label, GameApp.fontMenu, button, frame);
      }
      if (texture != null) {
        IconView iconView = new IconView();
        iconView.anchor = frame;
        iconView.icon = texture;
        iconView.index = (alignment);
        button.add(iconView);
      }
    } else {
      if (texture != null) {
        IconView iconView = new IconView();
        iconView.anchor = frame;
        iconView.icon = texture;
        iconView.index = (alignment);
        button.add(iconView);
      }
      if (label != null) {
        BaseScreen.newLabelButton(alignment, label, GameApp.fontMenu, button, frame);
      }
    }
    return button;
  }
}
