/*
 * Pairs a font sprite, chosen by slot, with a target. Kind 0 takes no space of its own and pins
 * the sprite beside the target widget's box through layoutLabel. Other kinds treat the target as a
 * TextLabel and lay out sprite, an 8-pixel gap and the text in one row. The static enabled flag
 * switches the drawing off; paint measures and onRemoved positions.
 */
package app.game;

import app.data.GameApp;
import app.ui.LayoutParams;
import app.ui.Widget;
import app.widget.TextLabel;
import mojo.Base;
import mojo.SpriteQuad;
import mojo.Rect2;

public final class ProductLabel extends Widget {
    public static boolean enabled;

    public int slot;
    public int alignment;
    public final int kind;
    public Base target;

    public ProductLabel(int kind) {
        this.kind = kind;
        switch(kind) {
            case 1:
                anchor = LayoutParams.DEFAULT;
                break;
            default:
                // Only kinds other than 1 set state 4; both branches use the default anchor.
                state = 4;
                anchor = LayoutParams.DEFAULT;
                break;
        }
    }

    /**
     * Skips when drawing is disabled or the target is detached. Alignments 1 and 2 put the sprite
     * 8 pixels beyond the top edge, flush with the left or right edge, and 3 and 4 do the same
     * past the bottom. Alignments 5 and 6 centre it vertically, 8 pixels outside the right or left
     * edge. Any other value leaves it at 0,0. Example: a top edge at 100 with margin 0 and sprite
     * height 20 under alignment 1 gives y = 100 - 8 - 20 = 72.
     */
    public static void layoutLabel(int slot, int alignment, Widget target) {
        if(!enabled) {
            return;
        }
        if(!target.isAttached()) {
            return;
        }
        Rect2 bounds = target.getBounds();
        LayoutParams params = target.anchor;
        int left = params.marginLeft + bounds.left;
        int right = (bounds.left + bounds.width) - params.marginRight;
        int top = params.marginTop + bounds.top;
        int bottom = (bounds.top + bounds.height) - params.marginBottom;
        SpriteQuad sprite = GameApp.loadFont(slot);
        int spriteWidth = sprite.width;
        int spriteHeight = sprite.height;
        int x = 0;
        int y = 0;
        y += 0;
        switch(alignment) {
            case 1:
            case 2:
                top -= 8;
                y += top;
                y -= spriteHeight;
                y += 0;
                if(alignment == 1) {
                    x += left;
                    x += 0;
                } else {
                    x += right;
                    x -= 0;
                    x -= spriteWidth;
                }
                break;
            case 3:
            case 4:
                bottom += 8;
                y += bottom;
                y += 0;
                if(alignment == 3) {
                    x += left;
                    x += 0;
                } else {
                    x += right;
                    x -= 0;
                    x -= spriteWidth;
                }
                break;
            case 5:
                y += ((top + bottom) - spriteHeight) / 2;
                y += 0;
                right += 8;
                x += right;
                x += 0;
                break;
            case 6:
                y += ((top + bottom) - spriteHeight) / 2;
                y += 0;
                left -= 8;
                x += left;
                x -= spriteWidth;
                x += 0;
                break;
        }
        sprite.index = target.pressed ? -1 : GameApp.fontIndex;
        sprite.translate(x, y);
    }

    @Override
    public final void paint(Rect2 bounds, int maxWidth, int maxHeight) {
        switch(kind) {
            case 0:
                bounds.left = 0;
                bounds.top = 0;
                break;
            case 1:
            default: {
                SpriteQuad sprite = GameApp.loadFont(slot);
                // The width is sprite width, gap and text width, so a 30-wide sprite with 50-wide
                // text measures 88. The height is the taller of the two.
                int totalWidth = sprite.width + 8 + ((TextLabel) target).getWidth();
                int totalHeight = Math.max(sprite.height, ((TextLabel) target).getHeight());
                bounds.left = totalWidth;
                bounds.top = totalHeight;
                break;
            }
        }
    }

    @Override
    public final void onRemoved() {
        switch(kind) {
            case 0:
                layoutLabel(slot, alignment, (Widget) target);
                break;
            case 1:
            default:
                if(!enabled) {
                    return;
                }
                {
                    int fontX = left;
                    // Both pieces are moved to the vertical middle of the widget, and the text
                    // sits 2 pixels lower than the sprite.
                    int rowY = top + height / 2;
                    SpriteQuad sprite = GameApp.loadFont(slot);
                    sprite.moveTo(fontX, rowY, 32);
                    int textX = fontX + sprite.width + 8;
                    ((TextLabel) target).moveTo(textX, rowY + 2, 32);
                }
                break;
        }
    }
}
