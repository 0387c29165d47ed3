/*
 * Builds text in a char array that grows on demand. Every append first ensures room, copies its
 * chars in at length, advances length and returns this for chaining. toString copies only the used
 * prefix into a new String.
 */
package n2;

/**
 * Growable char buffer: chars[0..length) is the text built so far.
 */
public final class Settings
{
   public char[] chars;
   public int length;

   public Settings()
   {
      this(16);
   }

   public Settings(final int capacity)
   {
      chars = new char[capacity];
   }

   public void ensureCapacity(final int capacity)
   {
      // Growth at least doubles, so many one-char appends cost amortized linear copying; with
      // capacity 16, needing 17 grows the array to 32, and a zero-capacity array grows to exactly
      // what is asked.
      if (capacity > chars.length)
         chars = java.util.Arrays.copyOf(chars, Math.max(capacity, chars.length * 2));
   }

   public Settings appendChar(final char c)
   {
      ensureCapacity(length + 1);
      chars[length++] = c;
      return this;
   }

   public Settings append(final char c)
   {
      return appendChar(c);
   }

   /** Chars off to off + count of s. */
   public Settings append(final String s, final int off, final int count)
   {
      ensureCapacity(length + count);
      // A bad off or count makes getChars throw before length changes.
      s.getChars(off, off + count, chars, length);
      length += count;
      return this;
   }

   /** Decimal digits, with a leading minus for negative values. */
   public Settings appendInt(final int value)
   {
      return append(Integer.toString(value));
   }

   public Settings append(final char[] src, final int offset, final int count)
   {
      ensureCapacity(length + count);
      System.arraycopy(src, offset, chars, length, count);
      length += count;
      return this;
   }

   @Override
   public String toString()
   {
      return new String(chars, 0, length);
   }

   public Settings append(final String s)
   {
      final int n = s.length();
      ensureCapacity(length + n);
      s.getChars(0, n, chars, length);
      length += n;
      return this;
   }
}
