/*
 * Positions two sprites for an aiming marker each time onRemoved runs, but only while the world
 * state is 2 and the referenced PlayerShip has a hit target. One sprite sits at the ship's origin
 * plus a pivot offset. The other is pushed along the origin-to-target direction by up to 150
 * units. The push grows with how far the target lies between the ship's minRange and maxRange, so
 * the second sprite rests on the origin until the distance exceeds minRange. onUpdate does
 * nothing.
 */
package game.entity;

import app.game2.GameScreen;
import app.game2.GameUtils;
import math.Affine2;
import mojo.Sprite;
import mojo.SpriteQuad;
import app.ui.Widget;
import util.MathUtil;

public final class AimLineRenderer extends Widget {
    public PlayerShip missile;
    public SpriteQuad startSprite;
    public SpriteQuad endSprite;
    public int markerPivotX;
    public int markerPivotY;
    public int lineOriginX;
    public int lineOriginY;

    public AimLineRenderer() {
    }

    @Override
    public final void onRemoved() {
        if (GameWorld2.instance.state != 2) {
            return;
        }
        PlayerShip missile = this.missile;
        if (missile.hitTarget == -1) {
            return;
        }
        float originX = missile.originX;
        float originY = missile.originY;
        float targetX = missile.targetX;
        float targetY = missile.targetY;
        float minRange = missile.minRange;
        float maxRange = missile.maxRange;
        float dx = targetX - originX;
        float dy = targetY - originY;
        float distance = (float) Math.sqrt(dy * dy + dx * dx);
        float dirX;
        float dirY;
        float strength;
        // At or inside minRange, both the direction and the strength are zeroed. Example: minRange
        // 50, maxRange 150 and distance 100 give strength 0.5, which is a 75-unit push.
        if (distance > minRange) {
            dirX = dx / distance;
            dirY = dy / distance;
            // 0 at the minimum range, 1 at the maximum range
            strength = MathUtil.clamp((distance - minRange) / (maxRange - minRange), 0.0f, 1.0f);
        } else {
            strength = 0.0f;
            dirX = 0.0f;
            dirY = 0.0f;
        }
        // GameUtils.scaleMatrix is a shared static, so its scale and translation are reset here
        // before the pivot and the origin are added.
        Affine2 matrix = GameUtils.scaleMatrix;
        matrix.setScale(1.0f, 1.0f);
        matrix.tx = 0.0f;
        matrix.ty = 0.0f;
        matrix.translate(this.markerPivotX, this.markerPivotY);
        matrix.tx += originX;
        matrix.ty += originY;
        Sprite start = this.startSprite;
        start.index = 1077952576;
        start.setTransform(matrix);
        Sprite end = this.endSprite;
        end.index = -2139062144;
        // The end point is origin + direction * strength * 150, plus the line origin offset.
        // Example: strength 0.5 along +x from origin (10, 20) lands at (lineOriginX + 85,
        // lineOriginY + 20).
        end.translate(this.lineOriginX + (dirX * strength * 150.0f * 1.0f + originX), this.lineOriginY + (strength * dirY * 150.0f * 1.0f + originY));
    }

    @Override
    public final void onUpdate() {
    }
}
