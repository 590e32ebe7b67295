package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition, after NSCondition: a worker thread holds the lock, awaits until
 * another thread changes the shared state and signals.
 */
public class ConditionLock
{
	private final ReentrantLock lock = new ReentrantLock();
	private final Condition condition = lock.newCondition();

	public void lock()
	{
		// Reentrant: the holding thread may lock again and must unlock as many times.
		lock.lock();
	}

	public void unlock()
	{
		// Throws IllegalMonitorStateException when the calling thread does not hold the lock.
		lock.unlock();
	}

	/**
	 * Releases the lock while waiting for a signal and holds it again on return. The caller must
	 * hold the lock and re-check its state in a loop, since a wake-up may come without a signal.
	 * Interrupts do not end the wait.
	 */
	public void await()
	{
		condition.awaitUninterruptibly();
	}

	/**
	 * Wakes every waiting thread; the caller must hold the lock.
	 */
	public void signalAll()
	{
		condition.signalAll();
	}
}
