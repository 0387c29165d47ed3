/*
 * Shows one player's unit panel on a GameActivity2 screen: an animated unit with a shadow and a
 * follower label, two toggle buttons, a name label, and either a timed banner or a marker shown
 * when unlocked. setupComponents creates the labels and buttons, layoutWidgets places them around
 * the screen centre, layoutItems starts the animations from the current UnitDefinition,
 * renderFrame advances them and onRemoved draws them. handleMessage receives button and panel
 * events through ObjectEventHandler, changes the screen's slot selection and can open a
 * PurchaseScreen.
 */
package app.game;

import app.data.StringTable;
import app.game2.GameUtils;
import app.render.AnimationPlayer;
import app.render.FollowerSprite;
import n2.Settings;
import app.ui.LayoutParams;
import app.widget.TextLabel;
import app.widget.TextMeasurer;
import game.entity.UnitDefinition;
import math.Affine2;
import mojo.ActivityPair;
import mojo.Rect2;
import mojo.iap.Product;
import util.MathUtil;

public final class RaceHud extends ObjectEventHandler {
   public UnitDefinition layout;
   public RecordState entry;
   public ToggleButton leftWheel;
   public ToggleButton rightWheel;
   public TextLabel normalIcon;
   public TextLabel activeIcon;
   public TextLabel currentIcon;
   public TextLabel timeText;
   public TextLabel titleText;
   public TextLabel sideText;
   public TextLabel bonusText;
   public final AnimationPlayer primaryDrawer;
   public final AnimationPlayer secondaryDrawer = new AnimationPlayer();
   public final FollowerSprite labelDrawer;
   public final AnimationPlayer progressDrawer;
   public final AnimationPlayer markerDrawer;
   public boolean hasTime;
   /**
    * Picks the panel side in layoutWidgets and the name string id 31 + playerIndex; the value 0
    * reads the screen's primaryPointer, any other value reads secondaryPointer.
    */
   public final int playerIndex;
   public int centerX;
   public int centerY;
   public boolean highlighted;
   public boolean unlocked;

   public RaceHud(int playerId) {
      this.primaryDrawer = new AnimationPlayer();
      this.labelDrawer = new FollowerSprite();
      this.progressDrawer = new AnimationPlayer();
      this.markerDrawer = new AnimationPlayer();
      this.playerIndex = playerId;
   }

   /**
    * layout must be set before this runs. It starts a random projectile animation and the shadow
    * animation, attaches the label to the primary frame at fireDelay, and refreshes the unlock
    * state from the current player kind.
    */
   public final void layoutItems() {
      short[] weaponRange = this.layout.projectiles;
      // An empty projectiles array gives -1 and skips starting an animation.
      int trackIndex = weaponRange.length - 1;
      AnimationPlayer primary = this.primaryDrawer;
      if (trackIndex >= 0) {
         primary.setFrameTiming(weaponRange[MathUtil.randomInt(trackIndex)], 1);
      }

      short shadowId = this.layout.dropType;
      this.secondaryDrawer.setFrameTiming(shadowId, 0);
      // The frame is taken after the primary animation is set, so the label follows the frame at
      // fireDelay in the new animation.
      Affine2 frame = primary.frameAt(this.layout.fireDelay);
      FollowerSprite label = this.labelDrawer;
      label.decompose(frame);
      label.setKind(this.layout.mountType);
      label.spawn(0, 0);
      this.updateUnlockState(GameActivity.instance.playerState.getKind());
   }

   public final void setupComponents() {
      this.eventType = 3;
      this.setEnabled(true);
      // The panel listens to itself, so a tap on it reaches handleMessage with eventType 3.
      this.addListener(this);
      LayoutParams anchorParams = LayoutParams.DEFAULT;
      this.anchor = anchorParams;
      TextLabel label = app.data.GameApp.fontBody.createRenderer();
      this.normalIcon = label;
      label.setIndex(-4525596);
      String text = StringTable.getString(this.playerIndex + 31, 0);
      this.normalIcon.setText(0, text);
      label = app.data.GameApp.fontHeader.createRenderer();
      this.activeIcon = label;
      label.setIndex(-65515);
      this.activeIcon.setText(128, StringTable.getString(37, 0));
      label = TextMeasurer.registry[4].createRenderer();
      this.timeText = label;
      label.setIndex(-65515);
      this.timeText.setText(0, "3:25:05");
      label = app.data.GameApp.fontCaption.createRenderer();
      this.titleText = label;
      label.setIndex(16711959);
      this.titleText.setText(16, StringTable.getString(36, 0));
      this.labelDrawer.enabled = true;
      this.progressDrawer.setFrameTiming(1394, 0);
      Settings textBuffer = GameUtils.stringBuffer;
      ToggleButton button = new ToggleButton(1);
      button.addListener(this);
      button.anchor = anchorParams;
      button.onFrame = 1397;
      button.offFrame = 1397;
      button.updateState();
      this.leftWheel = button;
      // Same as (flags | 4) & ~8: bit 4 is set and bit 8 is cleared, and the other bits are kept.
      button.flags = (button.flags & ~4 | 4) & ~8 | 0;
      GameUtils.setClip(button, 1, 3, 0, 60, 0, 60);
      button = new ToggleButton(2);
      button.addListener(this);
      button.anchor = anchorParams;
      button.onFrame = 1396;
      button.offFrame = 1396;
      button.updateState();
      this.rightWheel = button;
      button.flags = (button.flags & ~4 | 4) & ~8 | 0;
      GameUtils.setClip(button, 1, 3, 0, 60, 0, 60);
      label = app.data.GameApp.fontBody.createRenderer();
      this.sideText = label;
      label.setIndex(-6684691);
      this.sideText.setText(16, StringTable.getString(81, 0));
      label = app.data.GameApp.fontBody.createRenderer();
      this.bonusText = label;
      label.setIndex(-10888);
      this.bonusText.setText(16, StringTable.getString(80, 0));
   }

   /**
    * Compares the entry owner's tier with the given value (layoutItems passes the player state's
    * kind); unlocked is true only when tier is greater. Tier 2 picks bonusText and marker frame
    * 1345, and any other tier picks sideText and 1344. When the result is false, currentIcon and
    * the marker keep their earlier values.
    */
   public final void updateUnlockState(int playerId) {
      if (this.entry != null) {
         short tier = this.entry.owner.tier;
         this.unlocked = tier > playerId;
         if (this.unlocked) {
            TextLabel label;
            if (tier == 2) {
               label = this.bonusText;
            } else {
               label = this.sideText;
            }

            this.currentIcon = label;
            playerId = tier == 2 ? 1345 : 1344;
            this.markerDrawer.setFrame(playerId);
         }
      }
   }

   /**
    * A positive index sets hasTime, which switches onRemoved to the banner layout and gives the
    * primary animation the shared GameActivity2.matrixA frame.
    */
   public final void updateRunState(int secondaryIndex) {
      boolean running;
      if (secondaryIndex > 0) {
         running = true;
      } else {
         running = false;
      }

      this.hasTime = running;
      AnimationPlayer primary = this.primaryDrawer;
      // Cleared first so a non-positive index always drops the running tint.
      primary.frame = null;
      if (running) {
         primary.frame = GameActivity2.matrixA;
      }

   }

   /**
    * Nothing advances while entry is null. Each call re-centres the unit, advances the progress,
    * primary and shadow animations, restarts a random projectile animation once the current one
    * has finished, and moves the label to the primary's fireDelay frame.
    */
   public final void renderFrame(int delta) {
      if (this.entry != null) {
         this.progressDrawer.advance(delta);
         int x = this.centerX;
         int y = this.centerY;
         AnimationPlayer source = this.primaryDrawer;
         // Centres the unit animation's bounding box on centerX/centerY. Example: minX -40, maxX 120 and
         // centerX 360 give x = 320.
         x -= (source.minX + source.maxX) / 2;
         y -= (source.minY + source.maxY) / 2;
         float drawX = (float)x;
         AnimationPlayer primary = this.primaryDrawer;
         primary.x = drawX;
         primary.y = (float)y;
         primary.advance(delta);
         // Restarting whenever playback stops chains random picks one after another; with an empty
         // projectiles list the finished animation is left as it is.
         if (!primary.isPlaying()) {
            short[] ids = this.layout.projectiles;
            int lastIndex = ids.length - 1;
            if (lastIndex >= 0) {
               primary.setFrameTiming(ids[MathUtil.randomInt(lastIndex)], 1);
            }
         }

         AnimationPlayer secondary = this.secondaryDrawer;
         // The shadow sits 80 pixels below the centred unit, with a fixed tint.
         secondary.color = -1593835521;
         secondary.x = drawX;
         secondary.y = (float)(y + 130 - 50);
         secondary.advance(delta);
         Affine2 frame = primary.frameAt(this.layout.fireDelay);
         FollowerSprite label = this.labelDrawer;
         label.decompose(frame);
         label.speedScale = 0.0F;
         label.originY = 0.0F;
         label.draw(delta);
         if (this.unlocked) {
            GameActivity2 screen = this.screen;
            x = screen.halfWidth;
            y = screen.halfHeight;
            // The marker is placed at the screen's centre, not at this panel's centre.
            AnimationPlayer marker = this.markerDrawer;
            marker.x = (float)x;
            marker.y = (float)y;
            marker.advance(delta);
         }

      }
   }

   /**
    * idx 7 drives rightWheel and any other idx drives leftWheel; active calls updateActivity,
    * otherwise consumePress.
    */
   public final void setButtonState(int idx, boolean active) {
      ToggleButton button;
      if (idx == 7) {
         button = this.rightWheel;
      } else {
         button = this.leftWheel;
      }

      if (active) {
         button.updateActivity();
      } else {
         button.consumePress();
      }

   }

   public final void layoutWidgets() {
      GameActivity2 screen = this.screen;
      int x = screen.halfWidth;
      if (screen.hasSecondSlot()) {
         // With a second slot, player 0 moves 360 left of centre and player 1 moves 360 right,
         // since (index * 2 - 1) is -1 or 1.
         x += (this.playerIndex * 2 - 1) * 360;
      }

      int y = this.screen.halfHeight - 210;
      this.centerX = x;
      this.centerY = y;
      // The panel is 370x250 and centred on (centerX, centerY), with centerY 210 above the screen
      // middle.
      this.setBounds(x - 185, y - 125, 370, 250);
      Rect2 bounds = this.getBounds();
      int top = bounds.top;
      int middleY = bounds.height / 2 + top;
      int left = bounds.left;
      int right = bounds.width + left;
      ToggleButton button = this.leftWheel;
      button.offsetX = -32;
      button.offsetY = 0;
      // Both buttons are 164 square at the same y. leftWheel starts 50 left of the panel's right
      // edge and rightWheel starts 114 left of its left edge; example: a panel spanning 175 to 545
      // puts them at x 495 and 61.
      int buttonY = middleY - 32 - 50;
      button.setBounds(right - 50, buttonY, 164, 164);
      button = this.rightWheel;
      button.offsetX = 32;
      button.offsetY = 0;
      button.setBounds(left - 64 - 50, buttonY, 164, 164);
      float markerY = (float)this.screen.halfHeight;
      AnimationPlayer progress = this.progressDrawer;
      progress.x = (float)x;
      progress.y = markerY;
   }

   @Override
   public final void dispose() {
      // Clearing entry stops renderFrame and onRemoved from drawing until a new entry is assigned.
      this.entry = null;
      this.labelDrawer.release(true);
   }

   @Override
   public final void onRemoved() {
      if (this.entry != null) {
         // The banner draws the unit and the active label 90 above centre, with end caps at
         // textWidth / 2 + 8 on each side (a label 100 wide puts them at x - 58 and x + 58), then
         // the title at the centre and a decoration below it.
         if (this.hasTime) {
            this.primaryDrawer.activate();
            int textWidth = this.activeIcon.getWidth();
            int textHeight = this.activeIcon.getHeight();
            int x = this.centerX;
            int top = this.centerY - 90 - textHeight;
            int middleY = textHeight / 2 + top;
            int halfWidth = textWidth / 2 + 8;
            float drawX = (float)x;
            GameUtils.drawAt(drawX, (float)(middleY + 58), 1398, -1);
            float drawTop = (float)top;
            this.activeIcon.moveTo(drawX, drawTop, 20);
            float drawMiddle = (float)middleY;
            GameUtils.drawAt((float)(x - halfWidth), drawMiddle, 1399, -1);
            GameUtils.drawAt((float)(x + halfWidth), drawMiddle, 1400, -1);
            GameUtils.drawAt(drawX, drawTop, 1401, -1);
            this.titleText.moveTo(drawX, (float)this.centerY, 48);
            int baseY = this.centerY;
            GameUtils.drawAt(drawX, (float)(this.titleText.getHeight() + baseY), 1402, -1);
         } else {
            this.primaryDrawer.activate();
            this.secondaryDrawer.activate();
            this.labelDrawer.activate();
            // The name label appears only when the screen has a second slot, and its colour
            // depends on highlighted.
            if (this.screen.hasSecondSlot()) {
               int color;
               if (this.highlighted) {
                  color = -4525596;
               } else {
                  color = -8939128;
               }

               this.normalIcon.setIndex(color);
               this.normalIcon.moveTo((float)this.centerX, (float)(this.centerY - 125), 24);
            }

            if (this.unlocked) {
               AnimationPlayer marker = this.markerDrawer;
               marker.activate();
               // The current label is drawn 370 pixels above the marker.
               this.currentIcon.moveTo(marker.x, marker.y + -370.0F, 20);
            }
         }

         if (this.highlighted) {
            this.progressDrawer.activate();
            GameActivity2 screen = this.screen;
            int mode;
            if (this.playerIndex == 0) {
               mode = screen.primaryPointer;
            } else {
               mode = screen.secondaryPointer;
            }

            // 0xf00 covers bits 8 to 11, so the product labels beside the buttons appear only when
            // mode & 31 (Java's shift count) is 8, 9, 10 or 11.
            if ((1 << mode & 0xf00) != 0) {
               ProductLabel.layoutLabel(9, 5, this.leftWheel);
               ProductLabel.layoutLabel(8, 6, this.rightWheel);
            }
         }

      }
   }

   @Override
   public final void handleMessage(int evtSrc, Object msgArg, Object target) {
      int index = this.playerIndex;
      GameActivity2 activity;
      // Only the low byte of the event type picks the action: 1 moves this player's slot forward,
      // 2 moves it back, and 3 confirms it.
      switch(evtSrc & 255) {
      case 1:
         GameActivity2.playTapSound();
         activity = this.screen;
         activity.selectSlot(index, 1, true);
         break;
      case 2:
         GameActivity2.playTapSound();
         activity = this.screen;
         activity.selectSlot(index, -1, true);
         break;
      case 3:
         GameActivity2.playTapSound();
         activity = this.screen;
         activity.setActiveSlot(index);
         // Case 3 makes this player active, reassigns its current slot and refreshes the second
         // view's selection and groups before any purchase prompt.
         RecordState slot = activity.slots[index];
         activity.assignSlot(index, slot);
         activity.activeView2.setSelected(slot);
         activity.activeView2.refreshGroups();
         if (this.unlocked) {
            NumUtil def = this.entry.owner;
            activity = this.screen;
            short tier = def.tier;
            // When unlocked, the grid kind and the entry's tier look up a store product, and a
            // null product skips the prompt. The single PurchaseScreen is created on first use and
            // its fallback fields are reset before it is installed over the activity.
            Product targetProduct = StoreActivity.suffixedProduct(StoreActivity.productForTier(activity.grid.getKind(), tier));
            if (targetProduct != null) {
               if (PurchaseScreen.instance == null) {
                  PurchaseScreen.instance = new PurchaseScreen();
               }

               PurchaseScreen dialog = PurchaseScreen.instance;
               dialog.productId = targetProduct.storeId;
               dialog.fallbackId = null;
               dialog.fallbackUsed = false;
               ActivityPair.install(activity, dialog);
            }
         }
      }

   }
}
