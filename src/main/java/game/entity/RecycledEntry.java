package game.entity;

import mojo.EventDispatcher;

public final class RecycledEntry {

    public static RecycledEntry freeHead;
    public RecycledEntry nextLink;
    public RecycledEntry nextFree;
    public RecycledEntry prevFree;
    public Object payload;
    public EventDispatcher handler;
    public int index;
    public int state;

    /**
     * Clears the entry and pushes it onto the static free list via nextFree. nextLink and prevFree
     * are left unchanged.
     */
    public final void release() {
        state = 0;
        index = 0;
        payload = null;
        handler = null;
        nextFree = freeHead;
        freeHead = this;
    }
}
