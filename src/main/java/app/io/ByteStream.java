package app.io;

/**
 * Big-endian reader and writer over a byte array, used for the local save and the cloud
 * snapshot. Reads stop at limit; writes grow data when it is too small.
 */
public final class ByteStream {
    public byte[] data;
    public int position;
    public int limit;

    public ByteStream() {
        this(new byte[256]);
    }

    public ByteStream(byte[] data) {
        this.data = data;
        this.limit = data.length;
    }

    /** Empties the stream for writing from the start. */
    public void reset() {
        this.position = 0;
        this.limit = this.data.length;
    }

    public void skip(int count) {
        ensure(count);
        this.position += count;
    }

    private int next() {
        if (this.position >= this.limit) {
            throw new IndexOutOfBoundsException("end of stream");
        }
        return this.data[this.position++];
    }

    public int readByte() {
        return next();
    }

    public int readShort() {
        return (short) (next() << 8 | next() & 255);
    }

    public int readInt() {
        return next() << 24 | (next() & 255) << 16 | (next() & 255) << 8 | next() & 255;
    }

    /** Reads a long written by writeLong. */
    public long readKey() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    /** Seven bits a byte, low group first; a set top bit means another byte follows. */
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = next();
            value |= (b & 127) << shift;
            if ((b & 128) == 0) {
                return value;
            }
        }
    }

    private void ensure(int count) {
        int need = this.position + count;
        if (need > this.data.length) {
            byte[] grown = new byte[Math.max(need, this.data.length * 2)];
            System.arraycopy(this.data, 0, grown, 0, this.position);
            this.data = grown;
            this.limit = grown.length;
        }
    }

    public void writeByte(int v) {
        ensure(1);
        this.data[this.position++] = (byte) v;
    }

    public void writeShort(int v) {
        writeByte(v >> 8);
        writeByte(v);
    }

    public void writeInt(int v) {
        writeShort(v >> 16);
        writeShort(v);
    }

    public void writeLong(long v) {
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    public void writeBytes(byte[] src, int offset, int length) {
        ensure(length);
        System.arraycopy(src, offset, this.data, this.position, length);
        this.position += length;
    }
}
