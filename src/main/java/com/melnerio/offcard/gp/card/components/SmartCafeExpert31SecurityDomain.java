package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

/**
 * Supplementary Security Domain component for the SmartCafe Expert 3.1 emulation.
 * Allows the variation of some command parameters and APDU sequences.
 */
public class SmartCafeExpert31SecurityDomain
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
		// Uses the same two-byte value as the 3.0 domain. A new instance is returned on each call.
		return new SmartCafeExpertTeSsdInstallData(new Bytes("C0 24"));
	}
	
	/**
	 * Constructs the supplementary security domain component.
	 * 
	 * @param channel the secure channel.
	 * @param aid the supplementary security domain AID.
	 */
	public SmartCafeExpert31SecurityDomain(
		IChannel channel,
		Aid aid)
	{
		super(channel, aid);
		// Takes the version configured for 00 00, the same as the 3.0 domain, once the superclass
		// constructor has run, but with Cmd.Load.C4Length82 off, as in the 3.1 issuer domain.
		IProperties props = (IProperties)getConfiguredGpVersion(new Bytes("00 00")).getProperties().clone();
		props.setBooleanProperty("Cmd.Load.C4Length82", false);
		getApduBuilder().setVersion(new GpVersion(props));
	}
}
