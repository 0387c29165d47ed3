/*
 * Button holding a HeaderWidget, a row of MenuItemView slots and optional title and footer labels.
 * It keeps at most one selected item and places the items in one horizontal row at the header's
 * margins. When drawing, it draws the header panels, then the column labels, then the labels and
 * each item on top. A tap on an item is forwarded as this panel's own event, carrying the item, or
 * null for an empty slot. bindItem fills one slot and refreshes the footer text.
 */
package app.game;

import app.ui.Alignment;
import app.ui.Button;
import app.widget.TextLabel;
import mojo.GameApp;
import mojo.GlRenderer;

public final class MenuPanel extends Button {
    public TextLabel titleLabel;
    public TextLabel footerLabel;
    public HeaderWidget headerView;
    public MenuItemView[] items;
    public MenuItemView selectedItem;
    public int scrollX;
    public int scrollY;

    @Override
    public final void onFocusChanged(boolean focused) {
        // Losing focus clears the selection. Both labels are recolored for the focused or
        // unfocused state.
        if (!focused) {
            selectView(null);
        }

        if (titleLabel != null) {
            titleLabel.setIndex(focused ? -4525596 : -11561338);
        }

        if (footerLabel != null) {
            footerLabel.setIndex(focused ? -4525596 : -9465967);
        }
    }

    /**
     * Matching is by reference. The result is null when no slot holds target, and a null target
     * matches the first empty slot.
     */
    public final MenuItemView findItemView(RecordState target) {
        for (int i = 0; i < items.length; i++) {
            MenuItemView item = items[i];
            if (item.data == target) {
                return item;
            }
        }

        return null;
    }

    /**
     * Only items whose state changes are touched, so an already selected item keeps its lastTick.
     * Passing null deselects every item.
     */
    public final void selectView(MenuItemView selection) {
        if (selectedItem != selection) {
            selectedItem = selection;
            for (int i = 0; i < items.length; i++) {
                MenuItemView item = items[i];
                boolean shouldSelect = item == selection;
                if (item.selected != shouldSelect) {
                    item.selected = shouldSelect;
                    if (shouldSelect) {
                        item.lastTick = GameActivity.instance.elapsedTime;
                    }
                }
            }
        }
    }

    /**
     * column becomes the item's slotIndex flag bits. A non-null state starts both visualTimer and
     * animCycleLimit 360 ahead before the icons are refreshed. A null state keeps the item's old
     * timers and icons but clears the footer. The footer shows the owner's name, wrapped to
     * marginX - 20.
     */
    public final void bindItem(int slot, int column, RecordState state) {
        MenuItemView item = items[slot];
        item.data = state;
        item.slotIndex = column;
        if (state != null) {
            item.visualTimer = item.animCycleLimit = GameApp.sdkLevel + 360;
            item.updateIcon();
        }

        if (footerLabel != null) {
            if (state != null) {
                NumUtil base = state.owner;
                String wrapped = footerLabel.measurer.wrapText((headerView.marginX - 20), base.name);
                footerLabel.setText(0, wrapped);
            } else {
                footerLabel.setText(0, "");
            }
        }
    }

    @Override
    public final void handleEvent(int eventType, Object sourceA, Object sourceB) {
        // An empty slot forwards null and leaves the selection unchanged.
        MenuItemView item = (MenuItemView) sourceA;
        if ((item.data == null ? 1 : 0) != 0) {
            item = null;
        } else {
            selectView(item);
        }

        dispatchEvent(this.eventType, item);
    }

    @Override
    public final void onBoundsChanged() {
        // With marginX 20, itemWidth 100 and gap 10, the items start at left + 20, left + 130 and
        // left + 240.
        int itemX = left + headerView.marginX;
        int itemY = top + headerView.marginY;
        int itemSize = headerView.itemWidth;
        int tileSize = headerView.gap + itemSize;
        for (int i = 0; i < items.length; i++) {
            items[i].setBounds(itemX, itemY, itemSize, itemSize);
            itemX += tileSize;
        }
    }

    @Override
    public final void onRemoved() {
        int containerOffsetX = left;
        int containerOffsetY = top;
        HeaderWidget hv = headerView;
        // Panel flag bit 0 turns on the shared header tint for the panel drawing, and the renderer
        // state is marked dirty afterwards.
        boolean isEnabled = (flags & 1) != 0;

        GlRenderer.setDepthFunc(-1);
        GlRenderer.setOffset(containerOffsetX, containerOffsetY);
        if (isEnabled) {
            GlRenderer.setTintColor(HeaderWidget.shared);
        }

        hv.leftIcon.draw();
        // These offsets use itemCount - 90, the same split HeaderWidget.setup makes when building
        // the right panel.
        if ((hv.flags & 1) != 0) {
            GlRenderer.setOffset((float) (containerOffsetX + hv.itemCount - 90), (float) (containerOffsetY + 10));
            hv.rightIcon.draw();
            HeaderWidget.bgImage.translate(containerOffsetX + hv.itemCount - 90, containerOffsetY - 10);
            HeaderWidget.borderImage.moveTo((float) (containerOffsetX + hv.itemCount - 11), (float) (containerOffsetY + 10), 8);
        }

        if (isEnabled) {
            GlRenderer.markStateDirty();
        }

        int positionX = containerOffsetX + hv.marginX;
        int positionY = containerOffsetY + hv.marginY;
        int slotSpacing = hv.itemWidth + hv.gap;
        int column = 0;
        // One label is drawn per header column at the same spacing as the items. columnCount is
        // separate from items.length.
        while (column < hv.columnCount) {
            hv.label.translate(positionX, positionY);
            positionX += slotSpacing;
            column++;
        }

        if (titleLabel != null) {
            titleLabel.translate((left + 10), (top + 10));
        }

        if (footerLabel != null) {
            // The footer's bottom sits 10 px above the panel's bottom edge.
            footerLabel.translate((left + 10), (top + height - 10 - footerLabel.getHeight()));
        }

        // Items are drawn last, so they appear over the panels and labels.
        for (int i = 0; i < items.length; i++) {
            MenuItemView item = items[i];
            item.onRemoved();
        }
    }

    @Override
    public final void onUpdate() {
        int index = 0;
        while (index < items.length) {
            MenuItemView item = items[index];
            item.onUpdate();
            index++;
        }
    }

    public MenuPanel() {
        setEnabled(true);
        anchor = Alignment.DEFAULT_ANCHOR;
    }
}
