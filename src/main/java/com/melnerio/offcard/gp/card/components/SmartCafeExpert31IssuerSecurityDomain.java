/*
 * Adjusts Gp211IssuerSecurityDomain with the same steps as the 3.0 issuer domain: clone the
 * inherited properties, override them, build a GpVersion and install it on the APDU builder. The
 * override list matches the 3.0 list in every entry except two. It does not set
 * Cmd.GetData.FreeSpace.Set, and it sets Cmd.Load.C4Length82 to false instead of true.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Issuer Security Domain component for the SmartCafe Expert 3.1 emulation.
 * Allows the variation of some command parameters and APDU sequences.
 */
public class SmartCafeExpert31IssuerSecurityDomain
	extends
		Gp211IssuerSecurityDomain
{
	/**
	 * Constructs the issuer security domain component.
	 * 
	 * @param channel the secure channel.
	 * @param aid the issuer security domain AID.
	 */
	public SmartCafeExpert31IssuerSecurityDomain(
		IChannel channel,
		Aid aid)
	{
		// Runs first, because the properties and APDU builder used below come from the superclass.
		super(channel, aid);
		IProperties props = (IProperties)getGpVersion().getProperties().clone();
		// Turns off Cmd.Delete.Key entirely, as in the 3.0 issuer domain.
		props.setBooleanProperty("Cmd.Delete.Key", false);
		props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
		props.setBooleanProperty("Cmd.Install.Token", false);
		props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
		props.setBooleanProperty("Cmd.Install.P1Personalization", false);
		props.setBooleanProperty("Cmd.Install.Install.Ca", false);
		props.setBooleanProperty("Cmd.Install.Install.Ea", false);
		// False here and in the 3.1 supplementary domain; the 2.x and 3.0 issuer domains set it to
		// true.
		props.setBooleanProperty("Cmd.Load.C4Length82", false);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 1);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Kv", 0x70);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Dm.Rsa.Ki", 1);
		// Set together with the Dm.Rsa Kv and Ki above; the 2.1 domain sets that pair without this
		// flag.
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa.NotGp", true);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Receipt.Des.Kv", 0x71);
		props.setHexIntProperty("Cmd.PutKey.KeySet.Receipt.Des.Ki", 1);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);
		// Ber is off while Dgi and BerViaDgi are on, so STORE DATA is configured for DGI.
		props.setBooleanProperty("Cmd.StoreData.Ber", false);
		props.setBooleanProperty("Cmd.StoreData.Dgi", true);
		props.setBooleanProperty("Cmd.StoreData.BerViaDgi", true);
		props.setStringProperty("Cmd.StoreData.Dgi.Set", "CF:9F66:9F67:9F70:9F7F");
		props.setBooleanProperty("Cmd.StoreData.Ber.Default", true);
		GpVersion version = new GpVersion(props);
		// Installing the new GpVersion replaces the inherited one; skipping it would leave every
		// override above unused.
		getApduBuilder().setVersion(version);
	}
}
