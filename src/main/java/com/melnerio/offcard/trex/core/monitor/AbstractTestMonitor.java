package com.melnerio.offcard.trex.core.monitor;

import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.TestElementAnchor;

import java.lang.annotation.Annotation;

/**
 * An empty implementation of {@link TestMonitorX} that can be extended with selected
 * monitor methods to be overridden.
 */
@SuppressWarnings("PMD")
public abstract class AbstractTestMonitor implements TestMonitorX {

    protected AbstractTestMonitor() {
    }

    /**
     * Resolved through the current TRex test run on each call rather than stored in the monitor.
     */
    protected final TestContext getTestContext() {

        return TRex.getCurrentTestRun().getContext();
    }

    /**
     * Also resolved from the current test run on each call.
     */
    protected final Configuration getConfiguration() {

        return TRex.getCurrentTestRun().getConfiguration();
    }


    /**
     * Every callback here is a no-op, so a subclass overrides only the events it cares about and
     * inherits empty bodies for the rest.
     */
    @Override
    public void init(TestElementAnchor anchor, String versionSpecifier) {
	    // OK not to be overriden in subclass
    }

    @Override
    public void exit(TestElementAnchor anchor) {
	    // OK not to be overriden in subclass
    }

    @Override
    public void starting(TestElementAnchor anchor) {
	    // OK not to be overriden in subclass
    }

    @Override
    public void finished(TestElementAnchor anchor) {
	    // OK not to be overriden in subclass
    }

    @Override
    public void skipped(TestElementAnchor anchor) {
	    // OK not to be overriden in subclass
    }

    @Override
    public void accepted(TestElementAnchor anchor, Annotation annotation, boolean startOfNewContext) {
	    // OK not to be overriden in subclass
    }

    @Override
    public void startingMethod(TestElementAnchor anchor,
            TestMonitor.Method method) {
	    // OK not to be overriden in subclass
    }

    @Override
    public void finishedMethod(TestElementAnchor anchor,
            TestMonitor.Method method) {
	    // OK not to be overriden in subclass
    }

    @Override
    public void stateChanged(TestElementAnchor anchor,
            Method method) {
	    // OK not to be overriden in subclass
    }

    /**
     * No-op default for the one callback that TestMonitorX adds to TestMonitor.
     */
    @Override
    public void parameterValuesChanged(TestElementAnchor anchor) {
	    // OK not to be overriden in subclass
    }

}
