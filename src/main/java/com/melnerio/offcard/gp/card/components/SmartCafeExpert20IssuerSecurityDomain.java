/*
 * Adjusts Gp201IssuerSecurityDomain for this card: the constructor takes a clone of the inherited
 * version properties, overrides a fixed list of command options, wraps the result in a new
 * GpVersion and installs it on the APDU builder. All changes happen during construction, so
 * commands built through this object after it returns use the adjusted version.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Issuer Security Domain component for the SmartCafe Expert 2.0 emulation.
 * Allows the variation of some command parameters and APDU sequences.
 */
public class SmartCafeExpert20IssuerSecurityDomain
	extends
		Gp201IssuerSecurityDomain
{
	/**
	 * Constructs the issuer security domain component.
	 * 
	 * @param channel the secure channel.
	 * @param aid the issuer security domain AID.
	 */
	public SmartCafeExpert20IssuerSecurityDomain(
		IChannel channel,
		Aid aid)
	{
		// Must run first, because getGpVersion and getApduBuilder below read state that the
		// superclass constructor sets up.
		super(channel, aid);
		// The set calls that follow change the object returned by clone, not the properties object
		// that getGpVersion returns.
		IProperties props = (IProperties)getGpVersion().getProperties().clone();
		props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
		props.setBooleanProperty("Cmd.Delete.Multiple", false);
		// Colon-separated tag list; the 3.0 issuer domain sets the same value.
		props.setStringProperty("Cmd.GetData.FreeSpace.Set", "C6:C7");
		props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
		props.setBooleanProperty("Cmd.Install.Token", false);
		props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
		props.setBooleanProperty("Cmd.Install.Install.Ca", false);
		props.setBooleanProperty("Cmd.Install.Install.Ea", false);
		props.setBooleanProperty("Cmd.Load.C4Length82", true);
		// Set together with Cmd.PutKey.RsaVisa201 in the 2.x domains; neither 3.x issuer domain
		// sets either property.
		props.setHexIntProperty("Cmd.PutKey.DesId", 0x81);
		props.setBooleanProperty("Cmd.PutKey.RsaVisa201", true);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 1);
		// The DAP key sets are switched off here, while the 2.0 supplementary domain gives them
		// key versions and indexes instead.
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);
		GpVersion version = new GpVersion(props);
		// Without this call the edited properties would be dropped and the builder would keep the
		// version from the superclass.
		getApduBuilder().setVersion(version);
	}
}
