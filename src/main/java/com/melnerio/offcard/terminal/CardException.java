package com.melnerio.offcard.terminal;

/**
 * Used when Card responds with unexpected Status Word
 *
 */
public class CardException extends TerminalException {

	/** Serial version uid */
	private static final long serialVersionUID = 1589760387519952129L;

	/** Status word, -1 if none is set */
	private int _status = -1;

	/**
	 * Creates an CardException with the given status word as status code.
	 *
	 * @param status The status word.
	 */
	public CardException(int status) {
		// _status stays -1 for constructors that take no status word.
		super();
		_status = status;
	}

	/**
	 * Creates an CardException with an empty message and the empty status word.
	 */
	public CardException() {
		super();
	}

	/**
	 * Creates an CardException with the given message and the empty status word.
	 *
	 * @param message The exception message.
	 */
	public CardException(String message) {
		super(message);
	}

	/**
	 * Creates an CardException with the given message and status word.
	 *
	 * @param message The exception message.
	 * @param status The status word.
	 */
	public CardException(String message, int status) {
		super(message);
		_status = status;
	}

	/**
	 * Creates an CardException with the given message and exception.
	 *
	 * @param message The exception message.
	 * @param cause The cause exception.
	 */
	public CardException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Creates an CardExceptions with the given exceptions. If the
	 * given exception is null, an empty message is used.
	 *
	 * @param cause The cause exception.
	 */
	public CardException(Exception cause) {
		// A null cause gives an empty message instead of calling toString on null.
		super(cause == null ? "" : cause.toString(), cause);
	}

	/**
	 * Returns the status word.
	 *
	 * @return The status word.
	 */
	public int getStatusWord() {
		// Returns -1 when the exception was created without a status word.
		return _status;
	}

}
