/*
 * Adapts the inherited Gp211IssuerSecurityDomain to a card with a wider feature set. After the
 * base constructor runs, the properties of the current GpVersion are cloned. Boolean, string and
 * integer settings are then overwritten to turn features on or off and to fix key identifiers,
 * versions and value lists. Finally a GpVersion built from the clone is set on the APDU builder.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class ProxsimLibraIssuerSecurityDomain extends Gp211IssuerSecurityDomain {

    /**
     * Changes go to the clone taken after super(channel, aid), so they override base values
     * without touching the object getGpVersion() returns.
     */
    public ProxsimLibraIssuerSecurityDomain(IChannel channel, Aid aid) {
        super(channel, aid);
        IProperties cardProperties = (IProperties) this.getGpVersion().getProperties().clone();
        
        // Turns on key-information P1 chaining, free space and several GET STATUS options, and
        // sets the search criteria to the single value FE.
        cardProperties.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        cardProperties.setBooleanProperty("Cmd.GetFreeSpace", true);
        cardProperties.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        cardProperties.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
        cardProperties.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
        cardProperties.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        cardProperties.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
        cardProperties.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
        // Install tokens, with or without RSA, are off, while registry update as an INSTALL P1 and
        // the B1 and Fe install tags are on.
        cardProperties.setBooleanProperty("Cmd.Install.Token", false);
        cardProperties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        cardProperties.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
        cardProperties.setBooleanProperty("Cmd.Install.Install.B1", true);
        cardProperties.setBooleanProperty("Cmd.Install.Install.Fe", true);
        cardProperties.setBooleanProperty("Cmd.Install.RegistryUpdate.Fe", true);
        cardProperties.setBooleanProperty("Cmd.Load.Confidential.Des", true);
        // DAP key sets are dropped from PUT KEY; OTA and confidential-load DES key sets are added,
        // both with Ki 0x01, and the latter with Kv 0x75.
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        cardProperties.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
        cardProperties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 0x75);
        cardProperties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 0x01);
        // STORE DATA is enabled in both BER and DGI form with DGI as the default, and the BER tag
        // list is given as one colon-separated string.
        cardProperties.setBooleanProperty("Cmd.StoreData", true);
        cardProperties.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        cardProperties.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        cardProperties.setBooleanProperty("Cmd.StoreData.Ber", true);
        cardProperties.setBooleanProperty("Cmd.StoreData.Dgi", true);
        cardProperties.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        cardProperties.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        cardProperties.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
        cardProperties.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
        
        // OTA settings: GET RESPONSE and RAM are on, the Sw6310 case for GET STATUS over RAM is
        // off, and the key version list is a space-separated string.
        cardProperties.setBooleanProperty("Ota.GetResponse", true);
        cardProperties.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        cardProperties.setBooleanProperty("Ota.Ram", true);
        cardProperties.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        cardProperties.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);
        // Privileges.Version and Sd.Hierarchy.Version take the same decimal value through
        // setIntProperty, unlike the key numbers above, which go through setHexIntProperty;
        // privilege lists are space- or colon-separated strings.
        cardProperties.setIntProperty("Privileges.Version", 2020000);
        cardProperties.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
        cardProperties.setStringProperty("Privileges.Appl.Set", "1E 44 40");
        cardProperties.setStringProperty("Privileges.Sd.Set", "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");

        cardProperties.setStringProperty("Scp.Option", "55");
        
        cardProperties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        cardProperties.setBooleanProperty("Scp.KeySet.3Aes", false);

        cardProperties.setIntProperty("Sd.Hierarchy.Version", 2020000);
        
        GpVersion gpVersion = new GpVersion(cardProperties);
        this.getApduBuilder().setVersion(gpVersion);
    }
}
