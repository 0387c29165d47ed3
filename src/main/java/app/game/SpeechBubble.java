/*
 * Loads a speech bubble's label, colour, mirroring sign and mesh ids from a byte stream, then
 * places it beside a dialog panel and draws it. DialogScreen calls layout before draw, because
 * layout sets the position and side and lazily creates the label renderer and the static panel
 * that draw uses. The panel painter is shared by every bubble and built once at 300 by 300.
 */
package app.game;

import app.config.StyleSheet;
import app.game2.GameUtils;
import app.mesh.MeshData;
import app.widget.TextLabel;
import math.Affine2;
import mojo.Base;
import mojo.ByteReader;
import mojo.PoolNode;
import mojo.Sprite;

public final class SpeechBubble extends PoolNode
{
    public short speed;
    public short frameId = -1;
    public short topId = -1;
    public short bottomId = -1;
    public int bubbleX;
    public int bubbleY;
    public int side;
    public boolean active;
    public String label;
    public int textColor;
    public TextLabel view;
    public static TextureBuilder painter;
    public final Affine2 transform = new Affine2();

    public SpeechBubble()
    {
    }

    @Override
    public final void readFrom(final ByteReader in)
    {
        // The two flag bits are shifted up and back down again, so bits holds the raw 2-bit value:
        // bit 0 means a top id follows and bit 1 means a bottom id follows.
        final int flags = in.readBits(2) << 1;
        label = Base.NLS(in.readUtf8String());
        textColor = in.readInt();
        // A stored byte of 0 gives -1 and 1 gives 1, so speed is used as a mirroring sign in draw.
        speed = (short) (in.readByte() * 2 - 1);
        frameId = (short) in.readShort();
        final int bits = flags >> 1;

        if ((bits & 0x1) != 0)
        {
            topId = (short) in.readShort();
        }

        if ((bits >> 1 & 0x1) != 0)
        {
            bottomId = (short) in.readShort();
        }
    }

    /**
     * dir picks the side. A negative dir places the 300-wide bubble 10 pixels left of the panel,
     * and any other value places it 10 pixels right. For example, with panelX 410 and width 1100
     * the bubble goes at 100 or at 1520.
     */
    public final void layout(int x, final int y, final int panelWidth, final int dir, final boolean expanded)
    {
        if (dir < 0)
        {
            x = x - 10 - 300;
        }
        else
        {
            x = x + panelWidth + 10;
        }

        bubbleX = x;
        bubbleY = y;
        side = dir;
        active = expanded;
        // The transform origin is the centre of the 300 by 300 bubble square.
        x += 150;
        transform.tx = x;
        transform.ty = y + 150;

        // The renderer and its label text are set on the first layout only, so later changes to
        // label are not shown.
        if (view == null)
        {
            final TextLabel lb = view = (StyleSheet.musicEnabled && !StyleSheet.sfxEnabled ? app.data.GameApp.fontOverlay : app.data.GameApp.fontHint).createRenderer();
            lb.setText(0, label);
        }

        if (painter == null)
        {
            painter = GameUtils.createPanelA();
            painter.rebuild(300, 300, 16 + 14);
        }
    }

    public final void draw(final int alpha)
    {
        // Active bubbles use -1 for both colours. Only the top byte of text is used, as the alpha
        // for textColor, so the caption ignores the dialog fade alpha.
        final int paint = active ? -1 : -8352598;
        final int text = active ? -1 : 1358954495;
        final int main = Sprite.withAlpha(textColor, text >> 24 & 255, 0);
        view.setIndex(main);

        if (side < 0)
        {
            // The caption sits 15 pixels below the bubble, near the bubble's outer edge for the
            // side it is on.
            view.moveTo(bubbleX + 10, bubbleY + 300 + 15, 0);
        }
        else
        {
            view.moveTo(bubbleX + 300 - 10, bubbleY + 300 + 15, 2);
        }

        final int outColor = Sprite.withAlpha(paint, alpha, 0);
        // The sign of the horizontal scale combines the bubble's own sign with the side it was
        // laid out on.
        final float scaleX = speed * side;
        final Affine2 m = transform;
        m.setScale(scaleX, 1.0f);

        if (frameId != -1)
        {
            painter.color = outColor;
            painter.drawAt(bubbleX, bubbleY);
            MeshData.meshes[frameId].draw(m, outColor);

            if (!active)
            {
                MeshData.meshes[237].draw(m, outColor);
            }
        }

        if (topId != -1)
        {
            GameUtils.drawLayer(topId, outColor, m);
        }

        if (active && bottomId != -1)
        {
            // The bottom layer is mirrored by side alone, without the speed sign, and it is drawn
            // only for active bubbles.
            m.setScale(-side, 1.0f);
            GameUtils.drawLayer(bottomId, outColor, m);
        }
    }
}
