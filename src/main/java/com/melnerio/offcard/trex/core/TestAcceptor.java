package com.melnerio.offcard.trex.core;

import java.lang.annotation.Annotation;

/**
 * Interface to decouple test selection from the targeted test execution framework.
 * 
 * <p>A test acceptor decides whether a candidate test meets criteria provided to it.</p>
 * 
 * @param <A> type of the annotation provided for the test set at hand.
 */
public interface TestAcceptor<A extends Annotation> {

    /**
     * Prepares the acceptor before any test is subject to {@link #accept(TestElement, Annotation)}.
     */
    void init();

    /**
     * Tell the caller whether a test element shall be executed or not.
     * 
     * @param element instance of an element to decide about.
     * @param anno annotation data for the current test set.
     * 
     * @return {@code true} if the element shall be processed, {@code false} to skip it.
     */
    boolean accept(TestElement element, A anno);
}
