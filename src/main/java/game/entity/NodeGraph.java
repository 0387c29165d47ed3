/*
 * Keeps a grid of 2-bit cells and a few header words in a Scrambler, whose words are stored
 * XOR-masked with its key, along with a growable list of UnitSlots nodes. setCell and getCell
 * unmask, change or read, and remask the words, and setCell also keeps the Scrambler checksum as a
 * running XOR of the plain words. clearNodes wipes the whole store except a preserved 24-bit mode
 * value and restores a start marker.
 */
package game.entity;

import app.game2.Scrambler;

public final class NodeGraph {

    public Scrambler bits;
    public int packedBytes, width, height, nodeCount, kindCount , 
            offset, stride, depth, mask, keyIndex, cellSlot, startIndex , 
            size, seed, cachedHash, phase, epoch, tag;
    public UnitSlots nodes[] = new UnitSlots[16];


    public final void setFlags(int bits32) {
        this.bits.write(this.cellSlot, bits32);
    }

    public final void addNode(UnitSlots hp) {
        int oldLen = this.nodes.length;
        if (oldLen == this.nodeCount) {
            // Capacity doubles, with a minimum of 32. For example, 16 becomes 32 and then 64.
            int newLen = Math.max(oldLen * 2, 32);
            UnitSlots[] fresh = new UnitSlots[newLen];
            System.arraycopy(this.nodes, 0, fresh, 0, oldLen);
            this.nodes = fresh;
        }
        this.nodes[this.nodeCount++] = hp;
    }

    // Reads a 2-bit cell from the key-masked word array.
    public final int getCell(int index) {
        Scrambler s = this.bits;
        int base = this.offset;
        // Cell i occupies bits 2i and 2i+1 of the grid, which starts at word offset. For example,
        // index 17 is bit 34, so it is word offset+1 at bit offset 2.
        int bitPos = index * 2;
        int bitOff = bitPos & 31;
        int idx0 = bitPos / 32 + base;
        int[] m = s.words;
        int key = s.key;
        int value = (m[idx0] ^ key) >>> bitOff & 3;
        int remaining = 32 - bitOff;
        return remaining < 2 ? value | ((m[idx0 + 1] ^ key) & (1 << 2 - remaining) - 1) << remaining : value;
    }

    public final int getKind() {
        // The low three bits are clamped, so stored values 3 through 7 all read as kind 2.
        return Math.min(this.bits.get(this.keyIndex) & 7, 2);
    }

    public final UnitSlots findOrAddNode(int tag) {
        UnitSlots hp;
        // This is a linear search by pageIndex. A missing tag creates and registers a new node, so
        // repeated calls with the same tag return the same node.
        for (int i = 0; i < this.nodeCount; ++i) {
            hp = this.nodes[i];
            if (hp.pageIndex != tag) continue;
            return hp;
        }
        hp = new UnitSlots();
        hp.pageIndex = tag;
        this.addNode(hp);
        return hp;
    }

    public final int getPacked(int index) {
        return this.bits.get(index);
    }

    public final void clearNodes() {
        // Only the low 24 bits of the keyIndex word survive the wipe.
        int mode = this.bits.get(this.keyIndex) & 16777215;
        int i = 0;
        while (i < this.bits.length) {
            this.bits.set(i, 0);
            ++i;
        }
        // After the wipe the start word holds 5 and the key word holds its saved mode. Node
        // references are nulled so the old nodes are not kept reachable.
        this.bits.set(this.startIndex, 5);
        this.bits.set(this.keyIndex, mode);
        i = 0;
        while (i < this.nodeCount) {
            this.nodes[i] = null;
            ++i;
        }
        this.nodeCount = 0;
    }

    // Writes a 2-bit cell and folds the old and new words into the checksum.
    public final void setCell(int index, int value) {
        Scrambler s = this.bits;
        int base = this.offset;
        int bitPos = index * 2;
        int bitOff = bitPos & 31;
        int idx0 = bitPos / 32 + base;
        int[] m = s.words;
        int key = s.key;
        int old0 = m[idx0] ^ key;
        // The two target bits are cleared and replaced by the low two bits of value, leaving the
        // other 30 bits untouched.
        int w0 = (3 & value) << bitOff | ~(3 << bitOff) & old0;
        m[idx0] = w0 ^ key;
        // The checksum removes the old plain word and adds the new one by XOR, so it stays equal
        // to the XOR of all unmasked words changed this way.
        int sum = s.checksum = old0 ^ s.checksum ^ w0;
        int remaining = 32 - bitOff;
        if (remaining < 2) {
            int idx1 = idx0 + 1;
            int mask = (1 << 2 - remaining) - 1;
            int old1 = m[idx1] ^ key;
            int w1 = value >> remaining & mask | ~mask & old1;
            m[idx1] = w1 ^ key;
            s.checksum = sum ^ old1 ^ w1;
        }
    }

    public final void setPackedByte(int slot, int v) {
        int shift = slot * 8;
        // Slot selects byte 0 to 3. v is not masked, so values above 255 spill into higher bytes.
        // For example, slot 2 with v 0xAB sets bits 16 to 23.
        this.packedBytes = this.packedBytes & ~(255 << shift) | v << shift;
    }
}
