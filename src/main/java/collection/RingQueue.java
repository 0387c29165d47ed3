package collection;

/**
 * First-in first-out queue in a growing circular array.
 */
public final class RingQueue
{
   private Object[] items = new Object[16];
   private int head;
   private int count;

   public boolean isEmpty()
   {
      return count == 0;
   }

   public void add(final Object o)
   {
      if (count == items.length)
      {
         final Object[] grown = new Object[count * 2];
         for (int i = 0; i < count; i++)
            grown[i] = items[(head + i) % count];
         items = grown;
         head = 0;
      }
      items[(head + count++) % items.length] = o;
   }

   /** Takes the oldest item, or null when empty. */
   public Object remove()
   {
      if (count == 0)
         return null;
      final Object o = items[head];
      items[head] = null;
      head = (head + 1) % items.length;
      count--;
      return o;
   }
}
