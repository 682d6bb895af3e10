package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Base class for sender decorator to handle cascading calls.<br>
 * Sender decorator adds an own functionality to send commands or bytes to the
 * card by implementing the decoratedSend methods. While the decorator is
 * disabled, sends are forwarded directly to the wrapped sender.
 * 
 */
public abstract class SenderDecorator implements ISender {

	/**
	 * Specifies if the decorator is active.
	 */
	private volatile boolean _isEnabled = true;

	/**
	 * Sender instance to wrap.
	 */
	protected final ISender _sender;

	/**
	 * Constructor.
	 * 
	 * @param sender
	 *            otherSender instance to wrap
	 */
	protected SenderDecorator(ISender sender) {
		super();
		// Rejected here so subclasses can use _sender without null checks.
		if (sender == null)
			throw new NullPointerException("sender must not be null");
		_sender = sender;
	}

	/**
	 * Sends a Bytes command.
	 * 
	 * @param command
	 *            the Bytes object with the command APDU.
	 * @return the Bytes object with the response APDU
	 * @throws TerminalException
	 */
	protected abstract Bytes decoratedSend(Bytes command)
			throws TerminalException;

	/**
	 * Sends an CommandApdu command.
	 * 
	 * @param command
	 *            the CommandApdu object with the command APDU.
	 * @return the ResponseApdu object with the response APDU
	 * @throws TerminalException
	 */
	protected abstract ResponseApdu decoratedSend(CommandApdu command)
			throws TerminalException;

	/**
	 * Disables the decorator for receiving APDU.
	 */
	public void disable() {
		// Takes effect from the next send. A send already running stays decorated.
		_isEnabled = false;
	}

	/**
	 * Enables the decorator for receiving APDU.
	 */
	public void enable() {
		_isEnabled = true;
	}

	/**
	 * Verifies if the decorator is enabled for receiving APDU.
	 * 
	 * @return true if the decorator is enabled, false otherwise
	 */
	public boolean isEnabled() {
		return _isEnabled;
	}

	/**
	 * @see com.melnerio.offcard.terminal.ISender#send(com.melnerio.offcard.util.Bytes)
	 */
	public Bytes send(Bytes command) throws TerminalException {
		// Checked once per call. Disabled sends skip all subclass behaviour, such as cache moves
		// or class byte rewriting.
		if (_isEnabled) {
			return decoratedSend(command);
		} else {
			return _sender.send(command);
		}
	}

	/**
	 * @see com.melnerio.offcard.terminal.ISender#send(com.melnerio.offcard.util.CommandApdu)
	 */
	public ResponseApdu send(CommandApdu command) throws TerminalException {
		// Same rule as the Bytes form.
		if (_isEnabled) {
			return decoratedSend(command);
		} else {
			return _sender.send(command);
		}
	}

}
