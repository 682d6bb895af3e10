package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.MultiInterfaceTerminal;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Terminal;

/**
 * <p>Abstract class representing an ISO/IEC 7816 &quot;implicit selection&quot; <tt>Terminal</tt>
 * supporting only ISO/IEC 7816 &quot;command-response&quot; pair based Smart Card communication over
 * a contacted and a contactless interface, each of them represented by an {@link APDUTerminal}.</p>
 *
 * @see MultiInterfaceTerminal
 * @see APDUTerminal
 * @see APDUSession
 *
 * @param <TS>	this Terminals' ISO/IEC &quot;command-response&quot; pair based &quot;implicit
 *  selection&quot; <tt>Session</tt> type
 * @param <TC>	this Terminals' ISO/IEC &quot;command-response&quot; pair based &quot;implicit
 *  selection&quot; <tt>Session</tt> command <tt>DataUnit</tt> type
 * @param <TR>	this Terminals' ISO/IEC &quot;command-response&quot; pair based &quot;implicit
 *  selection&quot; <tt>Session</tt> response <tt>DataUnit</tt> type
 * @param <TI>	&quot;low-level&quot; interface type used by this Terminal to transport ISO/IEC
 *  &quot;command-response&quot; pair based &quot;implicit selection&quot; <tt>Session</tt>
 *  <tt>DataUnits</tt> to/from a Smart Card
 *
 */
public abstract class APDU_APDU_Terminal<TS extends Session<TC, TR, TI>, TC extends DataUnit, TR extends Response<TR, ?>, TI>
extends MultiInterfaceTerminal<TS, TC, TR, TI> {
	
	/**
	 * The name goes unchanged to MultiInterfaceTerminal.
	 */
	protected APDU_APDU_Terminal(String name) {
		
		super(name);
		
	}
	
	/**
	 * <p>Gets the Terminal implementation for the Smart Card&apos;s contacted interface.</p>
   *
   * <p>Any subsequent calls <b>must always return the same instance</b>.</p>
	 *
	 * @return	the contacted <tt>Terminal</tt> implementation
	 *
	 * @see	#getContactlessInterface()
	 */
	public abstract APDUTerminal<TS, TC, TR, TI> getContactedInterface();
	
	/**
	 * <p>Gets the Terminal implementation for the Smart Card&apos;s contactless interface.</p>
   *
   * <p>Any subsequent calls <b>must always return the same instance</b>.</p>
	 *
	 * @return	the contactless <tt>Terminal</tt> implementation
	 *
	 * @see	#getContactedInterface()
	 */
	public abstract APDUTerminal<?, ?, ?, ?> getContactlessInterface();
	
	/**
	 * <p>Creates a Terminal Session on the contacted interface.</p>
	 * 
	 * @throws	IllegalStateException	if this Terminal is closed
	 */
	public synchronized TS createTerminalSession(TestContext testContext) {
		
		// Checking the closed state first means a closed terminal never reaches its contacted
		// interface.
		if (isClosed())
			throw new IllegalStateException(toString() + " is closed");
		
		// A terminal session is always created on the contacted interface, and the contactless
		// interface is not used here. This relies on getContactedInterface returning the same
		// instance on every call.
		return getContactedInterface().createTerminalSession(testContext);
		
	}

  /**
   * Passing APDU_APDU_Terminal.class limits the inherited lookup to multi-interface terminals of
   * this type.
   */
  public static final APDU_APDU_Terminal<?, ?, ?, ?> getInstance(String instanceName) {

    return Terminal.getInstance(instanceName, APDU_APDU_Terminal.class);

  }

  /**
   * This is the alias counterpart of getInstance, with the same type restriction.
   */
  public static final APDU_APDU_Terminal<?, ?, ?, ?> getInstanceByAlias(String instanceNameAlias) {

    return Terminal.getInstanceByAlias(instanceNameAlias, APDU_APDU_Terminal.class);

  }
}
