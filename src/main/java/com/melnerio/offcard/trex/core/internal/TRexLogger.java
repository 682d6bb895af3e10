package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.TestElementAnchor;
import com.melnerio.offcard.trex.core.TestState;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.logging.LogEvent;
import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.TRexLogRecord;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Single logger named "trex", registered with the LogManager. It caches its level as an int so
 * each log method can be rejected cheaply before a record is built.
 */
public final class TRexLogger extends Logger {
	private static final int OFF_LEVEL = Level.OFF.intValue();
	/**
	 * TRexLogRecord's constructors and setters are reached reflectively, because they are not
	 * accessible from this package.
	 */
	private static final Constructor<TRexLogRecord> TREX_LOG_RECORD_1_ARG = Reflector.getAccessibleConstructor(TRexLogRecord.class, LogRecord.class);
	private static final Constructor<TRexLogRecord> TREX_LOG_RECORD_3_ARGS = Reflector.getAccessibleConstructor(TRexLogRecord.class, LogEvent.class, Object.class, String.class);
	private static final Method TREX_LOG_RECORD_SET_SOURCE_CLASS = Reflector.getAccessibleMethod(TRexLogRecord.class, "setSourceClass", Class.class);
	private static final Method TREX_LOG_RECORD_SET_LOG_FORMAT = Reflector.getAccessibleMethod(TRexLogRecord.class, "setLogFormat", LogFormat[].class);
	public static final TRexLogger LOGGER = new TRexLogger();
	/**
	 * 32 symbols, one for each 5-bit value. Neither '0' nor 'O' is among them.
	 */
	private static final char[] PREFIX_CHARS = new char[] {
		'1', '2', '3', '4', '5', '6', '7', '8',
		'9', 'A', 'B', 'C', 'D', 'E', 'F', 'G',
		'H', 'I', 'J', 'K', 'L', 'M', 'N', 'P',
		'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X' };
	/**
	 * Keyed by getSequenceNumberKey(current, child). This map is only used inside setTestElement,
	 * which is synchronized on the single instance.
	 */
	private static final Map<Bytes, SequenceNumberGenerator> sequenceNumberGenerators = new HashMap<>();
	private SequenceNumberGenerator currentSequenceNumberGenerator;
	private int loggerLevel;

	static final class SequenceNumberGenerator {
		/**
		 * Letter groups are shared by all generators. Id 0 has no letters, and other ids get
		 * letters in the order they are first seen.
		 */
		private static final HashMap<Integer, String> idLetters = new HashMap<>();

		static {
			idLetters.put(0, "");
		}

		TestElementAnchor current;
		TestElementAnchor child;
		private String prefix;
		private final HashMap<String, Long> nextSequenceNumbers = new HashMap<>();

		SequenceNumberGenerator(final Bytes key, final TestElementAnchor current, final TestElementAnchor child) {
			this.current = current;
			this.child = child;
			this.prefix = TRexLogger.getSequenceNumberPrefix(key);
		}

		/**
		 * Each letter group counts from 1 on its own. Example: "ABCDEFG#A1", then "ABCDEFG#A2"; id
		 * 0 gives "ABCDEFG#1".
		 */
		synchronized String nextSequenceNumber(final int id) {
			final String letters = map2letter(id);
			final long number = this.nextSequenceNumbers.containsKey(letters) ? this.nextSequenceNumbers.get(letters) : 1L;
			final String sequenceNumber = this.prefix + '#' + letters + number;
			this.nextSequenceNumbers.put(letters, number+1L);
			return sequenceNumber;
		}

		static synchronized String map2letter(final int id) {
			String letter;
			if (idLetters.containsKey(id)) {
				letter = idLetters.get(id);
			}
			else {
				// Bijective base 26 of the map size: 1 gives "A", 26 gives "Z", 27 gives "AA", 28
				// gives "AB".
				long number = idLetters.size() & 0xFFFFFFFFL;
				final StringBuilder builder = new StringBuilder();
				while (number > 0L) {
					if (number <= 26) {
						builder.insert(0, (char)(0x40L+number));
						number = 0L;
					}
					else {
						builder.insert(0, (char)(0x41L+(number-1)%26));
						number = (number-1)/26L;
					}
				}
				idLetters.put(id, letter = builder.toString());
			}
			return letter;
		}
	}

	private TRexLogger() {
		super("trex", null);
		// Registering lets LogManager configuration set the level. An unset level is treated as
		// ALL.
		LogManager.getLogManager().addLogger(this);
		final Level level = getLevel();
		this.loggerLevel = (level != null ? level : Level.ALL).intValue();
	}

	/**
	 * An existing generator for the pair is reused, so numbering continues. The prune loop drops
	 * generators whose element stopped executing, or whose child has finished. The current
	 * generator is put back only after the loop, so it survives pruning and the iterator is not
	 * disturbed by the insertion.
	 */
	public synchronized void setTestElement(final TestElementAnchor current, final TestElementAnchor child) {
		final Bytes key = getSequenceNumberKey(current, child);
		final Iterator<SequenceNumberGenerator> generators = sequenceNumberGenerators.values().iterator();
		currentSequenceNumberGenerator = sequenceNumberGenerators.get(key);
		if (currentSequenceNumberGenerator == null) {
			currentSequenceNumberGenerator = new SequenceNumberGenerator(key, current, child);
		}
		while (generators.hasNext()) {
			final SequenceNumberGenerator generator = generators.next();
			if (!generator.current.isExecuting() || generator.child != null && !generator.child.isExecuting() && generator.child.getState() != TestState.NOT_EXECUTED) {
				generators.remove();
			}
		}
		sequenceNumberGenerators.put(key, currentSequenceNumberGenerator);
	}

	@Override
	public void log(final LogRecord record) {
		// Plain records are wrapped so that handlers always receive a TRexLogRecord.
		// Thread.interrupted() clears the flag, so a pending interrupt is turned into
		// InterruptedError exactly once, after the record has been logged.
		super.log(record instanceof TRexLogRecord ? record : Reflector.invoke(TREX_LOG_RECORD_1_ARG, record));
		if (Thread.interrupted()) {
			throw new InterruptedError();
		}
	}

	@Override
	public void setLevel(final Level level) {
		super.setLevel(level);
		final Level loggerLevel = getLevel();
		// A null (inherited) level leaves the cached value unchanged.
		if (loggerLevel != null) {
			this.loggerLevel = loggerLevel.intValue();
		}
	}

	/**
	 * Log a trace event with object value.
	 * @param logEvent The detailed logging event.
	 * @param source The class from which the log event is requested.
	 * @param sourceMethodName The name of the method within the
	 * source class.
	 * @param object The log message containing the object value.
	 */
	public void logp(final LogEvent logEvent, final Class<?> source, final String sourceMethodName, final String object) {
		logp(logEvent, source, sourceMethodName, object, null);
	}

	/**
	 * Log a trace event with a throwable instance.
	 * @param logEvent The detailed logging event.
	 * @param source The class from which the log event is requested.
	 * @param sourceMethodName The name of the method within the
	 * source class.
	 * @param object The log message containing the object value.
	 * @param throwable The caught throwable instance.
	 */
	public void logp(final LogEvent logEvent, final Class<?> source, final String sourceMethodName, final String object, final Throwable throwable) {
		// With the level at OFF, only events at OFF would pass the first test, so the second test
		// suppresses everything.
		if (logEvent.getLevel().intValue() >= this.loggerLevel && this.loggerLevel != OFF_LEVEL) {
			final TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, logEvent, null, object);
			Reflector.invoke(TREX_LOG_RECORD_SET_SOURCE_CLASS, record, ClassUtil.getUnwrappedClass(source));
			record.setSourceMethodName(sourceMethodName);
			record.setThrown(throwable);
			record.setLoggerName(getName());
			log(record);
		}
	}

	/**
	 * Log a method entry.
	 * @param source The object from which the log event is requested.
	 * @param method The name of the entered method.
	 * @param object The log message containing the object value.
	 * @param format Formatting details for the call parameters.
	 * @param parameters Call parameters of the method.
	 */
	public void entering(final Object source, final String method, final String object, final LogFormat[] format, final Object... parameters) {
		if (LogEvent.INVOKE.getLevel().intValue() >= this.loggerLevel && this.loggerLevel != OFF_LEVEL) {
			final TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.INVOKE, source, object);
			record.setSourceMethodName(method);
			record.setParameters(parameters);
			// The cast passes the array as the single argument instead of spreading it as varargs.
			Reflector.invoke(TREX_LOG_RECORD_SET_LOG_FORMAT, record, (Object)format);
			record.setLoggerName(getName());
			log(record);
		}
	}

	/**
	 * Log a method returned event.
	 * @param source The object from which the log event is requested.
	 * @param method The name of the returning method.
	 * @param object The log message containing the object value.
	 * @param format Formatting details for the returned values.
	 * @param parameters Returned values of the method.
	 */
	public void exiting(final Object source, final String method, final String object, final LogFormat[] format, final Object... parameters) {
		if (LogEvent.RETURN.getLevel().intValue() >= this.loggerLevel && this.loggerLevel != OFF_LEVEL) {
			final TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.RETURN, source, object);
			record.setSourceMethodName(method);
			// Two or more return values are nested into one parameter. Zero or one value is passed
			// unchanged.
			record.setParameters(parameters != null && parameters.length > 1 ? new Object[]{parameters} : parameters);
			Reflector.invoke(TREX_LOG_RECORD_SET_LOG_FORMAT, record, (Object)format);
			record.setLoggerName(getName());
			log(record);
		}
	}

	/**
	 * Log an exception.
	 * @param source The object from which the log event is requested.
	 * @param method The name of the throwing method.
	 * @param throwable The caught throwable instance.
	 */
	public void throwing(final Object source, final String method, final Throwable throwable) {
		if (LogEvent.THROW.getLevel().intValue() >= this.loggerLevel && this.loggerLevel != OFF_LEVEL) {
			final TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.THROW, source, null);
			record.setSourceMethodName(method);
			record.setThrown(throwable);
			record.setLoggerName(getName());
			log(record);
		}
	}

	/**
	 * Log an elapsed time.
	 * @param source The class from which the log event is requested.
	 * @param sourceMethodName The name of the method within the
	 * source class.
	 * @param object The log message containing the object value.
	 * @param timing The elapsed time.
	 */
	public void elapsedTime(final Class<?> source, final String sourceMethodName, final String object, final Timing timing) {
		if (LogEvent.TIMING.getLevel().intValue() >= this.loggerLevel && this.loggerLevel != OFF_LEVEL) {
			final TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.TIMING, null, object);
			Reflector.invoke(TREX_LOG_RECORD_SET_SOURCE_CLASS, record, ClassUtil.getUnwrappedClass(source));
			record.setSourceMethodName(sourceMethodName);
			record.setParameters(new Object[]{timing});
			record.setLoggerName(getName());
			log(record);
		}
	}

	/**
	 * Log a state change of a test element.
	 * @param testElement The anchor to a test element from
	 * which the log event is requested.
	 * @param message The log message.
	 * @param oldState The state which determines the log level.
	 * @param newState The second state of the test element.
	 */
	public void stateChange(final TestElementAnchor testElement, final String message, final TestState oldState, final TestState newState) {
		final Level level;
		// The old state alone chooses the level. A new TestState constant must be added here, or
		// it throws IllegalStateException.
		switch (oldState) {
			case FAILED_NOT_FOUND:
			case FAILED_CREATE:
			case FAILED_ACCEPTOR:
			case FAILED_CONFIGURE:
			case FAILED_INIT:
			case FAILED_PREPROCESSING:
			case FAILED_POSTPROCESSING:
			case FAILED_PREPROCESSING_PER_CHILD:
			case FAILED_POSTPROCESSING_PER_CHILD:
			case FAILED_TEST_FOCUS:
			case FAILED_VERIFICATION:
			case FAILED_TIMEOUT:
			case FAILED_CHILD_FAILED:
			case FAILED_INTERNAL:
			case FAILED_PARAMETERIZATION:
			case FAILED_PARAMETER_FILTER:
				level = Level.SEVERE;
				break;
			case PASSED_WARNING:
			case PASSED_CHILD_WARNING:
				level = Level.WARNING;
				break;
			case NOT_EXECUTED:
			case NOT_EXECUTED_SKIPPED:
			case EXECUTING:
			case NOT_EXECUTED_NOT_ACCEPTED:
			case PASSED_OK:
			case NOT_EXECUTED_NOT_ALLOWED:
			case NOT_EXECUTED_NO_PARAMETER_VALUES:
				level = Level.INFO;
				break;
			default:
				throw new IllegalStateException("unknown test state: " + oldState.name());
		}
		if (level.intValue() >= this.loggerLevel && this.loggerLevel != OFF_LEVEL) {
			final TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.STATE_CHANGE, testElement, message);
			record.setLevel(level);
			record.setParameters(new TestState[]{oldState, newState});
			record.setLoggerName(getName());
			log(record);
		}
	}


	/**
	 * Log a timeout condition.
	 * @param source The anchor to a test element from
	 * which the log event is requested.
	 * @param sourceMethodName The name of the method within the
	 * source class.
	 * @param message The log message.
	 * @param timeoutContext A token depending on certain timeout.
	 */
	public void timeout(final Object source, final String sourceMethodName, final String message, final Object timeoutContext) {
		if (LogEvent.TIMEOUT.getLevel().intValue() >= this.loggerLevel && this.loggerLevel != OFF_LEVEL) {
			final TRexLogRecord record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.TIMEOUT, source, message);
			record.setSourceMethodName(sourceMethodName);
			record.setParameters(new Object[]{timeoutContext});
			record.setLoggerName(getName());
			log(record);
		}
	}

	/**
	 * Log a sequence number event.
	 * @param source The class from which the log event is requested.
	 * @param sourceMethodName The name of the method within the
	 * source class.
	 * @param id The identifier mapped to the letters of the sequence number.
	 * @param message The log message.
	 */
	public void sequenceNumber(final Class<?> source, final String sourceMethodName, final int id, final String message) {
		final TRexLogRecord record;
		// Numbers are drawn under the lock so they stay unique and ordered. setTestElement must
		// have been called first, because the current generator is used without a null check.
		synchronized(this) {
			if (LogEvent.SEQUENCE_NUMBER.getLevel().intValue() >= this.loggerLevel && this.loggerLevel != OFF_LEVEL) {
				final String baseSequenceNumber = this.currentSequenceNumberGenerator.nextSequenceNumber(id);
				String sequenceNumber = baseSequenceNumber;
				if (message != null) {
					sequenceNumber += " (" + message + ")";
				}
				record = Reflector.invoke(TREX_LOG_RECORD_3_ARGS, LogEvent.SEQUENCE_NUMBER, null, sequenceNumber);
				Reflector.invoke(TREX_LOG_RECORD_SET_SOURCE_CLASS, record, ClassUtil.getUnwrappedClass(source));
				record.setSourceMethodName(sourceMethodName);
				// The bare number and the possibly null message are kept separately from the
				// combined text.
				record.setParameters(new Object[]{baseSequenceNumber, message});
				record.setLoggerName(getName());
			}
			else {
				return;
			}
		}
		// logged outside the synchronized block
		this.log(record);
	}

	@SuppressFBWarnings(value = "DM_DEFAULT_ENCODING", justification = "platform default character encoding is OK")
	public static Bytes getSequenceNumberKey(final TestElementAnchor current, final TestElementAnchor child) {
		Bytes key;
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			// A null child hashes as "name|". The 16-byte MD5 result feeds
			// getSequenceNumberPrefix.
			final String data = current.getElementName() + '|' + (child != null ? child.getElementName() : "");
			byte[] hash;
			try {
				hash = digest.digest(data.getBytes("UTF-8"));
			}
			catch (final UnsupportedEncodingException ex) {
				hash = digest.digest(data.getBytes()); // platform default character encoding is OK
			}
			key = new Bytes(hash);
		}
		catch (final NoSuchAlgorithmException ex) {
			key = new Bytes().appendLong(0L).appendLong(0L); // cannot occur, because MD5 exists in all Java VMs
		}
		return key;
	}

	public static String getSequenceNumberPrefix(final Bytes key) {
		// Seven 5-bit groups consume the low 35 bits of the combined value, lowest group first.
		long number = key.getIntUnsigned(0) << 3 ^ key.getIntUnsigned(4) << 2 ^ key.getIntUnsigned(8) << 1 ^ key.getIntUnsigned(12);
		final StringBuilder builder = new StringBuilder();
		for (int index = 0; index < 7; index++, number >>= 5) {
			builder.append(PREFIX_CHARS[(int)(number&0x1FL)]);
		}
		return builder.toString();
	}
}
