/*
 * Adjusts the Gp22IssuerSecurityDomain profile. The constructor clones the inherited properties
 * and enables extended GET STATUS, registry-update INSTALL, confidential DES LOAD, BER and DGI
 * STORE DATA, and OTA and HTTP RAM. It disables install tokens and DAP key sets and hands the
 * result to the APDU builder as a new GpVersion. SmartsimCxS4IssuerSecurityDomain extends this
 * class and applies its own changes on top, so everything set here is that class's starting point.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimCxS2IssuerSecurityDomain extends Gp22IssuerSecurityDomain
{
    /**
     * Constructor.
     * @param channel IChannel
     * @param aid Aid
     */
    public SmartsimCxS2IssuerSecurityDomain(IChannel channel, Aid aid)
    {
        // Must run before the clone below, which reads the profile left by the superclass
        // constructor.
        super(channel, aid);

        IProperties properties = (IProperties) getGpVersion().getProperties().clone();
        properties.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        properties.setBooleanProperty("Cmd.GetFreeSpace", true);
        properties.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        properties.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
        properties.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        properties.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
        properties.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
        // Compared with the Gp211-based Cx issuer class, this list omits P2RegistryData, the B1
        // and FE install options, and the privilege and hierarchy version settings.
        properties.setBooleanProperty("Cmd.Install.Token", false);
        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
        properties.setBooleanProperty("Cmd.Load.Confidential.Des", true);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        // PUT KEY is enabled for the OTA key set with Ki 1 and for the confidential-load key set
        // with Kv 117 and Ki 1.
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 117);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 1);
        properties.setBooleanProperty("Cmd.StoreData", true);
        properties.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        properties.setBooleanProperty("Cmd.StoreData.Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.Dgi", true);
        properties.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        properties.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        properties.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
        properties.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
        // GET RESPONSE is on for OTA and Sw6310 GET STATUS handling is off, the reverse of the
        // Avior class.
        properties.setBooleanProperty("Ota.GetResponse", true);
        properties.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        properties.setBooleanProperty("Ota.Ram", true);
        properties.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        properties.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);
        properties.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
        properties.setStringProperty("Scp.Option", "55");
        properties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        // Left off here; SmartsimCxS4IssuerSecurityDomain turns it on together with
        // Cmd.PutKey.KeySet.Sc.3Aes.
        properties.setBooleanProperty("Scp.KeySet.3Aes", false);
        properties.setBooleanProperty("Http.Ram", true);
        // The edited copy takes effect only once wrapped in a GpVersion and set on the APDU
        // builder.
        GpVersion gpVersion = new GpVersion(properties);
        getApduBuilder().setVersion(gpVersion);
    }
}
