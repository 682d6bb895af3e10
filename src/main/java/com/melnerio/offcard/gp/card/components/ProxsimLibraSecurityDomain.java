/*
 * Applies largely the same settings as ProxsimLibraIssuerSecurityDomain, here on top of
 * Gp211SecurityDomain. The constructor clones the properties of the current GpVersion after the
 * base setup. It then overwrites flags, key numbers and value lists, and sets a GpVersion built
 * from the clone on the APDU builder.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class ProxsimLibraSecurityDomain extends Gp211SecurityDomain {

    public ProxsimLibraSecurityDomain(IChannel channel, Aid aid) {
        super(channel, aid);
        // Cloned only after super(channel, aid), so edits override the base class values and leave
        // the object getGpVersion() returns untouched.
        IProperties cardProperties = (IProperties) this.getGpVersion().getProperties().clone();
        
        // Turns on key-information P1 chaining and the GET STATUS options; unlike the
        // issuer-domain class, free space is not set here.
        cardProperties.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        
        cardProperties.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        cardProperties.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
        
        cardProperties.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
        cardProperties.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        cardProperties.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
        
        cardProperties.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
        
        // Extradition as an INSTALL P1 is switched off here, which the issuer-domain class does
        // not set; registry update and the B1 and Fe install tags are on.
        cardProperties.setBooleanProperty("Cmd.Install.P1Extradition", false);
        cardProperties.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
        cardProperties.setBooleanProperty("Cmd.Install.Install.B1", true);
        cardProperties.setBooleanProperty("Cmd.Install.Install.Fe", true);
        cardProperties.setBooleanProperty("Cmd.Install.RegistryUpdate.Fe", true);
        
        // confidential applet loading
        cardProperties.setBooleanProperty("Cmd.Load.Confidential.Des", true);
        // Alongside confidential DES loading, static DEK use in PUT KEY is enabled, a setting
        // absent from the issuer-domain class.
        cardProperties.setBooleanProperty("Cmd.PutKey.StaticDek", true);
        
        // Unlike the issuer-domain class, install tokens and DAP key sets are not changed here, so
        // their base values stay; Dm RSA and Receipt DES key sets are turned off instead.
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        // OTA and confidential-load DES key sets are on, both with Ki 0x01, the latter also with
        // Kv 0x75.
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        cardProperties.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
        cardProperties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 0x75);
        cardProperties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 0x01);
        
        // STORE DATA is enabled in both BER and DGI form, with DGI as the default.
        cardProperties.setBooleanProperty("Cmd.StoreData", true);
        cardProperties.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        cardProperties.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        cardProperties.setBooleanProperty("Cmd.StoreData.Ber", true);
        
        cardProperties.setBooleanProperty("Cmd.StoreData.Dgi", true);
        
        
        cardProperties.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        
        cardProperties.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        
        // BER-TLV objects supported by STORE DATA:
        cardProperties.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
 
        cardProperties.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
        
        // privileges supported by the card:
        cardProperties.setIntProperty("Privileges.Version", 2020000);
        cardProperties.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
        cardProperties.setStringProperty("Privileges.Appl.Set", "1E 44 40");
        cardProperties.setStringProperty("Privileges.Sd.Set", "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");
        // OTA settings match the issuer-domain class: GET RESPONSE and RAM on, the Sw6310 case for
        // GET STATUS over RAM off.
        cardProperties.setBooleanProperty("Ota.GetResponse", true);
        cardProperties.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
		cardProperties.setBooleanProperty("Ota.Ram", true);
		cardProperties.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
		cardProperties.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

        // The Scp option, DES master key set list and Sd.Hierarchy.Version match the issuer-domain
        // class, and 3Aes key sets are off.
        cardProperties.setStringProperty("Scp.Option", "55");
        
        cardProperties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        cardProperties.setBooleanProperty("Scp.KeySet.3Aes", false);

        cardProperties.setIntProperty("Sd.Hierarchy.Version", 2020000);
        
        // Only this setVersion call hands the adjusted properties to the APDU builder.
        GpVersion gpVersion = new GpVersion(cardProperties);
        this.getApduBuilder().setVersion(gpVersion);
    }
}
