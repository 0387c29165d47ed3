/*
 * Moves a sprite along a polyline of keyed (x, y) points at a constant speed. Each advance call
 * turns elapsed time into distance and adds it to progress. It then finds the key interval that
 * holds the new distance and places the AnimationPlayer from that interval's two points before
 * advancing its animation. lastIndex keeps the found interval between calls, so the next search
 * starts there.
 */
package app.game;

import app.render.AnimationPlayer;

/**
 * A path-following mover that travels along a curve at a fixed speed,
 * with an associated {@link AnimationPlayer} sprite.
 */
public final class CurveMover {
    public static CurveMover instance;

    public CurveMover next;
    public int segment;
    public float progress;
    public final AnimationPlayer sprite = new AnimationPlayer();
    public float totalLength;
    public float[] keyTimes;
    public float[] keyValues;
    public int lastIndex;

    public final boolean advance(int dt) {
        int hi = 0;
        // Speed is 98 distance units per 720 dt units, so dt = 360 adds 49.
        float increment = dt / 720.0F * 98.0F;
        float updated = increment + progress;
        // Reaching totalLength clears bit 0 of segment and returns false, leaving progress as it
        // was.
        if (updated >= totalLength) {
            segment &= ~1;
        } else {
            progress = updated;
            int hi2 = keyTimes.length - 1;
            int lo = lastIndex;
            // binary search for the key interval containing the new position, starting at the last one
            for (; ; ) {
                // Needs keyTimes ascending and lo + 1 in range; e.g. keys {0, 10, 20, 30},
                // lastIndex 0, updated 25 visits lo 0, 1, 2 and stops because 20 <= 25 < 30.
                if (updated < keyTimes[lo]) {
                    hi2 = lo;
                } else {
                    if (!(updated >= keyTimes[lo + 1])) {
                        break;
                    }
                    hi = lo;
                }
                lo = (hi2 + hi) / 2;
            }
            lastIndex = lo;
            // In that example lerp = (25 - 20) / (30 - 20) = 0.5; keyValues holds two floats per
            // key, so key lo starts at index lo * 2.
            float lerp = (updated - keyTimes[lo]) / (keyTimes[lo + 1] - keyTimes[lo]);
            int base = lo * 2;
            float x0 = keyValues[base];
            float y0 = keyValues[base + 1];
            float x1 = keyValues[base + 2];
            float y1 = keyValues[base + 3];
            float x = androidx.activity.f_2.a(x1, x0, lerp, x0);
            float y = androidx.activity.f_2.a(y1, y0, lerp, y0);
            AnimationPlayer sprite = this.sprite;
            sprite.x = x;
            sprite.y = y;
            sprite.advance(dt);
            return true;
        }
        return false;
    }
}
