/*
 * Background worker that calls loadAsync on queued sounds, away from the thread that queues them.
 * enqueue and setTargetState take the shared SignalLock and signal it. The run loop waits on that
 * lock and applies any requested state before loading. setTargetState blocks until the loop
 * reports the new state.
 */
package mojo.audio;

import collection.RingQueue;
import mojo.EventListener;
import mojo.Platform;
import mojo.SignalLock;
import mojo.WorkerThread;

public final class AudioLoader extends WorkerThread {
	public final SignalLock lock;
	public final RingQueue queue = new RingQueue();
	
	public volatile int state;
	public volatile int targetState;
	public EventListener listener;
	
	public AudioLoader() {
		lock = new SignalLock();
	}
	
	public final void enqueue(NullSound obj)	{
		lock.lock();
		queue.add(obj);
		lock.signal();
		lock.unlock();
	}

	public final void setTargetState(int targetState) {
		lock.lock();
		this.targetState = targetState;
		lock.signal();
		while (this.targetState != this.state) lock.await();
		lock.unlock();
	}
	
	@Override
	public final void run() {
		state = STATE_RUN;
		targetState = STATE_RUN;
		
		boolean exit = false;
		NullSound sound;
		for (;;) {
			lock.lock();
			
			// Sleeps while running, with an empty queue and no listener set; setting a listener
			// keeps the loop from blocking.
			while (targetState == STATE_RUN && queue.isEmpty() && listener == null) {
				lock.await();
			}
			sound = (NullSound) queue.remove();
			lock.unlock();
			
			if (targetState != STATE_RUN) {
				lock.lock();
				state = targetState;
				// On pause the caller of setTargetState is released first, then the thread holds
				// here until another state is set; STOP, directly or after a pause, ends the
				// thread.
				if (targetState == STATE_PAUSE) {
					lock.signal();
					// Wait until RESUME or STOP is requested
					while (targetState == STATE_PAUSE) lock.await();
					state = targetState;
				}
				lock.signal();
				lock.unlock();
				if (state == STATE_STOP) exit = true;
				if (exit) return;
			}
			
			// A null item with a listener set marks WAIT, reports to SoundManager and ends the
			// thread; without a listener the loop goes back to waiting.
			if (sound == null) {
				if (listener == null) continue;
				
				state = STATE_WAIT;
				SoundManager.onLoaderCompleted(listener);
				return;
			}
			
			try {
				sound.loadAsync();
			}
			catch (Throwable e) {
				Platform.logError(e);
			}
		}
	}
	
	private static final int STATE_RUN = 1;
	private static final int STATE_PAUSE = 2;
	private static final int STATE_WAIT = 3;
	private static final int STATE_STOP = 4;
}
