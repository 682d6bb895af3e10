package com.melnerio.offcard.util;

import java.util.ArrayList;

/**
 * ReadWriteLock allows exclusive write access or shared read access to the object
 * for which lock is used for.</br>
 * Multiple write access from the same thread is ok.</br>
 * Every lockRead/lockWrite must be answered by a unlock.</br>
 * Multiple read access from the same thread is just counted.</br> 
 * Prohibit read/write upgrade.
 */
public class ReadWriteLock
{ 

    /**
     * Creates a ReadWriteLock
     */
    public ReadWriteLock()
    {
        ;
    }

    /**
     * Locks the object for reading.</br>
     * Current thread will be stopped until every concurrent writes are released.</br>
     * Concurrent reads are allowed.</br>
     * The lock must released with unlock().</br> 
     * Multiple read access from the same thread is ok.</br>
     */
    public synchronized void lockRead()
    {
        Thread thread = Thread.currentThread();
        // Each thread has at most one Accessor in _queue. Queue order is arrival order and decides
        // who may proceed.
        int idx = getIndex(thread);
        Accessor accessor;
        if (idx < 0)
        {
            accessor = new Accessor(thread, false);
            _queue.add(accessor);
        }
        else
        {
            // A thread already queued reuses its entry. A writer holding the lock also passes the
            // check below, because it is itself the first writer, so it may take read locks
            // counted on the same entry.
            accessor = (Accessor) _queue.get(idx);
        }
        // A reader proceeds once no writer is ahead of it. A reader queued behind a waiting writer
        // blocks, so writers are served in arrival order.
        while (getIndex(thread) > firstWriter())
        {
            try
            {
                // wait() releases the monitor until unlock() calls notifyAll(). Interrupts are
                // swallowed and the loop keeps waiting.
                wait();
            }
            catch (Exception ignore)
            {
            }
        }
        // The count grows only after admission. Every increment needs a matching unlock().
        accessor._count++;
    }

    /**
     * Locks the object for writing.</br>
     * Current thread will be stopped until every concurrent writes or reads are released.</br>
     * Concurrent reads and writes are not allowed.</br>
     * The lock must released with Unlock().</br> 
     * Multiple write access from the same thread is ok.</br> 
     * @throws IllegalMonitorStateException if the lock is held by the current thread as a reader
     */
    public synchronized void lockWrite()
    {
        Thread thread = Thread.currentThread();
        int idx = getIndex(thread);
        Accessor accessor;
        if (idx < 0)
        {
            accessor = new Accessor(thread, true);
            _queue.add(accessor);
        }
        else
        {
            accessor = (Accessor) _queue.get(idx);
            // A thread holding only read access may not request write access. A read-to-write
            // upgrade is refused with this exception.
            if (!accessor._isWriter)
            {
                throw new IllegalMonitorStateException("upgrade reader to writer");
            }
        }
        // A writer proceeds only at the head of the queue, after every earlier reader and writer
        // has released.
        while (getIndex(thread) != 0)
        {
            try
            {
                wait();
            }
            catch (Exception ignore)
            {
            }
        }
        accessor._count++;
    }

    /**
     * Releases a lock on the object.
     * @throws IllegalMonitorStateException if no lock was hold by the  thread 
     */    
    public synchronized void unlock()
    {
        Thread thread = Thread.currentThread();
        int idx = getIndex(thread);
        // Only a thread that has actually been admitted may unlock. That means it is queued at or
        // before the first writer.
        if (idx < 0 || idx > firstWriter())
        {
            throw new IllegalMonitorStateException("lock not held");
        }
        Accessor accessor = (Accessor) _queue.get(idx);
        accessor._count--;
        if (accessor._count == 0)
        {
            // The entry leaves the queue only when its count reaches zero. notifyAll() wakes every
            // waiter, because each one re-checks its own position.
            _queue.remove(idx);
            notifyAll();
        }
    }

    private int firstWriter()
    {
        int idx = 0;
        for (Accessor accessor : _queue)
        {
            if (accessor._isWriter)
            {
                return idx;
            }
            idx++;
        }
        // Integer.MAX_VALUE means no writer is queued, so every reader index compares as ahead of
        // it.
        return Integer.MAX_VALUE;
    }

    private int getIndex(Thread thread)
    {
        int idx = 0;
        for (Accessor accessor : _queue)
        {
            if (accessor._thread == thread)
            {
                return idx;
            }
            idx++;
        }
        return -1;
    }

    class Accessor
    {
        Accessor(Thread thread, boolean isWriter)
        {
            _thread = thread;
            _isWriter = isWriter;
            _count = 0;
        }

        Thread _thread;
        boolean _isWriter;
        int _count;
    }
    /**
     * This list is only touched inside synchronized methods, so the monitor of this lock guards
     * it.
     */
    private final ArrayList<Accessor> _queue = new ArrayList<Accessor>();
}
