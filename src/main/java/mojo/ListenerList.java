package mojo;

/**
 * Listeners in insertion order; removed slots can be null until compact runs. pool and next chain
 * spare lists.
 */
public final class ListenerList
{
   public static ListenerList pool;
   
   public ListenerList next;
   public EventListener[] listeners;
   public int size;
   public int modCount;
   public boolean dispatching;

   public ListenerList()
   {
      listeners = new EventListener[8];
   }

   public final void add(final EventListener listener)
   {
      // A full array doubles (8, 16, 32, ...) when dispatching is set or modCount equals size;
      // otherwise it is compacted in place first.
      if (listeners.length == size)
         if (dispatching || modCount == size)
         {
            final EventListener[] grown = new EventListener[listeners.length * 2];
            System.arraycopy(listeners, 0, grown, 0, listeners.length);
            listeners = grown;
         }
         else
            compact();

      modCount++;
      listeners[size++] = listener;
   }

   // moves the remaining listeners to the front and clears the freed slots
   public final void compact()
   {
      final int amount = size;
      final EventListener[] data = listeners;
      int d = 0;
      for (int i = 0; i < amount; i++)
      {
         final EventListener dl = data[i];
         if (null != dl)
            data[d++] = dl;
      }

      for (int i = d; i < amount; i++)
         data[i] = null;

      // modCount is reset along with size, so it matches size again after compaction.
      modCount = size = d;
   }
}
