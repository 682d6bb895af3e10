package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.MultiInterfaceTerminal;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Terminal;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUTerminal;

/**
 * Terminal that combines Contacted/ISO7816 and Contactless/ETSI access.
 * The interfaces are accessed by {@link #getContactedInterface} and {@link #getContactlessInterface}.
 *
 */
public abstract class APDU_HCI_Terminal<TS extends Session<TC, TR, TI>, TC extends DataUnit, TR extends Response<TR, ?>, TI> extends MultiInterfaceTerminal<TS, TC, TR, TI> {

	protected APDU_HCI_Terminal(String sAlias) {
		super(sAlias);
	}

	public abstract APDUTerminal<TS, TC, TR, TI> getContactedInterface();

	public abstract HCITerminal<?, ?, ?, ?> getContactlessInterface();

	/**
	 * Synchronized so the closed check and the session creation happen as one step against a
	 * concurrent close.
	 */
	@Override
	public synchronized TS createTerminalSession(TestContext context) {
		if (isClosed()) {
			throw new IllegalStateException(toString() + " is closed");
		}

		// Sessions always come from the contacted interface. The contactless interface is not
		// involved here.
		TS session = getContactedInterface().createTerminalSession(context);
		return session;
	}

	/**
	 * Returns an APDU_HCI_Terminal instance specified by name.
	 *
	 * @param sAlias
	 *            the name used to identify the instance
	 * @return the terminal instance
	 */
	public static final APDU_HCI_Terminal<?, ?, ?, ?> getInstance(String sAlias) {
		// The class argument limits the lookup result to APDU_HCI_Terminal instances.
		return Terminal.getInstance(sAlias, APDU_HCI_Terminal.class);
	}

	/**
	 * Returns an APDU_HCI_Terminal instance of a given alias.
	 *
	 * @param sName
	 *            the alias used to identify the instance
	 * @return the terminal instance
	 */
	public static final APDU_HCI_Terminal<?, ?, ?, ?> getInstanceByAlias(String sName) {
		// Same as getInstance, but the terminal is looked up by alias instead of by name.
		return Terminal.getInstanceByAlias(sName, APDU_HCI_Terminal.class);
	}

}
