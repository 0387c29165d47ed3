package app.level;

import java.io.Serializable;

import app.data.StringTable;
import app.game.ItemData;

import math.Affine2;

import mojo.ByteReader;

import game.entity.GameWorld2;

import util.MathUtil;

// Kind 0 runs its steps when a chance check passes; kind 1 shows a message
// for an item looked up by key.
public final class SwitchAction extends Instruction {

    public final int kind;      // 0 = gated action block, 1 = message
    public short id;            // chance (kind 0) or message argument (kind 1)
    public Serializable payload; // Instruction[] (kind 0), or a lookup key (kind 1)

    public SwitchAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void readFrom(ByteReader reader) {
        switch (this.kind) {
        case 0:
            // The field order differs by kind. Kind 0 reads the chance before the list; kind 1
            // reads an optional key, then the byte.
            this.id = (short) reader.readByte();
            this.payload = Instruction.readInstructions(reader, reader.readShort());
            return;
        default:
            if (reader.readBit()) {
                this.payload = reader.readAsciiString();
            }
            this.id = (short) reader.readByte();
            return;
        }
    }

    @Override
    public final void runWith(ActionContext ctx) {
        switch (this.kind) {
        case 0:
            // Run the steps only when the chance check passes.
            if (MathUtil.chance(this.id)) {
                // This cast holds because readFrom stores an Instruction[] for kind 0.
                Instruction.applyAll((Instruction[]) this.payload, ctx);
            }
            return;
        default:
            // apply acts only for kind 1, so other kinds read like kind 1 but show nothing.
            this.apply(ctx.data, ctx.gameState);
            return;
        }
    }

    @Override
    public final void apply(Object action, Affine2 state) {
        switch (this.kind) {
        case 1: {
            String message = (String) this.payload;
            if (message == null) {
                // With no key, "victory" is used as the lookup key.
                message = "victory";
            }
            // Find the item whose key matches.
            ItemData item = GameWorld2.instance.setup.imageRef;
            com.android.billingclient.api.o_2 product = null;
            if (item.subItemsB != null) {
                for (int slot = 0; slot < item.subItemsB.length; slot++) {
                    com.android.billingclient.api.o_2 candidate = item.subItemsB[slot];
                    if (message.compareTo(candidate.a) == 0) {
                        product = candidate;
                        break;
                    }
                }
            }
            String text;
            if (product != null) {
                // Text of the matching entry.
                text = product.b;
            } else {
                // A random entry from string group 20.
                text = StringTable.getString(20, MathUtil.randomInt((StringTable.stringOffsets[20] >> 16 & 0xFF) - 1));
            }
            GameWorld2.instance.showMessage(text, this.id, true);
            return;
        }
        default:
            return;
        }
    }
}
