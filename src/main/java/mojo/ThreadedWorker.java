/*
 * Runs a subclass's runLoop on its own WorkerThread and moves it through the initial, running,
 * paused and destroyed states with a handshake on syncLock. A controlling thread sets
 * desiredState, then waits until the worker, polling running() inside its loop, copies that state
 * into currentState and signals. running() calls workPause, workResume or workDestroy on the
 * worker thread and blocks there while paused. When run ends, normally or by throwing, both states
 * become destroyed and waiters are woken.
 */
package mojo;

import net.brinevio.flt.MainActivity;

public abstract class ThreadedWorker extends Base {

	protected static final int STATE_DESTROYED = 3,
			STATE_INITIAL = 0,
			STATE_PAUSED = 2,
			STATE_RUNNING = 1;

	protected volatile int currentState, desiredState;

	private WorkerThread thread;

	private final SignalLock syncLock;

	public ThreadedWorker() {
		super();
		syncLock = new SignalLock();
	}

	/**
	 * Sleeps until about {@code duration} nanoseconds after {@code timePoint}
	 * and returns the current time.
	 */
	public static long sleepSync(long timePoint, long duration) {
		MainActivity activity = Platform.activity;
		while (true) {
			long currentTime = System.nanoTime();
			// For example, timePoint 0, duration 16,666,667 and a current time of 5,000,000 leave
			// 11,666,667 ns. The loop sleeps 10,666,667 ns, keeping a 1 ms margin, then checks the
			// clock again and returns once less than 1 ms remains.
			long remaining = duration - (currentTime - timePoint);
			if (remaining < 1000000L) {
				return currentTime;
			}
			long sleepTime = remaining - 1000000L;
			int flags = WorkerThread.defaultFlags;
			try {
				Thread.sleep(sleepTime / 1000000L, (int) (sleepTime % 1000000L));
			} catch (InterruptedException e) {
			}
		}
	}

	public final void transitionTo(int state) {
		syncLock.lock();
		desiredState = state;

		// The hook runs on the calling thread with the lock held, before the worker is signalled.
		workTransition(currentState, state);

		syncLock.signal();
		// Waits until the worker reports the requested state; interrupts and wakeups just check
		// the condition again.
		while (desiredState != currentState) {
			try {
				syncLock.condition.await();
			} catch (InterruptedException e) {
			}
		}
		syncLock.unlock();
	}

	public boolean isRunning() {
		return this.currentState == STATE_RUNNING;
	}

	public boolean isStarted() {
		return this.currentState == STATE_RUNNING
				|| this.currentState == STATE_PAUSED;
	}

	public void notifyRunning() {
		syncLock.lock();
		this.currentState = STATE_RUNNING;
		syncLock.signal();
		syncLock.unlock();
	}

	public void requestDestroy() {
		if (thread == null) {
			return;
		}
		// Destruction is requested only from the paused or running state.
		if (this.currentState != STATE_PAUSED
				&& this.currentState != STATE_RUNNING) {
			return;
		}
		transitionTo(STATE_DESTROYED);
	}

	public void requestPause() {
		if (this.currentState != STATE_RUNNING) {
			return;
		}
		// A pending destruction is not turned back into a pause.
		if (desiredState == STATE_DESTROYED) {
			return;
		}
		transitionTo(STATE_PAUSED);
	}

	public void requestResume() {
		if (this.currentState != STATE_PAUSED) {
			return;
		}
		transitionTo(STATE_RUNNING);
	}

	public void requestStart(String name, int priority, boolean await) {
		// Both states are set before the thread starts, so the worker's first running() call takes
		// the fast path.
		this.currentState = STATE_INITIAL;
		this.desiredState = STATE_RUNNING;

		thread = new WorkerThread(this);
		thread.setName(name);
		if (priority != Thread.NORM_PRIORITY) {
			thread.setPriority(priority);
		}
		thread.start();

		if (await) {
			// Returns once currentState becomes running through notifyRunning, or once run ends
			// and both states become destroyed.
			transitionTo(STATE_RUNNING);
		}
	}

	@Override
	public void run() {
		try {
			workStart();
			runLoop();
		} catch (Throwable error) {
			Platform.logError(error);
		}
		syncLock.lock();
		this.currentState = STATE_DESTROYED;
		this.desiredState = STATE_DESTROYED;
		syncLock.signal();
		syncLock.unlock();
	}

	public abstract void runLoop();

	/**
	 * Applies a pending state change, blocking while paused; returns false once
	 * destroyed.
	 */
	public boolean running() {
		boolean running;
		// Fast path without the lock; both fields are volatile, so a new request is seen on the
		// next poll.
		if (desiredState == STATE_RUNNING) {
			return true;
		}
		syncLock.lock();
		try {
			this.currentState = desiredState;
			if (this.desiredState == STATE_PAUSED) {
				workPause();
				syncLock.signal();
				// Blocks the worker until the controller asks for a different state.
				while (desiredState == STATE_PAUSED) {
					try {
						syncLock.condition.await();
					} catch (InterruptedException e) {
					}
				}
				this.currentState = desiredState;
			}
			if (desiredState == STATE_RUNNING) {
				workResume();
			} else {
				if (this.desiredState == STATE_DESTROYED) {
					workDestroy();
				}
			}
			// Wakes a controller waiting in transitionTo for currentState to match.
			syncLock.signal();
		} finally {
			syncLock.unlock();
		}
		running = this.currentState != STATE_DESTROYED;
		return running;
	}

	public void waitStarted() {
		// Waits only if the worker has not yet left its initial state.
		if (this.currentState != STATE_INITIAL) {
			return;
		}
		transitionTo(STATE_RUNNING);
	}

	public abstract void workDestroy();

	public abstract void workPause();

	public abstract void workResume();

	public void workStart() {
	}

	public void workTransition(int fromState, int toState) {
	}

}
