/*
 * Keeps an open-addressing hash table in one of two layouts chosen at construction. Kind 0 keeps
 * long keys with int counts in primitive arrays, and kind 1 keeps object keys and values. An empty
 * slot is marked by 0L or null. Lookups hash the key, take it modulo capacity, and step by
 * probeStep until they hit the key or an empty slot. rehash reinserts every entry when the base
 * class resizes.
 */
package game.entity;

import container.OpenHashBase;
import mojo.Platform;

// Open-addressing map: kind 0 maps long keys to int counts, kind 1 maps objects to objects.
public final class CounterHashMap extends OpenHashBase {

    public Object keys , values;
    public int kind;

    public CounterHashMap(int kind) {
        // Any kind other than 1 is normalised to 0, so only two layouts ever exist.
        this(kind != 1 ? 0 : 1, 0);
    }

    public CounterHashMap(int kind, int dummy) {
        super(16, 30);
        this.kind = kind;
        int cap = this.capacity;
        if (kind != 1) {
            this.keys = new long[cap];
            this.values  = new int[cap];
        } else {
            this.keys = new Object[cap];
            this.values  = new Object[cap];
        }
    }

    @Override
    public final void rehash(int oldCap, int newCap) {
        int i;
        int slot;
        switch (this.kind) {
            case 0: {
                long[] oldKeys = (long[]) this.keys;
                int[] oldVals = (int[]) this.values;
                this.keys = new long[newCap];
                this.values  = new int[newCap];
                i = 0;
                while (i < oldCap) {
                    long key = oldKeys[i];
                    if (key != 0L) {
                        int val = oldVals[i];
                        // The long is folded into an int by XORing its high and low halves.
                        // Clearing the sign bit keeps the modulo non-negative.
                        int h = (int)(key >> 32 ^ key);
                        // The slot is taken modulo this.capacity, not newCap, so the capacity
                        // field must already hold the new size when this runs.
                        slot = (h & 2147483647) % this.capacity;
                        while (((long[]) this.keys)[slot] != 0L) {
                            slot = (slot + this.probeStep) % this.capacity;
                        }
                        ((long[]) this.keys)[slot] = key;
                        ((int[]) this.values)[slot] = val;
                    }
                    ++i;
                }
                break;
            }
            default: {
                Object[] oldKeys = (Object[]) this.keys;
                Object[] oldVals = (Object[]) this.values;
                this.keys = new Object[newCap];
                this.values  = new Object[newCap];
                i = 0;
                while (i < oldCap) {
                    Object key = oldKeys[i];
                    if (key != null) {
                        Object val = oldVals[i];
                        slot = (key.hashCode() & 2147483647) % this.capacity;
                        while (((Object[]) this.keys)[slot] != null) {
                            slot = (slot + this.probeStep) % this.capacity;
                        }
                        ((Object[]) this.keys)[slot] = key;
                        ((Object[]) this.values)[slot] = val;
                    }
                    ++i;
                }
            }
        }
    }

    public final int incrementLong(long key, int value) {
        // Growth happens before the lookup, because a resize moves entries and would invalidate a
        // slot found earlier.
        this.ensureCapacity(this.size + 1);
        int slot = this.findLongSlot(key);
        if (slot >= 0) {
            // For example, a stored count of 5 plus value 3 stores and returns 8. An absent key
            // simply stores and returns value.
            value += ((int[]) this.values)[slot];
            ((int[]) this.values)[slot] = value;
        } else {
            ++this.size;
            // This decodes the negative lookup result: -5 becomes slot 4.
            slot = -slot - 1;
            ((long[]) this.keys)[slot] = key;
            ((int[]) this.values)[slot] = value;
        }
        return value;
    }


    // Returns the slot holding the key, or -(free slot) - 1 if absent.
    public final int findLongSlot(long key) {
        int h = (int)(key >> 32 ^ key);
        int slot = (h & 2147483647) % this.capacity;
        while (true) {
            long k = ((long[]) this.keys)[slot];
            if (k == 0L) {
                return -slot - 1;
            }
            if (k == key) {
                return slot;
            }
            slot = (slot + this.probeStep) % this.capacity;
        }
    }

    public final int findObjectSlot(Object key) {
        // A null key throws NullPointerException from hashCode. Equality uses
        // Platform.objectsEqual rather than identity.
        int slot = (key.hashCode() & 2147483647) % this.capacity;
        while (true) {
            Object cur = ((Object[]) this.keys)[slot];
            if (cur == null) {
                return -slot - 1;
            }
            if (Platform.objectsEqual(cur, key)) {
                return slot;
            }
            slot = (slot + this.probeStep) % this.capacity;
        }
    }
}
