/*
 * Gives TestController implementations a permissive default: every element may run and every
 * acceptor annotation is considered, while the monitor callbacks stay empty through
 * AbstractTestMonitor, so subclasses override only the decisions they restrict.
 */
package com.melnerio.offcard.trex.core.monitor;

import com.melnerio.offcard.trex.core.TestAcceptor;
import com.melnerio.offcard.trex.core.TestElementAnchor;

import java.lang.annotation.Annotation;

@SuppressWarnings("PMD")
public abstract class AbstractTestController extends AbstractTestMonitor
        implements TestController {

    protected AbstractTestController() {
    }

    public boolean allowExecution(TestElementAnchor anchor) {
        return true;
    }

    @SuppressWarnings("unused")
	@Override
    public boolean considerAcceptorAnnotation(TestAcceptor<?> acceptor,
            Annotation annotation, TestElementAnchor anchor,
            boolean startOfNewContext) {
        return true;
    }

}
