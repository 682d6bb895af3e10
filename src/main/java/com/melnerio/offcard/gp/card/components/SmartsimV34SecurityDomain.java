/*
 * Builds the command and feature profile for one kind of security domain. It takes a clone of the
 * properties of the version the parent constructor set up and overrides keys grouped by area: OS
 * commands, key loading, STORE DATA, life cycle, implicit privileges, OTA, SCP and HTTP. It then
 * wraps the result in a new GpVersion and gives it to the APDU builder. Keys not set here keep the
 * values cloned from the parent.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimV34SecurityDomain extends Gp22SecurityDomain
{
public SmartsimV34SecurityDomain(IChannel channel, Aid aid)
{
// The parent constructor runs first so that getGpVersion returns the version it prepared, which is
// the base for every override below.
super(channel, aid);
// Copy the properties of the parent GlobalPlatform version; the copy is
// adapted below and installed as the version of this domain.
IProperties v = (IProperties)this.getGpVersion()
.getProperties().clone();
// OS properties
{
v.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
v.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
v.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
v.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
v.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);

// The search-criteria value is passed through as a raw string and is not parsed here.
String sCriteria = "FE";
v.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", sCriteria);

v.setBooleanProperty("Cmd.Install.P1Extradition", true);
v.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
v.setBooleanProperty("Cmd.Load.Confidential.Des", true);
}

// Key properties
{
v.setBooleanProperty("Cmd.PutKey.StaticDek", true);

// The DM and receipt DES key sets are turned off, while the OTA and confidential-load DES key sets
// below are turned on with their own key parameters.
v.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Des", false);
v.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
v.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
v.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
v.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
// The key version and key index are both stored with setHexIntProperty rather than as plain
// integers.
v.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 0x75);
v.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 1);
}

// Data
{
v.setBooleanProperty("Cmd.StoreData", true);
v.setBooleanProperty("Cmd.StoreData.P1Ber", true);
v.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
v.setBooleanProperty("Cmd.StoreData.Ber", true);
v.setBooleanProperty("Cmd.StoreData.Dgi", true);
// Both BER and DGI are enabled, and these two flags make DGI the default format, not BER.
v.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
v.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
v.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
}

// Life cycle state
{
// The value pairs a code with state names joined by '&', with '|' between the code and the names.
v.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
}

// Security Domain
{
// Implicit privileges
String sPriv = "00 7E 00";
v.setStringProperty("Privileges.Gp22.Isd.Implicit",sPriv);
}

// OTA
{
v.setBooleanProperty("Ota.GetResponse", true);
v.setStringProperty("Ota.Kv.Set",
"40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
v.setBooleanProperty("Ota.Ram", true);
v.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
v.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);
}

// SCP
{
v.setStringProperty("Scp.Option", "55");
v.setStringProperty("Scp.KeySet.DesMaster.Set","CMK/xMK:ISK:KMC");
v.setBooleanProperty("Scp.KeySet.3Aes", false);
}

// HTTP
v.setBooleanProperty("Http.Ram", true);


// The properties set above reach the APDU builder only through this new GpVersion.
GpVersion version = new GpVersion(v);
this.getApduBuilder().setVersion(version);
}
}
