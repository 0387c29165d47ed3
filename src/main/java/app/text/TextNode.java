package app.text;

import math.Affine2;
import math.Matrix4;
import mojo.RenderContext;
import mojo.Sprite;
import mojo.SpriteQuad;

/**
 * A nine-slice panel cut from one image: the corners keep their size, the edges stretch along
 * one axis and the centre along both. It is drawn like any Sprite (moveTo, transformTo) at its
 * width and height, tinted by index.
 */
public final class TextNode extends Sprite {
    private static final Affine2 cellTransform = new Affine2();
    /** The nine parts, row by row from the top left; null until setSprite. */
    public final SpriteQuad[] cells = new SpriteQuad[9];
    public int borderX;
    public int borderY;

    /** Cuts image into nine parts with borders of borderX and borderY pixels. */
    public final void setSprite(SpriteQuad image, int borderX, int borderY) {
        int bx = Math.min(borderX, image.width / 2);
        int by = Math.min(borderY, image.height / 2);
        this.borderX = bx;
        this.borderY = by;
        int[] xs = {0, bx, image.width - bx, image.width};
        int[] ys = {0, by, image.height - by, image.height};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                this.cells[row * 3 + col] = image.createSubQuad(xs[col], ys[row], xs[col + 1] - xs[col], ys[row + 1] - ys[row]);
            }
        }
        if (this.width == 0 && this.height == 0) {
            setSize(image.width, image.height);
        }
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Draws the parts at the position the caller set through moveTo or transformTo. */
    @Override
    public final void commit() {
        if (this.cells[0] == null) {
            return;
        }
        Matrix4 base = RenderContext.modelMatrix;
        float originX = base == null ? 0.0F : base.m03;
        float originY = base == null ? 0.0F : base.m13;
        int bx = Math.min(this.borderX, this.width / 2);
        int by = Math.min(this.borderY, this.height / 2);
        int[] xs = {0, bx, this.width - bx, this.width};
        int[] ys = {0, by, this.height - by, this.height};
        Affine2 m = cellTransform;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                SpriteQuad cell = this.cells[row * 3 + col];
                int w = xs[col + 1] - xs[col];
                int h = ys[row + 1] - ys[row];
                if (w <= 0 || h <= 0 || cell.width == 0 || cell.height == 0) {
                    continue;
                }
                m.setScale((float) w / cell.width, (float) h / cell.height);
                m.tx = originX + xs[col];
                m.ty = originY + ys[row];
                cell.index = this.index;
                cell.setTransform(m);
            }
        }
    }
}
