package app.level;

import app.game.DialogSequence;
import app.game.ItemData;
import app.game2.GameUtils;


import mojo.ByteReader;
import mojo.PoolNode;

import game.entity.GameWorld2;

// By type: 38 runs a pooled instruction, 42 sets the scroll target, 43 sets
// the event timer window, 63 switches to a named sequence from the active
// dialog's state list.
public final class CameraAction extends Instruction {

    public String name;    // sequence title (type 63)
    public short targetX;  // scroll target x (type 42), or a pooled instruction index (type 38)
    public short targetY;  // scroll target y (type 42)
    public int startFrame; // event timer start (type 43)
    public int endFrame;   // event timer end (type 43)

    @Override
    public final void readFrom(ByteReader reader) {
        // Which fields are read depends on the type. Other types read nothing, so nothing from the
        // stream is consumed.
        switch (this.type) {
        default:
            return;
        case 0x26:
            this.targetX = (short) reader.readShort();
            return;
        case 0x2A: {
            this.targetX = (short) reader.readShort();
            int value = reader.readShort();
            // The value is scaled by 24 and stored in a short, so inputs must stay within 1365 to
            // fit.
            this.targetY = (short) (value * 720 / 30);
            return;
        }
        case 0x2B: {
            int mask = (reader.readBits(2) << 1) >> 1;
            // Either bound may be absent; an absent bound stays at the int default of 0.
            if ((mask & 1) != 0) {
                this.startFrame = reader.readInt();
            }
            if (((mask >> 1) & 1) != 0) {
                this.endFrame = reader.readInt();
            }
            return;
        }
        case 0x3F:
            this.name = reader.readAsciiString();
            return;
        }
    }

    @Override
    public final void runWith(ActionContext ctx) {
        switch (this.type) {
        case 0x26:
            // Run the pooled instruction at that index.
            ((Instruction) PoolNode.pool[this.targetX]).runWith(ctx);
            return;
        case 0x2A:
            GameWorld2.instance.setTargetScroll(this.targetX, this.targetY, 0);
            return;
        case 0x2B: {
            int delay = this.startFrame;
            // Equal bounds turn the timer off. Example: start 100, end 400 gives the next mark at
            // the scroll position + 400, with a step of 300.
            if (delay != this.endFrame) {
                GameWorld2.instance.nextScrollMark = (int) GameWorld2.worldX + this.endFrame;
                GameWorld2.instance.scrollMarkStep = this.endFrame - delay;
            } else {
                GameWorld2.instance.nextScrollMark = Integer.MAX_VALUE;
                GameWorld2.instance.scrollMarkStep = 0;
            }
            return;
        }
        case 0x3F:
            // Switch to a sequence from the active dialog's state list.
            GameWorld2 world = GameWorld2.instance;
            String sequenceName = this.name;
            DialogSequence sequence = null;
            // The sequence switches only while the world is not active. With no title match, the
            // level is not reset.
            if (!world.isFinished()) {
                ItemData item = world.setup.imageRef;
                if (item.stateList != null) {
                    for (int slot = 0; slot < item.stateList.length; slot++) {
                        DialogSequence candidate = item.stateList[slot];
                        if (sequenceName.compareTo(candidate.title) == 0) {
                            sequence = candidate;
                            break;
                        }
                    }
                }
                if (sequence != null) {
                    world.continueWithReward(sequence);
                }
            }
            return;
        default:
            return;
        }
    }
}
