/*
 * pollDue removes the root only when its time is not after now, moves the last element to the root
 * and sifts it down. Times are compared through their difference, so values that wrap past the int
 * range still order correctly.
 */
package mojo;

/**
 * Binary min-heap of timed nodes, stored from index 1.
 */
public final class TimerQueue {

	public EventNode[] heap;

	public int size;

	public TimerQueue() {
		super();
		// Seventeen slots, of which index 0 is unused, hold up to 16 nodes.
		heap = new EventNode[0x11];
	}

	public final EventNode pollDue(int now) {
		EventNode[] elements = heap;
		int parent = 1;
		EventNode first = elements[1];
		// Due when time minus now is zero or less; for example, time 100 at now 100 is returned.
		if (first != null && first.time - now <= 0) {
			int last = size;
			elements[1] = elements[last];
			int remaining = size = last - 1;
			elements[last] = null;
			// With one element or none left there is nothing to sift down.
			if (remaining > 1) {
				while (true) {
					int child = parent << 1;
					int count = size;
					// child <= 0 catches a shift that overflowed.
					if (child > count || child <= 0) {
						return first;
					}
					if (child < count) {
						EventNode left = heap[child];
						int right = child + 1;
						EventNode rightNode = heap[right];
						// Picks the earlier of the two children.
						if (left.time - rightNode.time > 0) {
							child = right;
						}
					}
					EventNode upper = heap[parent];
					EventNode lower = heap[child];
					// Stops once the parent is not later than its earlier child.
					if (upper.time - lower.time <= 0) {
						return first;
					}
					heap[child] = upper;
					heap[parent] = lower;
					parent = child;
				}
			}
			return first;
		}
		return null;
	}
}
