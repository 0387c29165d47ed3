/*
 * Lays out a row made of an optional icon, an optional text label and an optional badge. paint
 * reports the measured content size by writing the width into bounds.left and the height into
 * bounds.top, and onRemoved places the icon and label inside the widget's margins. setLabel takes
 * its TextLabel from a static cache keyed by the text, so cells showing the same text share one
 * renderer.
 */
package app.game;

import app.data.GameApp;
import app.ui.Widget;
import app.widget.TextLabel;
import game.entity.CounterHashMap;
import mojo.Rect2;
import mojo.Sprite;

public final class ProductCell extends Widget {
    public static final CounterHashMap iconCache = new CounterHashMap(1);

    public TextLabel label;
    public int labelColor;
    public Sprite icon;
    public int iconColor;
    public int width2;
    public int height3;
    public ProductLabel badge;

    public ProductCell() {
        setEnabled(true);
    }

    @Override
    public final void paint(Rect2 bounds, int maxWidth, int maxHeight) {
        // The icon box (width2 by height3) is counted even when no icon is set, while the gap of 6
        // is added only when both label and icon exist. For example, width2 = 40 with a 100-wide
        // label gives 146.
        int contentWidth = width2;
        int contentHeight = height3;
        if(label != null) {
            contentWidth += label.getWidth();
            contentHeight = Math.max(contentHeight, (int) label.height);
        }
        if(label != null && icon != null) {
            contentWidth = contentWidth + 6;
        }
        bounds.left = contentWidth;
        bounds.top = contentHeight;
    }

    @Override
    public final void onRemoved() {
        pushBounds();
        // Placement starts at the bottom-left inside the margins. The icon is centred in its box,
        // and the label starts 6 past the box with its bottom resting on y.
        int x = left + anchor.marginLeft;
        int y = top + height - anchor.marginBottom;
        if(icon != null) {
            icon.index = iconColor;
            icon.moveTo(x + width2 / 2, y - height3 / 2, 48);
            x = x + width2;
            x = x + 6;
        }
        if(label != null) {
            float labelHeight = label.height;
            label.setIndex(labelColor);
            label.moveTo(x, y - labelHeight, 5);
        }
        if(badge != null) {
            badge.onRemoved();
        }
    }

    public final void setLabel(int color, String text) {
        labelColor = color;
        CounterHashMap cache = iconCache;
        int cached = cache.findObjectSlot(text);
        TextLabel labelObj = null;
        if(cached >= 0) {
            labelObj = (TextLabel) ((Object[]) cache.values)[cached];
        }
        if(labelObj == null) {
            labelObj = GameApp.fontMenu.createRenderer();
            labelObj.setText(0, text);
            // The slot is looked up again after growing because a resize can move entries. A
            // negative result encodes the free slot, so -4 becomes index 3.
            cache.ensureCapacity(cache.size + 1);
            int slot = cache.findObjectSlot(text);
            if(slot >= 0) {
                Object[] values = (Object[]) cache.values;
                Object previous = values[slot];
                values[slot] = labelObj;
            } else {
                cache.size++;
                slot = -slot - 1;
                ((Object[]) cache.keys)[slot] = text;
                ((Object[]) cache.values)[slot] = labelObj;
            }
        }
        label = labelObj;
    }
}
