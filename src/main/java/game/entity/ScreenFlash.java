package game.entity;

import math.Affine2;
import math.SplineCurve;
import mojo.SpriteQuad;

/**
 * Full-screen colour flash. duration -1 hides it; otherwise alpha follows curve over elapsed UI
 * ticks and currentColor is color with that alpha.
 */
public final class ScreenFlash {
    public static SpriteQuad image;
    public static final Affine2 transform = new Affine2();
    public int duration = -1;
    public int elapsed;
    public SplineCurve curve;
    public int color;
    public int currentColor;
}
