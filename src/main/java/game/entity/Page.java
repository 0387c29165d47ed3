package game.entity;

import app.data.GameApp;
import app.ui.Widget;
import app.widget.TextLabel;
import mojo.SpriteQuad;

/**
 * The controls legend shown at the bottom of the level: a row of icons, each with its caption
 * under it. Items are itemWidth wide, 10 apart, and the row is centred; scroll shifts it left.
 */
public final class Page extends Widget {
    public SpriteQuad[] icons = new SpriteQuad[8];
    public TextLabel[] captions = new TextLabel[8];
    public int count;
    public int itemWidth;
    public int itemHeight;
    public int totalWidth;
    public int scroll;

    /**
     * Appends an item. itemWidth and itemHeight grow to the widest and tallest item so far.
     */
    public final void add(SpriteQuad icon, String caption) {
        if (count == icons.length) {
            SpriteQuad[] moreIcons = new SpriteQuad[count * 2];
            TextLabel[] moreCaptions = new TextLabel[count * 2];
            System.arraycopy(icons, 0, moreIcons, 0, count);
            System.arraycopy(captions, 0, moreCaptions, 0, count);
            icons = moreIcons;
            captions = moreCaptions;
        }
        TextLabel label = GameApp.fontSmall.createRenderer();
        label.setText(16, caption);
        icons[count] = icon;
        captions[count] = label;
        count++;
        itemWidth = Math.max(itemWidth, Math.max(icon.getWidth(), label.getWidth()));
        itemHeight = Math.max(itemHeight, icon.getHeight() + 8 + label.getHeight());
    }

    /**
     * Places the row so that its left edge is offset pixels from its centred position.
     */
    public final void scrollTo(int offset) {
        scroll = offset;
        setBounds((GameWorld2.screenWidth - totalWidth) / 2 - offset, GameWorld2.screenHeight - itemHeight - 40, totalWidth, itemHeight);
    }

    @Override
    public final void onRemoved() {
        int x = left;
        for (int i = 0; i < count; i++) {
            int centre = x + itemWidth / 2;
            SpriteQuad icon = icons[i];
            icon.moveTo(centre, top, 0x10);
            captions[i].moveTo(centre, top + icon.getHeight() + 8, 0x10);
            x += itemWidth + 10;
        }
    }
}
