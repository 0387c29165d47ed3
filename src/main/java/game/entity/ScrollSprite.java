/*
 * Shows a BannerSprite at a fixed offset from the world scroll position, advances its fade each
 * frame and removes itself once the fade ends.
 */
package game.entity;

import mojo.PoolNode;

public final class ScrollSprite extends GameObject {
    public static final ScrollSprite DEFAULT = new ScrollSprite();
    public static ScrollSprite activeInstance;

    public float offsetX;
    public float offsetY;
    public final BannerSprite position = new BannerSprite();

    @Override
    public void onAdded() {
        // Adding worldX and scrollY keeps the banner at a fixed offset from the scroll position.
        float x = GameWorld2.worldX + offsetX;
        float y = GameWorld2.scrollY + offsetY;
        position.x = x;
        position.y = y;
        if (!position.fadeStep(GameWorld.scrollTick)) {
            // fading done
            final GameWorld instance = GameWorld2.instance;
            instance.removeSprite(this);
        }
    }

    @Override
    public void append(PoolNode source) {
        final ScrollSprite streamSprite = (ScrollSprite) source;
        copyStateFrom(streamSprite);
    }

    @Override
    public PoolNode requireChild() {
        return PoolNode.obtainFrom(DEFAULT, this);
    }

    @Override
    public PoolNode newInstance() {
        return new ScrollSprite();
    }

    @Override
    public void stop() {
        activeInstance = null;
    }

    @Override
    public void onActiveChanged(boolean active) {
        BannerSprite object = position;
        // Skips ahead to the fade-out phase, which begins 2160 ticks past fadeStart; a banner
        // already further along keeps its time.
        object.elapsed = Math.max(object.elapsed, object.fadeStart + 6 * 360);
    }

    @Override
    public void onTick() {
        GameWorld2.addDrawable(position);
    }
}
