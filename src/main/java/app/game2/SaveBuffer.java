package app.game2;

import java.util.zip.CRC32;

import app.io.ByteStream;

/**
 * Envelope of the local save and the cloud snapshot: 4 header bytes hold a CRC-32 of the bytes
 * after them. Writers skip the header, write the body into stream, then call finish.
 */
public final class SaveBuffer {
    public byte[] data = new byte[4096];
    public final ByteStream stream = new ByteStream(this.data);

    /**
     * Returns a stream placed after the header, or null when the data is missing, too short or
     * fails its checksum.
     */
    public ByteStream parse(byte[] bytes) {
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        int stored = (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
        if (stored != checksum(bytes, bytes.length)) {
            return null;
        }
        ByteStream result = new ByteStream(bytes);
        result.position = 4;
        return result;
    }

    /** Fills the header with the checksum of what was written after it. */
    public void finish() {
        ByteStream out = this.stream;
        byte[] bytes = out.data;
        // A write that outgrew the buffer left the stream on a larger array; keep it.
        this.data = bytes;
        int sum = checksum(bytes, out.position);
        bytes[0] = (byte) (sum >> 24);
        bytes[1] = (byte) (sum >> 16);
        bytes[2] = (byte) (sum >> 8);
        bytes[3] = (byte) sum;
    }

    private static int checksum(byte[] bytes, int end) {
        CRC32 crc = new CRC32();
        crc.update(bytes, 4, end - 4);
        return (int) crc.getValue();
    }
}
