package com.melnerio.offcard.trex.core.data;

/**
 * This enumeration is used by an {@link Occurrence} annotation to define how often an annotated datum occurs.
 */
public enum OccurrenceType {
	/**
	 * A field annotated with Occurrence carries exactly one of these two values.
	 */
	ONCE, /* < a Parameterized datum occurs only once within a command */
	MANY /* < a Parameterized datum occurs many times within a command */
}
