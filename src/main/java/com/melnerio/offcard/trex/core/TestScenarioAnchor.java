/*
 * Runs a scenario's children in order and wraps each accepted, non-parameterized child in the
 * scenario's preprocessingPerChild and postprocessingPerChild hooks. executeInner walks the
 * children and uses the flags canContinue, childFailed and parameterizationFailed to decide, for
 * each child, whether to run the pre-hook, the child itself and the post-hook; failures are folded
 * into this anchor's state. The two per-child executors share one shape: look up a timeout,
 * announce the hook to monitors only if a subclass overrides it, run it directly or through
 * executeWithTimeout, then map the outcome to a state update and a boolean that executeInner uses
 * to decide whether to continue.
 */
package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.internal.MethodFailedError;
import com.melnerio.offcard.trex.core.internal.RuntimeError;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.internal.TerminationError;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;

/**
 * Test element anchor internal extension for scenarios.
 */
final class TestScenarioAnchor extends TestContainerAnchor {

    /**
     * Hook names, passed as the method name to isMethodImplementedBySubclass, getTimeout, LogUtil
     * and captureStdOutErr.
     */
    private static final String METHOD_PREPROCESSING_PER_CHILD = "preprocessingPerChild";
    private static final String METHOD_POSTPROCESSING_PER_CHILD = "postprocessingPerChild";
    /**
     * Executor names, passed as the first argument of getTimeout and as the reported method of
     * logInfo and logError.
     */
    private static final String METHOD_EXECUTE_PREPROCESSING_PER_CHILD = "executePreprocessingPerChild";
    private static final String METHOD_EXECUTE_POSTPROCESSING_PER_CHILD = "executePostprocessingPerChild";

    /**
     * Creates a new scenario anchor based on a given scenario and configuration.
     *
     * @param name        The anchor's name.
     * @param clazz       The scenario's class.
     * @param config      The scenario's configuration.
     */
    TestScenarioAnchor(String name, Class<? extends TestScenario> clazz, ConfigSection config) {
        super(name, clazz, config);
    }

    /**
     * Children are visited once each, in iteration order; once canContinue turns false, every
     * later child that has not run is marked NOT_EXECUTED_SKIPPED instead of being executed.
     */
    @Override
    final void executeInner(Configuration configuration) {

        // canContinue gates later children; childFailed marks only the current child, so its
        // post-hook still runs while canContinue is false.
        boolean canContinue = true;
        boolean childFailed = false;

        // Set when the current child fails parameterization, so that child gets no
        // postprocessingPerChild.
        boolean parameterizationFailed = false;

        final TestScenario scenario = (TestScenario) instance;

        // Read once before the loop, so one value applies to every child failure in this run.
        final boolean continueAfterFailedChild = scenario.continueAfterFailedChild();

        for (TestElementAnchor child : this) {
            // Children whose class could not be loaded or that are not accepted still go through
            // execute, but get neither per-child hook.
            final boolean isChildAccepted = child.clazz.get() != null && child.isAccepted(); // a class not found gets no per-child hooks
            try {
                // Parameterized children get no per-child hooks here.
                if (canContinue
                        && isChildAccepted
                        && !child.isParameterized()) {
                    canContinue = executePreprocessingPerChild(child);
                    if (!canContinue) {
                        childFailed = true;
                    }
                }
            } catch (Exception pEx) {
                // Any Exception in the block above is recorded as a parameterization failure of
                // this child. The child is briefly given this context and made the current test,
                // with start and finish events, so its error and FAILED_PARAMETERIZATION state are
                // reported under the child; afterwards the scenario is current again and
                // child.context is cleared.
                parameterizationFailed = true;
                // ensure that the current child can log the error correctly
                child.context = context;
                context.setCurrentTest(child);
                context.fireTestStarting(child);
                child.logError("executeInner", pEx.getMessage(), pEx);
                child.updateState(TestState.FAILED_PARAMETERIZATION);
                updateState(TestState.FAILED_CHILD_FAILED);
                canContinue = continueAfterFailedChild;
                context.fireTestFinished(child);
                context.setCurrentTest(this);
                child.context = null;
            }
            // execute child
            if (canContinue) {
                // Compares this scenario's state before and after the child's run, to see whether
                // a per-child hook failure was recorded on the scenario during it.
                final TestState oldTestState = getState();
                final TestState childState = child.execute(configuration, context);
                final TestState newTestState = getState();
                if (newTestState != oldTestState
                        && (newTestState == TestState.FAILED_PREPROCESSING_PER_CHILD
                        || newTestState == TestState.FAILED_POSTPROCESSING_PER_CHILD)) {
                    // Stops the scenario regardless of continueAfterFailedChild; childFailed
                    // becomes true so the post-hook still runs for this child.
                    canContinue = false;
                    childFailed = !canContinue;
                } else if (childState.hasWarned()) {
                    // A warning from the child downgrades the scenario to PASSED_CHILD_WARNING but
                    // never stops it.
                    updateState(TestState.PASSED_CHILD_WARNING);
                } else if (!childState.hasPassed()
                        && childState != TestState.NOT_EXECUTED_NOT_ALLOWED
                        && childState != TestState.NOT_EXECUTED_NOT_ACCEPTED
                        && childState != TestState.NOT_EXECUTED_NO_PARAMETER_VALUES) {
                    // A child that neither passed, failed nor counts as not executed is in an
                    // inconsistent state, so it is logged and aborts the run with
                    // IllegalStateException.
                    if (!childState.isNotExecuted() && !childState.hasFailed()) {
                        // this should never happen...
                        logError("executeInner", "child " + child.name + "'s test state is still " + childState.toString() + " after execution");
                        throw new IllegalStateException();
                    }
                    // Every other non-passing state, including not-executed states other than the
                    // three listed above, counts as a failed child.
                    updateState(TestState.FAILED_CHILD_FAILED);
                    // With continueAfterFailedChild false, later children are skipped, but the
                    // post-hook below still runs for this child because childFailed is true.
                    canContinue = continueAfterFailedChild;
                    childFailed = true;
                }
            } else if (child.getState().isNotExecuted()) {
                // child was not executed; explicitly mark it as skipped
                child.context = context;
                // The context is set only for the state update, so the skip can be reported, and
                // cleared again afterwards.
                child.updateState(TestState.NOT_EXECUTED_SKIPPED);
                child.context = null;
            }
            // Makes the scenario current again after the child's execution.
            context.setCurrentTest(this);
            // execute child's postprocessing per parent
            if (!parameterizationFailed
                    && (canContinue || childFailed)
                    && isChildAccepted
                    && !child.isParameterized()) {
                // The post-hook runs when still continuing or when this child failed, but never
                // after a parameterization failure. Example: a child fails and
                // continueAfterFailedChild is false, so canContinue is false and childFailed is
                // true; the hook runs, and the trailing && canContinue keeps the result false even
                // if the hook succeeds.
                canContinue = executePostprocessingPerChild(child, childFailed) && canContinue;
            }
            // Per-child flags are reset so they never leak into the next child.
            childFailed = false;
            parameterizationFailed = false;
        }
        // unset reference to current test element
        TRexLogger.LOGGER.setTestElement(this, null);
    }

    /**
     * Returns true if the loop may go on. The hook always runs, but only an overridden one
     * produces monitor events and invocation log lines. On failure the state becomes
     * FAILED_PREPROCESSING_PER_CHILD and false is returned, except for a TerminationError, which
     * only logs its cause and leaves both untouched.
     */
    final boolean executePreprocessingPerChild(final TestElementAnchor anchor) {

        boolean canContinue = true;
        final TestScenario scenario = (TestScenario) instance;
        final Class<? extends TestScenario> scenarioClass = (Class<? extends TestScenario>) clazz.get();

        boolean methodImplemented = false;
        boolean aborted = false;
        try {
            // The logger is tied to this scenario and the given child while the hook runs;
            // executeInner clears this after its loop.
            TRexLogger.LOGGER.setTestElement(this, anchor);
            // retrieve timeout information
            final TimeoutInfo timeoutInfo = getTimeout(METHOD_EXECUTE_PREPROCESSING_PER_CHILD,
                    inTimeout, METHOD_PREPROCESSING_PER_CHILD);
            boolean preprocessingPerParentOK = false;
            // The default TestScenario hook returns OK and does nothing, so it is run silently
            // without monitor or log noise.
            methodImplemented = isMethodImplementedBySubclass(METHOD_PREPROCESSING_PER_CHILD);
            if (methodImplemented) {
                context.fireMethodStarting(this, TestMonitor.Method.PREPROCESSING_PER_CHILD);
                LogUtil.logInvoke(scenario, METHOD_PREPROCESSING_PER_CHILD);
            }
            // With a timeout, a false return from executeWithTimeout is treated as aborted, which
            // skips the generic error log and state update below.
            if (timeoutInfo != null) {
                try {
                    logInfo(METHOD_EXECUTE_PREPROCESSING_PER_CHILD,
                            ClassUtil.getSimpleClassName(scenarioClass) + ": executing " + METHOD_PREPROCESSING_PER_CHILD
                                    + "() with a timeout of " + timeoutInfo.timeout.duration() + ' '
                                    + Timing.timeUnitToString(timeoutInfo.timeout.unit()));
                    preprocessingPerParentOK = executeWithTimeout(timeoutInfo, new Runnable() {
                        @Override
                        public void run() {
                            // Inside the timed task, every failure is rethrown as
                            // MethodFailedError except a RuntimeError, so the caller below
                            // receives one exception type carrying the cause.
                            try {
                                // A non-OK result fails the assert.
                                final Result result = scenario.preprocessingPerChild();
                                assert result == Result.OK : name + '.' + METHOD_PREPROCESSING_PER_CHILD + "() did not return " + Result.OK;
                                TRex.captureStdOutErr(scenarioClass, METHOD_PREPROCESSING_PER_CHILD);
                                // A FAILED_INTERNAL state on this anchor after the hook also
                                // counts as failure, as in the direct call below.
                                if (getState() == TestState.FAILED_INTERNAL) {
                                    throw new MethodFailedError();
                                }
                            } catch (Exception any) {
                                throw new MethodFailedError(any);
                            } catch (Error err) {
                                throw (err instanceof RuntimeError) ? err : new MethodFailedError(err);
                            } finally {
                                TRex.captureStdOutErr(scenarioClass, METHOD_PREPROCESSING_PER_CHILD);
                            }
                        }
                    });
                    if (!preprocessingPerParentOK) {
                        aborted = true;
                    }
                } catch (MethodFailedError mfr) {
                    preprocessingPerParentOK = false;
                    if (mfr.getCause() instanceof VirtualMachineError
                            || mfr.getCause() instanceof ThreadDeath) {
                        throw (Error) mfr.getCause();
                    }
                    LogUtil.logInvocationCaught(scenario, METHOD_PREPROCESSING_PER_CHILD, mfr.getCause());
                    updateState(TestState.FAILED_PREPROCESSING_PER_CHILD);
                }
            } else {
                // invoke user's "preprocessingPerChild()" method directly
                final Result result = scenario.preprocessingPerChild();
                assert result == Result.OK : name + '.' + METHOD_PREPROCESSING_PER_CHILD + "() did not return " + Result.OK;
                TRex.captureStdOutErr(scenarioClass, METHOD_PREPROCESSING_PER_CHILD);
                // success only if above assertion has not been violated
                preprocessingPerParentOK = getState() != TestState.FAILED_INTERNAL;
            }
            // The result log line appears only for an overridden hook, matching the logInvoke
            // above.
            if (preprocessingPerParentOK) {
                if (methodImplemented) {
                    LogUtil.logInvocationResult(scenario, METHOD_PREPROCESSING_PER_CHILD, Result.OK);
                }
            } else {
                // skip if the execution with timeout was aborted
                if (!aborted) {
                    logError(METHOD_EXECUTE_PREPROCESSING_PER_CHILD, "execution of " + METHOD_PREPROCESSING_PER_CHILD + "() failed");
                    updateState(TestState.FAILED_PREPROCESSING_PER_CHILD);
                }
                canContinue = false;
            }
        } catch (Exception ex) {
            TRex.captureStdOutErr(scenarioClass, METHOD_PREPROCESSING_PER_CHILD);
            LogUtil.logInvocationCaught(scenario, METHOD_PREPROCESSING_PER_CHILD, ex);
            updateState(TestState.FAILED_PREPROCESSING_PER_CHILD);
            // Returns at once; the finally block still sends the method-finished event.
            return false;
        } catch (Error err) {
            TRex.captureStdOutErr(scenarioClass, METHOD_PREPROCESSING_PER_CHILD);
            // A TerminationError logs only its cause, if any, and does not change the state or
            // canContinue. InterruptedError fails the hook without being logged.
            if (err instanceof TerminationError) {
                if (err.getCause() != null) {
                    LogUtil.logInvocationCaught(scenario, METHOD_PREPROCESSING_PER_CHILD, err.getCause());
                }
            } else {
                if (!(err instanceof InterruptedError)) {
                    LogUtil.logInvocationCaught(scenario, METHOD_PREPROCESSING_PER_CHILD, err);
                }
                updateState(TestState.FAILED_PREPROCESSING_PER_CHILD);
                canContinue = false;
            }
            // Only these errors propagate; any other Error, such as an AssertionError from the
            // direct call, ends here with false returned.
            if (err instanceof RuntimeError
                    || err instanceof VirtualMachineError
                    || err instanceof ThreadDeath) {
                throw err;
            }
        } finally {
            // Finished events are sent only when a matching started event was sent.
            if (methodImplemented) {
                context.fireMethodFinished(this);
            }
        }
        return canContinue;
    }

    /**
     * Same flow as executePreprocessingPerChild, except that when childFailed is true a hook
     * failure is logged but neither updates the state nor returns false, so the child's failure
     * stays the recorded cause. Example: the child failed and the hook throws an Exception, so it
     * is logged and true is returned; executeInner then keeps its own canContinue.
     */
    final boolean executePostprocessingPerChild(final TestElementAnchor anchor, final boolean childFailed) {

        boolean canContinue = true;

        final TestScenario scenario = (TestScenario) instance;
        final Class<? extends TestScenario> scenarioClass = (Class<? extends TestScenario>) clazz.get();

        boolean methodImplemented = false;
        boolean aborted = false;
        try {
            TRexLogger.LOGGER.setTestElement(this, anchor);
            // retrieve timeout information
            final TimeoutInfo timeoutInfo = getTimeout(METHOD_EXECUTE_POSTPROCESSING_PER_CHILD,
                    inTimeout, METHOD_POSTPROCESSING_PER_CHILD);
            boolean postprocessingPerParentOK = false;
            methodImplemented = isMethodImplementedBySubclass(METHOD_POSTPROCESSING_PER_CHILD);
            if (methodImplemented) {
                context.fireMethodStarting(this, TestMonitor.Method.POSTPROCESSING_PER_CHILD);
                LogUtil.logInvoke(scenario, METHOD_POSTPROCESSING_PER_CHILD);
            }
            if (timeoutInfo != null) {
                try {
                    logInfo(METHOD_EXECUTE_POSTPROCESSING_PER_CHILD,
                            ClassUtil.getSimpleClassName(scenarioClass) + ": executing " + METHOD_POSTPROCESSING_PER_CHILD
                                    + "() with a timeout of " + timeoutInfo.timeout.duration() + ' '
                                    + Timing.timeUnitToString(timeoutInfo.timeout.unit()));
                    postprocessingPerParentOK = executeWithTimeout(timeoutInfo, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final Result result = scenario.postprocessingPerChild();
                                assert result == Result.OK : name + '.' + METHOD_POSTPROCESSING_PER_CHILD + "() did not return " + Result.OK;
                                TRex.captureStdOutErr(scenarioClass, METHOD_POSTPROCESSING_PER_CHILD);
                                if (getState() == TestState.FAILED_INTERNAL) {
                                    throw new MethodFailedError();
                                }
                            } catch (Exception any) {
                                throw new MethodFailedError(any);
                            } catch (Error err) {
                                throw (err instanceof RuntimeError) ? err : new MethodFailedError(err);
                            } finally {
                                TRex.captureStdOutErr(scenarioClass, METHOD_POSTPROCESSING_PER_CHILD);
                            }
                        }
                    });
                    if (!postprocessingPerParentOK) {
                        aborted = true;
                    }
                } catch (MethodFailedError mfr) {
                    postprocessingPerParentOK = false;
                    if (mfr.getCause() instanceof VirtualMachineError
                            || mfr.getCause() instanceof ThreadDeath) {
                        throw (Error) mfr.getCause();
                    }
                    LogUtil.logInvocationCaught(scenario, METHOD_POSTPROCESSING_PER_CHILD, mfr.getCause());
                    // Only a passing child lets a failed post-hook mark the scenario.
                    if (!childFailed) {
                        updateState(TestState.FAILED_POSTPROCESSING_PER_CHILD);
                    }
                }
            } else {
                // invoke user's "postprocessingPerChild()" method directly
                final Result result = scenario.postprocessingPerChild();
                assert result == Result.OK : name + '.' + METHOD_POSTPROCESSING_PER_CHILD + "() did not return " + Result.OK;
                TRex.captureStdOutErr(scenarioClass, METHOD_POSTPROCESSING_PER_CHILD);
                // success only if above assertion has not been violated
                postprocessingPerParentOK = getState() != TestState.FAILED_INTERNAL;
            }
            if (postprocessingPerParentOK) {
                if (methodImplemented) {
                    LogUtil.logInvocationResult(scenario, METHOD_POSTPROCESSING_PER_CHILD, Result.OK);
                }
            } else {
                // skip if the execution with timeout was aborted
                if (!aborted) {
                    logError(METHOD_EXECUTE_POSTPROCESSING_PER_CHILD, "execution of " + METHOD_POSTPROCESSING_PER_CHILD + "() failed");
                    if (!childFailed) {
                        updateState(TestState.FAILED_POSTPROCESSING_PER_CHILD);
                    }
                }
                // canContinue turns false only when the child passed; after a failed child,
                // executeInner has already decided whether to go on.
                if (!childFailed) {
                    canContinue = false;
                }
            }
        } catch (Exception ex) {
            TRex.captureStdOutErr(scenarioClass, METHOD_POSTPROCESSING_PER_CHILD);
            LogUtil.logInvocationCaught(scenario, METHOD_POSTPROCESSING_PER_CHILD, ex);
            // The same rule as above: a post-hook exception stops the scenario only after a
            // passing child.
            if (!childFailed) {
                updateState(TestState.FAILED_POSTPROCESSING_PER_CHILD);
                canContinue = false;
            }
            return canContinue;
        } catch (Error err) {
            TRex.captureStdOutErr(scenarioClass, METHOD_POSTPROCESSING_PER_CHILD);
            if (err instanceof TerminationError) {
                if (err.getCause() != null) {
                    LogUtil.logInvocationCaught(scenario, METHOD_POSTPROCESSING_PER_CHILD, err.getCause());
                }
            } else {
                if (!(err instanceof InterruptedError)) {
                    LogUtil.logInvocationCaught(scenario, METHOD_POSTPROCESSING_PER_CHILD, err);
                }
                // InterruptedError and other errors follow the same rule; a TerminationError
                // leaves the state and result untouched.
                if (!childFailed) {
                    updateState(TestState.FAILED_POSTPROCESSING_PER_CHILD);
                    canContinue = false;
                }
            }
            // Anything other than these errors is swallowed and the method returns canContinue.
            if (err instanceof RuntimeError
                    || err instanceof VirtualMachineError
                    || err instanceof ThreadDeath) {
                throw err;
            }
        } finally {
            if (methodImplemented) {
                context.fireMethodFinished(this);
            }
        }
        return canContinue;
    }
}
