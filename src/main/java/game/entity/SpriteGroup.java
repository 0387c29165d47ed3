/*
 * An Instruction that holds child instructions read from a stream and runs them all at a
 * horizontally shifted position. readFrom decodes flip flags, animation speed and two frame
 * indices. drawAt offsets originX by the scroll bonus. When frameIndex differs from startFrame, it
 * also shifts by frameIndex view widths.
 */
package game.entity;

import app.game2.GameUtils;
import math.Affine2;
import mojo.ByteReader;
import app.level.Instruction;

public class SpriteGroup extends Instruction {
    public float originY;
    public float originX;
    public int flipFlags;
    public int layer;
    public int animationSpeed;
    public int frameIndex;
    public int startFrame;
    public float rotation;
    public float spacing;
    public boolean mirrored;
    public Instruction[] children;

    public SpriteGroup() {
        this.layer = 1;
    }

    @Override
    public void readFrom(ByteReader stream) {
        // Bit 2 of the three flag bits (bit 1 of rest) says whether a separate frameIndex byte
        // follows.
        int bits = stream.readBits(3) << 1 >> 1;
        int rest = bits >> 1;
        // bit 0 -> flip flag 1, bit 1 -> flip flag 2
        this.flipFlags = -(bits & 1) & 1 | this.flipFlags | -(rest & 1) & 2;
        this.animationSpeed = stream.readInt();
        // Bytes map to odd values by b * 2 - 1: 0 gives -1 and 1 gives 1. Without the extra byte,
        // frameIndex equals startFrame.
        this.frameIndex = this.startFrame = (short) (stream.readByte() * 2 - 1);
        if ((rest >> 1 & 1) != 0) {
            this.frameIndex = (short) (stream.readByte() * 2 - 1);
        }
        this.children = Instruction.readInstructions(stream, stream.readShort());
    }

    public final void drawAt() {
        int baseOffset = GameWorld2.scrollBonus;
        int frameIndex = this.frameIndex;
        // Equal indices mean no shift. Example: frameIndex 1 with startFrame -1 shifts by one
        // viewWidth.
        int step = frameIndex == this.startFrame ? 0 : frameIndex;
        Affine2 position = GameUtils.translateScratch(this.originX + baseOffset + step * GameWorld2.viewWidth, this.originY);
        Instruction.runAll(this.children, this, position, this.mirrored, this.layer);
    }
}
