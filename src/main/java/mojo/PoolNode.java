/*
 * Pools reusable nodes in a free list hung off a head node. acquire takes the node after the head,
 * or builds one with newInstance when the list is empty, and points the taken node's next back at
 * that head. release follows that link to push the node onto the same head's list after dropping
 * its listeners.
 */
package mojo;


public abstract class PoolNode extends EventDispatcher
{
   public static PoolNode[] pool;
   public PoolNode next;

   public static PoolNode obtainFrom(final PoolNode o, final PoolNode owner)
   {
      final PoolNode result = o.acquire();
      result.append(owner);
      return result;
   }

   public final PoolNode acquire()
   {
      PoolNode result = next;
      if (result != null)
         next = result.next;
      else
         result = newInstance();

      result.next = this;
      return result;
   }

   public void append(final PoolNode owner)
   {
   }
   
   public PoolNode requireChild()
   {
   	throw new IllegalStateException();
   }
   
   public PoolNode newInstance()
   {
      return null;
   }

   public void readFrom(final ByteReader src)
   {
   }
   
   public PoolNode readChild(final ByteReader src, final int index)
   {
   	return null;
   }

   public void release()
   {
      // A null next means the node did not come from a pool.
      if (next == null)
         return;

      removeAllListeners();
      final PoolNode old = next;
      next = old.next;
      old.next = this;
   }
}
