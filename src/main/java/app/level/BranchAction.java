/*
 * Parses a condition list and two optional instruction lists, then at run time evaluates the
 * conditions once and passes the same context to the chosen list.
 */
package app.level;

import mojo.ByteReader;

// A conditional: when all conditions hold, run the first list of actions,
// otherwise run the second.
public final class BranchAction extends Instruction {

    public Condition2[] conditions;
    public Instruction[] thenActions;
    public Instruction[] elseActions;

    @Override
    public final void readFrom(ByteReader reader) {
        this.conditions = Instruction.readConditions(reader);
        // Each list is preceded by a presence bit and a short count, and an absent list leaves its
        // field null for runWith to pass along.
        if (reader.readBit()) {
            this.thenActions = Instruction.readInstructions(reader, reader.readShort());
        }
        if (reader.readBit()) {
            this.elseActions = Instruction.readInstructions(reader, reader.readShort());
        }
    }

    @Override
    public final void runWith(ActionContext ctx) {
        if (Instruction.allTrue(this.conditions)) {
            Instruction.applyAll(this.thenActions, ctx);
        } else {
            Instruction.applyAll(this.elseActions, ctx);
        }
    }
}
