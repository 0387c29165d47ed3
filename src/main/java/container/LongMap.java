/*
 * Maps long keys to objects in parallel arrays with linear probing; get and put both take the cell
 * that slot returns and read its used flag to tell a hit from a free cell.
 */
package container;

/**
 * Open-addressing map from long keys to objects; the table doubles when it is half full.
 */
public final class LongMap
{
   private long[] keys;
   private Object[] values;
   private boolean[] used;
   public int size;

   public LongMap(final int capacity)
   {
      // Rounds up to a power of two of at least 8, so the mask in slot works: capacity 10 gives
      // 19, then 16.
      final int n = Integer.highestOneBit(Math.max(capacity, 8) * 2 - 1);
      keys = new long[n];
      values = new Object[n];
      used = new boolean[n];
   }

   private int slot(final long key)
   {
      final int mask = keys.length - 1;
      int i = (int)(key ^ key >>> 32) * 0x9E3779B9 >>> 7 & mask;
      // This loop ends because put keeps the table at most half full, so a free cell always
      // exists.
      while (used[i] && keys[i] != key)
         i = i + 1 & mask;
      return i;
   }

   public void clear()
   {
      // Keys stay behind; the cleared used flags make them unreachable.
      java.util.Arrays.fill(used, false);
      java.util.Arrays.fill(values, null);
      size = 0;
   }

   public Object get(final long key)
   {
      final int i = slot(key);
      return used[i] ? values[i] : null;
   }

   /** Returns the value the key held before, or null. */
   public Object put(final long key, final Object value)
   {
      int i = slot(key);
      if (used[i])
      {
         final Object old = values[i];
         values[i] = value;
         return old;
      }
      if ((size + 1) * 2 > keys.length)
      {
         final long[] k = keys;
         final Object[] v = values;
         final boolean[] u = used;
         keys = new long[k.length * 2];
         values = new Object[k.length * 2];
         used = new boolean[k.length * 2];
         for (int j = 0; j < k.length; j++)
            if (u[j])
            {
               final int s = slot(k[j]);
               used[s] = true;
               keys[s] = k[j];
               values[s] = v[j];
            }
         // The mask changed with the table length, so the key's cell is found again.
         i = slot(key);
      }
      used[i] = true;
      keys[i] = key;
      values[i] = value;
      size++;
      return null;
   }
}
