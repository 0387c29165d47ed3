package container;

// Base of the open-addressing tables: the subclass keeps the key and value arrays and moves
// them into new arrays in rehash, which runs after capacity already holds the new size.
public abstract class OpenHashBase {

    public int capacity;
    public int probeStep = 1;
    public int size;
    public final int loadPercent;

    public OpenHashBase(int capacity, int loadPercent) {
        this.capacity = capacity;
        this.loadPercent = loadPercent;
    }

    // Doubles the table until count entries stay within the load percent.
    public final void ensureCapacity(int count) {
        int oldCap = this.capacity;
        int newCap = oldCap;
        while (count * 100 > newCap * this.loadPercent) {
            newCap *= 2;
        }
        if (newCap != oldCap) {
            this.capacity = newCap;
            this.rehash(oldCap, newCap);
        }
    }

    public abstract void rehash(int oldCap, int newCap);
}
