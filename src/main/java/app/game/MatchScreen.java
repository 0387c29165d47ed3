/*
 * Drives a screen where records are arranged into six category panels fed from a shared hand
 * panel, and where the focused hand record can be upgraded by spending a balance held in
 * playerState. initLayout must run first because it fetches playerState and builds every widget,
 * and setSelected must run before the panels are used because it loads boardData. setupGroup
 * registers this screen as listener of each panel, and handleMessage and keyPressed route input to
 * selectGroup, selectCell, moveFocus, moveCursor and tryUpgrade. Those methods share activeGroup,
 * focusedCell and enabledMask: loadGroup fills the hand from boardData.entries, and assignItem
 * writes placements back into boardData and recomputes the hand flags.
 */
package app.game;

import androidx.activity.f_2;
import app.config.StyleSheet;
import app.data.GameApp;
import app.data.StringTable;
import app.game2.GameConfig;
import app.game2.GameUtils;
import app.game2.SoundEffect;
import n2.Settings;
import app.ui.Container;
import app.ui.Container2;
import app.ui.LayoutParams;
import app.ui.TouchState;
import app.ui.Widget;
import util.MathUtil;
import app.widget.TextLabel;
import game.entity.NodeGraph;
import game.entity.UnitSlots;
import math.SplineCurve;
import mojo.PoolNode;
import mojo.Rect2;
import mojo.SpriteQuad;
import mojo.Texture;

public final class MatchScreen extends ObjectEventHandler
{
    /**
     * Grid descriptors that setupGroup hands to the panels as headerView; their columnCount,
     * itemWidth, itemCount and rowHeight drive item creation in setupGroup and placement in
     * layoutPanels.
     */
    public final HeaderWidget mainBox = new HeaderWidget();
    public final HeaderWidget sideBox = new HeaderWidget();
    public final HeaderWidget costBox = new HeaderWidget();
    public final HeaderWidget cardBox = new HeaderWidget();

    public final MenuPanel groupTopLeft = new MenuPanel();
    public final MenuPanel groupTopRight = new MenuPanel();
    public final MenuPanel groupBottomLeft = new MenuPanel();
    public final MenuPanel groupBottomRight = new MenuPanel();
    public final MenuPanel groupMidLeft = new MenuPanel();
    public final MenuPanel groupMidRight = new MenuPanel();
    /**
     * Unlike the six category panels, this one is never stored in mainGroups or slotGroups,
     * because setupGroup receives slotIndex -1 for it.
     */
    public final MenuPanel handGroup = new MenuPanel();             // right-side (hand) item panel

    /**
     * The record whose board is shown; setSelected compares against it to skip redundant reloads,
     * and resetState passes it to the detail view.
     */
    public RecordState selected;
    public UnitSlots boardData;
    public NodeGraph playerState;

    public MenuPanel activeGroup;                     // panel that has selection focus
    /**
     * Set by refreshGroups from boardData.canAdvance; while true, showDetails never shows the
     * upgrade button.
     */
    public boolean locked;
    public MenuItemView focusedCell;                      // hand cell that has focus
    public SpriteQuad normalBg;
    public SpriteQuad activeBg;
    public TextLabel leftLabel;
    public TextLabel rightLabel;
    public int panelX;                               // left panel left X
    public int panelRightX;                          // right panel right X
    public final InfoRowView handView;                         // info view below the hand panel
    public final GameScreen detailView;                      // detail viewer (shown when no group is active)
    public ProductCell actionButton;                       // upgrade action button
    public SkillSlotView infoPanel;   // cost display widget next to the button
    public int enabledMask;    // bit N set when hand slot N holds an entry
    /**
     * Indexed by the slotIndex given to setupGroup (0 to 5 for the category panels); the hand
     * panel is not registered here.
     */
    public final MenuPanel[] slotGroups;
    public final MenuPanel[] mainGroups;                   // the 6 category panels

    public MatchScreen()
    {
        // Index order matters: setupGroup gives each panel a matching slotIndex, and moveFocus
        // reads the index from scrollX as a position in a two-column, three-row grid.
        mainGroups = new MenuPanel[6];
        mainGroups[0] = groupTopLeft;
        mainGroups[1] = groupTopRight;
        mainGroups[2] = groupBottomLeft;
        mainGroups[3] = groupBottomRight;
        mainGroups[4] = groupMidLeft;
        mainGroups[5] = groupMidRight;
        handView = new InfoRowView();
        detailView = new GameScreen();
        slotGroups = new MenuPanel[8];
    }

    /** Refresh grid items and selection state */
    public final void refreshGroups()
    {
        // Recomputes the lock before rebinding so that showDetails, called at the end, already
        // sees the new value. Clearing focus and deselecting the active panel leaves the screen
        // with no active group, which keyPressed and moveFocus treat as entry mode.
        locked = boardData.canAdvance(playerState);
        updateGroup(groupTopLeft);
        updateGroup(groupTopRight);
        updateGroup(groupBottomLeft);
        updateGroup(groupBottomRight);
        updateGroup(groupMidLeft);
        updateGroup(groupMidRight);
        focusedCell = null;
        if (activeGroup != null)
        {
            activeGroup.setSelected(false);
            activeGroup = null;
        }
        showItem(null);
        showDetails(null);
    }

    /**
     * Builds all widgets and reads playerState, so it must run before any other method here;
     * calling it again would replace the labels, the detail contents and the panel items.
     */
    public final void initLayout()
    {
        int w, h, innerH, pad;

        playerState = GameActivity.instance.playerState;
        normalBg = SpriteQuad.getPooled(48);
        activeBg = SpriteQuad.getPooled(49);
        leftLabel = GameApp.fontOverlay.createRenderer();
        leftLabel.setIndex(-4525596);
        leftLabel.setText(0, StringTable.getString(29, 0));
        rightLabel = GameApp.fontOverlay.createRenderer();
        rightLabel.setIndex(-4525596);
        rightLabel.setText(0, StringTable.getString(30, 0));

        // Panel-box sizes depend on the layout mode
        if (StyleSheet.sfxEnabled)
        {
            // Larger boxes and padding go with the sfxEnabled layout mode, checked before
            // touchEnabled, so a device with both flags set gets these sizes.
            w = 490; h = 410; innerH = 32; pad = 16;
        }
        else if (StyleSheet.touchEnabled)
        {
            w = 450; h = 330; innerH = 12; pad = 6;
        }
        else
        {
            w = 410; h = 250; innerH = 12; pad = 6;
        }

        mainBox.setup(w, 1);
        mainBox.setBounds(128 - 44, w - 84 - 5, 50, 1, 11);

        sideBox.setup(h, 1);
        sideBox.setBounds(128 - 44, 6, 50, 2, 11);

        costBox.setup(570, 1);
        costBox.setBounds(128 - 44, 6, 50, 6, 11);

        // The card box width is two pads, five inner gaps and four 192-wide cells; in touch mode
        // that is 6*2 + 12*5 + 192*4 = 840.
        cardBox.setup(pad * 2 + innerH * 5 + 192 * 4, 0);
        cardBox.setBounds(128, pad, 6, 6, innerH);

        // Setup 6 category panels
        setupGroup(groupTopLeft, mainBox, 1, StringTable.getString(24, 0), 0, 0);
        setupGroup(groupTopRight, mainBox, 1, StringTable.getString(25, 0), 1, 1);
        setupGroup(groupBottomLeft, mainBox, 1, StringTable.getString(21, 0), 2, 2);
        setupGroup(groupBottomRight, mainBox, 1, StringTable.getString(26, 0), 3, 3);
        setupGroup(groupMidLeft, sideBox, 2, StringTable.getString(22, 0), 4, 4);
        setupGroup(groupMidRight, costBox, 3, StringTable.getString(23, 0), 5, 5);

        // Grid position of each category panel, used for directional navigation
        for (int i = 0; i < mainGroups.length; i++)
        {
            mainGroups[i].scrollX = i;
        }

        // Hand info view labels
        handView.nameLabel = GameApp.fontOverlay.createRenderer();
        handView.nameLabel.setIndex(-10822481);
        TextLabel handBody = handView.valueLabel = GameApp.fontHint.createRenderer();
        int[] textColors = GameConfig.textColors;
        // The same colour table is shared by reference with the detail view's body labels below.
        handBody.styleIndices = textColors;

        // Setup right-panel hand items row (no label)
        setupGroup(handGroup, cardBox, 4, null, -1, 0);

        // Detail view contents
        detailView.iconSprite = SpriteQuad.getPooled(53);
        detailView.iconSprite.index = GameApp.buttonHeight;
        detailView.titleLabel = GameApp.fontTitle.createRenderer();
        detailView.titleLabel.setIndex(-10822481);
        detailView.bodyLabel = GameApp.fontHint.createRenderer();
        detailView.bodyLabel.styleIndices = textColors;
        detailView.frame = GameUtils.createPanelA();
        detailView.frame.rebuild(380, 35, 1);
        Texture previewTexture = GameUtils.loadTexture(1088);
        TextEditBuffer preview = new TextEditBuffer();
        detailView.preview = preview;
        preview.chars = previewTexture;
        preview.setSize(370, 80);
        detailView.sectionIcon = SpriteQuad.getPooled(84);
        detailView.sectionLabel = StyleSheet.font.createRenderer();
        detailView.sectionLabel.setIndex(-11561338);
        detailView.sectionLabel.setText(0, StringTable.getString(40, 0));
        SpriteQuad bar = SpriteQuad.getPooled(85);
        detailView.barSprite = bar;
        bar.index = -15847368;
        detailView.barFill = bar.createSubQuad(0, 0, bar.width, bar.height);
        detailView.barFill.index = -11561338;
        detailView.statIcon = SpriteQuad.getPooled(82);
        detailView.statLabel = StyleSheet.font.createRenderer();
        detailView.statLabel.setIndex(-11561338);
        detailView.statLabel.setText(0, StringTable.getString(38, 0));
        detailView.statValueLabel = StyleSheet.font.createRenderer();
        detailView.statValueLabel.setIndex(-11561338);
        detailView.extraIcon = SpriteQuad.getPooled(83);
        detailView.extraLabel = StyleSheet.font.createRenderer();
        detailView.extraLabel.setIndex(-3979866);
        detailView.extraValueLabel = StyleSheet.font.createRenderer();
        detailView.extraValueLabel.setIndex(-3979866);
        detailView.extraBodyLabel = GameApp.fontHint.createRenderer();
        detailView.extraBodyLabel.styleIndices = textColors;
        detailView.extraLabel.setText(0, StringTable.getString(39, 0));
        // Only these languages use the localized layout
        detailView.localized = "en,cs,es,pl".indexOf(MathUtil.languageCode) != -1;

        // Event type 5 on this button reaches handleMessage, which calls tryUpgrade.
        actionButton = GameUtils.createWidget(this, 5, StringTable.getString(55, 0), null);

        GameUtils.setClip(actionButton,
                2, 4, 40, GameApp.pageOffset + 0,
                GameApp.pageOffset, 30);

        infoPanel = new SkillSlotView();
        infoPanel.setCompact(false);
        infoPanel.padLeft = 0;
        infoPanel.padRight = 0;
        infoPanel.padTop = 0;
        infoPanel.padBottom = 0;
    }

    /** Rebind a group's slots, flagging the ones already moved */
    public final void updateGroup(final MenuPanel panel)
    {
        // scrollY holds the group index given as slotIndex to setupGroup and selects the group's
        // row in boardData. Each column's item is rebound with only the 0x20 flag, and only when
        // its dirty bit is set; all other flag bits are cleared.
        int scrollY = panel.scrollY;
        int childW = panel.headerView.columnCount;

        for (int col = 0; col < childW; col++)
        {
            final RecordState ds = boardData.getSlotItem(scrollY, col);
            // First dirty-mask bit of each group, one nibble per group
            int slotFlags = boardData.dirtyMask & (1 << (((6566416 >> scrollY * 4) & 0xf) + col));
            int flags2 = (slotFlags != 0) ? 0x20 : 0;

            panel.bindItem(col, flags2, ds);
        }
    }

    /** Load a group's entries into the hand panel and set enabledMask */
    public final void loadGroup(int personId)
    {
        // Rebuilds the hand for group pid from boardData.entries[pid*6 .. pid*6+5]. Each entry
        // packs a zone id in its low byte and a level in its high byte; entry 0, or an id with no
        // zone, leaves that cell empty and its enabledMask bit clear. The flags per cell feed
        // selectCell (bits 4 and 32 block placement) and selectGroup (bit 32 plays a sound).
        final int pid = personId;

        // Reset hand panel
        handGroup.selectedItem = null;
        // Cleared before rebinding because empty entries are skipped below, and the old data in
        // those cells must not survive.
        for (int i = 0; i < handGroup.items.length; i++)
        {
            final MenuItemView view = handGroup.items[i];
            view.data = null;
            view.selected = false;
        }
        if (handGroup.footerLabel != null)
        {
            handGroup.footerLabel.setText(0, "");
        }
        handGroup.setSelected(false);
        handGroup.scrollY = pid;

        int newMask = 0;

        for (int col = 0; col < 6; col++)
        {
            short entry = boardData.entries[pid * 6 + col];
            NumUtil tb = null;
            if (entry != 0)
            {
                tb = ResourceTables.instance.zonesById[entry & 0x00FF];
            }
            if (tb == null)
            {
                continue;
            }
            newMask |= 1 << col;

            // With entry 0x0203 the zone is 3 and the level is 2, so the record shown is
            // records[1]; level 0 also maps to records[0] but adds bit 4 through the value 6.
            int level = entry >> 8;
            int levelIdx = Math.max(level - 1, 0);
            final RecordState ds = tb.records[levelIdx];
            int flags = (level != 0) ? 2 : 6;

            // Check: type already placed?
            final UnitSlots slots = this.boardData;
            short targetItem = tb.typeId;
            boolean found = false;
            // Bit 8 marks a type that already sits in some board slot; only the low byte of each
            // slot is compared.
            for (int i = 0; i < slots.slots.length; i++)
            {
                if ((slots.slots[i] & 255) == targetItem)
                {
                    found = true;
                    break;
                }
            }
            if (found)
            {
                flags |= 8;
            }

            // Check: type moved? (the first matching slot decides)
            final UnitSlots slots2 = this.boardData;
            short targetItem2 = tb.typeId;
            boolean moved = false;
            // Only the first slot holding the type is tested against dirtyMask; a later dirty
            // duplicate does not set bit 32.
            for (int i = 0; i < slots2.slots.length; i++)
            {
                if ((slots2.slots[i] & 255) == targetItem2)
                {
                    moved = (slots2.dirtyMask & (1 << i)) != 0;
                    break;
                }
            }
            if (moved)
            {
                flags |= 32;
            }
            else if (ds != null)
            {
                final RecordState rec = nextUpgrade(ds);
                boolean ok = false;
                if (rec != null)
                {
                    int cost = rec.y;
                    // When keyCode is 105 the cost is halved with integer division, for example 75
                    // becomes 37; tryUpgrade, assignItem and showDetails apply the same rule so
                    // their affordability checks agree.
                    if (this.boardData.keyCode == 105)
                    {
                        cost /= 2;
                    }
                    if (cost <= this.playerState.bits.get(this.playerState.cellSlot))
                    {
                        ok = true;
                    }
                }
                if (ok)
                {
                    flags |= 16;
                }
            }
            handGroup.bindItem(col, flags, ds);
        }

        // Written only after the loop, so moveCursor never sees a partial mask; focus and the info
        // displays are reset because the old focused cell may now hold different data.
        this.enabledMask = newMask;
        this.focusedCell = null;

        this.showItem(null);
        showDetails(null);
    }

    /** Get the record of the next upgrade level, or null at the last level */
    public final RecordState nextUpgrade(final RecordState ds)
    {
        // Reads the current level of the record's type from the high byte of its boardData entry,
        // or 0 if the type has no entry. Because records[k] holds level k+1, the returned
        // records[level] is the record one level up: with three records, level 2 returns
        // records[2] and level 3 returns null. A missing entry returns records[0].
        int level = 0;
        final NumUtil tb = ds.owner;
        final int index = this.boardData.findEntry(tb.typeId);
        if (index != -1)
        {
            level = this.boardData.entries[index] >> 8;
        }
        if (level >= tb.records.length)
        {
            return null;
        }
        return tb.records[level + 1 - 1];
    }

    // Setup a MenuPanel widget with its grid data, items and listeners
    public final void setupGroup(final MenuPanel panel, final HeaderWidget gridData,
                            int listenerIndex, final String label, int slotIndex, int column)
    {
        // Fills panel.items with one MenuItemView per grid column and wires listeners in two
        // directions: each item reports to the panel, and the panel reports to this screen with
        // listenerIndex as its event type. Must run after the HeaderWidget is set up, since it
        // reads columnCount and itemWidth.
        int i;
        panel.scrollX = column;
        panel.headerView = gridData;
        panel.scrollY = slotIndex;

        if (label != null)
        {
            panel.titleLabel = GameApp.fontOverlay.createRenderer();
            panel.titleLabel.setIndex(-11561338);
            panel.titleLabel.setText(0, label);
        }

        int itemW = gridData.itemWidth;
        // Item art is scaled against a 128-pixel base, so an itemWidth of 96 gives a scale of
        // 0.75.
        float scale = itemW / 128.0F;
        int cols = gridData.columnCount;
        panel.items = new MenuItemView[cols];
        for (i = 0; i < panel.items.length; i++)
        {
            final MenuItemView view = new MenuItemView();
            view.rank = i;
            view.selected = false;
            view.lastTick = Integer.MAX_VALUE;
            view.scale = scale;
            view.eventType = 1;
            view.addListener(panel);
            panel.items[i] = view;
        }

        // Only single-column panels get a footer label; loadGroup checks for null before clearing
        // it.
        if (cols == 1)
        {
            panel.footerLabel = (StyleSheet.touchEnabled ? GameApp.fontOverlay : GameApp.fontHint).createRenderer();
            panel.footerLabel.setIndex(-9465967);
        }

        // Add items as children
        panel.ensureCapacity(panel.childCount + panel.items.length);
        for (i = 0; i < panel.items.length; i++)
        {
            Widget widget = panel.items[i];
            panel.children[panel.childCount++] = widget;
            widget.parent = panel;
        }

        panel.eventType = listenerIndex;
        panel.addListener(this);

        if (slotIndex != -1)
        {
            slotGroups[slotIndex] = panel;
        }
    }

    /** Move focus with 2D navigation over the category panels */
    public final void moveFocus(int dc, int dr, boolean wrap)
    {
        // Treats each panel's scrollX as a cell in a two-column, three-row grid (row = scrollX /
        // 2, column = scrollX % 2) and clamps moves at the edges. With a group active, moving up
        // from the top row leaves panel mode through resetState; a clamped move that lands on the
        // same panel does nothing. With no group active, only a non-wrapping move that is not
        // upward enters the grid, at panel 0. For example scrollX 3 is row 1, column 1; dc +1
        // clamps to column 1, yields 3 and returns.
        int newSlot = 0;
        if (activeGroup != null)
        {
            if (activeGroup != null)
            {
                int sc = activeGroup.scrollX;
                int sr = sc / 2;
                int sc2 = sc % 2;
                if (sr != 0 || dr != -1)
                {
                    sc2 = MathUtil.clamp(sc2 + dc, 0, 1);
                    sr = MathUtil.clamp(sr + dr, 0, 2);
                    newSlot = sc2 + sr * 2;
                    if (sc != newSlot)
                    {
                    }
                    else
                    {
                        return;
                    }
                }
                else
                {
                    resetState();
                    return;
                }
            }
        }
        else if (!wrap && dr != -1)
        {
        }
        else
        {
            return;
        }
        selectGroup(mainGroups[newSlot], null);
    }

    /** Move cursor within the hand panel, skipping empty slots */
    public final void moveCursor(int dir)
    {
        // Requires an active group and at least one filled hand slot. maxRank is one past the
        // highest filled slot, and adding maxRank before the modulo keeps the step non-negative
        // for dir -1. With mask 0b101101 and focus on rank 3, dir +1 tries 4 (empty) and lands on
        // 5; from 5 it wraps to 0. If the search returns to the starting rank, nothing changes.
        int newRank;
        MenuPanel panel = activeGroup;
        if (panel == null || enabledMask == 0)
        {
            return;
        }
        int maxRank = 32 - Integer.numberOfLeadingZeros(enabledMask);
        // With no focus yet, or only slot 0 filled, the cursor lands on the first filled slot.
        if (focusedCell == null || maxRank <= 1)
        {
            newRank = Integer.numberOfTrailingZeros(enabledMask);
        }
        else
        {
            int oldRank = focusedCell.rank;
            newRank = oldRank;
            do
            {
                newRank = (newRank + dir + maxRank) % maxRank;
            }
            while ((enabledMask & (1 << newRank)) == 0);
            if (oldRank == newRank)
            {
                return;
            }
        }
        selectCell(handGroup.items[newRank]);
    }

    /** Select group panel and item */
    public final void selectGroup(final MenuPanel panel, final MenuItemView view)
    {
        // Switching panels reloads the hand for that panel's group and, if the detail view is
        // showing, swaps it out for the hand panel and its info view. A given item, or item 0 of a
        // filled single-column panel, then drives the hand selection and the info displays. The
        // sound is played at most once per call, because changed is recomputed from the hand focus
        // once an item is involved.
        MenuItemView activeView;
        boolean changed = false;
        if (activeGroup != panel)
        {
            activeGroup = panel;
            groupTopLeft.setSelected(groupTopLeft == panel);
            groupTopRight.setSelected(groupTopRight == panel);
            groupBottomLeft.setSelected(groupBottomLeft == panel);
            groupBottomRight.setSelected(groupBottomRight == panel);
            groupMidLeft.setSelected(groupMidLeft == panel);
            groupMidRight.setSelected(groupMidRight == panel);
            loadGroup(panel.scrollY);
            changed = true;
            GameScreen detailPanel = this.detailView;
            if (detailPanel.isAttached())
            {
                Container parent = this.screen.scene;
                Container widget = handGroup;
                detailPanel.removeFromParent();
                parent.add(widget);
                parent.add(handView);
            }
        }
        int itemCount = panel.headerView.columnCount;
        MenuItemView activeView2 = view;
        if (activeView2 == null && itemCount == 1)
        {
            activeView = panel.items[0];
            if (activeView.data != null)
            {
                panel.selectView(activeView);
                activeView2 = activeView;
            }
        }

        if (activeView2 != null)
        {
            // Bit 32 here is the dirty flag that updateGroup sets on group items.
            if ((activeView2.slotIndex & 32) != 0)
            {
                GameActivity2.playSoundThrottled(1623);
            }
            final RecordState ds = activeView2.data;
            if (ds != null)
            {
                final MenuItemView resultView = handGroup.findItemView(ds);
                handGroup.selectView(resultView);
            }
            // Compared against the previous focus so that choosing an item whose record is already
            // focused stays silent.
            changed = handGroup.selectedItem != focusedCell;
            focusedCell = handGroup.selectedItem;

            if (changed)
            {
                SoundEffect.play(0.0f, 1488);
            }
            showItem(ds);
            showDetails(ds);
            return;
        }
        if (changed)
        {
            SoundEffect.play(0.0f, 1488);
            showItem(null);
        }
    }

    /** Select a hand cell and place its record into the active group */
    public final void selectCell(MenuItemView item)
    {
        // Focus moves to the cell even when it is empty, but placement needs a record and reads
        // activeGroup without a null check, so callers must ensure a group is active. Placement is
        // skipped when the panel's selected item is dirty (0x20) or the cell has bit 4 (level 0)
        // or bit 32 (moved), as set by loadGroup and assignItem.
        if (item == null) { return; }
        MenuItemView oldCell = focusedCell;
        focusedCell = item;
        handGroup.selectView(item);
        final RecordState rec = item.data;
        if (rec == null) { return; }

        showItem(rec);
        showDetails(rec);

        MenuPanel activePanel = activeGroup;
        boolean selectedMoved = activePanel.selectedItem != null
                && (activePanel.selectedItem.slotIndex & 0x20) != 0;

        if (!selectedMoved && (item.slotIndex & 4) == 0 && (item.slotIndex & 32) == 0)
        {
            final MenuItemView view = activePanel.findItemView(rec);
            if (view != null)
            {
                // A second press on the same focused cell whose record is already selected in the
                // panel removes it from that slot; a first press only selects it.
                if (view.selected && oldCell == item)
                {
                    SoundEffect.play(0.0f, 1489);
                    assignItem(activePanel, view.rank, null);
                }
                else
                {
                    SoundEffect.play(0.0f, 1488);
                    activePanel.selectView(view);
                }
                return;
            }
            SoundEffect.play(0.0f, 1486);
            int cc = activePanel.headerView.columnCount;

            // Where the record goes depends on the panel width: a single-column panel replaces its
            // only slot, a six-column panel uses the hand cell's own rank, and any other panel
            // takes its first empty slot, leaving the board unchanged when all slots are full.
            if (cc == 1)
            {
                this.assignItem(activePanel, 0, rec);
                return;
            }
            if (cc == 6)
            {
                assignItem(activePanel, item.rank, rec);
                return;
            }
            MenuItemView assignView = null;
            for (int i = 0; i < activePanel.items.length; i++)
            {
                MenuItemView other = activePanel.items[i];
                if (other.data == null)
                {
                    assignView = other;
                    break;
                }
            }
            if (assignView != null)
            {
                this.assignItem(activePanel, assignView.rank, rec);
            }
            return;
        }

        if (item != oldCell)
        {
            SoundEffect.play(0.0f, 1488);
        }
    }

    /** Upgrade the focused cell if the player can afford it */
    public final void tryUpgrade()
    {
        // Returns silently without a focused record or a next level. When the cost exceeds the
        // balance at playerState.bits[cellSlot], it shows a message, sets the HUD offset and plays
        // sounds without changing state. Otherwise it deducts the cost and writes the new level
        // into the entry's high byte. The focused cell then shows the new record, and that record
        // replaces the old one in the active panel, or goes through selectCell if the panel did
        // not hold it.
        MenuItemView cell = this.focusedCell;
        if (cell == null) { return; }
        RecordState rec = cell.data;
        if (rec == null) { return; }
        RecordState upgradeDs = this.nextUpgrade(rec);
        if (upgradeDs == null) { return; }
        int cost = upgradeDs.y;
        if (this.boardData.keyCode == 105)
        {
            cost /= 2;
        }
        NodeGraph node = this.playerState;
        int energy = node.bits.get(node.cellSlot);
        if (cost > energy)
        {
            GameActivity2 game = this.screen;
            game.topLabel.push(null, StringTable.getString(28, 0));
            SkillSlotView hud = game.hud;
            SplineCurve curve = (SplineCurve) PoolNode.pool[203];
            int elapsed = GameActivity2.instance.elapsedTime;
            int max = curve.maxKnot;
            Settings settings = GameUtils.stringBuffer;
            // f_2.b receives the curve's maxKnot, two constants and the elapsed time, and its
            // result becomes the HUD offset.
            hud.offsetA = f_2.b(max, 720, 30, elapsed);
            SoundEffect.play(0.0f, 1487);
            GameActivity2.playSoundThrottled(1625);
            return;
        }
        SoundEffect.play(0.0f, 1490);
        NodeGraph node2 = this.playerState;
        // The balance is deducted before the entry is rewritten, and updateOverlayLayout runs
        // right after so the displayed balance follows.
        node2.bits.set(node2.cellSlot, energy - cost);
        this.screen.updateOverlayLayout(true);
        final NumUtil tb = upgradeDs.owner;
        final short targetItem = tb.typeId;
        UnitSlots zoneTab = this.boardData;
        int index = zoneTab.findEntry(targetItem);
        short tileData = targetItem;
        int currentLevel = (index == -1) ? 0 : (zoneTab.entries[index] >> 8);
        int nextLevel = currentLevel + 1;
        UnitSlots zoneTab2 = this.boardData;
        int index2 = zoneTab2.findEntry(targetItem);
        if (index2 != -1)
        {
            // The low byte keeps the type id and the high byte gets the new level: type 3 going
            // from level 1 to 2 stores 3 | (2 << 8) = 0x203. When the type has no entry, nothing
            // is written here, but the cell and panel are still updated below.
            zoneTab2.entries[index2] = (short) (tileData | (nextLevel << 8));
        }
        GameActivity2.instance.dirty = true;
        final RecordState upgraded = tb.records[nextLevel - 1];
        MenuItemView cellView = this.focusedCell;
        cellView.data = upgraded;
        // Flags are cleared because they belonged to the old level; assignItem below recomputes
        // them for every filled hand cell, reading the entry that was just rewritten.
        cellView.slotIndex = 0;
        if (upgraded != null)
        {
            int n2 = mojo.GameApp.sdkLevel;
            n2 += 0x168;
            cellView.visualTimer = n2;
            cellView.animCycleLimit = n2;
            cellView.updateIcon();
        }
        MenuPanel activePanel = this.activeGroup;
        final MenuItemView view = activePanel.findItemView(rec);
        if (view != null)
        {
            // Replacing in place keeps the slot index and goes through assignItem, so
            // boardData.setSlot and the dirty flag are updated along with the view.
            assignItem(activePanel, view.rank, upgraded);
            this.showItem(upgraded);
            this.showDetails(upgraded);
            return;
        }
        this.selectCell(this.focusedCell);
    }

    /** Set the selected record and reload its board data */
    public final void setSelected(final RecordState state)
    {
        // Calling again with the same record does nothing, so a board is never reloaded twice in a
        // row. findOrAddNode keys the board on state.x; the panels are refreshed only when the
        // top-left panel is attached, which stands in for the whole screen being shown.
        if (this.selected == state)
        {
            return;
        }
        this.selected = state;
        this.boardData = this.playerState.findOrAddNode(state.x);
        MenuPanel leftPanel = groupTopLeft;
        if (leftPanel.isAttached())
        {
            refreshGroups();
            detailView.setEntry(state, boardData);
            resetState();
        }
    }

    /**
     * Returns to the detail view: if it is already attached nothing happens; otherwise the hand
     * panel and its info view are removed, focus and group selection are cleared, and the detail
     * view is added and bound to the current record and board. refreshGroups, moveFocus and
     * setSelected reach it.
     */
    public final void resetState()
    {
        GameScreen detailViewPanel = detailView;
        if (detailViewPanel.isAttached())
        {
            return;
        }
        handGroup.removeFromParent();
        handView.removeFromParent();
        focusedCell = null;
        if (activeGroup != null)
        {
            activeGroup.setSelected(false);
            activeGroup = null;
        }
        screen.scene.add(detailViewPanel);
        detailViewPanel.setEntry(this.selected, this.boardData);
        showDetails(null);
    }

    /** Assign a record to a group slot and refresh the hand flags */
    public final void assignItem(MenuPanel panel, int idx, RecordState rec)
    {
        // Updates the panel view and boardData.setSlot for the group in panel.scrollY, then
        // recomputes the flags of every filled hand cell, because a placement can change which
        // types are placed or moved. Here the type is matched against rec2.x, not the zone's
        // typeId as in loadGroup, and the result goes straight into slotIndex with updateIcon.
        panel.bindItem(idx, 0, rec);
        if (rec != null)
        {
            // Only a non-null record is selected; removing an item (rec null) leaves the panel's
            // selection as it was.
            panel.selectView(panel.items[idx]);
        }
        int personId = panel.scrollY;
        boardData.setSlot(personId, idx, rec);
        GameActivity2.instance.dirty = true;

        // Hand entries are read from the group the hand was loaded for, which can differ from
        // panel.scrollY.
        int scrollY = handGroup.scrollY;
        int itemW = handGroup.headerView.columnCount;
        for (int i = 0; i < itemW; i++)
        {
            MenuItemView view = handGroup.items[i];
            RecordState rec2 = view.data;
            if (rec2 == null) { continue; }

            int entry = boardData.entries[scrollY * 6 + i];
            int level = entry >> 8;
            int flags = (level != 0) ? 2 : 6;
            UnitSlots zoneTab = boardData;
            int targetItem = rec2.x;
            boolean found = false;
            for (int k = 0; k < zoneTab.slots.length; k++)
            {
                if ((zoneTab.slots[k] & 255) == targetItem)
                {
                    found = true;
                    break;
                }
            }
            if (found)
            {
                flags |= 8;
            }
            UnitSlots slotTab = boardData;
            int targetItem2 = rec2.x;
            boolean moved = false;
            for (int k = 0; k < slotTab.slots.length; k++)
            {
                if ((slotTab.slots[k] & 255) == targetItem2)
                {
                    moved = (slotTab.dirtyMask & (1 << k)) != 0;
                    break;
                }
            }

            if (moved)
            {
                flags |= 32;
            }
            else
            {
                RecordState ds = nextUpgrade(rec2);
                boolean energyOk = false;
                if (ds != null)
                {
                    int cost = ds.y;
                    if (boardData.keyCode == 105)
                    {
                        cost /= 2;
                    }
                    NodeGraph node = playerState;
                    energyOk = cost <= node.bits.get(node.cellSlot);
                }
                if (energyOk)
                {
                    flags |= 16;
                }
            }
            view.slotIndex = flags;
            view.updateIcon();
        }
    }

    /**
     * The level passed to the info view is the high byte of the type's entry, or 0 when boardData
     * has no entry for data.x; a null record clears the view.
     */
    public final void showItem(RecordState data)
    {
        InfoRowView itemDataView = this.handView;
        if (data == null)
        {
            itemDataView.bindData(0, null);
        }
        else
        {
            int entry = this.boardData.findEntry(data.x);
            int level = (entry == -1) ? 0 : (this.boardData.entries[entry] >> 8);
            itemDataView.bindData(level, data);
        }
    }

    /**
     * Lays out the left grid so that it ends gapH left of the screen centre, and the hand and
     * detail views start gapH right of it. itemCount is used as the panel width. With halfWidth
     * 640, gapH 17 and itemCount 200, panelX = 640 - 17 - 400 - 20 = 203 and the second column
     * starts at 423, so the right column ends at 623.
     */
    public final void layoutPanels()
    {
        int gapH;
        int hw = screen.halfWidth;
        int hh = screen.halfHeight;
        if (StyleSheet.sfxEnabled)
        {
            gapH = 27;
        }
        else
        {
            gapH = 17;
        }
        panelX = (hw - gapH) - mainBox.itemCount * 2 - 20;
        int topY = (hh - 5) + 20;
        int itemW = mainBox.itemCount;
        int gap20 = 20;
        int col2X = panelX + itemW + gap20;
        int row2Y = topY + mainBox.rowHeight + gap20;
        // Main box groups: A=top-left, B=top-right, C=bottom-left, D=bottom-right
        groupTopLeft.setBounds(panelX, topY, mainBox.itemCount, mainBox.rowHeight);
        groupTopRight.setBounds(col2X, topY, mainBox.itemCount, mainBox.rowHeight);
        groupBottomLeft.setBounds(panelX, row2Y, mainBox.itemCount, mainBox.rowHeight);
        groupBottomRight.setBounds(col2X, row2Y, mainBox.itemCount, mainBox.rowHeight);
        // Third row: E and F
        int midRowY = topY + (row2Y - topY) * 2;
        groupMidLeft.setBounds(panelX, midRowY, sideBox.itemCount, sideBox.rowHeight);
        int midRightX = panelX + sideBox.itemCount + gap20;
        groupMidRight.setBounds(midRightX, midRowY, costBox.itemCount, costBox.rowHeight);

        panelRightX = (hw + gapH) + cardBox.itemCount;
        int rightBoxX = hw + gapH;
        handGroup.setBounds(rightBoxX, topY, cardBox.itemCount, cardBox.rowHeight);
        int infoY = topY + cardBox.rowHeight + 16;
        // The info view reaches down to 100 pixels above the screen bottom; in touch mode it and
        // the detail content also stretch to the right screen edge minus pageOffset.
        int infoH = screen.screenHeight - 100 - infoY;
        int infoW = cardBox.itemCount;
        if (StyleSheet.touchEnabled)
        {
            infoW = screen.screenWidth - rightBoxX - GameApp.pageOffset;
        }
        handView.width3 = cardBox.itemCount;
        handView.setBounds(rightBoxX, infoY, infoW, infoH);
        int panelW = StyleSheet.touchEnabled
                ? screen.screenWidth - rightBoxX - GameApp.pageOffset
                : cardBox.itemCount;
        detailView.contentWidth = panelW;
        detailView.setBounds(rightBoxX, topY, screen.screenWidth - rightBoxX,
                screen.screenHeight - topY);
    }

    public final void showDetails(final RecordState data)
    {
        // The button and cost panel are removed first so that each call starts from a clean state
        // and every early return leaves them hidden: on a null record, while locked, while
        // boardData has dirty entries, or at the last level.
        this.actionButton.removeFromParent();
        this.infoPanel.removeFromParent();
        if (data == null)
        {
            return;
        }
        if (this.locked)
        {
            return;
        }
        if (this.boardData.dirtyCount != 0)
        {
            return;
        }
        final RecordState upgradeRs = this.nextUpgrade(data);
        if (upgradeRs == null)
        {
            return;
        }
        int cost = upgradeRs.y;
        if (this.boardData.keyCode == 105)
        {
            cost /= 2;
        }
        this.infoPanel.setSelection(cost);
        // The label text index depends on whether the next record's kind is positive, and the
        // colour falls back to a fixed value when the balance does not cover the (possibly halved)
        // cost.
        boolean hasNext = upgradeRs.kind > 0;
        boolean canAfford = cost <= this.playerState.bits.get(this.playerState.cellSlot);
        int msgIndex = hasNext ? 60 : 55;
        int labelColor = canAfford ? GameApp.buttonHeight : -12303292;
        String text = StringTable.getString(msgIndex, 0);
        this.actionButton.setLabel(labelColor, text);
        Container2 scene = this.screen.scene;
        scene.add(this.actionButton);
        // Placed by its LayoutParams at once: its bounds place the cost panel below.
        app.ui.Layout.arrangeChild(this.actionButton, 0, 0, scene.width, scene.height);
        scene.setFocus(this.actionButton);
        scene.add(this.infoPanel);
        Rect2 br = this.actionButton.getBounds();
        LayoutParams bp = this.actionButton.anchor;
        int bx = br.left + bp.marginLeft - 12;
        int by = br.top + br.height - bp.marginBottom;
        SkillSlotView panel = this.infoPanel;
        int screenW = mojo.GameApp.width;
        int screenH = mojo.GameApp.height;
        // paint fills the pooled rectangle, whose left and top are read as the panel's width and
        // height; the panel is then placed with its right edge at bx and its bottom at by.
        Rect2 sl = GameUtils.pool;
        panel.paint(sl, screenW, screenH);
        int pw = sl.left + 0;
        int ph = sl.top + 0;
        panel.setBounds(bx + (-pw), by + (-ph), pw, ph);
    }

    /**
     * Key codes come in pairs that map to one action. Horizontal keys move between panel columns,
     * and with no active group they press the HUD buttons of the active slot instead. Vertical
     * keys move between rows. The confirm pair goes to the detail view when it is shown, otherwise
     * to the upgrade button if it is attached. Cursor keys step through the hand.
     */
    @Override
    public final void keyPressed(int key)
    {
        switch (key)
        {
            case 7:
            case 8:
            {
                RaceHud panel = screen.activeSlot == 0 ? screen.leftPanel : screen.rightPanel;
                panel.setButtonState(key, true);
                break;
            }
            case 11:
            case 16:
            {
                moveFocus(-1, 0, true);
                if (activeGroup == null)
                {
                    RaceHud panel = screen.activeSlot == 0 ? screen.leftPanel : screen.rightPanel;
                    panel.setButtonState(7, true);
                }
                break;
            }
            case 12:
            case 17:
            {
                moveFocus(1, 0, true);
                if (activeGroup == null)
                {
                    RaceHud panel = screen.activeSlot == 0 ? screen.leftPanel : screen.rightPanel;
                    panel.setButtonState(8, true);
                }
                break;
            }
            case 9:
            case 14:
                moveFocus(0, -1, false);
                break;
            case 10:
            case 15:
                moveFocus(0, 1, false);
                break;
            case 5:
            case 88:
                if (detailView.isAttached())
                {
                    detailView.keyPressed(key);
                }
                else if (this.actionButton.isAttached())
                {
                    this.actionButton.updateActivity();
                    this.tryUpgrade();
                }
                break;
            case 21:
            case 366:
                moveCursor(-1);
                break;
            case 22:
            case 110:
                moveCursor(1);
                break;
            case 3:
            case 13:
                if (activeGroup == null)
                {
                    selectGroup(mainGroups[0], null);
                }
                else
                {
                    moveCursor(1);
                }
                break;
            case 23:
                if (activeGroup != null)
                {
                    selectCell(this.focusedCell);
                }
                break;
        }
    }

    /**
     * Releasing a horizontal key switches the screen's slot only when no group is active, or when
     * the key is one of the two HUD button codes themselves, so moving between panels does not
     * also change slots.
     */
    @Override
    public final void keyReleased(int key)
    {
        switch (key)
        {
            case 7:
            case 11:
            case 16:
            {
                if (key != 7 && activeGroup != null)
                {
                    return;
                }
                GameActivity2.playTapSound();
                screen.selectSlot(-1, -1, false);
                RaceHud panel = screen.activeSlot == 0 ? screen.leftPanel : screen.rightPanel;
                panel.setButtonState(7, false);
                break;
            }
            case 8:
            case 12:
            case 17:
            {
                if (key != 8 && activeGroup != null)
                {
                    return;
                }
                GameActivity2.playTapSound();
                screen.selectSlot(-1, 1, false);
                RaceHud panel = screen.activeSlot == 0 ? screen.leftPanel : screen.rightPanel;
                panel.setButtonState(8, false);
                break;
            }
            case 5:
            case 88:
                if (detailView.isAttached())
                {
                    detailView.keyReleased(key);
                }
                else
                {
                    this.actionButton.consumePress();
                }
                break;
        }
    }

    /**
     * Positions the background quad at the screen centre, choosing the quad by layout mode, then
     * the left label at panelX and the right label at panelRightX, the latter only when the hand
     * panel is shown. Extra font glyphs above the labels and the action button's label placement
     * depend on slotActive.
     */
    @Override
    public final void onRemoved()
    {
        int hw = screen.halfWidth;
        int hh = screen.halfHeight;
        boolean isActive = StyleSheet.sfxEnabled;
        int slotPointer = screen.activeSlot == 0 ? screen.primaryPointer : screen.secondaryPointer;
        // Hints are drawn only while the pointer is in the 8..11 range
        boolean slotActive = ((1 << slotPointer) & 0xf00) != 0;
        SpriteQuad bg = isActive ? activeBg : normalBg;
        SpriteQuad bgQuad = bg;
        bgQuad.moveTo(hw, hh, 20);
        // Left label
        leftLabel.moveTo((float) (panelX + 10), (float) (hh - 10), 8);
        if (slotActive)
        {
            GameApp.loadFont(10)
                    .moveTo(panelX + 10, hh - 10 - leftLabel.getHeight() - 8, 8);
        }
        // Right label, only if the hand panel is shown
        if (handGroup.isAttached())
        {
            rightLabel.moveTo(panelRightX - 10, hh - 10, 10);
            if (slotActive)
            {
                GameApp.loadFont(15).moveTo(
                        panelRightX - 10,
                        hh - 10 - rightLabel.getHeight() - 8, 10);
            }
        }
        if (slotActive)
        {
            ProductLabel.layoutLabel(4, 2, actionButton);
        }
    }

    /**
     * Only the low byte of the event is used. Types 1 to 3 come from the category panels and 4
     * from the hand panel, matching the listener indices given in setupGroup; 5 comes from the
     * action button created in initLayout.
     */
    @Override
    public final void handleMessage(int event, Object arg0, Object arg1)
    {
        int eventCode = event & 255;
        switch (eventCode)
        {
            case 1:
            case 2:
            case 3:
            {
                MenuPanel mh = (MenuPanel) arg0;
                MenuItemView mc = (MenuItemView) arg1;
                selectGroup(mh, mc);
                break;
            }
            case 4:
            {
                MenuPanel mh = (MenuPanel) arg0;
                MenuItemView mc = (MenuItemView) arg1;
                selectCell(mc);
                break;
            }
            case 5:
            {
                tryUpgrade();
                break;
            }
        }
    }
}
