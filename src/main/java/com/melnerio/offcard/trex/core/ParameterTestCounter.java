/*
 * Numbers parameter sets in sequence. increment advances the count and returns the new number, and
 * get reads it unchanged; after three sets have been started, get returns 3.
 */
package com.melnerio.offcard.trex.core;

/**
 * Counts the parameter sets of a {@link ParameterTestCase}; the first set is number 1.
 */
public class ParameterTestCounter {

    /** the number of the current parameter set, 0 before the first one */
    private int counter = 0;

    /**
     * @return the number of the current parameter set
     */
    public int get() {
        return this.counter;
    }

    /**
     * Moves on to the next parameter set.
     * @return the number of the next parameter set
     */
    public int increment() {
        return ++this.counter;
    }
}
