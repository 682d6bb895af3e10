package com.melnerio.offcard.xtrex.coretest;

import com.melnerio.offcard.trex.core.ConfigSection;
import com.melnerio.offcard.trex.core.Configurable;
import com.melnerio.offcard.trex.core.Configuration;
import com.melnerio.offcard.trex.core.TRex;
import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandlerX;
import com.melnerio.offcard.trex.core.data.AutoResponseHandlerXX;
import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Listener;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Transformer;
import com.melnerio.offcard.trex.core.documentation.DescriptionType;
import com.melnerio.offcard.trex.core.documentation.FormattingException;
import com.melnerio.offcard.trex.core.documentation.PlainTextFormatter;
import com.melnerio.offcard.trex.core.documentation.TestDescription;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.internal.Reflector;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.LogWrapper;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.core.logging.TRexHandler;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;
import com.melnerio.offcard.trex.core.monitor.TestMonitor;
import com.melnerio.offcard.trex.smartcard.iso7816.AutoPPSHandler;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;
import com.melnerio.offcard.xtrex.util.Executor;
import com.melnerio.offcard.xtrex.util.StringUtil;
import com.melnerio.offcard.xtrex.util.tupel.Pair;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Formatter;

/**
 * A handler for the TRex logging system that writes a formatted log of the complete test.
 * <p>
 * The format of the log is defined by the configuration.
 */
public class CoreLoggingHandler extends TRexHandler implements Configurable, TestMonitor {

	/** Default OutputConsole: {@value} */
	private static final boolean DEFAULT_OUTPUT_CONSOLE = true;

	/** Default OutputFile: {@value} */
	private static final File DEFAULT_OUTPUT_FILE = null;

	/** Default Append: {@value} */
	private static final boolean DEFAULT_APPEND = false;

	/** Default DateTimeFormat: {@value} */
	private static final String DEFAULT_DATE_TIME_FORMAT = "EE, yyyy-MMM-dd ('week' ww) HH:mm:ss.SSSZ (z)";

	/** Default TimeDurationFormat: {@value} */
	private static final String DEFAULT_DURATION_FORMAT = "D 'days' H 'hours' m 'minutes' s 'seconds' S 'milliseconds'";

	/** Default CallDepthIndentation: {@value} */
	private static final int DEFAULT_CALL_DEPTH_INDENTATION = 2;

	/** Default AdditionalHeaderEntries: {@value} */
	private static final String DEFAULT_ADDITIONAL_HEADER_ENTRIES = "Logging/CoreLoggingHandler/AdditionalHeaderEntries";

	/** Default DumpConfiguration: {@value} */
	private static final boolean DEFAULT_DUMP_CONFIGURATION = true;

	/** Default ChangeRequestTemplate: {@value} */
	private static final String DEFAULT_CHANGE_REQUEST_TEMPLATE = "\n\n\n==> change request #.....\n\n\n\n";

	/** Default ResultOverview: {@value} */
	private static final boolean DEFAULT_RESULT_OVERVIEW = true;

	/** Default ResultSummary: {@value} */
	private static final boolean DEFAULT_RESULT_SUMMARY = true;

	/** Default ResultDetailsByTestState. */
	private static final TestState[] DEFAULT_RESULT_DETAILS_BY_TEST_STATE = new TestState[] {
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
			TestState.PASSED_CHILD_WARNING
	};

	/** Default size of the message buffer. */
	private static final int DEFAULT_MESSAGE_BUFFER_SIZE = 1024;

	/** The opening tag used to markup additional information. */
	private static final String TAG_OPEN = "$( ";

	/** The closing tag used to markup additional information. */
	private static final String TAG_CLOSE = " )$";

	/** The separator used to markup additional information. */
	private static final String TAG_SEPARATOR = ": ";

	/** The name prefix of the scenarios which TRex creates for test sets. */
	private static final String TEST_SET_SCENARIO_NAME_PREFIX = ((String) Reflector
			.getField(Reflector.getAccessibleField(TRex.class, "TEST_SET_SCENARIO_NAME_PREFIX"), null))
			.replace('$', '.');

	/** Cached enum constants of <em>TestState</em>. */
	private static final TestState[] TEST_STATE_CONSTANTS = TestState.class.getEnumConstants();

	/**
	 * The separator framing head lines. Its trimmed form is the horizontal line, the surrounding line breaks are kept around it.
	 */
	private static final String VERTICAL_SEPARATOR = "\n\n====================================================================================================\n\n\n";

	/** Character combinations which represent a data transmission over an interface. Enhances {@link #getArrow(Object, boolean)}. */
	private static final String[] INTERFACE_TRANSMISSION = new String[] { "--", "==", "++", "~~", "##", "**", "%%", "$$", "::", ";;", "||",
			"__", "xx", "^^", "&&", "@@", "AA", "oo", "OO", "QQ" };

	/** Helper for {@link #getArrow(Object, boolean)}. */
	private static final Set<String> SESSION_METHODS;
	static {
		Set<String> s = new HashSet<String>();
		s.add("transmit");
		s.add("connect");
		s.add("reset");
		s.add("disconnect");
		SESSION_METHODS = Collections.unmodifiableSet(s);
	}

	/** Helper for {@link #getArrow(Object, boolean)}. */
	private static final Set<String> LISTENER_METHODS;
	static {
		Set<String> s = new HashSet<String>();
		s.add("receiveRaw");
		LISTENER_METHODS = Collections.unmodifiableSet(s);
	}

	/** Reflective reference for {@link #getArrow(Object, boolean)}. */
	private static final String WRAPPER_PREFIX = (String) Reflector.getField(Reflector
			.getAccessibleField(LogWrapper.class, "WRAPPER_PREFIX"), null);

	/** The arrow shaft assigned to each physical interface ID, cf {@link #getArrow(Object, boolean)}. */
	private static final HashMap<Integer, String> arrowShafts = new HashMap<Integer, String>();

	/** The formatter for date and time stamps. */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT);

	/** The formatter for time durations. */
	private SimpleDateFormat durationFormat = new SimpleDateFormat(DEFAULT_DURATION_FORMAT);

	/** Hack for <em>java.text.SimpleDateFormat</em> to handle days correctly. */
	private String durationDaysAdjustment;

	/** The start time of test execution. */
	private Date startDate = new Date();

	/** The end time of test execution. */
	private Date endDate;

	/** The configuration, to query further sections. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	Configuration configuration = null;

	/** The configuration section of this handler. */
	ConfigSection section = null;

	/** The stream to log to the console, or {@code null}. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private PrintStream outConsole;

	/** The stream to log to a file, or {@code null}. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private PrintStream outFile;

	/** Whether final configuration entries are dumped at log file start. */
	private boolean dumpConfiguration;
	
	/** Whether final configuration entries are dumped as compressed keys. */
	private boolean dumpCompressed;

	/** Whether an overview of test results is written after test run ends. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private boolean resultOverview;

	/** Whether a summary of test results is written after test run ends. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private boolean resultSummary;

	/** Whether details of test results are written for individual test states. */
	private boolean[] resultDetailsByState;

	/** Whether messages are intermediately stored to be able to print them more than once. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private boolean messageBufferingEnabled;

	/** The messages which are below the severity threshold. */
	private ArrayList<BufferedMessage> messageBuffer;

	/** The currently valid severity threshold. */
	private Severity currentThreshold;

	/** The stack of severity thresholds in other than the current test element (cf {@link #currentElement}). */
	private ArrayDeque<Severity> thresholdStack;

	/** The state counter for all test cases. Key is {@link TestState#ordinal()}; The last entry is the total number of test cases. */
	private long[] testCaseStateCounters;

	/** The state counter for all test scenarios. Key is {@link TestState#ordinal()}; The last entry is the total number of test scenarios. */
	private long[] testScenarioStateCounters;

	/** The state counter for all test preparations. Key is {@link TestState#ordinal()}; The last entry is the total number of test
	 * preparations. */
	private long[] testPreparationStateCounters;

	/** The state of individual test elements which are to be logged {@link #resultDetailsByState detailed by test state}. */
	private HashMap<TestState, ArrayList<String>> byStateElements;

	/** Whether this handler is initialized, i.e. testing started. */
	private boolean initialized;

	/** Path of the configuration file to read. */
	private String configFilePath;

	/** The state of the test run prior to finish. */
	private TestState finalState;

	/** The change request template. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private String changeRequestTemplate;

	/** Severity of log messages not related to a test element. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private LogEvent basicLogLevel;

	/** The scope in which buffered messages below the threshold are dropped. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Scope severityScope;

	/** Severity of log messages containing test case IDs. */
	private Severity testCaseIDSeverity;

	/** Severity of log messages containing test case Short IDs. */
	private Severity testCaseShortIDSeverity;

	/** Severity of log messages containing test case names. */
	private Severity testCaseNameSeverity;

	/** Severity of log messages containing test case state changes. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity testCaseStateChangeSeverity;

	/** Severity of log messages containing test case results. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity testCaseResultSeverity;

	/** Severity of log messages containing test scenario IDs. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity testScenarioIDSeverity;

	/** Severity of log messages containing test scenario ShortIDs. */
	private Severity testScenarioShortIDSeverity;

	/** Severity of log messages containing test scenario names. */
	private Severity testScenarioNameSeverity;

	/** Severity of log messages containing test scenario state changes. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity testScenarioStateChangeSeverity;

	/** Severity of log messages containing test scenario results. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity testScenarioResultSeverity;

	/** Severity of log messages containing test preparation IDs. */
	private Severity testPreparationIDSeverity;

	/** Severity of log messages containing test preparation ShortIDs. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity testPreparationShortIDSeverity;

	/** Severity of log messages containing test preparation names. */
	private Severity testPreparationNameSeverity;

	/** Severity of log messages containing test preparation state changes. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity testPreparationStateChangeSeverity;

	/** Severity of log messages containing test preparation results. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity testPreparationResultSeverity;

	/** Severity of log messages containing acceptance status. */
	private Severity acceptanceSeverity;

	/** Severity of log messages containing test descriptions. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity testDescriptionSeverity;

	/** Severity of log messages containing test steps. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity testStepSeverity;

	/** Severity of log messages containing method invocations. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity methodInvocationSeverity;

	/** Severity of log messages containing exception information. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity methodExceptionSeverity;

	/** Severity of log messages containing sequence number information. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity sequenceNumberSeverity;

	/** Severity of log messages containing data transmissions. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity dataTransmissionSeverity;

	/** Severity of log messages containing step timings. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity timingSeverity;

	/** Severity of log messages containing timeouts. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private Severity timeoutSeverity;

	/** Frequency to log a connect/reset response. */
	private Frequency connectResetResponseFrequency;

	/** Buffer for {@link #queryLogConnectResetResponse(Session, DataUnit)}. */
	private HashMap<Integer, HashMap<Class<? extends DataUnit>, String>> connectResetResponseStorage;

	/** A reference to the root element to be able to start counting test states. */
	private TestElementAnchor rootElement;

	/** The test element currently being executed, or {@code null} in initialization/finalization. */
	private TestElementAnchor currentElement;

	/** The test step currently being executed. */
	private TestMonitor.Method currentStep;

	/** The formatter for test descriptions. */
	private PlainTextFormatter descriptionFormatter;

	/** The indentation per one basic call depth. Cf {@link #configure}. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private String indentationPerCall;

	/** The currently {@link #setCurrentIndentation(String) set} indentation by thread. */
	private Map<Thread, String> currentIndentations;

	/** Whether the simple class name is used to reference a class, otherwise the fully qualified name is used. */
	@SuppressFBWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "value is written before it is ever read")
	private boolean simpleClassNames;

	/** The last logged exception, to log each exception only once. */
	private Throwable lastThrown;

	/** The source of the next message to {@link #deferMessage defer}. */
	private Object deferredSource;

	/** The name of the method whose return or throw decides on the deferred message. */
	private String deferredMethod;

	/** The data within the call which to compare to the following return value. */
	private Object deferredData;

	/** The data state to compare to the return value. */
	private Object deferredDataState;

	/** The severity to use when the deferred message once will be logged. */
	private Severity deferredSeverity;

	/** The test step to use when the deferred message once will be logged. */
	private TestMonitor.Method deferredStep;

	/** The deferred message. */
	private String deferredMessage;

	/** The test element instance which the test change relates to. */
	private TestElementAnchor previousStateChangeElement;

	/** The test element state which the test change refers to. */
	private TestState previousStateChangeState;

	/**
	 * Creates a new handler with the default settings.
	 *
	 * @param outConsole the stream to log to the standard output
	 * @param stream not used; an output file is only set up by {@link #configure}
	 */
	public CoreLoggingHandler(PrintStream outConsole, PrintStream stream) {
		// Same UTC rule as in configure: the footer formats a duration as a date, and any zone
		// offset would shift the hours.
		this.durationFormat.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
		// This matches the default duration format, which has exactly one 'D'. configure
		// recomputes it from the configured format.
		this.durationDaysAdjustment = "0";
		this.outConsole = outConsole;
		this.outFile = null;
		this.dumpConfiguration = DEFAULT_DUMP_CONFIGURATION;
		this.dumpCompressed = false;
		this.resultOverview = DEFAULT_RESULT_OVERVIEW;
		this.resultSummary = DEFAULT_RESULT_SUMMARY;
		this.resultDetailsByState = new boolean[TEST_STATE_CONSTANTS.length];
		this.messageBufferingEnabled = true;
		this.messageBuffer = new ArrayList<BufferedMessage>(DEFAULT_MESSAGE_BUFFER_SIZE);
		this.currentThreshold = Severity.ALWAYS;
		this.thresholdStack = new ArrayDeque<Severity>();
		this.testCaseStateCounters = null;
		this.testScenarioStateCounters = null;
		this.testPreparationStateCounters = null;
		this.byStateElements = null;
		this.initialized = false;
		this.finalState = TestState.NOT_EXECUTED;

		this.changeRequestTemplate = "";
		this.basicLogLevel = LogEvent.INFO;
		this.severityScope = Scope.TEST_STEP;
		this.testCaseIDSeverity = Severity.ALWAYS;
		this.testCaseShortIDSeverity = Severity.ALWAYS;
		this.testCaseNameSeverity = Severity.ALWAYS;
		this.testCaseStateChangeSeverity = Severity.ALWAYS;
		this.testCaseResultSeverity = Severity.ALWAYS;
		this.testScenarioIDSeverity = Severity.ALWAYS;
		this.testScenarioShortIDSeverity = Severity.ALWAYS;
		this.testScenarioNameSeverity = Severity.ALWAYS;
		this.testScenarioStateChangeSeverity = Severity.ALWAYS;
		this.testScenarioResultSeverity = Severity.ALWAYS;
		this.testPreparationIDSeverity = Severity.ALWAYS;
		this.testPreparationShortIDSeverity = Severity.ALWAYS;
		this.testPreparationNameSeverity = Severity.ALWAYS;
		this.testPreparationStateChangeSeverity = Severity.ALWAYS;
		this.testPreparationResultSeverity = Severity.ALWAYS;
		this.acceptanceSeverity = Severity.ALWAYS;
		this.testDescriptionSeverity = Severity.ALWAYS;
		this.testStepSeverity = Severity.ALWAYS;
		this.methodInvocationSeverity = Severity.ALWAYS;
		this.methodExceptionSeverity = Severity.ALWAYS;
		this.sequenceNumberSeverity = Severity.ALWAYS;
		this.dataTransmissionSeverity = Severity.ALWAYS;
		this.timingSeverity = Severity.ALWAYS;
		this.timeoutSeverity = Severity.ALWAYS;
		this.connectResetResponseFrequency = Frequency.ALWAYS;
		this.connectResetResponseStorage = new HashMap<Integer, HashMap<Class<? extends DataUnit>, String>>();

		this.currentElement = null;
		this.rootElement = null;
		this.currentStep = Method.NONE_OR_OTHER;
		this.descriptionFormatter = new PlainTextFormatter(86);
		this.indentationPerCall = "  ";
		this.currentIndentations = Collections.synchronizedMap(new HashMap<Thread, String>());
		this.simpleClassNames = true;
		this.lastThrown = null;
		this.previousStateChangeElement = null;
		this.previousStateChangeState = null;
	}

	/**
	 * Reads the output destinations, formats, severities and result reports from the given section.
	 */
	@Override
	@SuppressFBWarnings(value = {
			"DM_DEFAULT_ENCODING", "SF_SWITCH_FALLTHROUGH", "SF_SWITCH_NO_DEFAULT"
	}, justification = "platform default character encoding is OK")
	public void configure(ConfigSection section, Configuration configuration) throws FileNotFoundException {

		/* read and process configuration attributes. */
		final String dateTimeFormatKey = "DateTimeFormat";
		final String durationFormatKey = "TimeDurationFormat";
		final String indentationKey = "CallDepthIndentation";
		final String outputConsoleKey = "OutputConsole";
		final String outputFileKey = "OutputFile";
		final String appendKey = "Append";
		final String changeRequestTemplateKey = "ChangeRequestTemplate";
		final String basicLogLevelKey = "BasicLogLevel";
		final String loggingScopeKey = "LoggingScope";
		final String messageBufferingKey = "MessageBuffering";
		final String testCaseIDSeverityKey = "LogTestCaseIDWhen";
		final String testCaseShortIDSeverityKey = "LogTestCaseShortIDWhen";
		final String testCaseNameSeverityKey = "LogTestCaseNameWhen";
		final String testCaseStateChangeSeverityKey = "LogTestCaseStateChangeWhen";
		final String testCaseResultSeverityKey = "LogTestCaseResultWhen";
		final String testScenarioIDSeverityKey = "LogTestScenarioIDWhen";
		final String testScenarioShortIDSeverityKey = "LogTestScenarioShortIDWhen";
		final String testScenarioNameSeverityKey = "LogTestScenarioNameWhen";
		final String testScenarioStateChangeSeverityKey = "LogTestScenarioStateChangeWhen";
		final String testScenarioResultSeverityKey = "LogTestScenarioResultWhen";
		final String testPreparationIDSeverityKey = "LogTestPreparationIDWhen";
		final String testPreparationShortIDSeverityKey = "LogTestPreparationShortIDWhen";
		final String testPreparationNameSeverityKey = "LogTestPreparationNameWhen";
		final String testPreparationStateChangeSeverityKey = "LogTestPreparationStateChangeWhen";
		final String testPreparationResultSeverityKey = "LogTestPreparationResultWhen";
		final String acceptanceSeverityKey = "LogTestAcceptanceWhen";
		final String testDescriptionSeverityKey = "LogTestDescriptionWhen";
		final String testStepSeverityKey = "LogTestElementStepsWhen";
		final String methodInvocationSeverityKey = "LogMethodInvocationsWhen";
		final String methodExceptionSeverityKey = "LogExceptionsWhen";
		final String sequenceNumberSeverityKey = "LogSequenceNumbersWhen";
		final String dataTransmissionSeverityKey = "LogDataTransmissionWhen";
		final String timingSeverityKey = "LogElapsedTimesWhen";
		final String timeoutSeverityKey = "LogTimeoutsWhen";
		final String connectResetResponsesKey = "LogConnectResetResponses";
		final String useSimpleClassNamesKey = "UseSimpleClassNames";

		String dateTimeFormat = section.getValue(dateTimeFormatKey, DEFAULT_DATE_TIME_FORMAT);
		String durationFormat = section.getValue(durationFormatKey, DEFAULT_DURATION_FORMAT);
		int callDepthIndentation = section.getValue(indentationKey, DEFAULT_CALL_DEPTH_INDENTATION);
		boolean outputConsole = section.getValue(outputConsoleKey, DEFAULT_OUTPUT_CONSOLE);
		File outFile;
		// With an output directory set, only the file name of OutputFile is used and the file goes
		// into that directory. For example "logs/run.txt" becomes "<outdir>/run.txt". An empty
		// name falls back to "log.txt".
		if (TRex.getOutDir() == null) {
			outFile = section.getValue(outputFileKey, DEFAULT_OUTPUT_FILE);
		} else {
			String fileName = section.getValue(outputFileKey, "");
			if (fileName.length() > 0) {
				fileName = new File(fileName).getName();
			}
			if (fileName.length() <= 0) {
				fileName = "log.txt";
			}
			outFile = new File(TRex.getOutDir() + "/" + fileName);
		}
		// If the chosen file already exists and is the last log file of the configuration, the log
		// goes to the raw OutputFile value with "_tmp.txt" appended, relative to the working
		// directory and not the output directory. For example "run.txt" becomes "run.txt_tmp.txt".
		if (outFile != null && outFile.exists() && outFile.equals(TRex.getCurrentTestRun().getConfiguration().lastLogFile())) {
			outFile = new File(section.getValue(outputFileKey, "") + "_tmp.txt");
		}
		boolean append = section.getValue(appendKey, DEFAULT_APPEND);
		this.changeRequestTemplate = StringUtil.resolveControlCharacters(section.getValue(changeRequestTemplateKey,
				DEFAULT_CHANGE_REQUEST_TEMPLATE));

		this.basicLogLevel = section.getValue(basicLogLevelKey, LogLevel.INFO).logEvent();
		this.severityScope = section.getValue(loggingScopeKey, Scope.TEST_STEP);
		this.messageBufferingEnabled = section.getValue(messageBufferingKey, true);
		this.testCaseIDSeverity = section.getValue(testCaseIDSeverityKey, Severity.ALWAYS);
		this.testCaseShortIDSeverity = section.getValue(testCaseShortIDSeverityKey, Severity.ALWAYS);
		this.testCaseNameSeverity = section.getValue(testCaseNameSeverityKey, Severity.ALWAYS);
		this.testCaseStateChangeSeverity = section.getValue(testCaseStateChangeSeverityKey, Severity.ALWAYS);
		this.testCaseResultSeverity = section.getValue(testCaseResultSeverityKey, Severity.ALWAYS);
		this.testScenarioIDSeverity = section.getValue(testScenarioIDSeverityKey, Severity.ALWAYS);
		this.testScenarioShortIDSeverity = section.getValue(testScenarioShortIDSeverityKey, Severity.ALWAYS);
		this.testScenarioNameSeverity = section.getValue(testScenarioNameSeverityKey, Severity.ALWAYS);
		this.testScenarioStateChangeSeverity = section.getValue(testScenarioStateChangeSeverityKey, Severity.ALWAYS);
		this.testScenarioResultSeverity = section.getValue(testScenarioResultSeverityKey, Severity.ALWAYS);
		this.testPreparationIDSeverity = section.getValue(testPreparationIDSeverityKey, Severity.ALWAYS);
		this.testPreparationShortIDSeverity = section.getValue(testPreparationShortIDSeverityKey, Severity.ALWAYS);
		this.testPreparationNameSeverity = section.getValue(testPreparationNameSeverityKey, Severity.ALWAYS);
		this.testPreparationStateChangeSeverity = section.getValue(testPreparationStateChangeSeverityKey, Severity.ALWAYS);
		this.testPreparationResultSeverity = section.getValue(testPreparationResultSeverityKey, Severity.ALWAYS);
		this.acceptanceSeverity = section.getValue(acceptanceSeverityKey, Severity.ALWAYS);
		this.testDescriptionSeverity = section.getValue(testDescriptionSeverityKey, Severity.ALWAYS);
		this.testStepSeverity = section.getValue(testStepSeverityKey, Severity.ALWAYS);
		this.methodInvocationSeverity = section.getValue(methodInvocationSeverityKey, Severity.ALWAYS);
		this.methodExceptionSeverity = section.getValue(methodExceptionSeverityKey, Severity.ALWAYS);
		this.sequenceNumberSeverity = section.getValue(sequenceNumberSeverityKey, Severity.ALWAYS);
		this.dataTransmissionSeverity = section.getValue(dataTransmissionSeverityKey, Severity.ALWAYS);
		this.timingSeverity = section.getValue(timingSeverityKey, Severity.ALWAYS);
		this.timeoutSeverity = section.getValue(timeoutSeverityKey, Severity.ALWAYS);
		this.connectResetResponseFrequency = section.getValue(connectResetResponsesKey, Frequency.ALWAYS);
		// Identity and acceptance messages configured as EXECUTED are raised to
		// EXECUTED_NOT_ACCEPTED (4). An element that was not accepted only lowers the threshold to
		// 4, and an EXECUTED (3) message would stay hidden there. Executed elements (threshold 3)
		// still show them.
		if (this.testCaseIDSeverity == Severity.EXECUTED) {
			this.testCaseIDSeverity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		if (this.testCaseShortIDSeverity == Severity.EXECUTED) {
			this.testCaseShortIDSeverity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		if (this.testCaseNameSeverity == Severity.EXECUTED) {
			this.testCaseNameSeverity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		if (this.testScenarioIDSeverity == Severity.EXECUTED) {
			this.testScenarioIDSeverity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		if (this.testScenarioShortIDSeverity == Severity.EXECUTED) {
			this.testScenarioShortIDSeverity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		if (this.testScenarioNameSeverity == Severity.EXECUTED) {
			this.testScenarioNameSeverity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		if (this.testPreparationIDSeverity == Severity.EXECUTED) {
			this.testPreparationIDSeverity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		if (this.testPreparationShortIDSeverity == Severity.EXECUTED) {
			this.testPreparationShortIDSeverity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		if (this.testPreparationNameSeverity == Severity.EXECUTED) {
			this.testPreparationNameSeverity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		if (this.acceptanceSeverity == Severity.EXECUTED) {
			this.acceptanceSeverity = Severity.EXECUTED_NOT_ACCEPTED;
		}
		// A CallDepthIndentation of n gives n spaces per call level; 2 gives "  ". Zero or a
		// negative value gives no indentation.
		this.indentationPerCall = "";
		for (int index = 0; index < callDepthIndentation; index++) {
			this.indentationPerCall += " ";
		}
		// The current thread restarts at one level with the new width.
		setCurrentIndentation(this.indentationPerCall);
		this.simpleClassNames = section.getValue(useSimpleClassNamesKey, true);
		try {
			// An invalid pattern falls back to the default with a warning instead of failing the
			// configuration.
			this.dateTimeFormat = new SimpleDateFormat(dateTimeFormat);
		} catch (IllegalArgumentException e) {
			LogUtil.logWarning("parsing " + dateTimeFormatKey + " caused " + e.toString() + ", using default format "
					+ DEFAULT_DATE_TIME_FORMAT);
			this.dateTimeFormat = new SimpleDateFormat(DEFAULT_DATE_TIME_FORMAT);
		}
		try {
			this.durationFormat = new SimpleDateFormat(durationFormat);
		} catch (IllegalArgumentException e) {
			LogUtil.logWarning("parsing " + durationFormatKey + " caused " + e.toString() + ", using default format "
					+ DEFAULT_DURATION_FORMAT);
			durationFormat = DEFAULT_DURATION_FORMAT;
			this.durationFormat = new SimpleDateFormat(DEFAULT_DURATION_FORMAT);
		}
		// The duration is formatted as a date in UTC so that an elapsed-millisecond value maps to
		// the same hours, minutes and seconds without any local offset.
		this.durationFormat.setTimeZone(TimeZone.getTimeZone("GMT+0000"));
		StringBuilder duration = null;
		boolean isText = false;
		// Finds the first run of unquoted 'D' letters and builds a string of as many '0'
		// characters. The footer later puts this string in place of the day-of-year text "365".
		// For the default format the run is a single 'D', so the result is "0".
		for (int character = 0; character < durationFormat.length(); character++) {
			switch (durationFormat.charAt(character)) {
			// A quote switches between literal text and pattern letters. It then falls through so
			// that, once a 'D' run has been collected, the quote also ends the scan.
			case '\'':
				isText = isText ? false : true;
				// fall through
			default:
				// Any character other than 'D' after the run has started ends the scan, so only
				// the first run counts. For "DDD 'days'" the result is "000".
				if (duration != null) {
					character = durationFormat.length();
				}
				break;
			case 'D':
				if (isText) {
					break;
				} else if (duration == null) {
					duration = new StringBuilder();
				}
				duration.append('0');
				break;
			}
		}
		// With no 'D' in the format the adjustment is empty. In that case "365" is replaced by
		// nothing, and any other "365" in the formatted text would be removed as well.
		this.durationDaysAdjustment = duration != null ? duration.toString() : "";

		this.configuration = configuration;
		this.section = section;

		/* detect dump attribute. */
		final String dumpConfigurationKey = "DumpConfiguration";
		// The value is compared in lower case. "0", "no" and "false" turn the dump off,
		// "compressed" selects compressed keys, and any other value dumps in full.
		String dumpMode = section.getValue(dumpConfigurationKey, "yes").toLowerCase();
		this.dumpConfiguration = DEFAULT_DUMP_CONFIGURATION;
		this.dumpCompressed = false;
		if ("0".equals(dumpMode) || "no".equals(dumpMode) || "false".equals(dumpMode)) {
			this.dumpConfiguration = false;
		} else if ("compressed".equals(dumpMode)) {
			this.dumpCompressed = true;
		}

		/* result reports and output destinations. */
		this.resultOverview = section.getValue("ResultOverview", DEFAULT_RESULT_OVERVIEW);
		this.resultSummary = section.getValue("ResultSummary", DEFAULT_RESULT_SUMMARY);
		// The console stream from the constructor is kept only if OutputConsole is requested.
		this.outConsole = outputConsole ? this.outConsole : null;
		if (outFile != null) {
			// The file stream flushes automatically, so the file is complete up to the last line
			// even without close. Append decides whether an existing file is extended or
			// overwritten.
			this.outFile = new PrintStream(new FileOutputStream(outFile, append), true);
		}
		// At least one destination is required. The file stream has already been opened when this
		// check fails.
		if (!outputConsole && outFile == null) {
			throw new IllegalStateException("at least one of " + outputConsoleKey + " or " + outputFileKey + " must be requested");
		}
		// Listed states are only ever switched on, never off, so the flags accumulate on top of
		// any earlier configuration.
		for (TestState state : section.getValue("ResultDetailsByTestState", DEFAULT_RESULT_DETAILS_BY_TEST_STATE, new char[] {})) {
			this.resultDetailsByState[state.ordinal()] = true;
		}
	}

	/**
	 * For configurable handlers, only the standard configuration mechanism can be used.
	 *
	 * @throws UnsupportedOperationException always
	 */
	@Override
	public void setFormatter(Formatter newFormatter) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Logs a record and processes any formatting details that are specified for that type of record.
	 * <p>
	 * Method invocations, returns and throws are indented by call depth, data transmissions are shown with arrows. Whether a message is
	 * printed directly, buffered or dropped depends on its severity and the current severity threshold. All messages are buffered until
	 * the test is initialized.
	 *
	 * @see TestMonitor#stateChanged
	 * @see TestMonitor#finishedMethod
	 * @param record the record to log
	 */
	@Override
	public synchronized void publish(TRexLogRecord record) {
		LogEvent event = record != null ? record.getEvent() : null;
		// The path of the configuration file is taken from the TRex.configure invocation that is
		// logged before initialization. It is shown in the header.
		if (!this.initialized && event == LogEvent.INVOKE) {
			if (record.getSourceClass() == TRex.class && "configure".equals(record.getSourceMethodName())) {
				File configFile = (File) record.getParameters()[0];
				try {
					this.configFilePath = configFile.getCanonicalPath();
				} catch (IOException e) {
					this.configFilePath = configFile.getAbsolutePath();
				}
			}
		}
		if (record != null) {
			String message = record.getMessage();
			Throwable thrownException = record.getThrown();
			Object[] parameters = record.getParameters();
			Object data;
			switch (event) {
			case UNKNOWN:
				LogEvent effective = LogEvent.DEBUG;
				// A plain java.util.logging level is mapped to the highest LogLevel it reaches.
				// The loop relies on LogLevel being declared from lowest to highest. Levels below
				// DEBUG are treated as DEBUG.
				for (LogLevel logLevel : LogLevel.values()) {
					if (record.getLevel().intValue() >= logLevel.logEvent().getLevel().intValue()) {
						effective = logLevel.logEvent();
					}
				}
				// Compares LogEvent ordinals, so LogEvent must declare DEBUG to ERROR in ascending
				// order.
				if (this.basicLogLevel.ordinal() <= effective.ordinal()) {
					logMessage(Severity.ALWAYS, this.currentStep, concatEventAndMessage(effective, message));
				}
				break;
			case DEBUG:
			case CONFIG:
			case INFO:
			case WARNING:
			case ERROR:
				if (this.basicLogLevel.ordinal() <= event.ordinal()) {
					logMessage(Severity.ALWAYS, this.currentStep, concatEventAndMessage(event, message));
				}
				break;
			case INVOKE:
			case RETURN:
			case THROW:
				Class<?> sourceClass = record.getSourceClass();
				String sourceClassName = this.simpleClassNames ? ClassUtil.getSimpleClassName(sourceClass) : ClassUtil
						.getClassName(sourceClass);
				String sourceMethodName = record.getSourceMethodName();
				Object sourceObject = record.getSourceObject();
				// A constructor call ("<init>") has no receiver yet. A null name selects the "new"
				// forms of the INVOKE and RETURN lines.
				String sourceObjectName = "<init>".equals(sourceMethodName) ? null : LogUtil.toString(sourceObject != null ? sourceObject
						: sourceClass);
				String callMessage;
				switch (event) {
				case INVOKE:
					if (sourceObjectName == null) {
						callMessage = createIndentedMessage("new ", sourceClassName, message);
					} else {
						callMessage = createIndentedMessage(sourceObjectName, " ~ ", sourceClassName, ".", sourceMethodName, message);
					}
					// The indentation grows only after the invocation line has been built, so that
					// line stays at the caller's depth and the nested calls go one level deeper.
					setCurrentIndentation(getCurrentIndentation() + this.indentationPerCall);
					break;
				case THROW:
					try {
						// The indentation shrinks before the line is built, so the return or throw
						// lines up with its invocation. If returns outnumber invocations, the
						// substring fails and the indentation falls back to one level.
						setCurrentIndentation(getCurrentIndentation().substring(this.indentationPerCall.length()));
					} catch (RuntimeException e) {
						setCurrentIndentation(this.indentationPerCall);
					}
					callMessage = createIndentedMessage(this.simpleClassNames ? ClassUtil.getSimpleClassName(thrownException.getClass())
							: ClassUtil.getClassName(thrownException.getClass()), " <<== ", sourceClassName, ".", sourceMethodName, "()");
					break;
				case RETURN:
					try {
						setCurrentIndentation(getCurrentIndentation().substring(this.indentationPerCall.length()));
					} catch (RuntimeException e) {
						setCurrentIndentation(this.indentationPerCall);
					}
					if (sourceObjectName == null) {
						callMessage = createIndentedMessage(message, " ~ ", sourceClassName, " <- new ", sourceClassName, "()");
					} else if (message.length() == 0) {
						callMessage = createIndentedMessage("<- ", sourceClassName, ".", sourceMethodName, "()");
					} else {
						callMessage = createIndentedMessage(message, " <- ", sourceClassName, ".", sourceMethodName, "()");
					}
					break;
				default:
					throw new IllegalStateException("implementation corrupt, please fix");
				}
				// On return from transmitRaw, parameters[0] is the received unit and is shown with
				// a left-pointing arrow. The command itself was shown on invocation with a
				// right-pointing one.
				if (event == LogEvent.RETURN) {
					if (sourceObject instanceof Session) {
						if ("transmitRaw".equals(sourceMethodName) && parameters != null && parameters.length > 0
								&& parameters[0] instanceof DataUnit) {
							logMessage(this.dataTransmissionSeverity, this.currentStep,
									prefixDataUnit(getArrow(sourceObject, false), (DataUnit) parameters[0]));
						} else if (("connectRaw".equals(sourceMethodName) || "resetRaw".equals(sourceMethodName))
								&& parameters[0] instanceof DataUnit) {
							// The initial response of connect or reset is logged according to
							// LogConnectResetResponses.
							try {
								DataUnit atr = (DataUnit) parameters[0];
								if (queryLogConnectResetResponse((Session<?, ?, ?>) sourceObject, atr)) {
									logMessage(this.dataTransmissionSeverity, this.currentStep,
											prefixDataUnit(getArrow(sourceObject, false), atr));
								}
							} catch (RuntimeException e) {
								// A failure while formatting the response is reported through the
								// exception output below instead of stopping the publication.
								thrownException = e;
							}
						}
					} else if (sourceObject instanceof Listener) {
						if ("receiveRaw".equals(sourceMethodName) && parameters != null && parameters.length > 0
								&& parameters[0] instanceof DataUnit) {
							logMessage(this.dataTransmissionSeverity, this.currentStep,
									prefixDataUnit(getArrow(sourceObject, true), (DataUnit) parameters[0]));
						}
					}
				}

				// log just in time or defer
				switch (event) {
				case INVOKE:
					// Invocations of transformers and auto-response handlers are held back. They
					// are only written if the call turns out to change or replace its data, see
					// the RETURN and THROW cases.
					if (sourceObject instanceof Transformer && "transform".equals(sourceMethodName) && parameters[0] instanceof DataUnit) {
						deferMessage(sourceObject, "transform", parameters[0], this.methodInvocationSeverity, this.currentStep,
								callMessage);
					} else if (sourceObject instanceof AutoResponseHandlerXX && "handleResponse".equals(sourceMethodName)
							&& (parameters[3] instanceof Response || parameters[4] instanceof Response)) {
						deferMessage(sourceObject, "handleResponse", parameters[3] != null ? parameters[3] : parameters[4],
								this.methodInvocationSeverity, this.currentStep, callMessage);
					} else if (sourceObject instanceof AutoResponseHandlerX && "handleResponse".equals(sourceMethodName)
							&& parameters[3] instanceof Response) {
						deferMessage(sourceObject, "handleResponse", parameters[3], this.methodInvocationSeverity, this.currentStep,
								callMessage);
					} else if (sourceObject instanceof AutoResponseHandlerX && "handleException".equals(sourceMethodName)
							&& (parameters[4] instanceof IOException || parameters[5] instanceof RuntimeException)) {
						deferMessage(sourceObject, "handleException", parameters[4] != null ? parameters[4] : parameters[5],
								this.methodInvocationSeverity, this.currentStep, callMessage);
					} else if (sourceObject instanceof AutoResponseHandler && "handleConnect".equals(sourceMethodName)) {
						deferMessage(sourceObject, "handleConnect", parameters[1], this.methodInvocationSeverity, this.currentStep,
								callMessage);
					} else if (sourceObject instanceof AutoResponseHandler && "handleDisconnect".equals(sourceMethodName)) {
						deferMessage(sourceObject, "handleDisconnect", null, this.methodInvocationSeverity, this.currentStep, callMessage);
					} else if (sourceObject instanceof AutoResponseHandler && "handleReset".equals(sourceMethodName)) {
						deferMessage(sourceObject, "handleReset", parameters[1], this.methodInvocationSeverity, this.currentStep,
								callMessage);
					} else if (sourceObject instanceof AutoResponseHandler && "handleResponse".equals(sourceMethodName)
							&& parameters[2] instanceof Response) {
						deferMessage(sourceObject, "handleResponse", parameters[2], this.methodInvocationSeverity, this.currentStep,
								callMessage);
					} else if (sourceObject instanceof AutoResponseHandler && "handleException".equals(sourceMethodName)
							&& (parameters[3] instanceof IOException || parameters[4] instanceof RuntimeException)) {
						deferMessage(sourceObject, "handleException", parameters[3] != null ? parameters[3] : parameters[4],
								this.methodInvocationSeverity, this.currentStep, callMessage);
					} else if (sourceObject instanceof AutoPPSHandler && "handlePPS".equals(sourceMethodName)
							&& parameters[2] instanceof PPS) {
						deferMessage(sourceObject, "handlePPS", parameters[2], this.methodInvocationSeverity, this.currentStep, callMessage);
					} else if (sourceObject instanceof AutoPPSHandler && "handleException".equals(sourceMethodName)
							&& (parameters[2] instanceof IOException || parameters[3] instanceof RuntimeException)) {
						deferMessage(sourceObject, "handleException", parameters[2] != null ? parameters[2] : parameters[3],
								this.methodInvocationSeverity, this.currentStep, callMessage);
					} else {
						logMessage(this.methodInvocationSeverity, this.currentStep, callMessage);
						if (sourceObject instanceof Session && "transmitRaw".equals(sourceMethodName) && parameters[0] instanceof DataUnit) {
							logMessage(this.dataTransmissionSeverity, this.currentStep,
									prefixDataUnit(getArrow(sourceObject, true), (DataUnit) parameters[0]));
						} else if (sourceObject instanceof Listener && "receiveRaw".equals(sourceMethodName)
								&& parameters[0] instanceof DataUnit) {
							logMessage(this.dataTransmissionSeverity, this.currentStep,
									prefixDataUnit(getArrow(sourceObject, false), (DataUnit) parameters[0]));
						}
					}
					break;
				case RETURN:
					// Only a RETURN from the same object and the same method name as the deferred
					// invocation can decide on the deferred message. Any other RETURN is logged
					// normally, and logging it first writes the deferred message out.
					if (this.deferredSource != null && this.deferredSource == sourceObject && this.deferredMethod.equals(sourceMethodName)) {
						// On RETURN the first parameter holds the returned value. It is compared
						// by identity with the argument that was deferred.
						data = parameters != null ? parameters[0] : null;
						Object state = null;
						// The byte content is captured again so that a ByteSequence returned as
						// the same instance, but modified in place, still counts as changed.
						if (data instanceof ByteSequence) {
							try {
								state = ((ByteSequence) data).toByteArray();
							} catch (RuntimeException e) {
								try {
									state = data.toString();
								} catch (RuntimeException f) {
									state = null;
								}
							}
						}
						// The call is logged when a different object came back or the bytes
						// changed. Logging the return line first writes the pending invocation
						// line through logDeferredMessage, so both lines appear in order.
						if (data != null && (this.deferredData != data || (state instanceof byte[] ? !Arrays.equals(
								(byte[]) this.deferredDataState, (byte[]) state) : !Objects.equals(this.deferredDataState, state)))) {
							logMessage(this.methodInvocationSeverity, this.currentStep, callMessage);
						} else {
							// The same data came back unchanged, or nothing came back: the
							// invocation line and this return line are both dropped. A handler
							// that passed its input through therefore leaves no trace in the log.
							this.deferredDataState = null;
							this.deferredData = null;
							this.deferredSource = null;
							this.deferredMessage = null;
							this.deferredMethod = null;
							this.deferredSeverity = null;
							this.deferredStep = null;
						}
					} else {
						logMessage(this.methodInvocationSeverity, this.currentStep, callMessage);
					}
					break;
				case THROW:
					// Same rule for THROW: only a throw from the deferred source and method is
					// considered.
					if (this.deferredSource != null && this.deferredSource == sourceObject && this.deferredMethod.equals(sourceMethodName)) {
						// Rethrowing the very exception that was handed to handleException drops
						// both the invocation line and the throw line. Any other exception is
						// logged together with the deferred line.
						if (this.deferredData == thrownException) {
							this.deferredDataState = null;
							this.deferredData = null;
							this.deferredSource = null;
							this.deferredMessage = null;
							this.deferredMethod = null;
							this.deferredSeverity = null;
							this.deferredStep = null;
						} else {
							logMessage(this.methodInvocationSeverity, this.currentStep, callMessage);
						}
					} else {
						logMessage(this.methodInvocationSeverity, this.currentStep, callMessage);
					}
					break;
				default:
					throw new IllegalStateException("implementation corrupt, please fix");
				}
				break;
			case TIMING:
				logMessage(this.timingSeverity, this.currentStep, message);
				break;
			case STATE_CHANGE:
				TestState newState = (TestState) parameters[0];
				TestState oldState = (TestState) parameters[1];
				if (this.currentElement != null && !this.currentElement.isSynthetic() && !newState.isExecuting()) {
					if (this.currentElement.isTestCase()) {
						logMessage(this.testCaseStateChangeSeverity, this.currentStep, "\n" + TAG_OPEN + "TestCaseStateChange"
								+ TAG_SEPARATOR + oldState + " -> " + newState + TAG_CLOSE);
					} else if (this.currentElement.isTestScenario()) {
						logMessage(this.testScenarioStateChangeSeverity, this.currentStep, "\n" + TAG_OPEN + "TestScenarioStateChange"
								+ TAG_SEPARATOR + oldState + " -> " + newState + TAG_CLOSE);
					} else if (this.currentElement.isTestPreparation()) {
						logMessage(this.testPreparationStateChangeSeverity, this.currentStep, "\n" + TAG_OPEN
								+ "TestPreparationStateChange" + TAG_SEPARATOR + oldState + " -> " + newState + TAG_CLOSE);
					}
				}
				break;
			case TIMEOUT:
				logMessage(this.timeoutSeverity, this.currentStep, TAG_OPEN + "Timeout" + TAG_SEPARATOR + message + TAG_CLOSE);
				break;
			case SEQUENCE_NUMBER:
				logMessage(this.sequenceNumberSeverity, this.currentStep, "\n" + "SEQUENCE NUMBER" + TAG_SEPARATOR + message);
				break;
			default:
				// An unhandled event type is reported like a thrown exception instead of failing
				// the caller.
				thrownException = new IllegalStateException("unknown logging event: " + event.name());
			}
			// An exception is written once, at the first THROW. It is not repeated at each level
			// it propagates through, since it is the same instance.
			if (thrownException != null && this.lastThrown != thrownException) {
				this.lastThrown = thrownException;
				// Exception classes annotated NotLogged are never written.
				if (!thrownException.getClass().isAnnotationPresent(NotLogged.class)) {
					StringBuilder output = new StringBuilder();
					Throwable cause;
					for (Throwable exception = thrownException; exception != null; exception = exception.getCause()) {
						String detailMessage = exception.getMessage();
						StackTraceElement[] stackTrace = exception.getStackTrace();
						output.append(this.simpleClassNames ? ClassUtil.getSimpleClassName(exception.getClass()) : ClassUtil
								.getClassName(exception.getClass()));
						if (detailMessage != null && detailMessage.trim().length() > 0) {
							output.append(TAG_SEPARATOR);
							if (detailMessage.indexOf('\n') >= 0) {
								StringTokenizer extraction = new StringTokenizer(detailMessage.trim(), "\n");
								output.append(extraction.nextToken());
								while (extraction.hasMoreTokens()) {
									output.append('\n').append(this.indentationPerCall).append(this.indentationPerCall)
											.append(extraction.nextToken());
								}
							} else {
								output.append(detailMessage.trim());
							}
						}
						for (StackTraceElement element : stackTrace) {
							output.append('\n').append(this.indentationPerCall).append("at ").append(element);
						}
						// The loop walks the cause chain; each cause follows its predecessor after
						// a "Caused by: " line.
						if ((cause = exception.getCause()) != null) {
							output.append('\n').append("Caused by: ");
						}
					}
					logMessage(this.methodExceptionSeverity, this.currentStep, output.toString());
				}
			}
		}
	}

	@Override
	public synchronized void flush() {
		if (this.outConsole != null) {
			this.outConsole.flush();
		}
		if (this.outFile != null) {
			this.outFile.flush();
		}
	}

	@Override
	public synchronized void close() {
		// Pending messages are written before the footer. The footer is produced here and not in
		// exit, so the duration covers everything up to close.
		flushBuffer();
		printOut(getFooter());
		flush();
		// After close the buffer and the threshold stack are null. logMessage, flushBuffer,
		// starting and finished dereference them and cannot run again.
		this.messageBuffer = null;
		this.thresholdStack = null;
		if (this.outFile != null) {
			this.outFile.close();
			this.outFile = null;
		}
	}

	@Override
	public synchronized void init(TestElementAnchor root, String runID) {

		/*
		 * Extract information to describe the test set. For details, cp TestSetInfo.
		 */
		Map<ConfigSection, TestSetInfo> sectionToInfo = new Object() {

			// An anonymous class makes the recursive helper possible inside the method. The
			// LinkedHashMap keeps the test sets in the order of their first element.
			Map<ConfigSection, TestSetInfo> collectTestSetInfos(Map<ConfigSection, TestSetInfo> info, Map<String, String> seenIDs,
					TestElementAnchor anchor) {
				if (!anchor.isSynthetic()) {
					TestSetInfo testSetInfo;
					ConfigSection origin;
					// The first element of each origin section creates its TestSetInfo, which
					// reads the class path archives once per set.
					if ((testSetInfo = info.get((origin = anchor.getOrigin()))) == null) {
						info.put(origin, testSetInfo = new TestSetInfo(origin));
					}
					if (anchor.isTestCase()) {
						testSetInfo.numberOfTestCases++;
					} else if (anchor.isTestScenario()) {
						testSetInfo.numberOfTestScenarios++;
					} else if (anchor.isTestPreparation()) {
						testSetInfo.numberOfTestPreparations++;
					}
					String old;
					// Plain IDs must be unique across the whole tree. A duplicate only causes a
					// warning naming both elements.
					if ((old = seenIDs.put(anchor.getPlainElementID(), anchor.getPlainElementName())) != null) {
						LogUtil.logWarning("test ID \"" + anchor.getPlainElementID() + "\" is not unique, used by both test elements \""
								+ old + "\", \"" + anchor.getPlainElementName() + "\"");
					}
				}
				// Synthetic elements are not counted, but their children still are.
				for (TestElementAnchor child : anchor) {
					collectTestSetInfos(info, seenIDs, child);
				}
				return info;
			}

		}.collectTestSetInfos(new LinkedHashMap<ConfigSection, TestSetInfo>(), new HashMap<String, String>(), root);

		/*
		 * Add the file header text and the configuration dump.
		 */
		printOut(getHeader(runID, sectionToInfo.values()));
		if (this.dumpConfiguration) {
			StringBuilder configurationDump = new StringBuilder();
			configurationDump.append(headLine("Test Configuration"));
			this.configuration.dump(configurationDump, this.dumpCompressed);
			// An empty line ends the dump, so a log read as configuration stops its last section there.
			printOut(configurationDump.append('\n').toString());
		}

		/*
		 * Indicate that the logging system is ready to be used.
		 */
		this.testCaseStateCounters = null;
		this.testScenarioStateCounters = null;
		this.testPreparationStateCounters = null;
		this.byStateElements = null;
		this.initialized = true;

		// set in prior to any possible flush
		this.finalState = TestState.EXECUTING;
		this.rootElement = root;
		this.currentElement = null;
		this.currentStep = Method.NONE_OR_OTHER;

		/*
		 * Print the messages buffered before initialization.
		 */
		flushBuffer();
		flush();
	}

	/**
	 * Once test execution is complete, logs the result details, overview and summary as configured.
	 */
	@Override
	public synchronized void exit(TestElementAnchor root) {
		// Without a root the run is reported as an internal failure. The footer counts that state
		// as one error.
		this.finalState = root != null ? root.getState() : TestState.FAILED_INTERNAL;
		this.rootElement = this.rootElement != null ? this.rootElement : root;
		this.currentElement = null;
		this.currentStep = Method.NONE_OR_OTHER;
		// Pending messages are written before the result reports so they do not appear after them.
		flushBuffer();
		publishResultDetailsByTestState();
		if (this.resultOverview) {
			publishResultOverview();
		}
		if (this.resultSummary) {
			publishResultSummary();
		}
		flush();
	}

	@Override
	public synchronized void starting(TestElementAnchor element) {
		this.currentElement = element;
		this.currentStep = Method.NONE_OR_OTHER;
		flushBuffer();
		setCurrentIndentation(this.indentationPerCall);
		String elementName = element.getPlainElementName();
		// The scenarios TRex builds for test sets get a head line with the set name, where '.' is
		// shown as '/'. For example the prefix followed by "base.sub" appears as Test Set
		// "base/sub".
		if (elementName.startsWith(TEST_SET_SCENARIO_NAME_PREFIX)) {
			printOut(headLine("Test Set " + "\"" + elementName.substring(TEST_SET_SCENARIO_NAME_PREFIX.length()).replace('.', '/') + "\""));
		}

		/*
		 * Save the threshold of the parent and start this element with ALWAYS.
		 */
		this.thresholdStack.push(this.currentThreshold);
		// Each element starts with its own ALWAYS threshold; the parent's value is restored by
		// finished. Every starting must be matched by a finished, or the stack gets out of step.
		this.currentThreshold = Severity.ALWAYS;
		if (!element.isSynthetic()) {
			if (element.isTestCase()) {
				String id = element.getElementID();
				// Only the part before the first '|' must consist of letters, digits and "_/.". A
				// bad ID only causes a warning.
				if (!id.replaceFirst("\\|.*", "").matches("[0-9A-Za-z_/\\.]+"))
					logMessage(Severity.ALWAYS, this.currentStep, concatEventAndMessage(LogEvent.WARNING, "Ill-formed ID ('" + id + "'): "
							+ element.getElementName()) + ". Please fix ID in test source file: it should contain only alphanumeric characters plus '_/.'."); 
				// The blank lines take the highest of the three severities, so they appear
				// whenever any of the following lines does.
				logMessage(Severity.max(Severity.max(this.testCaseIDSeverity, this.testCaseShortIDSeverity), this.testCaseNameSeverity),
						this.currentStep, "\n\n");
				logMessage(this.testCaseIDSeverity, this.currentStep, TAG_OPEN + "TestCaseID" + TAG_SEPARATOR + id + TAG_CLOSE);
				logMessage(this.testCaseShortIDSeverity, this.currentStep,
						TAG_OPEN + "TestCaseShortID" + TAG_SEPARATOR + element.getElementShortID() + TAG_CLOSE);
				logMessage(this.testCaseNameSeverity, this.currentStep,
						TAG_OPEN + "TestCaseName" + TAG_SEPARATOR + element.getElementName() + TAG_CLOSE);
			} else if (element.isTestScenario()) {
				logMessage(Severity.max(Severity.max(this.testScenarioIDSeverity, this.testScenarioShortIDSeverity),
						this.testScenarioNameSeverity), this.currentStep, "\n\n");
				logMessage(this.testScenarioIDSeverity, this.currentStep, TAG_OPEN + "TestScenarioID" + TAG_SEPARATOR + element.getElementID()
						+ TAG_CLOSE);
				logMessage(this.testScenarioShortIDSeverity, this.currentStep,
						TAG_OPEN + "TestScenarioShortID" + TAG_SEPARATOR + element.getElementShortID() + TAG_CLOSE);
				logMessage(this.testScenarioNameSeverity, this.currentStep, TAG_OPEN + "TestScenarioName" + TAG_SEPARATOR
						+ element.getElementName() + TAG_CLOSE);
			} else if (element.isTestPreparation()) {
				logMessage(Severity.max(Severity.max(this.testPreparationIDSeverity, this.testPreparationShortIDSeverity),
						this.testPreparationNameSeverity), this.currentStep, "\n\n");
				logMessage(this.testPreparationIDSeverity, this.currentStep, TAG_OPEN + "TestPreparationID" + TAG_SEPARATOR
						+ element.getElementID() + TAG_CLOSE);
				logMessage(this.testPreparationShortIDSeverity, this.currentStep, TAG_OPEN + "TestPreparationShortID" + TAG_SEPARATOR
						+ element.getElementShortID() + TAG_CLOSE);
				logMessage(this.testPreparationNameSeverity, this.currentStep, TAG_OPEN + "TestPreparationName" + TAG_SEPARATOR
						+ element.getElementName() + TAG_CLOSE);
			}
		}
	}

	@Override
	public synchronized void finished(TestElementAnchor element) {
		TestState state = element.getState();
		this.currentElement = null;
		this.currentStep = Method.NONE_OR_OTHER;
		// The element's buffer is written against its own threshold before the result line is
		// logged.
		flushBuffer();

		/*
		 * Log state of this test element.
		 */
		if (!element.isSynthetic()) {
			if (element.isTestCase()) {
				// The result line is judged against this element's threshold. If it ends up in the
				// buffer, the threshold that applies at the next flush decides whether it is
				// printed.
				logMessage(this.testCaseResultSeverity, this.currentStep, "\n" + TAG_OPEN + "TestCaseResult" + TAG_SEPARATOR + state
						+ TAG_CLOSE);
			} else if (element.isTestScenario()) {
				logMessage(this.testScenarioResultSeverity, this.currentStep, "\n" + TAG_OPEN + "TestScenarioResult" + TAG_SEPARATOR + state
						+ TAG_CLOSE);
			} else if (element.isTestPreparation()) {
				logMessage(this.testPreparationResultSeverity, this.currentStep, "\n" + TAG_OPEN + "TestPreparationResult" + TAG_SEPARATOR
						+ state + TAG_CLOSE);
			}
		}

		/*
		 * Restore the threshold of the parent.
		 */
		flush();
		// Restores the parent's threshold, which starting pushed. An unmatched finished makes pop
		// throw on an empty stack.
		this.currentThreshold = this.thresholdStack.pop();
		setCurrentIndentation(this.indentationPerCall);
	}

	@Override
	public synchronized void skipped(TestElementAnchor element) {
		// A skipped element does not push a threshold, so there is nothing to restore here.
		this.currentElement = null;
		this.currentStep = Method.NONE_OR_OTHER;
		flushBuffer();
		setCurrentIndentation(this.indentationPerCall);
	}

	@Override
	public synchronized void accepted(TestElementAnchor element, Annotation annotation, boolean accepted) {
		logMessage(this.acceptanceSeverity, this.currentStep, TAG_OPEN + (accepted ? "Accepted" : "Rejected") + TAG_SEPARATOR
				+ LogUtil.toString(annotation) + TAG_CLOSE);
	}

	@Override
	public synchronized void startingMethod(TestElementAnchor element, Method step) {
		if (!element.isSynthetic()) {
			StringBuilder testStepMessage = new StringBuilder();
			testStepMessage.append('\n').append(TAG_OPEN).append("TestStep").append(TAG_SEPARATOR)
					.append(Character.toUpperCase(step.toString().charAt(0))).append(step.toString().substring(1));
			if (element.isTestContainer()) {
				testStepMessage.append(" (").append(ClassUtil.getSimpleClassName(element.getInstance().getClass())).append(')');
			}
			testStepMessage.append(TAG_CLOSE);
			logMessage(this.testStepSeverity, this.currentStep, testStepMessage.toString());
		}
		// Set after the step line so that the line itself is attributed to the previous step.
		this.currentStep = step;
		setCurrentIndentation(this.indentationPerCall);
	}

	/**
	 * Ends the current test step. In {@link Scope#TEST_STEP test step scope}, the buffered messages of test steps whose severity is below
	 * the current threshold are dropped.
	 */
	@Override
	public synchronized void finishedMethod(TestElementAnchor element, Method step) {
		this.currentStep = Method.NONE_OR_OTHER;
		setCurrentIndentation(this.indentationPerCall);

		/*
		 * When using test step mode, delete all buffered test step messages below the current severity threshold.
		 */
		if (this.severityScope == Scope.TEST_STEP) {
			// Walking backwards with the list iterator keeps removal safe. Only messages that
			// belong to a test step are dropped; messages outside steps stay for the element's
			// flush.
			ListIterator<BufferedMessage> iterator = this.messageBuffer.listIterator(this.messageBuffer.size());
			int threshold = this.currentThreshold.ordinal();
			while (iterator.hasPrevious()) {
				BufferedMessage message = iterator.previous();
				if (message.step != Method.NONE_OR_OTHER && message.severity.ordinal() < threshold) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Lowers the severity threshold according to the new state of the element and prints the buffered messages which reach the new
	 * threshold. Logs the test description of an executing element and the change request template for a failing one.
	 */
	@Override
	public synchronized void stateChanged(TestElementAnchor element, Method oldCommand) {
		TestState state = element.getState();
		Severity newThreshold = Severity.ALWAYS;
		// A state that only reflects a failing or warning child does not lower this element's own
		// threshold. Its detailed messages therefore stay hidden unless it failed or warned
		// itself.
		if (state.hasFailed() && state != TestState.FAILED_CHILD_FAILED) {
			newThreshold = Severity.FAILED;
		} else if (state.hasWarned() && state != TestState.PASSED_CHILD_WARNING) {
			newThreshold = Severity.WARNED;
		} else if (state.isExecuting() || state.hasExecuted()) {
			newThreshold = Severity.EXECUTED;
		} else if (state == TestState.NOT_EXECUTED_NOT_ACCEPTED) {
			newThreshold = Severity.EXECUTED_NOT_ACCEPTED;
		}
		// The threshold only ever drops within an element; finished restores the parent's value
		// from the stack. Severity ordinals run from NEVER (0) to ALWAYS (5). For example, a
		// failure lowers the threshold from ALWAYS (5) to FAILED (1), so every message from FAILED
		// upwards becomes visible.
		if (newThreshold.ordinal() < this.currentThreshold.ordinal()) {
			this.currentThreshold = newThreshold;
			int threshold = newThreshold.ordinal();
			// Buffered messages are printed from the front only while each one reaches the new
			// threshold. The first one below it stops the loop, so the buffer keeps its order. The
			// null check covers calls after close.
			while (this.messageBuffer != null && this.messageBuffer.size() > 0 && this.messageBuffer.get(0).severity.ordinal() >= threshold) {
				printOut(this.messageBuffer.remove(0).message);
			}
		}

		/*
		 * Upon entering a test element instance, log its descriptive fields.
		 */
		if ((state.isExecuting() || state.isSkipped()) && !element.isSynthetic() && element.isExecuting()) {
			TestDescription testDescription = new TestDescription(element.getInstance());
			// When the description's severity is below the threshold, the parameter values are
			// written on their own at ALWAYS, so the variant can still be identified.
			if (element.isParameterized() && this.testDescriptionSeverity.compareTo(this.currentThreshold) < 0) {
				logMessage(Severity.ALWAYS, this.currentStep,
						"\n" + TAG_OPEN + "TestParameter" + TAG_CLOSE + "\n" + testDescription.getDescription(DescriptionType.ID) + '\n');
			}
			if (testDescription.hasDescription() || testDescription.hasReferences() || testDescription.hasCoveredRequirements()
					|| testDescription.hasAuthors()) {
				try {
					// A coverage tag must contain ':' and use only letters, digits and "_./:-".
					// Only the first bad tag is reported.
					for(String req : testDescription.getCoveredRequirements()) {
						if (req.matches("[0-9A-Za-z_./:\\-]+") && req.contains(":")) {
							continue;
						} else {
							logMessage(Severity.ALWAYS, this.currentStep, concatEventAndMessage(LogEvent.WARNING,
								"Ill-formed coverage tag ('" + req +"'): " + element.getElementName())
								+ ". Please fix it in test source file: it should match the GUID form: DOCUMENT-ID:ENTRY-ID.");
							break;
						}
					}
					logMessage(this.testDescriptionSeverity, this.currentStep,
							"\n" + TAG_OPEN + "TestSpecification" + TAG_CLOSE + "\n" + this.descriptionFormatter.format(testDescription)
									+ '\n');
				} catch (FormattingException e) {
					logMessage(this.testDescriptionSeverity, this.currentStep, TAG_OPEN + "!?! TestSpecification corrupt !?!" + TAG_CLOSE
							+ "\n" + e.toString());
				}
			}
		}

		/*
		 * Log the change request template for a failing test element, unless the same element already changed to an internal failure
		 * before.
		 */
		if (state.hasFailed() && state != TestState.FAILED_CHILD_FAILED && this.changeRequestTemplate.length() > 0
				&& (this.previousStateChangeElement != element || this.previousStateChangeState != TestState.FAILED_INTERNAL)) {
			logMessage(Severity.ALWAYS, this.currentStep, this.changeRequestTemplate);
		}
		// Remembered so that a failure following a FAILED_INTERNAL of the same element does not
		// repeat the change request template.
		this.previousStateChangeElement = element;
		this.previousStateChangeState = state;
	}

	/**
	 * Compiles a message that describes an event.
	 * <p>
	 * The message is prefixed with the event and trimmed; continuation lines are aligned below the first one.
	 *
	 * @param logEvent the event to handle
	 * @param message the message to handle
	 * @return the concatenated representation
	 */
	private String concatEventAndMessage(LogEvent logEvent, String message) {
		StringBuilder combinedMessage = new StringBuilder(logEvent.toString()).append(TAG_SEPARATOR);
		String trimmedMessage = message != null ? message.trim() : null;
		if (trimmedMessage != null && trimmedMessage.indexOf('\n') >= 0) {
			StringTokenizer extraction = new StringTokenizer(trimmedMessage, "\n");
			// Continuation lines are indented with as many spaces as the "<event>: " prefix is
			// long. StringTokenizer skips empty lines, so blank lines inside the message
			// disappear.
			String prefix = combinedMessage.toString().replaceAll(".", " ");
			combinedMessage.append(extraction.nextToken());
			while (extraction.hasMoreTokens()) {
				combinedMessage.append('\n').append(prefix).append(extraction.nextToken());
			}
		} else {
			combinedMessage.append(trimmedMessage != null ? trimmedMessage : "<no detail message provided>");
		}
		// Every such message starts on a new line.
		combinedMessage.insert(0, '\n');
		return combinedMessage.toString();
	}

	/**
	 * Defers an invocation message until the invoked method returns or throws.
	 * <p>
	 * Any message deferred before is logged first. The deferred message is dropped when the method returns the unchanged data or throws
	 * the deferred exception, otherwise it is logged with the next message.
	 *
	 * @param dataHolder the source of the next message to defer
	 * @param methodName the name of the invoked method
	 * @param data the data within the call which to compare to the following return value
	 * @param deferral the severity to use when the deferred message once will be logged
	 * @param forStep the test step to use when the deferred message once will be logged
	 * @param logString the deferred message
	 */
	private void deferMessage(Object dataHolder, String methodName, Object data, Severity deferral, Method forStep, String logString) {
		// A null message defers nothing and leaves any earlier deferred message pending.
		if (logString != null) {
			// Only one message can be deferred at a time, so an earlier pending one is written
			// before it is replaced.
			logDeferredMessage();
			this.deferredSource = dataHolder;
			this.deferredMethod = methodName;
			this.deferredData = data;
			this.deferredDataState = null;
			this.deferredSeverity = deferral;
			this.deferredStep = forStep;
			this.deferredMessage = logString;

			/*
			 * In case the argument is a ByteSequence, it may change anytime and we must copy it to compare with returned arrays.
			 */
			if (data instanceof ByteSequence) {
				// The content is copied at invocation time. Comparing only the instance later
				// would miss changes made in place. When the bytes cannot be read, the string form
				// is stored instead, or null when that fails too.
				try {
					this.deferredDataState = ((ByteSequence) data).toByteArray();
				} catch (RuntimeException e) {
					try {
						this.deferredDataState = data.toString();
					} catch (RuntimeException f) {
						this.deferredDataState = null;
					}
				}
			}
		}
	}

	/**
	 * Sends a message to the output destinations.
	 * <p>
	 * Any pending message from {@link #deferMessage} is logged first. Then the message is printed directly if the handler is initialized,
	 * the severity reaches the current threshold and the buffer is empty. Otherwise it is buffered, or, with message buffering disabled
	 * after initialization, printed only if its severity reaches the threshold.
	 *
	 * @param severity the severity of the message
	 * @param step the currently executed test step
	 * @param logString the message to log
	 */
	private void logMessage(Severity severity, Method step, String logString) {
		// Any pending deferred message goes first, even when this message is then dropped or
		// buffered, so the order of lines is preserved.
		logDeferredMessage();
		if (severity != Severity.NEVER && logString != null) {
			// A message is buffered before initialization, when it is below the threshold, or when
			// older messages are still buffered. The last case keeps the output in order: a
			// message that qualifies must not overtake buffered ones that may still be printed.
			if (!this.initialized || severity.ordinal() < this.currentThreshold.ordinal() || this.messageBuffer.size() > 0) {
				// With buffering disabled after initialization, a message below the threshold is
				// discarded for good and cannot appear later when the threshold drops. A message
				// that qualifies is printed at once, even while older messages are still held in
				// the buffer.
				if (!this.initialized || this.messageBufferingEnabled) {
					this.messageBuffer.add(new BufferedMessage(severity, step, logString));
				} else if (severity.ordinal() >= this.currentThreshold.ordinal()) {
					printOut(logString);
				}
			} else {
				printOut(logString);
			}
		}
	}

	/**
	 * If there is a deferred message, logs it with its stored settings and clears it.
	 */
	private void logDeferredMessage() {
		// logMessage calls back into this method. deferredSource is cleared before that call so
		// the recursion finds nothing pending and ends.
		if (this.deferredSource != null) {
			this.deferredSource = null;
			logMessage(this.deferredSeverity, this.deferredStep, this.deferredMessage);
			this.deferredMessage = null;
			this.deferredMethod = null;
			this.deferredDataState = null;
			this.deferredData = null;
			this.deferredSeverity = null;
			this.deferredStep = null;
		}
	}

	/**
	 * Prints to console and file, ending the string with a line break. The given string must not be null.
	 *
	 * @param string the string to print
	 */
	private void printOut(String string) {
		// The string must not be null. Exactly one line break is added when it lacks one, so
		// existing trailing breaks are kept.
		if (!string.endsWith("\n")) {
			string = string + '\n';
		}
		if (this.outConsole != null) {
			this.outConsole.print(string);
		}
		if (this.outFile != null) {
			this.outFile.print(string);
		}
	}

	/**
	 * Prints the buffered messages which reach the current threshold, flushes the outputs and clears the buffer.
	 */
	private void flushBuffer() {
		int threshold = this.currentThreshold.ordinal();
		for (BufferedMessage message : this.messageBuffer) {
			if (message.severity.ordinal() >= threshold) {
				printOut(message.message);
			}
		}
		flush();
		this.messageBuffer = new ArrayList<BufferedMessage>(DEFAULT_MESSAGE_BUFFER_SIZE);
	}

	/**
	 * Concatenates a number of strings behind the current indentation. Embedded line breaks are followed by the indentation, too.
	 *
	 * @param message the message to indent
	 * @return the resulting string
	 */
	private String createIndentedMessage(String... message) {
		String indentation = getCurrentIndentation();
		StringBuilder indented = new StringBuilder(indentation);
		for (String string : message) {
			if (string.indexOf('\n') >= 0) {
				// Later lines get the same indentation as the first. StringTokenizer drops empty
				// lines.
				StringTokenizer extraction = new StringTokenizer(string, "\n");
				indented.append(extraction.nextToken());
				while (extraction.hasMoreTokens()) {
					indented.append('\n').append(indentation).append(extraction.nextToken());
				}
			} else {
				indented.append(string);
			}
		}
		return indented.toString();
	}

	/**
	 * Puts the arrow in front of the log string of a data unit. Continuation lines are aligned below the first one.
	 *
	 * @param arrowString the current arrow to apply
	 * @param dataUnit the data unit to log
	 * @return the resulting string
	 */
	private String prefixDataUnit(String arrowString, DataUnit dataUnit) {
		StringBuilder arrowed = new StringBuilder(arrowString);
		String dataUnitLogString = dataUnit.toLogString();
		if (dataUnitLogString.indexOf('\n') >= 0) {
			StringTokenizer extraction = new StringTokenizer(dataUnitLogString, "\n");
			// Continuation lines of a multi-line data unit are indented by the arrow's width.
			String prefix = arrowString.replaceAll(".", " ");
			arrowed.append(extraction.nextToken());
			while (extraction.hasMoreTokens()) {
				arrowed.append('\n').append(prefix).append(extraction.nextToken());
			}
		} else {
			arrowed.append(dataUnitLogString);
		}
		return arrowed.toString();
	}

	/**
	 * Produces the file header with system, test run, test set, additional and test target information. Upon entry the configuration
	 * must be completely initialized.
	 *
	 * @param runId the current test run ID
	 * @param testSetInfos information about all test sets
	 * @return the resulting string
	 */
	private String getHeader(String runId, Collection<TestSetInfo> testSetInfos) {
		StringBuilder header = new StringBuilder(headLine("TRex Log File"));
		ArrayList<String[]> propertyValuePairs = new ArrayList<String[]>();
		String patchVersion = System.getProperty("sun.os.patch.level");
		String addHeaderSourcesArg = this.section.getValue("AdditionalHeaderEntries", DEFAULT_ADDITIONAL_HEADER_ENTRIES);
		ConfigSection addHeaderConfig = this.configuration.getSection(addHeaderSourcesArg);
		ConfigSection testTargetConfig = this.configuration.getSection("TestTarget");
		int maxlength = 0;
		String vmInfo = System.getProperty("java.vm.info");
		String addInfo = vmInfo != null && vmInfo.trim().length() > 0 ? " [" + vmInfo.trim() + ']' : "";
		propertyValuePairs.add(new String[] {
				"Operating System",
				System.getProperty("os.name") + ' ' + System.getProperty("os.version") + " (" + System.getProperty("os.arch")
						+ (patchVersion != null ? ", " + patchVersion : "") + ")"
		});
		propertyValuePairs.add(new String[] {
				"Java Version",
				System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + "); " + System.getProperty("java.vm.name")
						+ ' ' + System.getProperty("java.vm.version") + " (" + System.getProperty("java.vm.vendor") + ")" + addInfo
		});
		propertyValuePairs.add(new String[] {
				"TRex Version",
				TRex.class.getSimpleName() + ' ' + TRex.class.getPackage().getImplementationVersion()
		});
		propertyValuePairs.add(new String[] {
				"", ""
		});
		propertyValuePairs.add(new String[] {
				"Test Started", this.dateTimeFormat.format(this.startDate)
		});
		propertyValuePairs.add(new String[] {
				"Test Run ID", runId
		});
		propertyValuePairs.add(new String[] {
				"Test Configuration", this.configFilePath
		});
		String property = "Test Preparation";
		int testPreparationOnlySizes = 0;
		for (TestSetInfo testSetInfo : testSetInfos) {
			if (testSetInfo.numberOfTestPreparations > 0 && testSetInfo.numberOfTestScenarios == 0 && testSetInfo.numberOfTestCases == 0) {
				propertyValuePairs.add(new String[] {
						property, testSetInfo.nameAndVersion
				});
				// Follow-up rows carry a single-space name, so they keep the colon column but show
				// no label.
				property = " ";
				String sizeOnly = String.format("    %1$d test preparations", testSetInfo.numberOfTestPreparations);
				testPreparationOnlySizes++;
				propertyValuePairs.add(new String[] {
						property, sizeOnly
				});
				for (String entryVersions : testSetInfo.classPathElementVersions) {
					propertyValuePairs.add(new String[] {
							property, "    " + entryVersions
					});
				}
			}
		}
		// Preparation-only sets are listed separately above, so only the remaining sets decide the
		// label. With 3 sets of which 1 is preparation-only, the label is "Test Sets".
		property = testSetInfos.size() - testPreparationOnlySizes == 1 ? "Test Set" : "Test Sets";
		for (TestSetInfo testSetInfo : testSetInfos) {
			if (testSetInfo.numberOfTestPreparations > 0 && testSetInfo.numberOfTestScenarios == 0 && testSetInfo.numberOfTestCases == 0) {
				continue;
			}
			propertyValuePairs.add(new String[] {
					property, testSetInfo.nameAndVersion
			});
			property = " ";
			String composedSize = "";
			if (testSetInfo.numberOfTestPreparations == 0) {
				composedSize = String.format("    %1$d test scenarios, %2$d test cases", testSetInfo.numberOfTestScenarios,
						testSetInfo.numberOfTestCases);
			} else {
				if (testSetInfo.numberOfTestScenarios == 0 && testSetInfo.numberOfTestCases == 0) {
					composedSize = String.format("    %1$d test preparations", testSetInfo.numberOfTestPreparations);
				} else {
					composedSize = String.format("    %1$d test preparations, %2$d test scenarios, %3$d test cases",
							testSetInfo.numberOfTestPreparations, testSetInfo.numberOfTestScenarios, testSetInfo.numberOfTestCases);
				}
			}
			propertyValuePairs.add(new String[] {
					property, composedSize
			});
			for (String entryVersions : testSetInfo.classPathElementVersions) {
				propertyValuePairs.add(new String[] {
						property, "    " + entryVersions
				});
			}
		}
		if (!addHeaderConfig.isEmpty()) {
			propertyValuePairs.add(new String[] {
					"", ""
			});
			for (String addHeaderSource : addHeaderConfig) {
				// The limit of 3 keeps any further '|' as part of the command. An entry with fewer
				// than two '|' is skipped with a warning.
				String[] sourceComponents = addHeaderSource.split("\\|", 3);
				if (sourceComponents.length < 3) {
					LogUtil.logWarning("the additional header entry \"" + addHeaderSource
							+ "\" is not of the form \"<display-name>|<default-value>|<command-to-execute>\"");
					continue;
				}
				String additionalProperty = sourceComponents[0];
				String additionalValue = sourceComponents[1];
				String additionalCommand = sourceComponents[2];
				String result = Executor.execute(additionalCommand, additionalValue);
				// A "\r\n" pair matches "\r" first and yields an empty piece, which the blank-line
				// check below skips.
				String[] addHeaderResultLines = result.split("\\r|\\n|\\r\\n|\\n\\r");
				for (String addHeaderResultLine : addHeaderResultLines) {
					if (addHeaderResultLine.trim().length() > 0) {
						propertyValuePairs.add(new String[] {
								additionalProperty, addHeaderResultLine
						});
						// Only the first non-blank output line carries the display name; further
						// lines are continuation rows.
						additionalProperty = " ";
					}
				}
			}
		}
		if (!testTargetConfig.isEmpty()) {
			propertyValuePairs.add(new String[] {
					"", ""
			});
			for (String mapping : testTargetConfig) {
				// Only key/value entries with a non-empty value appear in the header.
				if (ConfigSection.isKeyValuePair(mapping) && ConfigSection.parseValue(mapping).length() > 0) {
					propertyValuePairs.add(new String[] {
							ConfigSection.parseKey(mapping), ConfigSection.parseValue(mapping)
					});
				}
			}
		}

		for (String[] propertyValuePair : propertyValuePairs) {
			maxlength = Math.max(maxlength, propertyValuePair[0].length());
		}
		// Property names are left-aligned to the longest one, so the colons line up.
		String formatString = "#  %1$-" + maxlength + "s : %2$s";
		String formatStringWithoutProperty = "#  %1$" + maxlength + "s   %2$s";

		for (String[] propertyValuePair : propertyValuePairs) {
			// The leading '#' keeps the indentation from being trimmed. trim then removes trailing
			// blanks and substring(1) drops the '#'. An empty name and value pair turns into "#"
			// and then into an empty line.
			header.append(String.format(propertyValuePair[0].length() == 0 ? formatStringWithoutProperty : formatString, propertyValuePair[0],
					propertyValuePair[1]).trim().substring(1)).append('\n');
		}
		return header.toString();
	}

	/**
	 * Produces the file footer with end time, test duration and overall test result.
	 *
	 * @return the resulting string
	 */
	private String getFooter() {
		this.endDate = new Date();
		StringBuilder footer = new StringBuilder(headLine("Test End"));
		ArrayList<String[]> propertyValuePairs = new ArrayList<String[]>();
		int maxlength = 0;
		StringBuilder errorString = new StringBuilder();
		int errorCount = 0;
		// Errors are counted over cases, scenarios and preparations. FAILED_CHILD_FAILED is left
		// out because the child's own failure is already counted.
		countTestStates();
		for (int stateIndex = 0; stateIndex < TEST_STATE_CONSTANTS.length; stateIndex++) {
			if (TEST_STATE_CONSTANTS[stateIndex].hasFailed() && TEST_STATE_CONSTANTS[stateIndex] != TestState.FAILED_CHILD_FAILED) {
				errorCount += (int) (this.testCaseStateCounters[stateIndex] + this.testScenarioStateCounters[stateIndex] + this.testPreparationStateCounters[stateIndex]);
			}
		}
		// An internal failure of the run itself adds one error on top of the element counts.
		if (this.finalState == TestState.FAILED_INTERNAL) {
			errorCount++;
		}
		errorString.append(errorCount).append(" Error(s)  -  ");
		if (this.finalState.isExecuting()) {
			errorString.append("(???) STILL EXECUTING");
		} else if (this.finalState.isNotExecuted()) {
			errorString.append("(???) NOT EXECUTED");
		} else if (this.finalState.hasFailed() || errorCount > 0) {
			// If errors were counted but the root's state does not show a failure, the reported
			// state becomes FAILED_CHILD_FAILED.
			if (!this.finalState.hasFailed()) {
				this.finalState = TestState.FAILED_CHILD_FAILED;
			}
			errorString.append("FAILED");
		} else if (this.finalState.hasWarned()) {
			errorString.append("PASSED with WARNING(s)");
		} else if (this.finalState.hasPassed()) {
			errorString.append("PASSED");
		} else {
			errorString.append("(???) UNKNOWN");
		}
		errorString.append("  (").append(this.finalState).append(')');
		propertyValuePairs.add(new String[] {
				"Test Finished", this.dateTimeFormat.format(this.endDate)
		});
		// shifted by 364 days so that the day of year "D" shows 365 for a duration of zero days
		propertyValuePairs.add(new String[] {
				"Test Duration",
				this.durationFormat.format(new Date(this.endDate.getTime() - this.startDate.getTime() + 364 * 24 * 3600 * 1000L)).replace(
						"365",
						this.durationDaysAdjustment)
		});
		propertyValuePairs.add(new String[] {
				"", ""
		});
		propertyValuePairs.add(new String[] {
				"Test Result", errorString.toString()
		});

		for (String[] propertyValuePair : propertyValuePairs) {
			maxlength = Math.max(maxlength, propertyValuePair[0].length());
		}
		String formatString = "#  %1$-" + maxlength + "s : %2$s";
		String formatStringWithoutProperty = "#  %1$" + maxlength + "s   %2$s";

		for (String[] propertyValuePair : propertyValuePairs) {
			footer.append(String.format(propertyValuePair[0].length() == 0 ? formatStringWithoutProperty : formatString, propertyValuePair[0],
					propertyValuePair[1]).trim().substring(1)).append('\n');
		}
		return footer.toString();
	}

	/**
	 * Produces a head line: the text, framed by two spaces on each side, is put into the horizontal line of {@link #VERTICAL_SEPARATOR}
	 * after its first ten characters, keeping the line breaks around it. Texts too long are cut.
	 *
	 * @param headText the string to frame
	 * @return the framed string
	 */
	private String headLine(String headText) {

		/*
		 * Find the horizontal line within the separator and keep the line breaks before it.
		 */
		String target = VERTICAL_SEPARATOR.trim();
		int targetStart = VERTICAL_SEPARATOR.indexOf(target);
		StringBuilder line = new StringBuilder(VERTICAL_SEPARATOR.substring(0, targetStart));

		/*
		 * Add head text and a midline.
		 */
		headText = "  " + headText.trim() + "  ";
		// The padded text is limited to the line length minus 20. Longer text is cut to the line
		// length minus 22 and padded again, so at least ten '=' remain on the right.
		if (headText.length() > target.length() - 20) {
			headText = headText.substring(0, target.length() - 22) + "  ";
		}
		// Ten '=' come first, then the text, then the rest of the line. For "Test End" the padded
		// text is "  Test End  " (12 characters), so the right part starts at index 22.
		line.append(target.substring(0, 10)).append(headText).append(target.substring(10 + headText.length()));
		line.append(VERTICAL_SEPARATOR.substring(targetStart + target.length()));
		return line.toString();
	}

	/**
	 * Writes an overview of test results: for test cases, test scenarios and, if any, test preparations the total and the numbers of
	 * passed, warned, failed and not executed elements. The numbers of a column are padded to the same width, cf
	 * {@link #format(long, long)}.
	 */
	private void publishResultOverview() {
		int testCasesOk = 0;
		int testCasesWarned = 0;
		int testCasesFailed = 0;
		int testCasesNotExecuted = 0;
		int testScenariosOk = 0;
		int testScenariosWarned = 0;
		int testScenariosFailed = 0;
		int testScenariosNotExecuted = 0;
		int testPreparationsOk = 0;
		int testPreparationsWarned = 0;
		int testPreparationsFailed = 0;
		int testPreparationsNotExecuted = 0;
		countTestStates();
		for (int stateIndex = 0; stateIndex < TEST_STATE_CONSTANTS.length; stateIndex++) {
			if (TEST_STATE_CONSTANTS[stateIndex].hasPassed() && !TEST_STATE_CONSTANTS[stateIndex].hasWarned()) {
				testCasesOk += (int) this.testCaseStateCounters[stateIndex];
				testScenariosOk += (int) this.testScenarioStateCounters[stateIndex];
				testPreparationsOk += (int) this.testPreparationStateCounters[stateIndex];
			} else if (TEST_STATE_CONSTANTS[stateIndex].hasWarned()) {
				testCasesWarned += (int) this.testCaseStateCounters[stateIndex];
				testScenariosWarned += (int) this.testScenarioStateCounters[stateIndex];
				testPreparationsWarned += (int) this.testPreparationStateCounters[stateIndex];
			} else if (TEST_STATE_CONSTANTS[stateIndex].hasFailed()) {
				testCasesFailed += (int) this.testCaseStateCounters[stateIndex];
				testScenariosFailed += (int) this.testScenarioStateCounters[stateIndex];
				testPreparationsFailed += (int) this.testPreparationStateCounters[stateIndex];
			} else if (TEST_STATE_CONSTANTS[stateIndex].isNotExecuted()) {
				testCasesNotExecuted += (int) this.testCaseStateCounters[stateIndex];
				testScenariosNotExecuted += (int) this.testScenarioStateCounters[stateIndex];
				testPreparationsNotExecuted += (int) this.testPreparationStateCounters[stateIndex];
			}
		}

		boolean testPreparations = testPreparationsOk + testPreparationsWarned + testPreparationsFailed + testPreparationsNotExecuted > 0;
		StringBuilder result = new StringBuilder(headLine("Test Result Overview"));
		result
				.append(testPreparations ? "  Test Cases:         " : "  Test Cases:      ")
				.append(format(this.testCaseStateCounters[TEST_STATE_CONSTANTS.length], Math.max(
						Math.max(this.testCaseStateCounters[TEST_STATE_CONSTANTS.length],
								this.testScenarioStateCounters[TEST_STATE_CONSTANTS.length]),
								this.testPreparationStateCounters[TEST_STATE_CONSTANTS.length])))
				.append(" total (")
				.append(format(testCasesOk, Math.max(Math.max(testCasesOk, testScenariosOk), testPreparationsOk)))
				.append(" OK,  ")
				.append(format(testCasesWarned, Math.max(Math.max(testCasesWarned, testScenariosWarned), testPreparationsWarned)))
				.append(" OK/Warning,  ")
				.append(format(testCasesFailed, Math.max(Math.max(testCasesFailed, testScenariosFailed), testPreparationsFailed)))
				.append(" Failed,  ")
				.append(format(testCasesNotExecuted, Math.max(Math.max(testCasesNotExecuted, testScenariosNotExecuted), testPreparationsNotExecuted)))
				.append(" Not Executed)\n").append(testPreparations ? "  Test Scenarios:     " : "  Test Scenarios:  ")
				.append(format(this.testScenarioStateCounters[TEST_STATE_CONSTANTS.length], Math.max(
						Math.max(this.testCaseStateCounters[TEST_STATE_CONSTANTS.length],
								this.testScenarioStateCounters[TEST_STATE_CONSTANTS.length]),
								this.testPreparationStateCounters[TEST_STATE_CONSTANTS.length])))
				.append(" total (")
				.append(format(testScenariosOk, Math.max(Math.max(testCasesOk, testScenariosOk), testPreparationsOk)))
				.append(" OK,  ")
				.append(format(testScenariosWarned, Math.max(Math.max(testCasesWarned, testScenariosWarned), testPreparationsWarned)))
				.append(" OK/Warning,  ")
				.append(format(testScenariosFailed, Math.max(Math.max(testCasesFailed, testScenariosFailed), testPreparationsFailed)))
				.append(" Failed,  ")
				.append(format(testScenariosNotExecuted, Math.max(Math.max(testCasesNotExecuted, testScenariosNotExecuted), testPreparationsNotExecuted)))
				.append(" Not Executed)\n");
		if (testPreparations) {
			result
					.append("  Test Preparations:  ")
					.append(format(this.testPreparationStateCounters[TEST_STATE_CONSTANTS.length], Math.max(
							Math.max(this.testCaseStateCounters[TEST_STATE_CONSTANTS.length],
									this.testScenarioStateCounters[TEST_STATE_CONSTANTS.length]),
							this.testPreparationStateCounters[TEST_STATE_CONSTANTS.length])))
					.append(" total (")
					.append(format(testPreparationsOk, Math.max(Math.max(testCasesOk, testScenariosOk), testPreparationsOk)))
					.append(" OK,  ")
					.append(
							format(testPreparationsWarned,
									Math.max(Math.max(testCasesWarned, testScenariosWarned), testPreparationsWarned)))
					.append(" OK/Warning,  ")
					.append(
							format(testPreparationsFailed, Math.max(Math.max(testCasesFailed, testScenariosFailed), testPreparationsFailed)))
					.append(" Failed,  ").append(
							format(testPreparationsNotExecuted,
									Math.max(Math.max(testCasesNotExecuted, testScenariosNotExecuted), testPreparationsNotExecuted)))
					.append(" Not Executed)\n");
		}
		printOut(result.toString());
	}

	/**
	 * Writes a summary of test results as a table: a row for each test state that occurred and a total row, a column each for test cases,
	 * test scenarios and, if any, test preparations. The numbers of a column are padded to the same width, cf
	 * {@link #format(long, long)}.
	 */
	private void publishResultSummary() {
		long[] testSummaryByTestState = new long[TEST_STATE_CONSTANTS.length + 1];
		int testPreparationInvolved = 0;
		countTestStates();
		for (int stateIndex = 0; stateIndex < TEST_STATE_CONSTANTS.length; stateIndex++) {
			testSummaryByTestState[stateIndex] =
					this.testCaseStateCounters[stateIndex] + this.testScenarioStateCounters[stateIndex]
							+ this.testPreparationStateCounters[stateIndex];
			testPreparationInvolved += (int) this.testPreparationStateCounters[stateIndex];
		}

		class MaxLength {

			int max(Enum<?>[] doSplit, long[] doCount) {
				int result = 0;
				for (int index = 0; index < doSplit.length; index++) {
					if (doCount[index] > 0) {
						result = Math.max(result, doSplit[index].name().length());
					}
				}
				return result;
			}

			long max(long[] doTotal) {
				long result = 0;
				for (long doAdd : doTotal) {
					result = Math.max(result, doAdd);
				}
				return result;
			}

		}
		MaxLength maxLength = new MaxLength();
		String columnName1 = "Test Cases";
		String columnName2 = "Test Scenarios";
		String columnName3 = "Test Preparations";
		String total = "    Total";
		// The maximum includes the total in the last slot, so the total row determines the number
		// width.
		long max1 = maxLength.max(this.testCaseStateCounters);
		long max2 = maxLength.max(this.testScenarioStateCounters);
		long max3 = maxLength.max(this.testPreparationStateCounters);
		// The first column fits the longest state name that has a nonzero count, but is never
		// narrower than the "    Total" label, which is 9 characters.
		int maxWidth0 = Math.max(maxLength.max(TEST_STATE_CONSTANTS, testSummaryByTestState), total.length());
		int maxWidth1 = Math.max(columnName1.length(), Long.toString(max1).length());
		// The numbers are centred under their column header. For "Test Cases" (10 characters) and
		// a largest count of one digit, the offset is (10 + 1 + 1) / 2 = 6, so the number ends at
		// position 6 of the 10-wide column.
		int offsetWidth1 = (columnName1.length() + Long.toString(max1).length() + 1) / 2;
		int maxWidth2 = Math.max(columnName2.length(), Long.toString(max2).length());
		int maxWidth3 = Math.max(columnName3.length(), Long.toString(max3).length());
		// Each later column's field width also takes up what is left of the preceding column. For
		// example, with maxWidth1 = 10, offsetWidth1 = 6 and "Test Scenarios" (14 characters) over
		// a one-digit count, the width is 10 - 6 + (14 + 1 + 1) / 2 = 12.
		int offsetWidth2 = maxWidth1 - offsetWidth1 + (columnName2.length() + Long.toString(max2).length() + 1) / 2;
		int offsetWidth3 = maxWidth1 - offsetWidth1 + (maxWidth2 - offsetWidth2) + (columnName3.length() + Long.toString(max3).length() + 1)
				/ 2;

		String format0 = "%1$-" + maxWidth0 + "s";
		String format1 = "%1$" + offsetWidth1 + "s";
		String format2 = "%1$" + offsetWidth2 + "s";
		String format3 = "%1$" + offsetWidth3 + "s";
		StringBuilder result = new StringBuilder(headLine("Test Result Summary"));
		result.append("  ").append(String.format(format0, "")).append("  ").append(String.format("%1$" + maxWidth1 + "s", columnName1))
				.append("  ").append(String.format("%1$" + maxWidth2 + "s", columnName2));
		if (testPreparationInvolved > 0) {
			result.append("  ").append(String.format("%1$" + maxWidth3 + "s", columnName3));
		}
		result.append('\n');
		for (int stateIndex = 0; stateIndex < TEST_STATE_CONSTANTS.length; stateIndex++) {
			if (testSummaryByTestState[stateIndex] > 0) {
				result
						.append("  ")
						.append(String.format(format0, TEST_STATE_CONSTANTS[stateIndex].name()))
						.append("  ")
						.append(String.format(format1, format(this.testCaseStateCounters[stateIndex], max1)))
						.append("  ")
						.append(String.format(format2, format(this.testScenarioStateCounters[stateIndex], max2)))
						.append(
								testPreparationInvolved > 0 ? "  "
										+ String.format(format3, format(this.testPreparationStateCounters[stateIndex], max3)) : "").append(
								'\n');
			}
		}
		// The dashed rule spans all printed columns plus the two-space gaps, taken from the
		// separator's line of '=' characters.
		result
				.append("  ")
				.append(
						(VERTICAL_SEPARATOR.trim())
								.substring(
										0,
										maxWidth0 + 2 + maxWidth1 + 2 + maxWidth2 + (testPreparationInvolved > 0 ? 2 + maxWidth3 : 0))
								.replace('=', '-')).append('\n');
		result
				.append("  ")
				.append(String.format(format0, total))
				.append("  ")
				.append(String.format(format1, format(this.testCaseStateCounters[TEST_STATE_CONSTANTS.length], max1)))
				.append("  ")
				.append(String.format(format2, format(this.testScenarioStateCounters[TEST_STATE_CONSTANTS.length], max2)))
				.append(
						testPreparationInvolved > 0 ? "  "
								+ String.format(format3, format(this.testPreparationStateCounters[TEST_STATE_CONSTANTS.length], max3))
								: "").append('\n');
		printOut(result.toString());
	}

	/**
	 * Writes detailed results for test states which were registered.
	 */
	private void publishResultDetailsByTestState() {
		int printedStates = 0;
		countTestStates();
		for (int stateIndex = 0; stateIndex < TEST_STATE_CONSTANTS.length; stateIndex++) {
			// The value latches to 1 as soon as one state is enabled for details and has elements.
			// The condition is only tested while the value is still 0.
			printedStates =
					printedStates == 0
							&& (!this.resultDetailsByState[stateIndex] || this.byStateElements.get(TEST_STATE_CONSTANTS[stateIndex]) == null || this.byStateElements
									.get(TEST_STATE_CONSTANTS[stateIndex]).size() <= 0) ? 0 : 1;
		}
		if (printedStates != 0) {
			StringBuilder result = new StringBuilder(headLine("Result Details (by Test State)"));
			for (int stateIndex = 0; stateIndex < TEST_STATE_CONSTANTS.length; stateIndex++) {
				if (this.resultDetailsByState[stateIndex]) {
					ArrayList<String> testElements = this.byStateElements.get(TEST_STATE_CONSTANTS[stateIndex]);
					if (testElements.size() > 0) {
						result.append("  ").append(TEST_STATE_CONSTANTS[stateIndex].name()).append(":\n");
						for (String testElement : testElements) {
							result.append("    ").append(testElement).append('\n');
						}
						result.append('\n');
					}
				}
			}
			// The trailing blank line after the last state is removed, because printOut adds a
			// line break anyway.
			printOut(result.deleteCharAt(result.length() - 1).toString());
		}
	}

	/**
	 * Fills the state counter fields when called for the first time. When called a second time this method does not change the contained
	 * values.
	 */
	private void countTestStates() {
		// The counters are computed only once per run. init resets byStateElements to null so that
		// the count is taken from the final tree after execution. Both the footer and the result
		// reports call this method.
		if (this.byStateElements == null) {
			this.testCaseStateCounters = new long[TEST_STATE_CONSTANTS.length + 1];
			this.testScenarioStateCounters = new long[TEST_STATE_CONSTANTS.length + 1];
			this.testPreparationStateCounters = new long[TEST_STATE_CONSTANTS.length + 1];
			this.byStateElements = new HashMap<TestState, ArrayList<String>>();
			for (TestState state : TEST_STATE_CONSTANTS) {
				this.byStateElements.put(state, new ArrayList<String>());
			}
			if (this.rootElement != null) {
				countTestStates(this.rootElement);
			}
		}
	}

	/**
	 * Counts the test states recursively. Synthetic test elements are not counted; for parameterized elements each executed parameter
	 * variant is counted.
	 *
	 * @param root the root test element to start counting at
	 */
	private void countTestStates(TestElementAnchor root) {
		if (!root.isSynthetic()) {
			// Parameter variants are read once and serve both the counters and the detail lists.
			Pair<String, TestState>[] parameterStates = root.getExecutedParameterVariants();
			if (root.isTestCase()) {
				// A parameterized element counts once per executed variant and not as a whole.
				// Slot TEST_STATE_CONSTANTS.length holds the total.
				if (parameterStates.length > 0) {
					for (Pair<String, TestState> pair : parameterStates) {
						this.testCaseStateCounters[pair.element2.ordinal()]++;
						this.testCaseStateCounters[TEST_STATE_CONSTANTS.length]++;
					}
				} else {
					this.testCaseStateCounters[root.getState().ordinal()]++;
					this.testCaseStateCounters[TEST_STATE_CONSTANTS.length]++;
				}
			} else if (root.isTestScenario()) {
				if (parameterStates.length > 0) {
					for (Pair<String, TestState> pair : parameterStates) {
						this.testScenarioStateCounters[pair.element2.ordinal()]++;
						this.testScenarioStateCounters[TEST_STATE_CONSTANTS.length]++;
					}
				} else {
					this.testScenarioStateCounters[root.getState().ordinal()]++;
					this.testScenarioStateCounters[TEST_STATE_CONSTANTS.length]++;
				}
			} else if (root.isTestPreparation()) {
				if (parameterStates.length > 0) {
					for (Pair<String, TestState> pair : parameterStates) {
						this.testPreparationStateCounters[pair.element2.ordinal()]++;
						this.testPreparationStateCounters[TEST_STATE_CONSTANTS.length]++;
					}
				} else {
					this.testPreparationStateCounters[root.getState().ordinal()]++;
					this.testPreparationStateCounters[TEST_STATE_CONSTANTS.length]++;
				}
			}
			if (parameterStates.length > 0) {
				for (Pair<String, TestState> pair : parameterStates) {
					if (this.resultDetailsByState[pair.element2.ordinal()]) {
						// A variant is listed as the plain ID followed by its variant string. An
						// element without variants is listed with its full element ID.
						this.byStateElements.get(pair.element2).add(root.getPlainElementID() + pair.element1);
					}
				}
			} else {
				if (this.resultDetailsByState[root.getState().ordinal()]) {
					this.byStateElements.get(root.getState()).add(root.getElementID());
				}
			}
		}
		for (TestElementAnchor descendant : root) {
			countTestStates(descendant);
		}
	}

	/**
	 * Generates the arrow which prefixes a logged data transmission.
	 * <p>
	 * With simple class names, sessions get "==", listeners "--" and other objects "++". Otherwise sessions and listeners get a shaft per
	 * physical interface, repeated for each relevant session or listener method on the call stack, and other objects get "--".
	 *
	 * @param source the object being logged
	 * @param arrowhead {@code true} for an arrow pointing right, {@code false} for one pointing left
	 * @return the arrow followed by a space
	 */
	private String getArrow(Object source, boolean arrowhead) {
		StringBuilder arrow = new StringBuilder();
		arrow.append(arrowhead ? '>' : '<');
		if (!this.simpleClassNames) {
			if (source instanceof Session || source instanceof Listener) {
				int interfaceID = getInterfaceID(source);
				String shaft = arrowShafts.get(interfaceID);
				if (shaft == null) {
					// Shafts are assigned in the order in which interface IDs are first seen and
					// repeat after the table's 20 entries. The first interface gets "--", the
					// second "==", and the 21st "--" again. The map is static, so all handler
					// instances share the assignment.
					arrowShafts.put(interfaceID, shaft = INTERFACE_TRANSMISSION[arrowShafts.size() % INTERFACE_TRANSMISSION.length]);
				}

				/*
				 * Add one shaft per unwrapped session or listener method on the call stack.
				 */
				for (StackTraceElement traceElement : new Throwable().getStackTrace()) {
					// Each stack frame of a class whose name ends in Session or Listener, running
					// one of the listed methods and not a wrapper, adds one shaft. Two such layers
					// give ">----> " instead of ">--> ", which shows the nesting depth.
					if (traceElement.getClassName().endsWith("Session")) {
						if (SESSION_METHODS.contains(traceElement.getMethodName()) && !traceElement.getClassName().contains(WRAPPER_PREFIX)) {
							arrow.append(shaft);
						}
					} else if (traceElement.getClassName().endsWith("Listener")) {
						if (LISTENER_METHODS.contains(traceElement.getMethodName()) && !traceElement.getClassName().contains(WRAPPER_PREFIX)) {
							arrow.append(shaft);
						}
					}
				}
				// With no matching frame only the arrowhead is present, so a single shaft is added
				// to keep the arrow at least ">--> " long.
				if (arrow.length() < 2) {
					arrow.append(shaft);
				}
			} else {
				arrow.append("--");
			}
		} else {
			if (source instanceof Session) {
				arrow.append("==");
			} else if (source instanceof Listener) {
				arrow.append("--");
			} else {
				arrow.append("++");
			}
		}
		arrow.append(arrowhead ? '>' : '<');
		return arrow.append(' ').toString();
	}

	/**
	 * Returns the physical interface ID of a session or listener, or {@code -1} for other objects.
	 *
	 * @param source the object which to compute the interface port ID
	 * @return the resulting interface port ID
	 */
	private int getInterfaceID(Object source) {
		int result = -1;
		if (source instanceof Session || source instanceof Listener) {
			result = source instanceof Session ? ((Session<?, ?, ?>) source).getPhysicalInterfaceID() : ((Listener) source)
					.getPhysicalInterfaceID();
		}
		return result;
	}

	/**
	 * Decides whether to log a connect/reset response based on {@link #connectResetResponseFrequency} and the last response of the same
	 * class logged for the same interface.
	 *
	 * @param session the session to handle
	 * @param dataUnit the returned object to handle
	 * @return {@code true} if the response should be logged
	 */
	private boolean queryLogConnectResetResponse(Session<?, ?, ?> session, DataUnit dataUnit) {
		int sessionId = getInterfaceID(session);
		HashMap<Class<? extends DataUnit>, String> latestResponses = this.connectResetResponseStorage.get(sessionId);
		String responseRepresentation = dataUnit.toLogString();
		String latestResponse;
		if (latestResponses == null) {
			latestResponses = new HashMap<Class<? extends DataUnit>, String>();
			this.connectResetResponseStorage.put(sessionId, latestResponses);
		}
		// The latest response is stored for every mode, even NEVER, keyed by interface ID and then
		// by response class.
		latestResponse = latestResponses.put(dataUnit.getClass(), responseRepresentation);
		switch (this.connectResetResponseFrequency) {
		case ALWAYS:
			return true;
		case IF_DIFFERENT:
			// The first response of a class has no predecessor and compares unequal to null, so it
			// is always logged.
			return !responseRepresentation.equals(latestResponse);
		case NEVER:
			return false;
		case ONCE:
			return latestResponse == null;
		default:
			throw new IllegalStateException("unknown frequency: " + this.connectResetResponseFrequency.name());
		}
	}

	/**
	 * Remember the indentation currently valid. This method makes sure to not keep references on dead threads. In the main thread, the
	 * null key is used; for any other thread {@link Thread#currentThread}.
	 *
	 * @param currentIndentation the indentation to set for the current thread
	 */
	private void setCurrentIndentation(String currentIndentation) {
		for (Iterator<Thread> iterator = this.currentIndentations.keySet().iterator(); iterator.hasNext();) {
			Thread thread;
			// Entries of threads that have ended are removed on every update, so the map does not
			// keep dead threads reachable. The null key of the main thread is never removed.
			if ((thread = iterator.next()) != null && !thread.isAlive()) {
				iterator.remove();
			}
		}
		// A null key stands for the main thread; the map is a HashMap and accepts it.
		this.currentIndentations.put(inMainThread() ? null : Thread.currentThread(), currentIndentation);
	}

	/**
	 * Returns the indentation set for the current thread, or the basic one if none is set.
	 *
	 * @return the current indentation
	 */
	private String getCurrentIndentation() {
		String currentIndentation;
		return (currentIndentation = this.currentIndentations.get(inMainThread() ? null : Thread.currentThread())) != null ? currentIndentation
				: this.indentationPerCall;
	}

	/**
	 * Converts a number to a String padded with leading spaces to the length of another number. For instance, the pair {@code (9, 10)}
	 * results in the String " 9".
	 *
	 * @param valueToDisplay the number to convert
	 * @param normalValue the number whose length to pad to
	 * @return the resulting string
	 */
	private static String format(long valueToDisplay, long normalValue) {
		String s1 = Long.toString(valueToDisplay);
		String s2 = Long.toString(normalValue);
		StringBuilder result = new StringBuilder(s2.length());
		// A value with at least as many digits as the reference gets no padding: format(123, 9)
		// gives "123".
		for (int index = s1.length(); index < s2.length(); index++) {
			result.append(' ');
		}
		return result.append(s1).toString();
	}

	/**
	 * This class holds the information of a test set for the log header: its name and version, the implementation versions of its class
	 * path elements and the numbers of its test elements.
	 */
	static final class TestSetInfo {

		/** The test set name and version. */
		String nameAndVersion;

		/** Version for each class path element. */
		String[] classPathElementVersions;

		/** The number of test scenario in this set. */
		int numberOfTestScenarios;

		/** The number of test preparations in this set. */
		int numberOfTestPreparations;

		/** The number of test cases in this set. */
		int numberOfTestCases;

		/**
		 * Creates a new record from the main section of a test set.
		 * <p>
		 * Each class path element is opened as archive and the <em>Implementation-Version</em> of its manifest is recorded, or
		 * "N/A" if there is none. Elements that can not be read as archive are skipped.
		 *
		 * @param sectionOfTestSet the section of the test set to collect info about
		 */
		@SuppressFBWarnings(value = {
			"DE_MIGHT_IGNORE"
		}, justification = "do not bother users with exceptions when closing archive")
		TestSetInfo(ConfigSection sectionOfTestSet) {

			/*
			 * The test set name and version.
			 */
			StringBuilder test = new StringBuilder();
			test.append('[').append(sectionOfTestSet.getName()).append(']');
			ArrayList<String> classpathVersions = new ArrayList<String>();
			JarFile jarFile = null;
			String version = null;
			// The name appears in brackets, followed by ": " and the version when ".version" is
			// set.
			if ((version = sectionOfTestSet.getValue(".version", (String) null)) != null) {
				test.append(TAG_SEPARATOR).append(version);
			}
			this.nameAndVersion = test.toString();

			/*
			 * Version for each class path element, read from the main attributes of the archive's manifest.
			 */
			String[] elements = sectionOfTestSet.getValue(".classpath", "").split(";");
			// ".classpath" is split at ';'. Each entry that opens as an archive contributes one
			// line, with the manifest's Implementation-Version or "N/A". Entries that do not open
			// are skipped without notice.
			for (String element : elements) {
				try {
					Manifest manifest = (jarFile = new JarFile(element)).getManifest();
					StringBuilder title = new StringBuilder(element).append(TAG_SEPARATOR);
					String implementationVersion = null;
					if (manifest != null) {
						implementationVersion = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
					}
					if (implementationVersion != null) {
						title.append(implementationVersion);
					} else {
						title.append(Attributes.Name.IMPLEMENTATION_VERSION).append(" N/A");
					}
					classpathVersions.add(title.toString());
				} catch (Exception e) {
					// not a readable archive - ignore
				} finally {
					// The archive is closed in every case and the variable reset, so a failed open
					// in the next round cannot close this archive again.
					if (jarFile != null) {
						try {
							jarFile.close();
						} catch (IOException e) {
						}
						jarFile = null;
					}
				}
			}
			this.classPathElementVersions = classpathVersions.toArray(new String[classpathVersions.size()]);

			/*
			 * Any test elements.
			 */
			this.numberOfTestPreparations = 0;
			this.numberOfTestScenarios = 0;
			this.numberOfTestCases = 0;
		}
	}

	/**
	 * The scope in which buffered messages below the current severity threshold are dropped.
	 */
	enum Scope {

		/** Buffered messages are dropped when the test element ends. */
		TEST_ELEMENT,

		/** Buffered messages of a test step are dropped when the test step ends. */
		TEST_STEP;
	}

	/**
	 * The severity levels which decide whether a message is logged. A message is printed when its severity is at least the current
	 * threshold, which is lowered according to the state of the current test element.
	 */
	enum Severity {

		/** Never logged. */
		NEVER,

		/** Logged when the test element failed. */
		FAILED,

		/** Logged when the test element failed or warned. */
		WARNED,

		/** Logged when the test element was executed. */
		EXECUTED,

		/** Logged when the test element was executed or not accepted. */
		EXECUTED_NOT_ACCEPTED,

		/** Always logged. */
		ALWAYS;

		/**
		 * Returns the maximum value from arguments, or {@link #NEVER} if there are none.
		 *
		 * @param values the values for which to return the maximum
		 * @return the maximum value
		 */
		static Severity max(Severity... values) {
			// With no arguments the result is NEVER, the lowest level, so a message logged with it
			// is never printed.
			Severity result = NEVER;
			for (Severity val : values) {
				result = val.ordinal() > result.ordinal() ? val : result;
			}
			return result;
		}

		/**
		 * Returns the minimum value from arguments, or {@link #ALWAYS} if there are none.
		 *
		 * @param values the values for which to return the minimum
		 * @return the minimum value
		 */
		static Severity min(Severity... values) {
			Severity result = ALWAYS;
			for (Severity val : values) {
				result = val.ordinal() < result.ordinal() ? val : result;
			}
			return result;
		}
	}

	/**
	 * The basic log levels for messages not related to a test element. Each level maps to the {@link LogEvent} of the same name.
	 */
	enum LogLevel {

		/** Debug messages. */
		DEBUG,

		/** Configuration messages. */
		CONFIG,

		/** Informational messages. */
		INFO,

		/** Warnings. */
		WARNING,

		/** Errors. */
		ERROR;

		/**
		 * Returns the {@link LogEvent} constant sharing the name of this {@link LogLevel} object.
		 *
		 * @return the associated log event
		 */
		LogEvent logEvent() {
			// Each LogLevel constant needs a LogEvent constant of the same name, or valueOf
			// throws.
			return LogEvent.valueOf(this.name());
		}
	}

	/**
	 * Specifies how often a connect/reset response is logged.
	 */
	enum Frequency {

		/** Logs no response. */
		NEVER,

		/** Logs only the first response per interface and response class. */
		ONCE,

		/** Logs a response if different from the previous one. */
		IF_DIFFERENT,

		/** Logs every response. The default. */
		ALWAYS;
	}

	/**
	 * Helper class to hold a log message until it is printed or dropped.
	 */
	static final class BufferedMessage {

		/** The severity of the associated message. */
		final Severity severity;

		/** The test step currently executed. */
		final Method step;

		/** The message to write once the severity level comes in range. */
		final String message;

		/**
		 * Creates a buffered message. None of the arguments may be {@code null}.
		 *
		 * @param severity the severity of this message
		 * @param step the most recent test step
		 * @param message the message to buffer
		 */
		BufferedMessage(Severity severity, Method step, String message) {
			// A step outside any test is NONE_OR_OTHER rather than null. finishedMethod relies on
			// that value to keep such messages.
			Objects.requireNonNull(severity);
			Objects.requireNonNull(step);
			Objects.requireNonNull(message);
			this.severity = severity;
			this.step = step;
			this.message = message;
		}
	}
}
