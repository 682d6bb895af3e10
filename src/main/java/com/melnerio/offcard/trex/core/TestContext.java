package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.data.Listener;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.internal.RuntimeError;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.internal.TerminationError;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.Form;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.monitor.TestController;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;
import com.melnerio.offcard.trex.core.monitor.TestMonitorX;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

/**
 * The configuration is read out in the constructor. Notifications of the registered test
 * monitors and controllers are done here.
 */
@Final
public class TestContext {
	private final Configuration configuration;
	private TestElementAnchor rootTest;
	private TestElementAnchor currentTest;
	private TestMonitor.Method currentMethod;
	/**
	 * The monitors list holds every registered monitor. The monitorxs and controllers lists hold
	 * the subset that also implement TestMonitorX or TestController. Every add and remove updates
	 * all three together. Copy-on-write iteration works on a snapshot, so removing a failing
	 * monitor inside a loop neither breaks the loop nor skips the others.
	 */
	private CopyOnWriteArrayList<TestMonitor> monitors;
	private CopyOnWriteArrayList<TestMonitorX> monitorxs;
	private CopyOnWriteArrayList<TestController> controllers;
	/**
	 * True between fireMonitorInit and fireMonitorExit. Only while it is set do addTestMonitor and
	 * removeTestMonitor call init() and exit() themselves.
	 */
	private boolean monitorsInitialized;
	private boolean timeoutsEnabled;
	final String testRunID;

	@NotLogged
	protected TestContext(Configuration cfg) {
		if (cfg == null)
			throw new NullPointerException("cfg");
		configuration = cfg;
		rootTest = null;
		currentTest = null;
		currentMethod = TestMonitor.Method.NONE_OR_OTHER;
		monitors = new CopyOnWriteArrayList<>();
		monitorxs = new CopyOnWriteArrayList<>();
		controllers = new CopyOnWriteArrayList<>();
		monitorsInitialized = false;

		Date now = new Date();
		// Run-ID and timeout settings come from the section named after the TRex class's simple
		// name.
		ConfigSection cfgTRex = configuration.getSection(TRex.class.getSimpleName());
		String idFormat = cfgTRex.getValue("TestRunIDFormat", DEFAULT_TEST_RUN_ID_FORMAT);
		boolean replaceWhitespace = cfgTRex.getValue("TestRunIDReplaceBlanks", true);
		String whitespaceReplacementString = cfgTRex.getValue("TestRunIDReplaceChar", "_");
		SimpleDateFormat sdf;
		try {
			// An invalid pattern throws IllegalArgumentException, and the default format is used
			// instead.
			sdf = new SimpleDateFormat(idFormat);
		} catch (IllegalArgumentException e) {
			LogUtil.logWarning("parsing TestRunIDFormat caused " + e.toString() + ", using default format "
					+ DEFAULT_TEST_RUN_ID_FORMAT);
			sdf = new SimpleDateFormat(DEFAULT_TEST_RUN_ID_FORMAT);
		}
		String id = sdf.format(now);
		int varStart;
		// replace ${name} by the system property, the environment variable or the name itself
		while ((varStart = id.lastIndexOf("${")) >= 0) {
			try {
				// With no closing '}', indexOf yields -1 and substring throws. The catch then
				// restarts from the default format, whose placeholders are well-formed, and the
				// loop carries on expanding them.
				int varEnd = id.indexOf('}', varStart + 2);
				String varName = id.substring(varStart + 2, varEnd);
				// A system property takes precedence over an environment variable, and both are
				// looked up by the trimmed name. If neither exists, the trimmed name itself is
				// inserted.
				String varValue = System.getProperty(varName.trim());
				if (varValue == null)
					varValue = System.getenv(varName.trim());
				if (varValue == null)
					varValue = varName.trim();
				// Cuts out "${", the name and "}", which is the name length plus 3. For example,
				// in "a${x}b" with varStart 1 and name "x", the tail starts at 1 + 1 + 3 = 5,
				// which gives "a" + value + "b".
				id = id.substring(0, varStart) + varValue + id.substring(varStart + varName.length() + 3);
			} catch (IndexOutOfBoundsException e) {
				LogUtil.logWarning("unmatched '{' in TestRunIDFormat caused " + e.toString() + ", using default format "
						+ DEFAULT_TEST_RUN_ID_FORMAT);
				sdf = new SimpleDateFormat(DEFAULT_TEST_RUN_ID_FORMAT);
				id = sdf.format(now);
			}
		}
		if (replaceWhitespace) {
			// Only the first character of the setting is used. An empty or whitespace setting
			// falls back to '_'.
			char replacement = (whitespaceReplacementString.length() == 0) ? '_' : whitespaceReplacementString
					.charAt(0);
			if (Character.isWhitespace(replacement))
				replacement = '_';
			// This replaces space, tab, carriage return, line feed, vertical tab and form feed,
			// and no other whitespace.
			id = id.replace(' ', replacement).replace('\t', replacement).replace('\r', replacement)
					.replace('\n', replacement).replace((char) 0xB, replacement).replace('\f', replacement);
		}
		testRunID = id;

		timeoutsEnabled = cfgTRex.getValue("TimeoutEnabled", true);

		// A null target means a static field. It is reset to 0 whenever a context is built, so its
		// value does not carry over from an earlier context in the same JVM.
		Reflector.setField(SESSION_UNIQUE_PHYSICAL_INTERFACE_ID, null, 0);
	}

	final synchronized void setRootTestElement(TestElementAnchor root) {
		rootTest = root;
	}

	@SuppressWarnings("hiding")
	final void setCurrentTest(TestElementAnchor currentTest) {
		this.currentTest = currentTest;
	}

	/**
	 * Returns the most recent element whose execution was or is about to be supervised.
	 * 
	 * @return a TestElementAnchor describing the element
	 */
	@NotLogged
	public TestElementAnchor getCurrentTest() {
		return currentTest;
	}

	final Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Returns the ID of this test run, built from the configured TestRunIDFormat.
	 * 
	 * @return the testRunID of this test run
	 */
	@NotLogged
	public String getTestRunID() {
		return testRunID;
	}

	/**
	 * True if timeouts on test elements have not been globally disabled.
	 * 
	 * @return whether timeouts are enabled
	 */
	@NotLogged
	public boolean isTimeoutEnabled() {
		return timeoutsEnabled;
	}

	/**
	 * Creates a new CommandSet. The configurable parameters are taken from the section
	 * [CommandSet/<simple class name>].
	 * 
	 * @param commandSetClass
	 *            the CommandSet class or a subclass of it
	 * @param constructorParameters
	 *            the constructor is invoked accordingly
	 * @return
	 *            an instance of the (sub)class of CommandSet created
	 */
	@SuppressWarnings("unchecked")
	public <CS extends CommandSet> CS createCommandSet(
			Class<CS> commandSetClass,
			@LogFormat(format = Form.VAR_ARGS) Object... constructorParameters) {
		CommandSet commandSet = null;
		try {
			commandSet = LogWrapper.newInstance(commandSetClass, constructorParameters);
		} catch (Exception e) {
			TRexLogger.LOGGER.logp(LogEvent.ERROR, TestContext.class, "createCommandSet", "failed to create command set "
					+ commandSetClass.getName(), e);
			if (currentTest != null)
				currentTest.updateState(TestState.FAILED_INTERNAL);
			// When creation fails, the current test is marked FAILED_INTERNAL. With assertions
			// disabled, execution continues: the null instance skips configuration and null is
			// returned. A configuration failure returns the instance unconfigured.
			assert false : e;
		}
		try {
			if (commandSet instanceof Configurable) {
				// The section is named "CommandSet/" followed by the simple class name of the
				// requested class. It is applied only if the instance implements Configurable.
				ConfigSection cfg =
						configuration.getSection(CommandSet.class.getSimpleName() + '/'
								+ ClassUtil.getSimpleClassName(commandSetClass));
				((Configurable) commandSet).configure(cfg, configuration);
			}
		} catch (Exception e) {
			TRexLogger.LOGGER.logp(LogEvent.ERROR, TestContext.class, "createCommandSet",
					"failed to configure command set " + commandSetClass.getName(), e);
			if (currentTest != null)
				currentTest.updateState(TestState.FAILED_INTERNAL);
			assert false : e;
		}
		return (CS) commandSet;
	}

	/**
	 * Creates a new Session. The configurable parameters are taken from the section
	 * [Session/<simple class name>].
	 * 
	 * @param sessionClass
	 *            the Session class or a subclass of it
	 * @param constructorParameters
	 *            the constructor is invoked accordingly
	 * @return
	 *            an instance of the (sub)class of Session created
	 */
	@SuppressWarnings("unchecked")
	public <S extends Session<?, ?, ?>> S createSession(Class<S> sessionClass,
			@LogFormat(format = Form.VAR_ARGS) Object... constructorParameters) {
		Session<?, ?, ?> session = null;
		try {
			session = LogWrapper.newInstance(sessionClass, constructorParameters);
		} catch (Exception e) {
			TRexLogger.LOGGER
			.logp(LogEvent.ERROR, TestContext.class, "createSession", "failed to create session "
					+ sessionClass.getName(), e);
			if (currentTest != null)
				currentTest.updateState(TestState.FAILED_INTERNAL);
			assert false : e;
		}
		try {
			if (session instanceof Configurable) {
				// The section is named "Session/" followed by the simple class name. It is applied
				// only to Configurable instances.
				ConfigSection cfg =
						configuration.getSection(Session.class.getSimpleName() + '/'
								+ ClassUtil.getSimpleClassName(sessionClass));
				((Configurable) session).configure(cfg, configuration);
			}
		} catch (Exception e) {
			TRexLogger.LOGGER.logp(LogEvent.ERROR, TestContext.class, "createSession",
					"failed to configure session " + sessionClass.getName(), e);
			if (currentTest != null)
				currentTest.updateState(TestState.FAILED_INTERNAL);
			assert false : e;
		}
		return (S) session;
	}

	/**
	 * Creates a new Listener. The configurable parameters are taken from the section
	 * [Listener/<simple class name>].
	 * 
	 * @param listenerClass
	 *            the Listener class or a subclass of it
	 * @param constructorParameters
	 *            the constructor is invoked accordingly
	 * @return
	 *            an instance of the (sub)class of Listener created
	 */
	@SuppressWarnings("unchecked")
	public <L extends Listener<?, ?>> L createListener(Class<L> listenerClass,
			@LogFormat(format = Form.VAR_ARGS) Object... constructorParameters) {
		Listener<?, ?> listener = null;
		try {
			listener = LogWrapper.newInstance(listenerClass, constructorParameters);
		} catch (Exception e) {
			TRexLogger.LOGGER.logp(LogEvent.ERROR, TestContext.class, "createListener", "failed to create listener "
					+ listenerClass.getName(), e);
			if (currentTest != null)
				currentTest.updateState(TestState.FAILED_INTERNAL);
			assert false : e;
		}
		try {
			if (listener instanceof Configurable) {
				// The section is named "Listener/" followed by the simple class name. It is
				// applied only to Configurable instances.
				ConfigSection cfg =
						configuration.getSection(Listener.class.getSimpleName() + '/'
								+ ClassUtil.getSimpleClassName(listenerClass));
				((Configurable) listener).configure(cfg, configuration);
			}
		} catch (Exception e) {
			TRexLogger.LOGGER.logp(LogEvent.ERROR, TestContext.class, "createListener",
					"failed to configure listener " + listenerClass.getName(), e);
			if (currentTest != null)
				currentTest.updateState(TestState.FAILED_INTERNAL);
			assert false : e;
		}
		return (L) listener;
	}

	/**
	 * Adds the given TestMonitor to the internal list of monitors (if it has not already been
	 * added). If the monitors are already initialized, its init() method is invoked first.
	 * 
	 * @param monitor
	 *            the monitor to be added
	 * @return true if the monitor has been added
	 */
	public boolean addTestMonitor(@LogFormat(format = Form.SIMPLE_CLASS_NAME) TestMonitor monitor) {
		synchronized (this) {
			boolean added = false;
			if (monitor != null && !monitors.contains(monitor)) {
				try {
					// init() runs before the monitor is added, so a monitor whose init() throws is
					// never registered and false is returned. Duplicates are detected with
					// equals(), unlike the identity check in isTestMonitorPresent. A null monitor
					// yields false.
					if (monitorsInitialized)
						monitor.init(rootTest, testRunID);
					monitors.add(monitor);
					if (monitor instanceof TestMonitorX)
						monitorxs.add((TestMonitorX) monitor);
					if (monitor instanceof TestController)
						controllers.add((TestController) monitor);
					added = true;
				} catch (Throwable t) {
					if (!(t instanceof RuntimeError))
						LogUtil.logError(
								ClassUtil.getSimpleClassName(monitor.getClass())
								+ " deactivated because its init() caused "
								+ ClassUtil.getSimpleClassName(t.getClass()), t);
					if (t instanceof Error && !(t instanceof AssertionError))
						throw (Error) t;
				}
			}
			return added;
		}
	}

	/**
	 * Removes the given TestMonitor from the internal list of monitors. If the monitors are
	 * initialized, its exit() method is invoked.
	 * 
	 * @param monitor
	 *            the monitor to be removed
	 * @return true if the monitor was in the internal list before
	 */
	public boolean removeTestMonitor(@LogFormat(format = Form.SIMPLE_CLASS_NAME) TestMonitor monitor) {
		synchronized (this) {
			boolean removed = false;
			if (monitors.contains(monitor)) {
				// The monitor is removed from all lists before exit() is called, so it stays
				// removed even if exit() throws. Removing it from a list that never held it has no
				// effect.
				monitors.remove(monitor);
				monitorxs.remove(monitor);
				controllers.remove(monitor);
				if (monitorsInitialized)
					try {
						monitor.exit(rootTest);
					} catch (Throwable t) {
						if (!(t instanceof RuntimeError))
							LogUtil.logError(ClassUtil.getSimpleClassName(monitor.getClass())
									+ " deactivated because its exit() caused "
									+ ClassUtil.getSimpleClassName(t.getClass()), t);
						if (t instanceof Error && !(t instanceof AssertionError))
							throw (Error) t;
					}
				removed = true;
			}
			return removed;
		}
	}

	/**
	 * Checks whether the given TestMonitor is present in the internal list of monitors.
	 * 
	 * @param monitor
	 *            the monitor of interest
	 * @return true if the given monitor is in the internal list
	 */
	public boolean isTestMonitorPresent(@LogFormat(format = Form.SIMPLE_CLASS_NAME) TestMonitor monitor) {
		// This is an identity comparison, run without the lock on a snapshot of the list.
		for (TestMonitor mon : monitors) {
			if (mon == monitor)
				return true;
		}
		return false;
	}

	/**
	 * Returns an object of exactly the given TestMonitor class present in the internal list of
	 * monitors or null if no such TestMonitor has been added to or is still present in the
	 * internal list. If more than one object of the given class is in the internal list, the
	 * first one is returned.
	 * 
	 * @param monitorClass
	 *            the class of the monitor of interest
	 * @return a monitor object of the given class or null if no such monitor is in the internal
	 *         list
	 */
	public <T extends TestMonitor> T getTestMonitor(
			@LogFormat(format = Form.SIMPLE_CLASS_NAME) Class<T> monitorClass) {
		for (TestMonitor mon : monitors) {
			// Only the exact class matches; instances of subclasses are not returned.
			if (mon.getClass() == monitorClass)
				return monitorClass.cast(mon);
		}
		return null;
	}

	final void fireMonitorInit() {
		synchronized (this) {
			try {
				Iterator<TestMonitor> it = monitors.iterator();
				while (it.hasNext()) {
					TestMonitor mon = it.next();
					// After each callback, whether it returned or threw, the capture is reset. A
					// RuntimeError keeps the monitor registered and is not logged here. Any other
					// Throwable unregisters it. Errors other than AssertionError stop the
					// notification of the remaining monitors and propagate.
					try {
						mon.init(rootTest, testRunID);
						TRex.captureStdOutErr(null, null);
					} catch (Throwable t) {
						TRex.captureStdOutErr(null, null);
						if (!(t instanceof RuntimeError)) {
							monitors.remove(mon);
							monitorxs.remove(mon);
							controllers.remove(mon);
							LogUtil.logError(ClassUtil.getSimpleClassName(mon.getClass())
									+ " deactivated because its init() caused "
									+ ClassUtil.getSimpleClassName(t.getClass()), t);
						}
						if (t instanceof Error && !(t instanceof AssertionError))
							throw (Error) t;
					}
				}
			} finally {
				// Set even when an Error aborts the loop, so monitors added later still get their
				// own init().
				monitorsInitialized = true;
			}
		}
	}

	final void fireMonitorExit() {
		synchronized (this) {
			try {
				Iterator<TestMonitor> it = monitors.iterator();
				while (it.hasNext()) {
					TestMonitor mon = it.next();
					try {
						mon.exit(rootTest);
						TRex.captureStdOutErr(null, null);
					} catch (Throwable t) {
						TRex.captureStdOutErr(null, null);
						if (!(t instanceof RuntimeError)) {
							monitors.remove(mon);
							monitorxs.remove(mon);
							controllers.remove(mon);
							LogUtil.logError(ClassUtil.getSimpleClassName(mon.getClass())
									+ " deactivated because its exit() caused "
									+ ClassUtil.getSimpleClassName(t.getClass()), t);
						}
						if (t instanceof Error && !(t instanceof AssertionError))
							throw (Error) t;
					}
				}
			} finally {
				// Cleared even when an Error aborts the loop, so later add and remove calls no
				// longer invoke init() or exit().
				monitorsInitialized = false;
			}
		}
	}

	final void fireTestStarting(TestElementAnchor testElement) {
		synchronized (this) {
			Iterator<TestMonitor> it = monitors.iterator();
			while (it.hasNext()) {
				TestMonitor mon = it.next();
				try {
					mon.starting(testElement);
					TRex.captureStdOutErr(null, null);
				} catch (Throwable t) {
					TRex.captureStdOutErr(null, null);
					if (!(t instanceof RuntimeError)) {
						monitors.remove(mon);
						monitorxs.remove(mon);
						controllers.remove(mon);
						LogUtil.logError(ClassUtil.getSimpleClassName(mon.getClass())
								+ " deactivated because its starting() caused "
								+ ClassUtil.getSimpleClassName(t.getClass()), t);
					}
					if (t instanceof Error && !(t instanceof AssertionError))
						throw (Error) t;
				}
			}
		}
	}

	final void fireTestFinished(TestElementAnchor testElement) {
		synchronized (this) {
			Iterator<TestMonitor> it = monitors.iterator();
			while (it.hasNext()) {
				TestMonitor mon = it.next();
				try {
					mon.finished(testElement);
					TRex.captureStdOutErr(null, null);
				} catch (Throwable t) {
					TRex.captureStdOutErr(null, null);
					if (!(t instanceof RuntimeError)) {
						monitors.remove(mon);
						monitorxs.remove(mon);
						controllers.remove(mon);
						LogUtil.logError(ClassUtil.getSimpleClassName(mon.getClass())
								+ " deactivated because its finished() caused "
								+ ClassUtil.getSimpleClassName(t.getClass()), t);
					}
					if (t instanceof Error && !(t instanceof AssertionError))
						throw (Error) t;
				}
			}
		}
	}

	final void fireTestSkipped(TestElementAnchor testElement) {
		synchronized (this) {
			Iterator<TestMonitor> it = monitors.iterator();
			while (it.hasNext()) {
				TestMonitor mon = it.next();
				try {
					mon.skipped(testElement);
					TRex.captureStdOutErr(null, null);
				} catch (Throwable t) {
					TRex.captureStdOutErr(null, null);
					if (!(t instanceof RuntimeError)) {
						monitors.remove(mon);
						monitorxs.remove(mon);
						controllers.remove(mon);
						LogUtil.logError(ClassUtil.getSimpleClassName(mon.getClass())
								+ " deactivated because its skipped() caused "
								+ ClassUtil.getSimpleClassName(t.getClass()), t);
					}
					if (t instanceof Error && !(t instanceof AssertionError))
						throw (Error) t;
				}
			}
		}
	}

	final void fireTestAccepted(TestElementAnchor testElement, Annotation acceptor, boolean ok) {
		synchronized (this) {
			Iterator<TestMonitor> it = monitors.iterator();
			while (it.hasNext()) {
				TestMonitor mon = it.next();
				try {
					mon.accepted(testElement, acceptor, ok);
					TRex.captureStdOutErr(null, null);
				} catch (Throwable t) {
					TRex.captureStdOutErr(null, null);
					if (!(t instanceof RuntimeError)) {
						monitors.remove(mon);
						monitorxs.remove(mon);
						controllers.remove(mon);
						LogUtil.logError(ClassUtil.getSimpleClassName(mon.getClass())
								+ " deactivated because its accepted() caused "
								+ ClassUtil.getSimpleClassName(t.getClass()), t);
					}
					if (t instanceof Error && !(t instanceof AssertionError))
						throw (Error) t;
				}
			}
		}
	}

	final void fireMethodStarting(TestElementAnchor testElement, TestMonitor.Method method) {
		synchronized (this) {
			// Set before notifying, so stateChanged() calls made while the method runs report it.
			// fireMethodFinished resets it in its finally block.
			currentMethod = method;
			Iterator<TestMonitor> it = monitors.iterator();
			while (it.hasNext()) {
				TestMonitor mon = it.next();
				try {
					mon.startingMethod(testElement, method);
					TRex.captureStdOutErr(null, null);
				} catch (Throwable t) {
					TRex.captureStdOutErr(null, null);
					if (!(t instanceof RuntimeError)) {
						monitors.remove(mon);
						monitorxs.remove(mon);
						controllers.remove(mon);
						LogUtil.logError(ClassUtil.getSimpleClassName(mon.getClass())
								+ " deactivated because its startingMethod() caused "
								+ ClassUtil.getSimpleClassName(t.getClass()), t);
					}
					if (t instanceof Error && !(t instanceof AssertionError))
						throw (Error) t;
				}
			}
		}
	}

	final void fireMethodFinished(TestElementAnchor testElement) {
		synchronized (this) {
			try {
				Iterator<TestMonitor> it = monitors.iterator();
				while (it.hasNext()) {
					TestMonitor mon = it.next();
					try {
						mon.finishedMethod(testElement, currentMethod);
						TRex.captureStdOutErr(null, null);
					} catch (Throwable t) {
						TRex.captureStdOutErr(null, null);
						if (!(t instanceof RuntimeError)) {
							monitors.remove(mon);
							monitorxs.remove(mon);
							controllers.remove(mon);
							LogUtil.logError(ClassUtil.getSimpleClassName(mon.getClass())
									+ " deactivated because its finishedMethod() caused "
									+ ClassUtil.getSimpleClassName(t.getClass()), t);
						}
						if (t instanceof Error && !(t instanceof AssertionError))
							throw (Error) t;
					}
				}
			} finally {
				// Reset in finally so that later stateChanged() calls report NONE_OR_OTHER even if
				// a callback threw.
				currentMethod = TestMonitor.Method.NONE_OR_OTHER;
			}
		}
	}

	final void fireStateChanged(TestElementAnchor testElement) {
		synchronized (this) {
			Iterator<TestMonitor> it = monitors.iterator();
			while (it.hasNext()) {
				TestMonitor mon = it.next();
				try {
					mon.stateChanged(testElement, currentMethod);
					TRex.captureStdOutErr(null, null);
				} catch (Throwable t) {
					TRex.captureStdOutErr(null, null);
					if (!(t instanceof RuntimeError)) {
						monitors.remove(mon);
						monitorxs.remove(mon);
						controllers.remove(mon);
						LogUtil.logError(ClassUtil.getSimpleClassName(mon.getClass())
								+ " deactivated because its stateChanged() caused "
								+ ClassUtil.getSimpleClassName(t.getClass()), t);
					}
					if (t instanceof Error && !(t instanceof AssertionError))
						throw (Error) t;
				}
			}
		}
	}

	final void fireParameterValuesChanged(TestElementAnchor testElement) {
		synchronized (this) {
			// Only monitors that also implement TestMonitorX receive this event.
			Iterator<TestMonitorX> it = monitorxs.iterator();
			while (it.hasNext()) {
				TestMonitorX mon = it.next();
				try {
					mon.parameterValuesChanged(testElement);
					TRex.captureStdOutErr(null, null);
				} catch (Throwable t) {
					TRex.captureStdOutErr(null, null);
					if (!(t instanceof RuntimeError)) {
						monitors.remove(mon);
						monitorxs.remove(mon);
						controllers.remove(mon);
						LogUtil.logError(ClassUtil.getSimpleClassName(mon.getClass())
								+ " deactivated because its parameterValuesChanged() caused "
								+ ClassUtil.getSimpleClassName(t.getClass()), t);
					}
					if (t instanceof Error && !(t instanceof AssertionError))
						throw (Error) t;
				}
			}
		}
	}

	final boolean allowTestExecution(TestElementAnchor testElement) {
		boolean allowed = true;
		synchronized (this) {
			Iterator<TestController> it = controllers.iterator();
			while (it.hasNext()) {
				TestController contr = it.next();
				try {
					// The right-hand side of &= is always evaluated, so every controller is asked
					// even after one has refused. A controller that throws casts no veto. With no
					// controllers the result is true.
					allowed &= contr.allowExecution(testElement);
					TRex.captureStdOutErr(null, null);
				} catch (Throwable t) {
					TRex.captureStdOutErr(null, null);
					if (!(t instanceof RuntimeError)) {
						monitors.remove(contr);
						monitorxs.remove(contr);
						controllers.remove(contr);
						LogUtil.logError(ClassUtil.getSimpleClassName(contr.getClass())
								+ " deactivated because its allowTestExecution() caused "
								+ ClassUtil.getSimpleClassName(t.getClass()), t);
					}
					if (t instanceof Error && !(t instanceof AssertionError))
						throw (Error) t;
				}
			}
		}
		return allowed;
	}

	final boolean considerTestAcceptor(TestAcceptor<?> tA, Annotation acceptorAnnotation,
			TestElementAnchor testElement, boolean toApply) {
		boolean carryOn = true;
		synchronized (this) {
			Iterator<TestController> it = controllers.iterator();
			while (it.hasNext()) {
				TestController contr = it.next();
				try {
					// Every controller is consulted, and the results are ANDed as in
					// allowTestExecution. With no controllers the result is true.
					carryOn &= contr.considerAcceptorAnnotation(tA, acceptorAnnotation, testElement, toApply);
					TRex.captureStdOutErr(null, null);
				} catch (Throwable t) {
					TRex.captureStdOutErr(null, null);
					if (!(t instanceof RuntimeError)) {
						monitors.remove(contr);
						monitorxs.remove(contr);
						controllers.remove(contr);
						LogUtil.logError(ClassUtil.getSimpleClassName(contr.getClass())
								+ " deactivated because its considerTestAcceptor() caused "
								+ ClassUtil.getSimpleClassName(t.getClass()), t);
					}
					if (t instanceof Error && !(t instanceof AssertionError))
						throw (Error) t;
				}
			}
		}
		return carryOn;
	}

	/**
	 * Prompts the TestContext to terminate the test run. This method finishes with a
	 * TerminationError. It must therefore not be invoked inside catch() blocks that might catch
	 * (Error e).
	 * 
	 * @param origin
	 *            name sign the logging event. If null or the empty string, TestContext inspects
	 *            the call stack and uses the simple class name of the first caller that is not a
	 *            log wrapper.
	 * @param reason
	 *            human-readable string that will be logged at level WARN
	 * @param cause
	 *            the exception that triggered the termination request, if any
	 */
	@NotLogged
	public void terminateTestRun(String origin, String reason, Throwable cause) {
		// This is only logged; termination still proceeds.
		if (SwingUtilities.isEventDispatchThread())
			LogUtil.logError("TestContext.terminateTestRun() may not be invoked from the AWT event dispatching thread");
		if (origin == null || origin.trim().length() == 0) {
			// The exception is created only to capture the call stack. Index 0 is this method, so
			// the search starts at its caller. It skips log wrapper classes, whose simple names
			// start with WRAPPER_PREFIX.
			NullPointerException e = new NullPointerException();
			int i = 1;
			origin = null;
			while (origin == null) {
				String cl = e.getStackTrace()[i++].getClassName();
				cl = cl.substring(cl.lastIndexOf('.') + 1);
				if (cl.startsWith(WRAPPER_PREFIX))
					origin = null;
				else
					origin = cl.replace('$', '.');
			}
		}
		StringBuilder msg = new StringBuilder(origin.trim()).append(": terminating test run");
		// For example, origin "X", no reason and an IOException cause give "X: terminating test
		// run because of IOException". With reason "r" the same call gives "X: terminating test
		// run because of r (caused by IOException)".
		if (reason == null || reason.trim().length() <= 0) {
			if (cause != null)
				msg.append(" because of ").append(ClassUtil.getSimpleClassName(cause.getClass()));
		} else {
			msg.append(" because of ").append(reason.trim());
			if (cause != null)
				msg.append(" (caused by ").append(ClassUtil.getSimpleClassName(cause.getClass())).append(')');
		}
		LogUtil.logWarning(msg.toString());
		// This method never returns normally.
		throw new TerminationError(msg.toString(), cause);
	}

	/**
	 * Static fields are initialized when the class is loaded, before any constructor runs, so
	 * defining them after the constructor is fine.
	 */
	private static final Field SESSION_UNIQUE_PHYSICAL_INTERFACE_ID = Reflector.getAccessibleField(Session.class,
	"uniquePhysicalInterfaceID");

	private static final String DEFAULT_TEST_RUN_ID_FORMAT = "'TRex'_yyyy-MM-dd_HH:mm:ss_'${user.name}_${COMPUTERNAME}'";

	/**
	 * Read reflectively from LogWrapper's static field, so it matches the prefix the wrappers
	 * actually use.
	 */
	private static final String WRAPPER_PREFIX = (String) Reflector.getField(Reflector.getAccessibleField(
			LogWrapper.class, "WRAPPER_PREFIX"), null);
}
