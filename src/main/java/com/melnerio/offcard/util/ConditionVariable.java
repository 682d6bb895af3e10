package com.melnerio.offcard.util;

/**
 * ConditionVariable allows to wait for certain conditions to be signaled
 * by other threads.
 * It works together with a Mutex instead of the object monitor: waiting
 * releases the mutex completely and reacquires it afterwards.
 * The condition variable is associated with an internal mutex that one must
 * lock before waiting or signaling.
 * As with all mutex based synchronizations, your state access and decision
 * to issue a wait() on the condition variable must be enclosed by the
 * lock()/unlock() of the mutex, i.e.:
 * <pre>
 *     try
 *     {
 *        _statusMutex.lock();
 * 
 *        ... do locked stuff ...
 *       
 *        while (_status == status1Value)
 *           _statusConditionVariable.conditionWait();
 * 
 *        ... do locked stuff ...
 * 
 *     }
 *     finally
 *     {
 *        _statusMutex.unlock();
 *     }
 * </pre>
 * From another thread:
 * <pre>
 *     try
 *     {
 *        _statusMutex.lock();
 * 
 *        ... do locked stuff ...
 *        _status = status2Value;
 *        _statusConditionVariable.signal();
 * 
 *     }
 *     finally
 *     {
 *        _statusMutex.unlock();
 *     }
 * </pre>
 */
public class ConditionVariable 
{
	/**
	 * Default c'tor.
	 */
	public ConditionVariable()
	{
		this(new Mutex());
	}

	/**
	 * C'tor specifying an explicit mutex.
	 * @param mutex Mutex to associate with this condition variable
	 */
	public ConditionVariable(Mutex mutex)
	{
		_mutex = mutex;
	}

	/**
	 * Signals all threads waiting on the condition variable.
	 * @see #signal() for some (exceptional) details about locking
	 * this method.
	 */
	public void broadcast()
	{
		this.broadcast(_mutex);
	}

	/**
	 * Signals all threads waiting on the condition variable.
	 * @param mutex Explicit Mutex which must be locked by this thread
	 * when calling this (instead of the internal mutex) so the state
	 * can be checked safe without additional locking.
	 */
	public synchronized void broadcast(Mutex mutex)
	{
		//Only the owner of the mutex may signal.
		if (mutex.getOwner() != Thread.currentThread())
			throw new IllegalMonitorStateException("current thread not owner of mutex");
		// notifyAll needs this monitor, which synchronized provides.
		notifyAll();
	}

	/**
	 * Waits for a signal without timeout.
	 */
	public void conditionWait()
	{
		this.conditionWait(_mutex, 0);
	}

	/**
	 * Waits for a signal with given timeout.
	 * @param timeoutMs Timeout in milliseconds, or 0 if no timeout.
	 */
	public void conditionWait(int timeoutMs)
	{
		this.conditionWait(_mutex, timeoutMs);
	}

	/**
	 * @see #conditionWait()
	 * @param mutex Explicit Mutex which must be locked by this thread
	 * when calling this (instead of the internal mutex)
	 */
	public void conditionWait(Mutex mutex)
	{
		this.conditionWait(mutex, 0);
	}

	/**
	 * Waits for a signal.<br>
	 * An interruption is rethrown after the mutex has been reacquired.
	 * @param mutex Explicit Mutex which must be locked by this thread
	 * when calling this (instead of the internal mutex)
	 * @param timeoutMs Timeout in milliseconds, or 0 if no timeout.
	 */
	public void conditionWait(Mutex mutex, int timeoutMs)
	{
		InterruptedException savedException = null;
		int recursionCount = 0;

		// The mutex is released and the wait starts inside this monitor. A signaller must own the
		// mutex and enter the same monitor, so its notify cannot fall between release and wait and
		// be lost.
		synchronized(this)
		{
			if (mutex.getOwner() != Thread.currentThread())
				throw new IllegalMonitorStateException("current thread not owner of mutex");

			// Release all recursive locks, remembering how many to reacquire.
			while (mutex.getOwner() == Thread.currentThread())
			{
				recursionCount++;
				mutex.unlock();
			}

			try
			{
				// Zero or a negative value waits without limit. A return gives no hint whether it
				// was signaled, timed out or woke spuriously, so callers recheck their condition
				// in a loop.
				if(timeoutMs <= 0)
					this.wait();
				else
					this.wait(timeoutMs);
			}
			catch (InterruptedException ie)
			{
				savedException = ie;
			}
		}

		// The mutex is reacquired outside the monitor. Holding the monitor while blocking on the
		// mutex would stop the mutex owner from signaling.
		while (recursionCount > 0)
		{
			recursionCount--;
			mutex.lock();
		}

		// The interrupt is thrown only after the lock count is restored, so the caller's unlock in
		// finally still matches.
		if (savedException != null)
			throw sneakyThrow(savedException);
	}

	/**
	 * Signals a single threads waiting on the condition variable.
	 * @see #broadcast() for some (exceptional) details about locking
	 * this method.
	 */
	public void signal()
	{
		this.signal(_mutex);
	}

	/**
	 * Signals a single threads waiting on the condition variable.
	 * @param mutex Explicit Mutex which must be locked by this thread
	 * when calling this (instead of the internal mutex) so the state
	 * can be checked safe without additional locking.
	 */
	public synchronized void signal(Mutex mutex)
	{
		//Only the owner of the mutex may signal.
		if (mutex.getOwner() != Thread.currentThread())
			throw new IllegalMonitorStateException("current thread not owner of mutex");
		notify();
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at the call, so the checked InterruptedException
		// passes without a throws clause. The call is written as a throw so the compiler sees the
		// path end.
		throw (T) thrown;
	}

	private final Mutex _mutex;
}
