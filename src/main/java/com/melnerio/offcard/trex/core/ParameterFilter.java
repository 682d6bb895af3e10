package com.melnerio.offcard.trex.core;

/**
 * Interface to filter &amp; name parameter tests.
 * 
 * @param <C> type of the filter context object.
 */
public interface ParameterFilter<C> {

    /**
     * Creates a filter context object to provide a state over more than one test.
     * 
     * @return a new filter context object.
     */
    C createFilterContext();

    /**
     * Tells the caller whether a parameter set is to be skipped or not.
     * 
     * @param criteria the filter context object.
     * @return {@code false}, if the test should be skipped; {@code true}, if the test should be executed.
     */
    boolean acceptParameterValues(C criteria);

    /**
     * A method to customize the name and ID of a test.
     * 
     * @param testIDs test IDs to customize.
     * @param criteria the filter context object.
     */
    void customizeNameAndID(String[] testIDs, C criteria);
}
