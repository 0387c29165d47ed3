/*
 * Shows a text string through a font-created text renderer. Its size is measured and cached, and
 * the text is wrapped to the widget width when localized is set. The stale flag links the three
 * stages: measuring and text changes set it, rebuild clears it while loading the text into the
 * renderer, and drawing defers to a game-loop rebuild while it is set. Alignment bits choose left,
 * centre or right and top, centre or bottom placement within the margins.
 */
package app.ui;

import n2.Settings;
import app.widget.TextLabel;
import app.widget.TextMeasurer;
import mojo.Base;
import mojo.GameApp;
import mojo.Platform;
import mojo.Rect2;
import mojo.Sprite;

///
///  Text display widget with horizontal and vertical alignment and optional
///  wrapping to the widget width.
///
public class Label extends Widget {

    public TextMeasurer font;
    public String text;
    public int alignment;
    public boolean localized;
    public int[] glyphAdvances;
    public TextLabel textBatch;
    public int cachedWidth;
    public int cachedHeight;
    public boolean stale = true;
    public int textureId = -1;

    /**
     * Does nothing unless stale; the renderer is created on first use and keeps glyphAdvances as
     * its style indices.
     */
    public final void rebuild(int width) {
        if (!this.stale) {
            return;
        }

        this.stale = false;
        if (this.textBatch == null) {
            this.textBatch = this.font.createRenderer();
            this.textBatch.styleIndices = this.glyphAdvances;
        }

        if (this.localized) {
            // Localized text is wrapped to the given width before it reaches the renderer; other
            // text is passed through unchanged.
            String wrapped = this.font.wrapText(width, this.text);
            this.textBatch.setText(this.alignment, wrapped);
            return;
        }

        TextLabel textBatch = this.textBatch;
        textBatch.setText(this.alignment, this.text);
    }

    @Override
    public void dispose() {
        Base disposable = this.textBatch;
        if (disposable != null) {
            disposable.dispose();
            // Marking stale makes the next draw or rebuild load the text into the renderer again.
            this.stale = true;
        }
    }

    @Override
    public void paint(Rect2 out, int container_width, int container_height) {
        int cachedWidth = this.cachedWidth;
        // A cached width that fits is reused; since text changes reset cachedWidth to
        // Integer.MAX_VALUE, this only passes then when the container offers exactly that width.
        if (container_width >= cachedWidth) {
            out.left = cachedWidth;
        } else {
            if (this.stale || this.localized) {
                String text = this.text;
                if (this.localized) {
                    text = this.font.wrapText(container_width, text);
                }

                TextMeasurer font = this.font;
                // The shared TextMeasurer.charBuffer is cleared and filled for this one
                // measurement, so its contents do not last past this call.
                Settings labelLines = TextMeasurer.charBuffer;
                labelLines.length = 0;
                labelLines.append(text);
                Rect2 extent = font.measureExtent(labelLines.chars, labelLines.length);
                this.cachedWidth = extent.width;
                this.cachedHeight = extent.height;
                // The measured size may differ from the renderer's, so stale is set and the
                // renderer is rebuilt before the next draw.
                this.stale = true;
            } else {
                Sprite batch = this.textBatch;
                this.cachedWidth = batch.width;
                this.cachedHeight = batch.height;
            }
            out.left = this.cachedWidth;
        }
        out.top = this.cachedHeight;
    }

    @Override
    public void onBoundsChanged() {
        this.rebuild(this.width);
        // The cache is reset after rebuilding so the next measure asks again at the new width.
        this.cachedWidth = Integer.MAX_VALUE;
    }

    @Override
    public void onRemoved() {
        if (this.stale) {
            // While stale, nothing is drawn this frame; run rebuilds the text on the game loop.
            GameApp.gameLoop.invokeLater(this);
            return;
        }

        short width = this.width;
        short height = this.height;
        int draw_x = this.left + 0;
        int draw_y = this.top + instanceCount;

        int mode = 0;
        pushBounds();
        LayoutParams anchor = this.anchor;

        int text_x = draw_x + anchor.marginLeft;
        int text_y = draw_y + anchor.marginTop;

        int flags = this.alignment;
        // Bit 0x10 centres horizontally on the widget, else bit 2 aligns right inside the right
        // margin, else the left margin is used; the same bits go into mode for the renderer's
        // placement. For width 100, centring puts text_x at draw_x + 50.
        if ((flags & 0x10) != 0) {
            text_x = draw_x + (width >> 1);
            mode = 16;
        } else if ((flags & 2) != 0) {
            text_x = draw_x + width - anchor.marginRight;
            mode = 2;
        }

        // Vertically, bit 0x20 centres and bit 8 aligns to the bottom margin; otherwise the top
        // margin applies.
        if ((flags & 0x20) != 0) {
            text_y = draw_y + (height >> 1);
            mode |= 0x20;
        } else if ((flags & 8) != 0) {
            text_y = draw_y + height - anchor.marginBottom;
            mode |= 8;
        }

        this.textBatch.setIndex(this.textureId);
        this.textBatch.moveTo(text_x, text_y, mode);
    }

    @Override
    public void run() {
        short width = this.width;
        this.rebuild(width);
    }

    /**
     * Re-measures the label and lays its parent out again, after its text changed.
     */
    public final void invalidate() {
        this.cachedWidth = Integer.MAX_VALUE;
        this.stale = true;
        if (this.parent != null) {
            this.parent.onBoundsChanged();
        }
    }

    public final void setText(String text) {
        if (Platform.objectsEqual(this.text, text)) {
            return;
        }

        this.text = text;
        // Unlike invalidate, this does not ask the parent to lay out again.
        this.cachedWidth = Integer.MAX_VALUE;
        this.stale = true;
    }
}
