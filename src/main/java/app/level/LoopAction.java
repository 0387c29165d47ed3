package app.level;

import mojo.ByteReader;

import util.MathUtil;

// Runs all of its children (type 37) or one picked at random (type 39).
public final class LoopAction extends Instruction {

    public Instruction[] children;

    @Override
    public final void readFrom(ByteReader reader) {
        this.children = Instruction.readInstructions(reader, reader.readShort());
    }

    @Override
    public final void runWith(ActionContext ctx) {
        // Every other type does nothing.
        switch (this.type) {
        case 0x25:
            // Run every child in order.
            for (int i = 0; i < this.children.length; i++) {
                // Children run synchronously in the same context, in array order.
                this.children[i].runWith(ctx);
            }
            return;
        case 0x27:
            // Pick one child at random.
            int picked = MathUtil.randomInt(this.children.length - 1);
            this.children[picked].runWith(ctx);
            return;
        default:
            return;
        }
    }
}
