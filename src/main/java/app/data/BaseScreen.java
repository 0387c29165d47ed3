/*
 * Base for screens that build a widget tree once and route input to it: onSuspend registers the
 * screen with GameApp.instance, creates the shared ViewportScaler on first use and builds
 * currentScreen through createDefaultScreen, which calls the subclass's buildMenu and then
 * buildContent. Pointer events go straight to currentScreen; key events first pass through
 * handleKey, which drives menu selection, the focus order held in screenStack and the left and
 * right buttons. showOverlay swaps in a wrapped-text Overlay, and goBack and restoreScreen leave
 * it. The static fields touchMode, sharedScreen and frameCache are shared by every screen.
 */
package app.data;

import com.android.billingclient.api.y_2;

import app.config.ScoreBadge;
import app.config.StyleSheet;
import app.config.ViewportScaler;
import app.game2.GameUtils;
import app.ui.Button;
import app.ui.Container;
import app.ui.Container2;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.Layouts;
import app.ui.Overlay;
import app.ui.TouchState;
import app.ui.Widget;
import util.MathUtil;
import app.widget.TextMeasurer;
import math.Matrix4;
import mojo.Activity;
import mojo.Assets;
import mojo.Clipping;
import mojo.EventListener;
import mojo.GlRenderer;
import mojo.Platform;
import mojo.Rect2;
import mojo.SpriteQuad;

public abstract class BaseScreen extends Activity {
  /**
   * Holds 36 slots (a 6 by 6 grid) filled lazily by getCachedFrame, so both of its arguments must
   * lie in 0..5.
   */
  public static final LayoutParams[] frameCache = new LayoutParams[36];
  /**
   * Empty fallback screen, created once in onSuspend, used whenever a screen has no tree of its
   * own or setCurrentScreen gets null.
   */
  public static Container2 sharedScreen;
  public static boolean touchMode;

  public Container2 currentScreen;
  public Overlay overlayScreen;
  /**
   * -1 means no handled key press is waiting for its release; otherwise it holds the code of the
   * last press that handleKey claimed.
   */
  public int lastKey = -1;
  public y_2 screenStack;
  /**
   * renderFrame reads this flag from GameApp.instance.screen to decide whether to apply the tint.
   */
  public boolean hasMenu;
  public Container menuPanel;
  /**
   * Set by showOverlay from mojo.GameApp.sdkLevel and compared against it in goBack.
   */
  public int pausedAt;

  public static Label newButton(int frameIndex, String text, TextMeasurer textMeasurer, Container menu, LayoutParams layout) {
    // The Label is new, so the font check always passes: the measurer is set, textBatch is dropped
    // and the label is marked stale so its text is measured again.
    Label item = new Label();
    if (item.font != textMeasurer) {
      item.font = textMeasurer;
      item.textBatch = null;
      item.stale = true;
    }
    item.setText(text);
    item.textureId = frameIndex;
    item.anchor = layout;
    menu.add(item);
    return item;
  }

  /**
   * Same as newButton, except that the anchor is set before the font and text.
   */
  public static Label newLabelButton(int frameIndex, String text, TextMeasurer textMeasurer, Container menu, LayoutParams layout) {
    Label item = new Label();
    item.anchor = layout;
    if (item.font != textMeasurer) {
      item.font = textMeasurer;
      item.textBatch = null;
      item.stale = true;
    }
    item.setText(text);
    item.textureId = frameIndex;
    menu.add(item);
    return item;
  }

  public static Label newCappedButton(int frameIndex, String text, TextMeasurer textMeasurer, Container menu, LayoutParams layout) {
    Label item = new Label();
    item.anchor = layout;
    if (item.font != textMeasurer) {
      item.font = textMeasurer;
      item.textBatch = null;
      item.stale = true;
    }
    item.setText(text);
    item.textureId = frameIndex;

    // Gives the label a cached width of Integer.MAX_VALUE, so its text is never capped by width;
    // this only happens when the label is not already localized.
    int textWidth = Integer.MAX_VALUE;
    if (!item.localized) {
      item.localized = (true);
      item.cachedWidth = (textWidth);
      item.stale = true;
    }
    menu.add(item);
    return item;
  }

  public static LayoutParams getCachedFrame(int height, int width) {
    // For example, (1, 4) maps to slot 10, which is the slot buildButton uses; every caller with
    // the same pair gets the same instance, so changing its fields affects them all.
    int index = height * 6 + width;
    LayoutParams[] cache = frameCache;
    LayoutParams value = cache[index];
    if (value == null) {
      value = LayoutParams.of(height, width);
      cache[index] = value;
    }
    return value;
  }

  public final void pushItem(Widget willRemove) {
    // screenStack is created on the first call, so handleKey, onEnter and selectFirstItem only
    // take their focus paths after at least one call here.
    if (screenStack == null)
      screenStack = new y_2(8, 4);
    screenStack.a(willRemove);
  }

  public final void layoutMenu(Container menu) {
    TextMeasurer measurer = GameApp.fontNormal;
    int lineHeight = measurer.lineHeight();
    // For example, with lineHeight 20 and a narrow layout, the cap is min(42, 128) = 42 and the
    // top offset is 30.
    int maxItemHeight = Math.min(lineHeight * 210 / 100, 128);
    int topOffset;
    if (StyleSheet.wideLayout) {
      maxItemHeight = Math.min(lineHeight * 300 / 100, 160);
      topOffset = 60;
    } else {
      topOffset = 30;
    }
    int size = menu.childCount;
    int y = 0;
    // Every child must be a ScoreBadge, as addListButton creates, because its offsetX (the
    // measured label width) is read here to find the widest label.
    for (int v3 = 0; v3 < size; v3++) {
      y = Math.max(((ScoreBadge) menu.children[v3]).offsetX, y);
    }

    // Continuing the example at a height of 480 with 5 items gives (480 - 30 - 40) / 5 = 82, which
    // the clamp lowers to 42. The menu must not be empty, because the height is divided by its
    // child count.
    int itemHeight = MathUtil.clamp((mojo.GameApp.height - topOffset - 40) / size, lineHeight, maxItemHeight);
    LayoutParams layoutParams = LayoutParams.of(2, 3);
    layoutParams.marginTop = (topOffset);
    layoutParams.marginRight = (0);
    layoutParams.marginLeft = (0);
    // The panel width is the widest label plus 130.
    layoutParams.width = (y + 60 + 70);
    layoutParams.widthMode = (0);
    layoutParams.height = (itemHeight * size);
    layoutParams.heightMode = (0);
    menu.anchor = layoutParams;
    menuPanel = menu;
    setSelectedIndex(0);
  }

  public abstract void buildMenu(Container2 container, Container menu);

  public void buildContent(Container2 container) {
  }

  @Override
  public final void configurationChanged() {
    boolean previous = touchMode;
    // touchMode is recomputed from platform flags 4 and 3, and focus moves to the first item only
    // when the flag turns on.
    touchMode = Platform.isFlagSet(4) || Platform.isFlagSet(3);
    if (touchMode && !previous)
      selectFirstItem();
  }

  public final Button addTextButton(Container2 container, int eventType, String label, SpriteQuad texture, int alignment) {
    Button button = GameApp.buildButton(label, texture, alignment, 1);
    button.eventType = (eventType);
    // Registering this screen as the listener sends the button's clicks to handleEvent, and from
    // there to onItemChosen with the eventType set just above.
    button.addListener(this);
    container.add(button);
    return button;
  }

  public final Button addListButton(Container wrapper, EventListener container, int index, String labelText) {

    ScoreBadge badge = new ScoreBadge();
    badge.eventType = index;
    badge.addListener(container);

    LayoutParams container2 = LayoutParams.DEFAULT;
    badge.anchor = container2;

    LayoutParams alignment = StyleSheet.defaultLayout;
    TextMeasurer textMeasurer = GameApp.fontNormal;
    int iconSize;
    iconSize = GameApp.buttonHeight;
    // GameApp.buttonHeight is passed as the label's frameIndex, so it ends up as the label's
    // textureId.
    Label label = newLabelButton(iconSize, labelText, textMeasurer, badge, alignment);

    label.alignment = (34);
    // layoutMenu later reads this width to size the panel.
    badge.offsetX = (GameApp.fontNormal.measureString(labelText));
    wrapper.add(badge);
    return badge;
  }

  public final void addIconButton(Container2 container, int eventType, String label, SpriteQuad texture) {
    // Layout mode 2 makes buildButton place the label before the icon.
    Button button = GameApp.buildButton(label, texture, -1, 2);
    button.eventType = (eventType);
    button.addListener(this);
    container.add(button);
  }

  @Override
  public void handleEvent(int eventType, Object source, Object data) {
    // Sources that are not Widgets are ignored.
    if (source instanceof Widget)
      onItemChosen(((Widget) source).eventType);
  }

  public void onItemChosen(int eventType) {
  }

  @Override
  public void onFlagSet(int flags, int key) {
    // When touchMode is off, the first key in 9..12 only switches it on and focuses the first
    // item; the key itself is used up and reaches no widget.
    if (!touchMode && key >= 9 && key <= 12) {
      touchMode = true;
      selectFirstItem();
      return;
    }

    if (handleKey(key, true))
      return;

    currentScreen.keyPressed(key);
  }

  @Override
  public final void onFlagCleared(int flags, int key) {
    if (handleKey(key, false))
      return;

    currentScreen.keyReleased(key);
    // When the screen has a parent, key 1 is passed to the base class as key 2.
    if (key == 1 && parent != null)
      key = 2;
    super.onFlagCleared(flags, key);
  }

  public void renderFrame() {
    ViewportScaler scaler = StyleSheet.themeState;
    // The tint is chosen from the screen currently registered on GameApp.instance, not from this
    // object.
    boolean dimmed = GameApp.instance.screen.hasMenu;
    int tint = 0;
    if (dimmed) {
      tint = scaler.tick;
      GlRenderer.setTintColor(GameUtils.worldMatrix);
    }

    GlRenderer.clearScreen(tint);
    scaler.source.setTransform(scaler.transform);
    if (dimmed)
      GlRenderer.markStateDirty();
  }

  @Override
  public void onEnter() {
    renderFrame();
    if (touchMode && screenStack != null) {
      Widget focused = currentScreen.focused;
      // When touchMode is on, a focused widget other than the screen itself, and accepted by
      // screenStack.e, gets an accent-coloured rectangle drawn over its bounds after the frame is
      // rendered.
      if (focused != null && (focused != currentScreen) && screenStack.e(focused)) {
        Rect2 bounds = focused.getBounds();
        Clipping.draw(GameApp.accentColor, bounds.left, bounds.top, bounds.width, bounds.height);
      }
    }
    currentScreen.onRemoved();
  }

  @Override
  public void onPointerMove(int x, int y) {
    currentScreen.onPointerDragged(x, y);
  }

  @Override
  public void onPointerDown(int x, int y) {
    currentScreen.onPointerPressed(x, y);
  }

  @Override
  public void onPointerUp(int x, int y) {
    currentScreen.onPointerReleased(x, y);
  }

  @Override
  public void onSuspend() {
    GameApp instance = GameApp.instance;
    // renderFrame depends on this registration, so onSuspend must run before frames are drawn.
    instance.screen = this;
    ViewportScaler scaler = StyleSheet.themeState;
    // The scaler is built once and shared by every screen through StyleSheet.themeState and
    // ViewportScaler.current.
    if (scaler == null) {
      scaler = new ViewportScaler();
      StyleSheet.themeState = scaler;
      ViewportScaler.current = scaler;
      int selector = MathUtil.hashIndex(3) + 1076;
      scaler.zoom = 1.0F;
      scaler.source = Assets.getImage(selector);
      // Packed ARGB colour of a zero level passed through the world colour matrix
      Matrix4 matrix = GameUtils.worldMatrix;
      float level = 0 / 255.0F;
      float red = matrix.m00 * level + matrix.m01 * level + matrix.m02 * level + matrix.m03 * level;
      float green = matrix.m10 * level + matrix.m11 * level + matrix.m12 * level + matrix.m13 * level;
      float blue = matrix.m20 * level + matrix.m21 * level + matrix.m22 * level + matrix.m23 * level;
      float alpha = matrix.m30 * level + matrix.m31 * level + matrix.m32 * level + matrix.m33 * level;
      // Each channel is scaled by 255 and rounded half up through floor(x + 0.5), then packed as
      // alpha << 24 | red << 16 | green << 8 | blue.
      int redByte = (int) Math.floor(red * 255.0F + 0.5F);
      int greenByte = (int) Math.floor(green * 255.0F + 0.5F);
      int blueByte = (int) Math.floor(blue * 255.0F + 0.5F);
      scaler.tick = (int) Math.floor(alpha * 255.0F + 0.5F) << 24 | redByte << 16 | greenByte << 8 | blueByte;
      scaler.applyTransform();
      scaler.updateZoom();
    }
    if (currentScreen == null) {
      createDefaultScreen();
      // If a subclass's createDefaultScreen leaves currentScreen null, the shared empty screen
      // takes its place, so later calls that go through currentScreen still have a target.
      if (currentScreen == null) {
        if (sharedScreen == null)
          sharedScreen = new Container2();
        currentScreen = sharedScreen;
      }
    }
    touchMode = Platform.isFlagSet(4) || Platform.isFlagSet(3);
    selectFirstItem();
  }

  @Override
  public void onTick() {
    currentScreen.onUpdate();
    // This relies on onSuspend having created themeState.
    StyleSheet.themeState.updateZoom();
  }

  @Override
  public void onViewportChanged(int width, int height) {
    // The width and height arguments are not used; the screen is resized from mojo.GameApp.width
    // and height. Both checks allow this to run before onSuspend.
    if (currentScreen != null)
      currentScreen.setBounds(0, 0, mojo.GameApp.width, mojo.GameApp.height);
    ViewportScaler scaler = StyleSheet.themeState;
    if (scaler != null)
      scaler.applyTransform();
  }

  final static int KEY_UP = 9, KEY_DOWN = 10, KEY_LEFT = 7, KEY_RIGHT = 8, KEY_FIRE = 13;

  // Keyboard navigation: menu selection first, then the focus ring, then the left/right buttons
  public final boolean handleKey(int keyCode, boolean pressed) {
    if (!touchMode)
      return false;
    // A key is acted on only when it is released and matches lastKey. A press is only claimed:
    // pressing and releasing KEY_DOWN first stores 10 in lastKey, then on release moves the
    // selection and resets lastKey to -1.
    boolean isDown = !pressed && this.lastKey == keyCode;

    boolean handled = false;
    if (menuPanel != null) {
      if (!isDown) {
        if (((1 << keyCode) & (1 << KEY_UP | 1 << KEY_DOWN | 1 << KEY_FIRE)) != 0)
          handled = true;
      } else {
        if (keyCode == KEY_UP) {
          int nextIndex = findFocusedIndex();
          int dir = -1;
          // With nothing focused the search starts at -2 and ends at once, so up does nothing;
          // down starts from index 0 instead.
          nextIndex += dir;
          int size = menuPanel.childCount;
          // Children that are not Buttons, or are invisible, are skipped. Running off either end
          // leaves the selection as it is, but the key still counts as handled.
          for (; nextIndex >= 0 && nextIndex < size; nextIndex += dir) {
            Widget child = menuPanel.children[nextIndex];
            if (child instanceof Button && child.visible)
              break;
          }
          if (nextIndex < 0 || nextIndex >= size)
            nextIndex = -1;
          if (nextIndex != -1) {
            playClick();
            setSelectedIndex(nextIndex);
          }
          handled = true;
        } else if (keyCode == KEY_DOWN) {
          int nextIndex = findFocusedIndex();
          int dir = 1;
          nextIndex += dir;
          int size = menuPanel.childCount;
          for (; nextIndex >= 0 && nextIndex < size; nextIndex += dir) {
            Widget child = menuPanel.children[nextIndex];
            if (child instanceof Button && child.visible)
              break;
          }
          if (nextIndex < 0 || nextIndex >= size)
            nextIndex = -1;
          if (nextIndex != -1) {
            playClick();
            setSelectedIndex(nextIndex);
          }
          handled = true;
        } else if (keyCode == KEY_FIRE) {
          int focusedIndex = findFocusedIndex();
          if (focusedIndex != -1) {
            Widget focusedButton = menuPanel.children[focusedIndex];
            handleEvent(focusedButton.eventType, focusedButton, null);
          }
          handled = true;
        }
      }
    }
    if (!handled)
      if (screenStack != null) {
        Widget focused = currentScreen.focused;

        // The focused widget gets the first chance at the key through testFlag, so currentScreen
        // must have a focused widget whenever screenStack exists.
        if (!focused.testFlag(keyCode)) {
          int dir = 0;
          if (keyCode == KEY_UP)
            dir = -1;
          else if (keyCode == KEY_DOWN)
            dir = 1;
          if (dir != 0) {
            if (isDown) {
              int index = screenStack.h(focused);
              // When h returns -1 the index starts at 0.
              if (index == -1)
                index = 0;
              else
                index += dir;
              y_2 list = screenStack;
              int size = list.a;
              // The modulo wraps the index: with a count (list.a) of 4, index -1 becomes 3 and
              // index 4 becomes 0.
              currentScreen.setFocus((Widget) list.g((index + size) % size));
              playClick();
            }
            handled = true;
          }
        }
      }
    // The keyCode < 32 guard keeps the shift in range, because Java masks an int shift count to 5
    // bits and key 39 would otherwise test the same bit as KEY_LEFT.
    if (!handled && keyCode < 32 && (((1 << keyCode) & (1 << KEY_LEFT | 1 << KEY_RIGHT)) != 0)) {
      Button newFocus = findButtonBeside(keyCode == KEY_LEFT);
      if (newFocus != null) {
        // A press claims the button beside it; only the matching release dispatches that button's
        // event.
        if (isDown)
          newFocus.dispatchEvent(newFocus.eventType, null);
        handled = true;
      }
    }
    if (!handled)
      return false;
    // A handled press stores its key so that the matching release is recognised; a handled release
    // clears it.
    this.lastKey = isDown ? -1 : keyCode;
    return true;
  }

  public final Button findButtonBeside(boolean left) {
    // Only direct children of currentScreen with flag bit 1 set are checked. The first one on the
    // requested side of the horizontal centre, with its top greater than half the screen height,
    // is returned.
    int centerX = mojo.GameApp.width / 2;
    int centerY = mojo.GameApp.height / 2;
    Container2 screen = currentScreen;
    int size = screen.childCount;
    for (int i = 0; i < size; i++) {
      Widget child = screen.children[i];
      if (child instanceof Button) {
        Button button = (Button) child;
        if ((button.flags & 1) != 0) {
          Rect2 bounds = button.getBounds();
          boolean isLeft = bounds.left < centerX;
          if (left == isLeft && bounds.top > centerY)
            return button;
        }
      }
    }
    return null;
  }

  /**
   * menuPanel must be non-null; handleKey only calls this after checking it. The method returns -1
   * when no Button child is focused.
   */
  public final int findFocusedIndex() {
    Container container = menuPanel;
    int size = container.childCount;
    for (int i = 0; i < size; i++) {
      Widget child = container.children[i];
      if (child instanceof Button && ((Button) child).focused)
        return i;
    }
    return -1;
  }

  public final void selectFirstItem() {
    if (screenStack != null) {
      // Focuses whatever screenStack.g(0) returns.
      Widget first = (Widget) screenStack.g(0);
      currentScreen.setFocus(first);
    }
  }

  public final void setSelectedIndex(int index) {
    Container container = menuPanel;
    if (container == null)
      return;
    int size = container.childCount;
    // An index of -1, or any index outside the children, deselects every Button.
    for (int i = 0; i < size; i++) {
      Widget child = menuPanel.children[i];
      if (child instanceof Button)
        ((Button) child).setSelected(i == index);
    }
  }

  public final void setCurrentScreen(Container2 screen) {
    if (screen == null)
      screen = sharedScreen;
    this.currentScreen = screen;
  }

  public final void close() {
    // Calls the base goBack directly, so the overlay wait in this class's goBack does not apply.
    super.goBack();
  }

  public static void playClick() {
    mojo.GameApp.current.onResume();
  }

  public final void restoreScreen() {
    Container2 currentScreen = this.currentScreen;
    Overlay overlay = overlayScreen;
    if (currentScreen == overlay) {
      // Only acts while the overlay is showing, and returns to the screen that was current when it
      // opened.
      setCurrentScreen(overlay.target);
    }
  }

  public void createDefaultScreen() {
    Container2 screen = new Container2();
    screen.touchState = new TouchState();
    screen.setBounds(0, 0, mojo.GameApp.width, mojo.GameApp.height);
    Container container = new Container();
    container.layout = Layouts.DEFAULT;
    container.anchor = LayoutParams.DEFAULT;

    // The subclass fills the menu container before it is added, and buildContent runs after that.
    // layoutChildren is called once, after both have added their widgets.
    buildMenu(screen, container);
    screen.add(container);

    buildContent(screen);
    screen.layoutChildren();
    setCurrentScreen(screen);
  }

  // A blocking overlay ignores going back until 10800 ticks have passed
  public final void showOverlay(String card, boolean blocking) {
    Overlay overlay = overlayScreen;
    if (overlay == null) {
      overlay = new Overlay(GameApp.fontOverlay);
      overlayScreen = overlay;
    }
    // The target is only recorded when the overlay is not already showing, so showing it again
    // keeps the original screen instead of pointing the overlay at itself.
    if (currentScreen != overlay)
      overlay.target = currentScreen;
    // The text is wrapped again only when it changes, to 80% of the screen width (640 on an
    // 800-wide screen). The renderer is created once and reused.
    if (!Platform.objectsEqual(overlay.wrappedText, card)) {
      int containerW = mojo.GameApp.width * 80 / 100;
      TextMeasurer measurer = overlay.measurer;
      String string = measurer.wrapText(containerW, card);
      overlay.wrappedText = string;
      if (overlay.renderer == null) {
        overlay.renderer = measurer.createRenderer();
      }
      overlay.renderer.setText(16, overlay.wrappedText);
    }
    pausedAt = mojo.GameApp.sdkLevel;
    // The listener is removed first so that showing the overlay repeatedly never registers this
    // screen twice.
    overlay.removeListener(this);
    if (!blocking) {
      // Moving pausedAt back by 10800 makes goBack's check pass at once, so a non-blocking overlay
      // can be left immediately, and its events reach this screen.
      pausedAt -= 10800;
      overlay.addListener(this);
    }
    setCurrentScreen(overlay);
  }

  @Override
  public void goBack() {
    // While the overlay is current, going back waits until mojo.GameApp.sdkLevel reaches pausedAt
    // + 10800.
    if (currentScreen != overlayScreen || mojo.GameApp.sdkLevel >= pausedAt + 10800)
      super.goBack();
  }

  // Replaces the base behaviour with nothing
  @Override
  public void onHide() {
  }

  /**
   * The four values land in marginTop, marginLeft, marginBottom and marginRight, in that order, with both
   * modes set to 5.
   */
  public static void setPanelBounds(Container container, int t, int l, int w, int h) {
    // A new LayoutParams is created on every call, so unlike getCachedFrame the result is never
    // shared.
    LayoutParams layoutParams = new LayoutParams();
    layoutParams.horizontalMode = 5;
    layoutParams.verticalMode = 5;
    layoutParams.marginTop = t;
    layoutParams.marginLeft = l;
    layoutParams.marginBottom = w;
    layoutParams.marginRight = h;
    container.anchor = layoutParams;
  }
}
