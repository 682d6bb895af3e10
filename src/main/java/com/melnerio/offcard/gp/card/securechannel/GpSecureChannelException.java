package com.melnerio.offcard.gp.card.securechannel;

import com.melnerio.offcard.terminal.TerminalException;

/**
 * Exception that is thrown if an error occurred communicating with a card via a
 * secure channel.
 * 
 */
public class GpSecureChannelException extends TerminalException {

	/**
	 * Keep this fixed so serialized instances stay readable across builds.
	 */
	private static final long serialVersionUID = 8552281198270273300L;

	/**
	 * Instantiates a new secure channel exception with no message.
	 */
	public GpSecureChannelException() {
		super();
	}

	/**
	 * Instantiates a new secure channel exception with the provided message.
	 * 
	 * @param message
	 *            The exception message.
	 */
	public GpSecureChannelException(String message) {
		super(message);
	}

	/**
	 * Instantiates a new secure channel exception with the provided message and a
	 * reference to a root cause.
	 * 
	 * @param message
	 *            The exception message.
	 * @param cause
	 *            The root cause of the exception.
	 */
	public GpSecureChannelException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Instantiates a new secure channel exception with the provided cause.
	 * 
	 * @param cause
	 *            The root cause of the exception.
	 */
	public GpSecureChannelException(Exception cause) {
		// A null cause gives an empty message instead of the text "null".
		super(cause == null ? "" : cause.toString(), cause);
	}
}
