/*
 * Returns localized strings from packed tables, translating each one through Base.NLS on first
 * access and caching the result, with one bit per string recording that it is done.
 */
package app.data;

import mojo.Base;

public abstract class StringTable extends Base {
  public static String[] stringCache;
  public static int[] loadedFlags;
  public static int[] stringOffsets;

  public static String getString(int index, int offset) {
    int tableOffset = stringOffsets[index];
    // The low 16 bits of each stringOffsets entry give the start index; for 0x00030010 that is 16,
    // so getString(i, 2) reads slot 18, tracked as bit 18 of word 0.
    int strIndex = (tableOffset & 0xffff) + offset;
    String str = stringCache[strIndex];
    int bitIndex = strIndex & 31;
    int wordIndex = strIndex / 32;
    if ((StringTable.loadedFlags[wordIndex] >> bitIndex & 1) == 0) {
      str = Base.NLS(str);
      stringCache[strIndex] = str;
      int[] flags = StringTable.loadedFlags;
      flags[wordIndex] = flags[wordIndex] | 1 << bitIndex;
    }
    return str;
  }

  public static String[] getStrings(int index) {
    int tableOffset = stringOffsets[index];
    // Bits 16 to 23 hold the count, which is 3 for 0x00030010.
    int count = tableOffset >> 16 & 255;
    String[] allStrings = new String[count];
    for (int i = 0; i < count; ++i) {
      allStrings[i] = StringTable.getString(index, i);
    }
    return allStrings;
  }
}
