/*
 * Runs the level script code directly on hand-built instructions. Spawn tables fill the static
 * Stage.tierConfigs by tier mask, and a branch runs its then or else list by a compound condition.
 * A stat condition sums tierTotals over a mask, and tags are interned by name. setUp installs a
 * fresh Stage and clears all 21 tier slots, so each test starts with no tier taken.
 */
package app.level;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.entity.GameWorld2;
import game.entity.Stage;
import math.Affine2;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelScriptTest {
    @Before
    public void setUp() {
        GameWorld2.level = new Stage();
        for (int i = 0; i < 21; i++) {
            Stage.tierConfigs[i] = null;
        }
    }

    /**
     * One default entry gives apply a single option; the mask picks the tier slots the table
     * claims, so 1 << 2 claims slot 2 only.
     */
    private static SpawnTable table(int mask) {
        SpawnTable t = new SpawnTable();
        t.type = 48;
        t.mask = mask;
        t.options = new SpawnEntry[] {new SpawnEntry()};
        return t;
    }

    private static CompoundCondition compound(int type, Condition2... children) {
        CompoundCondition c = new CompoundCondition();
        c.type = (byte) type;
        c.children = children;
        // For type 32 the first child is also stored in child, so passing one child fills both
        // fields.
        if (type == 32) {
            c.child = children[0];
        }
        return c;
    }

    @Test
    public void branchRunsTheListOfItsConditionsOutcome() {
        SpawnTable yes = table(1 << 2);
        SpawnTable no = table(1 << 5);
        BranchAction branch = new BranchAction();
        branch.type = 28;
        // true AND NOT(false) holds; the OR of two falses does not
        branch.conditions = new Condition2[] {compound(31, ConstantCondition.ALWAYS, compound(32, ConstantCondition.NEVER))};
        branch.thenActions = new Instruction[] {yes};
        branch.elseActions = new Instruction[] {no};
        // Tier 2 filled and tier 5 still empty shows that only the then list ran.
        Instruction.runOne(branch, null, new Affine2());
        assertSame(yes, Stage.tierConfigs[2]);
        assertNull(Stage.tierConfigs[5]);

        // Swapping in a condition that fails makes the same branch run its else list, which fills
        // tier 5.
        branch.conditions = new Condition2[] {compound(30, ConstantCondition.NEVER, ConstantCondition.NEVER)};
        Instruction.runOne(branch, null, new Affine2());
        assertSame(no, Stage.tierConfigs[5]);
    }

    @Test
    public void spawnTableTakesEveryTierOfItsMaskAndAnEmptyOneClearsThem() {
        SpawnTable t = table(1 << 1 | 1 << 7);
        t.countdown = 5;
        t.apply(null, new Affine2());
        assertSame(t, Stage.tierConfigs[1]);
        assertSame(t, Stage.tierConfigs[7]);
        // The test expects apply to reset the countdown from 5 to 0.
        assertTrue(t.countdown == 0 && t.members.a == 0);
        // the queue of the lowest tier is shared with later tables of that tier
        SpawnTable empty = new SpawnTable();
        // A table with no options clears every tier in its mask, here 1 and 7, instead of claiming
        // them.
        empty.mask = 1 << 1 | 1 << 7;
        empty.apply(null, new Affine2());
        assertNull(Stage.tierConfigs[1]);
        assertNull(Stage.tierConfigs[7]);
        assertSame(t.members, empty.members);
    }

    @Test
    public void statConditionBoundsAreExclusive() {
        StatCondition kills = new StatCondition();
        kills.type = 35;
        // countB is a tier mask: tiers 4 and 6 are summed, 2 + 1 = 3. With minValue 2 the total 3
        // exceeds it, so the condition holds; with minValue 3 it does not, so the bound is
        // exclusive.
        kills.countB = 1 << 4 | 1 << 6;
        Stage.tierTotals[4] = 2;
        Stage.tierTotals[6] = 1;
        kills.minValue = 2;
        assertTrue(kills.evaluate());
        kills.minValue = 3;
        assertTrue(!kills.evaluate());
        // tierTotals is static and setUp clears only tierConfigs, so the totals are reset here for
        // the tests that follow.
        Stage.tierTotals[4] = 0;
        Stage.tierTotals[6] = 0;
    }

    @Test
    public void tagsAreInternedByName() {
        // Equal names give the same object, so tags can be compared by identity.
        assertSame(Instruction.internTag("boss"), Instruction.internTag("boss"));
    }
}
