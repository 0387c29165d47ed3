package game.core;

import app.ui.Container2;
import app.ui.Label;
import game.util.AppState;
import math.Matrix4;

/**
 * Level helpers: the colour matrices used while paused and after a defeat, and the pause label.
 */
public final class GameUtil {
    public static final AppState state = new AppState();
    public static final Matrix4 pauseTint = new Matrix4();
    public static final Matrix4 defeatTint = new Matrix4();

    static {
        // Paused: grey at 60% brightness. Each output channel is the luminance of the input.
        grey(pauseTint, 0.6F, 0.6F, 0.6F);
        // Defeat: grey with a red cast.
        grey(defeatTint, 0.9F, 0.45F, 0.45F);
    }

    private static void grey(Matrix4 m, float r, float g, float b) {
        m.setIdentity();
        m.m00 = 0.299F * r; m.m01 = 0.587F * r; m.m02 = 0.114F * r;
        m.m10 = 0.299F * g; m.m11 = 0.587F * g; m.m12 = 0.114F * g;
        m.m20 = 0.299F * b; m.m21 = 0.587F * b; m.m22 = 0.114F * b;
    }

    /**
     * Adds label to root when show is set and it is not attached yet; removes it otherwise.
     */
    public static void showLabel(Container2 root, Label label, boolean show) {
        if (show) {
            if (!label.isAttached()) {
                root.add(label);
            }
        } else if (label.isAttached()) {
            label.removeFromParent();
        }
    }
}
