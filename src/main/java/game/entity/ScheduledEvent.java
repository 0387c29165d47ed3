package game.entity;

import mojo.EventDispatcher;

public final class ScheduledEvent {

    public static ScheduledEvent freeList;
    public ScheduledEvent chain;
    public ScheduledEvent nextFree;
    public ScheduledEvent next;
    public Object data;
    public EventDispatcher target;
    public int time;
    public int eventId;

    /**
     * Clears the entry and pushes it onto the static free list via nextFree. chain and next
     * are left unchanged.
     */
    public final void recycle() {
        eventId = 0;
        time = 0;
        data = null;
        target = null;
        nextFree = freeList;
        freeList = this;
    }
}
