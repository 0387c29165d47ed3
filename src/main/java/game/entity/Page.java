package game.entity;

import app.data.GameApp;
import mojo.Sprite;
import mojo.SpriteQuad;
import app.widget.TextLabel;
import app.widget.TextMeasurer;
import app.ui.Widget;

public final class Page extends Widget {

    /**
     * Fixed 8 rows; a ninth addRow indexes past the arrays.
     */
    public final SpriteQuad[] icons = new SpriteQuad[8];
    public final TextLabel[] labels = new TextLabel[8];
    public int alphaLevel, scroll, count, itemWidth, itemHeight , maxBottom , totalWidth;


    @Override
    public final void onBoundsChanged() {
    }

    @Override
    public final void onRemoved() {
        int alpha = Sprite.withAlpha(-4525596, this.alphaLevel, 1);
        int textColor = Sprite.grayToArgb(this.alphaLevel);
        // Rows start 80px above the bottom, lifted by hudOffset, and step down by maxWidth + 10.
        int ty = GameWorld2.screenHeight - 80 - this.totalWidth;
        // Text starts past the tallest icon plus 80 margin and 10 gap.
        int tx = itemHeight + 80 + 10;
        int iconPad = itemHeight / 2;
        int lineH = itemWidth;
        int i = 0;
        while (i < this.count) {
            SpriteQuad icon = this.icons[i];
            TextLabel label = this.labels[i];
            icon.index = textColor;
            icon.moveTo(iconPad + 80, (float) ty + label.baseline + 2.0F, 24);
            label.setIndex(alpha);
            label.translate(tx, (float) ty);
            ty += lineH + 10;
            ++i;
        }
    }

    @Override
    public final void onUpdate() {

        // The panel removes itself once the fade reports expiry.
        if (!this.scrollTo(GameWorld.scrollTick)) {
            this.removeFromParent();
        }
    }

    // Fades in over the first 1440 ticks, fades out after 5760 and expires at 7200.
    public final boolean scrollTo(int delta) {
        this.scroll += delta;
        // Fade-out example: at 6480 ticks, 720 * -255 / 1440 truncates to -127, giving alpha 128.
        // At 7200 alpha reaches 0.
        this.alphaLevel = this.scroll < 1440 ? androidx.activity.f_2.b(this.scroll, 255, 1440, 0) : (this.scroll > 5760 ? 255 + ((this.scroll - 5760) * -255) / 1440 : 255);
        return this.scroll < 7200;
    }

    public final void add(SpriteQuad icon, String text) {
        this.icons[this.count] = icon;
        TextMeasurer sz = GameApp.fontHint;
        TextLabel label = this.labels[this.count];
        // Label renderers are created once per slot and reused with new text.
        if (label == null) {
            label = sz.createRenderer();
            this.labels[this.count] = label;
        }
        label.setText(0, text);
        int iconW = Math.max(icon.width, label.getWidth());
        // The first row's width comes from its label alone; later rows use the wider of icon and
        // label.
        if (this.count == 0) {
            iconW = label.getWidth();
        }
        this.itemWidth = Math.max(this.itemWidth, iconW);
        this.itemHeight = Math.max(this.itemHeight, icon.height);
        // Uses the running maxHeight, including icons from earlier rows.
        this.maxBottom = Math.max(this.maxBottom, label.getHeight() + (this.itemHeight + 10));
        ++this.count;
    }
}
