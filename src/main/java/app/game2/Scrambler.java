package app.game2;

import java.util.Random;

/**
 * Int store that keeps every value XORed with key. checksum holds key XOR all plain values;
 * GameScreen.onActivityChanged re-keys the whole table.
 */
public final class Scrambler {
    private static final Random random = new Random();
    public int[] words = new int[16];
    public int length;
    public int key = randomKey();
    public int checksum = this.key;

    public static int randomKey() {
        return random.nextInt();
    }

    /** Makes room for count slots without taking any. */
    public void reserve(int count) {
        if (this.words.length < count) {
            int[] grown = new int[count];
            System.arraycopy(this.words, 0, grown, 0, this.length);
            this.words = grown;
        }
    }

    /** Takes a new slot holding 0 and returns its index. */
    public int next() {
        if (this.length == this.words.length) {
            reserve(this.length * 2);
        }
        this.words[this.length] = this.key;
        return this.length++;
    }

    public int get(int index) {
        return this.words[index] ^ this.key;
    }

    public void set(int index, int value) {
        int old = get(index);
        this.words[index] = value ^ this.key;
        this.checksum ^= old ^ value;
    }

    public void write(int index, int value) {
        set(index, value);
    }
}
