package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.documentation.Author;
import com.melnerio.offcard.trex.core.documentation.Authors;
import com.melnerio.offcard.trex.core.documentation.CoveredRequirements;
import com.melnerio.offcard.trex.core.documentation.Description;
import com.melnerio.offcard.trex.core.documentation.References;
import com.melnerio.offcard.trex.core.documentation.TestID;
import com.melnerio.offcard.trex.core.documentation.TestShortID;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.InterruptedError;
import com.melnerio.offcard.trex.core.internal.MethodFailedError;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.internal.RuntimeError;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.internal.TerminationError;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogParam;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;
import com.melnerio.offcard.xtrex.util.StringUtil;
import com.melnerio.offcard.xtrex.util.tupel.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.Target;
import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Execution Context of a {@link TestElement}.
 * Used internally by the TestElement and the TestRun to load, parameterize, execute and cleanup test element instances.
 */
public abstract class TestElementAnchor implements Iterable<TestElementAnchor> {

    // --- TestElement execution methods ---------------------------------------------------------
    
    private static final String METHOD_EXECUTE = "execute";

    /**
     * These name strings label log records and captured output; configure, init, preprocessing and
     * postprocessing are also looked up reflectively through getTimeout and
     * isMethodImplementedBySubclass, so they must match the real method names of the test element
     * classes or those lookups throw NoSuchMethodException.
     */
    private static final String METHOD_CONFIGURE = "configure";

    private static final String METHOD_CREATE_FILTER_CONTEXT = "createFilterContext";

    private static final String METHOD_ACCEPT_PARAMETER_VALUES = "acceptParameterValues";

    private static final String METHOD_CUSTOMIZE_NAME_AND_ID = "customizeNameAndID";

    private static final String METHOD_INIT = "init";

    private static final String METHOD_PREPROCESSING = "preprocessing";

    private static final String METHOD_POSTPROCESSING = "postprocessing";

    private static final String METHOD_EXECUTE_WITH_TIMEOUT = "executeWithTimeout";

    private static final String METHOD_EXECUTE_TEST_ELEMENT = "executeTestElement";

    /**
     * Package-visible unlike its neighbours, so other classes of this package can use the same
     * label.
     */
    static final String METHOD_EXECUTE_INNER = "executeInner";

    private static final String METHOD_CREATE_TEST_ELEMENT = "createTestElement";

    private static final String METHOD_IS_ACCEPTED = "isAccepted";

    // --- common -------------------------------------------------------------------------------

    /** empty executed parameter variants constant */
    private static final Pair<String, TestState>[] NO_EXECUTED_PARAMETER_VARIANTS = new Pair[0];
    
    /**
     * Type of the most recently processed @Parameter field.
     */
    Class<?> theParaType = null;

    /** the singleton {@link TestAcceptor} instances */
    private static Map<Class<? extends TestAcceptor<?>>, TestAcceptor<?>> testAcceptors = Collections.synchronizedMap(new HashMap<Class<? extends TestAcceptor<?>>, TestAcceptor<?>>());

    /** annotations to ignore */
    private static final Set<Class<? extends Annotation>> ignoreAnnotations;
    static {
        // Filled once when the class is initialised; isAccepted() silently skips these annotation
        // types, while any other annotation that is not marked @Acceptor is reported at debug
        // level as unknown.
        Set<Class<? extends Annotation>> set = new HashSet<Class<? extends Annotation>>();
        // standard Java annotations are skipped
        set.add(Deprecated.class);
        set.add(Documented.class);
        set.add(Inherited.class);
        set.add(Retention.class);
        set.add(Target.class);
        // @After, @Before, @Depends, @Immutable, @Parameter, @Reusable, and @Timeout are skipped
        set.add(After.class);
        set.add(Before.class);
        set.add(Depends.class);
        set.add(Immutable.class);
        set.add(Parameter.class);
        set.add(Reusable.class);
        set.add(Timeout.class);
        // @Author, @Authors, @CoveredRequirements, @Description, @References, @TestID, and @TestShortID are skipped
        set.add(Author.class);
        set.add(Authors.class);
        set.add(CoveredRequirements.class);
        set.add(Description.class);
        set.add(References.class);
        set.add(TestID.class);
        set.add(TestShortID.class);
        // @Final, @LogFormat, @LogParam, and @NotLogged are skipped
        set.add(Final.class);
        set.add(LogFormat.class);
        set.add(LogParam.class);
        set.add(NotLogged.class);
        // Wrapped as unmodifiable so the shared static set cannot be changed after initialisation.
        ignoreAnnotations = Collections.unmodifiableSet(set);
    }
    
    /** threads that have executed test elements */
    private static final HashSet<Thread> executionThreads = new HashSet<Thread>();

    /** indicates, wether the parameter array should be restricted at a given amount of characters.
     * The default value is <code>false</code>
     */
    public static boolean restrictParamLength = false;

    /** indicates, how much character of the parameter should be shown. restrictParamLength must be set to true.
     * The default value is <code>32</code>
     */
    public static int paramLength = 32;

    // --- instance -----------------------------------------------------------------------------

    /** anchor name */
    String name;

    /** anchor ID */
    private String id;

    /** anchor ShortID */
    private String shortID;

    /** anchor class */
    SoftReference<Class<? extends TestElement>> clazz;

    /** anchor instance */
    TestElement instance;

    /** anchor origin */
    private ConfigSection origin;

    /** anchor parent */
    private TestElementAnchor parent;
    
    /** anchor state */
    private TestState testState;
    
    /** anchor context, reset before execution */
    TestContext context;
    
    /** true, if currently executing under a Timeout */
    volatile boolean inTimeout;

    /** parameters, initialized on-demand (if parameterized) */
    TestParameter[] parameters;

    /** executed parameter variants (detailed information about what parameter values for what test states) */
    ArrayList<Pair<String, TestState>> executedParameterVariants;

    /** types of parameters */
    static final Map<Class<?>, Type> TYPES = new HashMap<Class<?>, Type>();

    // --- initialization -----------------------------------------------------------------------

    /**
     * Create a new test element anchor.
     * @param name
     * @param clazz
     *            optional class object, can be <code>null</code>
     */
    TestElementAnchor(String name, Class<? extends TestElement> clazz, ConfigSection origin) {
        // The name is required: equals(), hashCode(), toString() and the derived IDs all read it,
        // and getElementClass() reloads the class by it.
        if (name == null) {
            throw new NullPointerException();
        }
        // Checked only when assertions are enabled; the name must be the class's binary name
        // (nested classes keep '$'), since getElementClass() and createTestElement() find classes
        // and enclosing anchors by this string.
        assert (clazz == null) || name.equals(clazz.getName()) : "test element name ("+
                                     name+
                                     ") does not match test element class name ("+
                                     clazz.getName()+
                                     ')';
        this.name = name;
        this.shortID = null;
        this.id = null;
        // Softly held so the class can be released under memory pressure; a null class is wrapped
        // as well, and getElementClass() reloads by name whenever the reference yields null.
        this.clazz = new SoftReference<Class<? extends TestElement>>(clazz);
        this.instance = null;
        this.origin = origin;
        // Runs through setParent's cycle check, which passes trivially for null.
        setParent(null);
        this.testState = TestState.NOT_EXECUTED;
        this.context = null;
        this.inTimeout = false;
        this.parameters = null;
        this.executedParameterVariants = null;
        if (clazz != null) {
            // A @TestID or @TestShortID whose value is blank after trimming counts as absent,
            // leaving the field null.
            if (clazz.isAnnotationPresent(TestID.class)) {
                this.id = clazz.getAnnotation(TestID.class).value();
                if ((this.id != null) && (this.id.trim().length() == 0)) {
                    this.id = null;
                }
            }
            if (clazz.isAnnotationPresent(TestShortID.class)) {
                this.shortID = clazz.getAnnotation(TestShortID.class).value();
                if ((this.shortID != null) && (this.shortID.trim().length() == 0)) {
                    this.shortID = null;
                }
            }
        }
        // Without an explicit short ID, the ID or else the dotted name is cut after the last '.',
        // '/' or ' '. Example: name "pkg.Outer$Inner" becomes "pkg.Outer.Inner" and then "Inner";
        // ID "REQ/12 A" becomes "A"; a string with none of the three gives index -1+1 = 0 and
        // stays whole.
        if (this.shortID == null) {
            this.shortID = ((this.id != null) ? this.id : this.name.replace('$', '.'));
            this.shortID = this.shortID.substring(Math.max(Math.max(this.shortID.lastIndexOf('.'),
                                                                    this.shortID.lastIndexOf('/')),
                                                           this.shortID.lastIndexOf(' '))+1);
        }
    }

    // --- (hierarchical) test element properties -----------------------------------------------
    
    /**
     * Returns the name of the element (includes the superior elements, if parameterized).
     * @return The name of the element.
     */
    public final String getElementName() {
        // The name is built in one of two ways; both start from the dotted class name and append
        // '|'-separated parameter strings of this node and its parameterized ancestors.
        StringBuilder result = new StringBuilder(getPlainElementName());
        // While an instance runs and variants were recorded, the newest record already holds the
        // full parameter suffix computed in execute(), so it is appended as is.
        if ((this.executedParameterVariants != null) && (this.instance != null)) {
            result.append(this.executedParameterVariants.get(this.executedParameterVariants.size() - 1).element1);
        } else {
            try {
                // Otherwise the chain is pushed from this node up to the root and popped root
                // first, so ancestor parameters precede this node's. Example: a running
                // parameterized parent with x=1 and an idle child class pkg.T with parameter y
                // give "pkg.T|@x=1|@y", because TestParameter.toString() omits the value when its
                // anchor has no instance.
                ArrayDeque<TestElementAnchor> hierarchy = new ArrayDeque<TestElementAnchor>();
                TestElementAnchor h = this;
                hierarchy.push(h);
                while ((h = h.parent) != null) {
                    hierarchy.push(h);
                }
                String s;
                while (!hierarchy.isEmpty()) {
                    h = hierarchy.pop();
                    if (h.isParameterized()) {
                        for (TestParameter p : h.parameters) {
                            s = p.toString();
                            // Empty strings are skipped so no dangling '|' appears; a parameter
                            // shows as empty when a filter gave it an empty representation.
                            if (s.length() > 0) {
                                result.append('|').append(s);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure, such as isParameterized() being unable to reload a class, degrades
                // to the plain name instead of propagating.
                return this.getPlainElementName();
            }
        }
        return result.toString();
    }
    
    /**
     * returns the plain element name (never includes the inferior and superior elements, even if the test element is parameterized)
     * @return the plain element name
     */
    public final String getPlainElementName() {
        return this.name.replace('$', '.');
    }

    /**
     * Checks if this element is a test case or not.
     * @return <code>true</code> if the element is a test case,
     *         <code>false</code> if the element is not a test case.
     */
    public final boolean isTestCase() {
        return (this instanceof TestCaseAnchor);
    }

    /**
     * Checks if the test element can have children or not.
     * @return <code>true</code> if the element is a test container,
     *         <code>false</code> if the element is not a test container.
     */
    public final boolean isTestContainer() {
        return (this instanceof TestContainerAnchor);
    }

    /**
     * Checks if the test element is a test preparation or not.
     * @return <code>true</code> if the element is a test preparation,
     *         <code>false</code> if the element is not a test preparation.
     */
    public final boolean isTestPreparation() {
        // A preparation is any container anchor that is not a scenario anchor; the concrete anchor
        // subclass decides, not the test element class.
        return ((this instanceof TestContainerAnchor) && !(this instanceof TestScenarioAnchor));
    }

    /**
     * Checks if the test element is a test scenario or not.
     * @return <code>true</code> if the element is a test scenario,
     *         <code>false</code> if the element is not a test scenario.
     */
    public final boolean isTestScenario() {
        return (this instanceof TestScenarioAnchor);
    }
    
    /**
     * Returns the test element instance.
     * @return The test element instance.
     * @throws IllegalStateException
     *             If the test element is not currently executing.
     * @see #isExecuting()
     */
    public final TestElement getInstance() {
        // The instance exists only while execute() runs a variant; it is cleared after each
        // variant and again at the end of execute().
        if (this.instance == null) {
            throw new IllegalStateException("test element "+this.name.replace('$', '.')+" "+"not available because it is not currently executing");
        }
        return this.instance;
    }
    
    /**
     * Returns the test element's origin.
     * @return The test element's origin.
     * @see #isSynthetic()
     */
    public final ConfigSection getOrigin() {
        return this.origin;
    }

    /**
     * Checks if the test element does not exist in the configuration, but was constructed dynamically by the execution runtime.
     * @return <code>true</code> if the test element's origin is <code>null</code>,
     *         <code>false</code> if the test element has an origin in the configuration.
     * @see #getOrigin()
     */
    public final boolean isSynthetic() {
        return (this.origin == null);
    }

    /**
     * Returns the test element class, (re-) loading it if necessary.
     * @return The test element class.
     * @throws ClassNotFoundException If the test element class cannot be (re-) loaded.
     */
    final Class<? extends TestElement> getElementClass() throws ClassNotFoundException {
        // Returns the cached class while the soft reference holds it; otherwise reloads it by name
        // and re-derives id and shortID with the same rules as the constructor, reading the
        // annotations from the reloaded class.
        Class<? extends TestElement> cls = this.clazz.get();
        if (cls == null) {
            try {
                // asSubclass throws ClassCastException for a loaded class that is not a
                // TestElement; that runtime exception is not converted and reaches the caller.
                cls = ClassUtil.getClass(this.name).asSubclass(TestElement.class);
            } catch (ClassNotFoundException ex) {
                // Only scenario anchors get the second chance below; every other kind reports the
                // plain name as missing.
                if (!isTestScenario()) {
                    throw new ClassNotFoundException(this.name);
                }
                // test scenarios may be created by the current test run
                try {
                    // Any Throwable from the test run's createScenario is kept as the cause of the
                    // ClassNotFoundException.
                    cls = TRex.getCurrentTestRun().createScenario(this.name);
                } catch (Throwable err) {
                    throw new ClassNotFoundException(this.name, err);
                }
            }
            this.clazz = new SoftReference<Class<? extends TestElement>>(cls);
            // Both IDs are cleared first, so annotations absent from the reloaded class leave no
            // stale values behind.
            this.shortID = null;
            this.id = null;
            if (cls.isAnnotationPresent(TestID.class)) {
                this.id = cls.getAnnotation(TestID.class).value();
                if ((this.id != null) && (this.id.trim().length() == 0)) {
                    this.id = null;
                }
            }
            if (cls.isAnnotationPresent(TestShortID.class)) {
                this.shortID = cls.getAnnotation(TestShortID.class).value();
                if ((this.shortID != null) && (this.shortID.trim().length() == 0)) {
                    this.shortID = null;
                }
            }
            if (this.shortID == null) {
                this.shortID = ((this.id != null) ? this.id : this.name.replace('$', '.'));
                this.shortID = this.shortID.substring(Math.max(Math.max(this.shortID.lastIndexOf('.'),
                                                                        this.shortID.lastIndexOf('/')),
                                                               this.shortID.lastIndexOf(' '))+1);
            }
        }
        return cls;
    }

    /**
     * Returns the test element class' annotation of the given type.
     * @param annotationClass
     * @return The annotation or <code>null</code> if there is none.
     */
    public final <A extends Annotation> A getElementAnnotation(Class<A> annotationClass) {
        // This and the three accessors below turn a failed (re)load into an IllegalStateException,
        // so callers need no checked exception handling; updateState calls these while propagating
        // states to children.
        try {
            return getElementClass().getAnnotation(annotationClass);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("failed to (re-) load test element "+this.name.replace('$', '.'), ex);
        }
    }

    /**
     * Checks whether the test element class has an annotation of the given type.
     * @param annotationClass
     * @return <code>true</code> if the annotation is present.
     */
    public final boolean isElementAnnotationPresent(Class<? extends Annotation> annotationClass) {
        try {
            return getElementClass().isAnnotationPresent(annotationClass);
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("failed to (re-) load test element "+this.name.replace('$', '.'), ex);
        }
    }

    /**
     * Returns all annotations of the test element class.
     * @return The annotations.
     */
    public final Annotation[] getElementAnnotations() {
        try {
            // getAnnotations() includes class annotations inherited through @Inherited from
            // superclasses, whereas getDeclaredElementAnnotations() returns only those written on
            // the class itself; isAccepted() scans this wider set.
            return getElementClass().getAnnotations();
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("failed to (re-) load test element "+this.name.replace('$', '.'), ex);
        }
    }

    /**
     * Returns the annotations declared directly on the test element class.
     * @return The declared annotations.
     */
    public final Annotation[] getDeclaredElementAnnotations() {
        try {
            return getElementClass().getDeclaredAnnotations();
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException("failed to (re-) load test element "+this.name.replace('$', '.'), ex);
        }
    }

    /**
     * Returns the ID of the element (includes the superior elements, if parameterized).
     * @return The ID of the element.
     */
    public final String getElementID() {
        // Same construction as getElementName(), but the prefix is the @TestID value when one is
        // set, so a parameterized element with ID "T-1" yields e.g. "T-1|@x=1".
        StringBuilder result = new StringBuilder(getPlainElementID());
        if ((this.executedParameterVariants != null) && (this.instance != null)) {
            result.append(this.executedParameterVariants.get(this.executedParameterVariants.size() - 1).element1);
        } else {
            try {
                ArrayDeque<TestElementAnchor> hierarchy = new ArrayDeque<TestElementAnchor>();
                TestElementAnchor h = this;
                hierarchy.push(h);
                while ((h = h.parent) != null) {
                    hierarchy.push(h);
                }
                String s;
                while (!hierarchy.isEmpty()) {
                    h = hierarchy.pop();
                    if (h.isParameterized()) {
                        for (TestParameter p : h.parameters) {
                            s = p.toString();
                            if (s.length() > 0) {
                                result.append('|').append(s);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                return this.getPlainElementID();
            }
        }
        return result.toString();
    }

    /**
     * Returns the plain element ID, or the plain element name if there is no ID.
     * @return The plain element ID.
     */
    public final String getPlainElementID() {
        // Falls back to the dotted class name, so the result is never null.
        return (this.id != null) ? this.id : getPlainElementName();
    }

    /**
     * Checks whether the test element declares an ID.
     * @return <code>true</code> if there is an ID.
     */
    public final boolean hasElementID() {
        return (this.id != null);
    }

    /**
     * Returns the short ID of the element.
     * @return The short ID.
     */
    public final String getElementShortID() {
        return this.shortID;
    }

    /**
     * Checks whether the test acceptors accept the test element using the current test run's configuration.
     * @return <code>true</code> if the test element is accepted.
     */
    public final boolean isAccepted() {
        // Queries with events off, so no context is needed; acceptor failures still request
        // FAILED_ACCEPTOR through updateState, so this query can change the anchor's state.
        return isAccepted(TRex.getCurrentTestRun().getConfiguration(), false);
    }

    // --- test element hierarchy ---------------------------------------------------------------

    /**
     * Returns the anchor's parent or <code>null</code> for the root anchor.
     * @return The anchor's parent or <code>null</code> for the root anchor.
     */
    public final TestElementAnchor getParent() {
        return this.parent;
    }
    
    /**
     * Set the anchor's parent (<code>null</code> for the root anchor).
     * @param parent
     * @throws IllegalStateException
     *             if the anchor tries to set itself as its own parent or if it tries to set one of its decendant as its parent
     */
    final void setParent(TestElementAnchor parent) {
        // check whether the parent is this instance or whether it is contained within this instance
        if ((parent != null) && (this.equals(parent) || this.contains(parent))) {
            // Equality is by name, so the check also refuses an anchor of the same class;
            // contains() of the concrete subclass decides whether this anchor holds the candidate.
            throw new IllegalStateException();
        }
        this.parent = parent;
    }

    // --- test element state -------------------------------------------------------------------

    /**
     * Get the current state.
     * @return The current state.
     */
    public final TestState getState() {
        return this.testState;
    }
    
    /**
     * Query wether test execution is running or not.
     * @return <code>true</code> if test execution is running,
     *         <code>false</code> if test execution is not running.
     */
    public final boolean isExecuting() {
        return (this.instance != null);
    }
    
    /**
     * Update the current state, log it and fire it.
     * @param newState
     * @return The given state.
     */
    final TestState updateState(TestState newState) {
        newState.getClass(); // throw a nullpointer exception if newState is null, but don't use assert which would only do this in case assertions are enabled
        // determine the state the state machine transitions to
        TestState oldState = this.testState;
        // The state machine in TestState decides the resulting state; it may keep the old one, in
        // which case nothing is logged, fired or propagated.
        TestState newToState = oldState.transitionTo(newState);
        if (newToState != oldState) {
            // update state and log it
            this.testState = newToState;
            // Logs the resulting state, not the requested one.
            TRexLogger.LOGGER.stateChange(this, newToState.toString()+' '+this.name.replace('$', '.'), newToState, oldState);
            // Mirrors the change into the newest variant record only while that record still shows
            // the previous anchor state; execute() adds each record with the anchor's state at
            // that moment, so the record then follows the run it belongs to.
            if (this.executedParameterVariants != null) {
                // also update last parameter variant, if state still matches
                int i = this.executedParameterVariants.size() - 1;
                if (this.executedParameterVariants.get(i).element2 == oldState) {
                    this.executedParameterVariants.set(i, this.executedParameterVariants.get(i).replace2(newToState));
                }
            }
            // notify TestContext
            if (this.context != null) {
                // context is only set during execute() or lent during propagation, so state
                // changes outside those windows fire no events.
                this.context.fireStateChanged(this);
            }
            /*
             * alter children states if the new state is NOT_EXECUTED_SKIPPED, NOT_EXECUTED_NOT_ALLOWED,
             * NOT_EXECUTED_NOT_ACCEPTED, or NOT_EXECUTED_NO_PARAMETER_VALUES
             */
            if ((newToState == TestState.NOT_EXECUTED_SKIPPED) || (newToState == TestState.NOT_EXECUTED_NOT_ALLOWED)) {
                // Skipped and not-allowed cascade unchanged to each direct child, and the
                // recursive child.updateState reaches the whole subtree; one skipped event is
                // fired for this node after the loop.
                TestState childrenState = newToState;
                for (TestElementAnchor child : this) {
                    // informational message for child?
                    try {
                        // Only tells the log that the child depends on another element; the
                        // ClassNotFoundException handler covers the class lookups made for the
                        // message.
                        if (child.isElementAnnotationPresent(Depends.class)) {
                            logDebug(METHOD_EXECUTE, '@'+Depends.class.getSimpleName()+": "+ClassUtil.getSimpleClassName(child.getElementClass())+" depends on "+ClassUtil.getSimpleClassName(child.getElementAnnotation(Depends.class).value()));
                        }
                    } catch (ClassNotFoundException ex) {
                        // ignore
                    }
                    // branch down in test tree recursively
                    child.context = this.context;
                    // Each child borrows this node's context for the duration of its own update so
                    // its events fire, and is set back to null afterwards.
                    child.updateState(childrenState);
                    child.context = null;
                }
                // fire skipped event
                if (this.context != null) {
                    this.context.fireTestSkipped(this);
                }
            } else if (newToState == TestState.NOT_EXECUTED_NO_PARAMETER_VALUES) {
                // Missing parameter values do not cascade as such: children become
                // NOT_EXECUTED_SKIPPED, and no skipped event is fired for this node.
                TestState childrenState = TestState.NOT_EXECUTED_SKIPPED;
                for (TestElementAnchor child : this) {
                    // informational message for child?
                    try {
                        if (child.isElementAnnotationPresent(Depends.class)) {
                            logDebug(METHOD_EXECUTE, '@'+Depends.class.getSimpleName()+": "+ClassUtil.getSimpleClassName(child.getElementClass())+" depends on "+ClassUtil.getSimpleClassName(child.getElementAnnotation(Depends.class).value()));
                        }
                    } catch (ClassNotFoundException ex) {
                        // ignore
                    }
                    // branch down in test tree recursively
                    child.context = this.context;
                    child.updateState(childrenState);
                    child.context = null;
                }
            } else if (newToState == TestState.NOT_EXECUTED_NOT_ACCEPTED) {
                // Not-accepted cascades unchanged, but unlike the skipped branch the skipped event
                // is fired once per direct child rather than for this node.
                TestState childrenState = newToState;
                for (TestElementAnchor child : this) {
                    // informational message for child?
                    try {
                        if (child.isElementAnnotationPresent(Depends.class)) {
                            logDebug(METHOD_EXECUTE, '@'+Depends.class.getSimpleName()+": "+ClassUtil.getSimpleClassName(child.getElementClass())+" depends on "+ClassUtil.getSimpleClassName(child.getElementAnnotation(Depends.class).value()));
                        }
                    } catch (ClassNotFoundException ex) {
                        // ignore
                    }
                    // branch down in test tree recursively
                    child.context = this.context;
                    child.updateState(childrenState);
                    child.context = null;
                    // fire skipped event
                    if (this.context != null) {
                        this.context.fireTestSkipped(child);
                    }
                }
            }
        }
        // Returns the requested state even when the state machine chose another one, so callers
        // storing it keep the request: if transitionTo keeps an earlier state X when PASSED_OK is
        // requested, the anchor stays X while PASSED_OK is returned.
        return newState;
    }

    // --- test element execution ---------------------------------------------------------------

    /**
     * Execute the test inside this test container.
     * @param cfg
     * @param ctx
     * @return The appropriate final {@link TestState} value
     */
    final TestState execute(Configuration cfg, TestContext ctx) {
        TestState testStateFinal = this.testState; // state cumulated over all runs, merged into the anchor state at the end
        TestState testStateIntermediate = TestState.NOT_EXECUTED; // result state returned to the caller
        Class<? extends TestElement> cls = null;
        boolean ok = true; // false denotes a failed pre-condition (config, init, preprocessing)
        boolean loop = true; // true denotes that there are further parameter variants to execute
        boolean childrenFailed = false; // true denotes that children failed

        // parameter filter context
        int filterContextCreated;
        Object filterContext;

        // executing thread
        addExecutionThread();

        // The filter context is created at most once per execute() call, on the first variant
        // whose instance implements ParameterFilter, and the same object is passed to every later
        // instance; the int acts as a 0/1 flag.
        filterContextCreated = 0;
        filterContext = null;
        // Registers this anchor with the logger with a null second argument; the same call recurs
        // after parent callbacks and parameter setting to point logging back at this anchor.
        TRexLogger.LOGGER.setTestElement(this, null);

        // The anchor restarts from NOT_EXECUTED; the state it had before is kept in testStateFinal
        // and merged back after all variants.
        this.testState = TestState.NOT_EXECUTED;
        // The context stays set until the end of the method, so every updateState in between fires
        // events; execute() needs a non-null context, since setCurrentTest is invoked on it
        // directly.
        this.context = ctx;
        this.context.setCurrentTest(this);

        if (this.context.allowTestExecution(this)) {
            this.context.fireTestStarting(this);

            // inherit timeout status from parent
            if (this.parent != null) {
                // Inheriting the flag makes a @Timeout on this element or its methods be ignored
                // with a warning while an ancestor already runs under a timeout.
                this.inTimeout = this.parent.inTimeout;
            }

            // class
            try {
                // (re-) load the test element class
                cls = getElementClass();
            } catch (ClassNotFoundException ex) {
                // logError first marks FAILED_INTERNAL, then FAILED_NOT_FOUND is requested;
                // ok=false skips parameterization, acceptors and the variant loop.
                logError(METHOD_EXECUTE, "test element class "+this.name+" not found", ex);
                testStateIntermediate = updateState(TestState.FAILED_NOT_FOUND);
                ok = false;
            }

            // inform user
            if ((cls != null) && cls.isAnnotationPresent(Depends.class)) {
                logDebug(METHOD_EXECUTE, '@'+Depends.class.getSimpleName()+": "+ClassUtil.getSimpleClassName(cls)+" depends on "+ClassUtil.getSimpleClassName(cls.getAnnotation(Depends.class).value()));
            }
            
            // parameterization
            try {
                // First pass: init() builds each parameter's value source. justOneOK turns true at
                // the first parameter with values and stays true, so loop ends up false exactly
                // when the first parameter has none. Example: [a empty, b with values] gives
                // loop=false and justOneOK=true, so an IllegalStateException naming b is thrown;
                // all empty gives NO_PARAMETER_VALUES while ok stays true, and the variant loop is
                // skipped.
                boolean justOneOK = false;
                TestParameter justOne = null;
                TestParameter aFailed = null;
                if (ok && isParameterized()) { // a class not found has no parameters
                    for (TestParameter p : this.parameters) {
                        // initialize a new parameter enumeration (init() is called for every parameter)
                        justOneOK |= p.init();
                        loop &= justOneOK;
                        if (justOneOK && (justOne == null)) {
                            justOne = p;
                        } else if (!justOneOK && (aFailed == null)) {
                            aFailed = p;
                        }
                    }
                    if (!loop) {
                        if (justOneOK) {
                            throw aFailed.illegalState("no more parameter values available while field "+justOne.getName()+" still has parameter values available");
                        }
                        testStateIntermediate = updateState(TestState.NOT_EXECUTED_NO_PARAMETER_VALUES);
                    }
                }          
            } catch (Exception ex) {
                // Catches failures of isParameterized() (class reload, invalid @Parameter
                // declarations from the TestParameter constructor) and of init(), such as a null
                // source field or a source that cannot be restarted.
                logError(METHOD_EXECUTE, ex.getMessage(), ex);
                testStateIntermediate = updateState(TestState.FAILED_PARAMETERIZATION);
                ok = false;
            }
            
            // TestAcceptors
            if (ok && !isAccepted(cfg, true)) {
                // Acceptors are asked with events on; a rejection ends the element before any
                // instance is created.
                testStateIntermediate = updateState(TestState.NOT_EXECUTED_NOT_ACCEPTED);
                ok = false;
            }
            
            // Each pass handles one parameter variant with a fresh instance; a non-parameterized
            // element passes once, a parameterized one until its values run out or a step fails,
            // because loop is set from ok after parameter setting.
            while (ok && loop) {
                // execute all parameter variants in one loop
                int parameterization;
                
                // instantiate
                TestElement inst = createTestElement(cls);
                // The instance is published before the null check; createTestElement already
                // logged the reason, which marked FAILED_INTERNAL, and FAILED_CREATE is requested
                // on top.
                this.instance = inst;
                if (inst == null) {
                    testStateIntermediate = updateState(TestState.FAILED_CREATE);
                    ok = false;
                }
                TRex.captureStdOutErr(cls, "<init>");
                if (ok) {
                    // Links the instance back to this anchor before any of its methods run.
                    inst.setAnchor(this);
                }
    
                // loop for parameters
                if (ok && isParameterized()) {
                    try {
                        // parameterization is 0 when the current combination is to be used and 1
                        // when the filter rejected it; for elements that are no ParameterFilter it
                        // stays 0, so the do-while runs once.
                        parameterization = 0;
                        do {
                            boolean justOneOK = false;
                            TestParameter justOne = null;
                            TestParameter aFailed = null;
                            
                            // set next parameter value
                            for (TestParameter p : this.parameters) {
                                // Every parameter advances once per pass and writes its value into
                                // the new instance. ok ends false exactly when the first parameter
                                // has no next value; if a later one still advanced in that pass,
                                // the mismatch is reported as IllegalStateException.
                                justOneOK |= p.setNextParameterValue();
                                ok &= justOneOK;
                                if (justOneOK && (justOne == null)) {
                                    justOne = p;
                                } else if (!justOneOK && (aFailed == null)) {
                                    aFailed = p;
                                }
                            }
                            if (justOneOK && !ok) {
                                throw aFailed.illegalState("no more parameter values available while field "+justOne.getName()+" still has parameter values available");
                            }
            
                            // instance filter via interface
                            if (inst instanceof ParameterFilter) {
                                // create filter context, if not created
                                if (filterContextCreated == 0) {
                                    // Created lazily on the first variant and kept for all later
                                    // instances, so the context object outlives the instance that
                                    // created it.
                                    try {
                                        filterContext = ((ParameterFilter) inst).createFilterContext();
                                        filterContextCreated = 1;
                                        // check for inner class violation
                                        if ((filterContext != null) && (!Modifier.isStatic(filterContext.getClass().getModifiers()))) {
                                            try {
                                                // For a non-static inner class the reflective field
                                                // holding its enclosing instance is examined; if it
                                                // is a final, non-static reference pointing to the
                                                // instance that created the context, the context is
                                                // rejected, since it would stay tied to an instance
                                                // that the next variant replaces. A class without
                                                // that field passes.
                                                Field f = filterContext.getClass().getDeclaredField("this$0");
                                                f.setAccessible(true);
                                                if ((f != null) &&
                                                    Modifier.isFinal(f.getModifiers()) &&
                                                    (!Modifier.isStatic(f.getModifiers())) &&
                                                    (!f.getType().isPrimitive()) &&
                                                    (f.get(filterContext) == inst)) {
                                                    throw new IllegalStateException("parameter filter context class "+ClassUtil.getSimpleClassName(filterContext.getClass())+" is not allowed to be non-static inner class of class "+ClassUtil.getSimpleClassName(cls));
                                                }
                                            } catch (NoSuchFieldException ignore) {}
                                        }
                                    } catch (Exception ex) {
                                        TRex.captureStdOutErr(cls, METHOD_CREATE_FILTER_CONTEXT);
                                        logError(METHOD_EXECUTE, ex.getMessage(), ex);
                                        testStateIntermediate = updateState(TestState.FAILED_PARAMETER_FILTER);
                                        ok = false;
                                    } catch (Error err) {
                                        // Errors fail the filter step like exceptions, but
                                        // RuntimeError, VirtualMachineError and ThreadDeath
                                        // propagate out of execute(); logError itself rethrows
                                        // these kinds once it has logged them and updated the
                                        // state. The same pattern guards the other user callbacks
                                        // in this method.
                                        TRex.captureStdOutErr(cls, METHOD_CREATE_FILTER_CONTEXT);
                                        logError(METHOD_EXECUTE, err.getMessage(), err);
                                        testStateIntermediate = updateState(TestState.FAILED_PARAMETER_FILTER);
                                        ok = false;
                                        if ( err instanceof RuntimeError
                                            || err instanceof VirtualMachineError
                                            || err instanceof ThreadDeath) {
                                            throw err;
                                        }
                                    }
                                }
                                if (ok) {
                                    try {
                                        // A true answer selects the values for this run; false
                                        // sets 1, so the do-while advances every parameter to the
                                        // next combination and asks again.
                                        parameterization = ((ParameterFilter) inst).acceptParameterValues(filterContext) ? 0 : 1;
                                    } catch (Exception ex) {
                                        TRex.captureStdOutErr(cls, METHOD_ACCEPT_PARAMETER_VALUES);
                                        logError(METHOD_EXECUTE, ex.getMessage(), ex);
                                        testStateIntermediate = updateState(TestState.FAILED_PARAMETER_FILTER);
                                        ok = false;
                                    } catch (Error err) {
                                        TRex.captureStdOutErr(cls, METHOD_ACCEPT_PARAMETER_VALUES);
                                        logError(METHOD_EXECUTE, err.getMessage(), err);
                                        testStateIntermediate = updateState(TestState.FAILED_PARAMETER_FILTER);
                                        ok = false;
                                        if ( err instanceof RuntimeError
                                            || err instanceof VirtualMachineError
                                            || err instanceof ThreadDeath) {
                                            throw err;
                                        }
                                    }
                                }
                                // customizeNameAndID lets the filter rewrite the display strings.
                                // Each parameter, including cartesian partners reached through
                                // storeToArray, owns the slot of its unique index. Example: a (0)
                                // with partner b (1), and c (2): parameters holds a and c,
                                // maxIndex=2, a fills slots 0 and 1 and c fills 2; whatever the
                                // filter writes into s[i] becomes that parameter's representation
                                // in toString().
                                if (ok && (parameterization == 0)) {
                                    try {
                                        // get maximum list index...
                                        int maxIndex = -1;
                                        for (TestParameter p : this.parameters) {
                                            maxIndex = Math.max(maxIndex, p.getMaxIndex());
                                        }
                                        // ...and copy array
                                        TestParameter[] p = new TestParameter[maxIndex+1];
                                        String[] s = new String[maxIndex+1];
                                        // get array representation from linked list
                                        for (TestParameter t : this.parameters) {
                                            t.storeToArray(p, s);
                                        }
                                        // modify...
                                        ((ParameterFilter) inst).customizeNameAndID(s, filterContext);
                                        // ...and set back into list
                                        for (int i = 0; i < p.length; i++) {
                                            p[i].setRepresentation(s[i]);
                                        }
                                    } catch (Exception ex) {
                                        TRex.captureStdOutErr(cls, METHOD_CUSTOMIZE_NAME_AND_ID);
                                        logError(METHOD_EXECUTE, ex.getMessage(), ex);
                                        testStateIntermediate = updateState(TestState.FAILED_PARAMETER_FILTER);
                                        ok = false;
                                    } catch (Error err) {
                                        TRex.captureStdOutErr(cls, METHOD_CUSTOMIZE_NAME_AND_ID);
                                        logError(METHOD_EXECUTE, err.getMessage(), err);
                                        testStateIntermediate = updateState(TestState.FAILED_PARAMETER_FILTER);
                                        ok = false;
                                        if ( err instanceof RuntimeError
                                            || err instanceof VirtualMachineError
                                            || err instanceof ThreadDeath) {
                                            throw err;
                                        }
                                    }
                                }
                            }
            
                        } while (ok && (parameterization != 0));
                        // Once values are exhausted or a filter call failed, loop turns false, so
                        // this is the last pass; the rest of the pass still runs with ok=false and
                        // only folds states and cleans up.
                        loop = ok;
                        // Running out is only reported as NO_PARAMETER_VALUES when nothing else
                        // set the intermediate result; after a first variant that result is no
                        // longer NOT_EXECUTED, so exhaustion simply ends the loop.
                        if (!ok && (testStateIntermediate == TestState.NOT_EXECUTED)) {
                            testStateIntermediate = updateState(TestState.NOT_EXECUTED_NO_PARAMETER_VALUES);
                        }
                        // reset callee class for logging
                        TRexLogger.LOGGER.setTestElement(this, null);
                    } catch (RuntimeException ex) {
                        // Conversion and range errors from setNextParameterValue land here. A
                        // variant record with the fixed name "|???" and the current state is added
                        // so the failed run still appears in getExecutedParameterVariants().
                        logError(METHOD_EXECUTE, ex.getMessage(), ex);
                        testStateIntermediate = updateState(TestState.FAILED_PARAMETERIZATION);
                        ok = false;
                        
                        if (this.executedParameterVariants == null) {
                            this.executedParameterVariants = new ArrayList<Pair<String, TestState>>();
                        }
                        this.executedParameterVariants.add(new Pair<String, TestState>("|???", this.testState));
                    }
                }

                // add executed parameter variant
                if (ok) {
                    // Builds the variant name root first, exactly as getElementName() does.
                    // this.testState was reset to NOT_EXECUTED at the start of execute() and after
                    // every pass, and updateState keeps the new record's state in step from here
                    // on.
                    boolean isParameterized = false;
                    StringBuilder name = new StringBuilder();
                    ArrayDeque<TestElementAnchor> hierarchy = new ArrayDeque<TestElementAnchor>();
                    TestElementAnchor h = this;
                    hierarchy.push(h);
                    while ((h = h.parent) != null) {
                        hierarchy.push(h);
                    }
                    String s;
                    while (!hierarchy.isEmpty()) {
                        h = hierarchy.pop();
                        if (h.isParameterized()) {
                            isParameterized = true;
                            for (TestParameter p : h.parameters) {
                                s = p.toString();
                                if (s.length() > 0) {
                                    name.append('|').append(s);
                                }
                            }
                        }
                    }
                    // A record is added only when this node or an ancestor is parameterized, e.g.
                    // a plain test under a parameterized parent records a name like "|@x=1".
                    if (isParameterized) {
                        // add executed parameter variant
                        if (this.executedParameterVariants == null) {
                            this.executedParameterVariants = new ArrayList<Pair<String, TestState>>();
                        }
                        this.executedParameterVariants.add(new Pair<String, TestState>(name.toString(), this.testState));
                    }
                }
                
                // notify parent to run with new parameters
                if (ok && isParameterized() && (this.parent != null) && (this.parent.isTestScenario())) {
                    // For each variant of a parameterized child, the parent scenario runs its
                    // per-child preprocessing with the context's current test switched to the
                    // parent and back; a failure counts as a failed child and skips this variant's
                    // own steps.
                    this.context.setCurrentTest(this.parent);
                    ok = ((TestScenarioAnchor) this.parent).executePreprocessingPerChild(this);
                    childrenFailed = !ok;
                    this.context.setCurrentTest(this);
                    TRexLogger.LOGGER.setTestElement(this, null);
                }
                if (ok && isParameterized()) {
                    this.context.fireParameterValuesChanged(this);
                }
                
                // enter EXECUTING
                if (ok) {
                    // Entering EXECUTING through updateState logs and fires it and mirrors it into
                    // the new variant record.
                    if (loop) {
                        updateState(TestState.EXECUTING);
                    } else {
                        // transition directly, without logging and firing the state change
                        this.testState = this.testState.transitionTo(TestState.EXECUTING);
                    }
                }

                // config (injection)
                TRex.captureStdOutErr(null, null);
                // Configuration goes only to Configurable instances, from the section named by
                // element kind and class, e.g. "TestCase/" plus ClassUtil's simple name of the
                // class; anything that is neither TestCase nor TestScenario is looked up under
                // "TestPreparation/".
                if (ok && (inst instanceof Configurable)) {
                    try {
                        String key = ((inst instanceof TestCase)
                                     ? TestCase.class
                                     : (inst instanceof TestScenario)
                                     ? TestScenario.class
                                     : TestPreparation.class)
                                    .getSimpleName()+
                                     '/'+
                                     ClassUtil.getSimpleClassName(cls);
                        // The getTimeout call that follows looks up configure(ConfigSection,
                        // Configuration) with getMethod, so it must be public on the instance's
                        // class; a failed lookup ends in the Exception handler as
                        // FAILED_CONFIGURE.
                        ConfigSection section = cfg.getSection(key);
                        // a @Timeout on configure() is ignored (and warned about)
                        getTimeout(METHOD_EXECUTE, true, METHOD_CONFIGURE, ConfigSection.class, Configuration.class);
                        LogUtil.logInvoke(inst, METHOD_CONFIGURE, section, cfg);
                        ((Configurable) inst).configure(section, cfg);
                        TRex.captureStdOutErr(cls, METHOD_CONFIGURE);
                        LogUtil.logInvocationResult(inst, METHOD_CONFIGURE);
                    } catch (Exception ex) {
                        TRex.captureStdOutErr(cls, METHOD_CONFIGURE);
                        LogUtil.logInvocationCaught(inst, METHOD_CONFIGURE, ex);
                        updateState(TestState.FAILED_CONFIGURE);
                        ok = false;
                    } catch (Error err) {
                        TRex.captureStdOutErr(cls, METHOD_CONFIGURE);
                        LogUtil.logInvocationCaught(inst, METHOD_CONFIGURE, err);
                        updateState(TestState.FAILED_CONFIGURE);
                        ok = false;
                        if ( err instanceof RuntimeError
                            || err instanceof VirtualMachineError
                            || err instanceof ThreadDeath) {
                            throw err;
                        }
                    }
                }

                // init
                if (ok) {
                    try {
                        // a @Timeout on init() is ignored (and warned about)
                        getTimeout(METHOD_EXECUTE, true, METHOD_INIT, TestContext.class);
                        boolean isImplemented;
                        // init() is called in every case; isMethodImplementedBySubclass only
                        // decides whether the call is logged, and its getMethod lookup needs a
                        // public init(TestContext).
                        if (isImplemented = isMethodImplementedBySubclass(METHOD_INIT, TestContext.class)) {
                            LogUtil.logInvoke(inst, METHOD_INIT, this.context);
                        }
                        inst.init(this.context);
                        TRex.captureStdOutErr(cls, METHOD_INIT);
                        if (isImplemented) {
                            LogUtil.logInvocationResult(inst, METHOD_INIT);
                        }
                    } catch (Exception ex) {
                        TRex.captureStdOutErr(cls, METHOD_INIT);
                        LogUtil.logInvocationCaught(inst, METHOD_INIT, ex);
                        updateState(TestState.FAILED_INIT);
                        ok = false;
                    } catch (Error err) {
                        TRex.captureStdOutErr(cls, METHOD_INIT);
                        LogUtil.logInvocationCaught(inst, METHOD_INIT, err);
                        updateState(TestState.FAILED_INIT);
                        ok = false;
                        if ( err instanceof RuntimeError
                            || err instanceof VirtualMachineError
                            || err instanceof ThreadDeath) {
                            throw err;
                        }
                    }
                }
                
                // execution
                if (ok) {
                    // A class-level @Timeout is honoured only when no ancestor runs under a
                    // timeout, timeouts are enabled in the context and the duration is positive; a
                    // nested or invalid timeout also requests PASSED_WARNING, while disabled
                    // timeouts only warn.
                    TimeoutInfo invokeTimeoutSeconds = null;
                    Timeout timeout = cls.getAnnotation(Timeout.class);
                    if (timeout != null) {
                        if (this.inTimeout) {
                            logWarning(METHOD_EXECUTE, "ignoring @"+Timeout.class.getSimpleName()+", already executing under timeout");
                            updateState(TestState.PASSED_WARNING);
                        } else if (!this.context.isTimeoutEnabled()) {
                            logWarning(METHOD_EXECUTE, "ignoring @"+Timeout.class.getSimpleName()+", timeouts are disabled");
                        } else {
                            // has a timeout
                            invokeTimeoutSeconds = new TimeoutInfo(null, timeout);
                            // timeout must be > 0
                            if (invokeTimeoutSeconds.timeout.duration() <= 0) {
                                logWarning(METHOD_EXECUTE, "ignoring @"+Timeout.class.getSimpleName()+", invalid timeout period ("+invokeTimeoutSeconds.timeout.duration()+' '+Timing.timeUnitToString(invokeTimeoutSeconds.timeout.unit())+')');
                                updateState(TestState.PASSED_WARNING);
                                // do not use invokeTimeoutSeconds as it is invalid
                                invokeTimeoutSeconds = null;
                            }
                        }
                    }
                    // The TimeoutInfo here has a null method, so executeWithTimeout fails the
                    // element on expiry whatever the annotation's fail flag says.
                    if (invokeTimeoutSeconds != null) {
                        try {
                            logInfo(METHOD_EXECUTE, ClassUtil.getSimpleClassName(cls)+": executing with a timeout of "+invokeTimeoutSeconds.timeout.duration()+' '+Timing.timeUnitToString(invokeTimeoutSeconds.timeout.unit()));
                            // timeout test execution
                            executeWithTimeout(invokeTimeoutSeconds,
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            executeTestElement(cfg);
                                        }
                                    }
                            );
                        } catch (Throwable ignore) {
                            // Whatever escapes is logged through logError, which marks
                            // FAILED_INTERNAL; RuntimeError, VirtualMachineError and ThreadDeath
                            // are rethrown by logError and leave execute().
                            logError(METHOD_EXECUTE, "unexpected exception during execution", ignore);
                        }
                    } else {
                        try {
                            // normal execution
                            executeTestElement(cfg);
                        } catch (Throwable ignore) {
                            logError(METHOD_EXECUTE, "unexpected exception during execution", ignore);
                        }
                    }
                }
                
                // success
                if (ok && getState().isExecuting()) {
                    // PASSED_OK is requested only while the state still counts as executing, so a
                    // state set during the run is not overwritten by this request.
                    updateState(TestState.PASSED_OK);
                }
                
                // notify parent of success/failure
                if (ok && isParameterized() &&
                    (this.parent != null) &&
                    (this.parent.isTestScenario() || this.parent.isTestPreparation())) {
                    // The child's own result for this variant is the newest record's state when
                    // records exist. Warnings raise PASSED_CHILD_WARNING on the parent; failures
                    // and non-executions other than not-allowed, not-accepted and no-values raise
                    // FAILED_CHILD_FAILED.
                    final TestState state = (this.executedParameterVariants != null) ? this.executedParameterVariants.get(this.executedParameterVariants.size()-1).element2 : this.testState;
                    if (state.hasWarned()) {
                        // let the parent know about this child's warning
                        this.parent.updateState(TestState.PASSED_CHILD_WARNING);
                    } else if (!state.hasPassed() &&
                               (state != TestState.NOT_EXECUTED_NOT_ALLOWED) &&
                               (state != TestState.NOT_EXECUTED_NOT_ACCEPTED) &&
                               (state != TestState.NOT_EXECUTED_NO_PARAMETER_VALUES) &&
                               (state.isNotExecuted() || state.hasFailed())) {
                        // delegate failure of children to parents if not passed (and no NOT_ALLOWED)
                        this.parent.updateState(TestState.FAILED_CHILD_FAILED);
                        if (this.parent.isTestScenario()) {
                            // A scenario parent decides via continueAfterFailedChild() whether
                            // further variants of this child run; false ends the loop. Its
                            // instance is live because the parent is executing. A preparation
                            // parent always lets the variants continue.
                            ok = ((TestScenario) this.parent.instance).continueAfterFailedChild();
                        } else {
                            ok = true;
                        }
                        childrenFailed = true;
                    }
                }

                // notify parent scenario about this child's success/failure
                if ((ok || childrenFailed) &&
                    isParameterized() &&
                    (this.parent != null) &&
                    (this.parent.isTestScenario())) {
                    // Per-child postprocessing also runs after a failed child, with childrenFailed
                    // telling the scenario so; a false result ends further variants.
                    this.context.setCurrentTest(this.parent);
                    ok &= ((TestScenarioAnchor) this.parent).executePostprocessingPerChild(this, childrenFailed);
                    this.context.setCurrentTest(this);
                    TRexLogger.LOGGER.setTestElement(this, null);
                }
                
                // cumulate the various runs 
                if ((testStateFinal == TestState.NOT_EXECUTED) &&
                    (this.testState != TestState.NOT_EXECUTED)) {
                    // The variant's state is folded into two accumulators: testStateFinal starts
                    // from the anchor's previous state, testStateIntermediate from NOT_EXECUTED.
                    // An accumulator still at NOT_EXECUTED is first moved to EXECUTING, as the
                    // anchor was, before the variant's state is applied through transitionTo.
                    testStateFinal = testStateFinal.transitionTo(TestState.EXECUTING);
                }
                if ((testStateIntermediate == TestState.NOT_EXECUTED) &&
                    (this.testState != TestState.NOT_EXECUTED)) {
                    testStateIntermediate = testStateIntermediate.transitionTo(TestState.EXECUTING);
                }
                testStateIntermediate = testStateIntermediate.transitionTo(this.testState);
                testStateFinal = testStateFinal.transitionTo(this.testState);
                // Reset so the next variant starts from NOT_EXECUTED and its record and events see
                // a fresh state.
                this.testState = TestState.NOT_EXECUTED;
                
                // reset state
                inst = null;
                this.instance = null;
                childrenFailed = false;
                // only parameterized elements may run again
                if (!isParameterized()) {
                    loop = false;
                }
            }
            
            // merge cumulated result into the main state object
            if ((this.testState == TestState.NOT_EXECUTED) &&
                (testStateFinal != TestState.NOT_EXECUTED)) {
                this.testState = this.testState.transitionTo(TestState.EXECUTING);
            }
            // The cumulated result is merged into the anchor, passing through EXECUTING first when
            // the anchor is still NOT_EXECUTED.
            this.testState = this.testState.transitionTo(testStateFinal);
                        
            // notify TestContext
            ctx.fireTestFinished(this);
            
            // execute @After
            if (ok && testStateIntermediate.hasPassed()) {
                // @After handling runs only if the last step succeeded and the intermediate result
                // counts as passed; the state returned by executeAfter then becomes this method's
                // result.
                testStateIntermediate = executeAfter(cfg);
            } else {
                // test failed
                if (this.isTestCase() && this.getChildCount() == 1) {
                    // skip the child depending on the failed test case
                    TestElementAnchor anchor = this.getChild(0);
                    // A parameterized test case with a depending child is reported as unsupported
                    // and marked FAILED_PARAMETERIZATION; the child is skipped either way, with
                    // this node's context lent for its events.
                    if (isParameterized()) {
                        // warn Tester about illegal combination
                        LogUtil.logWarning("Testcase " + anchor.name + "\nuses @Depends on parameterized Testcase " + this.name + ". \nThis combination is not supported!");
                        updateState(TestState.FAILED_PARAMETERIZATION);
                    }
                    anchor.context = this.context;
                    anchor.updateState(TestState.NOT_EXECUTED_SKIPPED);
                    anchor.context = null;
                }
            }
        } else {
            // not allowed
            try {
                // A refused element still logs its @Depends relation, restores the state it had
                // before execute() and then moves to NOT_EXECUTED_NOT_ALLOWED, which cascades to
                // all children; here the resulting anchor state, not the request, is returned.
                if (this.isElementAnnotationPresent(Depends.class)) {
                    logDebug(METHOD_EXECUTE, '@'+Depends.class.getSimpleName()+": "+ClassUtil.getSimpleClassName(this.getElementClass())+" depends on "+ClassUtil.getSimpleClassName(this.getElementAnnotation(Depends.class).value()));
                }
            } catch (ClassNotFoundException ex) {
                // ignore
            }
            this.testState = testStateFinal;
            updateState(TestState.NOT_EXECUTED_NOT_ALLOWED);
            testStateIntermediate = this.testState;
        }
        
        // finish up with clean-up
        this.instance = null;
        // Clearing instance and context ends the execution window: isExecuting() turns false and
        // later updateState calls fire no events.
        this.context = null;
        
        // return result value
        return testStateIntermediate;
    }

    /**
     * executes the test element under a timeout
     * @param timeout timeout info object to use
     * @param exec execution runnable
     * @return false if a timeout occurred that counts as failure, true otherwise
     */
    final boolean executeWithTimeout(TimeoutInfo timeout, final Runnable exec) throws Exception {
        // Checked only with assertions enabled; callers drop non-positive durations through
        // getTimeout and the class-level check in execute().
        assert (timeout.timeout.duration() > 0) : "timeout cannot be <= 0 "+Timing.timeUnitToString(timeout.timeout.unit());
        // Set while the work runs so that calls made meanwhile, such as getTimeout for pre- and
        // postprocessing and nested elements inheriting the flag, ignore further @Timeout
        // annotations.
        this.inTimeout = true;
        
        // execution task
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The work runs on a separate worker thread, which registers itself in
                // executionThreads; the calling thread only waits for it.
                addExecutionThread();
                exec.run();
            }
        };
        // A fresh single-thread executor per call; shutdown() right after submit accepts no more
        // tasks and lets awaitTermination return as soon as the one task ends.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // launch asynchronously
        Future<?> future = executorService.submit(task);
        // a timeout fails if the annotation says so or if the whole test element is executed
        boolean timeoutFail = timeout.timeout.fail() || (timeout.method == null);
        boolean timeoutFinished = true;
        executorService.shutdown();
        // Waits up to the annotated duration; if the task is still running, shutdownNow interrupts
        // the worker. future.get then gives the task 500 ms more to end and brings out what it
        // threw.
        try {
            // wait for the specified timeout period of time
            if (!executorService.awaitTermination(timeout.timeout.duration(),
                    timeout.timeout.unit())) {
                // interrupt execution if not yet done
                executorService.shutdownNow();
            }

            // check for exceptions thrown during execution
            future.get(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException unsourced) {
            // An interrupt of the waiting thread is logged through logError (FAILED_INTERNAL) and
            // the method still returns true.
            logError(METHOD_EXECUTE_WITH_TIMEOUT, "unexpected interrupt during execution with timeout", unsourced);
        } catch (ExecutionException wrapper) {
            // extract and handle exceptions that causes shutdown
            Throwable re = wrapper.getCause();
            // An InterruptedError from the task is handled as the timeout: it fails the element
            // only when timeoutFail is set; otherwise the timeout is logged and true is returned.
            if (re instanceof InterruptedError) {
                if (timeoutFail) {
                    updateState(TestState.FAILED_TIMEOUT);
                    timeoutFinished = false;
                }
                TRexLogger.LOGGER.timeout(this.instance,
                                          timeout.method,
                                          ClassUtil.getSimpleClassName(this.instance.getClass())+": timeout "+LogUtil.toString(timeout.timeout)+" occurred (execution"+((timeout.method == null) ? " " : " of "+timeout.method+"() ")+"took longer than "+timeout.timeout.duration()+' '+Timing.timeUnitToString(timeout.timeout.unit())+')',
                                          timeout.timeout);
            } else if (re instanceof Error) {
                // Any other Error or Exception from the task is rethrown unwrapped, for example
                // the MethodFailedError built by the pre- and postprocessing runnables, which the
                // caller catches.
                throw (Error) re;
            } else {
                throw (Exception) re;
            }
        } catch (TimeoutException cannotHappen) {
            // The task did not end within the extra 500 ms after the wait; handled like the
            // InterruptedError case.
            if (timeoutFail) {
                updateState(TestState.FAILED_TIMEOUT);
                timeoutFinished = false;
            }
            TRexLogger.LOGGER.timeout(this.instance,
                                      timeout.method,
                                      ClassUtil.getSimpleClassName(this.instance.getClass())+": timeout "+LogUtil.toString(timeout.timeout)+" occurred (execution"+((timeout.method == null) ? " " : " of "+timeout.method+"() ")+"took longer than "+timeout.timeout.duration()+' '+Timing.timeUnitToString(timeout.timeout.unit())+')',
                                      timeout.timeout);
        } catch (Throwable exErr) {
            // Any other failure while waiting is reported as a timeout too.
            if (timeoutFail) {
                updateState(TestState.FAILED_TIMEOUT);
                timeoutFinished = false;
            }
            TRexLogger.LOGGER.timeout(this.instance,
                                      timeout.method,
                                      ClassUtil.getSimpleClassName(this.instance.getClass())+": timeout "+LogUtil.toString(timeout.timeout)+" occurred (execution"+((timeout.method == null) ? " " : " of "+timeout.method+"() ")+"took longer than "+timeout.timeout.duration()+' '+Timing.timeUnitToString(timeout.timeout.unit())+')',
                                      timeout.timeout);
        }

        this.inTimeout = false;
        
        // true means finished or a non-failing timeout; false only for a timeout that counts as
        // failure, already logged and marked FAILED_TIMEOUT.
        return timeoutFinished;
    }

    /**
     * main execution method for the test element: preprocessing, inner execution and postprocessing
     */
    final void executeTestElement(Configuration configuration) {

        // The instance's class is the one execute() loaded, and the live instance keeps it
        // strongly reachable, so the soft reference still yields it here.
        Class<? extends TestElement> elementClass = clazz.get();

        boolean ok = false;
        boolean timedOut = false; // true if executeWithTimeout() already reported a timeout
        boolean isImplemented = false;

        // preprocessing
        try {
            // While already under a timeout, a @Timeout on preprocessing() is only warned about;
            // otherwise a valid one runs the call on a worker thread via executeWithTimeout, where
            // expiry fails only if the annotation's fail flag says so, since a method name is
            // given.
            TimeoutInfo timeout = getTimeout(METHOD_EXECUTE_TEST_ELEMENT, inTimeout, METHOD_PREPROCESSING);
            // Start and finish events and invocation logs are emitted only for overridden methods;
            // the finally block fires the finish event under the same flag so it pairs with the
            // start event.
            if (isImplemented = isMethodImplementedBySubclass(METHOD_PREPROCESSING)) {
                this.context.fireMethodStarting(this, TestMonitor.Method.PREPROCESSING);
                LogUtil.logInvoke(instance, METHOD_PREPROCESSING);
            }
            if (timeout != null) {
                try {
                    logInfo(METHOD_EXECUTE_TEST_ELEMENT, ClassUtil.getSimpleClassName(elementClass)+": executing "+METHOD_PREPROCESSING+"() with a timeout of "+timeout.timeout.duration()+' '+Timing.timeUnitToString(timeout.timeout.unit()));
                    timedOut = false;
                    ok = executeWithTimeout(timeout, new Runnable() {
                        @Override
                        public void run() {
                            // Inside the worker every failure is wrapped in MethodFailedError so
                            // executeWithTimeout rethrows it to this thread; RuntimeError passes
                            // unwrapped. A FAILED_INTERNAL state reached during the call, e.g.
                            // through logError, counts as failure too.
                            try {
                                Result result = instance.preprocessing();
                                assert (result == Result.OK) : name.replace('$', '.')+'.'+METHOD_PREPROCESSING+"() did not return "+Result.OK;
                                TRex.captureStdOutErr(elementClass, METHOD_PREPROCESSING);
                                if (testState == TestState.FAILED_INTERNAL) {
                                    throw new MethodFailedError();
                                }
                            } catch (Exception ex) {
                                throw new MethodFailedError(ex);
                            } catch (Error err) {
                                throw ((err instanceof RuntimeError) ? err : new MethodFailedError(err));
                            } finally {
                                TRex.captureStdOutErr(elementClass, METHOD_PREPROCESSING);
                            }
                        }
                    });
                    // false from executeWithTimeout can only mean a failing timeout, which it has
                    // already logged and marked, so timedOut suppresses a second report.
                    timedOut = !ok;
                } catch (MethodFailedError ex) {
                    ok = false; // fail the TEST_CASE
                    // VirtualMachineError and ThreadDeath are unwrapped and rethrown; any other
                    // cause is logged as the preprocessing failure.
                    if ( (ex.getCause() instanceof VirtualMachineError)
                        || (ex.getCause() instanceof ThreadDeath) ) {
                        throw (Error) ex.getCause();

                    }
                    LogUtil.logInvocationCaught(instance, METHOD_PREPROCESSING, ex.getCause());
                    updateState(TestState.FAILED_PREPROCESSING);
                }
            } else {
                // Without a timeout the call runs on this thread and exceptions reach the outer
                // handlers directly.
                Result result = instance.preprocessing();
                assert (result == Result.OK) : name.replace('$', '.')+'.'+METHOD_PREPROCESSING+"() did not return "+Result.OK;
                TRex.captureStdOutErr(elementClass, METHOD_PREPROCESSING);
                // A FAILED_INTERNAL state, such as one set by a logError call during
                // preprocessing, counts as failure even though nothing was thrown.
                ok = (testState != TestState.FAILED_INTERNAL);
            }
            if (ok) {
                if (isImplemented) //log it only if it was implemented
                {
                    LogUtil.logInvocationResult(instance, METHOD_PREPROCESSING, Result.OK);
                }
            } else {
                if (!timedOut) { // a timeout is already logged
                    logError(METHOD_EXECUTE_TEST_ELEMENT, "execution of "+METHOD_PREPROCESSING+"() failed");
                    updateState(TestState.FAILED_PREPROCESSING);
                }
            }
        } catch (Exception ex) {
            TRex.captureStdOutErr(elementClass, METHOD_PREPROCESSING);
            LogUtil.logInvocationCaught(instance, METHOD_PREPROCESSING, ex);
            updateState(TestState.FAILED_PREPROCESSING);
        } catch (Error err) {
            TRex.captureStdOutErr(elementClass, METHOD_PREPROCESSING);
            // TerminationError ends the step without marking it failed and logs only its cause;
            // InterruptedError marks it failed without a log entry; other errors are logged and
            // mark it failed.
            if (err instanceof TerminationError) {
                // only log the cause, if any
                if (err.getCause() != null) {
                    LogUtil.logInvocationCaught(instance, METHOD_PREPROCESSING, err.getCause());
                }
            } else {
                if (!(err instanceof InterruptedError)) {
                    LogUtil.logInvocationCaught(instance, METHOD_PREPROCESSING, err);
                }
                updateState(TestState.FAILED_PREPROCESSING);
            }
            if ( err instanceof RuntimeError
                || err instanceof VirtualMachineError
                || err instanceof ThreadDeath) {
                throw err;
            }
        } finally {
            if (isImplemented) {
                this.context.fireMethodFinished(this);
            }
        }

        // executeInner of the concrete anchor runs only if nothing has failed so far;
        // postprocessing below runs either way.
        if (!getState().hasFailed()) {
            executeInner(configuration);
        }

        // postprocessing
        isImplemented = false;
        try {
            // Same sequence as preprocessing. ok is reset to false first, so a MethodFailedError
            // from a timed call leaves it false.
            TimeoutInfo invokeTimeout = getTimeout(METHOD_EXECUTE_TEST_ELEMENT, inTimeout, METHOD_POSTPROCESSING);
            ok = false;
            if (isImplemented = isMethodImplementedBySubclass(METHOD_POSTPROCESSING)) {
                this.context.fireMethodStarting(this, TestMonitor.Method.POSTPROCESSING);
                LogUtil.logInvoke(instance, METHOD_POSTPROCESSING);
            }
            if (invokeTimeout != null) {
                try {
                    logInfo(METHOD_EXECUTE_TEST_ELEMENT, ClassUtil.getSimpleClassName(elementClass)+": executing "+METHOD_POSTPROCESSING+"() with a timeout of "+invokeTimeout.timeout.duration()+' '+Timing.timeUnitToString(invokeTimeout.timeout.unit()));
                    timedOut = false;
                    ok = executeWithTimeout(invokeTimeout, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Result result = instance.postprocessing();
                                assert (result == Result.OK) : name.replace('$', '.')+'.'+METHOD_POSTPROCESSING+"() did not return "+Result.OK;
                                TRex.captureStdOutErr(elementClass, METHOD_POSTPROCESSING);
                                if (testState == TestState.FAILED_INTERNAL) {
                                    throw new MethodFailedError();
                                }
                            } catch (Exception ex) {
                                throw new MethodFailedError(ex);
                            } catch (Error err) {
                                throw ((err instanceof RuntimeError) ? err : new MethodFailedError(err));
                            } finally {
                                TRex.captureStdOutErr(elementClass, METHOD_POSTPROCESSING);
                            }
                        }
                    });
                    timedOut = !ok;
                } catch (MethodFailedError ex) {
                    if ( ex.getCause() instanceof VirtualMachineError
                        || ex.getCause() instanceof ThreadDeath) {
                        throw (Error) ex.getCause();
                    }
                    LogUtil.logInvocationCaught(instance, METHOD_POSTPROCESSING, ex.getCause());
                    updateState(TestState.FAILED_POSTPROCESSING);
                }
            } else {
                Result result = instance.postprocessing();
                assert (result == Result.OK) : name.replace('$', '.')+'.'+METHOD_POSTPROCESSING+"() did not return "+Result.OK;
                TRex.captureStdOutErr(elementClass, METHOD_POSTPROCESSING);
                ok = (testState != TestState.FAILED_INTERNAL);
            }
            if (ok) {
                if (isImplemented) //log it only if it was implemented
                {
                    LogUtil.logInvocationResult(instance, METHOD_POSTPROCESSING, Result.OK);
                }
            } else {
                if (!timedOut) { // a timeout is already logged
                    logError(METHOD_EXECUTE_TEST_ELEMENT, "execution of "+METHOD_POSTPROCESSING+"() failed");
                    updateState(TestState.FAILED_POSTPROCESSING);
                }
            }
        } catch (Exception ex) {
            TRex.captureStdOutErr(elementClass, METHOD_POSTPROCESSING);
            LogUtil.logInvocationCaught(instance, METHOD_POSTPROCESSING, ex);
            updateState(TestState.FAILED_POSTPROCESSING);
        } catch (Error err) {
            TRex.captureStdOutErr(elementClass, METHOD_POSTPROCESSING);
            if (err instanceof TerminationError) {
                // only log the cause, if any
                if (err.getCause() != null) {
                    LogUtil.logInvocationCaught(instance, METHOD_POSTPROCESSING, err.getCause());
                }
            } else {
                if (!(err instanceof InterruptedError)) {
                    LogUtil.logInvocationCaught(instance, METHOD_POSTPROCESSING, err);
                }
                updateState(TestState.FAILED_POSTPROCESSING);
            }
            if ( err instanceof RuntimeError
                || err instanceof VirtualMachineError
                || err instanceof ThreadDeath) {
                throw err;
            }
        } finally {
            if (isImplemented) {
                this.context.fireMethodFinished(this);
            }
        }
    }

    /**
     * run inner-logic of the test element
     * @param configuration the configuration used for configure()
     */
    abstract void executeInner(Configuration configuration);

    /**
     * Implementation specific methods of the testcase after test execution.
     * @param configuration Configuration passed on to test preparations and test cases when configuring them.
     * @return the value of the TestState after this test
     */
    abstract TestState executeAfter(Configuration configuration);

    /**
     * Is method implemented by a subclass of TestCase, TestScenario or TestPreparation?
     */
    final boolean isMethodImplementedBySubclass(String methodName, Class<?>... parameterTypes)
    throws NoSuchMethodException {
        // getMethod finds the public method declared on the instance's class or inherited; if its
        // declaring class is one of the three base classes, no subclass overrides it. Example:
        // preprocessing() overridden in an abstract helper between TestCase and MyTest counts as
        // implemented. A non-public method makes getMethod throw NoSuchMethodException, and the
        // instance must be set.
        Class<?> declaringClass = this.instance.getClass().getMethod(methodName, parameterTypes).getDeclaringClass();
        return !((declaringClass == TestCase.class) || (declaringClass == TestScenario.class) || (declaringClass == TestPreparation.class));
    }

    /**
     * Create a new test element instance.
     * @param child The class of the test element to instantiate.
     * @return The created instance or <code>null</code> if the creation failed.
     */
    private TestElement createTestElement(Class<? extends TestElement> child) {
        // Every failure path logs through logError, which marks FAILED_INTERNAL, and leaves inst
        // null for the caller; only public classes are tried.
        TestElement inst = null;
        // is the child class public at all?!
        if (!Modifier.isPublic(child.getModifiers())) {
            logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, class " + ClassUtil.getSimpleClassName(child) + " is not public");
        } else {
            try {
                // instantiate the test element
                try {
                    // First attempt: the public no-argument constructor.
                    inst = (TestElement) child.getConstructor().newInstance();
                } catch (NoSuchMethodException ex) {
                    // check the reason for NoSuchMethodException
                    try {
                        // Separates a no-argument constructor that exists but is not public from
                        // having none at all, which leads to the inner-class case.
                        if (!Modifier.isPublic(child.getDeclaredConstructor().getModifiers())) {
                            logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, class " + ClassUtil.getSimpleClassName(child) + " does not have a public default constructor");
                        }
                    } catch (NoSuchMethodException ignore) {
                        if (child.isMemberClass() && !Modifier.isStatic(child.getModifiers())) {
                            // non-static inner class: needs the instance of the enclosing test element
                            String clsName = child.getDeclaringClass().getName();
                            // find parent instance
                            TestElementAnchor currentAnchor = this.parent;
                            // Walks up the anchors until one's name equals the declaring class's
                            // binary name, then passes that ancestor's live instance to the public
                            // constructor taking the enclosing type. Example: pkg.Outer$Inner
                            // below an anchor named "pkg.Outer" is built with that anchor's
                            // running Outer instance.
                            while ((currentAnchor != null) && !clsName.equals(currentAnchor.name)) {
                                currentAnchor = currentAnchor.parent;
                            }
                            if (currentAnchor != null) {
                                inst = (TestElement) child.getConstructor(currentAnchor.clazz.get()).newInstance(currentAnchor.instance);
                            } else {
                                logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, outer class " + clsName + " of class " + ClassUtil.getSimpleClassName(child) + " is not derived from TestElement");
                            }
                        } else {
                            logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, class " + ClassUtil.getSimpleClassName(child) + " does not have a default constructor");
                        }
                    }
                }
            } catch (InstantiationException ex) {
                // For a throwing constructor the cause is logged, and logError rethrows it if it
                // is a RuntimeError, VirtualMachineError or ThreadDeath.
                logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, class " + ClassUtil.getSimpleClassName(child) + " seems to be abstract", ex);
            } catch (NoSuchMethodException ex) {
                logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance, class " + ClassUtil.getSimpleClassName(child) + " does not have an inner class public default constructor", ex);
            } catch (IllegalAccessException ex) {
                logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance of class " + ClassUtil.getSimpleClassName(child) + ", error while accessing constructor", ex);
            } catch (InvocationTargetException ex) {
                logError(METHOD_CREATE_TEST_ELEMENT, "failed to create an instance of class " + ClassUtil.getSimpleClassName(child) + ", constructor threw exception", ex.getCause());
            }
        }
        return inst;
    }

    /**
     * <p>
     * Test whether acceptors 'accept' or 'reject' the test element. Acceptors are used to skip tests based on certain attributes such as test element name, id or anything else.
     * </p>
     * <p>
     * For each annotation on the test element class that is itself annotated with {@link Acceptor}, the acceptor's
     * <i>accept()</i> method is called to check if the test element shall be executed or not.
     * </p>
     * <p>
     * If there is no acceptor annotation on it, it is accepted and executed.
     * </p>
     * @param cfg the configuration used to configure <tt>TestAcceptor</tt>s (if any)
     * @param fireEvents
     *            <tt>true</tt> if accept events shall be fired to the test context,<br>
     *            <tt>false</tt> if no events shall be fired
     * @return <tt>true</tt> iff execution of the test element shall continue, <tt>false</tt> iff execution of the test element shall be skipped
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private <A extends Annotation> boolean isAccepted(Configuration cfg, boolean fireEvents) {
        // Starts accepted, so an element without acceptor annotations is accepted. Any failure to
        // create, configure, initialise or ask an acceptor rejects the element and requests
        // FAILED_ACCEPTOR.
        boolean isAccepted = true;

        // collect the acceptor annotations of the test element class
        TreeSet<Annotation> acceptorSet = new TreeSet<Annotation>(new Comparator<Annotation>() {
            @Override
            public int compare(Annotation a, Annotation b) {
                // primarily sort by class' simple name
                int result = a.getClass().getSimpleName().compareTo(b.getClass().getSimpleName());
                if (result == 0) {
                    // secondarily sort by fully qualified class name
                    result = a.getClass().getName().compareTo(b.getClass().getName());
                }
                return result;
            }
        });
        for (Annotation a : this.getElementAnnotations()) {
            // An annotation counts as an acceptor annotation when its own type carries @Acceptor.
            if (a.annotationType().isAnnotationPresent(Acceptor.class)) {
                acceptorSet.add(a);
            } else if (!ignoreAnnotations.contains(a.annotationType())) {
                logDebug(METHOD_IS_ACCEPTED, "ignoring unknown annotation "+LogUtil.toString(a));
            }
        }

        // Acceptors are asked in the set's order: by the simple, then the full name of each
        // annotation object's runtime class.
        for (Annotation acceptorAnnotation : acceptorSet) {

            // find the correct TestAcceptor object for the annotation
            Class acceptorClass = acceptorAnnotation.annotationType().getAnnotation(Acceptor.class).value();
            // @Acceptor names the TestAcceptor implementation; one instance per implementation
            // class is cached in the static map and shared by all anchors.
            TestAcceptor acceptor = testAcceptors.get(acceptorClass);
            
            // initialize test acceptor
            boolean success = true;
            try {
                try {
                    // A new acceptor is configured from the section "TestAcceptor/" plus its
                    // class's simple name and then initialised; it is cached only when both
                    // succeed, so a failing acceptor is built again on the next check.
                    if (acceptor == null) {
                        // create a new TestAcceptor object if there is no existing one
                        Constructor<?> c = acceptorClass.getConstructor();
                        // Allows the reflective call even when the acceptor class itself is not
                        // accessible from this package.
                        c.setAccessible(true);
                        acceptor = (TestAcceptor) c.newInstance();
                        // configure acceptor
                        if (acceptor instanceof Configurable) {
                            try {
                                ConfigSection cs = cfg.getSection(TestAcceptor.class.getSimpleName()+'/'+ClassUtil.getSimpleClassName(acceptorClass));
                                ((Configurable) acceptor).configure(cs, cfg);
                            } catch (Throwable err) {
                                logError(METHOD_IS_ACCEPTED, "failed to configure "+ClassUtil.getSimpleClassName(acceptorClass)+": "+err.getMessage(), err);
                                updateState(TestState.FAILED_ACCEPTOR);
                                success = false;
                                isAccepted = false;
                            }
                        }
                        // initialize this TestAcceptor object
                        if (success) {
                            try {
                                acceptor.init();
                            } catch (Throwable err) {
                                logError(METHOD_IS_ACCEPTED, "failed to initialize "+ClassUtil.getSimpleClassName(acceptorClass)+": "+err.getMessage(), err);
                                updateState(TestState.FAILED_ACCEPTOR);
                                success = false;
                                isAccepted = false;
                            }
                        }
                        if (success) {
                            testAcceptors.put(acceptorClass, acceptor);
                        }
                    }
                } catch (NoSuchMethodException ex) {
                    logError(METHOD_IS_ACCEPTED, "failed to create acceptor, test acceptor class "+ClassUtil.getSimpleClassName(acceptorClass)+" has no public default constructor", ex);
                    updateState(TestState.FAILED_ACCEPTOR);
                    isAccepted = false;
                } catch (InstantiationException ex) {
                    logError(METHOD_IS_ACCEPTED, "failed to create acceptor, test acceptor class "+ClassUtil.getSimpleClassName(acceptorClass)+" seems to be abstract", ex);
                    updateState(TestState.FAILED_ACCEPTOR);
                    isAccepted = false;
                } catch (IllegalAccessException ex) {
                    logError(METHOD_IS_ACCEPTED, "failed to create acceptor, error while accessing constructor of test acceptor class "+ClassUtil.getSimpleClassName(acceptorClass), ex);
                    updateState(TestState.FAILED_ACCEPTOR);
                    isAccepted = false;
                } catch (InvocationTargetException ex) {
                    logError(METHOD_IS_ACCEPTED, "failed to create acceptor, constructor of test acceptor class "+ClassUtil.getSimpleClassName(acceptorClass)+" threw exception", ex.getCause());
                    updateState(TestState.FAILED_ACCEPTOR);
                    isAccepted = false;
                }

                if (success && (acceptor != null)) {
                    try {
                        // let the TestAcceptor decide whether the node shall execute or not
                        boolean acc = acceptor.accept(null, acceptorAnnotation);
                        // the test context decides whether the acceptor's decision is considered
                        if (TRex.getCurrentTestRun().getContext().considerTestAcceptor(acceptor, acceptorAnnotation, this, acc)) {
                            if (fireEvents) {
                                context.fireTestAccepted(this, acceptorAnnotation, acc);
                            }
                            // add this check result to the overall check result
                            isAccepted = isAccepted & acc;
                        }
                    } catch (Throwable err) {
                        // A throwing acceptor rejects the element; logError rethrows the fatal
                        // error kinds.
                        logError(METHOD_IS_ACCEPTED, ClassUtil.getSimpleClassName(acceptorClass)+" failed when accepting "+LogUtil.toString(acceptorAnnotation)+": "+err.getMessage(), err);
                        updateState(TestState.FAILED_ACCEPTOR);
                        isAccepted = false;
                    }
                }
            } catch (RuntimeException err) {
                // Catches runtime failures the inner handlers miss, e.g. a ClassCastException when
                // the created object is not a TestAcceptor.
                logError(METHOD_IS_ACCEPTED, "unexpected exception while trying to accept with test acceptor class "+ClassUtil.getSimpleClassName(acceptorClass), err);
                updateState(TestState.FAILED_ACCEPTOR);
                isAccepted = false;
            }
        }

        return isAccepted;
    }

    /**
     * Determines the timeout for the given method, if any.
     */
    final TimeoutInfo getTimeout(String methodName, boolean inTimeoutInfo, String lastMethod, Class<?>... parameterTypes)
    throws NoSuchMethodException {
        // Yields a TimeoutInfo only if an instance exists, the public method of that name and
        // parameter types carries @Timeout, no timeout is active, timeouts are enabled and the
        // duration is positive. Method annotations are not inherited by overriding methods, so
        // only the annotation on the most specific public declaration counts.
        TimeoutInfo timeout = null;
        TestElement inst = this.instance;
        if (inst != null) {
            Timeout t = inst.getClass().getMethod(lastMethod, parameterTypes).getAnnotation(Timeout.class);
            if (t != null) {
                if (inTimeoutInfo) {
                    // With an active timeout the annotation is ignored and PASSED_WARNING is
                    // requested; disabled timeouts only warn.
                    logWarning(methodName, "ignoring @"+Timeout.class.getSimpleName()+" on "+lastMethod+"()");
                    updateState(TestState.PASSED_WARNING);
                } else if (!this.context.isTimeoutEnabled()) {
                    logWarning(methodName, "ignoring @"+Timeout.class.getSimpleName()+", timeouts are disabled");
                } else {
                    timeout = new TimeoutInfo(lastMethod, t);
                    // timeout must be > 0
                    if (timeout.timeout.duration() <= 0) {
                        logWarning(methodName, "ignoring @"+Timeout.class.getSimpleName()+": invalid time value ("+timeout.timeout.duration()+' '+Timing.timeUnitToString(timeout.timeout.unit())+')');
                        updateState(TestState.PASSED_WARNING);
                        // do not use the timeout as it is invalid
                        timeout = null;
                    }
                }
            }
        }
        return timeout;
    }

    /**
     * Log an error and update the state to FAILED_INTERNAL.
     * @param methodName
     * @param message
     */
    final void logError(String methodName, String message) {
        logError(methodName, message, null);
    }

    /**
     * Log an error and update the state to FAILED_INTERNAL; serious errors are rethrown.
     * @param methodName
     * @param message
     * @param ex
     */
    final void logError(String methodName, String message, Throwable ex) {
        // Every logged error marks the anchor FAILED_INTERNAL; executeTestElement checks for that
        // state to detect errors reported without an exception.
        TRexLogger.LOGGER.logp(LogEvent.ERROR, getClass(), methodName, message, ex);
        updateState(TestState.FAILED_INTERNAL);
        // Fatal kinds are rethrown after logging, so handlers that catch Throwable and call
        // logError still let them propagate; a null ex is never rethrown.
        if ( ex instanceof RuntimeError
                || ex instanceof VirtualMachineError
                || ex instanceof ThreadDeath) {
            throw (Error) ex;
        }
    }

    /**
     * Log warning. Note: this method does not update the anchor state. The caller must do that, using {@link #updateState(TestState)}!
     * @param methodName
     * @param message
     */
    final void logWarning(String methodName, String message) {
        TRexLogger.LOGGER.logp(LogEvent.WARNING, getClass(), methodName, message);
    }

    /**
     * Log info.
     * @param methodName
     * @param message
     */
    final void logInfo(String methodName, String message) {
        TRexLogger.LOGGER.logp(LogEvent.INFO, getClass(), methodName, message);
    }

    /**
     * Log debug.
     * @param methodName
     * @param message
     */
    final void logDebug(String methodName, String message) {
        TRexLogger.LOGGER.logp(LogEvent.DEBUG, getClass(), methodName, message);
    }

    /**
     * Register the current thread as execution thread.
     */
    private static void addExecutionThread() {
        // Synchronised on the set itself, since callers run on test threads and on timeout worker
        // threads; threads that have ended are pruned before the current one is added, and a
        // thread already present is kept once.
        synchronized (executionThreads) {
            // remove threads that are no longer alive
            Iterator<Thread> i = executionThreads.iterator();
            while (i.hasNext()) {
                if(!i.next().isAlive()) {
                    i.remove(); // safe within iteration
                }
            }
            // add current thread
            executionThreads.add(Thread.currentThread());
        }
    }

    // --- test element parameterization --------------------------------------------------------

    /**
     * Is parameterized?
     */
    public final boolean isParameterized() {
        // Computed lazily and cached; if collecting fails the field stays null and the next call
        // tries again.
        if (this.parameters == null) {
            // collect the @Parameter fields on first use
            try {
                Class<?> cls = this.getElementClass();
                ArrayDeque<Class<?>> clazzes = new ArrayDeque<Class<?>>();
                Map<String, TestParameter> temp = new LinkedHashMap<String, TestParameter>();
                List<TestParameter> temps = new ArrayList<TestParameter>();
                int currentUniqueParamIndex = 0; // unique index per parameter
                TestParameter p;
                TestParameter found;
                // Collects the class chain below the class that directly extends TestElement.
                // Example: MyTest extends Base extends TestCase extends TestElement pushes MyTest
                // and Base; TestCase itself is not scanned, and a class extending TestElement
                // directly yields no parameters.
                while (!(cls.getSuperclass() == TestElement.class)) {
                    clazzes.push(cls);
                    cls = cls.getSuperclass();
                }
                // process the fields from the topmost superclass down
                while (!clazzes.isEmpty()) {
                    cls = clazzes.pop();
                    for (Field f : cls.getDeclaredFields()) {
                        if (f.getAnnotation(Parameter.class) != null) {
                            // Indexes are numbered in scan order, topmost scanned class first;
                            // within one class getDeclaredFields() returns fields in no guaranteed
                            // order. An error from the TestParameter constructor propagates out of
                            // this method.
                            p = new TestParameter(currentUniqueParamIndex++, f);
                            // Names must be unique across the hierarchy, so a subclass field
                            // hiding a superclass @Parameter field of the same name is rejected.
                            if ((found = temp.put(p.getName(), p)) != null) {
                                throw new UnsupportedOperationException("cannot have two @Parameter fields with identical name: "+p.getFieldName()+" / "+found.getFieldName());
                            }
                        }
                    }
                }
                // ...and resolve potential tupel dependencies
                for (TestParameter parameter : temp.values()) {
                    // Partners are linked here and collected separately; removing them from temp
                    // inside this loop would break the iteration over temp.values().
                    if (parameter.hasCartesianProduct()) {
                        temps.add(p = temp.get(parameter.getCartesianProductName()));
                        parameter.setCartesianProductWith(p);
                    }
                }
                // remove parameters that are part of another parameter's cartesian product
                for (TestParameter parameter : temps) {
                    // A partner is reached through its owner's chain, so only chain heads stay
                    // top-level; the LinkedHashMap keeps insertion order, so the stored array
                    // lists parameters superclass first.
                    temp.remove(parameter.getName());
                }
                // store them
                this.parameters = temp.values().toArray(new TestParameter[temp.size()]);
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException("failed to (re-) load test element "+this.name.replace('$', '.'), ex);
            }
        }
        // An element without @Parameter fields stores an empty array and reports false from then
        // on.
        return (this.parameters.length > 0);
    }

    /**
     * returns the executed parameter variants
     */
    @SuppressWarnings("unchecked")
    public final Pair<String, TestState>[] getExecutedParameterVariants() {
        // Returns a new array on each call, or the shared empty one when nothing was recorded.
        return (this.executedParameterVariants == null) ? NO_EXECUTED_PARAMETER_VARIANTS : (Pair<String, TestState>[]) this.executedParameterVariants.toArray(new Pair[this.executedParameterVariants.size()]);
    }

    /**
     * Lists the parameters from the root down to this anchor, each chain head followed by its
     * partners. Example: chain a->b->c is pushed a, b, c and popped c, b, a, each inserted at the
     * same index, giving a, b, c, with a's info linked to b's and b's to c's. Every ParameterInfo
     * is told this anchor, so ancestor parameters come out as inherited.
     */
    public ParameterInfo[] getParameterInfo() {
        // collect list of parameter objects
        ArrayDeque<TestElementAnchor> e = new ArrayDeque<TestElementAnchor>();
        TestElementAnchor a = this;
        List<ParameterInfo> p = new ArrayList<ParameterInfo>();
        ParameterInfo l;
        ArrayDeque<TestParameter> t;
        int index;
        e.push(a);
        while ((a = a.parent) != null) {
            e.push(a);
        }
        while (!e.isEmpty()) {
            a = e.pop();
            if (a.isParameterized()) {
                for (TestParameter v : a.parameters) {
                    if (v.hasCartesianProduct()) {
                        // build tupel
                        t = new ArrayDeque<TestParameter>();
                        index = p.size();
                        l = null;
                        t.push(v);
                        while ((v = v.getCartesianProduct()) != null) {
                            t.push(v);
                        }
                        while (!t.isEmpty()) {
                            p.add(index, l = new ParameterInfo(this, t.pop(), l));
                        }
                    } else {
                        // single parameter
                        p.add(new ParameterInfo(this, v, null));
                    }
                }
            }
        }
        return p.toArray(new ParameterInfo[p.size()]);
    }

    // --- children -----------------------------------------------------------------------------

    /**
     * Get count of direct children.
     * @return The count of direct children.
     */
    public abstract int getChildCount();

    /**
     * Get a child.
     * @param index
     * @return The child.
     * @throws IndexOutOfBoundsException <code>index</code> is out of range.
     */
    public abstract TestElementAnchor getChild(int index);

    /**
     * Add a child anchor.
     * @param targetAnchor
     * @return true if the child could be added
     */
    abstract boolean add(TestElementAnchor targetAnchor);

    /**
     * Sort the children.
     */
    abstract void sort();

    /**
     * Query whether this anchor contains another anchor.
     * @param other
     * @return <code>true</code> if this anchor contains the given one,
     *         <code>false</code> if it does not contain it.
     */
    abstract boolean contains(TestElementAnchor other);

    /**
     * Get child by class.
     * @param key
     * @return The according child or <code>null</code> if there is none.
     */
    abstract TestElementAnchor get(Class<? extends TestElement> key);

    /**
     * Returns an iterator over the anchor's children.
     * @return The anchor's children iterator.
     */
    @Override
    public abstract Iterator<TestElementAnchor> iterator();

    // --- Object -------------------------------------------------------------------------------

    /**
     * Object equality.
     * @param obj
     * @return <code>true</code> if this anchor represents the same test element as the given one.
     */
    @Override
    public final boolean equals(Object obj) {
        // Equality is by name only, so two anchors for the same class are equal wherever they sit
        // in the tree; hashCode uses the same string.
        return ((obj instanceof TestElementAnchor) && (this.name.equals(((TestElementAnchor) obj).name)));
    }
    
    /**
     * Hash code.
     * @return The hash code.
     */
    @Override
    public final int hashCode() {
        return this.name.hashCode();
    }
    
    /**
     * Get string representation.
     * @return The string representation.
     */
    @Override
    public final String toString() {
        return this.name.replace('$', '.');
    }

    // --- nested classes -----------------------------------------------------------------------

    /**
     * A parameter's information object including some information about the parameter (pre-)computed.
     */
    @Immutable
    public final static class ParameterInfo {

        /**
         * Object.clone obtained as an accessible method so it can be called on any Cloneable
         * value, even one whose class exposes no public clone().
         */
        private final static Method OBJECT_CLONE = Reflector.getAccessibleMethod(Object.class, "clone");
        
        /** name */
        private final String name;

        /** test element, never <code>null</code> */
        private final TestElementAnchor testElement;

        /** inherited? */
        private final boolean inherited;

        /** type */
        private final Class<?> type;

        /** annotation */
        private final Parameter parameter;

        /** tupel with */
        private final ParameterInfo tupelWith;

        /** log format */
        private final LogFormat format;

        /** description */
        private final Description description;

        /** value, a clone, if possible */
        private final Object value;

        /** string */
        private final String string;

        /**
         * Captures what the parameter shows at construction time; the strings, annotations and
         * value reference are fixed then.
         */
        ParameterInfo(TestElementAnchor element, TestParameter parameter, ParameterInfo tupeledWith) {

            // TestParameter.getValue() returns null when the owning anchor has no running
            // instance. inherited is true when the parameter's own anchor differs from the element
            // asked about, as for ancestor parameters in getParameterInfo().
            Object o;

            // current value of the parameter
            o = parameter.getValue();

            // name
            this.name = parameter.getName();

            // source test element
            this.testElement = parameter.getSourceElement();

            // test element = this?
            this.inherited = (this.testElement != element);

            // field type
            this.type = parameter.getFieldType();

            // @Parameter
            this.parameter = parameter.getAnnotation();

            // tupel relation
            this.tupelWith = tupeledWith;

            // @LogFormat
            this.format = parameter.getLogFormat();

            // @Description
            this.description = parameter.getDescription();

            // string representation
            this.string = parameter.getRepresentation();

            // try to clone the parameter value if it's not null and if it's not immutable
            if (o != null) {
                // Immutable values are kept as they are; Cloneable ones are copied with
                // Object.clone, which is shallow, Serializable ones through ClassUtil.clone, and a
                // RuntimeException leaves the original reference in place.
                try {
                    if (!ClassUtil.isImmutable(o.getClass())) {
                        if (o instanceof Cloneable) {
                            o = Reflector.invoke(OBJECT_CLONE, o);
                        } else {
                            if (o instanceof Serializable) {
                                o = ClassUtil.clone((Serializable) o);
                            }
                        }
                    }
                } catch (RuntimeException ignore) {
                    // keep the uncloned value
                }
            }
            // store value, unchanged, if it's not possible to clone it
            this.value = o;

        }

        /**
         * Get the parameter's name.
         *
         * @return The parameter's name.
         */
        public String getName() {
            return this.name;
        }

        /**
         * Get the parameter's source object, being the test element.
         *
         * @return The source object, never <code>null</code>.
         */
        public TestElementAnchor getTestElement() {
            return this.testElement;
        }

        /**
         * Query whether the parameter's source object is another test element than the one queried.
         *
         * @return <code>true</code> if the parameter's source object is another test element,
         *         <code>false</code> if the parameter's source object is the element itself.
         */
        public boolean isInherited() {
            return this.inherited;
        }

        /**
         * Get the parameter field's type.
         *
         * @return The parameter field's type.
         */
        public Class<?> getType() {
            return this.type;
        }

        /**
         * Get the parameter's annotation.
         *
         * @return The parameter's annotation.
         */
        public Parameter getParameter() {
            return this.parameter;
        }

        /**
         * Get the parameter's cartesian product partner, if any.
         *
         * @return The parameter's tupel partner, if any, <code>null</code> iff there is none.
         * @see #hasCartesianProduct()
         */
        public ParameterInfo getCartesianProduct() {
            // Points to the next member of the chain built in getParameterInfo(); the last member
            // has null.
            return this.tupelWith;
        }

        /**
         * Get the parameter's logging format, if any.
         *
         * @return The parameter's log format, if any, <code>null</code> iff there is none.
         */
        public LogFormat getLogFormat() {
            return this.format;
        }

        /**
         * Get the parameter's description, if any.
         *
         * @return The parameter's description, if any, <code>null</code> iff there is none.
         */
        public Description getDescription() {
            return this.description;
        }

        /**
         * Get the parameter's value, if any.
         *
         * @return The parameter's value, if any, <code>null</code> iff there is none.
         */
        public Object getValue() {
            return this.value;
        }

        /**
         * Get the parameter's string representation.
         *
         * @return The parameter's string representation.
         */
        public String asString() {
            // The text getRepresentation() returned at construction, without the partner part.
            return this.string;
        }

        /**
         * Does the parameter depend on another?
         *
         * @return <code>true</code> if the parameter depends on another parameter,
         *         <code>false</code> if the parameter is autonomous.
         */
        public boolean hasCartesianProduct() {
            return (this.tupelWith != null);
        }

    }

    /**
     * A @Parameter field of the test element.
     */
    final class TestParameter {

        /** byte maximum unsigned range constant */
        private final static long BYTE_MAX_VALUE_UNSIGNED = Byte.MAX_VALUE - Byte.MIN_VALUE;

        /** short maximum unsigned range constant */
        private final static long SHORT_MAX_VALUE_UNSIGNED = Short.MAX_VALUE - Short.MIN_VALUE;

        /** int maximum unsigned range constant */
        private final static long INT_MAX_VALUE_UNSIGNED = (long) Integer.MAX_VALUE - Integer.MIN_VALUE;

        // --- TestParameter instance ---------------------------------------------------------------------------------

        /** (current) index in testParameters list */
        private final int index;

        /** connected field */
        private final Field field;

        /** parameter type */
        final Type type;

        /** parameter annotation */
        private final Parameter parameter;

        /** log format annotation */
        private final LogFormat format;

        /** parameter mode */
        private final Mode mode;
        
        /** parameter/field's value */
        private Object values;

        /** parameter values iterator */
        private Iterator<?> currentValues = null;

        /** parameter/field's value currently set in the test element */
        private Object currentValue;

        /** parameter which is tupeled with */
        private TestParameter tupelWith = null;

        /** parameter which tupeles this one */
        private TestParameter tupeledWith = null;

        /** has an alternative representation */
        private boolean hasRepresentation = false;

        /** the parameter's alternative representation being used */
        private String representation;

        /** initialized? */
        private boolean initialized = false;

        @SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
        TestParameter(int index, Field field)
        throws ClassNotFoundException {

            // field type
            Class<?> type;

            // check type
            type = field.getType();
            // The enclosing anchor remembers the type of the field processed most recently; init()
            // reads it when expanding ALL_ENUM_VALUES.
            TestElementAnchor.this.theParaType = type;

            // current index in testParameters list
            this.index = index;

            // field
            this.field = field;

            // type
            this.type = Type.lookup(type);

            // get annotation and log format annotation
            this.parameter = field.getAnnotation(Parameter.class);
            this.format = field.getAnnotation(LogFormat.class);

            // annotated?
            if (this.parameter == null) {
                throw this.illegalArgument("field is not @Parameter-ized");
            }
            if (this.type == null) {
                throw this.unsupportedOperation(type.getSimpleName()+" is not a valid type for @Parameter-ized field");
            }
            if (Modifier.isFinal(field.getModifiers())) {
                throw this.unsupportedOperation("field may not be final");
            }

            // check which of (values, loopStart/loopEnd/loopStep, fromConfiguration, fromClass/fromClassField) exist
            boolean paramValues = parameter.values().trim().length() > 0;
            // A source counts as declared when its string is non-blank after trimming; fromClass
            // counts when it differs from its default, Parameter.class.
            boolean paramLoopStart = parameter.loopStart().trim().length() > 0;
            boolean paramLoopEnd = parameter.loopEnd().trim().length() > 0;
            boolean paramLoopStep = parameter.loopStep().trim().length() > 0;
            boolean paramFromClass = parameter.fromClass() != Parameter.class;
            boolean paramFromClassField = parameter.fromClassField().trim().length() > 0;
            boolean paramFromConfiguration = parameter.fromConfiguration().trim().length() > 0;

            // Mutual exclusion is checked first, completeness after: a loop needs all three bounds
            // and a field source needs both class and field. Example: loopStart and loopEnd
            // without loopStep pass the exclusion checks and fail on the loop completeness
            // message.
            if (paramValues && (paramLoopStart || paramLoopEnd || paramLoopStep)) {
                throw this.unsupportedOperation("may declare either values or loopStart/loopEnd/loopStep");
            } else if (paramValues && paramFromConfiguration) {
                throw this.unsupportedOperation("may declare either values or fromConfiguration");
            } else if (paramValues && (paramFromClass || paramFromClassField)) {
                throw this.unsupportedOperation("may declare either values or fromClass/fromClassField");
            } else if ((paramLoopStart || paramLoopEnd || paramLoopStep) && paramFromConfiguration) {
                throw this.unsupportedOperation("may declare either loopStart/loopEnd/loopStep or fromConfiguration");
            } else if ((paramLoopStart || paramLoopEnd || paramLoopStep) && (paramFromClass || paramFromClassField)) {
                throw this.unsupportedOperation("may declare either loopStart/loopEnd/loopStep or fromClass/fromClassField");
            } else if (paramFromConfiguration && (paramFromClass || paramFromClassField)) {
                throw this.unsupportedOperation("may declare either fromConfiguration or fromClass/fromClassField");
            } else if ((paramLoopStart || paramLoopEnd || paramLoopStep) && !(paramLoopStart && paramLoopEnd && paramLoopStep)) {
                // check that all of loopStart/loopEnd/loopStep exist
                throw this.unsupportedOperation("must declare loopStart and loopEnd and loopStep for loop parameterization");
            } else if ((paramFromClass || paramFromClassField) && !(paramFromClass && paramFromClassField)) {
                // check that both of fromClass/fromClassField exist
                throw this.unsupportedOperation("must declare fromClass and fromClassField for runtime parameterization");
            } else if (!paramValues && !paramLoopStart && !paramFromConfiguration && !paramFromClass) {
                // Partial loop and field declarations are already rejected above, so loopStart and
                // fromClass stand for their whole groups here.
                throw this.unsupportedOperation("must declare either values, or loopStart/loopEnd/loopStep, or fromConfiguration, or fromClass/fromClassField");
            } else {

                // set the underlying parameter algorithm type
                this.mode = paramValues ? Mode.STATIC_VALUES
                                        : (paramLoopStart && paramLoopEnd && paramLoopStep)
                                        ? Mode.STATIC_LOOP
                                        : paramFromConfiguration
                                        ? Mode.DYNAMIC_CONFIG
                                        : Mode.DYNAMIC_FIELD;

                // all tests depending on the mode
                switch (this.mode) {
                    case STATIC_VALUES :
                        if (this.type == Type.OTHER) {
                            throw this.unsupportedOperation("cannot have 'values' for type "+type.getSimpleName());
                        }
                        break;
                    // Loop bounds are parsed once and stored as a Loop in values; all integral
                    // types use Loop<Long> and are narrowed to the field type later in
                    // setNextParameterValue.
                    case STATIC_LOOP :
                        long lStt, lLmt, lStp;
                        Double dStt, dLmt, dStp;
                        Float fStt, fLmt, fStp;
                        switch (this.type) {
                            case BOOLEAN :
                            case ENUM :
                            case OTHER :
                            case STRING :
                                throw this.unsupportedOperation("cannot have loopStart/loopEnd/loopStep for type "+type.getSimpleName());
                            case DOUBLE :
                                try {
                                    dStt = Double.valueOf(parameter.loopStart().trim());
                                } catch (NumberFormatException ex) {
                                    throw this.illegalArgument("invalid double value loopStart="+parameter.loopStart(), ex);
                                }
                                try {
                                    dLmt = Double.valueOf(parameter.loopEnd().trim());
                                } catch (NumberFormatException ex) {
                                    throw this.illegalArgument("invalid double value loopEnd="+parameter.loopEnd(), ex);
                                }
                                try {
                                    dStp = Double.valueOf(parameter.loopStep().trim());
                                } catch (NumberFormatException ex) {
                                    throw this.illegalArgument("invalid double value loopStep="+parameter.loopStep(), ex);
                                }
                                this.values = new TestParameter.Loop<Double> (dStt, dLmt, dStp);
                                break;
                            case FLOAT :
                                try {
                                    fStt = Float.valueOf(parameter.loopStart().trim());
                                } catch (NumberFormatException ex) {
                                    throw this.illegalArgument("invalid float value loopStart="+parameter.loopStart(), ex);
                                }
                                try {
                                    fLmt = Float.valueOf(parameter.loopEnd().trim());
                                } catch (NumberFormatException ex) {
                                    throw this.illegalArgument("invalid float value loopEnd="+parameter.loopEnd(), ex);
                                }
                                try {
                                    fStp = Float.valueOf(parameter.loopStep().trim());
                                } catch (NumberFormatException ex) {
                                    throw this.illegalArgument("invalid float value loopStep="+parameter.loopStep(), ex);
                                }
                                this.values = new TestParameter.Loop<Float> (fStt, fLmt, fStp);
                                break;
                            case BYTE :
                            case CHAR :
                            case SHORT :
                            case INT :
                            case LONG :
                                try {
                                    lStt = StringUtil.parseLong(parameter.loopStart().trim());
                                } catch (NumberFormatException ex) {
                                    throw this.illegalArgument("invalid "+type.getSimpleName()+" value loopStart="+parameter.loopStart(), ex);
                                }
                                try {
                                    lLmt = StringUtil.parseLong(parameter.loopEnd().trim());
                                } catch (NumberFormatException ex) {
                                    throw this.illegalArgument("invalid "+type.getSimpleName()+" value loopEnd="+parameter.loopEnd(), ex);
                                }
                                try {
                                    lStp = StringUtil.parseLong(parameter.loopStep().trim());
                                } catch (NumberFormatException ex) {
                                    throw this.illegalArgument("invalid "+type.getSimpleName()+" value loopStep="+parameter.loopStep(), ex);
                                }
                                switch (this.type) {
                                    case BYTE :
                                        // Integral bounds accept the signed minimum up to the
                                        // unsigned maximum: -128..255 for byte (255 = 127 -
                                        // (-128)), so both signed and unsigned spellings fit; char
                                        // takes 0..65535, short -32768..65535 and int up to
                                        // 4294967295.
                                        if ((lStt < Byte.MIN_VALUE) || (lStt > BYTE_MAX_VALUE_UNSIGNED)) {
                                            throw this.illegalArgument("value loopStart="+parameter.loopStart()+" is out of range for byte (has more than 8 significant bits)");
                                        }
                                        if ((lLmt < Byte.MIN_VALUE) || (lLmt > BYTE_MAX_VALUE_UNSIGNED)) {
                                            throw this.illegalArgument("value loopEnd="+parameter.loopEnd()+" is out of range for byte (has more than 8 significant bits)");
                                        }
                                        if ((lStp < Byte.MIN_VALUE) || (lStp > BYTE_MAX_VALUE_UNSIGNED)) {
                                            throw this.illegalArgument("value loopStep="+parameter.loopStep()+" is out of range for byte (has more than 8 significant bits)");
                                        }
                                        this.values = new TestParameter.Loop<Long>(lStt, lLmt, lStp);
                                        break;
                                    case CHAR :
                                        if ((lStt < Character.MIN_VALUE) || (lStt > Character.MAX_VALUE)) {
                                            throw this.illegalArgument("value loopStart="+parameter.loopStart()+" is out of range for char (is negative or has more than 16 significant bits)");
                                        }
                                        if ((lLmt < Character.MIN_VALUE) || (lLmt > Character.MAX_VALUE)) {
                                            throw this.illegalArgument("value loopEnd="+parameter.loopEnd()+" is out of range for char (is negative or has more than 16 significant bits)");
                                        }
                                        if ((lStp < Character.MIN_VALUE) || (lStp > Character.MAX_VALUE)) {
                                            throw this.illegalArgument("value loopStep="+parameter.loopStep()+" is out of range for char (is negative or has more than 16 significant bits)");
                                        }
                                        this.values = new TestParameter.Loop<Long>(lStt, lLmt, lStp);
                                        break;
                                    case SHORT :
                                        if ((lStt < Short.MIN_VALUE) || (lStt > SHORT_MAX_VALUE_UNSIGNED)) {
                                            throw this.illegalArgument("value loopStart="+parameter.loopStart()+" is out of range for short (has more than 16 significant bits)");
                                        }
                                        if ((lLmt < Short.MIN_VALUE) || (lLmt > SHORT_MAX_VALUE_UNSIGNED)) {
                                            throw this.illegalArgument("value loopEnd="+parameter.loopEnd()+" is out of range for short (has more than 16 significant bits)");
                                        }
                                        if ((lStp < Short.MIN_VALUE) || (lStp > SHORT_MAX_VALUE_UNSIGNED)) {
                                            throw this.illegalArgument("value loopStep="+parameter.loopStep()+" is out of range for short (has more than 16 significant bits)");
                                        }
                                        this.values = new TestParameter.Loop<Long>(lStt, lLmt, lStp);
                                        break;
                                    case INT :
                                        if ((lStt < Integer.MIN_VALUE) || (lStt > INT_MAX_VALUE_UNSIGNED)) {
                                            throw this.illegalArgument("value loopStart="+parameter.loopStart()+" is out of range for int (has more than 32 significant bits)");
                                        }
                                        if ((lLmt < Integer.MIN_VALUE) || (lLmt > INT_MAX_VALUE_UNSIGNED)) {
                                            throw this.illegalArgument("value loopEnd="+parameter.loopEnd()+" is out of range for int (has more than 32 significant bits)");
                                        }
                                        if ((lStp < Integer.MIN_VALUE) || (lStp > INT_MAX_VALUE_UNSIGNED)) {
                                            throw this.illegalArgument("value loopStep="+parameter.loopStep()+" is out of range for int (has more than 32 significant bits)");
                                        }
                                        this.values = new TestParameter.Loop<Long>(lStt, lLmt, lStp);
                                        break;
                                    case LONG :
                                        // long needs no check beyond the parse itself.
                                        this.values = new TestParameter.Loop<Long>(lStt, lLmt, lStp);
                                        break;
                                    default :
                                        throw this.illegalState("implementation corrupt, please fix");
                                }
                                break;
                        }
                        break;
                    case DYNAMIC_CONFIG :
                        {
                            // The key must start with '[' and contain exactly one ']': "[Params]"
                            // selects every entry of section Params, "[Params]sizes" the values of
                            // key sizes; the configuration itself is read in init().
                            String key = parameter.fromConfiguration().trim();
                            if (!(key.startsWith("[") && (key.indexOf(']') >= 0) && (key.indexOf(']') == key.lastIndexOf(']')))) {
                                throw this.illegalArgument("invalid value fromConfiguration="+key+" (value must be either \"[<config-section-name]\" or \"[<config-section-name]<key-name>\")");
                            }
                            if (this.type == Type.OTHER) {
                                throw this.unsupportedOperation("cannot have 'fromConfiguration' for type "+type.getSimpleName());
                            }
                        }
                        break;
                    case DYNAMIC_FIELD :
                        try {
                            // The source field is searched in fromClass and its superclasses. If
                            // fromClass is neither this element's class nor an ancestor's, there
                            // is no instance to read from, so the field must be static.
                            Field f = getParameterField(parameter.fromClass(), parameter.fromClassField().trim(), false);
                            Class<?> c = f.getType();
                            // check access mode
                            if (getParameterSourceElement(parameter.fromClass()) == null) {
                                // fromClass is not a surrounding test element: field must be static
                                if (!Modifier.isStatic(f.getModifiers())) {
                                    throw this.unsupportedOperation("fromClassField="+f.getName()+" of fromClass="+parameter.fromClass().getSimpleName()+".class must be static (since "+parameter.fromClass().getSimpleName()+" is not a surrounding test element)");
                                }
                            }
                            // check types: a is true if the field's elements are not assignable
                            boolean a = !(Collection.class.isAssignableFrom(c) || Iterator.class.isAssignableFrom(c) || Iterable.class.isAssignableFrom(c) || (c == String[].class)); // not a collection
                            // a marks an incompatible source. Collections, iterators, iterables
                            // and String[] always pass, because their elements are only checked
                            // when values are set.
                            switch (this.type) {
                                case BOOLEAN :
                                    a &= !((c == boolean[].class) || (c == Boolean[].class)); // not an boolean array
                                    break;
                                case DOUBLE :
                                case FLOAT :
                                    a &= !((c == float[].class) || (c == Float[].class) || (c == double[].class) || (c == Double[].class)); // not a floating point array either
                                    // fall through: integral arrays are accepted as well
                                case BYTE :
                                case CHAR :
                                case SHORT :
                                case INT :
                                case LONG :
                                    a &= !((c == byte[].class) || (c == Byte[].class) || (c == char[].class) || (c == Character[].class) || (c == short[].class) || (c == Short[].class) || (c == int[].class) || (c == Integer[].class) || (c == long[].class) || (c == Long[].class)); // not an integral array
                                    break;
                                case STRING :
                                    // For String fields any one-dimensional array passes, since
                                    // non-string elements are formatted through LogUtil when set.
                                    a &= !((c.isArray() && !c.getComponentType().isArray()) || (c == String[].class)); // not an array and not a String[2D] array
                                    break;
                                case ENUM :
                                    // An enum field only takes arrays of its own enum type.
                                    a &= !(c.isArray() && c.getComponentType().isEnum() && (c.getComponentType() == type)); // not an enum array
                                    break;
                                case OTHER :
                                    a = !(Collection.class.isAssignableFrom(c) || Iterator.class.isAssignableFrom(c) || Iterable.class.isAssignableFrom(c) ||
                                         c.isArray() || type.isAssignableFrom(c.getComponentType()));
                                    break;
                                default :
                                    throw this.illegalState("unknown @Parameter type: "+this.type);
                            }
                            if (a) {
                                throw this.unsupportedOperation("elements of "+parameter.fromClass().getSimpleName()+'.'+f.getName()+"'s type "+c.getSimpleName()+" are not assignable to field's type "+type.getSimpleName());
                            }
                        } catch (NoSuchFieldException ex) {
                            throw this.illegalArgument("invalid value fromClassField="+parameter.fromClassField()+" (field is not declared in fromClass="+parameter.fromClass().getSimpleName()+".class)", ex);
                        }
                        break;
                }

                // test cartesian product...
                String paramTupel = parameter.cartesianProductWith().trim();
                // cartesianProductWith must name another @Parameter field of this element's class
                // or its superclasses; the link itself is made later in isParameterized() via
                // setCartesianProductWith.
                try {
                    Field f;
                    // ...if tupeled field exists
                    if ((paramTupel.length() > 0) && (f = getParameterField(TestElementAnchor.this.getElementClass(), paramTupel, true)) != null) {
                        if (f.equals(field)) {
                            throw this.illegalArgument("cannot build cartesian product with same field");
                        }
                        if (f.getAnnotation(Parameter.class) == null) {
                            throw this.illegalArgument("invalid value cartesianProductWith="+paramTupel+" (field "+paramTupel+" is not @Parameter-ized)");
                        }
                    }
                } catch (NoSuchFieldException ex) {
                    throw this.illegalArgument("invalid value cartesianProductWith="+paramTupel+" (field "+paramTupel+" is not declared in test element "+TestElementAnchor.this.getElementClass().getSimpleName()+".class)", ex);
                }

                // set field accessible
                field.setAccessible(true);

            }

        }

        /**
         * Derived from the annotation text, so it is true before the partner is linked.
         */
        boolean hasCartesianProduct() {
            return (this.getCartesianProductName().length() > 0);
        }

        int getMaxIndex() {
            // Highest index along the partner chain, e.g. a(0)->b(3) gives 3; execute() sizes the
            // customizeNameAndID arrays from it.
            return (this.tupelWith != null) ? Math.max(this.index, this.tupelWith.getMaxIndex()) : this.index;
        }

        String getName() {
            return this.field.getName();
        }

        String getFieldName() {
            // Qualified with the declaring class, e.g. "Base.size", to tell duplicates apart in
            // error messages.
            return this.field.getDeclaringClass().getSimpleName()+'.'+this.field.getName();
        }

        Class<?> getFieldType() {
            return this.field.getType();
        }

        Parameter getAnnotation() {
            return this.parameter;
        }

        Description getDescription() {
            // Read from the field on each call rather than cached.
            return this.field.getAnnotation(Description.class);
        }

        LogFormat getLogFormat() {
            return this.format;
        }

        String getCartesianProductName() {
            return this.parameter.cartesianProductWith().trim();
        }

        TestParameter getCartesianProduct() {
            return this.tupelWith;
        }

        /**
         * Set tupel relationship with the given parameter. This guarantees that no cyclic tupels exist.
         * @param partner
         */
        void setCartesianProductWith(TestParameter partner) {
            // no cyclic dependencies
            StringBuilder s = new StringBuilder(this.getName());
            // Follows the partner chain from the new partner; meeting this parameter again means a
            // cycle. Example: with a->b already set, linking b->a builds "b->a->b" and throws.
            TestParameter partner1 = partner;
            while (partner1 != null) {
                s.append("->").append(partner1.getName());
                if (partner1 == this) {
                    throw this.illegalState("cannot build cyclic cartesian product ("+s.toString()+')');
                }
                partner1 = partner1.tupelWith;
            }
            // tupel dependencies exlusively in one direction
            if ((this.tupelWith != null) && (this.tupelWith != partner)) {
                throw this.illegalState("can either build cartesian product ("+this.getName()+"->"+this.tupelWith.getName()+") or ("+this.getName()+"->"+partner.getName()+"), not both");
            }
            if ((partner.tupeledWith != null) && (partner.tupeledWith != this)) {
                throw this.illegalState("cannot build cartesian product ("+this.getName()+"->"+partner.getName()+"); '"+partner.getName()+"' is already in cartesian product ("+partner.tupeledWith.getName()+"->"+partner.getName()+')');
            }
            // Each parameter links to at most one partner and is partner of at most one owner; the
            // checks above let the same pair be linked again.
            this.tupelWith = partner;
            // save partner of this tupel
            partner.tupeledWith = this;
        }

        /**
         * Finds this or a surrounding test element anchor whose class is the given class.
         * @param cls
         * @return the anchor or <code>null</code> if there is none
         */
        private TestElementAnchor getParameterSourceElement(Class<?> cls) {
            // Walks from this anchor upward comparing loaded classes; null when no anchor matches
            // or a class cannot be loaded.
            TestElementAnchor a = TestElementAnchor.this;
            try {
                while ((a != null) && (a.getElementClass() != cls)) {
                    a = a.getParent();
                }
            } catch (ClassNotFoundException ex) {
                a = null;
            }
            return a;
        }

        TestElementAnchor getSourceElement() {
            // The anchor that declared this parameter, which ParameterInfo compares against to
            // decide inheritance.
            return TestElementAnchor.this;
        }

        /**
         * Looks up a declared field in the class and its superclasses below TestElement.
         * @param cls
         * @param name
         * @param checkParameterized
         * @return the field
         * @throws NoSuchFieldException
         */
        private Field getParameterField(Class<?> cls, String name, boolean checkParameterized)
        throws NoSuchFieldException {
            // Searches the declared fields of cls and its superclasses, giving up with the last
            // NoSuchFieldException once the class directly below TestElement has been searched.
            // With checkParameterized a field without @Parameter counts as missing, so the search
            // continues upward.
            for ( ; ; ) {
                try {
                    Field f = cls.getDeclaredField(name);
                    // does it have a @Parameter annotation?
                    if (checkParameterized && (f.getAnnotation(Parameter.class) == null)) {
                        throw new NoSuchFieldException(name);
                    }
                    return f;
                } catch (NoSuchFieldException ignore) {
                    // check if the current class' superclass is TestElement...
                    if (cls.getSuperclass() != TestElement.class) {
                        // ...else, search again with the superclass
                        cls = cls.getSuperclass();
                    } else {
                        throw ignore;
                    }
                }
            }
        }

        String getRepresentation() {
            // Removes the partner part, '*' included. Example: "@a=1*@b=2" with partner text
            // "@b=2" drops 5 characters and leaves "@a=1".
            String s = this.toString();
            if ((this.tupelWith != null)) {
                // remove sub-tupel
                s = s.substring(0, s.length()-(this.tupelWith.toString().length()+1)); // + '*' for tupel
            }
            return s;
        }

        void setRepresentation(String rep) {
            // store the representation
            this.hasRepresentation = true;
            this.representation = rep;
        }

        Object getValue() {
            // Values are only reported while the owning anchor runs an instance.
            return (TestElementAnchor.this.instance != null) ? this.currentValue : null;
        }

        @Override
        public String toString() {
            // Three forms: without a running instance "@name"; with one "@name=value" formatted
            // with @LogFormat; with a representation only that text. A partner's text follows
            // after '*', e.g. "@a=1*@b=x_y".
            StringBuilder p = new StringBuilder();
            if ((TestElementAnchor.this.instance == null) || !this.hasRepresentation) {
                p.append('@').append(this.getName());
            }
            if (TestElementAnchor.this.instance != null) {
                String s;
                if (this.hasRepresentation) {
                    s = (this.representation != null) ? this.representation : "";
                } else {
                    s = LogUtil.toString(this.currentValue, this.format, true);
                    // limit string-length
                    if (restrictParamLength) {
                        // With restrictParamLength the value part is cut to paramLength characters
                        // ending in an ellipsis, keeping a closing quote. Example with 32: a
                        // 40-character quoted string keeps its first 30 characters, then the
                        // ellipsis and the quote; an unquoted one keeps 31 plus the ellipsis.
                        if (s.length() > paramLength) {
                            if (s.startsWith("\"") && s.endsWith("\"")) {
                                s = (s.substring(0, paramLength - 2) + "\u2026\"");
                            } else {
                                s = (s.substring(0, paramLength - 1) + "\u2026");
                            }
                        }
                    }
                    p.append('=');
                }
                // Whitespace in the value or representation becomes '_', so names and IDs contain
                // no blanks, e.g. "a b" shows as "a_b".
                char[] chars = s.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    if (Character.isWhitespace(chars[i])) {
                        // replace all whitespace characters with underscores
                        chars[i] = '_';
                    }
                }
                p.append(chars);
            }
            String tupel = null;
            if ((this.tupelWith != null) && ((tupel = this.tupelWith.toString()).length() > 0)) {
                // *tupelValue
                p.append('*').append(tupel);
            }
            return p.toString();
        }

        void storeToArray(TestParameter[] p, String[] s) {
            String v = this.toString();
            int sub = 0;
            // my parameter
            p[this.index] = this;
            if (this.tupelWith != null) {
                // my tupels recursively
                this.tupelWith.storeToArray(p,s);
                // remove partner representation
                sub = this.tupelWith.toString().length()+1; // +1 for '*'
            }
            s[this.index] = v.substring(0, v.length()-sub);
        }

        /**
         * Initialize the parameter values.
         *
         * @return <tt>true</tt> iff the parameter contans at least one value
         */
        boolean init() {
            // Builds the value source on the first call and only restarts it afterwards;
            // setNextParameterValue clears initialized, so each later call starts from the first
            // value again. Returns whether this parameter and, recursively, every partner in its
            // chain have a value.
            if (!this.initialized) {
                List<Object> vals = null;

                // check for mode
                if (this.mode != null) {
                    // Clears the representation and current value so a restarted source starts
                    // clean.
                    this.hasRepresentation = false;
                    this.representation = null;
                    this.currentValue = null;
                } else {
                    throw this.illegalState("illegal @Parameter mode: "+this.mode);
                }

                // refresh parameter
                if (this.values != null) {
                    // reset iterator
                    switch (this.mode) {
                        // Stored values are reused: iterables yield a fresh iterator, a loop is
                        // restarted from a copy so the stored Loop itself is never advanced, and a
                        // source that is a bare Iterator cannot be replayed and throws.
                        case STATIC_VALUES :
                        case DYNAMIC_CONFIG :
                        case DYNAMIC_FIELD :
                            if (this.values instanceof Iterator) {
                                throw this.unsupportedOperation("cannot re-initialize parameter from an iterator");
                            }
                            this.currentValues = ((Iterable<?>) this.values).iterator();
                            break;
                        case STATIC_LOOP :
                            this.currentValues = ((Loop<?>) this.values).clone();
                            break;
                        default :
                            throw this.illegalState("unknown @Parameter mode: "+this.mode);
                    }
                } else {
                    // new iterator
                    switch (this.mode) {
                        case STATIC_VALUES :
                            char[] temp;
                            // initialize list from annotation
                            if (this.type == Type.CHAR) {
                                // For char fields each character of the trimmed string is one
                                // value, e.g. "abc" gives 'a', 'b', 'c'.
                                temp = this.parameter.values().trim().toCharArray();
                                vals = new ArrayList<Object>(temp.length);
                                for (char t : temp) {
                                    vals.add(Character.valueOf(t));
                                }
                            } else if ((this.type == Type.ENUM) && this.parameter.values().equalsIgnoreCase("ALL_ENUM_VALUES")) {
                                // For an enum field the literal ALL_ENUM_VALUES, in any letter
                                // case, expands to every constant of the type remembered in
                                // theParaType.
                                vals = new ArrayList<Object>();
                                Object[] oa = (TestElementAnchor.this.theParaType).getEnumConstants();
                                for (int i = 0; i < oa.length; i++) {
                                    vals.add(oa[i]);
                                }
                            }
                            if (vals == null) {
                                // Any other type is split by StringUtil.splitMultiValues;
                                // conversion to the field type happens in setNextParameterValue.
                                vals = new ArrayList<Object>(Arrays.asList(StringUtil.splitMultiValues(this.parameter.values(), false)));
                            }
                            this.values = vals;
                            this.currentValues = vals.iterator();
                            break;
                        case DYNAMIC_CONFIG :
                            ConfigSection cs = null;
                            String key = this.parameter.fromConfiguration().trim();
                            Configuration config = TRex.getCurrentTestRun().getConfiguration();
                            // The text between '[' and ']' names the section and the rest is the
                            // key, e.g. "[Params]sizes" gives section "Params" and key "sizes"; an
                            // empty key takes every entry of the section.
                            cs = config.getSection(key.substring(1, key.indexOf(']')));
                            key = key.substring(key.indexOf(']')+1);
                            vals = new ArrayList<Object>();
                            // get parameter value from configuration
                            if (key.length() == 0) {
                                for (String elem : cs) {
                                    vals.add(elem);
                                }
                            } else if (this.type == Type.CHAR) {
                                // multiple values in form of a string with 'abcdef' -> [a,b,c,d,e,f]
                                temp = cs.getValue(key, "").trim().toCharArray();
                                // For char fields a key's value is split into characters; an
                                // absent key defaults to "" and gives no values.
                                for (char t : temp) {
                                    vals.add(Character.valueOf(t));
                                }
                            } else {
                                // Other types take the key's multi-value list, with an empty array
                                // as default.
                                for (String elem : cs.getValue(key, new String[0], new char[0])) {
                                    vals.add(elem);
                                }
                            }
                            this.values = vals;
                            this.currentValues = vals.iterator();
                            break;
                        case DYNAMIC_FIELD :
                            // Reads fromClassField from the matching running ancestor instance, or
                            // statically with a null target when fromClass is no surrounding
                            // element; a null field value is rejected.
                            Field fld = Reflector.getAccessibleField(this.parameter.fromClass(), this.parameter.fromClassField().trim());
                            Class<?> c = fld.getType();
                            TestElementAnchor anchor = this.getParameterSourceElement(this.parameter.fromClass());
                            int n;
                            vals = new ArrayList<Object>();
                            Object o = Reflector.getField(fld, (anchor != null) ? anchor.instance : null);
                            if (o == null) {
                                throw this.unsupportedOperation("fromClassField="+fld.getName()+" of fromClass="+this.parameter.fromClass().getSimpleName()+".class is <null>");
                            }
                            // Collections and arrays are copied into a list here, so later changes
                            // to the source are not seen; an Iterator is used as is and can only
                            // be walked once; an Iterable is kept and iterated afresh on each
                            // restart.
                            if (Collection.class.isAssignableFrom(c)) {
                                for (Object elem : (Collection<?>) o) {
                                    vals.add(elem);
                                }
                                this.values = vals;
                                this.currentValues = vals.iterator();
                            } else if (Iterator.class.isAssignableFrom(c)) {
                                this.values = this.currentValues = (Iterator<?>) o;
                            } else if (Iterable.class.isAssignableFrom(c)) {
                                this.values = o;
                                this.currentValues = ((Iterable<?>) o).iterator();
                            } else if (c.isArray()) {
                                n = Array.getLength(o);
                                for (int i = 0; i < n; i++) {
                                    vals.add(Array.get(o, i));
                                }
                                this.values = vals;
                                this.currentValues = vals.iterator();
                            } else {
                                throw this.unsupportedOperation("fromClassField="+fld.getName()+" of fromClass="+this.parameter.fromClass().getSimpleName()+".class has unsupported type "+c.getSimpleName());
                            }
                            break;
                        case STATIC_LOOP :
                            // Loop values were created in the constructor, so a loop never needs
                            // building here.
                            break;
                        default :
                            throw this.illegalState("unknown @Parameter mode: "+this.mode);
                    }
                }

                // init complete
                this.initialized = true;
            }

            // return whether there is a value left or not
            return this.currentValues.hasNext() && ((this.tupelWith == null) || this.tupelWith.init());

        }

        /**
         * Set the next parameter value into the test element instance
         *
         * @return <tt>true</tt> iff the parameter was successfully updated with a new value
         */
        boolean setNextParameterValue() {
            // Advances like an odometer with this parameter as the slower digit: the partner chain
            // advances first, and only when it is exhausted, or when this parameter has no current
            // value yet, does this parameter take its next value and restart the partner. Example:
            // a over {1,2} with partner b over {x,y} yields (1,x), (1,y), (2,x), (2,y), then
            // false.
            Object o;

            // refresh parameter
            this.hasRepresentation = false;
            this.representation = null;
            // Clearing initialized lets the next init() call restart this parameter's source,
            // which is how an owner restarts its partner.
            this.initialized = false;

            // cartesian product?
            if ((this.currentValue == null) || (this.tupelWith == null) || !this.tupelWith.setNextParameterValue()) {
                // no previous value, no cartesian product or no cartesian product data left

                // next leaf
                if (!this.currentValues.hasNext()) {
                    // Exhausted: false tells execute() there is no further combination.
                    return false;
                }

                // new value
                o = this.currentValues.next();

                // type conversion to the field's type
                switch (this.type) {
                    // Integral conversions parse strings to long and accept the signed minimum up
                    // to the unsigned maximum. Example: "200" for a byte field passes the
                    // -128..255 check and is stored as (byte) 200 = -56.
                    case BYTE :
                        if (o instanceof String) {
                            o = StringUtil.parseLong((String) o);
                        }
                        if (o instanceof Short || o instanceof Integer || o instanceof Long) {
                            // check range
                            long val = ((Number) o).longValue();
                            if (val < Byte.MIN_VALUE || val > BYTE_MAX_VALUE_UNSIGNED) {
                                throw this.illegalArgument("value "+val+" is out of range for byte (has more than 8 significant bits)");
                            }
                            o = (byte) val;
                        } else if (o instanceof Character) {
                            // check range
                            char val = ((Character) o).charValue();
                            // Characters are unsigned, so only the upper bound applies.
                            if (val > BYTE_MAX_VALUE_UNSIGNED) {
                                throw this.illegalArgument("value "+(int) val+" is out of range for byte (has more than 8 significant bits)");
                            }
                            o = (byte) val;
                        } else if (o != null && !(o instanceof Byte)) {
                            throw this.illegalArgument("type "+o.getClass().getSimpleName()+" is not assignable to field's type "+this.field.getType().getSimpleName());
                        }
                        break;
                    case SHORT :
                        if (o instanceof String) {
                            o = StringUtil.parseLong((String) o);
                        }
                        // short accepts -32768..65535, so 40000 becomes (short) 40000 = -25536.
                        if (o instanceof Integer || o instanceof Long) {
                            // check range
                            long val = ((Number) o).longValue();
                            if (val < Short.MIN_VALUE || val > SHORT_MAX_VALUE_UNSIGNED) {
                                throw this.illegalArgument("value "+val+" is out of range for short (has more than 16 significant bits)");
                            }
                            o = (short) val;
                        } else if (o instanceof Character) {
                            o = (short) ((Character) o).charValue();
                        } else if (o != null && !(o instanceof Byte) && !(o instanceof Short)) {
                            throw this.illegalArgument("type "+o.getClass().getSimpleName()+" is not assignable to field's type "+this.field.getType().getSimpleName());
                        }
                        break;
                    case INT :
                        if (o instanceof String) {
                            o = StringUtil.parseLong((String) o);
                        }
                        // int accepts up to 4294967295, so 3000000000 becomes (int) 3000000000 =
                        // -1294967296.
                        if (o instanceof Long) {
                            // check range
                            long val = ((Number) o).longValue();
                            if (val < Integer.MIN_VALUE || val > INT_MAX_VALUE_UNSIGNED) {
                                throw this.illegalArgument("value "+val+" is out of range for int (has more than 32 significant bits)");
                            }
                            o = (int) val;
                        } else if (o instanceof Character) {
                            o = (int) ((Character) o).charValue();
                        } else if (o != null && !(o instanceof Byte) && !(o instanceof Short) && !(o instanceof Integer)) {
                            throw this.illegalArgument("type "+o.getClass().getSimpleName()+" is not assignable to field's type "+this.field.getType().getSimpleName());
                        }
                        break;
                    case LONG :
                        if (o instanceof String) {
                            o = StringUtil.parseLong((String) o);
                        } else if (o instanceof Character) {
                            o = (int) ((Character) o).charValue();
                        } else if (o != null && !(o instanceof Byte) && !(o instanceof Short) && !(o instanceof Integer) && !(o instanceof Long)) {
                            throw this.illegalArgument("type "+o.getClass().getSimpleName()+" is not assignable to field's type "+this.field.getType().getSimpleName());
                        }
                        break;
                    // Strings are parsed by StringUtil.parseBoolean; other non-Boolean values are
                    // rejected.
                    case BOOLEAN :
                        if (o instanceof String) {
                            o = StringUtil.parseBoolean((String) o);
                        } else if (o != null && !(o instanceof Boolean)) {
                            throw this.illegalArgument("type "+o.getClass().getSimpleName()+" is not assignable to field's type "+this.field.getType().getSimpleName());
                        }
                        break;
                    // A string must be exactly one character long; integers must lie within
                    // 0..65535.
                    case CHAR :
                        if (o instanceof String) {
                            if (((String) o).length() == 1) {
                                o = ((String) o).charAt(0);
                            } else {
                                throw this.illegalArgument("value \""+(String) o+"\" cannot be assigned to field's type "+this.field.getType().getSimpleName());
                            }
                        } else if (o instanceof Byte || o instanceof Short) {
                            o = (char) ((Number) o).intValue();
                        } else if (o instanceof Integer || o instanceof Long) {
                            // check range
                            long val = ((Number) o).longValue();
                            if (val < Character.MIN_VALUE || val > Character.MAX_VALUE) {
                                throw this.illegalArgument("value "+val+" is out of range for char (is negative or has more than 16 significant bits)");
                            }
                            o = (char) val;
                        } else if (o != null && !(o instanceof Character)) {
                            throw this.illegalArgument("type "+o.getClass().getSimpleName()+" is not assignable to field's type "+this.field.getType().getSimpleName());
                        }
                        break;
                    case FLOAT :
                        if (o instanceof String) {
                            try {
                                o = Float.valueOf(((String) o).trim());
                            } catch (NumberFormatException ex) {
                                throw this.illegalArgument("invalid float value: "+((String) o).trim(), ex);
                            }
                        }
                        // A double is accepted only if its decimal text equals that of its float
                        // cast. Example: 0.5 passes as "0.5"; 0.123456789 fails because the float
                        // prints as 0.12345679; 1.0E40 fails because the cast gives Infinity.
                        if (o instanceof Double) {
                            // check that the value is representable as float
                            double val = ((Double) o).doubleValue();
                            float nval = (float) val;
                            if (!(Double.toString(val).equals(Float.toString(nval)))) {
                                throw this.illegalArgument("value "+val+" is out of range for float (cast would lead to value "+nval+')');
                            }
                            o = nval;
                        } else if (o instanceof Character) {
                            o = ((float) (char) ((Character) o));
                        } else if (o != null && !(o instanceof Float)) {
                            throw this.illegalArgument("type "+o.getClass().getSimpleName()+" is not assignable to field's type "+this.field.getType().getSimpleName());
                        }
                        break;
                    case DOUBLE :
                        if (o instanceof String) {
                            try {
                                o = Double.valueOf(((String) o).trim());
                            } catch (NumberFormatException ex) {
                                throw this.illegalArgument("invalid double value: "+((String) o).trim(), ex);
                            }
                        } else if (o instanceof Character) {
                            o = ((double) (char) ((Character) o));
                        } else if (o != null && !(o instanceof Float) && !(o instanceof Double)) {
                            throw this.illegalArgument("type "+o.getClass().getSimpleName()+" is not assignable to field's type "+this.field.getType().getSimpleName());
                        }
                        break;
                    // Non-string values are formatted with LogUtil using the field's @LogFormat.
                    case STRING :
                        if ((o != null) && !(o instanceof String)) {
                            // convert into string
                            o = LogUtil.toString(o, this.format, true);
                        }
                        break;
                    case ENUM :
                        // Strings are matched against constant names after trimming, e.g. " RED "
                        // finds RED; an unknown name becomes an IllegalArgumentException naming
                        // the enum.
                        if (o instanceof String) {
                            try {
                                o = Enum.valueOf(this.field.getType().asSubclass(Enum.class), ((String) o).trim());
                            } catch (IllegalArgumentException ex) {
                                throw this.illegalArgument("invalid enum constant value \""+((String) o).trim()+"\" for enum "+this.field.getType().getSimpleName(), ex);
                            } catch (ClassCastException ex) {
                                throw this.illegalState("field type "+this.field.getType().getSimpleName()+" is not an enum type", ex);
                            }
                        } else if ((o != null) && !o.getClass().isEnum() && (((Enum<?>)o).getDeclaringClass() != this.field.getType())) {
                            throw this.illegalArgument("type "+o.getClass().getSimpleName()+" is not assignable to field's type "+this.field.getType().getSimpleName());
                        }
                        break;
                    case OTHER :
                        // OTHER values must be instances of the field's declared type; null is
                        // accepted.
                        if ((o != null) && !(this.field.getType().isAssignableFrom(o.getClass()))) {
                            throw this.illegalArgument("type "+o.getClass().getSimpleName()+" is not assignable to field's type "+this.field.getType().getSimpleName());
                        }
                        break;
                    default :
                        throw this.illegalState("unknown @Parameter type: "+this.type);
                }

                // alter the instance field
                this.currentValue = o;
                // The converted value is remembered even without an instance and written into the
                // field only while one exists; a partner is then restarted and given its first
                // value, and its result decides whether the combination is complete.
                if (TestElementAnchor.this.instance != null) {
                    Reflector.setField(this.field, TestElementAnchor.this.instance, o);
                }

                // continue with the tupel partner, if any
                return (this.tupelWith != null) ? this.tupelWith.init() && this.tupelWith.setNextParameterValue() : true;

            }

            // the tupel partner advanced: set the current value again
            if (TestElementAnchor.this.instance != null) {
                // Only the partner advanced; the value is written again because each variant gets
                // a new instance whose field has not been set yet.
                Reflector.setField(this.field, TestElementAnchor.this.instance, this.currentValue);
            }
            return true;

        }

        /**
         * Returns an IllegalArgumentException with the given message, including the field and test element name.
         */
        IllegalArgumentException illegalArgument(String msg) {
            // Names the element by the running instance's simple class name, or else by the anchor
            // name after its last '.', with '$' shown as '.'; e.g. "pkg.Outer$Inner" gives
            // "@Parameter field f: msg [test element Outer.Inner]".
            String name = (TestElementAnchor.this.instance != null) ? TestElementAnchor.this.instance.getClass().getSimpleName() : TestElementAnchor.this.name;
            if ((TestElementAnchor.this.instance == null) && (name.indexOf('.') >= 0)) {
                name = name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
            }
            return new IllegalArgumentException("@Parameter field "+this.getName()+": "+msg+" [test element "+name+']');
        }

        /**
         * Returns an IllegalArgumentException with the given message and cause.
         */
        IllegalArgumentException illegalArgument(String msg, Throwable cause) {
            // initCause returns Throwable, hence the cast back to the concrete type.
            return (IllegalArgumentException) this.illegalArgument(msg).initCause(cause);
        }

        /**
         * Returns an UnsupportedOperationException with the given message, including the field and test element name.
         */
        UnsupportedOperationException unsupportedOperation(String msg) {
            String name = (TestElementAnchor.this.instance != null) ? TestElementAnchor.this.instance.getClass().getSimpleName() : TestElementAnchor.this.name;
            if ((TestElementAnchor.this.instance == null) && (name.indexOf('.') >= 0)) {
                name = name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
            }
            return new UnsupportedOperationException("@Parameter field "+this.getName()+": "+msg+" [test element "+name+']');
        }

        /**
         * Returns an IllegalStateException with the given message, including the field and test element name.
         */
        IllegalStateException illegalState(String msg) {
            String name = (TestElementAnchor.this.instance != null) ? TestElementAnchor.this.instance.getClass().getSimpleName() : TestElementAnchor.this.name;
            if ((TestElementAnchor.this.instance == null) && (name.indexOf('.') >= 0)) {
                name = name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
            }
            return new IllegalStateException("@Parameter field "+this.getName()+": "+msg+" [test element "+name+']');
        }

        /**
         * Returns an IllegalStateException with the given message and cause.
         */
        IllegalStateException illegalState(String msg, Throwable cause) {
            return (IllegalStateException) this.illegalState(msg).initCause(cause);
        }

        /**
         * Class to retrieve the values of a LOOP
         * @param <N> Type of loop
         */
        class Loop<N extends Number> implements Cloneable, Iterator<N> {

            /**
             * A lazy look-ahead iterator: next holds the precomputed following value, or null
             * while not yet computed or once the loop is over; current is the value handed out
             * last.
             */
            private N start, end, step;
            private N current, next;

            Loop (N start, N end, N step) {
                super();
                this.start = start;
                this.end = end;
                this.step = step;
                this.next = null;
                this.current = null;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Loop<N> clone() {
                Loop<N> lp = null;
                try {
                    // Loop is Cloneable, so super.clone() succeeds and gives a shallow copy; the
                    // bounds are immutable Number objects, so the copy can be advanced without
                    // touching the original.
                    lp = (Loop<N>) super.clone();
                } catch (CloneNotSupportedException ignore) {}
                return lp;
            }

            @Override
            @SuppressWarnings("unchecked")
            @SuppressFBWarnings(value={"FE_FLOATING_POINT_EQUALITY"}, justification="comparing for equalitiy is intended here")
            public boolean hasNext() {
                // The first call yields start without comparing it to end; later calls add step to
                // current and check the result.
                if (this.next == null) {
                    if (this.current == null) {
                        // loop init
                        this.next = this.start;
                    } else {
                        // loop step
                        long lVal;
                        float fVal;
                        double dVal;
                        switch (TestParameter.this.type) {
                            case BYTE :
                            case CHAR :
                            case SHORT :
                            case INT :
                            case LONG :
                                // A step that leaves the value unchanged, such as 0, would repeat
                                // forever and is rejected.
                                lVal = current.longValue() + step.longValue();
                                if (lVal == this.current.longValue()) {
                                    // avoid an infinite loop
                                    throw TestParameter.this.illegalState("loopStep="+this.step+" is too little and would not lead to a new value when being added to "+this.current);
                                }
                                // Each integral loop value is checked against the same
                                // signed-to-unsigned ranges as the bounds.
                                switch (TestParameter.this.type) {
                                    case BYTE :
                                        if (lVal < Byte.MIN_VALUE || lVal > BYTE_MAX_VALUE_UNSIGNED) {
                                            throw TestParameter.this.illegalArgument("loop value "+lVal+" is out of range for byte (has more than 8 significant bits)");
                                        }
                                        break;
                                    case CHAR :
                                        if (lVal < Character.MIN_VALUE || lVal > Character.MAX_VALUE) {
                                            throw TestParameter.this.illegalArgument("loop value "+lVal+" is out of range for char (is negative or has more than 16 significant bits)");
                                        }
                                        break;
                                    case SHORT :
                                        if (lVal < Short.MIN_VALUE || lVal > SHORT_MAX_VALUE_UNSIGNED) {
                                            throw TestParameter.this.illegalArgument("loop value "+lVal+" is out of range for short (has more than 16 significant bits)");
                                        }
                                        break;
                                    case INT :
                                        if (lVal < Integer.MIN_VALUE || lVal > INT_MAX_VALUE_UNSIGNED) {
                                            throw TestParameter.this.illegalArgument("loop value "+lVal+" is out of range for int (has more than 32 significant bits)");
                                        }
                                        break;
                                    case LONG :
                                        break;
                                    default :
                                        throw TestParameter.this.illegalState("illegal @Parameter type: "+TestParameter.this.type);
                                }
                                // Example with start 1, end 10, step 3: the values are 1, 4, 7,
                                // 10, and 13 ends the loop.
                                if (((this.step.longValue() < 0) && (lVal >= this.end.longValue())) || (lVal <= this.end.longValue())) {
                                    this.next = (N) Long.valueOf(lVal);
                                } else {
                                    this.next = null;
                                }
                                break;
                            case FLOAT :
                                fVal = current.floatValue() + step.floatValue();
                                // Float steps can vanish by rounding: at 1.0E8 the float spacing
                                // is 8, so adding 1 gives the same value and the loop is rejected.
                                if (fVal == this.current.floatValue()) {
                                    // avoid an infinite loop
                                    throw TestParameter.this.illegalState("loopStep="+this.step+" is too little and would not lead to a new value when being added to "+this.current);
                                }
                                // Overflow to infinity or NaN is rejected instead of looping on.
                                if (Float.isInfinite(fVal) || Float.isNaN(fVal)) {
                                    throw TestParameter.this.illegalArgument("loop value "+fVal+" is out of range for float ("+(Float.isInfinite(fVal) ? "infinite" : "not-a-number")+ ')');
                                }
                                if (((this.step.floatValue() < 0) && (fVal >= this.end.floatValue())) || (fVal <= this.end.floatValue())) {
                                    this.next = (N) Float.valueOf(fVal);
                                } else {
                                    this.next = null;
                                }
                                break;
                            case DOUBLE :
                                dVal = current.doubleValue() + step.doubleValue();
                                if (dVal == this.current.doubleValue()) {
                                    // avoid an infinite loop
                                    throw TestParameter.this.illegalState("loopStep="+this.step+" is too little and would not lead to a new value when being added to "+this.current);
                                }
                                if (Double.isInfinite(dVal) || Double.isNaN(dVal)) {
                                    throw TestParameter.this.illegalArgument("loop value "+dVal+" is out of range for double ("+(Double.isInfinite(dVal) ? "infinite" : "not-a-number")+ ')');
                                }
                                if (((this.step.doubleValue() < 0) && (dVal >= this.end.doubleValue())) || (dVal <= this.end.doubleValue())) {
                                    this.next = (N) Double.valueOf(dVal);
                                } else {
                                    this.next = null;
                                }
                                break;
                            default :
                                // types boolean, enum, string and other cannot be looped
                                throw TestParameter.this.unsupportedOperation("cannot loop @Parameter of type "+TestParameter.this.type);
                        }
                    }
                }
                return (this.next != null);
            }

            @Override
            public N next() {
                // On exhaustion all references are released and NoSuchElementException follows, as
                // the Iterator contract requires.
                if (this.hasNext()) {
                    this.current = this.next;
                    this.next = null;
                    return this.current;
                } else {
                    // release references
                    this.current = this.start = this.end = this.step = null;
                    throw new NoSuchElementException();
                }
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

        }

    }

    /**
     * The types of possible parameterizations.
     */
    enum Mode {
        /** static values declared in the annotation */
        STATIC_VALUES,
        /** static loop over start, end and step values declared in the annotation */
        STATIC_LOOP,
        /** values from a configuration section or key */
        DYNAMIC_CONFIG,
        /** values from a field of the declared class */
        DYNAMIC_FIELD,
        ;
    }

    /**
     * The @Parameter types.
     */
    enum Type {

        /** boolean values */
        BOOLEAN(boolean.class),

        /** byte values */
        BYTE(byte.class),

        /** char values */
        CHAR(char.class),

        /** short values */
        SHORT(short.class),

        /** integer word */
        INT(int.class),

        /** long values */
        LONG(long.class),

        /** float values */
        FLOAT(float.class),

        /** double values */
        DOUBLE(double.class),

        /** string values */
        STRING(String.class),

        /** enum */
        ENUM(null), // dynamic

        /** object types, e.g. String[] */
        OTHER(null), // dynamic

        ;

        /**
         * Add a new type to the types map by {@link Class} (<code>null</code> to omit per constructor argument).
         * @param classe
         */
        private Type(Class<?> classe) {
            // Each constant with a class registers itself in the enclosing class's TYPES map when
            // Type is initialised; only primitive classes and String are registered, so boxed
            // types are not.
            if (classe != null) {
                TYPES.put(classe, this);
            }
        }

        /**
         * Lookup by {@link Class} and return an OTHER iff there is no such lookup.
         * @param classe
         * @throws NullPointerException If classe is <code>null</code>.
         * @return The Type or OTHER if there is none for the given class.
         */
        static Type lookup(Class<?> classe) {
            // The enum check comes first, since enum classes are not in the map. Example:
            // int.class gives INT, while Integer.class and String[].class give OTHER.
            Type temp = classe.isEnum() ? ENUM : TYPES.get(classe);
            return (temp != null) ? temp : OTHER;
        }

    }

    /**
     * Helper class for handling timeouts.
     */
    final static class TimeoutInfo {

        /** the method name */
        String method;

        /** the timeout annotation */
        Timeout timeout;

        TimeoutInfo(String method, Timeout timeout) {
            this.method = method;
            this.timeout = timeout;
        }

    }

}
