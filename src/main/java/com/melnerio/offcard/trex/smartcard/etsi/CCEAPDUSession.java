package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.logging.LogFormat;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.trex.core.logging.NotLogged;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUSession;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

/**
 * APDU session on top of an {@link HCIGateSession}. Resets are done as warm
 * resets only; sending a PPS is not supported.
 *
 */
public abstract class CCEAPDUSession<S extends HCISession> extends APDUSession {

	public CCEAPDUSession(@LogFormat(prefix = "logical_channel=") int logicalChannel) {
		super(logicalChannel);
		// Every reset of this session is a warm reset, set once at construction.
		setResetMode(ResetMode.RESET_ONLY);
		setResetType(ResetType.WARM_RESET);
	}

	/**
	 * Returns the underlying {@link HCIGateSession}.
	 */
	public abstract HCIGateSession<S> getGateSession();

	/**
	 * A PPS is never sent. The input is returned unchanged as if the card had accepted it, and
	 * only the log reaction varies.
	 */
	@Override
	protected PPS transmitRaw(PPS ppsInput) {
		// PPS is not supported in HCI transport protocol
		switch (unsupportedResetBehavior) {
		case IGNORE:
			break;
		case WARNING:
			LogUtil.logWarning("sending PPS not supported.");
			break;
		case ERROR:
			LogUtil.logError("sending PPS not supported.");
			break;
		default:
			// Any behavior constant added later must get a case here, or every PPS request throws.
			throw new IllegalStateException("unknown unsupported reset behavior: " + unsupportedResetBehavior.name());
		}
		return ppsInput;
	}

	/**
	 * Returns a clone of this session.
	 */
	@NotLogged
	@Override
	public synchronized CCEAPDUSession<S> clone() throws CloneNotSupportedException {
		return (CCEAPDUSession<S>) super.clone();
	}

}
