package com.melnerio.offcard.gp.card.ota;

import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

/**
 * Defines the toolbox of an application specific OTA
 * communication channel. 
 * @see	IOtaChannel
 */
public interface IOta
{
	/**
	 * Closes a session established by a call to <code>openSession()</code>.
	 * @see #openSession(OtaKeySet, OtaParameters, SimTlkParameters)
	 */
	public void closeSession();

	/**
	 * Retrieves the key set bound to this OTA channel.
	 * @return The bound OTA key set.
	 */
	public OtaKeySet getOtaKeySet();
	
	/**
	 * Retrieves the OTA parameters bound to this OTA channel.
	 * @return The bound OTA parameters.
	 */
	public OtaParameters getOtaParameters();
	
	/**
	 * Retrieves the USIM/SIM TLK parameters bound to this OTA channel.
	 * @return The bound USIM/SIM TLK parameters.
	 */
	public SimTlkParameters getSimTlkParameters();

	/**
	 * Reports if the OTA channel has a session open.
	 * @return - true if the session is open;<br>
	 * 			 false otherwise.
	 * @see #openSession(OtaKeySet, OtaParameters, SimTlkParameters)
	 * @see #closeSession()
	 */
	public boolean isOpen();

	/**
	 * Reports if the OTA session is open for sending APDUs to a
	 * specific card applet.
	 * @param aid - the targeted card applet, or <code>null</code>.
	 * @return - true if the session is open for the specified
	 * 			 target applet;<br>
	 * 			 false otherwise.
	 * @see #openSession(OtaKeySet, OtaParameters, SimTlkParameters)
	 * @see #closeSession()
	 */
	public boolean isOpen(Aid aid);

	/**
	 * Opens a new OTA session.
	 * @param keySet - key set containing key material for the session.
	 * @param otaParameters - parameters specific to OTA message handling.
	 * @param simParameters - values of SIM specific data objects.
	 * @throws TerminalException - in case of any error during communication on the
	 * 							   terminal level.
	 * @see #isOpen()
	 * @see #closeSession()
	 */
	public void openSession(OtaKeySet keySet,
				   OtaParameters otaParameters, 
				   SimTlkParameters simParameters)
	throws TerminalException;

	/**
	 * Sends a package of two APDUs with their expected status words
	 * over an OTA interface.
	 * @param apdu1 - the first APDU to be sent.
	 * @param sw1 - the status word expected for the first APDU.
	 * @param apdu2 - the second APDU to be sent.
	 * @param sw2 - the status word expected for the second APDU.
	 * @return - the response data.
	 * @throws TerminalException - in case of any error during communication on the
	 * 							   terminal level.
	 */
	public Bytes send(Bytes apdu1, Bytes sw1, Bytes apdu2, Bytes sw2) 
	throws TerminalException;

	/**
	 * Sends a package of APDUs over an OTA interface.
	 * @param apdus - the APDUs to be sent.
	 * @return - the response data of the last APDU.
	 * @throws TerminalException - in case of any error during communication on the
	 * 							   terminal level.
	 */
	public Bytes send(Bytes[] apdus)
	throws TerminalException;
		
	/**
	 * Marks a channel as a case 4 device or not.
	 * @param enabled - enables (true) or disables (false) the setting.
	 */
	public void setCase4Mode(boolean enabled);
}
