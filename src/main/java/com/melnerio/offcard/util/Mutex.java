package com.melnerio.offcard.util;

/**
 * Implements a mutually exclusive lock. Only a single thread can own the lock at a time. The owning thread may
 * acquire the lock again; it is released once unlock has been called as often as it was acquired.
 */
public class Mutex {
    /* public methods */

    /**
     * Forcibly releases the mutex, just for emergency purposes...
     */
    public synchronized void forceUnlock() {
        final Thread current = Thread.currentThread();
        // Only the owner can force the release; calls from other threads are ignored.
        if (this._owner != current) {
            return;
        }
        this._count = 0;
        this._owner = null;
        this.notify();
    }

    /**
     * Returns the thread owning this lock, or {@code null} if no thread currently owns this lock.
     */
    public synchronized Thread getOwner() {
        return this._owner;
    }

    /**
     * Acquires this lock. If it is already locked, it waits until the lock is released.
     */
    public synchronized void lock() {
        while (!this.tryLock()) {
            try {
                // Runs while holding the monitor, so the tryLock call re-enters it. An interrupt
                // does not end the wait; the loop tries again.
                this.wait();
            } catch (Exception ex) { /* don't care */
            }
        }
    }

    /**
     * Tries to lock this instance. Returns {@code true} if the lock was successful, else {@code false}. Acquiring
     * the lock always succeeds if the calling thread already owns the lock.
     */
    public synchronized boolean tryLock() {
        if (this._owner == null) {
            this._owner = Thread.currentThread();
            this._count = 1;
            return true;
        }

        if (this._owner == Thread.currentThread()) {
            this._count++;
            return true;
        }
        return false;
    }

    /**
     * Unlocks this instance. Only succeeds if unlocking with the same thread. If the instance is locked several
     * times by the same thread, it decrements the counter so that the instance is unlocked for the calling thread for
     * the specified number of lock calls.
     */
    public synchronized void unlock() {
        // An unlock by a thread that does not own the lock is ignored without error.
        if (this._owner == Thread.currentThread()) {
            this._count--;
            if (this._count == 0) {
                this._owner = null;
                // notify wakes one waiting thread, which re-checks tryLock in its loop.
                this.notify();
            }
        }
    }

    /* fields */

    protected int _count = 0;
    protected Thread _owner = null;
}
