package com.melnerio.offcard.trex.core;

/**
 * Interface <code>Closeable</code> is to be used for system resources that have to be closed by
 * the user after their usage.
 */

public interface Closeable
{
    /**
     * Closes this resource. It is up to the user to call this method when the resource is no longer needed.
     * <p>
     * If this instance of <code>Closeable</code> was already closed, this method can be called multiple times
     * without causing an error.
     */
    public void close();

    /**
     * Returns <code>true</code> if the user of this <code>Closeable</code> called <code>close()</code>.
     *
     * @return
     * <code>true</code> if this <code>Closeable</code> was closed.
     */
    public boolean isClosed();
}
