package game.core;

/**
 * The level's int counters. Ids below the reserved count are handed out once by allocate; enter
 * zeroes every counter before each level.
 */
public final class Counters {
    public int[] values = new int[16];
    public int size;
    public int allocated;

    /**
     * Makes room for count counters, all starting at 0.
     */
    public final void reserve(int count) {
        if (values.length < count) {
            int[] grown = new int[count];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
        size = Math.max(size, count);
    }

    /**
     * Returns the next free id, growing the store when the reserved ids are used up.
     */
    public final int allocate() {
        int id = allocated++;
        reserve(id + 1);
        return id;
    }

    public final int get(int id) {
        return values[id];
    }

    public final void set(int id, int value) {
        values[id] = value;
    }

    public final void add(int id, int amount) {
        values[id] += amount;
    }
}
