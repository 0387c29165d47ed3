/*
 * Runs the two-player garage screen, where each player picks a unit from a list and sees its
 * loadout. readFrom sets the static instance and loads the idle animation players. onSuspend
 * builds the widgets on first use, works through units with pending dirty counts, restores the
 * chosen units into slots and calls setMode(1), which fills the scene and ends in relayoutScreen.
 * onTick advances both clocks and the animations. goBack writes the slot ids into the player
 * graph's packed bytes and returns to the parent activity. A second player slot exists only while
 * secondaryPointer is not -1, which beginSecondSlot sets.
 */
package app.game;

import game.entity.NodeGraph;
import game.entity.UnitDefinition;
import game.entity.UnitSlots;
import mojo.Activity;
import mojo.GeometryData;
import mojo.Platform;
import mojo.iap.PurchaseService;

public final class GameActivity2 extends Activity {
   /**
    * Set by readFrom; the static sound helpers and updateOverlayLayout read the clock through it,
    * so readFrom must run before any of them.
    */
   public static GameActivity2 instance;
   public int screenWidth;
   public int screenHeight;
   public int halfWidth;
   public int halfHeight;
   /**
    * Key from the last onFlagSet, or -1 once released; onFlagCleared acts only when the released
    * key matches it.
    */
   public int lastKey;
   /**
    * Stays 0 until the first onSuspend, so onViewportChanged skips layout before the widgets
    * exist.
    */
   public int gameState;
   /**
    * Sum of the per-tick deltas from onTick; it drives the sound throttle and the HUD animation.
    */
   public int elapsedTime;
   public int lastSoundTime;
   /**
    * 1 while setMode(1) has filled the scene; commands 0 and 1 drop it to 0 before leaving.
    */
   public int modeState;
   /**
    * Each entry's extraData is cast to an AnimationPlayer, and its parsedData to a short[] of
    * frame ids.
    */
   public DataReader[] players;
   /**
    * Slot 0 feeds leftPanel and slot 1 feeds rightPanel (see assignSlot).
    */
   public final RecordState[] slots = new RecordState[2];
   public app.ui.Container2 scene;
   public ProductCell primaryButton;
   public ProductCell secondaryButton;
   public ProductCell leftButton;
   public ProductCell rightButton;
   public MatchScreen activeView;
   public MatchScreen activeView2;
   public final math.Affine2 viewport = new math.Affine2();
   public RaceHud leftPanel;
   public RaceHud rightPanel;
   /**
    * onSuspend sets -1 so that setActiveSlot(0) cannot return early and always reapplies the
    * highlight.
    */
   public int activeSlot;
   public mojo.SpriteQuad screenScaler;
   public boolean needsRefresh;
   public SkillSlotView hud;
   public MessageLog topLabel;
   public NodeGraph grid;
   /**
    * 1 only while the scene captured the current press; drags and releases are forwarded only
    * then.
    */
   public int touchState;
   public final TexturedQuad overlay = new TexturedQuad();
   /**
    * Makes the first onSuspend release one candidate when enough hub time has passed.
    */
   public boolean firstTick;
   /**
    * Zone id announced by the next onShow; 0 means none.
    */
   public int pendingItem;
   public MessageLog bottomLabel;
   public boolean pendingMessage;
   /**
    * Holds the RecordState of every unit the garage lists, filled by createWidgets and extended by
    * applyTileAction; slot changes index into it.
    */
   public final com.android.billingclient.api.y_2 entryList = new com.android.billingclient.api.y_2(16, 4);
   /**
    * sortKeys and pendingSlots are parallel arrays with room for 32 nodes, filled by onSuspend and
    * consumed from the end by releaseCandidate.
    */
   public final int[] sortKeys = new int[32];
   public final UnitSlots[] pendingSlots = new UnitSlots[32];
   /**
    * Integer.MAX_VALUE when nothing is pending.
    */
   public int minPendingCost;
   public int pendingCount;
   public boolean dirty;
   /**
    * Falls back to 5 when refreshPointerState finds no usable connected pointer.
    */
   public int primaryPointer;
   /**
    * -1 means single player; pointer values are 8 plus a bit index of the platform flags' bits 16
    * to 19, or 6 when none is connected.
    */
   public int secondaryPointer;
   /**
    * Scratch rect that hud.paint fills; updateOverlayLayout reads its left as the width and its
    * top as the height.
    */
   public static final mojo.Rect2 viewportRect = new mojo.Rect2();
   public static final math.Matrix4 matrixA = new math.Matrix4();
   public static final math.Matrix4 matrixB = new math.Matrix4();


   public static void playTapSound() {
      app.game2.SoundEffect.play(0,1521);
   }

   /**
    * Drops any sound within 1440 time units of the last one played; a dropped call leaves
    * lastSoundTime alone. Example: last at 1000, a call at 2000 (difference 1000) is skipped, a
    * call at 2440 plays and records 2440.
    */
   public static void playSoundThrottled(int id) {
	  GameActivity2 instance = GameActivity2.instance;
      int now = instance.elapsedTime;
      if(now - instance.lastSoundTime < 1440) {
         return;
      } else {
         instance.lastSoundTime = now;
         app.game2.SoundEffect.play(0,id);
      }
   }

   @Override
   public final void onFlagSet(int flag, int key) {
      // Remembered first so that the matching release can be recognised.
      this.lastKey = key;
      this.activeView.keyPressed(key);
      // Keys 2 and 4 press the primary and secondary buttons; keys 6 and 89 press the premium
      // button.
      if(key == 2 || key == 4) {
         this.primaryButton.updateActivity();
         this.secondaryButton.updateActivity();
      } else if(key == 6 || key == 89) {
         this.rightButton.updateActivity();
      }

   }

   @Override
   public final void onFlagCleared(int flag, int key) {
      boolean matched;
      if(this.lastKey == key) {
         matched = true;
      } else {
         matched = false;
      }

      // Cleared before dispatch, so a second release of the same key does nothing.
      this.lastKey = -1;
      if(matched) {
         // Key 2 leaves the screen; keys 6 and 89 open the store through command 2; every other
         // key, 4 included, goes to the view.
         if(key == 2) {
            this.primaryButton.consumePress();
            this.secondaryButton.consumePress();
            this.goBack();
         } else if(key == 6 || key == 89) {
            this.rightButton.consumePress();
            this.handleCommand(2, this, (Object)null);
         } else {
            this.activeView.keyReleased(key);
         }
      }

   }

   @Override
   public final void onViewportChanged(int width, int height) {
      // relayoutScreen dereferences the scene and panels, which exist only once onSuspend has run.
      if(this.gameState != 0) {
         this.relayoutScreen();
      }
   }

   @Override
   public final void onFocusLost() {
      this.primaryButton.setEnabled(true);
   }

   @Override
   public final void onFocusGained() {
      this.primaryButton.setEnabled(false);
   }

   public final void relayoutScreen() {
      this.screenWidth = mojo.GameApp.screenWidth;
      this.screenHeight = mojo.GameApp.screenHeight;
      this.halfWidth = this.screenWidth / 2;
      this.halfHeight = this.screenHeight / 2;
      // The band for the backdrop and players is the top half of the screen, less 16 when music is
      // enabled.
      if(app.config.StyleSheet.musicEnabled) {
         this.halfHeight -= 16;
      }

      boolean wide = false;
      int width = this.halfWidth;
      int height = this.halfHeight;
      // indexOf looks for the language as a substring of "en,cs"; when it is absent, one more
      // hint-font line is reserved.
      if(app.config.StyleSheet.musicEnabled && "en,cs".indexOf(util.MathUtil.language) == -1) {
         wide = true;
      }

      if(wide) {
         height -= app.data.GameApp.fontHint.lineHeight();
      }

      this.halfHeight = height;
      this.halfWidth = width;
      this.scene.setBounds(0, 0, this.screenWidth, this.screenHeight);
      this.scene.screenChanged();
      int numerator = this.halfHeight;
      int denominator = this.screenScaler.height;
      float scaleY = (float)numerator / (float)denominator;
      numerator = this.screenWidth;
      denominator = this.screenScaler.width;
      // Cover scale: the larger of the height ratio (half height over backdrop height) and the
      // width ratio, never below 1. Example: a 1280x720 screen without music and a 640x240
      // backdrop give 1.5 and 2.0, so the scale is 2.0.
      float scale = Math.max(scaleY, (float)numerator / (float)denominator);
      scale = Math.max(scale, 1.0F);
      this.viewport.setScale(scale, scale);
      // Centers the scaled backdrop horizontally and puts its bottom on halfHeight; in the example
      // tx = (1280 - 1280) / 2 = 0 and ty = 360 - 480 = -120.
      float translateX = (float)this.screenWidth - (float)this.screenScaler.width * scale;
      translateX /= 2.0F;
      float translateY = (float)this.halfHeight;
      translateY -= (float)this.screenScaler.height * scale;
      this.viewport.tx = translateX;
      this.viewport.ty = translateY;
      // Each player gets the backdrop scale and stands at (halfWidth, halfHeight), the bottom
      // center of the band.
      for (int i = 0; i < this.players.length; i++) {
        app.render.AnimationPlayer transform = (app.render.AnimationPlayer) this.players[i].extraData;
        transform.scaleX = scale;
        transform.scaleY = scale;
        transform.x = this.halfWidth;
        transform.y = this.halfHeight;
      }
      this.leftPanel.layoutWidgets();
      if (this.hasSecondSlot()) {
        this.rightPanel.layoutWidgets();
      }

      this.activeView.layoutPanels();
      // The message logs fit around the left panel: the top log runs from y 95 to 40 pixels above
      // the panel, and the bottom log is a 100 pixel strip below it.
      mojo.Rect2 panelLayout = this.leftPanel.getBounds();
      int topLabelLimit = panelLayout.top - 40 - 95;
      this.topLabel.setBounds(0, 95, this.screenWidth, topLabelLimit);
      int bottomLabelTop = panelLayout.top + panelLayout.height;
      this.bottomLabel.setBounds(0, bottomLabelTop, this.screenWidth, 100);
      this.updateOverlayLayout(false);
   }

   @Override
   public final void onEnter() {
      mojo.GlRenderer.markStateDirty();
      mojo.GlRenderer.clearScreen(1285);
      // Applies the viewport computed by relayoutScreen to the backdrop before the players are
      // activated.
      this.screenScaler.setTransform(this.viewport);
      for (int i = 0; i < this.players.length; i++) {
        ((app.render.AnimationPlayer) this.players[i].extraData).activate();
      }
      this.activeView.onRemoved();
      this.scene.onRemoved();
   }

   @Override
   public final void onPointerMove(int x, int y) {
      if(this.touchState == 1) {
         this.scene.onPointerDragged(x, y);
      }

   }

   @Override
   public final void onPointerDown(int x, int y) {
      // Reset on every press; a press that the scene does not capture gets no drag or release.
      this.touchState = 0;
      this.scene.onPointerPressed(x, y);
      if(this.scene.isCaptured()) {
         this.touchState = 1;
      }

   }

   @Override
   public final void onPointerUp(int x, int y) {
      if(this.touchState == 1) {
         this.scene.onPointerReleased(x, y);
      }

      this.touchState = 0;
   }

   @Override
   public final int computeInputState(int source, int code, int state, int[] axes) {
      // Combines the edge bits of axes 4 and 5 with the zone masks of the two sticks (axes 0-1 and
      // 2-3).
      state |= Activity.edgeBits(axes[4], axes[5]);
      state |= Activity.computeZoneMask(axes[0], axes[1], 16, 17, 14, 15);
      state |= Activity.computeZoneMask(axes[2], axes[3], 21, 22, 19, 20);
      // Copies bit 4 into bit 2 and then clears bit 4 (-17 is ~16). Example: 0x10 becomes 0x14 and
      // then 0x04.
      state |= (state >> 4 & 1) << 2;
      state &= -17;
      return state;
   }

   @Override
   public final int mapKeyCode(int keyCode) {
      // Only the low byte is compared, but unmatched codes return the full keyCode. Example: 0x160
      // has low byte 96 and maps to 2.
      int code = keyCode & 255;
      if(code == 106) {
         return 13;
      } else {
         switch(code) {
         case 96:
            return 2;
         case 97:
            return 9;
         case 98:
            return 10;
         case 99:
            return 11;
         case 100:
            return 12;
         default:
            return keyCode;
         }
      }
   }

   @Override
   public final void readFrom(mojo.ByteReader reader) {
      // Set before reading so that the static helpers work as soon as loading ends.
      instance = this;
      // A short count comes first, then each player's data in order from the same reader, so the
      // read order must match the stream.
      this.players = new DataReader[reader.readShort()];

      for(int i = 0; i < this.players.length; ++i) {
         DataReader player = new DataReader(0);
         player.readFrom(reader);
         this.players[i] = player;
      }

   }

   public final void refreshPointerState() {
      this.primaryPointer = 5;
      // Connected pointer bits live in bits 16-19 of the platform flags.
      int mask = Platform.flags >> 16 & 15;
      if(mask != 0) {
         if(this.secondaryPointer != -1) {
            // Removes the second player's pointer from the candidates; when that was the only
            // connected one, primaryPointer stays 5.
            mask &= ~(1 << this.secondaryPointer - 8);
            if(mask == 0) {
               return;
            }
         }

         // Picks the lowest remaining bit. Example: flags bits 16 and 18 give mask 0b0101; with
         // secondaryPointer 8, bit 0 is dropped and primaryPointer becomes 2 + 8 = 10.
         this.primaryPointer = Integer.numberOfTrailingZeros(mask) + 8;
         if(this.hasSecondSlot()) {
            // Both panels are laid out again because their widgets depend on which pointer each
            // player uses.
            this.leftPanel.layoutWidgets();
            this.rightPanel.layoutWidgets();
         }

      }
   }

   @Override
   public final void onConfigBitSet(int index) {
      this.refreshPointerState();
      index = mojo.GamepadInput.axisValues[index];
   }

   @Override
   public final void onConfigBitCleared() {
      this.refreshPointerState();
   }

   @Override
   public final void goBack() {
      boolean wasDirty = this.dirty;
      // Packed byte 0 stores slot 0's unit id and byte 1 slot 1's; only a changed byte is written.
      // Example: packedBytes 0x0305 with slot ids 5 and 4 leaves byte 0 and writes 4 to byte 1,
      // marking the state dirty.
      int firstStored = this.grid.packedBytes & 255;
      int firstId = this.slots[0].x;
      boolean firstChanged;
      if(firstStored == firstId) {
         firstChanged = false;
      } else {
         this.grid.setPackedByte(0, firstId);
         firstChanged = true;
      }

      this.dirty = wasDirty | firstChanged;
      if(this.hasSecondSlot()) {
         boolean dirtyBefore = this.dirty;
         int secondStored = this.grid.packedBytes >> 8 & 255;
         int secondId = this.slots[1].x;
         boolean secondChanged = true;
         if(secondStored == secondId) {
            secondChanged = false;
         } else {
            this.grid.setPackedByte(1, secondId);
         }

         this.dirty = dirtyBefore | secondChanged;
      }

      // The save is requested once for both slots, and the flag is cleared so the next exit does
      // not request it again.
      if(this.dirty) {
         this.dirty = false;
         GameActivity.instance.markSaveDirty();
      }

      mojo.GameApp.platform.onResume();
      mojo.GameApp.current.setActivity(this.parent);
   }

   @Override
   public final void onResume() {
      this.leftPanel.dispose();
      // Releases the effect that onSuspend acquires with the same id 834.
      app.game2.ScreenEffect.release(834);
   }

   @Override
   public final void onShow() {
      int pendingItemId = this.pendingItem;
      boolean allCollected;
      if (pendingItemId != 0) {
        NumUtil zoneDef = ResourceTables.instance.zonesById[pendingItemId];

        // A zone whose flags are exactly 64 names a unit record, which goes straight into slot 0;
        // any other zone is searched on the match board.
        if (zoneDef.flags == 64) {
			RecordState targetSlot = this.findSlotById(pendingItemId, 0);
			this.assignSlot(0, targetSlot);
			this.activeView2.setSelected(targetSlot);
		} else {
			MatchScreen matchView = this.activeView2;
			int entrySlot = matchView.boardData.findEntry(pendingItemId);
			int groupIdx;
			if(entrySlot == -1) {
				groupIdx = -1;
			} else {
				// Board entries come six to a group. Example: entry 13 is in group 2.
				groupIdx = entrySlot / 6;
			}

			if(groupIdx != -1) {
				matchView.selectGroup(matchView.slotGroups[groupIdx], null);
				MenuItemView targetCell = null;
				// Looks for the hand cell whose data id is the pending item; if none matches,
				// selectCell receives null.
				for(int ci = 0; ci < matchView.handGroup.items.length; ++ci) {
					MenuItemView cell = matchView.handGroup.items[ci];
					if(cell.data.x == pendingItemId) {
						targetCell = cell;
						break;
					}
				}

				matchView.selectCell(targetCell);
			}
		}

        this.pendingItem = 0;
        // Unit zones use message 42 and sound 1628, the others message 41 and sound 1627.
        allCollected = zoneDef.flags == 64;
        int soundId = allCollected ? 1628 : 1627;
        int formatId = allCollected ? 42 : 41;
        String message = app.game2.GameUtils.formatText(formatId, zoneDef.title);
        this.topLabel.push(null, message);
        playSoundThrottled(soundId);
        app.game2.SoundEffect.play(0, 1546);
      } else if (this.pendingMessage) {
        this.pendingMessage = false;
        String text = app.data.StringTable.getString(27, 0);
        this.topLabel.push(null, text);
        playSoundThrottled(1623);
      }
    }


   public final void updateOverlayLayout(boolean animate) {
      // The HUD shows the graph bit at cellSlot, then is sized from the rect that paint fills and
      // centered at the top of the screen.
      int selection = this.grid.bits.get(this.grid.cellSlot);
      this.hud.setSelection(selection);
      this.hud.paint(viewportRect, selection, selection);
      this.hud.setBounds((this.screenWidth - viewportRect.left) / 2, 0, viewportRect.left, viewportRect.top);
      // relayoutScreen passes false, so a layout change never restarts the offset animation.
      if(animate) {
         math.SplineCurve curve = (math.SplineCurve)mojo.PoolNode.pool[204];
         int now = instance.elapsedTime;
         int knot = curve.maxKnot;
         this.hud.offsetB = androidx.activity.f_2.b(knot, 720, 30, now);
      }

   }

   public final void selectSlot(int slot, int step, boolean activate) {
      // Slot -1 means the active slot; an explicit slot is activated only when asked.
      if(slot == -1) {
         slot = this.activeSlot;
      } else if(activate) {
         this.setActiveSlot(slot);
      }

      RecordState current = this.slots[slot];
      int index = this.entryList.h(current);
      int count = this.entryList.a;
      // Adding count keeps a step of -1 from going negative. Example: 5 entries, index 0, step -1
      // gives (0 - 1 + 5) % 5 = 4.
      index = (index + step + count) % count;
      if(this.hasSecondSlot()) {
         // With two players, steps past the entry the other slot holds so both never show the same
         // unit.
         int otherIndex = this.entryList.h(this.slots[slot ^ 1]);
         while(index == otherIndex) {
            index = (index + step + count) % count;
         }
      }

      current = (RecordState)this.entryList.g(index);
      this.assignSlot(slot, current);
      this.activeView2.setSelected(current);
   }

   public final void setMode(int mode) {
      // Every mode starts from an empty scene; only mode 1 adds widgets, and the layout is always
      // rerun.
      this.scene.removeAll();
      this.modeState = mode;
      if(mode == 1) {
         this.activeView = this.activeView2;
         RaceHud panel = this.leftPanel;
         app.ui.Container panelRoot = panel.screen.scene;
         panelRoot.add(panel);
         // The wheels are added next to the panel itself, in the scene root that the panel's
         // screen links to.
         panelRoot.add(panel.leftWheel);
         panelRoot.add(panel.rightWheel);
         if(panel.entry != null) {
            panel.layoutItems();
         }

         if(this.hasSecondSlot()) {
            RaceHud second = this.rightPanel;
            app.ui.Container secondRoot = second.screen.scene;
            secondRoot.add(second);
            secondRoot.add(second.leftWheel);
            secondRoot.add(second.rightWheel);
            if(second.entry != null) {
               second.layoutItems();
            }
         }

         this.activeView2.setSelected(this.slots[this.activeSlot]);
         MatchScreen view = this.activeView2;
         app.ui.Container viewRoot = view.screen.scene;
         viewRoot.add(view.groupTopLeft);
         viewRoot.add(view.groupTopRight);
         viewRoot.add(view.groupBottomLeft);
         viewRoot.add(view.groupBottomRight);
         viewRoot.add(view.groupMidLeft);
         viewRoot.add(view.groupMidRight);
         view.refreshGroups();
         RecordState selected = view.selected;
         UnitSlots board = view.boardData;
         GameScreen boardView = view.detailView;
         boardView.setEntry(selected, board);
         viewRoot.add(boardView);
         this.scene.add(this.topLabel);
         this.scene.add(this.bottomLabel);
         this.scene.add(this.secondaryButton);
         // A second player joins through this button (command 3) while there is none.
         if(!this.hasSecondSlot()) {
            this.scene.add(this.leftButton);
         }
         // The premium button is left out when the player graph's kind is 2.
         if(this.grid.getKind() != 2) {
            this.scene.add(this.rightButton);
         }

         this.scene.add(this.hud);
      }

      this.relayoutScreen();
   }

   public final void assignSlot(int slot, RecordState record) {
      this.slots[slot] = record;
      // The unit's pending dirty count sets the panel's run state even when the record is
      // unchanged.
      int pending = this.grid.findOrAddNode(record.x).dirtyCount;
      RaceHud panel;
      if(slot == 0) {
        panel = this.leftPanel;
      } else {
        panel = this.rightPanel;
      }

      panel.updateRunState(pending);
      // The panel layout is rebuilt only on a new record; the layout comes from the pool slot
      // given by the record's size.
      if(panel.entry != record) {
        panel.entry = record;
        panel.layout = (UnitDefinition)mojo.PoolNode.pool[record.size];
        panel.layoutItems();
      }

   }

   public final boolean applyTileAction(int cellId, int amount, int action) {
      // The old cell value tells whether the tile was locked (0); the cell is then set to the
      // zone's record count, its top level.
      int tile = this.grid.getCell(cellId);
      int maxGrow = ResourceTables.instance.zonesById[cellId].records.length;
      this.grid.setCell(cellId, maxGrow);
      boolean allHarvested = true;
      // Action 6 unlocks: a newly unlocked tile applies its node's stats, loads it and lists its
      // last record. Example: a zone with 3 records goes to cell 3 and records[2] is added.
      if(action == 6) {
        if(tile == 0) {
            NumUtil tileDef = ResourceTables.instance.zonesById[cellId];
            UnitSlots acc = this.grid.findOrAddNode(cellId);
            acc.applyStats(this.grid);
            acc.load(this.grid);
            int remaining = this.grid.getCell(cellId) - 1;
            this.entryList.a(tileDef.records[remaining]);
        }

        // For both kinds of action the result is true only when the tile was locked before the
        // call.
        if(tile != 0) {
            allHarvested = false;
        }

        return allHarvested;
      } else {
         if(amount > 0) {
            // Other actions with a positive amount insert the entry into the node of every listed
            // unit.
            for (int i = 0; i < this.entryList.a; i++) {
            UnitSlots ta = this.grid.findOrAddNode(((RecordState)this.entryList.g(i)).x);
			ta.insertEntry(cellId, amount, action);	
			}
         }

         if(tile != 0) {
           allHarvested = false;
         }

         return allHarvested;
      }
   }

   public final void releaseCandidate() {
      int count = this.pendingCount;
      if(count != 0) {
         int last = count - 1;
         // Pops the last pending node and flushes it into the graph.
         this.pendingCount = last;
         UnitSlots candidate = this.pendingSlots[last];
         candidate.flush(this.grid, true);
         count = this.pendingCount;
         if(count > 0) {
            // The new last node's dirty count becomes the minimum, or MAX_VALUE when the list is
            // empty.
            count = this.pendingSlots[count - 1].dirtyCount;
         } else {
            count = Integer.MAX_VALUE;
         }

         this.minPendingCost = count;
         int pageIndex = candidate.pageIndex;
         String message = app.game2.GameUtils.formatText(35, ResourceTables.instance.zonesById[pageIndex].title);
         this.topLabel.push(null, message);
         playSoundThrottled(1630);
         RaceHud panel = this.leftPanel;
         // Any panel showing the released unit has its run state reset to 0.
         if(panel.entry != null && panel.entry.x == pageIndex) {
            panel.updateRunState(0);
         }

         if(this.hasSecondSlot()) {
            panel = this.rightPanel;
            if(panel.entry != null && panel.entry.x == pageIndex) {
               panel.updateRunState(0);
            }
         }

         MatchScreen view = this.activeView2;
         // The six groups are refreshed only when the match view shows the released unit, and the
         // open group reloads at its scroll position.
         if(view.selected != null && view.selected.x == pageIndex) {
            view.updateGroup(view.groupTopLeft);
            view.updateGroup(view.groupTopRight);
            view.updateGroup(view.groupBottomLeft);
            view.updateGroup(view.groupBottomRight);
            view.updateGroup(view.groupMidLeft);
            view.updateGroup(view.groupMidRight);
            if(view.activeGroup != null) {
               view.loadGroup(view.activeGroup.scrollY);
            }
         }

      }
   }

   public final void beginSecondSlot(int pointer) {
      this.secondaryPointer = pointer;
      // Slot 1 starts on slot 0's unit; selectSlot then steps it one entry on, skipping slot 0's
      // entry, and makes it active.
      this.slots[1] = this.slots[0];
      this.selectSlot(1, 1, true);
      // Rebuilding mode 1 drops the join button, which setMode adds only for one player.
      if(this.modeState == 1) {
         this.setMode(this.modeState);
      }

      this.topLabel.elapsed = 0;
      this.topLabel.head = 0;
      this.topLabel.tail = 0;
      mojo.SpriteQuad leftIcon = app.data.GameApp.loadFont(8);
      mojo.SpriteQuad rightIcon = app.data.GameApp.loadFont(9);
      TexturedQuad quad = this.overlay;
      // The combined icon is rebuilt only when either font icon changed; geometry and index buffer
      // are allocated once and reused.
      if(quad.regionA != leftIcon || quad.regionB != rightIcon) {
         quad.regionA = leftIcon;
         quad.regionB = rightIcon;
         mojo.SpriteQuad separator = mojo.SpriteQuad.getPooled(15);
         quad.texture = separator.region;
         quad.textureWidth = quad.texture.widthPx;
         quad.textureHeight = quad.texture.heightPx;
         if(quad.geometry == null) {
            quad.geometry = new GeometryData();
            quad.geometry.allocate(12, 8338);
            quad.indexBuffer = mojo.GlRenderer.createBuffer(12, 8338, false);
         }

         // Layout is left icon, 5 px gap, separator, 5 px gap, right icon. Example: widths 32, 2
         // and 40 give 84, with the separator at x 37 and the right icon at 44.
         int totalWidth = leftIcon.width + 10 + separator.width + rightIcon.width;
         int maxHeight = leftIcon.height;
         if(rightIcon.height > maxHeight) {
            maxHeight = rightIcon.height;
         }

         if(separator.height > maxHeight) {
            maxHeight = separator.height;
         }

         quad.width = totalWidth;
         quad.height = maxHeight;
         int separatorY = (maxHeight - separator.height) / 2;
         int separatorX = 0 + leftIcon.width + 5;
         // The offsets 0, 4 and 8 give each of the three quads four of the 12 slots uploaded
         // below.
         quad.addQuad(quad.geometry, 0, 0, 0, leftIcon);
         quad.addQuad(quad.geometry, 4, 0 + leftIcon.width + 5, separatorY, separator);
         quad.addQuad(quad.geometry, 8, separatorX + separator.width + 5, 0, rightIcon);
         quad.indexBuffer.uploadRegion(quad.geometry, 0, 0, 12);
         quad.vertexCount = 18;
         quad.vertexBuffer = mojo.Sprite.getGeometry(3);
      }

      String hint = app.data.StringTable.getString(34, 0);
      this.bottomLabel.push(quad, hint);
      this.refreshPointerState();
   }

   /**
    * Builds the garage on its first enter: the scene, its buttons, one HUD per player, the loadout
    * editor, the energy display and the two message logs, and lists every unit at its owned level.
    */
   public final void createWidgets() {
      // Takes the hub's player state as the unit graph used by every later call.
      NodeGraph graph = this.grid = GameActivity.instance.playerState;
      app.ui.Container2 root = this.scene = new app.ui.Container2();
      root.touchState = new app.ui.TouchState();
      this.screenScaler = app.config.StyleSheet.themeState.source;
      this.primaryButton = app.game2.GameUtils.createWidget(this, 0, null, null);
      this.secondaryButton = app.data.GameApp.instance.createView(root, this, 1);
      this.rightButton = app.game2.GameUtils.createWidget(this, 2, mojo.Base.NLS("PREMIUM"), null);
      app.game2.GameUtils.setClip(this.rightButton, 2, 4, 40, app.data.GameApp.pageOffset, app.data.GameApp.pageOffset, 30);
      this.leftButton = app.game2.GameUtils.createWidget(this, 3, app.data.StringTable.getString(32, 0), app.data.GameApp.loadFont(9));
      app.game2.GameUtils.setClip(this.leftButton, 1, 4, 40, app.data.GameApp.pageOffset, app.data.GameApp.pageOffset, 30);
      this.leftPanel = new RaceHud(0);
      this.rightPanel = new RaceHud(1);
      RaceHud[] panels = {this.leftPanel, this.rightPanel};
      for (RaceHud panel : panels) {
         panel.screen = this;
         panel.setupComponents();
      }
      MatchScreen view = this.activeView2 = this.activeView = new MatchScreen();
      view.screen = this;
      view.initLayout();
      SkillSlotView energy = this.hud = new SkillSlotView();
      energy.setCompact(true);
      int[] style = app.game2.GameConfig.textColors;
      (this.topLabel = new MessageLog()).init(app.data.GameApp.fontOverlay, style);
      (this.bottomLabel = new MessageLog()).init(app.data.GameApp.fontHint, style);
      // The garage always starts with one player.
      this.secondaryPointer = -1;
      this.firstTick = true;
      this.entryList.d();
      TileLayer[] units = ResourceTables.instance.groups;
      for (TileLayer unit : units) {
         // A unit never owned is listed at its first record; otherwise at the record for its owned
         // level.
         int owned = Math.max(graph.getCell(unit.id), 1);
         this.entryList.a(unit.records[owned - 1]);
         // A unit's node takes the upgrades of its tiles once (load sets keyCode), as applyTileAction's unlock does.
         UnitSlots node = graph.findOrAddNode(unit.id);
         if (node.keyCode == 0) {
            node.load(graph);
         }
      }
      RecordState first = (RecordState) this.entryList.g(0);
      // Restores slot 0 from the id in packed byte 0, falling back to the first listed unit.
      RecordState chosen = this.findSlotById(graph.packedBytes & 255, first.x);
      this.slots[0] = chosen != null ? chosen : first;
      this.refreshPointerState();
   }

   @Override
   public final void onSuspend() {
      if(this.scene == null) {
         this.createWidgets();
      }

      if(this.gameState == 0) {
         this.gameState = 1;
      }

      // Each entry into the screen starts with an empty top log.
      MessageLog log = this.topLabel;
      log.elapsed = 0;
      log.head = 0;
      log.tail = 0;
      com.android.billingclient.api.y_2 list = this.entryList;
      int count = list.a;
      int minCost = Integer.MAX_VALUE;
      int found = 0;

      for(int i = 0; i < count; ++i) {
         RecordState record = (RecordState)list.g(i);
         UnitSlots node = this.grid.findOrAddNode(record.x);
         int cost = node.dirtyCount;
         if(cost != 0) {
            minCost = Math.min(minCost, cost);
            // Keys are MAX_VALUE minus the cost, so a larger cost gives a smaller key.
            this.sortKeys[found] = Integer.MAX_VALUE - cost;
            this.pendingSlots[found] = node;
            ++found;
         }
      }

      this.minPendingCost = minCost;
      this.pendingCount = found;
      util.MathUtil.sortByKey(found, this.sortKeys, this.pendingSlots);
      if(this.firstTick) {
         this.firstTick = false;
         // On the first entry, hub time in units of 720 is compared with the smallest pending
         // cost. Example: elapsedTotal 7200 gives 10, so a minimum cost of 8 releases one
         // candidate.
         int elapsedUnits = (int)(GameActivity.instance.elapsedTotal / 720L);
         if(elapsedUnits >= this.minPendingCost && this.pendingCount != 0) {
            this.releaseCandidate();
         }
      }

      int total = list.a;
      int idleCount = 0;

      for(int i = 0; i < total; ++i) {
         RecordState record = (RecordState)list.g(i);
         UnitSlots node = this.grid.findOrAddNode(record.x);
         // Counts units with nothing pending that cannot advance either.
         if(node.dirtyCount == 0 && !node.canAdvance(this.grid)) {
            ++idleCount;
         }
      }

      // When no unit is idle, one pending candidate is released (1 - 0 = 1).
      if(idleCount < 1 && this.pendingCount != 0) {
         int toRelease = 1 - idleCount;
         for(int i = 0; i < toRelease; ++i) {
            this.releaseCandidate();
         }
      }

      if(this.needsRefresh) {
         this.needsRefresh = false;
         int size = list.a;

         for(int i = 0; i < size; ++i) {
            RecordState record = (RecordState)list.g(i);
            UnitSlots node = this.grid.findOrAddNode(record.x);
            NodeGraph graph = this.grid;

            // Clear entries that have a low byte set but no high byte.
            for(int e = 0; e < node.entries.length; ++e) {
               short value = node.entries[e];
               // Example: 0x0005 is cleared and 0x0105 kept; each node's six groups are then
               // filled again.
               if((value & 255) != 0 && value >> 8 == 0) {
                  node.entries[e] = 0;
               }
            }

            node.fillGroup(graph, 0);
            node.fillGroup(graph, 1);
            node.fillGroup(graph, 2);
            node.fillGroup(graph, 3);
            node.fillGroup(graph, 4);
            node.fillGroup(graph, 5);
         }
      }

      // Forces setActiveSlot(0) to apply its highlight even if slot 0 was already active.
      this.activeSlot = -1;
      this.setActiveSlot(0);
      RecordState first = this.slots[0];
      this.assignSlot(0, first);
      this.activeView2.setSelected(first);
      this.activeView2.resetState();
      if(this.hasSecondSlot()) {
         this.assignSlot(1, this.slots[1]);
      }

      this.setMode(1);
      // Held until onResume releases it.
      app.game2.ScreenEffect.acquire(834);
   }

   public final boolean hasSecondSlot() {
	   return this.secondaryPointer != -1;
   }

   public final void handleCommand(int command, Object source, Object data) {
      // Only the low byte of the event type selects the command.
      command &= 255;
      switch(command) {
      case 0:
      case 1:
         if(this.modeState == 1) {
            this.modeState = 0;
         }

         this.goBack();
         break;
      case 2:
         playTapSound();
         mojo.GameApp.current.attachActivity(StoreActivity.instance);
         break;
      case 3:
         int mask = Platform.flags >> 16 & 15;
         // Joins on the lowest connected pointer (bit index + 8), or on pointer 6 when none is
         // connected.
         if(Integer.bitCount(mask) != 0) {
            this.beginSecondSlot(Integer.numberOfTrailingZeros(mask) + 8);
            break;
         }

         this.beginSecondSlot(6);
         break;
      case 4:
         app.data.PlatformMenuScreen menuScreen = app.data.PlatformMenuScreen.INSTANCE;
         Platform.openMenu();
      }

   }

   @Override
   public final void onTick() {
      // The frame delta is scaleMode.
      int delta = mojo.GameApp.scaleMode;
      this.elapsedTime += delta;
      // The garage's item animations run on the hub's clock, which only advances here meanwhile.
      GameActivity.instance.elapsedTime += delta;

      for(int i = 0; i < this.players.length; ++i) {
         DataReader player = this.players[i];
         ((app.render.AnimationPlayer)player.extraData).advance(delta);
         // A player that finished its animation starts a random frame from its own list; an empty
         // list leaves it idle.
         if(!((app.render.AnimationPlayer)player.extraData).isPlaying()) {
            short[] frames = (short[])player.parsedData;
            int last = frames.length - 1;
            if(last >= 0) {
               short frame = frames[util.MathUtil.randomInt(last)];
               ((app.render.AnimationPlayer)player.extraData).setFrameTiming(frame, 1);
            }
         }
      }

      this.leftPanel.renderFrame(delta);
      // The right panel runs only while there is a second player.
      if(this.hasSecondSlot()) {
         this.rightPanel.renderFrame(delta);
      }

      this.scene.onUpdate();
   }

   public final void setActiveSlot(int slot) {
      if(this.activeSlot == slot) {
         return;
      }

      this.activeSlot = slot;
      RaceHud active;
      if(slot == 0) {
         active = this.leftPanel;
      } else {
         active = this.rightPanel;
      }

      RaceHud inactive;
      if(slot == 0) {
         inactive = this.rightPanel;
      } else {
         inactive = this.leftPanel;
      }

      // Only the active panel is highlighted and has working wheels.
      active.highlighted = true;
      active.leftWheel.setEnabled(true);
      active.rightWheel.setEnabled(true);
      inactive.highlighted = false;
      inactive.leftWheel.setEnabled(false);
      inactive.rightWheel.setEnabled(false);
   }

   public final RecordState findSlotById(int primaryId, int fallbackId) {
      for(int ci = 0; ci < this.entryList.a; ++ci) {
         RecordState entry = (RecordState)this.entryList.g(ci);
         if(entry.x == primaryId) {
            return entry;
         }
      }

      // A fallback id of 0 means no fallback; null is returned when neither id is listed.
      if((fallbackId != 0)) {
         for(int idx = 0; idx < this.entryList.a; ++idx) {
            RecordState entry = (RecordState)this.entryList.g(idx);
            if(entry.x == fallbackId) {
              return entry;
            }
          }
       }

      return null;
   }

   @Override
   public final void handleEvent(int type, Object source, Object data) {
      // Widget events are routed by the widget's event type through handleCommand; purchase
      // service events are ignored.
      if(source instanceof app.ui.Widget) {
         this.handleCommand(((app.ui.Widget)source).eventType, source, data);
      } else if(source instanceof PurchaseService) {
         ;
      }

   }
}
