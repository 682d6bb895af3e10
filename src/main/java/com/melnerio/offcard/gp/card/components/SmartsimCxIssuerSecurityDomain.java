/*
 * Tunes the Gp211IssuerSecurityDomain profile for a card with extended command options. The
 * constructor lets the superclass build its profile and clones the properties. It enables richer
 * GET STATUS, registry-update INSTALL, confidential DES LOAD, BER and DGI STORE DATA, and OTA and
 * HTTP RAM, and it fixes privilege and hierarchy settings. The result goes to the APDU builder as
 * a new GpVersion. Unlike the S2 issuer class, which starts from Gp22IssuerSecurityDomain, this
 * class also sets privilege lists and version numbers itself.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimCxIssuerSecurityDomain extends Gp211IssuerSecurityDomain
{
    /**
     * Constructor.
     * @param channel IChannel
     * @param aid Aid
     */
    public SmartsimCxIssuerSecurityDomain(IChannel channel, Aid aid)
    {
        // Runs first so getGpVersion() returns the superclass profile that the overrides below
        // modify.
        super(channel, aid);

        // The clone is edited and only becomes active through the GpVersion created at the end.
        IProperties properties = (IProperties) getGpVersion().getProperties().clone();
        properties.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        properties.setBooleanProperty("Cmd.GetFreeSpace", true);
        properties.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        properties.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
        properties.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
        properties.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        properties.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
        properties.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
        // Install tokens are off, while registry-update installs and the B1 and FE install options
        // are on.
        properties.setBooleanProperty("Cmd.Install.Token", false);
        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
        properties.setBooleanProperty("Cmd.Install.Install.B1", true);
        properties.setBooleanProperty("Cmd.Install.Install.Fe", true);
        properties.setBooleanProperty("Cmd.Install.RegistryUpdate.Fe", true);
        properties.setBooleanProperty("Cmd.Load.Confidential.Des", true);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
        // The confidential-load key set is enabled with Kv 117 and Ki 1, both written through
        // setHexIntProperty like the OTA Ki above.
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 117);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 1);
        // STORE DATA accepts both BER and DGI forms, with DGI as the default;
        // Cmd.StoreData.Ber.Set is a colon-separated list of four values.
        properties.setBooleanProperty("Cmd.StoreData", true);
        properties.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        properties.setBooleanProperty("Cmd.StoreData.Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.Dgi", true);
        properties.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        properties.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        properties.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
        properties.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
        properties.setBooleanProperty("Ota.GetResponse", true);
        properties.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        properties.setBooleanProperty("Ota.Ram", true);
        properties.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        properties.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);
        // Privileges.Version and Sd.Hierarchy.Version take the same integer, 2020000; the S2 and
        // S4 issuer classes set neither.
        properties.setIntProperty("Privileges.Version", 2020000);
        properties.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
        properties.setStringProperty("Privileges.Appl.Set", "1E 44 F0");
        // Colon-separated list of nine three-byte values, alongside the single space-separated
        // three-byte application list on the line above.
        properties.setStringProperty("Privileges.Sd.Set", "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");
        properties.setStringProperty("Scp.Option", "55");
        properties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        // AES key sets for the secure channel stay off here; the S4 classes switch this same
        // property on.
        properties.setBooleanProperty("Scp.KeySet.3Aes", false);
        properties.setIntProperty("Sd.Hierarchy.Version", 2020000);
        properties.setBooleanProperty("Http.Ram", true);
        // Handed to the APDU builder only after all edits, so the builder receives the complete
        // profile in one step.
        GpVersion gpVersion = new GpVersion(properties);
        getApduBuilder().setVersion(gpVersion);
    }
}
