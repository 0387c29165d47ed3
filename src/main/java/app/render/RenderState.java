/*
 * Holds render settings: a shared scratch matrix and renderer, plus per-instance flags, font
 * curve, cursor position and color index.
 */
package app.render;

import math.Affine2;
import math.SplineCurve;
import mojo.SpriteQuad;

public final class RenderState
{
    public static final Affine2 scratchMatrix = new Affine2();
    public static SpriteQuad renderer;
    public int flags;
    public SplineCurve font;

    public int cursorX;
    public int cursorY;
    public int colorIndex;
}
