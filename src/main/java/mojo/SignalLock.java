package mojo;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class SignalLock
{
	public final ReentrantLock mutex = new ReentrantLock();
	
	public final Condition condition = this.mutex.newCondition();
	
	public final void lock()
	{
		this.mutex.lock();
	}
	
	/**
	 * The caller must hold mutex; ReentrantLock conditions throw IllegalMonitorStateException
	 * otherwise.
	 */
	public final void signal()
	{
		this.condition.signal();
	}
	
	/**
	 * Releases mutex until signalled; the caller must hold it. An interrupt ends the wait early,
	 * and callers test their condition again.
	 */
	public final void await()
	{
		try
		{
			this.condition.await();
		}
		catch (InterruptedException e)
		{
		}
	}
	
	public final void unlock()
	{
		this.mutex.unlock();
	}
}
