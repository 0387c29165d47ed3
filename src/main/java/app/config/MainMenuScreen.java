/*
 * Runs the title menu. buildMenu lays out buttons with ids 1 to 6, and onItemChosen routes each id
 * to the game, options, menu, story or store activity, or finishes the platform activity. Id 8 is
 * the sign-in button. The screen also listens to the GamesSignInManager from
 * Platform.getSettings(). connectProgressListener registers it and then either reports an existing
 * connection at once as event 3 or starts a sign-in on the UI thread, and handleEvent reacts to
 * the results. awaitingExit links the two paths: it is set when id 8 shows a confirm dialog before
 * sign-in, and consumed when sign-in later succeeds.
 */
package app.config;

import app.data.BaseScreen;
import app.data.MenuScreen;
import app.data.PlatformMenuScreen;
import app.data.StringTable;
import app.game.GameActivity;
import app.game.StoreActivity;
import app.game.StoryScreen;
import app.game2.GameScreen;
import app.game2.ScreenEffect;
import app.games.signin.GamesSignInManager;
import app.ui.Container;
import app.ui.Container2;
import app.ui.Layout;
import app.ui.Button;
import util.MathUtil;
import game.entity.GameWorld2;

import mojo.Activity;
import mojo.Base;
import mojo.FadeActivity;
import mojo.Platform;
import mojo.Sprite;
import mojo.SpriteQuad;
import mojo.audio.SoundManager;

public final class MainMenuScreen extends BaseScreen {
   /**
    * Holds the most recently constructed screen. OptionsScreen returns here through this field
    * after a progress reset.
    */
   public static MainMenuScreen INSTANCE;
   /**
    * Overwritten in buildContent from GameScreen.flags. onShow consumes it, so the listener is
    * connected once per true value.
    */
   public boolean needsProgressCheck = true;
   /**
    * Created in buildContent, or lazily in handleEvent when sign-in succeeds with settings flag 0
    * and no button exists yet.
    */
   public Button startButton;
   /**
    * True while a confirm dialog opened by item 8 is waiting for sign-in. Events 1 and 2 from the
    * settings clear it, and the success path clears it when it opens the platform menu.
    */
   public boolean awaitingExit;

   public MainMenuScreen() {
      INSTANCE = this;
   }

   @Override
   public final void onFlagSet(int flag, int value) {
      // Any flag with value 5 is treated as choosing item 8, whatever the flag number.
      if (value == 5) {
         this.onItemChosen(8);
      } else {
         super.onFlagSet(flag, value);
      }
   }

   @Override
   public final int computeInputState(int x, int y, int state, int[] values) {
      // -5 is ~4, so the bit with value 4 is always cleared from the base result. For example, 7
      // becomes 3.
      return super.computeInputState(x, y, state, values) & -5;
   }

   @Override
   public final void buildContent(Container2 container) {
      this.needsProgressCheck = (GameScreen.flags & 4) != 0;
      // Uses id 8, the id onItemChosen handles for sign-in. The same call is repeated in
      // handleEvent for the lazy case.
      this.startButton = this.addTextButton(
         container,
         8,
         null,
         SpriteQuad.getPooled(64),
         Sprite.multiplyAlpha(-855638017, 0)
      );
   }

   @Override
   public final void buildMenu(Container2 container, Container container2) {
      addListButton(container2, this, 1, Base.NLS("START"));
      ((ScoreBadge)addListButton(container2, this, 6, Base.NLS("PREMIUM"))).visible = true;
      addListButton(container2, this, 2, Base.NLS("OPTIONS"));
      // The id-5 entry appears only under platform flag 13. Its label is localized only when
      // MathUtil.language occurs within the string "ru,uk".
      if (Platform.isFlagSet(13)) {
         addListButton(
            container2,
            this,
            5,
            "ru,uk".indexOf(MathUtil.language) != -1 ? Base.NLS("MORE GAMES") : "NORTHWIND"
         );
      }

      addListButton(container2, this, 3, Base.NLS("ABOUT"));
      if (GameScreen.shieldDevice) {
         addListButton(container2, this, 4, Base.NLS("EXIT"));
      }

      // Runs after every button has been added, so the layout covers the optional entries as well.
      this.layoutMenu(container2);
   }

   @Override
   public final void handleEvent(int eventId, Object source, Object data) {
      // Events from the sign-in manager always restore the screen first, whichever id follows.
      if (source == Platform.getSettings()) {
         this.restoreScreen();
         if (eventId == 3) {
            // Event 3 is success. It turns input 4 on, then always reloads the snapshot, and
            // finally falls through to clear awaitingExit.
            mojo.GameApp.current.onInput(4, true);
            if (Platform.getSettings().hasFlag(0)) {
               if (this.startButton == null) {
                  this.startButton = this.addTextButton(
                     this.currentScreen,
                     8,
                     null,
                     SpriteQuad.getPooled(64),
                     Sprite.multiplyAlpha(-855638017, 0)
                  );
                  Layout.arrangeChild(this.startButton, 0, 0, mojo.GameApp.width, mojo.GameApp.height);
               } else if (this.awaitingExit) {
                  this.awaitingExit = false;
                  GameActivity.instance.applyPlatformAchievements();
                  PlatformMenuScreen.openMenu(this);
               }
            }

            GameScreen.instance.loadSnapshot();
         } else if (eventId != 2) {
            // Event 1 turns input 4 off and returns early, without reaching the shared clear at
            // the end.
            if (eventId == 1) {
               this.awaitingExit = false;
               mojo.GameApp.current.onInput(4, false);
               return;
            }

            // Event 6 with TRUE pauses a running world. Every other id besides 2 and 3 returns
            // with no change.
            if (eventId == 6 && data == Boolean.TRUE) {
               Activity current = mojo.GameApp.current.activity;
               FadeActivity fade = mojo.GameApp.platform;
               // While a fade is running, the fade's target is checked, so a transition into the
               // world still counts as being in it.
               Activity activity = current == fade ? fade.target : current;
               GameWorld2 world = GameWorld2.instance;
               if (activity == world) {
                  int state = world.state;
                  // Only state 1 is paused. The old state is kept in previousState, and 2 marks
                  // paused, which makes a repeated event 6 a no-op.
                  if (state == 1) {
                     world.pendingKey = -1;
                     world.previousState = state;
                     world.state = 2;
                     world.setPaused(true, true, true);
                     SoundManager.onPauseMenu();
                  }

                  return;
               }
            }

            return;
         } else if (Platform.getSettings().signInState == 3) {
            mojo.GameApp.current.onInput(4, false);
         }

         this.awaitingExit = false;
      } else if (source == this.overlayScreen) {
         this.restoreScreen();
      } else {
         super.handleEvent(eventId, source, data);
      }
   }

   @Override
   public final void onItemChosen(int item) {
      mojo.GameApp game;
      Activity activity;
      switch (item) {
         case 1:
            // Without pending unlocks, a story screen opens straight away with GameActivity as its
            // parent, and no click is played. Otherwise the game activity is attached below.
            if (!GameActivity.instance.hasPendingUnlocks()) {
               GameActivity.instance.parent = this;
               mojo.GameApp.current.onInput(4096, false);
               StoryScreen.openScreen(273, GameActivity.instance, null, -1, 1);
               return;
            }

            playClick();
            game = mojo.GameApp.current;
            activity = GameActivity.instance;
            break;
         case 2: {
            playClick();
            OptionsScreen options = OptionsScreen.INSTANCE;
            options.inGame = false;
            // Options uses setActivity with its parent set to the current activity, so backing out
            // returns here. inGame false makes its suspend step show the menu-only rows.
            mojo.GameApp current = GameScreen.instance;
            options.parent = current.activity;
            current.setActivity(options);
            return;
         }
         case 3:
            playClick();
            game = GameScreen.instance;
            activity = MenuScreen.instance;
            break;
         case 4:
            // Sets GameApp.ready before finishing the platform activity.
            mojo.GameApp.ready = true;
            Platform.activity.finish();
            return;
         case 5:
            playClick();
            game = GameScreen.instance;
            activity = app.data.StoryScreen.instance;
            break;
         case 6:
            playClick();
            game = GameScreen.instance;
            activity = StoreActivity.instance;
            break;
         case 8:
            playClick();
            // When not connected, a confirm dialog built from the two strings of list 87 is shown,
            // and awaitingExit is set so a later success opens the platform menu.
            if (!Platform.getSettings().connected) {
               this.awaitingExit = true;
               String[] lines = StringTable.getStrings(87);
               ConfirmDialog dialog = new ConfirmDialog();
               dialog.message = lines[0];
               dialog.choiceHolder = lines[1];
               mojo.GameApp current = mojo.GameApp.current;
               dialog.parent = current.activity;
               current.setActivity(dialog);
               return;
            }

            this.awaitingExit = false;
            PlatformMenuScreen.openMenu(this);
            return;
         default:
            return;
      }

      // Shared exit for items 1, 3, 5 and 6. Each case picks the app and the activity to attach.
      game.attachActivity(activity);
   }

   @Override
   public final void onShow() {
      // Needs both a settings object and a pending check. The flag is cleared before connecting,
      // so a re-show does not reconnect.
      if (Platform.getSettings() != null && this.needsProgressCheck) {
         this.needsProgressCheck = false;
         this.connectProgressListener();
      }
   }

   @Override
   public final void createDefaultScreen() {
      super.createDefaultScreen();
      ScreenEffect.playEffect(838);
   }

   public final void connectProgressListener() {
      GamesSignInManager settings = Platform.getSettings();
      // Removing before adding keeps this screen registered once, however often this runs.
      settings.removeListener(this);
      settings.addListener(this);
      // An existing connection is reported as event 3, so handleEvent takes the success path at
      // once.
      if (settings.connected) {
         settings.dispatchEvent(3, null);
      } else if (!settings.pending) {
         settings.pending = true;
         if (settings.playerId == null) {
            settings.playerId = Base.NLS("Game Progress");
         }

         // The manager itself is posted to the UI thread as the task that performs the sign-in.
         Platform.activity.runOnUiThread(settings);
      }
   }
}
