/*
 * Draws a frame sprite with a selection number beside it, in one of two modes. Compact mode uses a
 * highlight background and styled digits, and plain mode uses a single-colored integer. setCompact
 * must run first, because it creates selectionText and sets rowWidth. setSelection formats the
 * number into the shared buffer, paint reports the space needed, and onRemoved draws with optional
 * spline-driven offset and scale while the elapsed time is before offsetA or offsetB.
 */
package app.game;

import app.config.StyleSheet;
import app.game2.GameColors;
import app.game2.GameUtils;
import n2.Settings;
import app.text.TextNode;
import app.ui.Alignment;
import app.ui.Widget;
import app.widget.TextLabel;
import app.widget.TextMeasurer;
import game.entity.ScoreLabel;
import math.Affine2;
import math.SplineCurve;
import mojo.PoolNode;
import mojo.Rect2;
import mojo.SpriteQuad;

public final class SkillSlotView extends Widget {
    public TextNode selectionHighlight;
    public TextLabel selectionText;

    public final void setSelection(int index) {
        // The same index skips reformatting. The shared GameUtils buffer is emptied before
        // writing.
        if (selectedIndex == index) {
            return;
        }
        selectedIndex = index;
        Settings settings = GameUtils.stringBuffer;
        settings.length = 0;
        if (compact) {
            ScoreLabel.writeNumber(settings, index, 8);
            selectionText.setChars(settings.chars, settings.length, 0);
            // The highlight is the text width, at least 120, plus 20: text 80 px wide gives 140,
            // and 150 gives 170. Its height is rowWidth.
            int labelWidth = Math.max(selectionText.getWidth(), 120) + 20;
            selectionHighlight.setSize(labelWidth, rowWidth);
        } else {
            settings.appendInt(index);
            selectionText.setChars(settings.chars, settings.length, 0);
        }
    }

    @Override
    public final void onBoundsChanged() {
    }

    @Override
    public final void onRemoved() {
        int elapsed = GameActivity.instance.elapsedTime;
        float offsetX = 0f;
        float offsetY = 0f;
        // The offset spline runs only while elapsed is before offsetA. start lies maxKnot * 24
        // before offsetA, so the spline's input climbs toward its end as offsetA nears. With
        // offsetA at -1, as setCompact sets it, any elapsed of 0 or more skips the animation.
        if (elapsed < offsetA) {
            SplineCurve spline = (SplineCurve) PoolNode.pool[203];
            int start = (int) (offsetA - (spline.maxKnot * 720 / 30));
            spline.evaluate(GameUtils.toWorldUnits(elapsed - start));
            offsetX = SplineCurve.tempValues[0];
            offsetY = SplineCurve.tempValues[1];
        }

        float scale = 1f;
        // The scale spline follows the same timing, ending at offsetB.
        if (elapsed < offsetB) {
            SplineCurve spline = (SplineCurve) PoolNode.pool[204];
            int start = (int) (offsetB - (spline.maxKnot * 720 / 30));
            scale = spline.valueAt(GameUtils.toWorldUnits(elapsed - start));
        }

        // The anchor is vertically centered inside the padding.
        int availableHeight = height - padTop - padBottom;
        float anchorX = offsetX + left + padLeft;
        float anchorY = offsetY + top + padTop + (availableHeight / 2);
        Affine2 transform = GameUtils.scaleMatrix;
        transform.m00 = scale;
        transform.m01 = 0f;
        transform.m10 = 0f;
        transform.m11 = scale;
        transform.tx = anchorX + 20f;
        transform.ty = anchorY;
        GameUtils.drawAt(transform.tx, transform.ty, frameId, -1);

        if (compact) {
            transform.tx = 0f;
            transform.ty = 0f;
            // The text is centered on the highlight, half its width plus 46 px right of the
            // anchor.
            float textX = anchorX + (selectionHighlight.width / 2 + 46);
            selectionHighlight.transformTo(textX, anchorY, transform);
            selectionText.transformTo(textX, anchorY, transform);
        } else {
            selectionText.moveTo(anchorX + 46, anchorY, 33);
        }
    }

    @Override
    public final void paint(Rect2 result, int maxWidth, int maxHeight) {
        // In plain mode, text 60 px wide needs 106. In compact mode, the same text needs max(60,
        // 120) + 66 = 186. The height is at least 40, and padding is added on each side.
        int minimumWidth = selectionText.getWidth() + 46;
        int minimumHeight = Math.max(40, rowWidth);
        if (compact) {
            minimumWidth = Math.max(selectionText.getWidth(), 120) + 46 + 20;
        }
        result.left = padLeft + minimumWidth + padRight;
        result.top = padTop + minimumHeight + padBottom;
    }

    public final void setCompact(boolean enabled) {
        compact = enabled;
        frameId = 697;
        offsetB = -1;
        offsetA = -1;
        // Font 5 is used when touch is enabled, otherwise font 4.
        int fontId = StyleSheet.touchEnabled ? 5 : 4;
        TextMeasurer measurer = TextMeasurer.registry[fontId];
        selectionText = measurer.createRenderer();
        int[] colors = GameColors.colors;
        if (compact) {
            selectionText.styleIndices = colors;
        } else {
            selectionText.setIndex(colors[2]);
        }

        // rowWidth is the line height plus 11. It serves as the highlight height and the minimum
        // painted height.
        rowWidth = measurer.lineHeight() + 11;
        if (compact) {
            selectionHighlight = new TextNode();
            selectionHighlight.setSprite(SpriteQuad.getPooled(0), 18, 16);
        }
    }

    public int selectedIndex = -1;
    public int rowWidth;
    public boolean compact;
    public int frameId;
    public int padLeft;
    public int padRight;
    public int padTop;
    public int padBottom;
    public int offsetA;
    public int offsetB;

    public SkillSlotView() {
        anchor = Alignment.DEFAULT_ANCHOR;
    }
}
