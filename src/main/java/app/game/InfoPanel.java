package app.game;

import app.ui.Widget;
import app.widget.TextLabel;
import app.widget.TextMeasurer;
import mojo.GlRenderer;

/**
 * Campaign panel with three rows, each an icon glyph and a value label (labels 1, 3 and 5), over
 * the screen quad. GameActivity fills it with the last result: time, score and bonus.
 */
public final class InfoPanel extends Widget {
    public TextLabel primaryIcon;
    public TextLabel secondaryIcon;
    public TextLabel tertiaryIcon;
    public int rowHeight;
    public TextLabel[] labels;
    public TextEditBuffer screen;

    /** A label holding the single glyph code of the font. */
    public static TextLabel createIcon(TextMeasurer font, int glyph) {
        TextLabel label = font.createRenderer();
        label.setText(0, String.valueOf((char) glyph));
        return label;
    }

    public final void setRow(int row, String text) {
        this.labels[row * 2 + 1].setText(0, text);
    }

    @Override
    public final void onRemoved() {
        int x = this.left;
        int y = this.top;
        GlRenderer.setOffset(x, y);
        this.screen.release();
        TextLabel[] icons = {this.primaryIcon, this.secondaryIcon, this.tertiaryIcon};
        for (int row = 0; row < 3; row++) {
            int rowY = y + row * this.rowHeight;
            icons[row].moveTo(x, rowY, 5);
            this.labels[row * 2 + 1].moveTo(x + this.primaryIcon.width + 8, rowY, 5);
        }
    }
}
