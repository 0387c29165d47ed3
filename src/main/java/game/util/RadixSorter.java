package game.util;

/**
 * Buffers of the four-pass byte radix sort of sprite keys. order holds the last sorted order,
 * histogram four 256-bucket counts, and bits the OR of every key byte seen.
 */
public final class RadixSorter {
    public int[] order;
    public int[] buffer;
    public final short[] histogram = new short[1024];
    public final int[] offsets = new int[256];
    public int lastCount;
    public int bits;

    /**
     * reuseOrder keeps the last order so a frame whose keys are still sorted skips the sort.
     */
    public RadixSorter(boolean reuseOrder) {
        order = new int[reuseOrder ? 128 : 0];
        buffer = new int[order.length];
    }

    public final void clearHistogram() {
        java.util.Arrays.fill(histogram, (short) 0);
    }
}
