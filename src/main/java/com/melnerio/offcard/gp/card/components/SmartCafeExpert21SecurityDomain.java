package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

/**
 * Supplementary Security Domain component for the SmartCafe Expert 2.1 emulation.
 * Allows the variation of some command parameters and APDU sequences.
 */
public class SmartCafeExpert21SecurityDomain
	extends
		SmartCafeExpertTeSecurityDomain
{
	/**
	 * Returns the SSD's changeable Instance Installation Parameters values.
	 * 
	 * @return the Instance Installation Parameters values.
	 */
	public static ISsdInstallData getSsdInstallData()
	{
		// Returns a new instance on each call. Its two-byte value differs from the one the
		// constructor passes to getConfiguredGpVersion.
		return new SmartCafeExpertTeSsdInstallData(new Bytes("00 A8"));
	}
	
	/**
	 * Constructs the supplementary security domain component.
	 * 
	 * @param channel the secure channel.
	 * @param aid the supplementary security domain AID.
	 */
	public SmartCafeExpert21SecurityDomain(
		IChannel channel,
		Aid aid)
	{
		super(channel, aid);
		// Sets the version configured for 00 08, after the superclass constructor has run.
		getApduBuilder().setVersion(getConfiguredGpVersion(new Bytes("00 08")));
	}
}
