/*
 * Keeps a ring of four timed messages, each with an optional icon, and draws them stacked and
 * centered, fading by age. push writes at tail, onUpdate adds time and drops expired entries from
 * head, and onRemoved draws the live entries. head == tail means empty, so at most three messages
 * are live.
 */
package app.game;

import app.ui.LayoutParams;
import app.ui.Widget;
import app.widget.TextLabel;
import app.widget.TextMeasurer;
import mojo.GameApp;
import mojo.Sprite;

public final class MessageLog extends Widget {
    private static final int MAX_MESSAGES = 4;

    public final int[] lineTimes = new int[MAX_MESSAGES];
    public final int[] times = new int[MAX_MESSAGES];
    public int elapsed;
    public int scrollY;
    public int head;
    public int tail;
    public int minAlpha;
    public final Sprite[] icons = new Sprite[MAX_MESSAGES];
    public TextLabel[] labels = new TextLabel[MAX_MESSAGES];

    /**
     * Sets bit 1 of flags. Fading starts 2160 units after a push and runs over 480 more. lineTimes
     * is filled with -1; onRemoved uses it as each line's text color.
     */
    public final void init(TextMeasurer measurer, int[] style) {
        flags = flags & ~2 | 2;
        anchor = LayoutParams.DEFAULT;
        scrollY = 2160;
        minAlpha = 480;
        labels = new TextLabel[MAX_MESSAGES];
        for (int i = 0; i < MAX_MESSAGES; i++) {
            TextLabel label = measurer.createRenderer();
            label.styleIndices = style;
            lineTimes[i] = -1;
            labels[i] = label;
        }
        measurer.lineHeight();
    }

    @Override
    public final void onRemoved() {
        if (!visible) {
            return;
        }
        int head = this.head;
        int tail = this.tail;
        int count = (tail - head + MAX_MESSAGES) % MAX_MESSAGES;
        if (head == tail) {
            return;
        }
        int centerX = left + width / 2;
        int top2 = top;
        // Walks from the newest live entry to the oldest, placing each below the one before.
        while (--count >= 0) {
            int idx = (this.head + count) % MAX_MESSAGES;
            Sprite icon = icons[idx];
            TextLabel label = labels[idx];
            int color = lineTimes[idx];
            // age stays zero until the scrollY delay has passed since the push.
            int age = Math.max(elapsed - times[idx] - scrollY, 0);
            int alpha = androidx.activity.f_2.b(age, -255, minAlpha, 255);
            int textColor = Sprite.withAlpha(color, alpha, 0);
            int iconColor = Sprite.grayToArgb(alpha);
            if (icon != null) {
                // Icon rows are centered as a whole: icon, 12 px gap, then label.
                int rowWidth = icon.getWidth() + 12 + label.getWidth();
                int rowHeight = Math.max(icon.getHeight(), label.getHeight());
                int iconX = centerX - rowWidth / 2;
                int rowTop = top2 + rowHeight / 2;
                icon.setIndex(iconColor);
                icon.moveTo(iconX, rowTop, 32);
                int labelX = iconX + icon.getWidth() + 12;
                label.setIndex(textColor);
                label.moveTo(labelX, rowTop, 32);
                top2 += rowHeight;
            } else {
                int rowHeight = label.getHeight();
                label.setIndex(textColor);
                label.moveTo(centerX, top2, 20);
                top2 += rowHeight;
            }
        }
    }

    @Override
    public final void onUpdate() {
        elapsed += GameApp.scaleMode;
        int head = this.head;
        // With scrollY 2160 and minAlpha 480, an entry expires 2640 units after its push.
        while (head != tail && elapsed - times[head] >= scrollY + minAlpha) {
            head = (head + 1) % MAX_MESSAGES;
        }
        this.head = head;
    }

    @Override
    public final void onPointerReleased(int x, int y) {
    }

    public final void push(TexturedQuad icon, String text) {
        int tail = this.tail;
        icons[tail] = icon;
        labels[tail].setText(0, text);
        int elapsed = this.elapsed;
        times[tail] = elapsed;
        this.tail = (tail + 1) % MAX_MESSAGES;
        // A push onto a full ring overwrites the oldest slot, so head moves on to keep head ==
        // tail meaning empty.
        if (head == this.tail) {
            head = (head + 1) % MAX_MESSAGES;
        }
    }
}
