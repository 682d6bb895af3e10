/*
 * Configures an issuer security domain built on Gp22IssuerSecurityDomain, using the same
 * constructor pattern as the other domains in this package. It clones the inherited version
 * properties, overrides a fixed list of flags and values, wraps them in a new GpVersion and sets
 * that on the APDU builder. Unlike the V30 domains, no Scp key is turned off or removed here, and
 * an SCP option and DES master key set names are supplied. Only the constructor is overridden.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimV34IssuerSecurityDomain extends Gp22IssuerSecurityDomain {

    public SmartsimV34IssuerSecurityDomain(IChannel channel, Aid aidInstance) {
        super(channel, aidInstance);

        // Specific Interpretation of smartsim Version + Lifecycle State
        IProperties props = (IProperties) getGpVersion().getProperties().clone();

        props.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        props.setBooleanProperty("Cmd.GetFreeSpace", true);
        props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        props.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
        props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
        props.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
        // Install tokens are switched off, while registry update through INSTALL is switched on
        // below.
        props.setBooleanProperty("Cmd.Install.Token", false);
        props.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
        // Confidential DES load is enabled together with the confidential-load key set below,
        // whose key version and key index are stored as hex ints.
        props.setBooleanProperty("Cmd.Load.Confidential.Des", true);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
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
        props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
        props.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
        props.setBooleanProperty("Ota.GetResponse", true);
        props.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        props.setBooleanProperty("Ota.Ram", true);
        props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);
        // The implicit ISD privileges are given as a space-separated hex byte string and stored
        // as-is.
        props.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00"); 
        props.setStringProperty("Scp.Option", "55");
        props.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        props.setBooleanProperty("Scp.KeySet.3Aes", false);
        props.setBooleanProperty("Http.Ram", true);

        // Replacing the builder's version is what makes the edits above take effect.
        GpVersion newVersion = new GpVersion(props);
        getApduBuilder().setVersion(newVersion);
    }

}
