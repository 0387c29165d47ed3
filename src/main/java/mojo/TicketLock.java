/*
 * Spinning first-come, first-served lock: each lock() call takes the next ticket and yields until
 * nowServing reaches that ticket, and unlock() serves the next one.
 */
package mojo;

import java.util.concurrent.atomic.AtomicInteger;

public final class TicketLock {

    public final AtomicInteger nextTicket;
    public volatile int nowServing;

    public TicketLock() {
        super();
        nextTicket = new AtomicInteger(0);
    }

    public final void lock() {
        int ticket = nextTicket.getAndIncrement();
        while (ticket != nowServing) {
            Thread.yield();
        }
    }

    public final void unlock() {
        // The increment is not atomic, so only the thread that holds the lock may call unlock.
        nowServing += 1;
    }
}
