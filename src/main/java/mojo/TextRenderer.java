/*
 * Builds, on first use, a white sans-serif Paint from fields inherited from LineCache and derives
 * line metrics from its font metrics. Every override calls ensurePaint first, so the Paint and the
 * metrics are computed once. leftSide selects the style and ascent the text size. topSide and
 * rightSide are percentages applied to ascent and descent, bottomSide is added as a gap, and
 * advanceWidth is a percentage giving paddedHeight.
 */
package mojo;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.widget.LineCache;

public final class TextRenderer extends LineCache {

    public Paint paint;

    public int ascent2;

    public int lineHeight;

    public int paddedHeight;

    public TextRenderer() {
        super();
    }

    public final void ensurePaint() {
        // Once paint exists, later changes to the inherited fields no longer affect the metrics.
        if (paint != null) {
            return;
        }
        Typeface baseFace = Typeface.SANS_SERIF;
        int style = leftSide;
        // Only plain BOLD or plain ITALIC is honoured; any other value, BOLD_ITALIC included,
        // falls back to NORMAL.
        switch (style) {
        case Typeface.BOLD:
        case Typeface.ITALIC:
            baseFace = Typeface.create(baseFace, style);
            break;
        default:
            baseFace = Typeface.create(baseFace, Typeface.NORMAL);
            break;
        }
        Paint instance = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
                | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        instance.setTypeface(baseFace);
        instance.setTextSize(ascent);
        instance.setColor(Color.WHITE);

        // Ascent and descent are scaled by percentages.
        int ascent2 = (int) Math.ceil(-instance.ascent() * topSide / 100);
        // Paint.ascent() is negative, so it is negated before scaling and rounded up; for example,
        // ascent -18.5 with topSide 110 gives 20.35, rounded up to 21.
        int bottom = (int) Math.ceil(instance.descent() * rightSide / 100);
        this.ascent2 = ascent2;
        int lineHeight = ascent2 + bottom + bottomSide;
        this.lineHeight = lineHeight;
        // Integer division truncates; for example, lineHeight 27 with advanceWidth 50 gives 13.
        this.paddedHeight = lineHeight * advanceWidth / 100;

        paint = instance;
    }

    @Override
    public final int lineGap() {
        ensurePaint();
        return bottomSide;
    }

    @Override
    public final int lineHeight() {
        ensurePaint();
        return lineHeight;
    }

    @Override
    public final int emptyLineHeight() {
        ensurePaint();
        return paddedHeight;
    }

    @Override
    public final int measureChars(char[] text, int offset, int length) {
        ensurePaint();
        // Widths are rounded up to whole pixels so that measured text is never narrower than drawn
        // text.
        return (int) Math.ceil(paint.measureText(text, offset, length));
    }

}
