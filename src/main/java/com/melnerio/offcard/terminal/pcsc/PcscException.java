/*
 * Defines the PC/SC error type, which carries the native result code, and classifies that code for
 * the channels. isSlotChannelClosed selects the codes that end use of the reader,
 * isCardChannelClosed adds the card-level codes on top of those, and noSmartCard selects an absent
 * or removed card. Constructors without a code leave it at 0, which none of the predicates match.
 */
package com.melnerio.offcard.terminal.pcsc;

import com.melnerio.offcard.terminal.TerminalException;

/**
 * Error of the PC/SC library; the error code is the PC/SC result code (SCARD_E_..., SCARD_W_...),
 * 0 for errors raised on the Java side.
 */
public class PcscException extends TerminalException {

	private static final long serialVersionUID = 2113722186505512406L;

	/** PC/SC result codes the channels react to. */
	public abstract static class ErrorCode {
		/**
		 * These hex literals exceed Integer.MAX_VALUE, so as Java ints they are negative;
		 * comparisons still hold because errorCode() returns the same int.
		 */
		public static final int InvalidHandle = 0x80100003;
		public static final int UnknownReader = 0x80100009;
		public static final int NoSmartcard = 0x8010000C;
		public static final int ReaderUnavailable = 0x80100017;
		public static final int NoService = 0x8010001D;
		public static final int ServiceStopped = 0x8010001E;
		public static final int NoReadersAvailable = 0x8010002E;
		public static final int UnresponsiveCard = 0x80100066;
		public static final int UnpoweredCard = 0x80100067;
		public static final int ResetCard = 0x80100068;
		public static final int RemovedCard = 0x80100069;
	}

	/**
	 * Stays 0 when the exception is built from a message alone or from a cause, so such exceptions
	 * never count as closing a channel.
	 */
	private int _errorCode;

	public PcscException(String message) {
		super(message);
	}

	public PcscException(String message, int errorCode) {
		super(message);
		_errorCode = errorCode;
	}

	public PcscException(Exception cause) {
		super(cause);
	}

	public int errorCode() {
		return _errorCode;
	}

	/**
	 * True for codes after which the reader (slot) cannot be used further: the PC/SC service or the
	 * reader is gone, or the context handle is no longer valid.
	 */
	public boolean isSlotChannelClosed() {
		switch (_errorCode) {
			case ErrorCode.InvalidHandle:
			case ErrorCode.UnknownReader:
			case ErrorCode.ReaderUnavailable:
			case ErrorCode.NoService:
			case ErrorCode.ServiceStopped:
			case ErrorCode.NoReadersAvailable:
				return true;
			default:
				return false;
		}
	}

	/**
	 * True for codes after which the card connection cannot be used further: the card was removed,
	 * reset, unpowered or does not answer, and every code that closes the slot.
	 */
	public boolean isCardChannelClosed() {
		switch (_errorCode) {
			case ErrorCode.NoSmartcard:
			case ErrorCode.UnresponsiveCard:
			case ErrorCode.UnpoweredCard:
			case ErrorCode.ResetCard:
			case ErrorCode.RemovedCard:
				return true;
			default:
				// Falling back to the slot check means every slot-closing code also closes the
				// card channel; for example, ServiceStopped makes both predicates true.
				return isSlotChannelClosed();
		}
	}

	/** True if no card is in the reader. */
	public boolean noSmartCard() {
		// RemovedCard makes both this and isCardChannelClosed true, while ResetCard closes the
		// card channel but leaves this false.
		return _errorCode == ErrorCode.NoSmartcard || _errorCode == ErrorCode.RemovedCard;
	}
}
