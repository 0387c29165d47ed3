/*
 * Draws one row with an entry's name, its wrapped value text and a line of level markers. bindData
 * stores the entry and level and fills both labels, and onRemoved draws from that state. The
 * number of markers is entry.flags: filled ones up to level, then empty ones up to the maximum.
 */
package app.game;

import app.game2.GameUtils;
import app.ui.Alignment;
import app.ui.Widget;
import app.widget.TextLabel;
import math.Affine2;

public final class InfoRowView extends Widget {
    public RecordState entry;
    public TextLabel nameLabel;
    public TextLabel valueLabel;
    public int level;
    public int width3;

    @Override
    public final void onRemoved() {
        boolean hasEntry = !(entry == null);
        if (!hasEntry) {
            return;
        }

        int centerX = left + 0 + (width3 / 2);
        int centerY = top + Widget.instanceCount + 0 + 24;
        int iconSprite = 876;
        // The background sprite is 876 for level 0 or below, 877 while level is under entry.flags,
        // and 878 once it reaches it.
        if (level > 0) {
            iconSprite = level < entry.flags ? 877 : 878;
        }

        // The background is stretched horizontally against an 840-wide reference, so a width3 of
        // 420 gives scale 0.5. The matrix is the shared GameUtils one, so the scale is reset to 1
        // right after drawing.
        float scaleX = width3 / 840.0F;
        Affine2 matrix = GameUtils.scaleMatrix;
        matrix.setScale(scaleX, 1.0F);
        matrix.tx = centerX;
        matrix.ty = centerY;
        GameUtils.drawLayer(iconSprite, -1, matrix);
        matrix.setScale(1.0F, 1.0F);

        int levelIndex = 0;
        boolean atMax = level >= entry.flags;
        int starSprite = atMax ? 1409 : 1408;
        // With scaleX 1 and entry.flags 4, the first marker sits at centerX + 329 - 74 + 18 =
        // centerX + 273, and each later one is 37 further right.
        float startX = centerX + (scaleX * 329.0F) - (entry.flags * 37 / 2) + 18.0F;

        while (levelIndex < level) {
            matrix.tx = startX;
            matrix.ty = centerY;
            GameUtils.drawLayer(starSprite, -1, matrix);
            startX += 37.0F;
            levelIndex++;
        }

        // Empty slots run from the current level up to the maximum.
        int emptyIndex = level;
        while (emptyIndex < entry.flags) {
            matrix.tx = startX;
            matrix.ty = centerY;
            GameUtils.drawLayer(1410, -1, matrix);
            startX += 37.0F;
            emptyIndex++;
        }

        float textX = left + 0 + 8;
        int baselineTop = centerY - 24;
        // The name's bottom lands 36 px below baselineTop, whatever its height, and the value
        // starts 64 px below.
        float nameY = baselineTop + 24 + 24 - 12 - nameLabel.height;
        nameLabel.translate(textX, nameY);

        float valueY = baselineTop + 48 + 16;
        valueLabel.translate(textX, valueY);
    }

    /**
     * The call is skipped when neither the entry nor the level changed. A null entry clears the
     * row for drawing but leaves the old label text in place. The value text is wrapped to the row
     * width minus 16.
     */
    public final void bindData(int level_, RecordState entry_) {
        if (entry == entry_ && level == level_) {
            return;
        }

        entry = entry_;
        level = level_;
        if (entry_ == null) {
            return;
        }

        NumUtil config = entry_.owner;
        nameLabel.setText(0, config.name);
        String wrapped = valueLabel.measurer.wrapText((width - 16), entry_.label);
        valueLabel.setText(0, wrapped);
    }

    public InfoRowView() {
        anchor = Alignment.DEFAULT_ANCHOR;
    }
}
