package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.logging.LogEvent;

/**
 * Base class of all test elements, i.e. <em>test preparations</em> and <em>test scenarios</em>.
 */
public abstract class TestElement implements Loggable {

    /**
     * Must equal the name of logError(): it is passed to the caller lookup and compared against
     * the top stack frame when trimming the trace.
     */
    private static final String METHOD_LOG_ERROR = "logError";

    /**
     * Each public log method passes its own name, so the reported class and method are resolved
     * relative to that method's frame.
     */
    private final void log(String methodName, LogEvent logEvent, String message) {
        ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(getClass(), methodName, false);
        TRexLogger.LOGGER.logp(logEvent, caller.clazz, caller.methodName, message);
    }

    private TestElementAnchor anchor;

    /**
     * Sole constructor.
     */
    protected TestElement() {
    }

    /**
     * Returns this test element's anchor.
     *
     * @return This test element's anchor.
     */
    public final TestElementAnchor getAnchor() {
        return anchor;
    }

    /**
     * Sets this test element's anchor.
     *
     * @param anchor This test element's anchor. If not null, its name must match the instance's class.
     * @throws IllegalStateException If the anchor's name does not match the instance's class.
     */
    final void setAnchor(TestElementAnchor anchor) {
        // The anchor's name must be the fully qualified class name of this instance; null clears
        // the anchor without any check.
        if (anchor != null && !getClass().getName().equals(anchor.name)) {
            throw new IllegalStateException();
        }
        this.anchor = anchor;
    }

    /**
     * Initializes the test element.
     *
     * @param context The test element's execution context.
     */
    public abstract void init(TestContext context);

    /**
     * Method which will be called before the test element is executed.
     *
     * @return Indicates the method's success; {@link Result#OK} means success.
     */
    public abstract Result preprocessing();

    /**
     * Method which will be called after the test element has been executed.
     *
     * @return Indicates the method's success; {@link Result#OK} means success.
     */
    public abstract Result postprocessing();

    @Override
    public String toString() {
        return getClass().getName();
    }

    /**
     * Returns the current test element's context.
     *
     * @return The current test element's context.
     */
    protected final TestContext getContext() {
        return TRex.getCurrentTestRun().getContext();
    }

    /**
     * Returns the current test element's configuration.
     *
     * @return The current test element's configuration.
     */
    protected final Configuration getConfiguration() {
        return TRex.getCurrentTestRun().getConfiguration();
    }

    /**
     * Returns the instance of the current test element's nearest parent scenario. Will return <em>null</em>
     * if there is no parent scenario.
     *
     * @param <S>           The scenario type.
     * @param scenarioClass The scenario type's class object.
     * @return The instance which represents the nearest parent scenario, or <em>null</em>.
     */
    protected final <S extends TestScenario> S getParentScenario(Class<S> scenarioClass) {
        // Starts at the parent, so this element is never returned even if it is a scenario; the
        // anchor must be set or this throws NullPointerException.
        TestElementAnchor anchor = this.anchor.getParent();
        while (anchor != null && !anchor.isTestScenario()) {
            anchor = anchor.getParent();
        }
        // Only the nearest scenario is checked: if it is not a scenarioClass, asSubclass throws
        // ClassCastException instead of searching further up.
        return anchor != null ? anchor.instance.getClass().asSubclass(scenarioClass).cast(anchor.instance) : null;
    }

    /**
     * Logs an error and updates the current test element's state.
     *
     * @param message The error message to log.
     */
    @Override
    public final void logError(String message) {
        log(METHOD_LOG_ERROR, LogEvent.ERROR, message);
        // The state is marked before the assert, so the failure is recorded even when assertions
        // are disabled and this method returns normally.
        anchor.updateState(TestState.FAILED_INTERNAL);
        try {
            // Throws only with assertions enabled; callers detect a swallowed or skipped throw
            // through the FAILED_INTERNAL state.
            assert false : message;
        } catch (AssertionError asE) {
            final StackTraceElement[] trace = asE.getStackTrace();
            // Drops this method's own frame so the trace starts at the caller, e.g. 5 frames
            // become 4.
            if (trace.length > 0
                    && TestElement.class.getName().equals(trace[0].getClassName())
                    && METHOD_LOG_ERROR.equals(trace[0].getMethodName())) {
                // remove the first stack trace element which is only ours
                StackTraceElement[] newTrace = new StackTraceElement[trace.length - 1];
                for (int i = 0; i < newTrace.length; i++) {
                    newTrace[i] = trace[i + 1];
                }
                asE.setStackTrace(newTrace);
            }
            // Rethrown whether or not the trace was trimmed.
            throw asE;
        }
    }

    /**
     * Logs a warning and updates the current test element's state.
     *
     * @param message The warning message to log.
     */
    @Override
    public final void logWarning(String message) {
        log("logWarning", LogEvent.WARNING, message);
        // A warning changes the state but never throws.
        anchor.updateState(TestState.PASSED_WARNING);
    }

    /**
     * Logs an info message.
     *
     * @param message The message to log.
     */
    @Override
    public final void logInfo(String message) {
        log("logInfo", LogEvent.INFO, message);
    }

    /**
     * Logs a debug message.
     *
     * @param message The message to log.
     */
    @Override
    public final void logDebug(String message) {
        log("logDebug", LogEvent.DEBUG, message);
    }
}
