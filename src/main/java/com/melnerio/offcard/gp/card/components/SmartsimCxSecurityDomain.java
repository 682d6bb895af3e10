/*
 * Configures a security domain for one card profile by taking the version properties inherited
 * from Gp211SecurityDomain, overriding a fixed list of flags and values, and installing the result
 * on the APDU builder. All of the work happens once, in the constructor. The superclass first sets
 * up the channel and AID. The inherited properties are then cloned and edited, and a new GpVersion
 * wrapping the edited properties is handed to the builder. No other method is overridden here.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimCxSecurityDomain extends Gp211SecurityDomain {

	public SmartsimCxSecurityDomain(IChannel channel, Aid aid) {
		super(channel, aid);

		// Specific Interpretation of smartsim Version + Lifecycle State
		IProperties props = (IProperties) getGpVersion().getProperties().clone();

		// Edits are made on the clone, not on the properties of the version the superclass set up.
		// They only take effect once the clone is wrapped in the new GpVersion at the end.
		props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
		props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
		props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
		props.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
		props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
		props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
		props.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
		props.setBooleanProperty("Cmd.Install.P1Extradition", true);
		props.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
		props.setBooleanProperty("Cmd.Install.Install.B1", true);
		props.setBooleanProperty("Cmd.Install.Install.Fe", true);
		props.setBooleanProperty("Cmd.Install.RegistryUpdate.Fe", true);
		props.setBooleanProperty("Cmd.Load.Confidential.Des", true);
		props.setBooleanProperty("Cmd.PutKey.StaticDek", true);
		// Setting these two key sets explicitly to false replaces whatever value the superclass
		// gave them, instead of leaving it in place.
		props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
		props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
		// The key index for the OTA key set, and the key version and index for the
		// confidential-load key set below, are stored with setHexIntProperty next to the flags
		// that enable them.
		props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
		props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
		props.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 0x75);
		props.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 1);
		props.setBooleanProperty("Cmd.StoreData", true);
		props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
		props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
		props.setBooleanProperty("Cmd.StoreData.Ber", true);
		props.setBooleanProperty("Cmd.StoreData.Dgi", true);
		props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
		props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
		// List-style values such as this one are stored as plain strings. They are parsed wherever
		// the property is read, not in this class.
		props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
		props.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
		// Privileges.Version and Sd.Hierarchy.Version are both set to the same integer, 2020000.
		props.setIntProperty("Privileges.Version", 2020000);
		props.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
		props.setStringProperty("Privileges.Appl.Set", "1E 44 F0");
		props.setStringProperty("Privileges.Sd.Set", "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");
		props.setBooleanProperty("Ota.GetResponse", true);
		props.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
		props.setBooleanProperty("Ota.Ram", true);
		props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
		props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);
		props.setStringProperty("Scp.Option", "55");
		props.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
		props.setBooleanProperty("Scp.KeySet.3Aes", false);
		props.setIntProperty("Sd.Hierarchy.Version", 2020000);
		props.setBooleanProperty("Http.Ram", true);
		

		// The builder receives a new GpVersion built from the edited properties. Without this step
		// the local props object would have no effect.
		GpVersion newVersion = new GpVersion(props);
		getApduBuilder().setVersion(newVersion);

	}

}
