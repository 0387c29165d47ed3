package widgets;

import math.Affine2;
import mojo.SpriteQuad;

/**
 * A panel drawn by stretching one image over its size, tinted by color. setImage takes the image,
 * its inset (unused: the whole image is stretched) and the smallest height setSize allows.
 */
public final class Panel {
    private static final Affine2 transform = new Affine2();
    public SpriteQuad image;
    public int minHeight;
    public int width;
    public int height;
    public int color = -1;

    public final void setImage(SpriteQuad image, int inset, int minHeight) {
        this.image = image;
        this.minHeight = minHeight;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = Math.max(height, this.minHeight);
    }

    /** Anchor bits as in Sprite.moveTo: 0x10/0x20 centre, 2/8 align the right/bottom edge. */
    public final void draw(float x, float y, int anchor) {
        SpriteQuad quad = this.image;
        if (quad == null || quad.width == 0 || quad.height == 0) {
            return;
        }
        if ((anchor & 0x10) != 0) {
            x -= this.width >> 1;
        } else if ((anchor & 2) != 0) {
            x -= this.width;
        }
        if ((anchor & 0x20) != 0) {
            y -= this.height >> 1;
        } else if ((anchor & 8) != 0) {
            y -= this.height;
        }
        quad.index = this.color;
        Affine2 m = transform;
        m.setScale((float) this.width / quad.width, (float) this.height / quad.height);
        m.tx = x;
        m.ty = y;
        quad.setTransform(m);
    }
}
