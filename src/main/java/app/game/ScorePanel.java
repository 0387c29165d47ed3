/*
 * Shows a model's title and wrapped description at the bottom of the screen, above scrollBar.
 * height2 stays zero, hiding the panel, until layout wraps the text and sets it.
 */
package app.game;

import app.ui.Widget;
import app.widget.TextLabel;
import mojo.GameApp;
import mojo.GlRenderer;

public final class ScorePanel extends Widget {

    public ItemData model;
    public int height2;
    public TextLabel titleLabel;
    public TextLabel valueLabel;
    public TextEditBuffer scrollBar;
    public int offset;

    @Override
    public final void onPointerReleased(int x, int y) {
    }

    @Override
    public final void onRemoved() {
        if (height2 == 0) {
            return;
        }
        int screenHeight = GameApp.height;
        TextEditBuffer scrollBar = this.scrollBar;
        GlRenderer.setOffset(0, screenHeight - scrollBar.cursorPos);
        scrollBar.release();

        // The title sits height2 - 30 above the screen bottom, and the value 5 below the title.
        int top = screenHeight - height2 + 30;
        int left = app.data.GameApp.pageOffset;
        titleLabel.moveTo(left, top, 5);
        int top2 = top + titleLabel.getHeight() + 5;
        valueLabel.moveTo(left, top2, 5);
    }

    public final void layout() {
        int screenWidth = GameApp.width;
        String desc = model.description;

        // Wrap width leaves offset + 50 and pageOffset free on the screen width.
        int width = screenWidth - (this.offset + 50) - (app.data.GameApp.pageOffset);
        String text = valueLabel.measurer.wrapText(width, desc);
        valueLabel.setText(0, text);
        valueLabel.setIndex(-6581107);

        // The 85 fixed units plus twice the title height fix the panel's height.
        height2 = 0 + 30 + 5 + titleLabel.getHeight() * 2 + 50;

        scrollBar.setSize(screenWidth, 130);
    }
}
