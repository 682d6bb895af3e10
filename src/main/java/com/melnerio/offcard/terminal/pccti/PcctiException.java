/*
 * Exception for PC/CTI terminal failures that carries an integer error code alongside the message,
 * so callers can tell from the code whether the card channel or the whole slot is lost. The
 * (errorCode, functionName) constructor builds its text through errorCodeMessage from the nested
 * ErrorCode constants. Constructors taking only a message store ErrorCode.Undefined, which none of
 * the classification methods lists, so both return false for such exceptions.
 */
package com.melnerio.offcard.terminal.pccti;

import com.melnerio.offcard.terminal.TerminalException;

public class PcctiException extends TerminalException {

	private static final long serialVersionUID = -6645503401861836330L;
	/**
	 * Holds an ErrorCode value or Undefined; the no-argument constructor leaves it at the default
	 * 0, which equals ErrorCode.Ok.
	 */
	private int _errorCode;

	public PcctiException() {
		super();
	}

	public PcctiException(String message) {
		super(message);
		_errorCode = ErrorCode.Undefined;
	}

	public PcctiException(String message, int errorCode) {
		super(message);
		_errorCode = errorCode;
	}

	/**
	 * Example: errorCode 26 with functionName "Send" gives "PC/CTI TSI_Send returned error code
	 * 0x1A: incorrect PIN"; the hex digits are upper-cased after radix-16 conversion.
	 */
	public PcctiException(int errorCode, String functionName) {
		super("PC/CTI TSI_" + functionName + " returned error code 0x"
				+ Integer.toString(errorCode, 16).toUpperCase() + ": "
				+ errorCodeMessage(errorCode));
		_errorCode = errorCode;
	}

	/**
	 * True for twelve codes, covering card-level losses (no card, card communication or reset
	 * error, card not removed or not requested) as well as terminal, server and library failures;
	 * any other code, including Undefined and Ok, yields false.
	 */
	public boolean isChannelClosed() {
		switch (_errorCode) {
			case ErrorCode.NoIcc:
			case ErrorCode.StateErr:
			case ErrorCode.CommErrCt:
			case ErrorCode.CommErrIcc:
			case ErrorCode.ComxErr:
			case ErrorCode.CthErr:
			case ErrorCode.ResetErr:
			case ErrorCode.IccNotRemoved:
			case ErrorCode.MemErr:
			case ErrorCode.IccNotReq:
			case ErrorCode.ServCls:
			case ErrorCode.NotInitial:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Narrower test: true only for six codes about the terminal connection, handle, memory, server
	 * or library state, each of which also makes isChannelClosed true; card-level codes such as
	 * NoIcc or CommErrIcc return false here.
	 */
	public boolean isSlotChannelClosed() {
		switch (_errorCode) {
			case ErrorCode.ComxErr:
			case ErrorCode.CthErr:
			case ErrorCode.CommErrCt:
			case ErrorCode.MemErr:
			case ErrorCode.ServCls:
			case ErrorCode.NotInitial:
				return true;
			default:
				return false;
		}
	}

	public int errorCode() {
		return _errorCode;

	}

	/**
	 * Values without a case, such as 27 to 31 or Undefined, fall through the switch to "Unknown
	 * error code".
	 */
	public static String errorCodeMessage(int code) {
		switch (code) {
			case ErrorCode.Ok:
				return "ok";
			case ErrorCode.NoIcc:
				return "no card contacted";
			case ErrorCode.StateErr:
				return "command not allowed in this state";
			case ErrorCode.Break:
				return "communication interrupted";
			case ErrorCode.CommErrCt:
				return "communication error PC <-> card terminal; no card terminal connected or card terminal not ready";
			case ErrorCode.CommErrIcc:
				return "communication error with the card";
			case ErrorCode.ComxErr:
				return "error opening or closing serial interface COMx";
			case ErrorCode.CthErr:
				return "invalid PC/CTI card terminal handle";
			case ErrorCode.NadErr:
				return "wrong NAD-byte of response data";
			case ErrorCode.ParaErr:
				return "wrong PC/CTI function parameter";
			case ErrorCode.CmdLenErr:
				return "command data too long";
			case ErrorCode.SwErr:
				return "return code SW1/SW2 not equal reference code";
			case ErrorCode.LennrErr:
				return "layer-7 response data length shorter than minimum expected length";
			case ErrorCode.JouErr:
				return "PC/CTI journal error";
			case ErrorCode.InsErr:
				return "instruction byte not supported";
			case ErrorCode.ClaErr:
				return "class byte class not supported";
			case ErrorCode.ResetErr:
				return "reset not successful";
			case ErrorCode.UserBreak:
				return "process aborted by pressing cancel key";
			case ErrorCode.Timeout:
				return "user input incomplete in time";
			case ErrorCode.IccNotRemoved:
				return "card not removed within specified time";
			case ErrorCode.CtSwErr:
				return "wrong status word in response of card terminal";
			case ErrorCode.MemErr:
				return "PC/CTI libary out off memory";
			case ErrorCode.PcscNotSupp:
				return "not supported by PC/SC";
			case ErrorCode.IccNotReq:
				return "card is not requested or card is removed by user";
			case ErrorCode.IccLocked:
				return "card is locked";
			case ErrorCode.PinIdent:
				return "new PIN is not identical";
			case ErrorCode.PinErr:
				return "incorrect PIN";
			case ErrorCode.ServCls:
				return "PC/CTI terminal server closed or not available";
			case ErrorCode.ServTout:
				return "shared acces timeout; PC/CTI terminal server timeout";
			case ErrorCode.NotInitial:
				return "PC/CTI library not initialized";
		}
		return "Unknown error code";
	}

	/**
	 * Declared abstract, which blocks direct instantiation; it only holds the int codes that
	 * _errorCode is compared against.
	 */
	public abstract static class ErrorCode {

		public static final int Ok = 0;
		public static final int NoIcc = 1;
		public static final int StateErr = 2;
		public static final int Break = 3;
		public static final int CommErrCt = 4;
		public static final int CommErrIcc = 5;
		public static final int ComxErr = 6;
		public static final int CthErr = 7;
		public static final int NadErr = 8;
		public static final int ParaErr = 9;
		public static final int CmdLenErr = 10;
		public static final int SwErr = 11;
		public static final int LennrErr = 12;
		public static final int JouErr = 13;
		public static final int InsErr = 14;
		public static final int ClaErr = 15;
		public static final int ResetErr = 16;
		public static final int UserBreak = 17;
		public static final int Timeout = 18;
		public static final int IccNotRemoved = 19;
		public static final int CtSwErr = 20;
		public static final int MemErr = 21;
		public static final int PcscNotSupp = 22;
		public static final int IccNotReq = 23;
		public static final int IccLocked = 24;
		public static final int PinIdent = 25;
		public static final int PinErr = 26;
		/**
		 * Numbering jumps from 26 to 32 here; 27 to 31 have no constant and no message.
		 */
		public static final int ServCls = 32;
		public static final int ServTout = 33;
		/**
		 * Alias of ServTout, so it shares that value's message and classification.
		 */
		public static final int AccessTimeout = ServTout;
		public static final int NotInitial = 34;
		public static final int Undefined = -1;
	}
}
