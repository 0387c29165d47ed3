/*
 * Runs a full-screen activity that shows a scaled background image and, after a tick threshold,
 * opens a DialogScreen inside a Container2 before handing control back to the parent activity.
 * launch reuses one static instance, stores its arguments and makes it current; onSuspend builds
 * the container and dialog on first use, resets state and loads the image; onShow sets the
 * deadline; onTick opens the dialog once the deadline is reached. state moves from 0 (waiting) to
 * 1 (dialog shown) to 2 (dismissed without success), and in state 2 the next pointer release, or a
 * key release while the game is inactive, calls finish.
 */
package app.game;

import app.ui.Container2;
import app.ui.TouchState;
import math.Affine2;
import mojo.Activity;
import mojo.Assets;
import mojo.EventListener;
import mojo.GameApp;
import mojo.SpriteQuad;

public final class GameActivity3 extends Activity {
   public static GameActivity3 instance;
   public static final Affine2 viewTransform = new Affine2();
   public int resourceId;
   public DialogSequence screenMode;
   public int flags;
   public int resultCode;
   public int state;
   public int deadline;
   public Container2 game;
   public DialogScreen pauseMenu;
   public SpriteQuad backgroundImage;

   public static void launch(int imageResId, DialogSequence mode, Activity parent, EventListener listener, int resultCode, int flags) {
      if (instance == null) {
         instance = new GameActivity3();
      }

      GameActivity3 activity = instance;
      activity.screenMode = mode;
      activity.resourceId = imageResId;
      activity.parent = parent;
      activity.flags = flags;
      activity.resultCode = resultCode;
      // The instance is shared across launches, so old listeners must be dropped here or earlier
      // callers would also receive this launch's result event.
      activity.removeAllListeners();
      if (listener != null) {
         instance.addListener(listener);
      }

      GameApp.current.setActivity(instance);
   }

   @Override
   public final void onFlagSet(int flags, int changed) {
      if (this.game.isActive()) {
         this.game.keyPressed(changed);
      }

   }

   @Override
   public final void onFlagCleared(int flags, int changed) {
      if (this.game.isActive()) {
         this.game.keyReleased(changed);
      } else if (this.state == 2) {
         this.finish(false);
      }

   }

   @Override
   public final void onEnter() {
      this.backgroundImage.setTransform(viewTransform);
      this.game.onRemoved();
   }

   @Override
   public final void onPointerDown(int x, int y) {
      this.game.onPointerPressed(x, y);
   }

   @Override
   public final void onPointerUp(int x, int y) {
      this.game.onPointerReleased(x, y);
      if (this.state == 2) {
         this.finish(false);
      }

   }

   @Override
   public final void onViewportChanged(int width, int height) {
      this.fitBackground();
   }

   @Override
   public final void onSuspend() {
      // The container, touch state and dialog are built only once; later suspends reuse them and
      // only reset the state, the deadline and the image.
      if (this.game == null) {
         this.game = new Container2();
         this.game.touchState = new TouchState();
         DialogScreen dialog = new DialogScreen();
         this.pauseMenu = dialog;
         dialog.setup(-108);
         dialog.addListener(this);
         this.state = 0;
      }

      this.state = 0;
      // Integer.MAX_VALUE stops onTick from opening the dialog until onShow sets a real deadline.
      this.deadline = Integer.MAX_VALUE;
      this.backgroundImage = Assets.getImage(this.resourceId);
      this.fitBackground();
   }

   @Override
   public final void onTick() {
      // Example: onShow at sdkLevel 1000 gives deadline 1720; the first tick with sdkLevel >= 1720
      // moves state from 0 to 1 and shows the dialog, and it does so only once because state is
      // then no longer 0.
      if (this.state == 0 && GameApp.sdkLevel >= this.deadline) {
         this.state = 1;
         this.pauseMenu.open(this.screenMode, false, 0, 1);
         this.game.add(this.pauseMenu);
         this.game.setFocus(this.pauseMenu);
      }

      this.game.onUpdate();
   }

   public final void finish(boolean success) {
      // A resultCode of -1 suppresses the result event, but the parent activity is still restored
      // when one is set.
      if (this.resultCode != -1) {
         this.dispatchEvent(this.resultCode, success);
      }

      Activity parentActivity = this.parent;
      if (parentActivity != null) {
         GameApp.current.setActivity(parentActivity);
      }

   }

   // scales the background to cover the whole viewport and centers it
   public final void fitBackground() {
      SpriteQuad img = this.backgroundImage;
      if (img != null) {
         int viewWidth = GameApp.width;
         int viewHeight = GameApp.height;
         float imgWidth = (float)img.width;
         float imgHeight = (float)img.height;
         // Example: a 1280x720 viewport and a 1024x1024 image give scale max(1.25, 0.703) = 1.25,
         // so the image becomes 1280x1280 with tx 0 and ty -280.
         float scale = Math.max((float)viewWidth / imgWidth, (float)viewHeight / imgHeight);
         Affine2 transform = viewTransform;
         transform.setScale(scale, scale);
         transform.tx = ((float)viewWidth - imgWidth * scale) / 2.0F;
         transform.ty = ((float)viewHeight - imgHeight * scale) / 2.0F;
      }
   }

   @Override
   public final void handleEvent(int evtType, Object source, Object payload) {
      // A TRUE payload finishes with success. Otherwise flag bit 1 finishes at once with failure;
      // without that flag, a shown dialog only moves to state 2, so the next release exits.
      if (evtType == 1) {
         if (payload == Boolean.TRUE) {
            this.finish(true);
         } else if ((this.flags & 1) != 0) {
            this.finish(false);
         } else if (this.state == 1) {
            this.state = 2;
         }
      }

   }

   @Override
   public final void onShow() {
      this.deadline = GameApp.sdkLevel + 720;
   }

   /**
    * Returns 1440 when hasWork is true and 720 otherwise.
    */
   @Override
   public final int getDefaultSize(boolean hasWork) {
      int baseWidth;
      if (hasWork) {
         baseWidth = 1440;
      } else {
         baseWidth = 720;
      }

      return baseWidth;
   }

   @Override
   public final void onResume() {
      // The image is disposed and cleared here; onSuspend loads it again, and fitBackground skips
      // a null image in the meantime.
      this.backgroundImage.dispose();
      this.backgroundImage = null;
   }
}
