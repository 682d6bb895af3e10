/*
 * Being a PcscException, this error carries the same PC/SC result code and answers the same
 * slot-closed, card-closed and no-card checks.
 */
package com.melnerio.offcard.terminal.swp;

import com.melnerio.offcard.terminal.pcsc.PcscException;

/**
 * Error of the PC/SC library behind SwpJni; a PcscException, so the PC/SC channels handle it too.
 */
public class SwpException extends PcscException {

	private static final long serialVersionUID = -3871263337641658950L;

	public SwpException(String message) {
		super(message);
	}

	public SwpException(String message, int errorCode) {
		super(message, errorCode);
	}

	public SwpException(Exception cause) {
		super(cause);
	}
}
