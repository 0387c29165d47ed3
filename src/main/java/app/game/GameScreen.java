/*
 * Draws a detail panel for one RecordState and its UnitSlots, switching between a short body text
 * and a detailed layout with icon cards, a rating bar and zone detail text. setEntry fills the
 * labels when the entry changes and then calls onBoundsChanged, which rewraps both texts.
 * onRemoved positions every sprite on each call and picks the layout from the paused flag. When
 * canPause is set, key codes 5 or 88 and the 200x200 bottom-right corner flip paused on release,
 * with updateActivity on press and consumePress on release.
 */
package app.game;

import app.game2.GameUtils;
import n2.Settings;
import app.ui.IndicatorWidget;
import app.ui.LayoutParams;
import app.ui.Widget;
import app.widget.TextLabel;
import game.entity.UnitDefinition;
import game.entity.UnitSlots;
import mojo.Clipping;
import mojo.GameApp;
import mojo.GlRenderer;
import mojo.PoolNode;
import mojo.Sprite;
import mojo.SpriteQuad;
import util.MathUtil;

public final class GameScreen extends Widget {
   public SpriteQuad barSprite;
   public TextLabel extraLabel;
   public SpriteQuad barFill;
   public SpriteQuad statIcon;
   public TextLabel statLabel;
   public TextLabel statValueLabel;
   public SpriteQuad sectionIcon;
   public TextLabel sectionLabel;
   public TextLabel extraValueLabel;
   public TextLabel extraBodyLabel;
   public TextureBuilder frame;
   public TextEditBuffer preview;
   public boolean canPause;
   public boolean paused;
   public boolean showBadge;
   public UnitSlots currentSlot;
   public RecordState currentEntry;
   public int contentWidth;
   public boolean localized;
   public TextLabel titleLabel;
   public TextLabel bodyLabel;
   public SpriteQuad iconSprite;
   public SpriteQuad extraIcon;

   public GameScreen() {
      this.anchor = LayoutParams.DEFAULT;
      this.setEnabled(true);
   }

   public final void setEntry(RecordState entry, UnitSlots slots) {
      // paused is set to true on every call, even when the entry is unchanged, so each call brings
      // back the detailed layout.
      this.paused = true;
      // Repeat calls with the same entry skip the rebuild, so a changed slots argument on its own
      // is not stored.
      if (this.currentEntry != entry) {
         this.currentEntry = entry;
         this.currentSlot = slots;
         if (entry != null) {
            NumUtil owner = entry.owner;
            this.titleLabel.setText(0, owner.title);
            this.showBadge = owner.tier != 0;
            Settings sb = GameUtils.stringBuffer;
            short size = entry.size;
            // The entry's size field indexes the shared PoolNode pool to find its UnitDefinition.
            UnitDefinition def = (UnitDefinition)PoolNode.pool[size];
            short unitClass = def.energy;
            // Resetting length reuses the shared buffer; the energy value is then written as
            // decimal digits and copied into statValueLabel.
            sb.length = 0;
            sb.appendInt(unitClass);
            this.statValueLabel.setChars(sb.chars, sb.length, 0);
            // star count derived from the definition's rating, limited to 1..5
            int stars = MathUtil.clamp((def.progression - 648 + 76) / 152, 1, 5);
            SpriteQuad thumbnail = this.barSprite;
            // Example: progression 1000 gives (1000 - 572) / 152 = 2 stars; with a bar 98 wide,
            // srcX = 1 * 7 + 14 * 2 = 35, and at 5 stars it reaches 28 + 70 = 98, the full width
            // passed to barFill.update.
            int srcX = (stars - 1) * 7 + (thumbnail.width - 28) / 5 * stars;
            this.barFill.update(thumbnail.offsetX, thumbnail.offsetY, srcX, thumbnail.height, thumbnail.region);
            ResourceTables tables = ResourceTables.instance;
            // The slot's pageIndex selects the zone record in ResourceTables.zonesById whose title
            // goes into extraValueLabel.
            int recordId = slots.pageIndex;
            NumUtil thumbPlan = tables.zonesById[recordId];
            this.extraValueLabel.setText(0, thumbPlan.title);
            // Both wrapped texts depend on the new entry and slot, so they are rewrapped here.
            this.onBoundsChanged();
         }
      }
   }

   @Override
   public final void keyPressed(int keyCode) {
      // Pressing only calls updateActivity; the paused toggle itself happens in keyReleased.
      if ((keyCode == 5 || keyCode == 88) && this.canPause) {
         this.updateActivity();
      }
   }

   @Override
   public final void keyReleased(int keyCode) {
      if ((keyCode == 5 || keyCode == 88) && this.canPause) {
         this.consumePress();
         GameActivity2.playTapSound();
         this.paused = !this.paused;
      }
   }

   @Override
   public final void onBoundsChanged() {
      // Both texts wrap to the narrower of contentWidth and the widget width.
      int maxWidth2 = Math.min(this.contentWidth, this.width - 0);
      // Both currentEntry and currentSlot are dereferenced without a null check, so they must be
      // set before this runs; setEntry calls it only for a non-null entry.
      String notepadText = this.currentEntry.label;
      String wrapped = this.bodyLabel.measurer.wrapText(maxWidth2, notepadText);
      this.bodyLabel.setText(0, wrapped);
      UnitSlots thumbPlan = this.currentSlot;
      ResourceTables tables = ResourceTables.instance;
      int recordId = thumbPlan.pageIndex;
      String detailText = tables.zonesById[recordId].detailText;
      wrapped = this.extraBodyLabel.measurer.wrapText(maxWidth2, detailText);
      this.extraBodyLabel.setText(0, wrapped);
   }

   @Override
   public final void onRemoved() {
      // Nothing is drawn until setEntry has supplied an entry.
      if (this.currentEntry == null) {
         return;
      }

      int contentX = this.left + 0;
      int contentY = Widget.instanceCount + this.top + 0;
      Sprite info = this.titleLabel;
      float drawX = (float)contentX;
      info.moveTo(drawX, (float)contentY, 0);
      int y = this.titleLabel.getHeight() + 16 + contentY;
      Sprite sprite;
      // When paused, the section icon, preview text, zone title, two icon cards and the rating bar
      // are laid out in rows, and the lower text becomes extraBodyLabel; otherwise only bodyLabel
      // follows the title.
      if (this.paused) {
         Sprite button = this.sectionIcon;
         float rowY = (float)y;
         button.moveTo(drawX, rowY, 0);
         int x = contentX + 83;
         TextEditBuffer text = this.preview;
         GlRenderer.setOffset(x, rowY);
         text.release();
         float iconX = (float)(x + 10);
         float iconY = (float)(y + 17);
         this.sectionLabel.moveTo(iconX, iconY, 32);
         this.extraValueLabel.moveTo(iconX, (float)(y + 40 + 17), 32);
         int cardX = contentX + 461;
         // rightX is cardX + 408, the right edge that both the stat value and the rating bar are
         // aligned to.
         int rightX = cardX + 35 + 3 + 380 - 10;
         this.drawCard(cardX, y, this.statIcon, this.statLabel);
         this.statValueLabel.moveTo((float)rightX, iconY, 34);
         // Card rows are 45 pixels apart, and after the second row y moves down another 60 before
         // the body text.
         y += 45;
         this.drawCard(cardX, y, this.extraIcon, this.extraLabel);
         Sprite thumbnail = this.barSprite;
         float thumbX = (float)(rightX - thumbnail.width);
         float thumbY = (float)(y + 17);
         thumbnail.moveTo(thumbX, thumbY, 32);
         this.barFill.moveTo(thumbX, thumbY, 32);
         y += 60;
         sprite = this.extraBodyLabel;
      } else {
         sprite = this.bodyLabel;
      }

      sprite.moveTo(drawX, (float)y, 0);
      // The corner icon and its indicator are drawn only when pausing is allowed, matching the
      // 200x200 hit area used by the pointer handlers.
      if (this.canPause) {
         int width = GameApp.width;
         int margin = app.data.GameApp.pageOffset;
         int bottom = GameApp.height - margin;
         Sprite overlay = this.iconSprite;
         float right = (float)(width - (margin + 0));
         overlay.moveTo(right, (float)bottom, 10);
         if (ProductLabel.enabled) {
            app.data.GameApp.loadFont(4).moveTo(right, (float)(bottom - this.iconSprite.height - 8), 10);
         }

         int indicatorX = GameApp.width - 200;
         int indicatorY = GameApp.height - 200;
         IndicatorWidget indicator = Widget.painter;
         boolean pressed = this.pressed;
         indicator.drawIndicator(indicatorX, indicatorY, 200, 200, this.lastActiveTime, pressed);
      }

      if (this.showBadge) {
         Sprite badgeAnchor = this.titleLabel;
         GameUtils.drawAt((float)(contentX + badgeAnchor.width + 8 + 10), (float)(badgeAnchor.height / 2 + contentY - 4), 885, -1);
      }
   }

   @Override
   public final void onPointerPressed(int pointerId, int pressure) {
      if (this.canPause) {
         int gridX = GameApp.width - 200;
         int gridY = GameApp.height - 200;
         boolean heightWarning;
         // pointerId and pressure are compared as x and y: the hit is true only inside the
         // bottom-right square where x >= width - 200 and y >= height - 200.
         if (pointerId >= gridX) {
            heightWarning = true;
            if (pressure < gridY) {
               heightWarning = false;
            }
         } else {
            heightWarning = false;
         }

         if (heightWarning) {
            this.updateActivity();
         }
      }
   }

   @Override
   public final void onPointerReleased(int pointerId, int pressure) {
      // The toggle runs only when consumePress returns true and the release also lands in the
      // corner square.
      if (this.consumePress()) {
         int gridX = GameApp.width - 200;
         int gridY = GameApp.height - 200;
         boolean heightWarning;
         if (pointerId >= gridX) {
            heightWarning = true;
            if (pressure < gridY) {
               heightWarning = false;
            }
         } else {
            heightWarning = false;
         }

         if (heightWarning) {
            // The sound and toggle are the same as in keyReleased, so touch and keys flip the same
            // flag.
            GameActivity2.playTapSound();
            this.paused = !this.paused;
         }
      }
   }

   public final void drawCard(int x, int y, SpriteQuad sprite, TextLabel text) {
      // Fills a 33x33 box one pixel inside the cell and centres the icon at (x + 17, y + 17), then
      // draws the frame at x + 38 and places the text 10 pixels after it.
      Clipping.draw(-11561338, x + 1, y + 1, 33.0F, 33.0F);
      float centerY = (float)(y + 17);
      sprite.moveTo((float)(x + 17), centerY, 48);
      int textX = x + 38;
      TextureBuilder presetLabel = this.frame;
      GlRenderer.setDepthFunc(presetLabel.color);
      GlRenderer.setOffset(textX, y);
      presetLabel.draw();
      text.moveTo((float)(textX + 10), centerY, 32);
   }
}
