/*
 * Tests SpatialGrid.addPairs, which walks a bucket's GridEntry chain and appends the item and a
 * partner to pairs for each entry in the given cell whose packed bits meet the item's. The second
 * test checks that a partner met in two cells is paired only once.
 */
package game.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.internal.play_billing.g_2;
import org.junit.Test;

public class SpatialGridTest {
    /**
     * Nesting calls links the chain in argument order.
     */
    private static GridEntry entry(GameObject item, int x, int y, int z, GridEntry next) {
        GridEntry e = new GridEntry();
        e.item = item;
        e.cellX = x;
        e.cellY = y;
        e.cellZ = z;
        e.next = next;
        return e;
    }

    @Test
    public void pairsOnlyObjectsInTheSameCellWhoseMasksMeet() {
        SpatialGrid grid = new SpatialGrid();
        GameObject item = new GameObject();
        item.zOrder = 7;
        // item detects low-half bit 2 (its high half) and is itself bit 1
        item.setPacked(1, 2);
        GameObject hit = new GameObject();
        hit.setPacked(2, 0);
        GameObject otherCell = new GameObject();
        otherCell.setPacked(2, 0);
        GameObject noMatch = new GameObject();
        noMatch.setPacked(4, 0);
        g_2 bucket = new g_2();
        // noMatch shares the cell, but its bit 4 is not a bit the item detects; otherCell matches
        // but lies at x 9.
        bucket.b = entry(noMatch, 3, 4, 5, entry(otherCell, 9, 4, 5, entry(hit, 3, 4, 5, null)));

        grid.addPairs(item, bucket, 3, 4, 5);

        // pairCount counts slots, two per pair: the item, then its partner.
        assertEquals(2, grid.pairCount);
        assertSame(item, grid.pairs[0]);
        assertSame(hit, grid.pairs[1]);
    }

    @Test
    public void aPartnerMetInSeveralCellsIsPairedOnce() {
        SpatialGrid grid = new SpatialGrid();
        GameObject item = new GameObject();
        item.zOrder = 3;
        item.setPacked(0, 1);
        GameObject hit = new GameObject();
        hit.setPacked(1, 0);
        g_2 a = new g_2();
        a.b = entry(hit, 0, 0, 5, null);
        g_2 b = new g_2();
        b.b = entry(hit, 1, 0, 5, null);

        grid.addPairs(item, a, 0, 0, 5);
        grid.addPairs(item, b, 1, 0, 5);

        // Still 2: hit is not paired a second time.
        assertEquals(2, grid.pairCount);
    }
}
