/*
 * Wraps a TestCase for execution: runs its focus() step and, only when that succeeded, its
 * verification() step. Each step runs either directly or through executeWithTimeout when a timeout
 * applies, and failures map onto FAILED_TEST_FOCUS or FAILED_VERIFICATION. The anchor holds at
 * most one direct child. Adding a second one moves the existing child into a generated container
 * scenario, and every later add goes into that container. After the test case's own steps,
 * executeAfter runs that child with the same configuration and context and returns the child's
 * state. Monitoring events and invocation log entries are emitted only for methods the subclass
 * implements, and each started event is paired with fireMethodFinished in a finally block.
 */
package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.internal.MethodFailedError;
import com.melnerio.offcard.trex.core.internal.RuntimeError;
import com.melnerio.offcard.trex.core.internal.TerminationError;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A wrapper class for test case implementations subclassed from TestCase to provide some more
 * internal data.
 */
final class TestCaseAnchor extends TestElementAnchor {

  /**
   * Names of the two TestCase methods this anchor invokes; they are used for the
   * subclass-implementation check, the timeout lookup, std out/err capture and the log messages.
   */
  private static final String METHOD_FOCUS = "focus";
  private static final String METHOD_VERIFICATION = "verification";

  /**
   * The single direct child, or null. Once a second child has been added, this becomes a generated
   * container scenario that holds the earlier child and all later ones.
   */
  private TestElementAnchor childAnchor;

  TestCaseAnchor(final String name, final Class<? extends TestCase> clazz,
      final ConfigSection config) {
    super(name, clazz, config);
  }

  @Override
  public final int getChildCount() {
    return childAnchor == null ? 0 : 1;
  }

  @Override
  public final TestElementAnchor getChild(final int index) {
    // Index 0 yields the child, which may be null; every other index yields null instead of
    // throwing.
    return index == 0 ? childAnchor : null;
  }

  @Override
  public final Iterator<TestElementAnchor> iterator() {
    // Builds a fresh list of zero or one element on each call and wraps it unmodifiable, so
    // callers cannot change the child through the iterator.
    final ArrayList<TestElementAnchor> children = new ArrayList<TestElementAnchor>(1);
    if (childAnchor != null) {
      children.add(childAnchor);
    }
    return Collections.unmodifiableList(children).iterator();
  }

  @Override
  final boolean add(final TestElementAnchor testElementAnchor) {
    if (testElementAnchor == null) {
      throw new NullPointerException();
    }
    boolean result = true;
    // A child already exists. Because a test case holds only one, the children are moved under a
    // container scenario whose name starts with TRex$Container$. Once that container is in place,
    // each further add goes straight to it.
    if (childAnchor != null) {
      if (!childAnchor.name.startsWith("TRex$Container$")) {
        try {
          // The container class is created for the current test run and its anchor gets no config
          // section. The container replaces the old child as this anchor's child first, and only
          // then is the old child re-added into it.
          final Class<? extends TestScenario> container =
              TRex.getCurrentTestRun().createScenario("TRex$Container$");
          final TestScenarioAnchor containerAnchor =
              new TestScenarioAnchor(container.getName(), container, null);
          final TestElementAnchor child = childAnchor;
          containerAnchor.setParent(this);
          childAnchor = containerAnchor;
          containerAnchor.add(child);
        } catch (final IOException e) {
          // On failure only an error is logged, and the add below then goes to the existing
          // non-container child instead.
          logError("add",
              "failed to create container scenario " + "TRex$Container$"
                  + TRex.getCurrentTestRun().containerCount,
              e);
        }
      }
      result = childAnchor.add(testElementAnchor);
    } else {
      try {
        // If setParent throws IllegalStateException, false is returned and the child slot stays
        // empty, because childAnchor is assigned only after setParent returns.
        testElementAnchor.setParent(this);
        childAnchor = testElementAnchor;
      } catch (final IllegalStateException e) {
        result = false;
      }
    }
    return result;
  }

  @Override
  final void sort() {} // a test case has at most one child, nothing to sort

  @Override
  final boolean contains(final TestElementAnchor testElementAnchor) {
    // Compares the direct child by identity, then searches recursively through its subtree.
    return childAnchor == testElementAnchor
        || (childAnchor != null && childAnchor.contains(testElementAnchor));
  }

  @Override
  final TestElementAnchor get(final Class<? extends TestElement> clazz) {
    TestElementAnchor result = null;
    if (childAnchor != null && clazz != null) {
      // Matches the direct child by fully qualified class name before descending into it; a null
      // class or a missing child gives null.
      result = childAnchor.name.equals(clazz.getName()) ? childAnchor : childAnchor.get(clazz);
    }
    return result;
  }

  @Override
  final void executeInner(final Configuration config) {
    // instance and clazz come from the base anchor. The cast relies on this anchor being
    // constructed only with TestCase subclasses.
    final TestCase tc = (TestCase) instance;
    final Class<? extends TestElement> tcClass = clazz.get();
    // fValid decides whether verification runs, fInvoked whether monitoring and invocation logging
    // happen, and fButCaught whether a failure was already reported, so that it is not logged and
    // recorded twice.
    boolean fValid = true;
    boolean fInvoked = false;
    boolean fButCaught = false;

    try {
      // A non-null timeout selects the timed path below. isMethodImplementedBySubclass only gates
      // monitoring and logging; focus() itself is called either way.
      TimeoutInfo timeout = getTimeout("executeInner", inTimeout, METHOD_FOCUS);
      fInvoked = isMethodImplementedBySubclass(METHOD_FOCUS);
      if (fInvoked) {
        // set up monitoring support
        context.fireMethodStarting(this, TestMonitor.Method.FOCUS);
        LogUtil.logInvoke(tc, METHOD_FOCUS);
      }
      if (timeout != null) {
        try {
          logInfo("executeInner", ClassUtil.getSimpleClassName(tcClass) + '.' + METHOD_FOCUS
              + "(): executing " + METHOD_FOCUS + "() with a timeout of " + timeout.timeout.duration()
              + ' ' + Timing.timeUnitToString(timeout.timeout.unit()));
          fButCaught = false;
          // The runnable turns any Exception, and any Error that is not a RuntimeError, into a
          // MethodFailedError carrying it as cause. It also throws one without a cause when the
          // state became FAILED_INTERNAL while focus() ran. A RuntimeError passes through
          // unchanged.
          fValid = executeWithTimeout(timeout, new Runnable() {
            @Override
            public void run() {
              try {
                final Result focusResult = tc.focus();
                assert focusResult == Result.OK : name + '.' + METHOD_FOCUS + "() did not return "
                    + Result.OK;
                TRex.captureStdOutErr(tcClass, METHOD_FOCUS);
                if (getState() == TestState.FAILED_INTERNAL) {
                  throw new MethodFailedError();
                }
              } catch (final Exception e) {
                throw new MethodFailedError(e);
              } catch (final Error e) {
                throw e instanceof RuntimeError ? e : new MethodFailedError(e);
              } finally {
                TRex.captureStdOutErr(tcClass, METHOD_FOCUS);
              }
            }
          });
          // a failed timed execution has already been handled
          fButCaught = !fValid;
        } catch (final MethodFailedError e) {
          // A MethodFailedError that reaches here is unwrapped. A VirtualMachineError or
          // ThreadDeath cause is rethrown as itself; any other cause is logged and fails the
          // focus.
          fValid = false;
          if (e.getCause() instanceof VirtualMachineError
              || e.getCause() instanceof ThreadDeath) {
            throw (Error) e.getCause();
          }
          LogUtil.logInvocationCaught(tc, METHOD_FOCUS, e.getCause());
          updateState(TestState.FAILED_TEST_FOCUS);
        }
      } else {
        // Untimed path: exceptions from focus() fall through to the outer catch blocks, and a
        // FAILED_INTERNAL state set during the call also counts as failure.
        final Result focusResult = tc.focus();
        assert focusResult == Result.OK : name + '.' + METHOD_FOCUS + "() did not return "
            + Result.OK;
        TRex.captureStdOutErr(tcClass, METHOD_FOCUS);
        fValid = getState() != TestState.FAILED_INTERNAL;
      }
      if (fValid) {
        if (fInvoked) {
          LogUtil.logInvocationResult(tc, METHOD_FOCUS, Result.OK);
        }
      } else {
        // Logs a generic error for every failure that executeWithTimeout did not already handle,
        // including a MethodFailedError caught just above.
        if (!fButCaught) {
          logError("executeInner", "execution of " + METHOD_FOCUS + "() failed");
          updateState(TestState.FAILED_TEST_FOCUS);
        }
      }
    } catch (final Exception e) { // caught test failure exec
      // Exceptions thrown outside the timed runnable, including those from the untimed focus()
      // call, are logged and fail the focus.
      TRex.captureStdOutErr(tcClass, METHOD_FOCUS);
      LogUtil.logInvocationCaught(tc, METHOD_FOCUS, e);
      updateState(TestState.FAILED_TEST_FOCUS);
      fValid = false;
    } catch (final Error e) { // uncaught test failure exec
      TRex.captureStdOutErr(tcClass, METHOD_FOCUS);
      // A TerminationError only has its cause logged; it neither changes the state nor clears
      // fValid. An InterruptedError fails the focus without being logged.
      if (e instanceof TerminationError) { // we got to terminate ourselves
        if (e.getCause() != null) {
          LogUtil.logInvocationCaught(tc, METHOD_FOCUS, e.getCause());
        }
      } else {
        if (!(e instanceof InterruptedError)) {
          LogUtil.logInvocationCaught(tc, METHOD_FOCUS, e);
        }
        updateState(TestState.FAILED_TEST_FOCUS);
        fValid = false;
      }
      // RuntimeError and fatal JVM errors are rethrown after the state update, so the finally
      // block still sends fireMethodFinished. Other errors end here with the state already
      // recorded.
      if (e instanceof RuntimeError || e instanceof VirtualMachineError
          || e instanceof ThreadDeath) {
        throw e;
      }
    } finally {
      // Paired with fireMethodStarting above, so a monitor sees the finished event even when focus
      // fails or an error is rethrown.
      if (fInvoked) {
        // clean up after the potentially intermediate monitoring support
        context.fireMethodFinished(this);
      }
    }

    // Verification mirrors the focus phase but runs only when focus succeeded, and it records
    // FAILED_VERIFICATION instead.
    boolean vValid = true;
    fInvoked = false;
    if (fValid) {
      try {
        final TimeoutInfo timeout = getTimeout("executeInner", inTimeout, METHOD_VERIFICATION);
        fInvoked = isMethodImplementedBySubclass(METHOD_VERIFICATION);
        if (fInvoked) {
          // set up monitoring support
          context.fireMethodStarting(this, TestMonitor.Method.VERIFICATION);
          LogUtil.logInvoke(tc, METHOD_VERIFICATION);
        }
        if (timeout != null) {
          try {
            logInfo("executeInner", ClassUtil.getSimpleClassName(tcClass) + ": executing "
                + METHOD_VERIFICATION + "() with a timeout of "
                + timeout.timeout.duration() + ' '
                + Timing.timeUnitToString(timeout.timeout.unit()));
            fButCaught = false;
            vValid = executeWithTimeout(timeout, new Runnable() {
              @Override
              public void run() {
                try {
                  final Result verificationResult = tc.verification();
                  assert verificationResult == Result.OK : name + '.' + METHOD_VERIFICATION
                      + "() did not return " + Result.OK;
                  TRex.captureStdOutErr(tcClass, METHOD_VERIFICATION);
                  if (getState() == TestState.FAILED_INTERNAL) {
                    throw new MethodFailedError();
                  }
                } catch (final Exception e) {
                  throw new MethodFailedError(e);
                } catch (final Error e) {
                  throw e instanceof RuntimeError ? e : new MethodFailedError(e);
                } finally {
                  TRex.captureStdOutErr(tcClass, METHOD_VERIFICATION);
                }
              }
            });
            // a failed timed execution has already been handled
            fButCaught = !vValid;
          } catch (final MethodFailedError e) {
            vValid = false;
            if (e.getCause() instanceof VirtualMachineError
                || e.getCause() instanceof ThreadDeath) {
              throw (Error) e.getCause();
            }
            LogUtil.logInvocationCaught(tc, METHOD_VERIFICATION, e.getCause());
            updateState(TestState.FAILED_VERIFICATION);
          }
        } else {
          final Result verificationResult = tc.verification();
          assert verificationResult == Result.OK : name + '.' + METHOD_VERIFICATION
              + "() did not return " + Result.OK;
          TRex.captureStdOutErr(tcClass, METHOD_VERIFICATION);
          vValid = getState() != TestState.FAILED_INTERNAL;
        }
        if (vValid) {
          if (fInvoked) {
            LogUtil.logInvocationResult(tc, METHOD_VERIFICATION, Result.OK);
          }
        } else if (!fButCaught) {
          logError("executeInner", "execution of " + METHOD_VERIFICATION + "() failed");
          updateState(TestState.FAILED_VERIFICATION);
        }
      } catch (final Exception e) {
        // Unlike the focus handlers, these do not clear vValid, because nothing reads it after
        // this block.
        TRex.captureStdOutErr(tcClass, METHOD_VERIFICATION);
        LogUtil.logInvocationCaught(tc, METHOD_VERIFICATION, e);
        updateState(TestState.FAILED_VERIFICATION);
      } catch (final Error e) {
        TRex.captureStdOutErr(tcClass, METHOD_VERIFICATION);
        if (e instanceof TerminationError) { // we got to terminate ourselves
          if (e.getCause() != null) {
            LogUtil.logInvocationCaught(tc, METHOD_VERIFICATION, e.getCause());
          }
        } else {
          if (!(e instanceof InterruptedError)) {
            LogUtil.logInvocationCaught(tc, METHOD_VERIFICATION, e);
          }
          updateState(TestState.FAILED_VERIFICATION);
        }
        if (e instanceof RuntimeError || e instanceof VirtualMachineError
            || e instanceof ThreadDeath) {
          throw e;
        }
      } finally {
        if (fInvoked) {
          // clean up after the potentially intermediate monitoring support
          context.fireMethodFinished(this);
        }
      }
    }
  }

  @Override
  final TestState executeAfter(final Configuration config) {
    // The child runs after this test case's own focus and verification, with the same
    // configuration and this anchor's context, and its resulting state is what this method
    // returns.
    return childAnchor != null ? childAnchor.execute(config, context) : getState();
  }
}
