/*
 * Models a test element's result as an enum whose transitionTo returns either the requested state
 * or the current one, never a third state. The predicates group the constants by identity, except
 * hasFailed, which tests an ordinal range, so the declaration order of the constants matters.
 * Callers feed each requested state through transitionTo and read the outcome back through the
 * predicates.
 */
package com.melnerio.offcard.trex.core;

/**
 * State of a test element.
 * <p>
 * An element starts in {@link #NOT_EXECUTED}, enters {@link #EXECUTING} and ends in a passed, failed
 * or not executed state. {@link #transitionTo(TestState)} only ever moves to a state that says at
 * least as much about the result:
 * <ul>
 * <li>a failure replaces any other state; {@link #FAILED_CHILD_FAILED} does not replace a failure of
 * the element itself;</li>
 * <li>a warning replaces {@link #NOT_EXECUTED}, {@link #EXECUTING}, {@link #PASSED_OK} and the not
 * executed states; {@link #PASSED_CHILD_WARNING} does not replace {@link #PASSED_WARNING};</li>
 * <li>{@link #PASSED_OK} is reached only from {@link #EXECUTING} or a not executed state with a
 * reason, never directly from {@link #NOT_EXECUTED};</li>
 * <li>a not executed state with a reason replaces only {@link #NOT_EXECUTED} and
 * {@link #EXECUTING};</li>
 * <li>{@link #EXECUTING} is entered from {@link #NOT_EXECUTED} and the not executed states;</li>
 * <li>{@link #NOT_EXECUTED} is never entered again.</li>
 * </ul>
 * Any other transition leaves the state as it is.
 */
public enum TestState {
    /** The element has not been executed (yet). */
    NOT_EXECUTED,
    /** The element was skipped, e.g. because an element it depends on failed. */
    NOT_EXECUTED_SKIPPED,
    /** A test controller did not allow the element's execution. */
    NOT_EXECUTED_NOT_ALLOWED,
    /** A test acceptor did not accept the element. */
    NOT_EXECUTED_NOT_ACCEPTED,
    /** The element has no parameter values to execute with. */
    NOT_EXECUTED_NO_PARAMETER_VALUES,
    /** The element is executing. */
    EXECUTING,
    /** The element's class was not found. */
    FAILED_NOT_FOUND,
    /** The element's parameterization failed. */
    FAILED_PARAMETERIZATION,
    /** The element's parameter filter failed. */
    FAILED_PARAMETER_FILTER,
    /** The element could not be created. */
    FAILED_CREATE,
    /** A test acceptor of the element failed. */
    FAILED_ACCEPTOR,
    /** The element's configure() failed. */
    FAILED_CONFIGURE,
    /** The element's init() failed. */
    FAILED_INIT,
    /** The element's preprocessing() failed. */
    FAILED_PREPROCESSING,
    /** The element's postprocessing() failed. */
    FAILED_POSTPROCESSING,
    /** The scenario's preprocessingPerChild() failed. */
    FAILED_PREPROCESSING_PER_CHILD,
    /** The scenario's postprocessingPerChild() failed. */
    FAILED_POSTPROCESSING_PER_CHILD,
    /** The test case's focus() failed. */
    FAILED_TEST_FOCUS,
    /** The test case's verification() failed. */
    FAILED_VERIFICATION,
    /** The element did not finish within its timeout. */
    FAILED_TIMEOUT,
    /** A child of the element failed. */
    FAILED_CHILD_FAILED,
    /** An error was logged while the element executed. */
    FAILED_INTERNAL,
    /** The element passed, with a warning of its own. */
    PASSED_WARNING,
    /** The element passed, with a warning of a child. */
    PASSED_CHILD_WARNING,
    /** The element passed. */
    PASSED_OK;

    /**
     * Determine the state this state moves to when <code>newState</code> is requested.
     * @param newState the requested state
     * @return <code>newState</code> if the transition is valid, this state otherwise
     */
    public TestState transitionTo(TestState newState) {
        boolean valid;
        if (newState.hasFailed()) {
            // A later failure replaces an earlier one; for example, FAILED_CHILD_FAILED →
            // FAILED_VERIFICATION is taken, but FAILED_VERIFICATION → FAILED_CHILD_FAILED keeps
            // FAILED_VERIFICATION.
            valid = !(hasFailed() && (newState == FAILED_CHILD_FAILED));
        } else if (newState.hasWarned()) {
            // For example, PASSED_CHILD_WARNING → PASSED_WARNING is taken, but PASSED_WARNING →
            // PASSED_CHILD_WARNING keeps PASSED_WARNING.
            valid = !hasFailed() && (this != PASSED_WARNING);
        } else if (newState == PASSED_OK) {
            // For example, NOT_EXECUTED_SKIPPED → PASSED_OK is taken, while PASSED_WARNING →
            // PASSED_OK keeps the warning.
            valid = (this == EXECUTING) || isSkipped();
        } else if (newState.isSkipped()) {
            valid = (this == NOT_EXECUTED) || (this == EXECUTING);
        } else if (newState == EXECUTING) {
            // EXECUTING → EXECUTING also returns the current state, because EXECUTING is not a
            // not-executed state.
            valid = isNotExecuted();
        } else {
            // Only NOT_EXECUTED reaches this branch, since every other constant matched a branch
            // above.
            valid = false;
        }
        return valid ? newState : this;
    }

    /**
     * @return <code>true</code> if this is {@link #EXECUTING}
     */
    public boolean isExecuting() {
        return this == EXECUTING;
    }

    /**
     * @return <code>true</code> if this is {@link #NOT_EXECUTED} or one of the NOT_EXECUTED_... states
     */
    public boolean isNotExecuted() {
        return (this == NOT_EXECUTED) || isSkipped();
    }

    /**
     * @return <code>true</code> if this is one of the NOT_EXECUTED_... states, i.e. the element
     *         was not executed for a reason
     */
    public boolean isSkipped() {
        return (this == NOT_EXECUTED_SKIPPED) || (this == NOT_EXECUTED_NOT_ALLOWED)
                || (this == NOT_EXECUTED_NOT_ACCEPTED) || (this == NOT_EXECUTED_NO_PARAMETER_VALUES);
    }

    /**
     * @return <code>true</code> if this is one of the FAILED_... states
     */
    public boolean hasFailed() {
        // Relies on declaration order: every FAILED_ constant must sit between FAILED_NOT_FOUND
        // and FAILED_INTERNAL, and a new constant placed outside that range would not count as
        // failed.
        return (compareTo(FAILED_NOT_FOUND) >= 0) && (compareTo(FAILED_INTERNAL) <= 0);
    }

    /**
     * @return <code>true</code> if this is one of the PASSED_... states, with or without warning
     */
    public boolean hasPassed() {
        return (this == PASSED_OK) || hasWarned();
    }

    /**
     * @return <code>true</code> if this is {@link #PASSED_WARNING} or {@link #PASSED_CHILD_WARNING}
     */
    public boolean hasWarned() {
        return (this == PASSED_WARNING) || (this == PASSED_CHILD_WARNING);
    }

    /**
     * @return <code>true</code> if the element has finished executing, i.e. passed or failed
     */
    public boolean hasExecuted() {
        return hasPassed() || hasFailed();
    }
}
