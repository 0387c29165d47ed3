package mojo;

/**
 * Pooled event record: GameLoop posts it to target with type and payload, now or once the tick
 * clock reaches time. next chains nodes being dispatched, postNext the posted list and freeNext the
 * free list.
 */
public final class EventNode
{
   public static EventNode freeList;

   public int type;
   public int time;
   public Object payload;
   public EventDispatcher target;
   public EventNode next;
   public EventNode postNext;
   public EventNode freeNext;
}
