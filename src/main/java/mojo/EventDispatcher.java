/*
 * Keeps a lazily attached list of listeners on each dispatcher and calls them one by one, on the
 * calling thread, when dispatchEvent runs. Lists come from a shared pool chained through
 * ListenerList.next and go back to it once emptied. The dispatching flag blocks that return while
 * a dispatch loop still holds the list. Removals only null a slot and lower modCount, so the loop
 * skips nulls and calls compact() afterwards.
 */
package mojo;

public abstract class EventDispatcher extends Base {

	private ListenerList listeners;

	public EventDispatcher() {
		super();
	}

	public void addListener(EventListener listener) {
		ListenerList listeners = this.listeners;
		if (listeners == null) {
			// Reuse a pooled list when one is available.
			listeners = ListenerList.pool;
			if (listeners != null) {
				// Pops the head of the pool and clears its link so the reused list does not still
				// point into the pool.
				ListenerList.pool = listeners.next;
				listeners.next = null;
			} else {
				listeners = new ListenerList();
			}
		}
		listeners.add(listener);
		// Writing back is needed only when a list was just taken, but it is harmless otherwise.
		this.listeners = listeners;
	}

	public void discardEvent(int type, Object event) {
	}

	public void dispatchEvent(int type, Object data) {
		ListenerList listeners = this.listeners;
		if (listeners != null) {
			listeners.dispatching = true;
			int size = listeners.size;
			EventListener[] elements = listeners.listeners;
			for (int i = 0; i < size; i++) {
				EventListener listener = elements[i];
				if (listener != null) {
					listener.handleEvent(type, this, data);
				}
			}
			// removeListener lowers modCount without changing size, so the two differ after a
			// removal made before or during this loop. Compacting only after the loop keeps the
			// indices the loop walks valid.
			if (listeners.modCount != listeners.size) {
				listeners.compact();
			}
			listeners.dispatching = false;
		}
	}

	/**
	 * Same as addListener, except that a listener already present, matched by identity, is not
	 * added a second time.
	 */
	public void ensureListener(EventListener listener) {
		ListenerList listeners = this.listeners;
		if (listeners != null) {
			boolean contains = false;
			int size = listeners.size;
			EventListener[] elements = listeners.listeners;
			for (int i = 0; i < size; i++) {
				if (elements[i] == listener) {
					contains = true;
					break;
				}
			}
			if (!contains) {
				listeners.add(listener);
			}
		} else {
			listeners = ListenerList.pool;
			if (listeners != null) {
				ListenerList.pool = listeners.next;
				listeners.next = null;
			} else {
				listeners = new ListenerList();
			}
			listeners.add(listener);
			this.listeners = listeners;
		}
	}

	public boolean hasAnyListener() {
		// Reports only whether a list is attached; a list emptied during a dispatch stays
		// attached.
		return listeners != null;
	}

	public void removeAllListeners() {
		ListenerList listeners = this.listeners;
		if (listeners != null) {
			EventListener[] elements = listeners.listeners;
			for (int i = 0; i < listeners.size; i++) {
				elements[i] = null;
			}
			listeners.size = 0;
			listeners.modCount = listeners.size;
			// While a dispatch is running the emptied list stays attached, because dispatchEvent
			// still reads it and later clears its dispatching flag.
			if (!listeners.dispatching) {
				// Return the list to the pool.
				listeners.next = ListenerList.pool;
				ListenerList.pool = listeners;
				listeners = null;
			}
			this.listeners = listeners;
		}
	}

	public void removeListener(EventListener listener) {
		ListenerList listeners = this.listeners;
		if (listeners != null) {
			int size = listeners.size;
			EventListener[] elements = listeners.listeners;
			for (int i = 0; i < size; i++) {
				if (elements[i] == listener) {
					elements[i] = null;
					listeners.modCount--;
					break;
				}
			}
			// The list goes back to the pool once modCount drops to zero, unless a dispatch is in
			// progress.
			if (listeners.modCount <= 0 && !listeners.dispatching) {
				listeners.next = ListenerList.pool;
				ListenerList.pool = listeners;
				listeners = null;
			}
			this.listeners = listeners;
		}
	}
}
