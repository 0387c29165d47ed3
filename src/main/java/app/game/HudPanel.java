/*
 * Shows a panel of label and value rows for an ItemData. setModel fills the rows and sizes the
 * panel, onUpdate refreshes the percentage each frame, and onRemoved draws backgrounds, labels and
 * a highlight image. rowLabels holds pairs: row r's label at 2r and its value at 2r + 1. A
 * rowHeight of zero hides the panel and skips both updating and drawing.
 */
package app.game;

import app.data.StringTable;
import app.game2.GameUtils;
import app.mesh.MeshBuilder;
import n2.Settings;
import app.ui.Widget;
import app.widget.TextLabel;
import app.widget.TextMeasurer;
import mojo.GameApp;
import mojo.GlRenderer;
import mojo.Sprite;

public final class HudPanel extends Widget {

    public ItemData model;
    public TextEditBuffer screen;
    public TextLabel timerLabel;
    public TextLabel[] rowLabels;
    public TextLabel subLabel;
    public TextLabel headerLabel;
    public int rowHeight;
    public int rowCount;
    public int rightEdge;
    public int percent;
    public int highlightColor;
    public int highlightRow;
    public int highlightX;
    public boolean flashing;
    public int bottomPad;

    /**
     * Fetches string stringId from StringTable and returns a new renderer from the measurer
     * showing it, with setIndex -7483963.
     */
    public static TextLabel createLabel(TextMeasurer measurer, int stringId) {
        String text = StringTable.getString(stringId, 0);
        TextLabel label = measurer.createRenderer();
        label.setIndex(-7483963);
        label.setText(0, text);
        return label;
    }

    // formats the value with a separator between groups of three digits
    public static Settings formatNumber(int value) {
        // Returns the shared GameUtils.stringBuffer after clearing it, so the text lasts only
        // until the next caller clears it again.
        Settings buf = GameUtils.stringBuffer;
        buf.length = 0;
        char separator = GameApp.textChar;
        // Example: 1234567 prints as 7 chars, groupCount (7 - 1) / 3 = 2, initialGroup 1, giving
        // 1, separator, 234, separator, 567; for -1234 the sign is left out of the count, giving
        // -1 then 234.
        int absValue = Math.abs(value);
        if (absValue < 1000) {
            buf.appendInt(value);
        } else {
            Settings tmp = TextMeasurer.charBuffer;
            tmp.length = 0;
            tmp.appendInt(value);
            int len = tmp.length;
            int groupCount = (value >= 0 ? len - 1 : len - 2) / 3;
            int initialGroup = len - groupCount * 3;
            buf.ensureCapacity(buf.length + initialGroup);
            System.arraycopy(tmp.chars, 0, buf.chars, buf.length, initialGroup);
            buf.length += initialGroup;
            int pos = initialGroup;
            for (int i = 0; i < groupCount; pos += 3, i++) {
                buf.appendChar(separator);
                buf.ensureCapacity(buf.length + 3);
                System.arraycopy(tmp.chars, pos, buf.chars, buf.length, 3);
                buf.length += 3;
            }
        }
        return buf;
    }

    @Override
    public final void onUpdate() {
        if (rowHeight == 0) {
            return;
        }
        int newPercent = (int) (model.progress * 100.0F);
        // Text and color change only when the whole percent changes; rowLabels[1] is row 0's
        // value, and its setIndex switches at 100.
        if (percent != newPercent) {
            percent = newPercent;
            TextLabel pctLabel = rowLabels[1];
            Settings buf = GameUtils.stringBuffer;
            buf.length = 0;
            buf.appendInt(newPercent);
            buf.appendChar('%');
            pctLabel.setChars(buf.chars, buf.length, 0);
            pctLabel.setIndex(newPercent < 100 ? -6684673 : -8824);
        }
    }

    @Override
    public final void onPointerReleased(int x, int y) {
    }

    @Override
    public final void onRemoved() {
        if (rowHeight == 0) {
            return;
        }
        int left = this.left;
        int top = this.top;
        // Mask 4 limits the gray backgrounds to row 2 when top < 0 and left > 0; -1 gives every
        // row one, fading 255, 205, 155 by row.
        int highlightMask = (top < 0 && left > 0) ? 4 : -1;
        int pad = bottomPad;
        int panelWidth = screen.gapEnd;
        int rowY = top;
        for (int row = 0; row < rowCount; row++) {
            TextEditBuffer buf = screen;
            float x = left;
            GlRenderer.setOffset(x, rowY);
            buf.release();
            TextLabel label = rowLabels[row * 2];
            TextLabel value = rowLabels[row * 2 + 1];
            // Labels sit 16 in from each side of screen.gapEnd, 48 minus bottomPad below the row
            // top; rows are 65 apart.
            float textY = rowY + 48 - pad;
            label.moveTo(left + 16, textY, 5);
            value.moveTo(left + panelWidth - 16, textY, 6);
            if ((1 << row & highlightMask) != 0) {
                int alpha = 255 - row * 50;
                int color = Sprite.grayToArgb(alpha);
                GameUtils.drawAt(x, rowY + 24, 1358, color);
            }
            if (row == highlightRow) {
                GameUtils.drawAt(highlightX + left, rowY + 24, highlightColor, -1);
            }
            rowY += 65;
        }
        if (flashing) {
            top += 24;
            float midY = top;
            GameUtils.drawAt(left, midY, 1359, -1);
            GameUtils.drawAt(left + panelWidth - 2, midY, 1359, -1);
        }
    }

    /**
     * Returns early for the same model. If the model is null or disabled, rowHeight is set to 0.
     * Otherwise rows are rebuilt from rowCount 0: the percent, then the zone name or the formatted
     * maxValue, then rangeStart ^ rangeEnd.
     */
    public final void setModel(ItemData data) {
        if (this.model == data) {
            return;
        }
        model = data;
        if (data == null || !data.enabled) {
            rowHeight = 0;
            return;
        }
        rowCount = 0;
        int pct = (int) (data.progress * 100.0F);
        percent = pct;
        TextLabel timer = this.timerLabel;
        Settings buf = GameUtils.stringBuffer;
        buf.length = 0;
        buf.appendInt(pct);
        buf.appendChar('%');
        int pctColor = percent < 100 ? -7483963 : -8824;
        addRow(timer, buf, pctColor);
        short zoneId = data.extraValue;
        if (zoneId != 0) {
            NumUtil zone = ResourceTables.instance.zonesById[zoneId];
            TextLabel label = subLabel;
            String name = zone.name;
            int offset = rowCount++ * 2;
            rowLabels[offset] = label;
            rowLabels[offset + 1].setText(0, name).setIndex(-7483963);
        } else {
            Settings priceText = formatNumber(data.maxValue);
            addRow(subLabel, priceText, -833437);
        }
        int xor = data.rangeStart ^ data.rangeEnd;
        Settings xorText = formatNumber(xor);
        addRow(headerLabel, xorText, -7483963);
        highlightRow = 1;
        // priceLimit is drawn as the row 1 highlight. With a zone row it also selects the
        // MeshBuilder part whose bounds give the icon width; without one, 12 is used.
        short iconIndex = (short) (highlightColor = data.priceLimit);
        int gapEnd = screen.gapEnd;
        TextLabel valueLabel = rowLabels[3];
        int iconWidth;
        if (zoneId != 0) {
            MeshBuilder.parts[iconIndex].resetBounds();
            iconWidth = (int) (MeshBuilder.boxA.maxX - MeshBuilder.boxA.minX);
        } else {
            iconWidth = 12;
        }
        // E.g. gapEnd 300 and value width 60 give 300 - 16 - 60 - 12 - 12 = 200 for a 12-wide
        // icon.
        highlightX = gapEnd - 16 - valueLabel.getWidth() - 12 - iconWidth;
        rightEdge = gapEnd;
        int rows = rowCount;
        // Three rows give 17 * 2 + 48 * 3 = 178; never below 48.
        rowHeight = Math.max(17 * (rows - 1) + 48 * rows, 48);
    }

    /**
     * Stores the label at the even slot and writes value's chars and color into the preallocated
     * value label at the odd slot.
     */
    public final void addRow(TextLabel label, Settings value, int color) {
        int offset = rowCount++ * 2;
        rowLabels[offset] = label;
        rowLabels[offset + 1].setChars(value.chars, value.length, 0).setIndex(color);
    }
}
