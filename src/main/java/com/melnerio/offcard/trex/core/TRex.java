package com.melnerio.offcard.trex.core;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.internal.TRexLogger;
import com.melnerio.offcard.trex.core.internal.TerminationError;
import com.melnerio.offcard.trex.core.internal.ThreadError;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.MemoryCompiler;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.monitor.TestController;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * TRex manages and executes tests, monitors and logs their progress and provides their results.
 * <p>
 * A test run is created with {@link #createTestRun()}, then configured, initialized, set up, run and finally cleaned
 * up. {@link #main(String...)} performs all of these steps for a test run started from the command line.
 */
public class TRex extends RestrictedCreation
{
  /**
   * Class initialization fails unless the VM runs with assertions enabled. The assignment inside
   * the assert statement executes only when assertions are on, so otherwise assertsEnabled stays
   * false and the exception below stops TRex from loading.
   */
  static
  {
    boolean assertsEnabled = false;
    assert assertsEnabled = true;
    if (! assertsEnabled)
    {
      throw new IllegalStateException("assertions must be enabled (start VM with option '-ea')");
    }
  }

  /** Reflective access to {@code LogUtil.setConfiguration(Configuration)}. */
  private static final Method LOG_UTIL_SET_CONFIGURATION = Reflector.getAccessibleMethod(LogUtil.class, "setConfiguration", Configuration.class);
  /** Reflective access to {@code LogUtil.setContext(TestContext)}. */
  private static final Method LOG_UTIL_SET_CONTEXT = Reflector.getAccessibleMethod(LogUtil.class, "setContext", TestContext.class);

  /** Directory for the generated scenario classes (below the user home or the current directory, as classes are defined from its files). */
  private static final File SECTION_CLASS_DIR = new File(System.getProperty("user.home", "."), ".trex").getAbsoluteFile();

  /** TRex' class loader. */
  private static final ClassUtil.MemoryClassLoader LOADER;
  static
  {
    LOADER = ClassUtil.getClassLoader(null);
  }

  /** The name of TRex' root scenario. */
  private static final String ROOT_SCENARIO_NAME = "TRex$RootScenario";
  /** The name prefix of the artificial scenario to bundle the test cases of each test set. */
  private static final String TEST_SET_SCENARIO_NAME_PREFIX = "TRex$TestSet$";
  /** The name prefix of the artificial outer scenario to bundle test containers. */
  static final String TEST_CONTAINER_SCENARIO_NAME_PREFIX = "TRex$Container$";

  /**
   * Collects the errors of threads that terminated with an uncaught exception.
   * @see #cleanup()
   */
  private static final Thread.UncaughtExceptionHandler THREAD_DEATH_HANDLER = new Thread.UncaughtExceptionHandler()
  {
    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
      // Runs on the dying thread and adds to the run active at that moment.
      // handleTerminatedThreads() and cleanup() take the errors out again on the test thread.
      currentTestRun.threadsTerminatedUncaught.add(new ThreadError(t, e));
    }
  };

  /** The currently active test run. */
  private static volatile TRex currentTestRun = null;
  private static BufferingHandler buffer = null;
  private static PrintStream logOut = null;
  private static LogOutputStream outLogStream = null;
  private static String rootPath = null;
  private static PrintStream logErr = null;
  private static LogOutputStream errLogStream = null;
  private static String outDir = null;

  private final PrintStream sysOut = System.out;
  private final PrintStream sysErr = System.err;
  private volatile TestState startupState = null;
  private volatile Configuration configuration = null;
  private List<Handler> logHandlers = null;
  private List<TestMonitor> monitorsControllers = null;
  volatile TestContext context = null;
  private volatile TestElementAnchor rootAnchor = null;
  /**
   * Errors of threads that terminated uncaught. This list is filled from other threads, thus a
   * {@link CopyOnWriteArrayList} is used. {@link #handleTerminatedThreads()} and {@link #cleanup()} take the errors
   * out of it.
   */
  private List<ThreadError> threadsTerminatedUncaught = new CopyOnWriteArrayList<ThreadError>();
  private Thread.UncaughtExceptionHandler originalUncaughtExceptionHandler;
  private static boolean guiMode = false;
  int containerCount;

  static
  {
    // Registers createTestRun() as the way to create TRex instances.
    RestrictedCreation.setCreatingFactoryMethod(TRex.class, TRex.class.getSimpleName() + ".createTestRun()");
  }

  @NotLogged
  protected TRex()
  {
    synchronized (TRex.class)
    {
      startupState = TestState.NOT_EXECUTED;
      configuration = null;
      logHandlers = null;
      monitorsControllers = null;
      context = null;
      rootAnchor = null;
    } // synchronized (TRex.class)
  }

  @NotLogged
  @Override
  public Configuration getConfiguration()
  {
    return configuration;
  }

  @NotLogged
  public TestContext getContext()
  {
    return context;
  }

  @NotLogged
  public TestElementAnchor getRootTestElement()
  {
    return rootAnchor;
  }

  @NotLogged
  public TestState getResult()
  {
    // Reads the volatile field once so the null check and the call use the same anchor.
    final TestElementAnchor root = rootAnchor;
    return null != root ? root.getState() : startupState;
  }

  /**
   * The output directory, if specified at startup. Test can use this directory for report files.
   *
   * @return The output directory or null, if not specified.
   */
  public static String getOutDir()
  {
    return outDir;
  }

  /**
   * Configures the test run. As long as the test run is not properly configured, it cannot be used.
   *
   * @param configFile File describing the whole test setup.
   * @param testSetNameChains Test sets that are to be run in the form of chained names like e.g. "group/subgroup".
   * @throws IOException If the configuration cannot be read.
   */
  public void configure(@LogFormat(prefix = "config_file=") File configFile,
    @LogFormat(prefix = "test_set(s)=") String[] testSetNameChains) throws IOException
  {
    configure(configFile, new HashSet<String>(Arrays.<String>asList(testSetNameChains)), new HashSet<String>());
  }

  /**
   * Configures the test run. As long as the test run is not properly configured, it cannot be used.
   *
   * @param configFile File describing the whole test setup.
   * @param testSetNameChains Test sets that are to be run in the form of chained names like e.g. "group/subgroup".
   * @param testCaseClassNames Test cases that are to be run in the form of e.g. {@code package.TestClassName}.
   * @throws IOException If the configuration cannot be read.
   */
  public void configure(@LogFormat(prefix = "config_file=") File configFile,
    @LogFormat(prefix = "test_set(s)=") HashSet<String> testSetNameChains,
    @LogFormat(prefix = "test_case(s)=") HashSet<String> testCaseClassNames) throws IOException
  {
    synchronized (TRex.class)
    {
      if (this != currentTestRun)
      {
        throw new IllegalStateException("test run is not active");
      }
      if (null != configuration)
      {
        throw new IllegalStateException("test run is already configured");
      }

      // rootPath is the value given with -root on the command line, or null.
      configuration = new Configuration(configFile, testSetNameChains, testCaseClassNames, rootPath);

      setConfiguration();
    } // synchronized (TRex.class)
  }

  /**
   * Initializes the test run: logging, the test context, capturing of System.out and System.err and monitoring.
   */
  @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
  public void init()
  {
    synchronized (TRex.class)
    {
      if (this != currentTestRun)
      {
        throw new IllegalStateException("test run is not active");
      }
      if (null == configuration)
      {
        throw new IllegalStateException("cannot initialize a test run as long as it is not configured");
      }
      if (null != context)
      {
        throw new IllegalStateException("test run is already initialized");
      }

      threadsTerminatedUncaught.clear();
      // The previous default handler is kept so cleanup() can restore it. The collecting handler
      // is installed before logging is set up, so failures of threads from then on are recorded.
      originalUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(THREAD_DEATH_HANDLER);

      setupLogging();

      try
      {
        context = LogWrapper.newInstance(TestContext.class, configuration);
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
      // The context is handed to LogUtil before the streams that log into it replace System.out
      // and System.err.
      setContext();

      /* Redirect System.out and System.err into the log. */
      logOut = new PrintStream(outLogStream = new LogOutputStream(context, false), true);
      logErr = new PrintStream(errLogStream = new LogOutputStream(context, true), true);
      // Installs the log streams with no caller set; their auto-flush makes each println reach the
      // log at once.
      captureStdOutErr(null, null);

      // Must follow setupLogging(), because log handlers that implement TestMonitor are registered
      // as monitors too.
      setupMonitoringControlling();
    } // synchronized (TRex.class)
  }

  /**
   * Sets up test elements for the specific sets to run.
   *
   * @param testSetNameChains Test sets that are to be run in the form of chained names like e.g. "group/subgroup".
   */
  public void setupTestElements(@LogFormat(prefix = "test_set(s)=") String[] testSetNameChains)
  {
    setupTestElements(new HashSet<String>(Arrays.<String>asList(testSetNameChains)));
  }

  /**
   * Sets up test elements for the specific sets to run.
   *
   * @param testSetNameChains Test sets that are to be run in the form of chained names like e.g. "group/subgroup".
   */
  public void setupTestElements(@LogFormat(prefix = "test_set(s)=") HashSet<String> testSetNameChains)
  {
    synchronized (TRex.class)
    {
      if (this != currentTestRun)
      {
        throw new IllegalStateException("test run is not active");
      }
      if (null == context)
      {
        throw new IllegalStateException("cannot set up test elements as long as the test run is not initialized");
      }
      if (null != rootAnchor)
      {
        throw new IllegalStateException("test elements are already set up");
      }

      ConfigSection sct = null;
      final HashMap<String, TestElementAnchor> anchors = new HashMap<String, TestElementAnchor>();
      // The counter for generated container scenarios restarts with every setup.
      containerCount = 0;
      try
      {
        final TestElementAnchor rAnchor = new TestScenarioAnchor(ROOT_SCENARIO_NAME, createScenario(ROOT_SCENARIO_NAME), null);
        // Preparations are loaded before any test set.
        TestElementAnchor tpAnchor = loadTestPreparations(configuration.getSection("TestPreparations"));

        /* Construct representation tree of configuration and create related test elements. */
        ConfigTreeNode rootCfgTree;
        if (null != testSetNameChains && 0 != testSetNameChains.size())
        { // bundle test cases of every test set below an artificial root
          final ConfigTreeNode rCfgTree = new ConfigTreeNode("[TRex]");
          for (final String testSetNameChain : testSetNameChains)
          {
            // Names are lower-cased and trimmed before validation, so "Group/Sub " selects section
            // "TestCases/group/sub" and scenario "TRex$TestSet$group$sub".
            final String testSetName = testSetNameChain.toLowerCase().trim();
            if (! isIdentifierChain(testSetName))
            {
              throw new IllegalArgumentException("test set name \"" + testSetName + "\" is not a (chain of) legal identifier(s)");
            }
            final String testSetScenarioName = TEST_SET_SCENARIO_NAME_PREFIX + testSetName.replace('/', '$');
            final int lastAnchorsSize = anchors.size();
            sct = configuration.getSection("TestCases/" + testSetName);
            final ConfigTreeNode rCfgCurTree = new ConfigTreeNode(testSetScenarioName);
            // Copies the set's configuration tree below an artificial node named after the set
            // scenario, then seals it.
            for (ConfigSection.TreeNode treeNode : sct.asTree())
            {
              rCfgCurTree.add((ConfigTreeNode) treeNode);
            }
            loadTestElements(sct, anchors, rCfgCurTree.seal());
            final TestElementAnchor testSetScenarioAnchor = new TestScenarioAnchor(testSetScenarioName, createScenario(testSetScenarioName), null);
            // No anchor was added for this set. A synthetic section stands for a set missing from
            // the configuration and fails creation; an existing but empty section only warns.
            if (anchors.size() == lastAnchorsSize)
            {
              if (sct.isSynthetic())
              {
                logError("test set \"" + testSetName + "\" not found (" + sct + " does not exist)");
                testSetScenarioAnchor.updateState(TestState.FAILED_CREATE);
              }
              else
              {
                logWarning("no test cases found in " + sct);
                testSetScenarioAnchor.updateState(TestState.PASSED_WARNING);
              }
            }
            // The names come from a set, so duplicates arise only from spellings that differ in
            // case or surrounding blanks, such as "Smoke" and "smoke ".
            if (null != anchors.put(testSetScenarioName, testSetScenarioAnchor))
            {
              logError("test set \"" + testSetName + "\" is specified more than once");
            }
            rCfgTree.add(rCfgCurTree);
          }
          rootCfgTree = rCfgTree.seal();
        }
        else
        { // no need to build an artificial "TRex$TestSet$*" node as no test set specified
          sct = configuration.getSection("TestCases");
          rootCfgTree = (ConfigTreeNode) sct.asTree();
          loadTestElements(sct, anchors, rootCfgTree);
        }

        /* Init root node: test preparations, test cases/scenarios */
        if (null != tpAnchor)
        { // find the last test preparation of the chain below the root anchor
          rAnchor.add(tpAnchor);
          // Preparations form a single chain of first children. Walking down finds its last link,
          // and the test elements are attached below it.
          for (;tpAnchor.getChildCount() > 0; tpAnchor = tpAnchor.getChild(0));
        }
        buildTestElementTree(anchors, rootCfgTree, null != tpAnchor ? tpAnchor : rAnchor);
        sortTestElementTree(rAnchor);
        // Checks the node the test elements were attached to, not the root, so preparations alone
        // still count as no test cases.
        if (0 == (null != tpAnchor ? tpAnchor : rAnchor).getChildCount())
        {
          logWarning("no test cases found in " + (null != testSetNameChains && 0 != testSetNameChains.size() ? LogUtil.toString(testSetNameChains.toArray()) : sct));
        }

        context.setRootTestElement(rAnchor);
        context.fireMonitorInit();

        rootAnchor = rAnchor;
        // Errors and warnings logged before rootAnchor existed were collected in startupState.
        // They are carried into the root so they count in the overall result.
        rootAnchor.updateState(startupState);
      }
      catch (IOException e)
      {
        // rootAnchor stays null in this case, so run() refuses to start.
        logError("failed to create root scenario " + ROOT_SCENARIO_NAME, e);
      }
    } // synchronized (TRex.class)
  }

  /**
   * Executes the test sets {@link #setupTestElements(HashSet) set up previously}.
   *
   * @return Overall result of all tests.
   */
  public TestState run()
  {
    synchronized (TRex.class)
    {
      if (this != currentTestRun)
      {
        throw new IllegalStateException("test run is not active");
      }
      if (null == rootAnchor)
      {
        throw new IllegalStateException("cannot run tests as long as no test elements have been set up");
      }
      // A state other than NOT_EXECUTED means a failed startup, a finished run, or a startup that
      // only produced warnings. The first two are rejected; the last may proceed.
      if (TestState.NOT_EXECUTED != rootAnchor.getState())
      {
        if (startupState.hasFailed())
        {
          throw new IllegalStateException("test run startup failed with result " + rootAnchor.getState());
        }
        if (TestState.NOT_EXECUTED == startupState)
        {
          throw new IllegalStateException("test run has already completed with result " + rootAnchor.getState());
        }
      }
    } // synchronized (TRex.class)

    /* Executed without holding the class lock. */
    startupState = TestState.NOT_EXECUTED;
    try
    {
      // A TerminationError ends execution early; the state reached by then is still returned.
      rootAnchor.execute(configuration, context);
    }
    catch (TerminationError e)
    {
      /* test run was terminated */
    }

    /* Close the resources registered with the factory. */
    Factory.closeCloseables();

    return rootAnchor.getState();
  }

  /**
   * Cleanup/release all resources that were occupied by the test run.
   *
   * @return Returns the overall test results of the whole test run.
   */
  public TestState cleanup()
  {
    synchronized (TRex.class)
    {
      try
      {
        final TestState result = getResult();
        if (this != currentTestRun)
        {
          throw new IllegalStateException("test run is not active");
        }

        // The active run is cleared right after the check, so a new run can be created even if a
        // later step throws.
        currentTestRun = null;

        // Monitors get their exit notification while the context is still set.
        cleanupMonitoringControlling();

        rootAnchor = null;
        context.setRootTestElement(null);
        context = null;
        setContext();

        // The result is logged while the configured handlers are still attached; cleanupLogging()
        // closes them next.
        LogUtil.logInvocationResult(this, "cleanup", result);

        cleanupLogging();

        Thread.setDefaultUncaughtExceptionHandler(originalUncaughtExceptionHandler);

        configuration = null;
        setConfiguration();

        startupState = TestState.NOT_EXECUTED;

        /* Make sure that error occurred in non-TRex threads/children will not be ignored by this thread. */
        if (threadsTerminatedUncaught.size() > 0)
        {
          // Only the first collected thread error is thrown; any further ones stay in the list.
          throw threadsTerminatedUncaught.remove(0);
        }

        return result;
      } // try
      finally
      {
        // The original streams are restored even when cleanup throws.
        System.setErr(sysErr);
        System.setOut(sysOut);
      }
    } // synchronized (TRex.class)
  }

  private final void logError(String text)
  {
    logError(text, null);
  }

  /**
   * Before the root anchor exists, errors accumulate in startupState; afterwards they go straight
   * into the root state.
   */
  private final void logError(String text, Throwable cause)
  {
    synchronized (TRex.class)
    {
      log("logError", LogEvent.ERROR, text, cause);
      if (null != rootAnchor)
      {
        rootAnchor.updateState(TestState.FAILED_INTERNAL);
      }
      else
      {
        startupState = startupState.transitionTo(TestState.FAILED_INTERNAL);
      }
    } // synchronized (TRex.class)
  }

  /**
   * Works like logError, with PASSED_WARNING as the resulting state.
   */
  private final void logWarning(String text)
  {
    synchronized (TRex.class)
    {
      log("logWarning", LogEvent.WARNING, text, null);
      if (null != rootAnchor)
      {
        rootAnchor.updateState(TestState.PASSED_WARNING);
      }
      else
      {
        startupState = startupState.transitionTo(TestState.PASSED_WARNING);
      }
    } // synchronized (TRex.class)
  }

  private void log(String methodName, LogEvent priority, String text, Throwable cause)
  {
    // Resolves the caller of methodName, so the record is attributed to the code that called
    // logError or logWarning rather than to these helpers.
    final ClassUtil.Caller caller = ClassUtil.getCallerClassAndMethod(getClass(), methodName, false);
    TRexLogger.LOGGER.logp(priority, caller.clazz, caller.methodName, text, cause);
  }

  private void setupLogging()
  {
    synchronized (TRex.class)
    {
      final ConfigSection loggingCfg = configuration.getSection("Logging");
      final ConfigSection loggingHandlersCfg = configuration.getSection("Logging/Handlers");
      // The level comes from the Threshold value of the Logging section, INFO if it is absent.
      TRexLogger.LOGGER.setLevel(loggingCfg.getValue(Threshold.class.getSimpleName(), Threshold.INFO).level());

      logHandlers = new ArrayList<Handler>();

      for (String handlerName : loggingHandlersCfg)
      {
        Class<? extends Handler> clazz = null;

        /* Ignore modules that are deactivated by intention. */
        if ((handlerName.endsWith("QuickView") && guiMode) || handlerName.startsWith("."))
        {
          continue;
        }

        try
        {
          // asSubclass throws a ClassCastException for classes that are no Handler; this is
          // handled below.
          clazz = Class.forName(handlerName, true, loggingHandlersCfg.getClassLoader()).asSubclass(Handler.class);
          if (! Modifier.isPublic(clazz.getModifiers()))
          {
            logError("log handler class " + handlerName + " is not public (in " + loggingHandlersCfg + ')');
          }
          else
          {
            /* Preferred constructor that gets the original stdout/stderr streams. */
            Handler handler = null;
            try
            {
              handler = clazz.getConstructor(PrintStream.class, PrintStream.class).newInstance(sysOut, sysErr);
            }
            catch (NoSuchMethodException e) // class does not have accordant constructor
            {
              // Falls back to the public no-argument constructor. If that is missing too, the
              // NoSuchMethodException reaches the outer catch.
              handler = clazz.getConstructor().newInstance();
            }
            if (handler instanceof Configurable)
            {
              ((Configurable) handler).configure(configuration.getSection("Logging/" + ClassUtil.getSimpleClassName(clazz)), configuration);
            }
            logHandlers.add(handler);
          }
        }
        catch (ClassNotFoundException e)
        {
          logError("log handler class not found: " + handlerName + " (in " + loggingHandlersCfg + ')');
        }
        catch (ClassCastException e)
        {
          logError("log handler class " + handlerName + " is not derived from class " + Handler.class.getName() + " (in " + loggingHandlersCfg + ')');
        }
        catch (NoSuchMethodException e)
        {
          logError("log handler class " + handlerName + " has neither public constructor " + clazz.getSimpleName() + "(PrintStream,PrintStream) nor public default constructor " +
            clazz.getSimpleName() + "() (in " + loggingHandlersCfg + ')');
        }
        catch (InstantiationException e)
        {
          logError("log handler class " + handlerName + " is abstract (in " + loggingHandlersCfg + ')');
        }
        catch (IllegalAccessException e)
        {
          logError("log handler class " + handlerName + " has neither public constructor " + clazz.getSimpleName() + "(PrintStream,PrintStream) nor public default constructor " +
            clazz.getSimpleName() + "() (in " + loggingHandlersCfg + ')');
        }
        catch (InvocationTargetException e)
        {
          logError("failed to create log handler " + handlerName + " (in " + loggingHandlersCfg + ')', e.getCause());
        }
        catch (Exception e)
        {
          logError("failed to configure log handler " + handlerName + " (in " + loggingHandlersCfg + ')', e);
        }
        catch (Error e) // to catch e.g. java.lang.NoClassDefFoundError
        {
          logError("failed to configure log handler " + handlerName + " (in " + loggingHandlersCfg + ')', e);
          // Other errors, such as a NoClassDefFoundError, only skip this handler; VM errors and
          // thread death are passed on after logging.
          if (e instanceof VirtualMachineError || e instanceof ThreadDeath)
          {
            throw e; // rethrow after logging
          }
        }
      }
      // Without any usable handler, a ConsoleHandler at level ALL is used so that messages still
      // appear.
      if (0 == logHandlers.size())
      {
        final Handler defaultHandler = new ConsoleHandler();
        defaultHandler.setLevel(Level.ALL);
        logHandlers.add(defaultHandler);
      }

      // Handlers join the logger only after all of them were created and configured.
      for (Handler handler : logHandlers)
      {
        TRexLogger.LOGGER.addHandler(handler);
      }
      // The messages buffered since createTestRun go to the handlers that are set up now.
      if (null != buffer)
      {
        buffer.replay(TRexLogger.LOGGER);
        buffer = null;
      }
    } // synchronized (TRex.class)
  }

  private void cleanupLogging()
  {
    synchronized (TRex.class)
    {
      if (null != logHandlers)
      {
        for (Handler handler : logHandlers)
        {
          handler.close();
          TRexLogger.LOGGER.removeHandler(handler);
        }
        logHandlers = null;
      }
    } // synchronized (TRex.class)
  }

  private void setupMonitoringControlling()
  {
    synchronized (TRex.class)
    {
      for (Handler handler : logHandlers)
      {
        if (handler instanceof TestMonitor)
        {
          context.addTestMonitor((TestMonitor) handler);
        }
      }

      final ConfigSection monitoringCfg = configuration.getSection("Monitoring");
      monitorsControllers = new ArrayList<TestMonitor>();
      // Entries starting with "." are skipped. Each class is created and configured like a log
      // handler, preferring the constructor that takes the original streams.
      for (String executableName : monitoringCfg)
      {
        Class<? extends TestMonitor> clazz = null;

        /* Ignore test monitors and -controllers that are deactivated by intention. */
        if (executableName.startsWith("."))
        {
          continue;
        }

        try
        {
          clazz = Class.forName(executableName, true, monitoringCfg.getClassLoader()).asSubclass(TestMonitor.class);
          if (! Modifier.isPublic(clazz.getModifiers()))
          {
            logError("test " + (TestController.class.isAssignableFrom(clazz) ? "controller" : "monitor") + " class " + executableName + " is not public (in " + monitoringCfg + ')');
          }
          else
          {
            /* Preferred constructor that gets the original stdout/stderr streams. */
            TestMonitor monitor = null;
            try
            {
              monitor = clazz.getConstructor(PrintStream.class, PrintStream.class).newInstance(sysOut, sysErr);
            }
            catch (NoSuchMethodException e) // class does not have accordant constructor
            {
              monitor = clazz.getConstructor().newInstance();
            }
            if (monitor instanceof Configurable)
            {
              ((Configurable) monitor).configure(configuration.getSection("Monitoring/" + ClassUtil.getSimpleClassName(clazz)), configuration);
            }
            monitorsControllers.add(monitor);
          }
        }
        catch (ClassNotFoundException e)
        {
          logError("test monitor class not found: " + executableName + " (in " + monitoringCfg + ')');
        }
        catch (ClassCastException e)
        {
          logError("test monitor class " + executableName + " does not implement interface " + TestMonitor.class.getName() + " (in " + monitoringCfg + ')');
        }
        catch (NoSuchMethodException e)
        {
          logError("test " + (TestController.class.isAssignableFrom(clazz) ? "controller" : "monitor") + " class " + executableName + " has neither public constructor " + clazz.getSimpleName()
            + "(PrintStream,PrintStream) nor public default constructor " + clazz.getSimpleName() + "() (in " + monitoringCfg + ')');
        }
        catch (InstantiationException e)
        {
          logError("test " + (TestController.class.isAssignableFrom(clazz) ? "controller" : "monitor") + " class " + executableName + " is abstract (in " + monitoringCfg + ')');
        }
        catch (IllegalAccessException e)
        {
          logError("test " + (TestController.class.isAssignableFrom(clazz) ? "controller" : "monitor") + " class " + executableName + " has neither public constructor " + clazz.getSimpleName()
            + "(PrintStream,PrintStream) nor public default constructor " + clazz.getSimpleName() + "() (in " + monitoringCfg + ')');
        }
        catch (InvocationTargetException e)
        {
          logError("failed to create test " + (TestController.class.isAssignableFrom(clazz) ? "controller" : "monitor") + ' ' + executableName + " (in " + monitoringCfg + ')', e.getCause());
        }
        catch (Exception e)
        {
          logError("failed to configure test " + (TestController.class.isAssignableFrom(clazz) ? "controller" : "monitor") + ' ' + executableName + " (in " + monitoringCfg + ')', e);
        }
        catch (Error e) // to catch e.g. java.lang.NoClassDefFoundError
        {
          logError("failed to configure test " + (null != clazz && TestController.class.isAssignableFrom(clazz) ? "controller" : "monitor") + ' ' + executableName + " (in " + monitoringCfg + ')', e);
          if (e instanceof VirtualMachineError || e instanceof ThreadDeath)
          {
            throw e; // rethrow after logging
          }
        }
      }

      for (TestMonitor monitor : monitorsControllers)
      {
        context.addTestMonitor(monitor);
      }
    } // synchronized (TRex.class)
  }

  /**
   * Does nothing without a context. Otherwise it notifies the monitors of the exit, then
   * unregisters both the configured monitors and the log handlers that are monitors.
   */
  private void cleanupMonitoringControlling()
  {
    synchronized (TRex.class)
    {
      if (null != context)
      {
        context.fireMonitorExit();

        if (null != monitorsControllers)
        {
          for (TestMonitor monitor : monitorsControllers)
          {
            context.removeTestMonitor(monitor);
          }
          monitorsControllers = null;
        }
        if (null != logHandlers)
        {
          for (Handler handler : logHandlers)
          {
            if (handler instanceof TestMonitor)
            {
              context.removeTestMonitor((TestMonitor) handler);
            }
          }
        }
      }
    } // synchronized (TRex.class)
  }

  /**
   * Checks whether the specified string is a legal Java identifier or chain of identifiers (separated by slashes "/", i.e. using "/" instead of "."!).
   *
   * @param nameChain Name or chain of names [string].
   * @return True, if the whole string forms a legal Java identifier chain, else false.
   */
  private boolean isIdentifierChain(String nameChain)
  {
    // An empty string is rejected. Slashes may appear anywhere after the first character, so
    // "group/sub" and "a//b" pass, while "1set" and "/a" do not.
    boolean result = nameChain.length() > 0 && Character.isJavaIdentifierStart(nameChain.charAt(0));
    for (int index = 1; index < nameChain.length(); ++index)
    {
      result &= nameChain.charAt(index) == '/' || Character.isJavaIdentifierPart(nameChain.charAt(index));
    }
    return result;
  }

  /**
   * Builds a chain in configuration order, in which each preparation becomes the single child of
   * the one before it. Returns the first link, or null if none is listed or all are disabled by a
   * leading ".".
   */
  private TestElementAnchor loadTestPreparations(ConfigSection preparationsCfg)
  {
    final ClassLoader scrLoader = preparationsCfg.getClassLoader();
    final HashMap<String, TestElementAnchor> preparationOrigins = new HashMap<String, TestElementAnchor>();
    TestContainerAnchor firstPrepAnchor = null;
    TestElementAnchor lastPrepAnchor = null;
    TestContainerAnchor prepAnchor = null;
    deleteOutdatedJARs(preparationsCfg);
    for (String preparation : preparationsCfg)
    {
      Class<? extends TestPreparation> prepClass = null;
      boolean tryLoading = true;
      String classname = preparation;
      if (! classname.startsWith("."))
      {
        try
        {
          // Everything from the first '|' on is dropped from the class name; a '|' in first
          // position is kept.
          if (classname.indexOf('|') > 0)
          {
            classname = classname.substring(0, classname.indexOf('|'));
          }
          // Retries with nested-class names built from the end. "a.b.Outer.Inner" is tried as
          // "a.b.Outer$Inner", then "a.b$Outer$Inner", until no dot is left past the first
          // character.
          while (tryLoading)
          {
            try
            {
              prepClass = Class.forName(classname, true, scrLoader).asSubclass(TestPreparation.class);
              tryLoading = false;
            }
            catch (ClassNotFoundException e)
            {
              final int lastDot = classname.lastIndexOf('.');
              if (lastDot > 0)
              {
                classname = classname.substring(0, lastDot) + '$' + classname.substring(lastDot + 1);
              }
              else
              {
                tryLoading = false;
              }
            }
          }
        }
        catch (ClassCastException e)
        {
          logError("test preparation " + preparation + " is not derived from class TestPreparation (in " + preparationsCfg + ')');
        }
      }

      if (null != prepClass)
      {
        prepAnchor = new TestContainerAnchor(prepClass.getName(), prepClass.asSubclass(TestPreparation.class), preparationsCfg);
        // The key is the resolved class name, so one class listed under two spellings counts as a
        // duplicate.
        if (null != preparationOrigins.put(classname, prepAnchor))
        {
          logError("test preparation " + preparation + " is listed more than once in " + preparationsCfg);
        }
      }
      else if (! preparation.startsWith("."))
      {
        // A preparation whose class cannot be loaded still gets an anchor, without a class.
        prepAnchor = new TestContainerAnchor(preparation, null, preparationsCfg);
        if (null != preparationOrigins.put(classname, prepAnchor))
        {
          logError("test preparation " + preparation + " is listed more than once in " + preparationsCfg);
        }
      }
      else // this test preparation will be ignored
      {
        prepAnchor = null;
      }
      if (null != prepAnchor)
      {
        if (null != lastPrepAnchor && ! lastPrepAnchor.add(prepAnchor))
        {
          logError("failed to link " + prepAnchor + " to " + lastPrepAnchor + " (because of a cyclic dependency or because it already has a child)");
        }
        lastPrepAnchor = prepAnchor;
        if (null == firstPrepAnchor)
        {
          firstPrepAnchor = prepAnchor;
        }
        prepAnchor = null;
      }
    }

    return firstPrepAnchor;
  }

  /**
   * Creates an anchor for every entry of the tree and records it in testElemOrigins under its
   * resolved class name; entries with a leading "." are skipped. It recurses into the children of
   * scenarios.
   */
  private void loadTestElements(ConfigSection testCasesCfg,
    HashMap<String, TestElementAnchor> testElemOrigins, ConfigSection.TreeNode rootCfgTree)
  {
    final ClassLoader scrLoader = testCasesCfg.getClassLoader();
    deleteOutdatedJARs(testCasesCfg);
    for (ConfigSection.TreeNode treeNode : rootCfgTree) // walk nodes of current (sub-)tree
    {
      Class<? extends TestElement> clazz = null;
      boolean tryLoading = true;
      String classname = treeNode.getValue();
      boolean anonymousClass = false;
      if (! classname.startsWith("."))
      {
        try
        {
          // As for preparations, the class name ends before the first '|' and nested-class names
          // are tried from the end.
          if (classname.indexOf('|') > 0)
          {
            classname = classname.substring(0, classname.indexOf('|'));
          }
          while (tryLoading)
          {
            try
            {
              clazz = Class.forName(classname, true, scrLoader).asSubclass(TestElement.class);
              tryLoading = false;
            }
            catch (ClassNotFoundException e)
            {
              final int lastDot = classname.lastIndexOf('.');
              if (lastDot > 0)
              {
                classname = classname.substring(0, lastDot) + '$' + classname.substring(lastDot + 1);
              }
              else
              {
                tryLoading = false;
              }
            }
          }
          try
          {
            if (null == clazz && ! treeNode.isLeaf()) // no class for a node with children: generate an empty scenario
            {
              clazz = createScenario(treeNode.getValue());
              anonymousClass = true;
            }
          }
          catch (Throwable e)
          {
            logError("no class found for test element " + treeNode.getValue() +  " (in " + testCasesCfg + ')', e);
            // Errors are rethrown after logging; other throwables, such as an IOException, only
            // skip this entry.
            if (e instanceof Error)
            {
              throw (Error) e;
            }
          }
        }
        catch (ClassCastException e)
        {
          logError("test element " + treeNode.getValue() + " is not derived from class TestElement (in " + testCasesCfg + ')');
        }
      }

      if (null != clazz)
      { // create test case/scenario based on class type
        if (TestCase.class.isAssignableFrom(clazz))
        {
          if (treeNode.isLeaf())
          { // create test case anchor
            // Anchors of generated scenario classes get no origin section.
            if (null != testElemOrigins.put(classname, new TestCaseAnchor(clazz.getName(), clazz.asSubclass(TestCase.class), anonymousClass ? null : testCasesCfg)))
            {
              logError("test case " + treeNode.getValue() + " is listed more than once in " + testCasesCfg);
            }
          }
          else
          {
            logError(treeNode.getValue() + " is derived from class TestCase, thus it cannot have children in " + testCasesCfg + " (like a test scenario)");
          }
        }
        else if (TestScenario.class.isAssignableFrom(clazz))
        {
          if (treeNode.isLeaf())
          { // automatically create a child for each non-abstract inner test case class, ordered by simple name
            final Class<?>[] declaredClasses = clazz.getDeclaredClasses();
            Arrays.sort(declaredClasses, new Comparator<Class<?>>()
            {
              @Override
              public int compare(Class<?> first, Class<?> second)
              {
                if (null == first && null == second)
                {
                  return 0;
                }
                if (null == first)
                {
                  return -1;
                }
                if (null == second)
                {
                  return 1;
                }
                return first.getSimpleName().compareTo(second.getSimpleName());
              }
            });
            for (Class<?> inner : declaredClasses)
            {
              if (! Modifier.isAbstract(inner.getModifiers()) && TestCase.class.isAssignableFrom(inner))
              {
                ((ConfigTreeNode) treeNode).add(new ConfigTreeNode(inner.getName()));
              }
            }
          }
          // A scenario listed without children and without inner test cases is still a leaf here
          // and is reported.
          if (! treeNode.isLeaf())
          { // create test scenario anchor
            if (null != testElemOrigins.put(classname, new TestScenarioAnchor(clazz.getName(), clazz.asSubclass(TestScenario.class), anonymousClass ? null : testCasesCfg)))
            {
              logError("test scenario " + treeNode.getValue() + " is listed more than once in " + testCasesCfg);
            }
            loadTestElements(testCasesCfg, testElemOrigins, treeNode); // load the children
          }
          else
          {
            logError(treeNode.getValue() + " is derived from class TestScenario, thus it requires at least one child in " + testCasesCfg);
          }
        }
        else
        {
          logError("test element " + treeNode.getValue() + " in " + testCasesCfg + " is neither derived from class TestCase nor from class TestScenario");
        }
      }
      else if (! classname.startsWith(".")) // class not found, but was not commented out
      { // create test case/scenario without any underlying class
        if (treeNode.isLeaf())
        {
          // An entry whose class cannot be loaded still gets an anchor without a class: leaves
          // become test cases, nodes with children become scenarios.
          if (null != testElemOrigins.put(classname, new TestCaseAnchor(treeNode.getValue(), null, testCasesCfg)))
          {
            logError("test case " + treeNode.getValue() + " is listed more than once in " + testCasesCfg);
          }
        }
        else
        {
          if (null != testElemOrigins.put(classname, new TestScenarioAnchor(treeNode.getValue(), null, testCasesCfg)))
          {
            logError("test scenario " + treeNode.getValue() + " is listed more than once in " + testCasesCfg);
          }
          loadTestElements(testCasesCfg, testElemOrigins, treeNode); // load the children
        }
      }
    }
  }

  /**
   * Links the anchors from testElemOrigins below rootTreeElem, following the configuration tree.
   * Where a class is nested in or depends on another test element, that element is placed in
   * between and created if needed. lastRootChild is the last leaf linked at this level.
   */
  private void buildTestElementTree(HashMap<String, TestElementAnchor> testElemOrigins,
    ConfigSection.TreeNode rootCfgTree, TestElementAnchor rootTreeElem)
  {
    Class<?> implClass;
    TestElementAnchor lastRootChild = null;
    Class<? extends TestElement> dependendClass;
    try
    {
      for (ConfigSection.TreeNode treeNode : rootCfgTree) // walk nodes of current (sub-)tree
      {
        String classname = treeNode.getValue();
        TestElementAnchor treeAnchor = testElemOrigins.get(classname);
        if (null == treeAnchor && ! classname.startsWith("."))
        {
          int lastDot;
          // Uses the same nested-class retry as loading, so the lookup matches the keys recorded
          // there.
          while (null == treeAnchor && (lastDot = classname.lastIndexOf('.')) > 0)
          { // try nested class names by replacing the dots with '$' from the end
            classname = classname.substring(0, lastDot) + '$' + classname.substring(lastDot + 1);
            treeAnchor = testElemOrigins.get(classname);
          }
        }

        if (null != treeAnchor && null == treeAnchor.clazz.get()) // anchor without class: its execution ends in FAILED_NOT_FOUND
        {
          lastRootChild = addTestElement(testElemOrigins, rootTreeElem, treeNode, treeAnchor);
        }
        else if (null != treeAnchor) // found matching class
        {
          implClass = treeAnchor.getElementClass();
          Class<?> outerClass = implClass.getDeclaringClass();
          final Depends dep = (Depends) implClass.getAnnotation(Depends.class);
          dependendClass = null != dep ? dep.value() : null;
          if (outerClass != null && Modifier.isStatic(implClass.getModifiers()))
          { // treat static inner classes as top-level classes
            outerClass = null;
          }
          // add anchor for this class to parent node
          if (null == dependendClass && null == outerClass)
          { // top-level test element
            lastRootChild = addTestElement(testElemOrigins, rootTreeElem, treeNode, treeAnchor);
          }
          else if (null == dependendClass && null != outerClass)
          { // inner test element
            lastRootChild = addInnerClassTestElement(testElemOrigins, rootTreeElem, treeNode, treeAnchor, outerClass, lastRootChild);
          }
          else if (null != dependendClass && null == outerClass)
          { // test element with dependency
            lastRootChild = addDependentTestElement(testElemOrigins, rootTreeElem, treeNode, treeAnchor, dependendClass, lastRootChild);
          }
          else // outerClass != null && dependendClass != null
          {
            if (dependendClass == outerClass) // treat as explicated dependency
            {
              lastRootChild = addInnerClassTestElement(testElemOrigins, rootTreeElem, treeNode, treeAnchor, outerClass, lastRootChild);
            }
            else if (TestScenario.class.isAssignableFrom(dependendClass))
            { // there is no way to set up two different scenario instances as outer and dependency of a test element in a TestAnchor tree
              logError(treeAnchor + " cannot depend on test scenario " + dependendClass.getName() + " while it is inner class of " + outerClass.getName());
            }
            else if (TestCase.class.isAssignableFrom(dependendClass))
            {
              // A dependency on a test case is only allowed between classes with the same outer
              // class.
              if (dependendClass.getDeclaringClass() == outerClass)
              {
                lastRootChild = addDependentTestElement(testElemOrigins, rootTreeElem, treeNode, treeAnchor, dependendClass, lastRootChild);
              }
              else
              {
                logError(treeAnchor + " cannot depend on " + dependendClass.getName() + " that has not the same outer class " + outerClass.getName());
                // Clears the candidate so the next element cannot depend on a leaf placed before
                // this failure.
                lastRootChild = null;
              }
            }
            else
            {
              logError("failed to create " + dependendClass.getName() + " for dependecy of " + treeAnchor + " (is neither derived from class TestCase nor from class TestScenario)");
              lastRootChild = null;
            }
          }
        } // if (null != treeAnchor) // found matching class
        else if (! classname.startsWith(".")) // class not found, but was not commented out
        { // no anchor was created for this node
          logError("lost test element " + classname);
        }
      } // for (ConfigSection.TreeNode treeNode : rootCfgTree) // walk nodes of current (sub-)tree
    } // try
    catch (ClassNotFoundException e)
    {
      logError("test element class not found", e);
    }
    catch (IncompatibleClassChangeError e)
    {
      // Raised when loaded class files no longer match each other.
      logError("test element class is inconsistent (maybe it is outdated?)", e);
    }
  }

  /**
   * Returns the anchor only if it is a leaf. Nodes with children return null, so no later element
   * can depend on them through lastRootChild.
   */
  private TestElementAnchor addTestElement(HashMap<String, TestElementAnchor> testElemOrigins,
    TestElementAnchor rootTreeElem, ConfigSection.TreeNode treeNode, TestElementAnchor treeAnchor)
  { // links the test element directly below the given parent
    TestElementAnchor lastRootChild = null;
    if (! rootTreeElem.add(treeAnchor))
    {
      logError("failed to link " + treeAnchor + " to " + rootTreeElem + " (because of a cyclic dependency or because it already has a child)");
    }
    else
    { // now build the subtree of this node element
      if (! treeNode.isLeaf())
      {
        buildTestElementTree(testElemOrigins, treeNode, treeAnchor);
      }
      lastRootChild = treeNode.isLeaf() ? treeAnchor : null;
    }
    return lastRootChild;
  }

  private TestElementAnchor addInnerClassTestElement(HashMap<String, TestElementAnchor> testElemOrigins,
    TestElementAnchor rootTreeElem, ConfigSection.TreeNode treeNode, TestElementAnchor treeAnchor, Class<?> outerClass, TestElementAnchor lastRootChild)
  { // links an inner class test element below its outer scenario
    TestElementAnchor newLastRootChild = null;
    final String outerClassName = outerClass.getName();
    TestElementAnchor outerAnchor;
    // The checks run in this order: the parent is the outer scenario itself; the outer class is no
    // scenario; the parent already holds an anchor of the outer class; otherwise a new outer
    // anchor is inserted.
    if (rootTreeElem.name.equals(outerClassName))
    {
      newLastRootChild = addTestElement(testElemOrigins, rootTreeElem, treeNode, treeAnchor);
    }
    else if (! TestScenario.class.isAssignableFrom(outerClass))
    {
      logError("outer class " + outerClassName + " of " + treeAnchor + " is not derived from class TestScenario");
    }
    else if (null != (outerAnchor = rootTreeElem.get(outerClass.asSubclass(TestElement.class))))
    {
      newLastRootChild = addTestElement(testElemOrigins, outerAnchor, treeNode, treeAnchor);
    }
    else if (insertTestElement(testElemOrigins, outerClass.asSubclass(TestElement.class), rootTreeElem, treeAnchor, treeNode, treeAnchor, lastRootChild))
    {
      newLastRootChild = treeNode.isLeaf() ? treeAnchor : null;
    }
    return newLastRootChild;
  }

  private TestElementAnchor addDependentTestElement(HashMap<String, TestElementAnchor> testElemOrigins,
    TestElementAnchor rootTreeElem, ConfigSection.TreeNode treeNode, TestElementAnchor treeAnchor,
    Class<? extends TestElement> dependendClass, TestElementAnchor lastRootChild)
  { // if it has a dependency
    TestElementAnchor newLastRootChild = null;
    if (TestScenario.class.isAssignableFrom(dependendClass))
    {
      TestElementAnchor dependAnchor;
      if (rootTreeElem.name.equals(dependendClass.getName()))
      {
        newLastRootChild = addTestElement(testElemOrigins, rootTreeElem, treeNode, treeAnchor);
      }
      else if (null != (dependAnchor = rootTreeElem.get(dependendClass.asSubclass(TestElement.class))))
      {
        newLastRootChild = addTestElement(testElemOrigins, dependAnchor, treeNode, treeAnchor);
      }
      else if (insertTestElement(testElemOrigins, dependendClass, rootTreeElem, treeAnchor, treeNode, treeAnchor, lastRootChild))
      {
        newLastRootChild = treeNode.isLeaf() ? treeAnchor : null;
      }
    }
    else if (TestCase.class.isAssignableFrom(dependendClass))
    {
      // Only the immediately preceding leaf can serve as an existing test case dependency.
      // Otherwise a new anchor for that class is inserted.
      if (null != lastRootChild && lastRootChild.name.equals(dependendClass.getName()))
      {
        newLastRootChild = addTestElement(testElemOrigins, lastRootChild, treeNode, treeAnchor);
      }
      else if (insertTestElement(testElemOrigins, dependendClass, rootTreeElem, treeAnchor, treeNode, treeAnchor, lastRootChild))
      {
        newLastRootChild = treeNode.isLeaf() ? treeAnchor : null;
      }
    }
    else
    {
      logError("failed to create " + dependendClass.getName() + " for dependecy of " + treeAnchor + " (is neither derived from class TestCase nor from class TestScenario)");
    }
    return newLastRootChild;
  }

  /**
   * Places the anchor the slave needs above it, either an existing one from testElemOrigins or a
   * new one. A new anchor is then positioned by its own outer class and Depends annotation,
   * recursing until it reaches rootTreeElem. Returns true only when a new anchor was created and
   * linked; linking below an existing anchor leaves it false.
   */
  private boolean insertTestElement(HashMap<String, TestElementAnchor> testElemOrigins,
    Class<? extends TestElement> slaveClass, TestElementAnchor rootTreeElem,
    TestElementAnchor slaveAnchor, ConfigSection.TreeNode treeNode,
    TestElementAnchor treeAnchor, TestElementAnchor lastRootChild)
  { // inserts an anchor for the class the slave anchor depends on or is nested in
    boolean result = false;
    final String slaveClassName = slaveClass.getName();
    TestElementAnchor testElemAnchor = testElemOrigins.get(slaveClassName);
    if (null != testElemAnchor)
    { // link to the existing anchor
      if (! testElemAnchor.add(slaveAnchor))
      {
        logError("failed to link " + treeAnchor + " to " + testElemAnchor + " (because of a cyclic dependency or because it already has a child)");
      }
    }
    else
    { // create a new anchor for the class
      // The new anchor takes over the origin section of the element that requested it.
      testElemAnchor = TestScenario.class.isAssignableFrom(slaveClass) ? new TestScenarioAnchor(slaveClassName, slaveClass.asSubclass(TestScenario.class), treeAnchor.getOrigin())
        : new TestCaseAnchor(slaveClassName, slaveClass.asSubclass(TestCase.class), treeAnchor.getOrigin());
      // Recorded so that later elements needing the same class link below this anchor instead of
      // creating another.
      testElemOrigins.put(slaveClassName, testElemAnchor);
      if (testElemAnchor.add(slaveAnchor))
      {
        Class<?> outerClass = slaveClass.getDeclaringClass();
        final Depends dep = slaveClass.getAnnotation(Depends.class);
        final Class<? extends TestElement> dependendClass = null != dep ? dep.value() : null;

        if (outerClass != null && Modifier.isStatic(slaveClass.getModifiers()))
        { // treat static inner classes as top-level classes
          outerClass = null;
        }
        if (null == dependendClass && null == outerClass)
        { // top-level test element
          result = linkInsertedTestElement(testElemOrigins, rootTreeElem, testElemAnchor, treeNode, treeAnchor);
        }
        else if (null == dependendClass && null != outerClass)
        { // inner test element
          result = insertInnerClassTestElement(testElemOrigins, rootTreeElem, testElemAnchor, treeNode, treeAnchor, outerClass, lastRootChild);
        }
        else if (null != dependendClass && null == outerClass)
        { // test element with dependency
          result = insertDependentTestElement(testElemOrigins, rootTreeElem, testElemAnchor, treeNode, treeAnchor, dependendClass, lastRootChild);
        }
        else // outerClass != null && dependendClass != null
        {
          if (dependendClass == outerClass) // treat as explicated dependency
          {
            result = insertInnerClassTestElement(testElemOrigins, rootTreeElem, testElemAnchor, treeNode, treeAnchor, outerClass, lastRootChild);
          }
          else if (TestScenario.class.isAssignableFrom(dependendClass))
          { // there is no way to set up two different scenario instances as outer and dependency of a test element in a TestAnchor tree
            logError(testElemAnchor + " cannot depend on test scenario " + dependendClass.getName() + " while it is inner class of " + outerClass.getName());
          }
          else if (TestCase.class.isAssignableFrom(dependendClass))
          {
            if (dependendClass.getDeclaringClass() == outerClass)
            {
              result = insertDependentTestElement(testElemOrigins, rootTreeElem, testElemAnchor, treeNode, treeAnchor, dependendClass, lastRootChild);
            }
            else
            {
              logError(testElemAnchor + " cannot depend on " + dependendClass.getName() + " (for " + treeAnchor + ") that has not the same outer class " + outerClass.getName());
            }
          }
          else
          {
            logError("failed to create " + dependendClass.getName() + " for dependecy of " + testElemAnchor + " (for " + treeAnchor + ", it is neither derived from class TestCase nor from class TestScenario)");
          }
        }
      }
      else
      {
        logError("failed to link " + treeAnchor + " to " + testElemAnchor + " (because of a cyclic dependency or because it already has a child)");
      }
    }
    return result;
  }

  private boolean linkInsertedTestElement(HashMap<String, TestElementAnchor> testElemOrigins, TestElementAnchor rootTreeElem, TestElementAnchor testElemAnchor, ConfigSection.TreeNode treeNode, TestElementAnchor treeAnchor) // links the inserted anchor directly below the given parent
  {
    boolean result = rootTreeElem.add(testElemAnchor);
    if (! result)
    {
      logError("failed to link " + testElemAnchor + " to " + rootTreeElem + " (for " + treeAnchor + ", because of a cyclic dependency or because it already has a child)");
    }
    else
    { // now build the subtree of this node element
      if (null != treeNode && ! treeNode.isLeaf())
      {
        // The configuration children belong to the requested element treeAnchor, not to the anchor
        // inserted above it.
        buildTestElementTree(testElemOrigins, treeNode, treeAnchor);
      }
    }
    return result;
  }

  private boolean insertInnerClassTestElement(HashMap<String, TestElementAnchor> testElemOrigins, TestElementAnchor rootTreeElem, TestElementAnchor testElemAnchor, ConfigSection.TreeNode treeNode, TestElementAnchor treeAnchor, Class<?> outerClass, TestElementAnchor lastRootChild) // links the inserted anchor below its outer scenario
  {
    boolean result = false;
    final String outerClassName = outerClass.getName();
    TestElementAnchor outerAnchor;
    if (rootTreeElem.name.equals(outerClassName))
    {
      result = linkInsertedTestElement(testElemOrigins, rootTreeElem, testElemAnchor, treeNode, treeAnchor);
    }
    else if (! TestScenario.class.isAssignableFrom(outerClass))
    {
      logError("outer class " + outerClassName + " of " + testElemAnchor + " (for " + treeAnchor + ") is not derived from class TestScenario");
    }
    else if (null != (outerAnchor = rootTreeElem.get(outerClass.asSubclass(TestElement.class))))
    {
      result = linkInsertedTestElement(testElemOrigins, outerAnchor, testElemAnchor, treeNode, treeAnchor);
    }
    else
    {
      result = insertTestElement(testElemOrigins, outerClass.asSubclass(TestElement.class), rootTreeElem, testElemAnchor, treeNode, treeAnchor, lastRootChild);
    }
    return result;
  }

  private boolean insertDependentTestElement(HashMap<String, TestElementAnchor> testElemOrigins, TestElementAnchor rootTreeElem, TestElementAnchor testElemAnchor, ConfigSection.TreeNode treeNode, TestElementAnchor treeAnchor, Class<? extends TestElement> dependendClass, TestElementAnchor lastRootChild)
  {
    boolean result = false;
    if (TestScenario.class.isAssignableFrom(dependendClass))
    {
      TestElementAnchor dependAnchor;
      if (rootTreeElem.name.equals(dependendClass.getName()))
      {
        result = linkInsertedTestElement(testElemOrigins, rootTreeElem, testElemAnchor, treeNode, treeAnchor);
      }
      else if (null != (dependAnchor = rootTreeElem.get(dependendClass.asSubclass(TestElement.class))))
      {
        result = linkInsertedTestElement(testElemOrigins, dependAnchor, testElemAnchor, treeNode, treeAnchor);
      }
      else
      {
        result = insertTestElement(testElemOrigins, dependendClass, rootTreeElem, testElemAnchor, treeNode, treeAnchor, lastRootChild);
      }
    }
    else if (TestCase.class.isAssignableFrom(dependendClass))
    {
      if (null != lastRootChild && lastRootChild.name.equals(dependendClass.getName()))
      {
        result = linkInsertedTestElement(testElemOrigins, lastRootChild, testElemAnchor, treeNode, treeAnchor);
      }
      else
      {
        result = insertTestElement(testElemOrigins, dependendClass, rootTreeElem, testElemAnchor, treeNode, treeAnchor, lastRootChild);
      }
    }
    else
    {
      logError("failed to create " + dependendClass.getName() + " for dependecy of " + testElemAnchor + " (for " + treeAnchor + ", it is neither derived from class TestCase nor from class TestScenario)");
    }
    return result;
  }

  /**
   * Sorts the children of every anchor, depth first.
   */
  private void sortTestElementTree(TestElementAnchor rootAnchor)
  {
    rootAnchor.sort();
    for (TestElementAnchor childAnchor : rootAnchor)
    {
      sortTestElementTree(childAnchor);
    }
  }

  /**
   * Reads the ';'-separated entries of the section's .classpath value. Entries are grouped by file
   * name only, and each is compared with the first entry of its name; the one that isOlderThan
   * reports as older is deleted.
   */
  private void deleteOutdatedJARs(ConfigSection sctCfg)
  {
    final HashMap<String, JarFileVersion> newestJars = new HashMap<String, JarFileVersion>();
    for (String jarFilepath : sctCfg.getValue(".classpath", "").split(";"))
    {
      // Failures for a single entry, such as a path that cannot be opened as a JAR, are ignored
      // and the entry is skipped.
      try
      {
        JarFileVersion version = new JarFileVersion(jarFilepath);
        JarFileVersion newestVersion = newestJars.get(version.getName());
        if (null == newestVersion)
        {
          newestJars.put(version.getName(), version);
        }
        if (version.isOlderThan(newestVersion))
        {
          if (version.delete())
          {
            newestJars.put(newestVersion.getName(), newestVersion);
            logWarning("deleted outdated JAR archive " + version.toString());
          }
        }
        else if (newestVersion.isOlderThan(version)) // the recorded version is older than this one
        {
          if (newestVersion.delete())
          {
            logWarning("deleted outdated JAR archive " + newestVersion.toString());
          }
        }
      }
      catch (Exception e)
      { // IGNORED
      }
    }
  }

  /**
   * Hands the configuration to LogUtil through reflection; cleanup() passes null.
   */
  private void setConfiguration()
  {
    synchronized (TRex.class)
    {
      Reflector.invoke(LOG_UTIL_SET_CONFIGURATION, null, configuration);
    }
  }

  private void setContext()
  {
    synchronized (TRex.class)
    {
      Reflector.invoke(LOG_UTIL_SET_CONTEXT, null, context);
    }
  }

  /**
   * Starts a test run from the command line.
   * <p>
   * Parameters: {@code [-ts test-set] [-tc test-case] [-o out-dir] [-root root-path] <config-file> [test-set ...]}.
   * The first parameter that is not an option and does not follow an option is the configuration file; further such
   * parameters are test set names. A value following {@code -tc} is a test case class name, a value following
   * {@code -o} is the output directory (created, if missing) and a value following {@code -root} is the root path.
   * <p>
   * The VM exits with code 0, if the test run passed, else with 1.
   *
   * @param commandLine The program parameters.
   */
  @SuppressFBWarnings(value = "LI_LAZY_INIT_STATIC", justification = "not a problem, main() is never called by multiple threads")
  public static void main(String... commandLine)
  {
    Result result = null;
    try
    {
      if (commandLine.length < 1)
      {
        final IllegalArgumentException usage = new IllegalArgumentException("Usage: TRex [-ts test-set] [-tc test-case] <config-/log-file> [ <test-set-1> [ <test-set-2> [ ... ] ] ]");
        // The finally block below exits before the exception could be reported: print it first.
        System.err.println(usage.getMessage());
        throw usage;
      }

      final TRex testRun = createTestRun();
      Throwable result2 = null;
      final HashSet<String> testSetNameChains = new HashSet<String>();
      final HashSet<String> testCaseClassNames = new HashSet<String>();
      String cfgFilepath = null;
      // parseType holds the letter of an option waiting for its value. Example: "cfg.txt -ts smoke
      // -tc a.B x" makes cfg.txt the configuration file, "smoke" and "x" test sets, and a.B a test
      // case. Options match by prefix, so "-tsX" also counts as "-ts".
      char parseType = 32; // 32 = no option pending, else the letter of the pending option
      for (String parameter : commandLine)
      {
        if (parameter.startsWith("-ts"))
        {
          parseType = 'S';
        }
        else if (parameter.startsWith("-tc"))
        {
          parseType = 'C';
        }
        else if (parameter.startsWith("-o"))
        {
          parseType = 'O';
        }
        else if (parameter.startsWith("-root"))
        {
          parseType = 'R';
        }
        else if (parseType == 'R')
        {
          rootPath = parameter;
          parseType = 32;
        }
        else if (parseType == 'O')
        {
          outDir = parameter;
          if (!new File(outDir).exists())
          {
            new File(outDir).mkdirs();
          }
          parseType = 32;
        }
        else if (parseType == 'C')
        {
          testCaseClassNames.add(parameter);
          parseType = 32;
        }
        else if (null == cfgFilepath && parseType == 32)
        {
          cfgFilepath = parameter;
        }
        else // test set name
        {
          // Reached by the value after -ts and by any further plain parameter once the
          // configuration file is known.
          testSetNameChains.add(parameter);
          parseType = 32;
        }
      }

      try
      {
        testRun.configure(new File(cfgFilepath), testSetNameChains, testCaseClassNames);
        testRun.init();
        testRun.setupTestElements(testSetNameChains);
        testRun.run();
        // result stays null, and the exit code 1, unless cleanup reports a passed overall state.
        if (testRun.cleanup().hasPassed()) { result = Result.OK; }
      }
      catch (Exception e)
      {
        result2 = e;
      }
      catch (Error e)
      {
        result2 = e;

        /* Fatal errors are rethrown (after the cleanup in the finally block). */
        if (result2 instanceof VirtualMachineError || result2 instanceof ThreadDeath)
        {
          throw (Error)result2;
        }
        // Clears the active test run, since cleanup() may not have got to do it.
        currentTestRun = null;
      }
      finally
      {
        // The original streams are restored first so the failure report below reaches the console
        // instead of the log capture.
        System.setErr(testRun.sysErr);
        System.setOut(testRun.sysOut);
        if (null != result2)
        {
          testRun.logError("TRex failed: " + result2, result2);
          if (! guiMode)
          {
            if (null == buffer)
            {
              TRexLogger.LOGGER.addHandler(buffer = new BufferingHandler());
            }
            // Outside GUI mode, records buffered since createTestRun are replayed through a
            // console handler. This makes a failure visible even when the configured handlers
            // never came up.
            final ConsoleHandler console = new ConsoleHandler();
            console.setLevel(Level.ALL);
            final Handler[] cachedHandlers = TRexLogger.LOGGER.getHandlers();
            TRexLogger.LOGGER.addHandler(console);
            for (Handler handler : cachedHandlers)
            {
              if (handler instanceof BufferingHandler)
              {
                ((BufferingHandler) handler).replay(TRexLogger.LOGGER);
              }
            }
            buffer.replay(TRexLogger.LOGGER);
            buffer = null;
            console.close();
          }
        }
        testRun.cleanupMonitoringControlling();
        testRun.cleanupLogging();
      }
    }
    finally
    {
      // The VM always exits here, with 0 only for a passed run; this also happens while an
      // exception from the block above is on its way out.
      System.exit(result == Result.OK ? 0 : 1);
    }
  }

  public static void setGuiMode(boolean guiMode)
  {
    TRex.guiMode  = guiMode;
  }

  /**
   * Factory method to create a new TRex instance and initialize TRex' static fields (like the {@link
   * TRexLogger#LOGGER}).
   *
   * @return The new TRex instance.
   */
  public static TRex createTestRun()
  {
    synchronized (TRex.class)
    {
      // Only one test run may be active at a time; cleanup() clears currentTestRun to allow the
      // next one.
      if (null != currentTestRun)
      {
        throw new IllegalStateException("cannot create a test run as long as " + currentTestRun + " is not finished");
      }

      TRexLogger.LOGGER.setLevel(Level.ALL);
      TRexLogger.LOGGER.setFilter(null);
      // Records go only to the handlers TRex attaches, not to those of parent loggers.
      TRexLogger.LOGGER.setUseParentHandlers(false);
      // Buffer all messages until the handlers of the TRex configuration file are set up.
      TRexLogger.LOGGER.addHandler(buffer = new BufferingHandler());
      Throwable ex = null;
      try
      {
        // If creation throws, currentTestRun stays null, and the finally block turns the throwable
        // into the cause of an IllegalStateException.
        currentTestRun = LogWrapper.newInstance(TRex.class);
      }
      catch (Throwable t)
      {
        ex = t; // becomes the cause of the exception thrown in the finally block
      }
      finally
      {
        if (null == currentTestRun)
        {
          throw new IllegalStateException("failed to create a test run", ex);
        }
      }
    } // synchronized (TRex.class)

    return currentTestRun;
  }

  /**
   * @return the current running test run or null if no test is running.
   */
  public static TRex getCurrentTestRun()
  {
    return currentTestRun;
  }

  /**
   * Re-assigns System.out and err streams to the TRex logger.
   *
   * @param testCaseClass Issuer of the call to assign those streams.
   * @param testCaseMethod Issuer of the call to assign those streams.
   */
  static void captureStdOutErr(Class<?> testCaseClass, String testCaseMethod)
  {
    // Requires init() to have created the log streams.
    outLogStream.setCallerClassAndMethod(testCaseClass, testCaseMethod);
    errLogStream.setCallerClassAndMethod(testCaseClass, testCaseMethod);
    if (null != logOut && System.out != logOut)
    {
      System.setOut(logOut);
    }
    if (null != logErr && System.err != logErr)
    {
      System.setErr(logErr);
    }

    /* Write a line break on both streams while the caller is set. */
    System.out.println();
    System.err.println();

    outLogStream.setCallerClassAndMethod(null, null); // no issuing caller, so we use normal logging from now
    errLogStream.setCallerClassAndMethod(null, null);
    // May throw a TerminationError collected from another thread, which ends the current run.
    handleTerminatedThreads();
  }

  private static void handleTerminatedThreads()
  {
    if (null != currentTestRun)
    {
      /* Make sure that error occurred in non-TRex threads/children will not be ignored by this thread. */
      while (currentTestRun.threadsTerminatedUncaught.size() > 0)
      {
        final ThreadError toBeHandled = currentTestRun.threadsTerminatedUncaught.remove(0);
        // A TerminationError from another thread is rethrown in this thread; errors collected
        // after it stay in the list.
        if (toBeHandled.getCause() instanceof TerminationError)
        {
          throw (TerminationError) toBeHandled.getCause(); // terminate the current test run
        }
        else
        {
          try
          {
            // An AssertionError raised while logging is ignored, so the remaining errors are still
            // drained.
            LogUtil.logError(toBeHandled.getMessage(), toBeHandled.getCause());
          }
          catch (AssertionError e)
          { /* IGNORED */
          }
        }
      }
    }
  }

  /**
   * Creates an empty test scenario class with the given name, or loads it from the cache in
   * {@link #SECTION_CLASS_DIR}. The cached class bytes are prefixed with an 8 byte checksum of the Java version and
   * the generated source.
   *
   * @param className Class name for new test scenario class definition.
   * @return the new test scenario class
   * @throws IOException If the source or class file cannot be written or read.
   */
  @SuppressFBWarnings(value =
  {
    "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE",
    "DE_MIGHT_IGNORE",
    "DM_DEFAULT_ENCODING"
  }, justification = "file deletion is only a problem of file creation later fails too (which causes an error); "
    + "do not bother users with exceptions when closing streams; platform default character encoding is OK")
  Class<? extends TestScenario> createScenario(String className) throws IOException
  {
    // Only the bare prefix gets a running number. The first call with "TRex$Container$" yields
    // "TRex$Container$1", the next "TRex$Container$2"; setupTestElements resets the counter.
    if (TEST_CONTAINER_SCENARIO_NAME_PREFIX.equals(className))
    {
      className += ++containerCount;
    }
    // Package segments become directories, so "a.b.C" is cached as a/b/C.trx.sct below
    // SECTION_CLASS_DIR, next to a/b/C.java.
    final File classFile = new File(SECTION_CLASS_DIR, className.replace('.', File.separatorChar) + ".trx.sct");
    final File sourceFile = new File(SECTION_CLASS_DIR, className.replace('.', File.separatorChar) + ".java");

    byte[] classBytes = null;
    final StringBuilder builder = new StringBuilder();
    int dot = className.lastIndexOf('.');
    if (dot > 0)
    {
      // dot++ moves past the separator, so for "a.b.C" the package is "a.b" and the simple name
      // starts at index 4, giving "C". Without a dot, lastIndexOf returns -1, which is reset to 0
      // so the whole name is the simple name.
      final String pack = className.substring(0, dot++);
      builder.append("package ").append(pack).append(";\n");
    }
    else
    {
      dot = 0;
    }
    final String simpleName = className.substring(dot);
    builder.append("public class ").append(simpleName).append(" extends ").append(TestScenario.class.getName()).append('\n');
    builder.append("{\n}");
    final String source = builder.toString();
    // The checksum covers the Java version as well as the source, so a cached class file is
    // rebuilt whenever either of them changes.
    final byte[] sum = getChecksum(System.getProperty("java.version") + source);
    if (classFile.exists())
    { // load descriptor and perform integrity checking
      final byte[] buffer = new byte[0x10000];
      FileInputStream fis = null;
      ByteArrayOutputStream baos = null;
      try
      {
        fis = new FileInputStream(classFile);
        baos = new ByteArrayOutputStream((int) classFile.length());
        int read;
        while ((read = fis.read(buffer)) >= 0)
        {
          baos.write(buffer, 0, read);
        }
        classBytes = baos.toByteArray();
        // A cached file shorter than the 8 byte checksum, or with a different checksum, is
        // discarded together with its source file, and the class is generated again below.
        if (classBytes.length < 8 || ! Arrays.equals(sum, Arrays.copyOfRange(classBytes, 0, 8)))
        { // discard and delete descriptor
          classBytes = null;
          fis.close();
          fis = null;
          classFile.delete();
          sourceFile.delete();
        }
      }
      finally
      {
        try
        { // silently close resources
          if (null != baos)
          {
            baos.close();
          }
        }
        catch (IOException e) // NOPMD
        {
          /* IGNORED */
        }
        try
        { // silently close resources
          if (null != fis)
          {
            fis.close();
          }
        }
        catch (IOException e) // NOPMD
        {
          /* IGNORED */
        }
      }
    }

    /* Generate and store the class definition, if there is no valid cached one. */
    if (null == classBytes)
    {
      PrintStream ps = null;
      FileOutputStream fos = null;

      /* Write scenario source file to local file system and compile it in memory. */
      if (! classFile.getParentFile().isDirectory())
      {
        classFile.getParentFile().mkdirs();
      }
      try
      {
        ps = new PrintStream(sourceFile);
        ps.print(source);
      }
      finally
      {
        if (null != ps)
        {
          ps.close();
        }
      }
      final byte[] buffer = MemoryCompiler.compile(source, "-g", "-nowarn");

      /* Persistently store scenario definition in local filesystem. */
      classBytes = Arrays.copyOf(sum, 8 + buffer.length);
      System.arraycopy(buffer, 0, classBytes, 8, buffer.length);
      try
      {
        fos = new FileOutputStream(classFile);
        fos.write(classBytes);
      }
      finally
      {
        try
        { // silently close resources
          if (null != fos)
          {
            fos.close();
          }
        }
        catch (IOException x) // NOPMD
        {
          /* IGNORED */
        }
      }
    }
    // The offset 8 is the length of the checksum prefix in classBytes.
    return (Class<? extends TestScenario>) LOADER.loadClass(className, classBytes, 8);
  }

  /**
   * Folds the text into a 64-bit polynomial hash, base = base * 31 + ch, since (base << 5) - base
   * equals 31 * base; overflow wraps silently. The result is stored big-endian in 8 bytes.
   * Example: "ab" gives 97, then 97 * 31 + 98 = 3105 = 0x0C21, so the bytes are
   * 0,0,0,0,0,0,0x0C,0x21.
   */
  private static byte[] getChecksum(String text)
  {
    final byte[] result = new byte[8];
    long base = 0;
    final char[] chars = text.toCharArray();
    for (char ch : chars)
    {
      base = (base << 5) - base + ch;
    }
    result[0] = (byte)(base >> 56);
    result[1] = (byte)(base >> 48);
    result[2] = (byte)(base >> 40);
    result[3] = (byte)(base >> 32);
    result[4] = (byte)(base >> 24);
    result[5] = (byte)(base >> 16);
    result[6] = (byte)(base >> 8);
    result[7] = (byte)(base);
    return result;
  }

  /**
   * TRex configurable logging levels, analog to {@link java.util.logging.Level Level}.
   */
  static enum Threshold
  {
    /**
     * Maps TRex level names onto java.util.logging levels: DEBUG is FINE, ERROR is SEVERE and NONE
     * is OFF.
     */
    ALL(Level.ALL),
    DEBUG(Level.FINE),
    CONFIG(Level.CONFIG),
    INFO(Level.INFO),
    WARNING(Level.WARNING),
    ERROR(Level.SEVERE),
    NONE(Level.OFF);

    Level level;

    Threshold(Level level)
    {
      this.level = level;
    }

    Level level()
    {
      return level;
    }
  }

  /**
   * Holds the file, the Implementation-Title, and a version and date read from the
   * Implementation-Version attribute of a JAR manifest.
   */
  static final class JarFileVersion
  {
    /**
     * The English locale makes month abbreviations parse regardless of the default locale, and
     * makes versions use '.' as the decimal point and ',' for grouping.
     */
    SimpleDateFormat dateParser = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
    NumberFormat versionParser = NumberFormat.getNumberInstance(Locale.ENGLISH);
    private File jarFile;
    private String implementationTitle;
    private String implementationVersion;
    private Date date;
    /**
     * NEGATIVE_INFINITY marks a missing version.
     */
    private double version = Double.NEGATIVE_INFINITY;

    JarFileVersion(String filepath) throws IOException
    {
      JarFile file = null;
      this.jarFile = new File(filepath);
      try
      {
        Manifest manifest;
        if (null != (manifest = (file = new JarFile(filepath)).getManifest()))
        {
          implementationTitle = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_TITLE);
          implementationVersion = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
          if (null != implementationVersion)
          {
            // Tokens are split at blanks and brackets. Each token up to the first date is tried as
            // dd-MMM-yyyy; the first one that is no date but starts with a number becomes the
            // version. So the version has to come before the date, as in "1.4 (dd-MMM-yyyy)".
            final StringTokenizer tokenizer = new StringTokenizer(implementationVersion, " \t\n\r\f()[]{}<>");
            String token;
            while (tokenizer.hasMoreTokens())
            {
              if ((token = tokenizer.nextToken()).length() > 0 && null == date)
              {
                try
                {
                  date = dateParser.parse(token);
                }
                catch (ParseException e)
                {
                  if (version == Double.NEGATIVE_INFINITY)
                  {
                    try
                    {
                      version = versionParser.parse(token).doubleValue();
                    }
                    catch (ParseException e2) // NOPMD
                    {
                      // IGNORED
                    }
                  }
                }
              }
            }
          }
        }
      }
      finally
      {
        try
        {
          if (null != file)
          {
            file.close();
          }
        }
        catch (IOException e)
        {
          /* IGNORED */
        }
      }
    }

    String getName()
    {
      return jarFile.getName();
    }

    @Override
    public String toString()
    {
      return null == implementationVersion ? jarFile.getPath() : jarFile.getPath() + " [" + implementationVersion + ']';
    }

    /**
     * True only if both sides have a title, date and version, their file names and titles match
     * ignoring case, this version is strictly lower, and this date is not later. Versions compare
     * as numbers, so "1.10" parses to 1.1 and counts as older than "1.9". A null argument gives
     * false.
     */
    boolean isOlderThan(JarFileVersion newestVersion)
    {
      boolean result = false;
      if (null != newestVersion)
      {
        result = null != implementationTitle &&
          null != newestVersion.implementationTitle &&
          null != date &&
          null != newestVersion.date &&
          version != Double.NEGATIVE_INFINITY &&
          newestVersion.version != Double.NEGATIVE_INFINITY &&
          jarFile.getName().equalsIgnoreCase(newestVersion.jarFile.getName()) &&
          implementationTitle.equalsIgnoreCase(newestVersion.implementationTitle) &&
          version < newestVersion.version &&
          (date.before(newestVersion.date) || date.equals(newestVersion.date));
      }
      return result;
    }

    boolean delete()
    {
      return jarFile.delete();
    }
  }
}
