/*
 * Adjusts Gp201IssuerSecurityDomain the same way as the 2.0 issuer domain: clone the inherited
 * properties, override them, wrap them in a new GpVersion and install it on the APDU builder. The
 * 2.1 overrides differ from the 2.0 ones in three ways. This domain does not set
 * Cmd.GetData.FreeSpace.Set. It gives the Dm.Rsa and Receipt.Des key sets a version and index
 * instead of switching them off. It also turns Cmd.Select.Isd on.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Issuer Security Domain component for the SmartCafe Expert 2.1 emulation.
 * Allows the variation of some command parameters and APDU sequences.
 */
public class SmartCafeExpert21IssuerSecurityDomain
	extends
		Gp201IssuerSecurityDomain
{
	/**
	 * Creates the Issuer Security Domain component.
	 * 
	 * @param channel the secure channel
	 * @param aid the AID
	 */
	public SmartCafeExpert21IssuerSecurityDomain(
		IChannel channel,
		Aid aid)
	{
		// Runs before anything else, because the calls below depend on the version and APDU
		// builder that the superclass creates.
		super(channel, aid);
		IProperties props = (IProperties)getGpVersion().getProperties().clone();
		props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
		props.setBooleanProperty("Cmd.Delete.Multiple", false);
		props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
		props.setBooleanProperty("Cmd.Install.Token", false);
		props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
		props.setBooleanProperty("Cmd.Install.Install.Ca", false);
		props.setBooleanProperty("Cmd.Install.Install.Ea", false);
		props.setBooleanProperty("Cmd.Load.C4Length82", true);
		props.setHexIntProperty("Cmd.PutKey.DesId", 0x81);
		props.setBooleanProperty("Cmd.PutKey.RsaVisa201", true);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 1);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
		// Key version 0x70 with index 1; both 3.x issuer domains use the same pair.
		props.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Kv", 0x70);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Ki", 1);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
		// Key version 0x71 with index 1, again matching the 3.x issuer domains.
		props.setHexIntProperty("Cmd.PutKey.KeySet.Receipt.Des.Kv", 0x71);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Receipt.Des.Ki", 1);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);
		// Among the domains shown, only this one sets Cmd.Select.Isd.
		props.setBooleanProperty("Cmd.Select.Isd", true);
		GpVersion version = new GpVersion(props);
		// The GpVersion is built after the last set call and replaces the inherited version on the
		// builder.
		getApduBuilder().setVersion(version);
	}
}
