/*
 * Decodes big-endian values from a byte array at a moving cursor, pos, and separately reads bit
 * fields from the int array bits at bitIndex. Each read takes its bytes at pos and moves pos past
 * them, so values must be read in the same order they were written. Arrays and byte blobs carry a
 * length prefix in the readCount format, while strings and bit sets carry an unsigned 16-bit
 * length. Zero-length arrays return the shared EMPTY_ constants instead of allocating.
 */
package mojo;

import app.render.ResourceLoader;

import proguard.annotation.Keep;

public final class ByteReader extends Base
{
   /**
    * Returned for every zero count, so all empty results of a type are the same instance; a
    * length-0 array holds nothing that a caller could overwrite.
    */
   public static final byte[] EMPTY_BYTES = new byte[0];
   public static final short[] EMPTY_SHORTS = new short[0];
   public static final int[] EMPTY_INTS = new int[0];
   public static final float[] EMPTY_FLOATS = new float[0];
   public static final String[] EMPTY_STRINGS = new String[0];

   public final int end;
   public byte[] data;
   public int pos;
   /**
    * Bit cursor into bits, independent of pos; bit p lives in word p >> 5 at position p & 31,
    * counting from the least significant bit.
    */
   public int bitIndex;
   public ResourceLoader resolver;
   public int[] bits;
   public PoolNode[] objects;

   @Keep
   public ByteReader(final byte[] data, final int pos, final int end)
   {
      this.data = data;
      this.pos = pos;
      this.end = end;
   }

   public final boolean readBit()
   {
      final int p = bitIndex;
      bitIndex = p + 1;
      return 0 != (bits[p >> 5] >> (p & 0x1f) & 1);
   }

   public final int readBits(final int count)
   {
      final int p = bitIndex;
      bitIndex = p + count;
      final int sub = p & 0x1f;
      final int index = p >> 5;
      final int high = 32 - sub;
      // The arithmetic shift sign-extends, so the top bits of r may be ones until masked. Example:
      // p = 30, count = 4 gives sub 30 and high 2, so two bits come from bits[0] and two from the
      // bottom of bits[1], shifted up by 2.
      int r = bits[index] >> sub;
      // the value continues in the next word
      if (count > high)
         r = bits[index + 1] << high | r & ((1 << high) - 1);
      // The mask keeps the low count bits, which works for counts 1 to 31 because Java uses only
      // the low 5 bits of a shift distance.
      return r & ((1 << count) - 1);
   }

   public final int readByte()
   {
      // Signed, so bytes 0x80 to 0xff come back as -128 to -1; readUnsignedByte gives 0 to 255.
      return data[pos++];
   }

   public final byte[] readBytes()
   {
      // The length uses the readCount format, and then that many raw bytes are copied.
      final int size = readCount();
      if (size == 0)
         return EMPTY_BYTES;
      final byte[] value = new byte[size];
      System.arraycopy(data, pos, value, 0, size);
      pos += size;
      return value;
   }

   public final PoolNode readNode(final PoolNode parent)
   {
      // The 16-bit index is masked to 15 bits before the parent resolves it; PoolNode.readChild
      // returns null unless a subclass overrides it.
      return parent.readChild(this, readShort() & 0x7fff);
   }

   public final float[] readFixedFloatArray()
   {
      final int count = readCount();
      if (count == 0)
         return EMPTY_FLOATS;
      final float[] buf = new float[count];
      final int index = pos;
      final byte[] b = data;
      // pos is advanced first and the loop reads from the saved index, so the cursor is already
      // past all count * 4 bytes.
      pos = index + count * 4;
      for (int i = 0; i < count; i++)
      {
         int a = i * 4 + index;
         a = (b[a + 0]) << 24 | (b[a + 1] & 0xff) << 16 | (b[a + 2] & 0xff) << 8 | (b[a + 3] & 0xff);
         // Each element is a big-endian signed int taken as 16.16 fixed point: 0x00018000 is
         // 98304, and times 2^-16 that gives 1.5.
         buf[i] = (a) * 0x1p-16f;
      }
      return buf;
   }

   public final int readBitSet()
   {
      // One byte per bit number follows an unsigned 16-bit count; bytes 0 and 3 give mask 9. Java
      // masks shift distances to 5 bits, so 35 sets the same bit as 3, and repeated numbers change
      // nothing.
      final int size = readUnsignedShort();
      int mask = 0;
      for (int i = 0; i < size; i++)
         mask |= 1 << (data[pos++] & 0xff);
      return mask;
   }

   public final float readFloat()
   {
      // Reinterprets the int's bits as an IEEE 754 float, unlike readFixedFloatArray, which scales
      // fixed point.
      return Float.intBitsToFloat(readInt());
   }

   public final float[] readFloatArray()
   {
      final int count = readCount();
      if (count == 0)
         return EMPTY_FLOATS;
      final float[] buf = new float[count];
      final int index = pos;
      final byte[] b = data;
      pos = index + count * 4;
      for (int i = 0; i < count; i++)
      {
         int a = i * 4 + index;
         a = (b[a + 0]) << 24 | (b[a + 1] & 0xff) << 16 | (b[a + 2] & 0xff) << 8 | (b[a + 3] & 0xff);
         buf[i] = Float.intBitsToFloat(a);
      }
      return buf;
   }

   public final int readInt()
   {
      final int p = pos;
      pos = p + 4;
      // The first byte is left signed so it supplies the sign bit; the others are masked to stop
      // sign extension.
      return data[p + 0] << 24 | (data[p + 1] & 0xff) << 16 | (data[p + 2] & 0xff) << 8 | (data[p + 3] & 0xff);
   }

   public final int[] readIntArray()
   {
      final int count = readCount();
      if (count == 0)
         return EMPTY_INTS;
      final int[] buf = new int[count];
      final int index = pos;
      final byte[] b = data;
      pos = index + count * 4;
      for (int i = 0; i < count; i++)
      {
         final int a = i * 4 + index;
         buf[i] = (b[a + 0]) << 24 | (b[a + 1] & 0xff) << 16 | (b[a + 2] & 0xff) << 8 | (b[a + 3] & 0xff);
      }
      return buf;
   }

   // 15-bit count; when the top bit is set a third byte adds the higher bits
   public final int readCount()
   {
      final int index = pos;
      final byte[] b = data;
      final int a = (b[index]) << 8 | (b[index + 1] & 0xff);
      // b[index] is signed, so a is negative exactly when the first byte's top bit is set; s is
      // then all ones and r is 1, otherwise both are 0.
      final int s = a >> 31;
      final int r = s & 1;
      // When r is 0 this reads the second byte again, but s masks it to 0, so a third byte is
      // consumed only in the long form. Example: 0x80 0x05 0x02 gives 5 | 2 << 15 = 65541 and
      // advances 3; 0x00 0x0A gives 10 and advances 2.
      final int a2 = (b[index + 1 + r] & s & 0xff);
      pos = index + 2 + r;
      return (a & 0x7fff) | a2 << 15;
   }

   public final int readShort()
   {
      final int index = pos;
      pos = index + 2;
      // Signed result, -32768 to 32767.
      return (data[index]) << 8 | (data[index + 1] & 0xff);
   }

   /**
    * Reads count shorts with no length prefix into buf from offset on; the caller sizes buf.
    */
   public final void readShorts(final short[] buf, final int offset, final int count)
   {
      final int index = pos;
      final byte[] b = data;
      pos = index + count * 2;
      for (int i = 0; i < count; i++)
      {
         final int a = i * 2 + index;
         buf[offset + i] = (short)((b[a]) << 8 | (b[a + 1] & 0xff));
      }
   }

   public final short[] readShortArray()
   {
      final int count = readCount();
      if (count == 0)
         return EMPTY_SHORTS;
      final short[] buf = new short[count];
      final int index = pos;
      final byte[] b = data;
      pos = index + count * 2;
      for (int i = 0; i < count; i++)
      {
         final int a = i * 2 + index;
         buf[i] = (short)((b[a]) << 8 | (b[a + 1] & 0xff));
      }
      return buf;
   }

   public final String readAsciiString()
   {
      // Each byte maps straight to the char with the same code, 0 to 255, with no multi-byte
      // decoding.
      final int size = readUnsignedShort();
      if (size == 0)
         return "";

      final int index = pos;
      pos = index + size;
      final byte[] b = data;
      final char[] buf = new char[size];
      for (int i = 0; i < size; i++)
         buf[i] = (char)(b[i + index] & 0xff);
      return new String(buf, 0, size);
   }

   public final String readUtf8String()
   {
      // The length counts bytes, not chars.
      final int size = readUnsignedShort();
      if (size == 0)
         return "";

      final int i0 = pos;
      pos = i0 + size;
      final byte[] b = this.data;
      final int end = i0 + size;
      int count = 0;
      // Each char takes at least one byte, so size chars always suffice; count ends as the number
      // actually decoded.
      final char[] buf = new char[size];

      int i = i0;
      while (i < end)
      {
         final int a = b[i++] & 0xff;
         // The lead byte's top nibble picks the sequence length; nibbles 8 to 11 and 15 match no
         // case, so such a byte adds nothing. Continuation bytes are taken as they come, keeping
         // only their low six bits.
         switch (a >> 4)
         {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
               // 0xxxxxxx
               buf[count++] = (char)a;
               break;
            case 12:
            case 13:
               // 110x xxxx 10xx xxxx
               buf[count++] = (char)(((a & 0x1f) << 6) | (b[i++] & 0x3f) << 0);
               break;
            case 14:
               // 1110 xxxx 10xx xxxx 10xx xxxx
               final int b1 = b[i++] & 0xff;
               final int b0 = b[i++] & 0xff;
               buf[count++] = (char)(((a & 0x0f) << 12) | ((b1 & 0x3f) << 6) | (b0 & 0x3f) << 0);
               break;
         }
      }

      return new String(buf, 0, count);
   }

   public final int readUnsignedByte()
   {
      return data[pos++] & 0xff;
   }

   public final int readUnsignedShort()
   {
      final int index = pos;
      pos = index + 2;
      return (data[index] & 0xff) << 8 | ((data[index + 1] & 0xff));
   }

   /**
    * Moves only the byte cursor; bitIndex is untouched.
    */
   public final void skip(final int count)
   {
      pos += count;
   }
}
