/*
 * Adds two follower effects to a unit: a head effect placed relative to a target and a tail effect
 * that follows the body. onAttach configures each effect only when its frame is set. trackTarget
 * records the target and a smoothed offset to where the two shapes intersect, and updateHead and
 * updateTail move and draw the effects each frame. nextStepTick is shared by trackTarget and
 * updateHead: each trackTarget call keeps the head enabled for 48 more ticks.
 */
package game.entity;

import app.game2.GameUtils;
import app.level.SpriteEffect;
import app.render.AnimationPlayer;
import app.render.FollowerSprite;
import math.Affine2;
import math.Path;
import math.PathBuffer;
import math.Point2;

public abstract class TrackingSprite extends Unit {
    public static final PathBuffer scratchResult = new PathBuffer();

    public short headFrame = -1;
    public short tailFrame = -1;
    public final FollowerSprite headSprite = new FollowerSprite();
    public final FollowerSprite tailSprite = new FollowerSprite();

    public float smoothX;
    public float smoothY;
    public int nextStepTick;
    public Actor target2;

    @Override
    public void onAttach(Object term, SpriteEffect effect, Affine2 matrix) {
        super.onAttach(term, effect, matrix);
        if (headFrame != -1) {
            // The value -1 makes the first trackTarget call treat the window as expired and take
            // the offset without blending.
            nextStepTick = -1;
            FollowerSprite inner = headSprite;
            inner.enabled = false;
            inner.layer = 2;
            inner.drawFlags = 10 * 4096;
            inner.setKind(headFrame);
            inner.configure(-1, 0, true);
            inner.spawn(0, 0);
        }
        if (tailFrame != -1) {
            FollowerSprite inner = tailSprite;
            inner.layer = 2;
            inner.drawFlags = 10 * 4096;
            inner.setKind(tailFrame);
            inner.copyTransform(sprite);
            inner.configure(-1, 96, true);
            inner.spawn(0, 0);
        }
    }

    // Points the head effect at the target, easing toward the point where both paths meet.
    public final void trackTarget(Actor other) {
        if (headFrame == -1) return;
        int tick = GameWorld.currentTick;
        // A call after the 48-tick window has lapsed snaps the offset; a call inside the window
        // blends it with the previous value through f_2.a.
        boolean target = tick >= nextStepTick;
        nextStepTick = tick + 8 * 6;
        headSprite.enabled = true;
        target2 = other;
        Path seedPath = this.getCachedShape();
        float offsetX = 0;
        float offsetY = 0;
        Path targetPath = other.getCachedShape();
        PathBuffer scratchResult = TrackingSprite.scratchResult;
        // The offset is measured from the target's position to the first point stored in
        // scratchResult, read from data[1] and data[2]; without an intersection it stays at zero.
        if (Path.intersects(seedPath, targetPath, scratchResult)) {
            final Point2 point = PathBuffer.sharedHelper;
            point.x = scratchResult.data[2 * 0 + 1];
            point.y = scratchResult.data[2 * 0 + 2];
            offsetX = point.x - other.positionX;
            offsetY = point.y - other.positionY;
        }
        if (target) {
            smoothX = offsetX;
        } else {
            float smoothX = this.smoothX;
            this.smoothX = androidx.activity.f_2.a(offsetX, smoothX, 0.1f, smoothX);
            float smoothY = this.smoothY;
            offsetY = androidx.activity.f_2.a(offsetY, smoothY, 0.1f, smoothY);
        }
        // In both branches smoothY ends up as offsetY, which the else branch has already blended.
        smoothY = offsetY;
    }

    // Updates the tail effect to follow the body.
    public final void updateTail() {
        if (tailFrame == -1) return;
        int tick = GameWorld.scrollTick;
        boolean target = !isPaused();
        float vx = driftX;
        float originY = driftY;
        FollowerSprite drawn = tailSprite;
        drawn.speedScale = vx;
        drawn.originY = originY;
        drawn.copyTransform(sprite);
        // The tail is enabled only while the unit is not paused, but it is still drawn on every
        // call.
        drawn.enabled = target;
        drawn.draw(tick);
        drawn.refreshBounds();
    }

    // Updates the head effect while it is active or still playing.
    public final void updateHead() {
        if (headFrame == -1) return;
        FollowerSprite head = headSprite;
        // The head stays enabled until the window set by trackTarget runs out; its position is the
        // target's position plus the smoothed offset.
        boolean target = GameWorld.currentTick < nextStepTick;
        head.enabled = target;
        Actor target2 = this.target2;
        if (target2 != null) {
            float vx = driftX;
            float vy = driftY;
            head.speedScale = vx;
            head.originY = vy;
            float x = target2.positionX;
            float y = target2.positionY;
            float ox = smoothX;
            head.x = x + ox;
            float oy = smoothY;
            head.y = y + oy;
        }
        // Drawing is skipped only when the window has ended and head.effect.moved is false.
        if (!target && !head.effect.moved) return;
        int tick = GameWorld.scrollTick;
        head.draw(tick);
        head.refreshBounds();
    }

    @Override
    public final void onTick() {
        final AnimationPlayer bodyAnim = sprite;
        if (GameWorld2.isVisibleSprite(bodyAnim)) {
            GameWorld2.addDrawable(bodyAnim);
        }
        if (headFrame != -1) {
            FollowerSprite sprite2 = headSprite;
            if (GameWorld2.isVisibleSprite(sprite2)) {
                GameWorld2.addDrawable(sprite2);
            }
        }
        if (tailFrame != -1) {
            FollowerSprite response = tailSprite;
            if (GameWorld2.isVisibleSprite(response)) {
                GameWorld2.addDrawable(response);
            }
        }
    }
}
