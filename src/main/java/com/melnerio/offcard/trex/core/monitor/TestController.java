package com.melnerio.offcard.trex.core.monitor;

import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestElementAnchor;

import java.lang.annotation.Annotation;

/**
 * A {@link TestMonitor} that can additionally take part in the decisions on
 * test element execution and acceptor annotation consideration.
 */

public interface TestController extends TestMonitor {

    /**
     * Decides whether the anchored test element may be executed.
     * 
     * @param anchor the anchor identifying the test element
     * @return true if execution is allowed
     */
    boolean allowExecution(TestElementAnchor anchor);

    /**
     * Decides whether the given acceptor annotation is to be considered for the
     * anchored test element.
     * 
     * @param acceptor   the acceptor about to be evaluated
     * @param annotation the acceptor annotation
     * @param anchor     the anchor identifying the test element
     * @param startOfNewContext flag passed on by the caller
     * @return true if the annotation is to be considered
     */
    boolean considerAcceptorAnnotation(TestAcceptor<?> acceptor,
            Annotation annotation, TestElementAnchor anchor,
            boolean startOfNewContext);

}
