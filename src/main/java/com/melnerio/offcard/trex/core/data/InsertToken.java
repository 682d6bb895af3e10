package com.melnerio.offcard.trex.core.data;

/**
 * Objects implementing this interface provide the inserter responsible for processing them.
 * 
 */
public interface InsertToken<T> {
    /**
     * Returns the inserter responsible for this token.
     * @return the inserter
     */
    Inserter<T> getInserter();
}
