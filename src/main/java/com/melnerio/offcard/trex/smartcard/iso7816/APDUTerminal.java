package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.TestContext;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.data.Terminal;
import com.melnerio.offcard.trex.core.logging.Final;
import com.melnerio.offcard.trex.core.logging.LogFormat;

/**
 * <p>Abstract class representing an ISO/IEC 7816-4 &quot;implicit selection&quot; <tt>Terminal</tt> 
 * supporting only ISO/IEC 7816-4 &quot;command-response&quot; pair based Smart Card communication.</p> 
 * 
 * <p>Any type of ISO/IEC 7816-4&hellip;9 &quot;command-response&quot; pair based Smart Card Terminal 
 * <b><i>has</i></b> to inherit from this class to provide an ISO/IEC 7816 common Session creation 
 * method.</p>
 *
 * @see Terminal
 *
 * @param <TS>	this Terminals' ISO/IEC 7816-4 &quot;command-response&quot; pair based &quot;implicit 
 *  selection&quot; <tt>Session</tt> type 
 * @param <TC>	this Terminals' ISO/IEC 7816-4 &quot;command-response&quot; pair based &quot;implicit 
 *  selection&quot; <tt>Session</tt> command <tt>DataUnit</tt> type
 * @param <TR>	this Terminals' ISO/IEC 7816-4 &quot;command-response&quot; pair based &quot;implicit 
 *  selection&quot; <tt>Session</tt> response <tt>DataUnit</tt> type
 * @param <TI>	&quot;low-level&quot; interface type used by this Terminal to transport ISO/IEC 7816-4 
 *  &quot;command-response&quot; pair based &quot;implicit selection&quot; <tt>Session</tt> 
 *  <tt>DataUnits</tt> to/from a Smart Card
 */
public abstract class APDUTerminal<TS extends Session<TC, TR, TI>, TC extends DataUnit, TR extends Response<TR, ?>, TI> 
extends Terminal<APDUSession, APDUCommand, APDUResponse, ATR, TS, TC, TR, TI> {
	
	/**
	 * <p>Main constructor.</p>
	 * 
	 * @param name	the name of this <tt>Terminal</tt>
	 */
	protected APDUTerminal(String name) {
		
		// The name goes unchanged to Terminal; this class adds no state of its own.
		super(name);
		
	}
	
	/**
	 * <p>Final override of the respective method from the super class. This method always creates a 
	 * &quot;&apos;basic channel&apos;&quot; Session, i.e. its logical channel value is {@code 0}.</p>
	 * 
	 * @param testContext	the <tt>TestContext</tt> determining if and how the <tt>Session</tt> 
	 *  object will be logged to a TREX Log File
	 * @return	an implementation-specific <tt>Session</tt> object.
	 */
	@Final
	public APDUSession createSession(TestContext testContext) {
		
		// Logical channel 0 is the basic channel. Because this overload is @Final, implementations
		// put all session creation in the two-argument method.
		return createSession(testContext, 0);
		
	}
	
	/**
	 * <p>Method to create an instance of an implementation-specific APDU-based <tt>Session</tt> 
	 * object, which can be used to communicate with a Smart Card that has an open application 
	 * session on the specified logical channel.</p>
	 * 
	 * @param testContext		the <tt>TestContext</tt> determining if and how the <tt>Session</tt> 
	 *  object will be logged to a TREX Log File
	 * @param logicalChannel	the logical channel value
	 * @return	an implementation-specific <tt>Session</tt> object.
	 */
	public abstract APDUSession createSession(TestContext testContext,
     @LogFormat(prefix = "logical_channel=")
		int logicalChannel);

  /**
   * <p>Convenience static method to obtain the instance of this class specified by the logical
   * instance name parameter.</p>
   *
   * @param instanceName	the name used to identify this <tt>Terminal</tt> instance
   * @return	the respective <tt>Terminal</tt> instance
   */
	public static final APDUTerminal<?, ?, ?, ?> getInstance(String instanceName) {
		
		// Passing APDUTerminal.class limits the inherited lookup to this type, so a registered
		// Terminal of another kind is never returned as an APDUTerminal.
		return getInstance(instanceName, APDUTerminal.class);
		
	}

  /**
   * <p>Convenience static method to obtain the instance of this class having any of its
   * names or aliases being equal to the instance name parameter <tt>String</tt>.</p>
   *
   * @param instanceNameAlias	the instance name or alias <tt>String</tt>
   * @return	the respective class instance
 	 */
	public static final APDUTerminal<?, ?, ?, ?> getInstanceByAlias(String instanceNameAlias) {
		
		// This is the alias counterpart of getInstance, with the same type restriction to
		// APDUTerminal.
		return getInstanceByAlias(instanceNameAlias, APDUTerminal.class);
		
	}

}
