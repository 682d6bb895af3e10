package com.melnerio.offcard.trex.core.logging;

import java.util.logging.Level;

/**
 * The log event classifies a log record. Each event maps to a {@link Level}.
 */
public enum LogEvent {

	/**
	 * Unknown log - this type of log indicates that we are processing an external log record, i.e. not one of ours.
	 */
	UNKNOWN(null),


	/**
	 * Debug log
	 */
	DEBUG(Level.FINE),

	/**
	 * Config log - for configuration messages
	 */
	CONFIG(Level.CONFIG),

	/**
	 * Info log - for information messages
	 */
	INFO(Level.INFO),

	/**
	 * Warning log - for warning messages
	 */
	WARNING(Level.WARNING),

	/**
	 * Error log - for error messages
	 */
	ERROR(Level.SEVERE),


	/**
	 * Invoke log - this type of log is used by annotation logging to log the context when a test element is invoked
	 */
	INVOKE(Level.INFO),

	/**
	 * Return log - this type of log is used by annotation logging to log the value returned by a test element.
	 */
	RETURN(Level.INFO),

	/**
	 * Throw log - indicates that execution was aborted by an exception.
	 */
	THROW(Level.INFO),

	/**
	 * Timing log
	 */
	TIMING(Level.INFO),


	/**
	 * State change log
	 */
	STATE_CHANGE(Level.INFO),


	/**
	 * Timeout log
	 */
	TIMEOUT(Level.SEVERE),

	/**
	 * Sequence number log
	 */
	SEQUENCE_NUMBER(Level.INFO),

	;



	/**
	 * Null only for UNKNOWN. INVOKE, RETURN, THROW, TIMING, STATE_CHANGE and SEQUENCE_NUMBER all
	 * share INFO, so the level alone cannot tell these events apart.
	 */
	private Level level;

	private LogEvent(Level level) {
		this.level = level;
	}

	/**
	 * Returns null for UNKNOWN.
	 */
	public final Level getLevel() {
		return level;
	}

}
