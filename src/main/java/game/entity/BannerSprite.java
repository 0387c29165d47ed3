/*
 * Draws a centred text label framed by two tiles and fades it in and out over time. setText
 * creates the label if needed and restarts the fade, fadeStep advances the clock and sets the
 * label's alpha, and activate positions the label and draws it.
 */
package game.entity;

import app.data.GameApp;
import app.game2.GameUtils;
import app.mesh.MeshBuilder;
import app.render.Sprite;
import app.widget.TextLabel;
import math.Affine2;

public final class BannerSprite extends Sprite {
    public TextLabel textSprite;
    public int fadeStart;
    public int elapsed;

    @Override
    public void activate() {
        mojo.Sprite sprite = textSprite;
        int width = sprite.width;
        int height = sprite.height;
        // Integer halves centre the label on (x, y).
        float x = this.x - width / 2;
        float cosine = y - height / 2;

        sprite.translate(x, cosine);

        cosine = y;
        Affine2 matrix = GameUtils.translateScratch(x, cosine);
        GameUtils.drawTile(elapsed, 1342, -1, matrix);

        // The second tile is placed at the label's right edge.
        matrix.tx = x + width;
        matrix.ty = cosine;
        GameUtils.drawTile(elapsed, 1343, -1, matrix);
    }

    public final boolean fadeStep(int elapsedTicks) {
        elapsed += elapsedTicks;
        int color = 0xFF;
        if (elapsed < 6 * 360) {
            int width = elapsed;
            color = androidx.activity.f_2.b(width, 255, 6 * 360, 0);
        } else if (elapsed > fadeStart + 6 * 360) {
            int glyph = fadeStart;
            int lifetime = glyph + 6 * 360;
            int i = elapsed - lifetime;
            color += i * -color / (2 * 6 * 60);
        }
        color = mojo.Sprite.withAlpha(-4525596, color, 1);
        textSprite.setIndex(color);
        // Returns true until 2160 + fadeStart + 720 ticks have passed, that is, while the banner
        // is still visible.
        boolean completed = false;
        if (elapsed < 6 * 360 + fadeStart + 2 * 6 * 60) {
            completed = true;
        }
        return completed;
    }

    public final TextLabel setText(String text) {
        if (textSprite == null) {
            textSprite = GameApp.fontHint.createRenderer();
            short width = MeshBuilder.parts[1342].widthHint;
            fadeStart = androidx.activity.f_2.b(width, 720, 30, -2880);
        }
        elapsed = 0;
        textSprite.setIndex(0);
        textSprite.setText(128, text);
        fadeStep(0);
        return textSprite;
    }
}
