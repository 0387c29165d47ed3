/*
 * Shows a game counter as zero-padded text on a panel. onUpdate reads the counter each frame.
 * setValue rebuilds the text only when the value changes and resizes the panel to fit. A change
 * after nextThreshold restarts a scale animation from spline 191. onRemoved plays that animation
 * while gameTime is below nextThreshold, and otherwise draws the text unscaled.
 */
package game.entity;

import app.game2.GameUtils;
import math.Affine2;
import math.SplineCurve;
import app.widget.TextLabel;
import mojo.PoolNode;
import mojo.Sprite;
import n2.Settings;
import app.text.TextNode;
import app.ui.LayoutParams;
import app.ui.Widget;

public final class ScoreLabel extends Widget {
    public TextLabel textLayout;
    public TextNode panel;
    public int yOffset;
    public int cachedValue;
    public int nextThreshold;

    public ScoreLabel() {
        this.cachedValue = -1;
        this.anchor = LayoutParams.DEFAULT;
    }

    public static void writeNumber(Settings settings, int value, int wid) {
        if (value == 0) {
            // A zero appends a slice of the padding string, width + 2 characters long, in place of
            // digits.
            settings.append("\f100000000", 0, wid + 2);
        } else {
            settings.appendInt(value);
            // wid becomes the number of missing digits; for example, value 42 at width 5 leaves 3,
            // and the buffer is rebuilt with padding before the digits. The check uses the whole
            // buffer length, so the buffer must start empty.
            wid -= settings.length;
            if (wid > 0) {
                // pad with leading zeros up to the requested width
                settings.length = 0;
                wid += 2;
                settings.append("\f100000000", 0, wid);
                settings.append("\f0");
                settings.appendInt(value);
            }
        }
    }

    public final void setValue(int newVal) {
        // cachedValue starts at -1, so the first call writes for any value other than -1.
        if (newVal == this.cachedValue) {
            return;
        }
        this.cachedValue = newVal;
        Settings settings = GameUtils.stringBuffer;
        settings.length = 0;
        ScoreLabel.writeNumber(settings, newVal, 5);
        TextLabel textLayout = this.textLayout;
        textLayout.setChars(settings.chars, settings.length, 0);
        // The panel width is the text width, at least 100, plus 16; the height is fixed at 36.
        int width = Math.max(this.textLayout.getWidth(), 100) + 16;
        this.panel.setSize(width, 36);
        int elapsed = GameWorld2.gameTime;
        // A change restarts the animation only after the previous one has ended.
        if (elapsed > this.nextThreshold) {
            SplineCurve curve = (SplineCurve) PoolNode.pool[191];
            this.nextThreshold = androidx.activity.f_2.b(curve.maxKnot, 720, 30, elapsed);
        }
    }

    @Override
    public final void onBoundsChanged() {
    }

    @Override
    public final void onRemoved() {
        short left = this.left;
        int y = this.top + this.height + this.yOffset + Widget.instanceCount;
        int elapsed = GameWorld2.gameTime;
        int threshold = this.nextThreshold;
        if (elapsed < threshold) {
            SplineCurve curve = (SplineCurve) PoolNode.pool[191];
            // Curve time is counted from threshold minus the curve length (maxKnot * 720 / 30
            // ticks), and the sampled value scales the text evenly on both axes.
            float scale = curve.valueAt(GameUtils.toWorldUnits(elapsed - (threshold - curve.maxKnot * 720 / 30)));
            Sprite textLayout = this.textLayout;
            Affine2 rotMatrix = GameUtils.rotMatrix;
            rotMatrix.setScale(scale, scale);
            textLayout.transformTo(left, y, rotMatrix);
        } else {
            this.textLayout.moveTo(left, y, 48);
        }
    }

    @Override
    public final void onUpdate() {
        this.setValue(GameWorld2.instance.getCounter(GameWorld2.primaryStat));
    }
}
