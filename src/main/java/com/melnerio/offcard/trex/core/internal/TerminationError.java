package com.melnerio.offcard.trex.core.internal;

import com.melnerio.offcard.trex.core.logging.NotLogged;

/**
 * This error class is instantiated by TRex in order to terminate the application
 * thread.
 */
@NotLogged
public final class TerminationError extends RuntimeError {
	static final long serialVersionUID = -4550060951505690757L;

	/**
	 * The constructors mirror RuntimeError's four forms, passing a message and/or cause through
	 * unchanged.
	 */
	public TerminationError() {
		super();
	}

	public TerminationError(final String message) {
		super(message);
	}

	public TerminationError(final Throwable cause) {
		super(cause);
	}

	public TerminationError(final String message, final Throwable cause) {
		super(message, cause);
	}
}
