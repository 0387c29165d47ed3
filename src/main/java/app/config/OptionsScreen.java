/*
 * Builds and runs the options menu. buildMenu fills the content panel with rows: sound and music
 * sliders with jump buttons, optional touch-sensitivity and difficulty rows, an optional sign-in
 * selector, an optional restore checkbox, a toggle row and a footer checkbox. Each widget reports
 * to handleEvent, which dispatches on the widget's eventType. Answers from PromptScene dialogs
 * take a separate branch that may reset progress or set bit 24 of the player-state word. onSuspend
 * refreshes the toggle row from that bit and detaches or re-attaches the last two rows depending
 * on inGame. goBack writes the slider values back to GameScreen.
 */
package app.config;

import app.data.BaseScreen;
import app.data.GameApp;
import app.data.ProfileScreen;
import app.data.StringTable;
import app.game.GameActivity;
import app.game.GameActivity2;
import app.game2.GameScreen;
import app.game2.Palette;
import app.game2.ScreenEffect;
import app.games.signin.GamesSignInManager;
import app.ui.BoxLayout;
import app.ui.Button;
import app.ui.CheckBox;
import app.ui.Container;
import app.ui.Container2;
import app.ui.GridLayout;
import app.ui.Label;
import app.ui.LayoutParams;
import app.ui.OptionSelector;
import app.ui.Button;
import app.ui.Slider;
import app.ui.Widget;
import util.MathUtil;
import app.widget.TextMeasurer;
import game.entity.NodeGraph;

import mojo.Activity;
import mojo.Base;
import mojo.Platform;
import mojo.Sprite;
import mojo.SpriteQuad;
import mojo.audio.SoundManager;

public final class OptionsScreen extends BaseScreen {
   /**
    * Created eagerly. MainMenuScreen configures and opens this one object rather than a new
    * screen.
    */
   public static final OptionsScreen INSTANCE = new OptionsScreen();
   /**
    * Created in createDefaultScreen and attached by the footer checkbox (event 12). A TRUE answer
    * resets progress and returns to the main menu.
    */
   public PromptScene cancelButton;
   /**
    * Created lazily in case 13 and shown when bit 24 is clear. A TRUE answer sets the bit.
    */
   public PromptScene exitButton;
   /**
    * Created lazily in case 13 and shown when bit 24 is set. A TRUE answer resets progress like
    * cancelButton.
    */
   public PromptScene confirmButton;
   /**
    * Label on the toggle row (event 13). Its text starts empty and is filled in by onSuspend, and
    * its parent is the row that onSuspend moves.
    */
   public Label toggleItem;
   /**
    * Starts from GameScreen.musicVolume and sends event 4, which sets the music volume. goBack
    * stores it back into musicVolume.
    */
   public Slider soundSlider;
   /**
    * Starts from GameScreen.effectVolume and sends event 3, which sets the effect volume. goBack
    * stores it back into effectVolume.
    */
   public Slider musicSlider;
   public Button footerPanel;
   /**
    * Set by callers before opening. When true, onSuspend hides the toggle and footer rows.
    */
   public boolean inGame;
   /**
    * Kept from buildMenu so onSuspend can re-append the rows it removed.
    */
   public Container contentPanel;

   /**
    * The same GridLayout and LayoutParams objects are passed for every row, so all rows share one
    * layout and one anchor.
    */
   public static Button createPanel(Container container, GridLayout gridLayout, LayoutParams layoutParams) {
      Button panel = new Button();
      panel.layout = gridLayout;
      panel.anchor = layoutParams;
      container.add(panel);
      return panel;
   }

   @Override
   public final void onSuspend() {
      super.onSuspend();
      this.restoreScreen();
      // Captured before the branch because both branches act on the toggle row.
      Widget container = this.toggleItem.parent;
      if (this.inGame) {
         container.removeFromParent();
         this.footerPanel.removeFromParent();
      } else {
         NodeGraph nodeGraph = GameActivity.instance.playerState;
         // Shows string 79 when bit 24 of the player word is set, else 69. These are the same ids
         // createButton uses for its yes and no texts. For example, a word of 16777219 shows 79.
         String text = StringTable.getString(
            (nodeGraph.bits.get(nodeGraph.keyIndex) & 16777216) == 16777216 ? 79 : 69, 0
         );
         // Text is set and the row re-measured only on a change, which avoids a layout pass on
         // every suspend.
         if (!Platform.objectsEqual(text, this.toggleItem.text)) {
            this.toggleItem.setText(text);
            this.toggleItem.parent.onBoundsChanged();
         }

         // These two rows are the last ones buildMenu adds, so appending the toggle row before the
         // footer restores their order after an in-game visit.
         if (!container.isAttached()) {
            this.contentPanel.add(container);
         }

         if (!this.footerPanel.isAttached()) {
            this.contentPanel.add(this.footerPanel);
         }
      }
   }

   @Override
   public final void buildContent(Container2 container) {
      // Event type 1 is the one handleEvent maps to goBack.
      GameApp.instance.createView(container, this, 1);
   }

   @Override
   public final void buildMenu(Container2 container, Container container2) {
      this.contentPanel = container2;
      BaseScreen.setPanelBounds(container2, 40, 0, 0, 0);
      container2.layout = new BoxLayout(0, 2);
      // The music volume seeds soundLevel and the effect volume seeds musicLevel. goBack writes
      // them back the same way round, so the values do not swap.
      int soundLevel = GameScreen.musicVolume;
      int musicLevel = GameScreen.effectVolume;
      int buttonHeight = GameApp.buttonHeight;
      TextMeasurer textMeasurer = GameApp.fontCaption;
      // quad is the slider thumb and quad2 the track for every slider. quad5 and quad6 serve as
      // checkbox images.
      SpriteQuad quad = SpriteQuad.getPooled(73);
      SpriteQuad quad2 = SpriteQuad.getPooled(72);
      Sprite quad3 = SpriteQuad.getPooled(71);
      Sprite quad4 = SpriteQuad.getPooled(70);
      SpriteQuad quad5 = SpriteQuad.getPooled(68);
      SpriteQuad quad6 = SpriteQuad.getPooled(69);
      quad.index = buttonHeight;
      quad3.index = -67908;
      quad4.index = -67908;
      quad5.index = -67908;
      quad6.index = -67908;
      // Rows are widened from 1200 to 1400 when the language code occurs within "ru,uk".
      boolean panelResult = "ru,uk".indexOf(MathUtil.language) != -1;
      // Shared by every slider row, as rowParams is.
      BoxLayout rowLayout = new BoxLayout(0, 2);
      LayoutParams rowParams = new LayoutParams();
      rowParams.marginTop = 16;
      rowParams.marginBottom = 16;
      rowParams.width = 1200;
      rowParams.widthMode = 0;
      LayoutParams labelParams = new LayoutParams();
      labelParams.marginTop = 0;
      labelParams.marginBottom = 0;
      GridLayout gridLayout2 = new GridLayout(16, 1);
      LayoutParams layoutParams = new LayoutParams();
      layoutParams.width = panelResult ? 1400 : 1200;
      layoutParams.widthMode = 0;
      layoutParams.marginLeft = 150;
      layoutParams.marginRight = 150;
      layoutParams.minWidth = 30;
      layoutParams.minHeight = 30;
      layoutParams.marginTop = 0;
      layoutParams.marginBottom = 0;
      LayoutParams layoutParams2 = new LayoutParams();
      layoutParams2.marginRight = 8;
      // In grid rows, the label takes layoutParams2 with span 1 and the control takes
      // layoutParams3 with span 2.
      layoutParams2.span = 1;
      LayoutParams layoutParams3 = new LayoutParams();
      layoutParams3.span = 2;
      Container container3 = new Container();
      container3.layout = rowLayout;
      container3.anchor = rowParams;
      container2.add(container3);
      BaseScreen.newLabelButton(buttonHeight, StringTable.getString(68, 0), textMeasurer, container3, labelParams);
      this.soundSlider = this.createSlider(container3, 4, soundLevel, quad2, quad, 7, 8);
      // The row is enabled and records its slider as child, and the slider itself is pushed as the
      // row's item.
      container3.setEnabled(true);
      container3.child = this.soundSlider;
      this.pushItem(this.soundSlider);
      container3 = new Container();
      container3.layout = rowLayout;
      container3.anchor = rowParams;
      container2.add(container3);
      BaseScreen.newLabelButton(buttonHeight, StringTable.getString(77, 0), textMeasurer, container3, labelParams);
      this.musicSlider = this.createSlider(container3, 3, musicLevel, quad2, quad, 5, 6);
      container3.setEnabled(true);
      container3.child = this.musicSlider;
      this.pushItem(this.musicSlider);
      // Touch sensitivity and difficulty are built only when platform flag 5 is set. This slider
      // moves in steps of 30 rather than the 16 used by createSlider.
      if (Platform.isFlagSet(5)) {
         int sensitivity = GameScreen.touchSensitivity;
         Container touchRow = new Container();
         touchRow.layout = rowLayout;
         touchRow.anchor = rowParams;
         container2.add(touchRow);
         BaseScreen.newLabelButton(buttonHeight, Base.NLS("TOUCH SENSITIVITY"), textMeasurer, touchRow, labelParams);
         Slider touchSlider = new Slider();
         touchSlider.eventType = 16;
         touchSlider.minValue = 0;
         touchSlider.step = 30;
         touchSlider.thumbWidth = 37;
         touchSlider.maxValue = 100;
         touchSlider.setValue(sensitivity);
         touchSlider.trackImage = quad2;
         touchSlider.thumbImage = quad;
         touchSlider.addListener(this);
         touchRow.add(touchSlider);
         touchRow.setEnabled(true);
         touchRow.child = touchSlider;
         this.pushItem(touchSlider);
         Button panel = createPanel(container2, gridLayout2, layoutParams);
         BaseScreen.newLabelButton(buttonHeight, StringTable.getString(88, 0), textMeasurer, panel, layoutParams2);
         String[] difficultyOptions = StringTable.getStrings(89);
         OptionSelector difficultySelector = new OptionSelector();
         difficultySelector.anchor = layoutParams3;
         // Changing the font drops the cached text and marks the selector dirty, so its text is
         // measured again with the new font.
         if (difficultySelector.font != textMeasurer) {
            difficultySelector.font = textMeasurer;
            difficultySelector.textCache = null;
            difficultySelector.dirty = true;
         }

         difficultySelector.color = -67908;
         difficultySelector.options = difficultyOptions;
         difficultySelector.eventType = 17;
         difficultySelector.addListener(this);
         panel.add(difficultySelector);
         int difficulty = GameScreen.progressA;
         // GameScreen.progressA indexes options directly, so it must lie within the string list
         // 89. An out-of-range value throws.
         if (difficultySelector.selectedIndex != difficulty) {
            difficultySelector.selectedIndex = difficulty;
            difficultySelector.setText(difficultySelector.options[difficulty]);
         }

         // The selector is disabled itself. The enabled panel is pushed as the item and has the
         // selector as a listener, so events on the row go to it.
         difficultySelector.setEnabled(false);
         panel.addListener(difficultySelector);
         this.pushItem(panel);
      }

      GamesSignInManager platformSettings = Platform.getSettings();
      if (platformSettings != null && platformSettings.hasFlag(4)) {
         int signInIndex;
         // Index 1 when GameScreen.flags has bit 8 set, else 0. String list 72 must therefore hold
         // at least two entries.
         if ((GameScreen.flags & 8) != 0) {
            signInIndex = 1;
         } else {
            signInIndex = 0;
         }

         Button panel = createPanel(container2, gridLayout2, layoutParams);
         BaseScreen.newLabelButton(buttonHeight, StringTable.getString(2, 0), textMeasurer, panel, layoutParams2);
         String[] signInOptions = StringTable.getStrings(72);
         OptionSelector signInSelector = new OptionSelector();
         signInSelector.anchor = layoutParams3;
         if (signInSelector.font != textMeasurer) {
            signInSelector.font = textMeasurer;
            signInSelector.textCache = null;
            signInSelector.dirty = true;
         }

         signInSelector.color = -67908;
         signInSelector.options = signInOptions;
         signInSelector.eventType = 10;
         signInSelector.addListener(this);
         panel.add(signInSelector);
         if (signInSelector.selectedIndex != signInIndex) {
            signInSelector.selectedIndex = signInIndex;
            signInSelector.setText(signInSelector.options[signInIndex]);
         }

         signInSelector.setEnabled(false);
         panel.addListener(signInSelector);
         this.pushItem(panel);
      }

      // The restore row is left out for a player state of kind 2.
      if (GameActivity.instance.playerState.getKind() != 2) {
         Button panel = createPanel(container2, gridLayout2, layoutParams);
         BaseScreen.newLabelButton(buttonHeight, StringTable.getString(45, 0), textMeasurer, panel, layoutParams2);
         CheckBox restoreBox = new CheckBox();
         restoreBox.eventType = 9;
         // The checked state and its event 1 are set before addListener, so this screen is not
         // notified of that first change.
         if (!restoreBox.checked) {
            restoreBox.checked = true;
            restoreBox.dispatchEvent(1, null);
         }

         // Both states use the same image, so the box looks the same checked or not.
         restoreBox.checkedImage = restoreBox.uncheckedImage = quad6;
         restoreBox.addListener(this);
         restoreBox.anchor = layoutParams3;
         panel.add(restoreBox);
         restoreBox.setEnabled(false);
         panel.addListener(restoreBox);
         this.pushItem(panel);
      }

      Button panel = createPanel(container2, gridLayout2, layoutParams);
      BaseScreen.newLabelButton(buttonHeight, StringTable.getString(11, 0), textMeasurer, panel, layoutParams2);
      this.toggleItem = BaseScreen.newLabelButton(-67908, "", textMeasurer, panel, layoutParams3);
      // Here the panel itself sends event 13, which opens the reset or confirm prompt.
      panel.eventType = 13;
      panel.addListener(this);
      this.pushItem(panel);
      Button footer = createPanel(container2, gridLayout2, layoutParams);
      this.footerPanel = footer;
      BaseScreen.newLabelButton(buttonHeight, StringTable.getString(86, 0), textMeasurer, footer, layoutParams2);
      CheckBox footerBox = new CheckBox();
      footerBox.eventType = 12;
      // As with the restore box, the box is checked before the listener is added.
      if (!footerBox.checked) {
         footerBox.checked = true;
         footerBox.dispatchEvent(1, null);
      }

      footerBox.checkedImage = footerBox.uncheckedImage = quad5;
      footerBox.addListener(this);
      footerBox.anchor = layoutParams3;
      footer.add(footerBox);
      footerBox.setEnabled(false);
      footer.addListener(footerBox);
      this.pushItem(footer);
   }

   @Override
   public final void handleEvent(int value, Object source, Object data) {
      if (source instanceof PromptScene) {
         // Only TRUE counts as acceptance. Any other answer just returns to this screen.
         if (data == Boolean.TRUE) {
            if (source == this.cancelButton || source == this.confirmButton) {
               // Both prompts lead here: progress is reset and the main menu replaces this screen.
               GameActivity.instance.resetProgress();
               mojo.GameApp.current.setActivity(app.config.MainMenuScreen.INSTANCE);
            } else if (source == this.exitButton) {
               GameActivity gameActivity = GameActivity.instance;
               // The exit prompt keeps progress. It zeroes easyModeCount, sets bit 24, and flushes
               // every pending slot into the grid before clearing the count and marking the save
               // dirty.
               gameActivity.easyModeCount = 0;
               NodeGraph nodeGraph = gameActivity.playerState;
               // Bit 24 is added to the word, whose low bits keep the ownership tier. After this,
               // onSuspend and case 13 see the bit as set.
               nodeGraph.bits.set(nodeGraph.keyIndex, nodeGraph.bits.get(nodeGraph.keyIndex) | 16777216);
               GameActivity2 slots = GameActivity2.instance;

               for (int i = 0; i < slots.pendingCount; i++) {
                  slots.pendingSlots[i].flush(slots.grid, false);
               }

               slots.pendingCount = 0;
               gameActivity.markSaveDirty();
               mojo.GameApp.current.setActivity(this);
            }
         } else {
            mojo.GameApp.current.setActivity(this);
         }
      } else if (this.currentScreen != null) {
         Widget widget = (Widget)source;
         switch (widget.eventType) {
            case 1:
               this.goBack();
               break;
            case 2: {
               playClick();
               Activity profile = ProfileScreen.INSTANCE;
               mojo.GameApp game = mojo.GameApp.current;
               profile.parent = game.activity;
               game.setActivity(profile);
               break;
            }
            case 3:
               // Slider events mark the app as started before applying the new 0 to 100 value.
               mojo.GameApp.current.started = true;
               SoundManager.setEffectVolume(value);
               break;
            case 4:
               mojo.GameApp.current.started = true;
               SoundManager.setMusicVolume(value);
               break;
            // Cases 5 to 8 come from createSlider's jump buttons: 5 and 6 for musicSlider, 7 and 8
            // for soundSlider.
            case 5:
               this.musicSlider.setValue(100);
               break;
            case 6:
               this.musicSlider.setValue(0);
               break;
            case 7:
               this.soundSlider.setValue(100);
               break;
            case 8:
               this.soundSlider.setValue(0);
               break;
            case 9:
               playClick();
               GameScreen.instance.restoreSession(GameActivity.instance, true);
               break;
            case 10:
               playClick();
               // The row is re-measured because the selector text has changed width. The new index
               // drives input 8, on for any index other than 0.
               widget.parent.onBoundsChanged();
               mojo.GameApp.current.onInput(8, value != 0);
               break;
            case 11:
               playClick();
               mojo.GameApp.current.onInput(2, value != 0);
               break;
            case 12:
               playClick();
               mojo.GameApp.current.attachActivity(this.cancelButton);
               break;
            case 13: {
               playClick();
               mojo.GameApp game = mojo.GameApp.current;
               // Both prompts are built on first use and then reused.
               if (this.exitButton == null) {
                  this.exitButton = this.createButton(10, 9);
               }

               if (this.confirmButton == null) {
                  this.confirmButton = this.createButton(13, 12);
               }

               NodeGraph nodeGraph = GameActivity.instance.playerState;
               // The word's bit 24 chooses the prompt. For example, 16777219 has it set and shows
               // confirmButton, while 3 shows exitButton.
               game.attachActivity(
                  (nodeGraph.bits.get(nodeGraph.keyIndex) & 16777216) == 16777216 ? this.confirmButton : this.exitButton
               );
               break;
            }
            case 14:
               playClick();
               mojo.GameApp.current.onInput(16, value != 0);
               break;
            case 16:
               mojo.GameApp.current.started = true;
               // Stored as is. The slider limits it to 0 to 100.
               GameScreen.touchSensitivity = value;
               break;
            case 17:
               playClick();
               // The selected index is stored directly. buildMenu later indexes list 89 with it,
               // so it has to stay within that list.
               GameScreen.progressA = value;
               widget.parent.onBoundsChanged();
               break;
            default:
               break;
         }
      }
   }

   @Override
   public final void createDefaultScreen() {
      // Set before the base call, which builds the screen. cancelButton exists before any menu row
      // can attach it.
      this.hasMenu = true;
      this.cancelButton = this.createButton(86, 85);
      super.createDefaultScreen();
   }

   public final void goBack() {
      // Read before super.goBack so the values are saved while the sliders still hold them.
      int soundLevel = this.soundSlider.value;
      int musicLevel = this.musicSlider.value;
      GameScreen.musicVolume = soundLevel;
      GameScreen.effectVolume = musicLevel;
      // Only the value from soundSlider is applied here.
      ScreenEffect.applySoundLevel(soundLevel);
      super.goBack();
   }

   // Slider with a button on each side: the left one jumps to 0, the right one to 100.
   public final Slider createSlider(
      Container container, int eventType, int value, SpriteQuad trackImage, SpriteQuad thumbImage, int maxEvent, int minEvent
   ) {
      int buttonSize = GameApp.buttonHeight;
      SpriteQuad maxIcon = SpriteQuad.getPooled(75);
      SpriteQuad minIcon = SpriteQuad.getPooled(74);
      Slider slider = new Slider();
      slider.eventType = eventType;
      slider.minValue = 0;
      slider.step = 16;
      slider.thumbWidth = 37;
      slider.maxValue = 100;
      slider.setValue(value);
      slider.trackImage = trackImage;
      slider.thumbImage = thumbImage;
      slider.addListener(this);
      Container row = new Container();
      row.layout = new BoxLayout(16, 1);
      Button maxButton = new Button();
      maxButton.eventType = maxEvent;
      maxButton.icon = maxIcon;
      maxButton.size = buttonSize;
      maxButton.setEnabled(true);
      maxButton.addListener(this);
      Button minButton = new Button();
      minButton.eventType = minEvent;
      minButton.icon = minIcon;
      minButton.size = buttonSize;
      minButton.setEnabled(true);
      minButton.addListener(this);
      row.add(minButton);
      row.add(slider);
      // The row order is min, slider, max, so the minEvent button sits on the left.
      row.add(maxButton);
      container.add(row);
      return slider;
   }

   /**
    * Two-line prompt from the given string ids with fixed yes and no texts. This screen listens,
    * so the answer reaches the PromptScene branch of handleEvent.
    */
   public final PromptScene createButton(int firstTextId, int secondTextId) {
      PromptScene prompt = new PromptScene();
      prompt.colors = Palette.colors;
      prompt.firstText = StringTable.getString(firstTextId, 0);
      prompt.firstAction = GameApp.iconOffset;
      prompt.secondText = StringTable.getString(secondTextId, 0);
      prompt.secondAction = GameApp.buttonStyle;
      prompt.noText = StringTable.getString(69, 0);
      prompt.noAction = 2;
      prompt.yesText = StringTable.getString(79, 0);
      prompt.yesAction = 1;
      prompt.addListener(this);
      return prompt;
   }
}
