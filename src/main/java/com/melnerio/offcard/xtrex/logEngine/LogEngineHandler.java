/*
 * Turns framework log records and test-monitor callbacks into tagged log entries, and gathers
 * per-state statistics of a test run. publish and the TestMonitor callbacks wrap each entry in a
 * BufferedMessage that carries a severity and the current test step. logMessage keeps an entry
 * only after init, and only if its severity reaches currentThreshold. stateChanged lowers that
 * threshold to the element's worst outcome, starting and finished push and pop it per element,
 * finishedMethod prunes step messages, and flushBuffer empties the buffer at element boundaries.
 * configure should run before init, and init before the element callbacks; close counts final
 * states over the element tree.
 */
package com.melnerio.offcard.xtrex.logEngine;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Terminal;
import com.melnerio.offcard.trex.core.documentation.FormattingException;
import com.melnerio.offcard.trex.core.documentation.PlainTextFormatter;
import com.melnerio.offcard.trex.core.documentation.TestDescription;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.logging.TRexHandler;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;
import com.melnerio.offcard.xtrex.util.Executor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Formatter;

/**
 * LogEngineHandler is a TRex specific log handler that collects the log entries
 * for the log engine.
 * 
 * This class provides
 * - basic logging functionality for the TRex handler class and 
 * - a component implementing the TestMonitor interface
 * 
 * Formatters can not be set for this handler.
 */

public class LogEngineHandler extends TRexHandler implements Configurable, TestMonitor {

    /** Default value for configuration parameter DumpConfiguration. */

    private final static boolean DEFAULT_DUMP_CONFIGURATION = true;

    /** Default value for configuration parameter ResultDetailsByTestState. */

    private static final TestState[] DEFAULT_RESULT_DETAILS_BY_TEST_STATE = { 
        TestState.NOT_EXECUTED, 
        TestState.NOT_EXECUTED_SKIPPED, 
        TestState.NOT_EXECUTED_NOT_ALLOWED, 
        TestState.NOT_EXECUTED_NOT_ACCEPTED, 
        TestState.NOT_EXECUTED_NO_PARAMETER_VALUES, 
        TestState.FAILED_NOT_FOUND, 
        TestState.FAILED_PARAMETERIZATION, 
        TestState.FAILED_PARAMETER_FILTER, 
        TestState.FAILED_CREATE, 
        TestState.FAILED_ACCEPTOR, 
        TestState.FAILED_CONFIGURE, 
        TestState.FAILED_INIT, 
        TestState.FAILED_PREPROCESSING, 
        TestState.FAILED_POSTPROCESSING, 
        TestState.FAILED_PREPROCESSING_PER_CHILD, 
        TestState.FAILED_POSTPROCESSING_PER_CHILD, 
        TestState.FAILED_TEST_FOCUS, 
        TestState.FAILED_VERIFICATION, 
        TestState.FAILED_TIMEOUT, 
        TestState.FAILED_CHILD_FAILED, 
        TestState.FAILED_INTERNAL, 
        TestState.PASSED_WARNING, 
        TestState.PASSED_CHILD_WARNING, 
    };

    /** Initial size of the message buffer (actually the suggested ArrayList size). */

    private static final int DEFAULT_MESSAGE_BUFFER_SIZE = 1024;

    /**
     * Tag markers wrap inline annotations in comment entries, with TAG_SEPARATOR between label and
     * value: a timeout message "late" becomes "$( Timeout: late )$".
     */
    private static final String TAG_OPEN    = "$( ";
    private static final String TAG_CLOSE   = " )$";
    private static final String TAG_SEPARATOR = ": ";

    /** Default value for configuration parameter ResultOverview. */

    private final static boolean DEFAULT_RESULT_OVERVIEW = true;

    /** Default value for configuration parameter ResultSummary. */

    private final static boolean DEFAULT_RESULT_SUMMARY = true;

    /** Name prefix of test set scenarios, read from TRex. */

    private static final String TEST_SET_SCENARIO_NAME_PREFIX = (String)Reflector.getField(
    Reflector.getAccessibleField(TRex.class, "TEST_SET_SCENARIO_NAME_PREFIX"), null);


    /** The test execution start date and time. */

    private Date startDate = new Date();

    /** The test execution end date and time. */

    private Date endDate;

    /** Reference to the configuration instance, or null if not available. */

    Configuration configuration = null;

    /** If DumpConfiguration has not been set, either false or true indicating whether the
     * configuration parameters should be written to the log. */

    private boolean dumpConfiguration = DEFAULT_DUMP_CONFIGURATION;

    /** Indicates for which TestStates detailed result information should by provided. */

    private static final TestState[] TEST_STATE_CONSTANTS = TestState.class.getEnumConstants();
    /**
     * One flag per TestState, indexed by ordinal. configure only ever sets flags to true, and
     * countTestStates collects the elements of flagged states into byStateElements.
     */
    private boolean[] resultDetailsByState = new boolean[TEST_STATE_CONSTANTS.length];

    /** Flag that determines whether buffering of messages is used or not. */

    private boolean messageBufferingEnabled = true;

    /**
     * getResultSummary cuts the trimmed run of '=' characters to the summary table width and turns
     * it into dashes.
     */
    private static final String VERTICAL_SEPARATOR = "\n" + "\n" + "====================================================================================================" + "\n" + "\n" + "\n";

    /** A buffer where messages are put to if they are candidates for discarding. */

    private ArrayList<BufferedMessage> messageBuffer = new ArrayList<BufferedMessage>(DEFAULT_MESSAGE_BUFFER_SIZE);

    /** The current logging threshold. */

    private Severity currentThreshold = Severity.ALWAYS;

    /** Holds the threshold for every test element in the test element hierarchy. */ 
    private Deque<Severity> thresholdStack = new ArrayDeque<Severity>();

    /** Test status related statistics (summery output). */

    private int[] testCaseStateCounters;
    /**
     * Filled by writeSummary: one slot per TestState ordinal, plus a last slot holding the total
     * of counted test cases or scenarios.
     */
    private int[] testScenarioStateCounters;
    /**
     * For each flagged TestState, the elements that ended in it, in the depth-first order of the
     * tree walk.
     */
    private Map<TestState, Set<TestElementAnchor>> byStateElements;

    /** True, if the logger has been properly initialized. */

    private boolean initialized = false;

    /** The test execution result. */

    private TestState finalState = TestState.NOT_EXECUTED;

    /**
     * Upper bound, by LogEvent ordinal, for plain INFO/DEBUG/ERROR/CONFIG/WARNING records and for
     * mapped UNKNOWN records; set from BasicLogLevel.
     */
    private LogEvent basicLogLevel = LogEvent.INFO;

    private ConfigSection testTargetSection;



    /** Determines whether current severity remains constant during a test step or changes immediately. */

    private Scope severityScope = Scope.TEST_STEP;


    /**
     * Each of these severities says under which element outcome a category is kept. An entry with
     * severity S is buffered only while S's ordinal is at least currentThreshold's, so ALWAYS is
     * always kept, and FAILED only once stateChanged has seen an own failure.
     */
    private Severity testCaseIDSeverity               = Severity.ALWAYS;
    private Severity testCaseNameSeverity             = Severity.ALWAYS;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
    private Severity testCaseStateChangeSeverity      = Severity.ALWAYS;
    private Severity testCaseResultSeverity           = Severity.ALWAYS;   

    /**
     * Scenario counterparts. The ID and name severities are combined with Severity.max for the
     * scenario open, close and result entries.
     */
    private Severity testScenarioIDSeverity           = Severity.ALWAYS;
    private Severity testScenarioNameSeverity         = Severity.ALWAYS;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
    private Severity testScenarioStateChangeSeverity  = Severity.ALWAYS;

    /**
     * Severity of the accepted/rejected comments written by accepted.
     */
    private Severity acceptanceSeverity               = Severity.ALWAYS;
    /**
     * Severity of the formatted test descriptions written by stateChanged.
     */
    private Severity testDescriptionSeverity          = Severity.ALWAYS;

    /**
     * Severity of the opening and closing tags of standard test steps.
     */
    private Severity testStepSeverity                 = Severity.ALWAYS;

    /**
     * Severity of the MethodCall/MethodReturn entries built from INVOKE, RETURN and THROW records.
     */
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
    private Severity methodInvocationSeverity         = Severity.ALWAYS;
    /**
     * Severity of the stack trace dump appended at the end of publish.
     */
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
    private Severity methodExceptionSeverity          = Severity.ALWAYS;
    /**
     * Severity of the interface, APDU/PPS, reset, activation and deactivation entries.
     */
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
    private Severity dataTransmissionSeverity         = Severity.ALWAYS;
    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
    private Severity timingSeverity                    = Severity.ALWAYS;

    /**
     * Limits how often connect/reset responses are logged; checkConnectResetResponseFrequency
     * applies it.
     */
    private Frequency connectResetResponseFrequency   = Frequency.ALWAYS;

    private String logEngineAddress;
    private File logEngineRootpath;
    private File logEngineServerLocation;


    /** Caching of connect and reset responses (also atr, etc pp) for the purpose to enable limiting them at output. */

    private Map<Class<? extends DataUnit>, DataUnit> connectResetResponseStorage = new HashMap<Class<? extends DataUnit>, DataUnit>();

    /** The root element of the executed test set hierarchy. */

    private TestElementAnchor rootElement = null;

    /** Reference to the currently executing test element anchor. */

    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "synchronization not necessary")
    private TestElementAnchor currentElement = null;

    /** The currently active standard test step. */

    private TestMonitor.Method currentStep = TestMonitor.Method.NONE_OR_OTHER;

    /** Formatter for test case or test scenario descriptions. */

    private PlainTextFormatter descriptionFormatter = new PlainTextFormatter(80);

    /** Flag that decides whether simple or full qualified class names should be used. */

    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
    private boolean simpleClassNames = true;

    /**
     * Last throwable already reported. It is compared by identity, so an exception that passes
     * through several records is reported only once.
     */
    private Throwable lastThrown = null;

    @SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "synchronization not necessary")
    private int cmdCount = 0;
    /**
     * Hash code of the terminal from the last createSession call. Later transmission, reset,
     * activation and deactivation entries carry it as their ID, which ties them to the Interface
     * block. It stays 0 until a session is created.
     */
    private long interfaceID = 0L;

    /**
     * Creates a new LogEngineHandler instance.
     */

    public LogEngineHandler(PrintStream cmdLogOut, PrintStream testLogOut) {
    }

    /**
     * Configures this instance from a given configuration section.
     */

    @Override
    public void configure(ConfigSection section, Configuration configuration) {
        this.testTargetSection = configuration.getSection("TestTarget");

        /* Compute the basic log level. The essence is that it can only be used to
         * switch off whole categories of messages, like user or system dialog messages,
         * but it cannot be used to categorize the messages generated within the logger. 
         * More detailed thresholds can only be defined by selectively activating 
         * the log event categories. */

        basicLogLevel = section.getValue("BasicLogLevel", LogLevel.INFO).logEvent();

        /** Get the scope of logging thresholds (& life time of messages in buffers). */

        severityScope = section.getValue("LoggingScope", Scope.TEST_STEP);

        /** Get the flag message buffering. */

        messageBufferingEnabled = section.getValue("MessageBuffering", true);

        // Each LogXxxWhen key maps to a Severity. The default, ALWAYS, keeps the category whatever
        // the element outcome, and logMessage drops NEVER entirely.
        testCaseIDSeverity         = section.getValue("LogTestCaseIDWhen",          Severity.ALWAYS);
        testCaseNameSeverity       = section.getValue("LogTestCaseNameWhen",        Severity.ALWAYS);
        testCaseStateChangeSeverity= section.getValue("LogTestCaseStateChangeWhen", Severity.ALWAYS);
        testCaseResultSeverity     = section.getValue("LogTestCaseResultWhen",      Severity.ALWAYS);

        testScenarioIDSeverity           = section.getValue("LogTestScenarioIDWhen",         Severity.ALWAYS);
        testScenarioNameSeverity         = section.getValue("LogTestScenarioNameWhen",       Severity.ALWAYS);
        testScenarioStateChangeSeverity  = section.getValue("LogTestScenarioStateChangeWhen",Severity.ALWAYS);

        acceptanceSeverity          = section.getValue("LogTestAcceptanceWhen",          Severity.ALWAYS);
        testDescriptionSeverity     = section.getValue("LogTestDescriptionWhen",         Severity.ALWAYS);

        testStepSeverity            = section.getValue("LogTestElementStepsWhen",        Severity.ALWAYS);

        methodInvocationSeverity    = section.getValue("LogMethodInvocationsWhen",       Severity.ALWAYS);
        methodExceptionSeverity     = section.getValue("LogExceptionsWhen",              Severity.ALWAYS);
        dataTransmissionSeverity    = section.getValue("LogDataTransmissionWhen",        Severity.ALWAYS);
        timingSeverity              = section.getValue("LogElapsedTimesWhen",            Severity.ALWAYS);

        // The default, ALWAYS, logs every connect/reset response.
        connectResetResponseFrequency 
        = section.getValue("LogConnectResetResponses", Frequency.ALWAYS);

        // Chooses simple or fully qualified class names in MethodCall/MethodReturn entries and in
        // stack trace dumps.
        simpleClassNames = section.getValue("UseSimpleClassNames",true);

        // Stored for the configuration dump in init.
        this.configuration = configuration;

        /* Get the flag indicating if the configuration should be dumped. */

        dumpConfiguration = section.getValue("DumpConfiguration", DEFAULT_DUMP_CONFIGURATION);

        /* Check whether detailed results should be collected for (and be displayed for) some test states. */

        final TestState[] stateDetails = section.getValue("ResultDetailsByTestState", DEFAULT_RESULT_DETAILS_BY_TEST_STATE, new char[0]);
        // Marks each listed state, by default those in DEFAULT_RESULT_DETAILS_BY_TEST_STATE. Flags
        // only accumulate: a state absent from the value keeps its earlier flag.
        for (final TestState value : stateDetails) {
            resultDetailsByState[value.ordinal()] = true;
        }

        // The log engine address defaults to "local", and both paths default to the current
        // directory.
        logEngineAddress = section.getValue("LogEngineAddress","local");
        logEngineRootpath = section.getValue("LogEngineRootpath", new File("."));
        logEngineServerLocation = section.getValue("LogEngineServerLocation", new File("."));
    }

    /**
     * It is not possible to set a formatter for a TRexHandler log instance.
     */

    @Override
    public void setFormatter(Formatter formatter) {
        // Installing any formatter, including null, fails with UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Entries are not written by this handler, so there is nothing to flush.
     */
    @Override
    public void flush() {
        // nothing buffered in streams
    }

    /**
     * Passes on the pending messages and collects the test state statistics of the run, which
     * has ended when the handlers are closed.
     */
    @Override
    public synchronized void close() {
        // The buffer is emptied before the statistics are gathered. Any exception in writeSummary
        // reaches the caller as an IllegalStateException.
        flushBuffer();
        writeSummary();
    }

    /**
     * Only APDU commands carry a logical channel. A result of -1 tells publish to omit the Channel
     * entry, so an APDUCommand reporting -1 is also logged without one.
     */
    protected int getLogicalChannel(DataUnit cmd) {
        if(cmd instanceof APDUCommand) {
            return ((APDUCommand)cmd).getLogicalChannel();
        }
        else {
            return -1;
        }
    }

    /**
     * Logs a log record (aka message). 
     */

    @Override
    public synchronized void publish(TRexLogRecord logRecord) {
        Throwable thrown;
        String message;
        String comment;

        // A null record yields no event and skips the whole body below, so publish(null) does
        // nothing.
        LogEvent logEvent = (logRecord != null) ? logRecord.getEvent() : null;

        if (logRecord != null) {

            message = logRecord.getMessage();
            thrown = logRecord.getThrown();
            Object[] args = logRecord.getParameters();

            String sourceMethodName = logRecord.getSourceMethodName();

            // The source class is dereferenced without a check, so every non-null record must name
            // one.
            Package sourcePackage = logRecord.getSourceClass().getPackage();
            String sourcePackageName = sourcePackage.getName();

            // Trimming strips surrounding whitespace, so an all-blank message becomes empty, which
            // the RETURN branch writes in its shorter form.
            if(message!=null) {
                message = message.trim();
            }

            // Records from any package whose name contains this string are dropped before any
            // processing.
            if(sourcePackageName.contains("com.melnerio.logengine")) {
                return;
            }

            // Dispatch by event category. Each branch only buffers entries, and a throwable still
            // held in thrown afterwards is dumped at the end.
            switch(logEvent) {

            case INFO:
            case DEBUG:
            case ERROR:
            case CONFIG:
            case WARNING:
                // Plain messages pass when their LogEvent ordinal does not exceed the basic
                // level's. They are logged as ALWAYS comments, independent of the element outcome.
                if(basicLogLevel.ordinal()>=logEvent.ordinal()) {
                    logMessage(Severity.ALWAYS, currentStep,new LogStringEntry("Comment",message,0));
                }				
                break;

            case INVOKE:
            case RETURN:
            case THROW:

                // Class name for the entry text, shortened unless UseSimpleClassNames is false.
                String sourceClassName = (simpleClassNames) ? ClassUtil.getSimpleClassName(logRecord.getSourceClass()) 
                        : ClassUtil.getClassName(logRecord.getSourceClass());

                Object sourceObject = logRecord.getSourceObject();

                // A constructor has no object to name yet. Otherwise the receiver is named by the
                // source object's text, or by the class when the record has no object.
                String objectName = ("<init>".equals(sourceMethodName)) ? null : 
                    LogUtil.toString((null != sourceObject) ? sourceObject : logRecord.getSourceClass());

                String methodName = "";

                switch(logEvent) {

                case INVOKE:
                    //Don't log the terminal version getter
                    if ((sourceMethodName == null) 
                            || ("getTerminalVersion".equals(sourceMethodName)))
                        return;

                    // The call text is "new Cls" plus the message for a constructor, otherwise
                    // "obj ~ Cls.method" plus the message.
                    methodName = "MethodCall";

                    /* Take method name and class. */

                    String strobject = null;

                    if(null == objectName) {
                        strobject = createMessage("new ",sourceClassName, message);
                    }
                    else {
                        strobject = createMessage(objectName," ~ ",sourceClassName,".", sourceMethodName, message);
                    }

                    logMessage(methodInvocationSeverity, currentStep, new LogStringEntry(methodName, strobject, 0));

                    // Opening a session on a terminal writes a closed Interface block holding the
                    // terminal's hash code as ID, its text and its version, or "unknown" when none
                    // is reported. The hash code is kept in interfaceID for the entries that
                    // follow.
                    if(("createSession".equals(sourceMethodName)) 
                            && (sourceObject instanceof Terminal)) {
                        Terminal t = (Terminal)sourceObject;
                        interfaceID = t.hashCode();
                        String terminalVersion = t.getTerminalVersion();
                        if (null == terminalVersion) {
                            terminalVersion = "unknown";
                        }
                        logMessage(dataTransmissionSeverity, currentStep, new LogEntry("Interface",1));
                        logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry("ID",interfaceID,0));
                        logMessage(dataTransmissionSeverity, currentStep, new LogStringEntry("Name",t.toString(),0));
                        logMessage(dataTransmissionSeverity, currentStep, new LogStringEntry("Terminal",terminalVersion,0));
                        logMessage(dataTransmissionSeverity, currentStep, new LogEntry("Interface",-1));
                    }

                    // A raw transmit or receive whose first argument is a data unit opens an APDU
                    // or PPS block tagged with interfaceID. The matching RETURN record adds the
                    // response bytes and closes the block.
                    if ((("transmitRaw".equals(sourceMethodName)) || "receiveRaw".equals(sourceMethodName)) && (args != null) && (args.length > 0) && (args[0] instanceof DataUnit)) {

                        DataUnit cmd = (DataUnit)args[0];
                        String cmdName = cmd.getName();
                        // A missing command name is logged as an empty string.
                        cmdName = (cmdName==null) ? "" : cmdName;

                        String ppsOrApdu = "APDU";
                        if( cmd instanceof PPS) {
                            ppsOrApdu = "PPS";
                        }

                        logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry(ppsOrApdu,interfaceID,1));

                        // PPS blocks hold only the command bytes. APDU blocks also get the name
                        // and, when known, the logical channel.
                        if(!(cmd instanceof PPS)) {
                            logMessage(dataTransmissionSeverity, currentStep, new LogStringEntry("Name",cmdName,0));
                            int logicalChannel = getLogicalChannel(cmd);
                            if(logicalChannel!=-1) {
                                logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry("Channel",logicalChannel,0));
                            }
                        }

                        logMessage(dataTransmissionSeverity, currentStep, new LogByteArrayEntry("Cmd",cmd.toByteArray(),0));
                        cmdCount++;
                    }

                    break;

                case RETURN: {

                    methodName ="MethodReturn";

                    // Closes the block opened by the matching INVOKE, after writing the response
                    // bytes. The tag depends on whether the response is a PPS.
                    if ( (("transmitRaw".equals(sourceMethodName)) || ("receiveRaw".equals(sourceMethodName))) && (args[0] instanceof Response)) {
                        Response<?, ?> rsp = (Response<?, ?>)args[0];

                        logMessage(dataTransmissionSeverity, currentStep, new LogByteArrayEntry("Rsp",rsp.toByteArray(),0));

                        rsp.getTiming().getTotalTime();

                        String ppsOrApdu = "APDU";
                        if( rsp instanceof PPS) {
                            ppsOrApdu = "PPS";
                        }
                        logMessage(dataTransmissionSeverity, currentStep, new LogEntry(ppsOrApdu,-1));
                    }

                    // Reset and connect responses first pass through
                    // checkConnectResetResponseFrequency, so, depending on
                    // LogConnectResetResponses, repeated ATRs may be left out.
                    if ( (("resetRaw".equals(sourceMethodName)) || ("connectRaw".equals(sourceMethodName))) && (args[0] instanceof Response)) {

                        try {
                            Response<?, ?> rsp = (Response<?, ?>)args[0];
                            if(checkConnectResetResponseFrequency(rsp)) {

                                // For an APDU session the divider is written in a closed
                                // SettingsIso block, ahead of the reset or activation block.
                                if(sourceObject instanceof APDUSession) {
                                    APDUSession s = (APDUSession)sourceObject;

                                    logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry("SettingsIso",interfaceID,1));
                                    logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry("Div",s.getDivider(),0));
                                    logMessage(dataTransmissionSeverity, currentStep, new LogEntry("SettingsIso",-1));
                                }

                                // A reset response goes into a Reset block and a connect response
                                // into an Activation block; each holds the ATR bytes.
                                String ppsOrApdu = "Reset";
                                if("connectRaw".equals(sourceMethodName)) {
                                    ppsOrApdu = "Activation";
                                }

                                logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry(ppsOrApdu,interfaceID,1));
                                logMessage(dataTransmissionSeverity, currentStep, new LogByteArrayEntry("ATR",rsp.toByteArray(),0));

                                rsp.getTiming().getTotalTime();

                                logMessage(dataTransmissionSeverity, currentStep, new LogEntry(ppsOrApdu,-1));
                            }
                        }
                        catch (IllegalStateException ise) {
                            // An IllegalStateException from these calls is not rethrown; it is
                            // reported through the stack trace dump at the end of publish.
                            thrown = ise;
                        }
                    }

                    else if( ("disconnectRaw".equals(sourceMethodName))) {
                        // Deactivation is a single entry carrying interfaceID, not a block.
                        logMessage(dataTransmissionSeverity, currentStep, new LogLongEntry("Deactivation",interfaceID,0));
                    }

                    /* Take class name, method name. And the parameters... */

                    strobject = null;

                    // Return text for a constructor is "msg ~ Cls <- new Cls()". With an empty
                    // message it is "<- Cls.method()", otherwise "msg <- Cls.method()".
                    if(null == objectName) {
                        strobject = createMessage(message," ~ ",sourceClassName," <- new ", sourceClassName,"()");
                    }
                    else if(message.length()==0) {
                        strobject = createMessage("<- ",sourceClassName,".", sourceMethodName,  "()");
                    }
                    else {
                        strobject = createMessage(message," <- ",sourceClassName,".", sourceMethodName,  "()");
                    }

                    logMessage(methodInvocationSeverity, currentStep, new LogStringEntry(methodName,strobject,0));

                    break;
                }

                case THROW:

                    /* Get thrown instance class name (e.g. TeResourceNotFoundException)
                     * and underlying method. */

                    if ((currentElement != null) && !(currentElement.isSynthetic())) {
                        // Inside a non-synthetic test case or scenario, the exception's message is
                        // written as a Compare entry. A FAILED CompareResult follows unless the
                        // exception class carries NotLogged.
                        if(currentElement.isTestCase() || currentElement.isTestScenario()) {
                            final String cause = thrown.getMessage();

                            // When the message is null, thrown stays set and the throwable is
                            // dumped below if it has not been seen before. When it was already
                            // reported, nothing is written.
                            if( null!=cause && (lastThrown!=thrown) ) {
                                comment = cause;
                                lastThrown = thrown;

                                logMessage(testCaseResultSeverity, currentStep, 
                                        new LogStringEntry("Compare",comment, 0));
                                if ( !thrown.getClass().isAnnotationPresent(NotLogged.class) ) {

                                    logMessage(testCaseResultSeverity, currentStep, 
                                            new LogStringEntry("CompareResult","FAILED", 0));
                                }
                                // Clearing thrown skips the stack trace dump below, so a reported
                                // comparison failure appears once, as Compare/CompareResult.
                                thrown = null;
                            }
                            break;
                        }
                    }

                    // Outside test cases and scenarios, the exception is logged as a MethodReturn
                    // entry "Exc <<== Cls.method()" and then dumped below.
                    methodName = "MethodReturn";
                    String thrownClassName = simpleClassNames ? ClassUtil.getSimpleClassName(thrown.getClass()) :
                            ClassUtil.getClassName(thrown.getClass());

                    /* Take class name, method name. And the parameters... */

                    String excStrobject = null;

                    excStrobject = createMessage(thrownClassName," <<== ", sourceClassName,".", sourceMethodName,  "()");

                    logMessage(methodInvocationSeverity, currentStep, new LogStringEntry(methodName,excStrobject,0));
                    break;

                default: {
                    // The inner switch is only reached for INVOKE, RETURN and THROW, which the
                    // three cases above cover.
                    throw new IllegalStateException("implementation corrupt, please fix");
                }
                }
                break;

            case STATE_CHANGE:
                // STATE_CHANGE records carry the new state first and the old state second.
                TestState newState = (TestState) args[0];
                TestState oldState = (TestState) args[1];

                /* Writing the test case state. */

                if ((currentElement != null) && !(currentElement.isSynthetic()) && !(newState.isExecuting())) {
                    // Only settled states are written, on a new line, such as "$(
                    // TestCaseStateChange: EXECUTING -> PASSED_OK )$"; a new state that is still
                    // executing produces nothing.
                    if(currentElement.isTestCase()) { 
                        comment = TAG_OPEN + "TestCaseStateChange" + TAG_SEPARATOR + oldState +" -> "+ newState + TAG_CLOSE;
                        logMessage(testCaseStateChangeSeverity, currentStep, new LogStringEntry("Comment","\n"+comment, 0));
                    }
                    else if(currentElement.isTestScenario()) { 
                        comment = TAG_OPEN + "TestScenarioStateChange" + TAG_SEPARATOR + oldState +" -> "+ newState + TAG_CLOSE;
                        logMessage(testScenarioStateChangeSeverity, currentStep, new LogStringEntry("Comment","\n"+comment, 0));
                    }
                }

                break;

            // Timing and sequence number records produce no entry.
            case TIMING:
                break;
            case TIMEOUT:
                // Timeouts are written with the scenario state change severity, whatever kind of
                // element is running.
                comment = TAG_OPEN + "Timeout" + TAG_SEPARATOR + message + TAG_CLOSE;
                logMessage(testScenarioStateChangeSeverity, currentStep, new LogStringEntry("Comment",comment, 0));
                break;
            case SEQUENCE_NUMBER:
                break;

            case UNKNOWN:
                // Records with an unmapped event are ranked by their java.util.logging level. The
                // last LogLevel, in declaration order, whose event level does not exceed the
                // record's level wins, or DEBUG if none does. That event then faces the same
                // basic-level check.
                LogEvent newEvent = LogEvent.DEBUG;
                for(LogLevel l : LogLevel.values()) {
                    if(logRecord.getLevel().intValue()>=l.logEvent().getLevel().intValue()) {
                        newEvent = l.logEvent();
                    }
                }
                if(basicLogLevel.ordinal()>=newEvent.ordinal()) {
                    logMessage(Severity.ALWAYS, currentStep, new LogStringEntry("Comment",message, 0));
                }
                break;			

            default:
                // An unexpected event is not thrown; it becomes an exception that the dump below
                // logs.
                thrown = new IllegalStateException("unknown logging event: " + logEvent.name());
            break;
            } //end switch(logEvent)

            /* If a throwable was present in the TRex log record, then dump the stack trace.
             * Only exceptions that have not been dumped before are dumped. */

            if ((thrown != null) && (lastThrown != thrown)) {
                /* Remember the last exception for which we have printed the stack trace. */

                lastThrown = thrown;
                /* If the exception is annotated as "not logged", then do not dump the stack trace. */

                if (thrown.getClass().isAnnotationPresent(NotLogged.class)) {
                    // lastThrown is set before this return, so a NotLogged throwable is not
                    // checked again on later records.
                    return;
                }

                /* Dump the (nested) stack traces... */	

                StringBuilder dumpBuffer = new StringBuilder();
                Throwable t = thrown;
                while (t != null) {
                    final String tmessage = t.getMessage();
                    final StackTraceElement[] stack = t.getStackTrace();

                    /* Simplest/handiest way to get the exception name. */

                    dumpBuffer .append(simpleClassNames ? ClassUtil.getSimpleClassName(t.getClass()) :
                        ClassUtil.getClassName(t.getClass()));

                    /* Format the exception message. */

                    if ((tmessage != null) && (tmessage.trim().length() > 0)) {
                        dumpBuffer.append(TAG_SEPARATOR);

                        /* If the exception message consists of more than one line, then reformat it properly,
                         * otherwise it would not be clear where the current "logical" line ends. */

                        if (tmessage.indexOf('\n') >= 0) {
                            // StringTokenizer skips empty tokens, so blank lines in the message
                            // disappear: "a\n\nb" is appended as "a", a new line, then "b".
                            final StringTokenizer st = new StringTokenizer(tmessage.trim(), "\n");
                            dumpBuffer.append(st.nextToken());
                            while (st.hasMoreTokens()) {
                                dumpBuffer.append('\n').append(st.nextToken());
                            }
                        } else {
                            dumpBuffer.append(tmessage.trim());
                        }
                    }

                    /* Format the stack trace. */

                    for (final StackTraceElement element : stack) {
                        // Each frame goes on its own "at ..." line, as in
                        // Throwable.printStackTrace output.
                        dumpBuffer.append('\n').append("at ").append(element);
                    }

                    /* Exceptions may be nested. */

                    t = t.getCause();

                    // Each cause follows on a "Caused by: " line until getCause returns null.
                    if (t != null) {
                        dumpBuffer.append('\n').append("Caused by: ");
                    }
                }

                // The whole chain becomes a single Comment entry with the exception severity.
                logMessage(methodExceptionSeverity, currentStep, new LogStringEntry("Comment",dumpBuffer.toString(), 0));
            }
        }
    }

    // END: publish

    /**
     * Decides from the currently executed card command if the connect/reset response 
     * should be logged, in order to avoid endless repetitions. This 
     * should avoid blowing up of log files.
     */

    protected boolean checkConnectResetResponseFrequency(Response<?, ?> response) {
        /* Always log the ATR/ATS response. */
        switch (connectResetResponseFrequency) {
        case ALWAYS:			
            return true;

        // IF_DIFFERENT stores the response under its runtime class and logs it when the replaced
        // value is absent or not equal. For example, the ATR sequence A, A, B logs the first A and
        // then B.
        case IF_DIFFERENT:
            if (!(response.equals(connectResetResponseStorage.put(response.getClass(), response)))) {

                return true;
            }
            break;

        case ONCE:
            // ONCE logs only the first response of each runtime class; later responses still
            // replace the stored value.
            if (connectResetResponseStorage.put(response.getClass(), response) == null) {

                return true;
            }
            break;

        case NEVER:
            return false;

        default:
            // Every Frequency constant is handled above.
            throw new IllegalStateException("unknown frequency: " + connectResetResponseFrequency.name());
        }
        /* Do not log the ATR/ATS response because there was such a command already 
         * and we are interested in avoiding repetitions. */
        return false;
    }

    /**
     * Initializes this TestMonitor implementation.
     * @param rootElement The root test element whose whole hierachy is described in the log file.
     * @param comment Descriptive comment, typically the description of a test set.
     */

    @Override
    public void init(TestElementAnchor rootElement, String comment) {

        // Errors while writing the header or dumping the configuration are rethrown as
        // IllegalStateException with the cause attached.
        try {
            /**
             * This anonymous class's only purpose is to collect the test set names and
             * version information from all test units in the test set, in order to provide this information in the log file.
             */
            writeHeader(comment,new Object(){

                // Walks the tree depth-first. Each distinct origin section gets one TestSetInfo,
                // kept in first-seen order by the LinkedHashMap, which counts that origin's test
                // cases and scenarios.
                Map<ConfigSection,TestSetInfo> collectTestSetInfos(Map<ConfigSection,TestSetInfo> testSetInfos, TestElementAnchor element) {

                    // Synthetic elements are not counted, but their children are still visited.
                    if(!(element.isSynthetic())) {
                        ConfigSection key = element.getOrigin();

                        TestSetInfo testSetInfo = testSetInfos.get(key);
                        if(null==testSetInfo) {
                            // The first element of an origin creates its TestSetInfo, which reads
                            // the version and the jar manifests at that point.
                            testSetInfos.put(key,  testSetInfo = new TestSetInfo(key));
                        }			

                        if(element.isTestCase()) {
                            ++testSetInfo.numberOfTestCases;
                        }
                        else if(element.isTestScenario()) {
                            ++testSetInfo.numberOfTestScenarios;
                        }
                    }

                    for ( TestElementAnchor child : element ) {
                        collectTestSetInfos(testSetInfos, child);
                    }
                    return testSetInfos;
                }

            }.collectTestSetInfos(new LinkedHashMap<ConfigSection, TestSetInfo>(), rootElement).values());

            // Dereferences configuration, so with DumpConfiguration true, configure must have run
            // before init.
            if(dumpConfiguration) {
                StringBuilder sb = new StringBuilder();
                configuration.dump(sb);
            }

            /* Flush all the messages that have been stored so far. */

            initialized = true;

            // The run counts as executing until exit records the root element's final state.
            finalState = TestState.EXECUTING;
            this.rootElement = rootElement;
            currentElement = null;
            currentStep = TestMonitor.Method.NONE_OR_OTHER;

            // Messages can only be buffered once initialized is set, so this flush starts the run
            // with an empty buffer.
            flushBuffer();
            flush();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Called at the end of the execution of the given root test element.
     */
    @Override
    public void exit(TestElementAnchor element) {
        // A null element is recorded as FAILED_INTERNAL.
        finalState = (element != null) ? element.getState() : TestState.FAILED_INTERNAL;
        // The root from init is kept; the exit element fills in only when init set none, so
        // writeSummary still has a tree to count.
        rootElement = (rootElement == null) ? element : rootElement;
        currentElement = null;
        currentStep = TestMonitor.Method.NONE_OR_OTHER;
        flushBuffer();
        flush();
    }

    /**
     * Called at the beginning of pairs of methods within any test element.
     */

    @Override 
    public void starting(TestElementAnchor element) {
        /* Set these prior flushBuffer because this already needs the current severity. */

        currentElement = element;
        // The step is reset before flushBuffer, which empties the buffer left from the previous
        // element.
        currentStep = TestMonitor.Method.NONE_OR_OTHER; 

        flushBuffer();

        /* Opening of nested blocks. */

        thresholdStack.push(currentThreshold);
        // The parent's threshold is saved and each element starts at ALWAYS, so only ALWAYS
        // entries are buffered until stateChanged lowers it. finished restores the parent's value.
        currentThreshold = Severity.ALWAYS;

        /* Synthetic elements are not logged. */

        if (!( element.isSynthetic() )) {
            // A test case opens a TestCase block named by its element ID, and links its source
            // file as the element name plus ".java".
            if(element.isTestCase()) {
                String baseName = element.getElementID();
                LogStringEntry testCaseTag = new LogStringEntry("TestCase", baseName, 1);

                // Severity.max picks the more permissive of the ID and name severities, so FAILED
                // and ALWAYS give ALWAYS. Since the threshold was just reset to ALWAYS, this tag
                // is buffered only when that maximum is ALWAYS.
                logMessage(Severity.max(testCaseIDSeverity,testCaseNameSeverity), currentStep, testCaseTag);

                /* Link to the source file. */

                baseName = element.getElementName();
                logMessage(Severity.max(testCaseIDSeverity,testCaseNameSeverity),currentStep, new LogStringEntry("SrcLink", baseName + ".java", 0));                
            }
            else if(element.isTestScenario()) {
                // Scenario blocks are named by the element name followed directly by the element
                // ID.
                String baseName = element.getElementName()+element.getElementID();
                LogStringEntry testScenarioTag = new LogStringEntry("TestScenario", baseName, 1);

                logMessage(Severity.max(testScenarioIDSeverity,testScenarioNameSeverity), currentStep, testScenarioTag);
                baseName = element.getElementName();

                /* Link to the source file. */

                logMessage(Severity.max(testScenarioIDSeverity,testScenarioNameSeverity), currentStep, new LogStringEntry("SrcLink", baseName + ".java", 0));
            }
        }
    }

    /**
     * Called at the end of pairs of methods within any test element.
     */


    @Override
    public void finished(TestElementAnchor element) {
        TestState testState = element.getState();

        currentElement = null;
        currentStep = TestMonitor.Method.NONE_OR_OTHER; 

        // The buffer is emptied before the result entries are added, and those entries are then
        // checked against the element's final threshold.
        flushBuffer();

        /* Synthetic elements are not logged. */

        if (!( element.isSynthetic() )) {
            if(element.isTestCase()) {
                // A ResultCause entry follows the result only when getResultAndCause supplies a
                // cause. For example, FAILED_TIMEOUT gives FAILED plus TIMEOUT, while
                // FAILED_VERIFICATION gives FAILED alone.
                final ResultAndCause resultAndCause = getResultAndCause(testState);
                LogStringEntry resultTag = new LogStringEntry("Result",resultAndCause.result,0);
                logMessage(Severity.max(testCaseResultSeverity,testCaseResultSeverity), currentStep,  resultTag);

                if(!resultAndCause.cause.equals("")) {
                    LogStringEntry causeTag = new LogStringEntry("ResultCause",resultAndCause.cause,0);
                    logMessage(Severity.max(testCaseResultSeverity,testCaseResultSeverity), currentStep,  causeTag);
                }
                // Closes the block opened by starting, using the same severity as the opening tag.
                LogEntry endTag = new LogEntry("TestCase",-1);
                logMessage(Severity.max(testCaseIDSeverity,testCaseNameSeverity), currentStep, endTag);
            }
            else if(element.isTestScenario()) {
                // Scenario results use the scenario ID and name severities, not
                // testCaseResultSeverity.
                final ResultAndCause resultAndCause = getResultAndCause(testState);
                LogStringEntry resultTag = new LogStringEntry("Result",resultAndCause.result,0);
                logMessage(Severity.max(testScenarioIDSeverity,testScenarioNameSeverity), currentStep, resultTag);

                if(!resultAndCause.cause.equals("")) {
                    LogStringEntry causeTag = new LogStringEntry("ResultCause",resultAndCause.cause,0);
                    logMessage(Severity.max(testScenarioIDSeverity,testScenarioNameSeverity), currentStep, causeTag);
                }
                LogEntry endTag = new LogEntry("TestScenario",-1);
                logMessage(Severity.max(testScenarioIDSeverity,testScenarioNameSeverity), currentStep, endTag);
            }
        }

        // Every finished call must match a starting call. The pop after this restores the parent's
        // threshold, and on an empty stack ArrayDeque.pop throws NoSuchElementException.
        flush();

        /* Closing of nested blocks. */

        currentThreshold = thresholdStack.pop();
    }

    /**
     * Closes the TestCase or TestScenario block of a skipped element without a result entry, and
     * leaves the threshold stack as it is.
     */
    @Override
    public void skipped(TestElementAnchor element) {
        currentElement = null;
        currentStep = TestMonitor.Method.NONE_OR_OTHER; 

        flushBuffer();

        if (!( element.isSynthetic() )) {
            if(element.isTestCase()) {
                LogEntry endTag = new LogEntry("TestCase",-1);
                logMessage(Severity.max(testCaseIDSeverity,testCaseNameSeverity), currentStep, endTag);
            }
            else if(element.isTestScenario()) {
                LogEntry endTag = new LogEntry("TestScenario",-1);
                logMessage(Severity.max(testScenarioIDSeverity,testScenarioNameSeverity), currentStep, endTag);
            }
        }
    }

    /**
     * Writes "$( Accepted: acceptor )$" or "$( Rejected: acceptor )$" as a comment entry with the
     * acceptance severity.
     */
    @Override 
    public void accepted(TestElementAnchor element, Annotation acceptor, boolean accepted) {
        String value = TAG_OPEN + ((accepted) ? "Accepted" : "Rejected") + TAG_SEPARATOR + LogUtil.toString(acceptor) + TAG_CLOSE;
        logMessage(acceptanceSeverity, currentStep, new LogStringEntry("Comment",value, 0));
    }

    /**
     * Called when a standard test step of a test element starts.
     */

    @Override
    public void startingMethod(TestElementAnchor element, Method step) {
        // The opening tag is buffered before currentStep changes, so it carries the previous step,
        // normally NONE_OR_OTHER, and is exempt from the step pruning in finishedMethod.
        if (!(element.isSynthetic())) {
            String label = getMethodLabel(step);
            if (!label.isEmpty()) {
                logMessage(testStepSeverity, currentStep, new LogEntry(label, 1));
            }
        }
        // Messages logged from here until finishedMethod are attributed to this step.
        currentStep = step;
    }

    @Override
    public void finishedMethod(TestElementAnchor element, Method step) {
        String label;

        // Resetting the step first tags the closing entry with NONE_OR_OTHER, so the pruning below
        // never removes it and the block stays balanced with its opening tag.
        currentStep = TestMonitor.Method.NONE_OR_OTHER;

        if ((!element.isSynthetic())
                && (!(label = getMethodLabel(step)).isEmpty())) {
            logMessage(testStepSeverity, currentStep, new LogEntry(label,-1));
        }

        /* Discard buffered test step messages whose severity is below the current threshold. */

        if (severityScope == Scope.TEST_STEP) {
            // Under TEST_STEP scope, walks the buffer from its end with a ListIterator so entries
            // can be removed during the walk. Only step-tagged entries below the threshold go:
            // with threshold WARNED, an EXECUTED entry stays and a FAILED entry is removed. Under
            // TEST_ELEMENT nothing is pruned here.
            final ListIterator lit = this.messageBuffer.listIterator(this.messageBuffer.size());
            final int threshold = this.currentThreshold.ordinal();
            while (lit.hasPrevious()) {
                final BufferedMessage message = (BufferedMessage) lit.previous();
                if ((message.step != Method.NONE_OR_OTHER) &&(message.severity.ordinal() < threshold)) {
                    lit.remove();
                }
            }
        }
    }

    /**
     * Maps a standard step to its block tag. NONE_OR_OTHER gives an empty label, which callers
     * take to mean no block.
     */
    protected String getMethodLabel(Method step) {
        switch(step) {
        case NONE_OR_OTHER:
            return "";
        case PREPROCESSING:
            return "Preprocessing";
        case PREPROCESSING_PER_CHILD:
            return "PreprocessingPerChild";
        case FOCUS:
            return "Focus";
        case VERIFICATION:
            return "Verification";
        case POSTPROCESSING_PER_CHILD:
            return "PostprocessingPerChild";
        case POSTPROCESSING:	
            return "Postprocessing";
        }
        // Reached only for a step the switch does not list; that step also gets no block.
        return "";
    }

    /**
     * Called by the TestMonitor client at any status change.
     */
    @Override
    public void stateChanged(TestElementAnchor element, Method step) {
        Severity elementSeverity;
        TestState state = element.getState();
        // An own failure gives FAILED and an own warning gives WARNED. FAILED_CHILD_FAILED and
        // PASSED_CHILD_WARNING are excluded, so a child's outcome alone does not make the parent
        // keep more entries.
        if (state.hasFailed() && (state != TestState.FAILED_CHILD_FAILED)) {
            elementSeverity = Severity.FAILED;
        } else if (state.hasWarned() && (state != TestState.PASSED_CHILD_WARNING)) {
            elementSeverity = Severity.WARNED;
        } else if (state.isExecuting() || state.hasExecuted()) {
            elementSeverity = Severity.EXECUTED;
        } else {
            elementSeverity = Severity.ALWAYS;
        }
        // Taking the minimum means the threshold only falls during an element. After FAILED, a
        // later EXECUTED state leaves it at FAILED, so FAILED-severity entries keep being
        // buffered.
        currentThreshold = Severity.min(currentThreshold, elementSeverity);

        /* In case the currently executed test element is made for a
         * description it is possible to write it now. */

        if (((state.isExecuting()) || (state.isSkipped()) ) && !(element.isSynthetic()) && element.isExecuting()) {
            // The description is written once the state is executing or skipped, for non-synthetic
            // elements that report isExecuting, and is built from the test instance.
            final TestDescription description = new TestDescription(element.getInstance());

            /* Only write out the description if there really is any. */

            if (description.hasDescription() || description.hasReferences() || description.hasCoveredRequirements() || description.hasAuthors()) {
                String descriptionText = null;
                try {
                    descriptionText = descriptionFormatter.format(description);
                } catch (FormattingException e) {
                    // A formatting failure still produces a Description entry, holding the
                    // exception text instead of the formatted description.
                    descriptionText = "!?! TestSpecification corrupt !?! - " + e.toString();
                }
                logMessage(testDescriptionSeverity, currentStep, new LogStringEntry("Description", descriptionText, 0));
            }
        }
    }

    /**
     * Buffers an entry only after init, never for NEVER or a null tag, and only if its severity
     * ordinal reaches currentThreshold's. For example, with threshold EXECUTED, ALWAYS and
     * EXECUTED entries are kept while WARNED and FAILED ones are not.
     */
    private void logMessage(Severity severity, Method step, LogEntry tag) {
        /* Only stored if the severity reaches the current threshold. */

        if ((severity != Severity.NEVER) && (tag != null) && this.initialized
                && (severity.ordinal() >= this.currentThreshold.ordinal())) {
            messageBuffer.add(new BufferedMessage(severity, step, tag));
        }
    }

    /**
     * Called at element boundaries and by close. It ends with a new empty buffer of the default
     * capacity, so no buffered message outlives the boundary.
     */
    private void flushBuffer() {

        final int threshold = this.currentThreshold.ordinal();
        for (final BufferedMessage message : messageBuffer) {
            if (message.severity.ordinal() >= threshold) {
                /* Entries are not written by this handler. */
            }
        }
        flush();
        messageBuffer = new ArrayList<BufferedMessage>(DEFAULT_MESSAGE_BUFFER_SIZE);
    }

    /**
     * @return SB = concatenation of all given strings (in order of occurrence)
     */

    private String createMessage(String... parts) {
        // Concatenates the parts in order; StringBuilder appends a null part as the text "null".
        StringBuilder SB = new StringBuilder();
        for (String part : parts) {
            SB.append(part);
        }
        return SB.toString();
    }

    /**
     * Collects information about the operating system, Java, TRex, the host and the ClearCase view.
     * @param comment Description or comment.
     * @param testSetInfos List of testSetInfos as a pre-requisite for logging more test set information.
     */
    @SuppressFBWarnings(value="REC_CATCH_EXCEPTION",justification="here OK that catch all also catches runtime exceptions")
    private void writeHeader(String comment, Collection<TestSetInfo> testSetInfos) {
        // Any failure while probing the environment is rethrown as IllegalStateException, which
        // init wraps again.
        try {
            /* Get information about the underlying operating system. Special consideration of Solaris patch levels. */

            final String osPatchLevelPart = System.getProperty("sun.os.patch.level");
            // Built as "name version (arch)", with ", patch" added inside the parentheses when
            // sun.os.patch.level is set.
            final String OSstuff = (System.getProperty("os.name") 
                    + ' ' + System.getProperty("os.version") 
                    + " (" + System.getProperty("os.arch")
                    + ((osPatchLevelPart != null) ? ", " + osPatchLevelPart : "") + ')');

            /* Get some Java-specific stuff. */

            final String Jstuff = (System.getProperty("java.version") 
                    + " (" + System.getProperty("java.vendor") + ')'
                    + "; " + System.getProperty("java.vm.name") 
                    + ' ' + System.getProperty("java.vm.version") 
                    + " (" + System.getProperty("java.vm.vendor") + ')');

            /* Get some TRex-specific stuff. */

            final String RTname = TRex.class.getSimpleName();
            // Falls back to "unknown" when the TRex package has no implementation version.
            final String RTversion = (TRex.class.getPackage().getImplementationVersion() != null) ? TRex.class.getPackage().getImplementationVersion() : "unknown";
                    final String username = System.getProperty("user.name");

                    /* Find the host. */

                    String hostname = "unkown host";
                    String path = System.getenv("PATH");

                    // A lookup failure leaves the fallback host name in place.
                    try {
                        hostname = InetAddress.getLocalHost().getHostName();
                    } catch (Exception e) {
                    }

                    // If ClearCase viewset embedded
                    
                    String rmViewTag ="localView";
                    String stream="localStream";
                    String bls="localBaseline";
                    String rule="ruleLabel";
                    
                    String command =  "cleartool lsstream -fmt %[project]Xp"; 
                    // Each query runs through Executor, and its output is used only when it is
                    // non-empty and contains no "Error".
                    rmViewTag = Executor.execute(command,"");                    
                    if(rmViewTag.length() >0 && !containsError(rmViewTag)) {
                    	// Keeps the text after the last "@\" when something follows it, so
                    	// "proj@\store" becomes "store".
                    	int pos = rmViewTag.lastIndexOf("@\\");
                    	if(pos!=-1 && pos+2 < rmViewTag.length()) {
                    		pos +=2;
                    		rmViewTag = rmViewTag.substring(pos);
                    	}
                    } 
                    command =  "cleartool lsproject -cview -s"; 
                    stream = Executor.execute(command,"");
                    if(stream.length() > 0 && !containsError(stream)) {
                    	command =  "cleartool lsstream -s";
                    }
                    bls = Executor.execute(command,"");
                    
                    if(bls.length() > 0 && !containsError(bls)) {
                    	command =  "cleartool lsstream -fmt %[found_bls]p";
                    }            	
                    rule = Executor.execute(command,"");
                    
                    if(rule.length() > 0 && !containsError(rule)) {
                    	command =  "cleartool ls -l -d";
                    }                    
                    rule = Executor.execute(command,"");
                    
                    if((rule.length() > 0 && !containsError(rule))) {
                    	// Keeps the output from the last "Rule:" onward, or all of it when that
                    	// marker is absent.
                    	int startPos = rule.lastIndexOf("Rule:");
                    	if(startPos!=-1) {
                    		rule = rule.substring(startPos);
                    	}
                    }            	
            }catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
    }
    
       
    /**
     * Case-sensitive substring test: "Error: x" counts, "error: x" does not.
     */
    protected boolean containsError(String value) {
    	if(value.contains("Error")) {
    		return true;
    	}
    	return false;
    }

    /**
     * Collects the test state statistics at the end of the test run.
     */

    @SuppressFBWarnings(value="REC_CATCH_EXCEPTION",justification="here OK that catch all also catches runtime exceptions")
    private void writeSummary() {
        try {
            endDate = new Date();

            /* Count the test cases and the test scenarios, resp. */

            int passedCases = 0;
            int warnedCases = 0;
            int failedCases = 0;
            int notExecutedCases = 0;
            int passedScenarios = 0;
            int warnedScenarios = 0;
            int failedScenarios = 0;
            int notExecutedScenarios = 0;

            // One extra slot past the last ordinal holds the totals that countTestStates adds.
            testCaseStateCounters = new int[TEST_STATE_CONSTANTS.length + 1];
            testScenarioStateCounters = new int[TEST_STATE_CONSTANTS.length + 1];

            // Each state first gets an empty LinkedHashSet, so countTestStates and the details
            // table never see null, and tree order is kept.
            byStateElements = new HashMap<TestState, Set<TestElementAnchor>>();
            for (final TestState testState : TEST_STATE_CONSTANTS) {
                byStateElements.put(testState, new LinkedHashSet<TestElementAnchor>());
            }

            // Without a root element from init or exit, all counters stay zero.
            if (this.rootElement != null) {
                countTestStates(this.rootElement);
            }

            // Buckets are tried in this order: passed without warning, warned, failed, not
            // executed. A state that passes none of these checks adds to no bucket.
            for (int i = 0; i < TEST_STATE_CONSTANTS.length; ++i) {
                if (TEST_STATE_CONSTANTS[i].hasPassed() && !(TEST_STATE_CONSTANTS[i].hasWarned())) {
                    passedCases += testCaseStateCounters[i];
                    passedScenarios += testScenarioStateCounters[i];
                } else if (TEST_STATE_CONSTANTS[i].hasWarned()) {
                    warnedCases += testCaseStateCounters[i];
                    warnedScenarios += testScenarioStateCounters[i];
                } else if (TEST_STATE_CONSTANTS[i].hasFailed()) {
                    failedCases += testCaseStateCounters[i];
                    failedScenarios += testScenarioStateCounters[i];
                } else if (TEST_STATE_CONSTANTS[i].isNotExecuted()) {
                    notExecutedCases += testCaseStateCounters[i];
                    notExecutedScenarios += testScenarioStateCounters[i];
                }
            }

            /* Compute the result and result cause. */

            final ResultAndCause resAndCause = getResultAndCause(finalState);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Depth-first walk. Synthetic elements are not counted but their children are, and each
     * counted element increments its state's slot and the total slot.
     */
    private void countTestStates(TestElementAnchor element) {
        if (!(element.isSynthetic())){

            /* Update statistics. */

            if(element.isTestCase()) {
                ++testCaseStateCounters[element.getState().ordinal()];
                ++testCaseStateCounters[TEST_STATE_CONSTANTS.length];
            }
            else if(element.isTestScenario()) {
                ++testScenarioStateCounters[element.getState().ordinal()];
                ++testScenarioStateCounters[TEST_STATE_CONSTANTS.length];
            }

            // An element is kept for the details table only when ResultDetailsByTestState flagged
            // its final state.
            if (resultDetailsByState[element.getState().ordinal()]) {
                byStateElements.get(element.getState()).add(element);
            }
        }

        /* Step down into the element's child elements. */

        for ( final TestElementAnchor child : element) {
            countTestStates(child);
        }
    }

    /**
     * Builds a text table with one row per state that has any case or scenario, plus a Total row.
     * writeSummary must already have filled the counter arrays.
     */
    private String getResultSummary() {
        final int[] sumByState = new int[TEST_STATE_CONSTANTS.length + 1];
        for (int i = 0; i < TEST_STATE_CONSTANTS.length; ++i) {
            // These sums decide which rows appear and how wide the state column is; the total slot
            // stays zero.
            sumByState[i] = testCaseStateCounters[i] + testScenarioStateCounters[i];
        }

        final class MaxLength {
            /**
             * Longest name among states with a nonzero count, so empty states do not widen the
             * column.
             */
            int max(Enum[] stateConstants, int[] counters) {
                int result = 0;
                for (int i = 0; i < stateConstants.length; ++i) {
                    if (counters[i] > 0) {
                        result = Math.max(result, stateConstants[i].name().length());
                    }
                }
                return result;
            }

            /**
             * Largest counter, including the total slot; it sets the digit width of a column.
             */
            int max(int[] counter) {
                int result = 0;
                for (final int c : counter) {
                    result = Math.max(result, c);
                }
                return result;
            }
        }

        final MaxLength maxLength = new MaxLength();

        final String testCasesName = "Test Cases";
        final String testScenarioName = "Test Scenarios";
        final String totalName = "    Total";

        final int testCasesCounterMax = maxLength .max(testCaseStateCounters);
        final int testScenarioCounterMax = maxLength.max(testScenarioStateCounters);

        // The state column is at least as wide as "    Total", which is 9 characters.
        final int stateColumnWidth = Math.max(maxLength.max(TEST_STATE_CONSTANTS, sumByState), totalName.length());

        final int casesColumnWidth = Math.max(testCasesName.length(), Integer.toString(testCasesCounterMax).length());
        // Right edge for the case counts, roughly centring them under the header: with a maximum
        // of 12, (10 + 2 + 1) / 2 = 6.
        final int casesColumnOffset = + (testCasesName.length() + Integer.toString(testCasesCounterMax).length() + 1) / 2;

        final int scenariosColumnWidth = Math.max(testScenarioName.length(), Integer.toString(testScenarioCounterMax).length()); 
        // The scenario offset also takes up the unused rest of the cases column: with a cases
        // maximum of 12 and a scenario maximum of 3, it is 10 - 6 + (14 + 1 + 1) / 2 = 12.
        final int scenariosColumnOffset = casesColumnWidth - casesColumnOffset + (testScenarioName.length() + Integer.toString(testScenarioCounterMax).length() + 1) / 2;

        final String stateColumnFormat = "%1$-" + stateColumnWidth + "s";
        final String casesColumnFormat = "%1$" + casesColumnOffset + "s";
        final String scenariosColumnFormat = "%1$" + scenariosColumnOffset + "s";

        final StringBuilder sb = new StringBuilder();

        sb.append("\n");
        // Header row: a blank state column, then the two titles right-aligned in their column
        // widths.
        sb.append("  ").append(String.format(stateColumnFormat, "")).append("  ").append(String.format("%1$" + casesColumnWidth + "s", testCasesName)).append("  ").append(String.format("%1$" + scenariosColumnWidth + "s", testScenarioName)).append('\n');

        for (int i = 0; i < TEST_STATE_CONSTANTS.length; ++i) {
            if (sumByState[i] > 0) {
                sb.append("  ")
                        .append(String.format(stateColumnFormat, TEST_STATE_CONSTANTS[i].name()))
                        .append("  ")
                        .append(String.format(casesColumnFormat, format(testCaseStateCounters[i], testCasesCounterMax)))
                        .append("  ")
                        .append(String.format(scenariosColumnFormat, format(testScenarioStateCounters[i], testScenarioCounterMax)))
                        .append('\n');
            }
        }

        // The dash rule is exactly as wide as the three columns plus the two gaps. That width must
        // not exceed the length of the trimmed separator, or substring throws.
        final String totalSep = (VERTICAL_SEPARATOR.trim()).substring(0, stateColumnWidth + 2 + casesColumnWidth + 2 + scenariosColumnWidth)
        .replace('=', '-');

        sb.append("  ").append(totalSep).append('\n');

        // The totals come from the extra last slot of each counter array.
        sb.append("  ").append(String.format(stateColumnFormat, totalName)).append("  ")
        .append(String.format(casesColumnFormat, format(testCaseStateCounters[TEST_STATE_CONSTANTS.length], testCasesCounterMax))).append("  ")
        .append(String.format(scenariosColumnFormat, format(testScenarioStateCounters[TEST_STATE_CONSTANTS.length], testScenarioCounterMax))).append('\n');
        return sb.toString();
    }

    private String getResultDetailsByTestState() {
        // Returns an empty string when no flagged state has any element. Otherwise it writes one
        // block per such state: the state name, then its element names, indented.
        boolean hasResultDetails = false;
        for (int i = 0; i < TEST_STATE_CONSTANTS.length; ++i) {
            hasResultDetails = hasResultDetails || (resultDetailsByState[i] && (byStateElements .get(TEST_STATE_CONSTANTS[i]) != null) && (byStateElements .get(TEST_STATE_CONSTANTS[i]) .size() > 0));
        }
        if (!hasResultDetails) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        sb.append("\n");

        for (int i = 0; i < TEST_STATE_CONSTANTS.length; ++i) {
            if (!resultDetailsByState[i]) {
                continue;
            }
            // Every state has an entry only because writeSummary pre-fills the map, so this method
            // must run after writeSummary.
            final Set byStateElement = (Set) byStateElements .get(TEST_STATE_CONSTANTS[i]);
            if ( !(byStateElement.size() > 0) ) {
                continue;
            }
            sb.append("  ").append(TEST_STATE_CONSTANTS[i].name()).append(":\n");
            for (final TestElementAnchor element : (Set<TestElementAnchor>) byStateElement) {
                sb.append("    ").append(element.getElementName()).append('\n');
            }
            // Each block ends with a blank line. The last block's final newline is removed
            // afterwards, which is possible because at least one block was written.
            sb.append('\n');
        }

        /* We want no line separator at the very end of the table. */

        sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }

    /**
     * Left-pads value with spaces to the digit count of maxValue, so format(7, 120) gives "  7". A
     * value longer than maxValue is not cut.
     */
    private static String format(int value, int maxValue) {
        final String s = Integer.toString(value);

        final int n = Integer.toString(maxValue).length();

        final StringBuilder sb = new StringBuilder(n);

        for (int i = s.length(); i < n; ++i) {
            sb.append(' ');
        }

        return sb.append(s).toString();
    }

    /**
     * Splits a TestState into a result word and an optional cause. A state outside the switch
     * returns both strings empty.
     */
    protected ResultAndCause getResultAndCause(TestState testState) {
        final ResultAndCause rc = new ResultAndCause();
        switch (testState) {
        case NOT_EXECUTED:
            rc.result = "NOT_EXECUTED";
            break;
        case NOT_EXECUTED_SKIPPED:
            rc.result = "NOT_EXECUTED";
            rc.cause  = "SKIPPED";
            break;
        case NOT_EXECUTED_NO_PARAMETER_VALUES:
            rc.result = "NOT_EXECUTED";
            rc.cause = "NO_PARAMETER_VALUES";
            break;			
        case EXECUTING:
            rc.result = "EXECUTING";
            break;
        case NOT_EXECUTED_NOT_ACCEPTED:
            rc.result = "NOT_EXECUTED";
            rc.cause = "NOT_ACCEPTED";
            break;
        case NOT_EXECUTED_NOT_ALLOWED:
            rc.result = "NOT_EXECUTED";
            rc.cause = "NOT_ALLOWED";
            break;						
        case FAILED_NOT_FOUND:
            rc.result = "FAILED";
            rc.cause = "NOT_FOUND";
            break;
        case FAILED_PARAMETERIZATION:
            rc.result = "FAILED";
            rc.cause = "PARAMETERIZATION";
            break;
        case FAILED_PARAMETER_FILTER:
            rc.result = "FAILED";
            rc.cause = "PARAMETER_FILTER";
            break;			
        case FAILED_CREATE:
            rc.result = "FAILED";
            rc.cause = "CREATE";
            break;
        case FAILED_ACCEPTOR:
            rc.result = "FAILED";
            rc.cause = "ACCEPTOR";
            break;
        case FAILED_CONFIGURE:
            rc.result = "FAILED";
            rc.cause = "CONFIGURE";
            break;
        case FAILED_INIT:
            rc.result = "FAILED";
            rc.cause = "INIT";
            break;
        // Step-specific failure states report FAILED with no cause, so finished writes no
        // ResultCause for them.
        case FAILED_PREPROCESSING:
            rc.result = "FAILED";
            break;
        case FAILED_POSTPROCESSING:
            rc.result = "FAILED";
            break;
        case FAILED_PREPROCESSING_PER_CHILD:
            rc.result = "FAILED";
            break;
        case FAILED_POSTPROCESSING_PER_CHILD:
            rc.result = "FAILED";
            break;
        case FAILED_TEST_FOCUS:
            rc.result = "FAILED";
            break;
        case FAILED_VERIFICATION:
            rc.result = "FAILED";
            break;
        case FAILED_TIMEOUT:
            rc.result = "FAILED";
            rc.cause = "TIMEOUT";
            break;
        case FAILED_CHILD_FAILED:
            rc.result = "FAILED";
            rc.cause = "CHILD_FAILED";
            break;
        case FAILED_INTERNAL:
            rc.result = "FAILED";
            rc.cause = "INTERNAL";
            break;
        case PASSED_WARNING:
            rc.result = "WARNING";
            break;
        case PASSED_CHILD_WARNING:
            rc.result = "WARNING";
            rc.cause = "CHILD_WARNING";
            break;
        case PASSED_OK:
            rc.result = "OK";
            break;

        }
        return rc;
    }

    /**
     * Auxiliary class for the auxiliary table of statistics.
     */
    public static final class ResultAndCause {
        /**
         * Both default to empty strings, so callers can test cause.equals("") without a null
         * check.
         */
        public String result = "";
        public String cause  = "";
    }

    /**
     * Entry with a long payload, used for interface IDs, channels and dividers.
     */
    static final class LogLongEntry extends LogEntry {
        long data;
        LogLongEntry(String tag, long data, int openLevel) {
            super(tag, openLevel);
            this.data = data;
        }
    }

    /**
     * Entry with a double payload.
     */
    static final class LogDoubleEntry extends LogEntry {
        double data;
        LogDoubleEntry(String tag, double data, int openLevel) {
            super(tag, openLevel);
            this.data = data;
        }
    }
    /**
     * Entry with a text payload, used for comments, names, links and results.
     */
    static final class LogStringEntry extends LogEntry {
        String data;
        LogStringEntry(String tag, String data, int openLevel) {
            super(tag, openLevel);
            this.data = data;
        }
    }

    /**
     * Entry with raw bytes, used for commands, responses and ATRs.
     */
    static final class LogByteArrayEntry extends LogEntry {
        byte[] data;
        LogByteArrayEntry(String tag, byte[] data, int openLevel) {
            super(tag, openLevel);
            this.data = data;
        }
    }

    /**
     * Entry with a date payload.
     */
    static final class LogDateEntry extends LogEntry {
        Date data;
        LogDateEntry(String tag, Date data,int openLevel) {
            super(tag, openLevel);
            this.data = data;
        }
    }

    /**
     * Base entry: a tag plus openLevel. As the paired Interface, APDU and TestCase entries show, 1
     * opens a block of that tag, -1 closes it and 0 is a single item inside the current block.
     */
    static class LogEntry {
        String tag;
        int openLevel;

        LogEntry(String tag, int openLevel) {
            this.tag = tag;
            this.openLevel = openLevel;
        }
    }

    /**
     * Contains information about a message either in the message buffer or in the log.
     */

    static final class BufferedMessage {
        final Severity severity;
        final Method step;
        final LogEntry entry;
        BufferedMessage(Severity severity, Method step, LogEntry entry) { 
            // Rejecting nulls lets pruning and flushing read severity and step without checks.
            if ((severity == null) || (step == null) || (entry == null)) {
                throw new NullPointerException();
            }
            this.severity = severity;
            this.step     = step;
            this.entry    = entry;
        } 
    } //end class BufferedMessage

    static final class TestSetInfo {
        String  nameAndVersion;
        String[] classPathElementVersions;
        int     numberOfTestScenarios;
        int     numberOfTestCases;

        TestSetInfo(ConfigSection testSetDescription) {
            // The name is the section name, with ": version" appended when a .version value
            // exists.
            final StringBuilder nameAndVersion = new StringBuilder(testSetDescription.getName());
            String s = null;
            final ArrayList classPathElementVersions  = new ArrayList();
            JarFile file = null;
            if (null != (s = testSetDescription.getValue(".version", (String) null))) {
                nameAndVersion.append(TAG_SEPARATOR).append(s);
            }
            this.nameAndVersion = nameAndVersion.toString();
            // Splits .classpath on ';' and reads each jar's Implementation-Version, writing
            // "Implementation-Version N/A" when there is none. An empty classpath yields one empty
            // element, which fails to open and is skipped.
            for (final String classPathElement : testSetDescription.getValue(".classpath", "").split(";")) {				
                try {
                    final Manifest manifest = (file = new JarFile(classPathElement)).getManifest();

                    final StringBuilder sb = (new StringBuilder(classPathElement)).append(TAG_SEPARATOR);
                    String implementationVersion = null;
                    if (manifest != null) {
                        implementationVersion = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
                    }
                    if (implementationVersion != null) {
                        sb.append(implementationVersion);
                    } else {
                        sb.append(Attributes.Name.IMPLEMENTATION_VERSION).append(" N/A");
                    }
                    classPathElementVersions.add(sb.toString());
                } catch (final Exception x) {
                    // Unreadable elements are left out; finally still closes any jar that was
                    // opened.
                    continue;
                } finally {
                    if (file != null) { 
                        try {
                            file.close();
                        } catch ( final IOException iox) {
                        }
                        // Resetting file stops the next iteration from closing this jar again when
                        // its own open fails.
                        file = null;
                    }
                }
            }
            this.classPathElementVersions = (String[]) classPathElementVersions.toArray(new String[classPathElementVersions.size()]);
            numberOfTestScenarios = 0;
            numberOfTestCases = 0;
        } //end TestSetInfo ctor
    } //end class TestSetInfo

    /**
     * Adherence of log messages to categories.
     */

    enum LogLevel {
        /**
         * Names must match LogEvent constants, since logEvent converts by name with valueOf.
         */
        DEBUG, CONFIG, INFO,WARNING,ERROR;

        LogEvent logEvent() {
            return LogEvent.valueOf(name());
        }
    }

    /** Possible values of severities for discardable messages in the log file. */

    enum Severity { NEVER, FAILED, WARNED, EXECUTED, ALWAYS;

    /** Returns the maximum of a list of severities. */

    static Severity max(Severity ...severities) {
        // Starts from NEVER, so an empty call returns NEVER; the highest ordinal, the most
        // permissive severity, wins.
        Severity res = Severity.NEVER;
        for (final Severity severity : severities) {
            res = (severity.ordinal() > res.ordinal()) ? severity : res;
        }
        return res;
    }

    /** Returns the minimum of a list of severities. */

    static Severity min(Severity ...severities) {
        // Starts from ALWAYS, so an empty call returns ALWAYS; the lowest ordinal wins, which is
        // how stateChanged lowers the threshold.
        Severity res = Severity.ALWAYS;
        for (final Severity severity : severities) {
            res = (severity.ordinal() < res.ordinal()) ? severity : res;
        }
        return res;
    }
    } //end enum Severity

    /** Possible values of scope for discardable messages in the log file. */

    enum Scope { TEST_ELEMENT, TEST_STEP }


    /** Possible values of frequency for connect/reset output in the log file. */

    enum Frequency { NEVER, ONCE, IF_DIFFERENT, ALWAYS }

}
