/*
 * Holds the background panels, a shared label and the slot layout numbers for one MenuPanel. setup
 * builds or rebuilds one or two panel textures from the item count and flag bit 0, and setBounds
 * stores the item size, margins, column count and gap that MenuPanel reads to place and draw its
 * slots. The static quads and tint matrix are created on the first setup of any instance and then
 * shared. setup has to run before setBounds, because label only exists after setup.
 */
package app.game;

import app.game2.GameUtils;
import app.text.TextNode;
import math.Matrix4;
import mojo.SpriteQuad;

public final class HeaderWidget {
    public static SpriteQuad bgImage;
    public static SpriteQuad borderImage;
    public static final Matrix4 shared = new Matrix4();
    public int itemCount;
    public int rowHeight;
    public int flags;
    public TextureBuilder leftIcon;
    public TextureBuilder rightIcon;
    public TextNode label;
    public int marginX;
    public int marginY;
    public int itemWidth;
    public int columnCount;
    public int gap;

    /**
     * The panel builders and label are created on the first call only; later calls just rebuild.
     * itemCount_ acts as the total width: with flag bit 0 set it is split, so 400 gives a 310-wide
     * left panel and a fixed 90-wide right panel, which MenuPanel draws at x offset itemCount -
     * 90.
     */
    public final void setup(int itemCount_, int flags_) {
        this.itemCount = itemCount_;
        rowHeight = 140;
        this.flags = flags_;
        if (leftIcon == null) {
            leftIcon = GameUtils.createPanelB();
            rightIcon = GameUtils.createPanelB();
            // The static images and the tint values are filled once for all instances, guarded by
            // bgImage still being null.
            if (bgImage == null) {
                bgImage = GameUtils.spriteSheet.createSubQuad(20, 0, 10, 20);
                borderImage = SpriteQuad.getPooled(86);
                shared.m03 = 0.09019608F;
                shared.m13 = 0.19607843F;
                shared.m23 = 0.16862746F;
            }

            SpriteQuad quad = SpriteQuad.getPooled(87);
            label = new TextNode();
            label.setSprite(quad, 4, 4);
        }

        if ((flags & 1) == 0) {
            leftIcon.rebuild(itemCount_, 140, 31);
        } else {
            leftIcon.rebuild((itemCount_ - 90), 140, 27);
            rightIcon.rebuild(90, 130, 29);
        }
    }

    public final void setBounds(int itemWidth_, int marginX_, int marginY_, int columnCount_, int gap_) {
        this.marginX = marginX_;
        this.marginY = marginY_;
        this.itemWidth = itemWidth_;
        this.columnCount = columnCount_;
        this.gap = gap_;
        int size = itemWidth_;
        // The label is made square at the item width, so each column marker matches an item slot.
        label.setSize(size, size);
    }
}
