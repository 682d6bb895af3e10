/*
 * Adapts an issuer security domain's command profile by cloning the properties of the parent's
 * version and overriding keys. The overrides turn on extended GET STATUS data, free space, INSTALL
 * B1 and STORE DATA in BER and DGI. They turn off tokens and DAP key sets and set OTA behaviour.
 * Unlike the other issuer variants in this package, it also sets privilege encodings and version
 * numbers for privileges and the domain hierarchy. The result is installed on the APDU builder as
 * a new GpVersion.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Specific adaptations for the Universim Draco issuer security domain.
 */
public class UniversimDracoIssuerSecurityDomain extends
        Gp211IssuerSecurityDomain
{
    public UniversimDracoIssuerSecurityDomain(IChannel channel, Aid aid)
    {
        // The parent constructor has to run first so that getGpVersion returns the parent's
        // version, which serves as the clone source.
        super(channel, aid);

        IProperties v = (IProperties) this.getGpVersion().getProperties()
                .clone();

        v.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        v.setBooleanProperty("Cmd.GetFreeSpace", true);
        v.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        v.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
        v.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
        v.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        v.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
        v.setBooleanProperty("Cmd.Install.Install.B1", true);
        // Delegated-management tokens and all DAP key sets are disabled. LOAD DAP flags are not
        // touched here, so they keep their inherited values.
        v.setBooleanProperty("Cmd.Install.Token", false);
        v.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        v.setBooleanProperty("Cmd.StoreData", true);
        v.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        v.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        v.setBooleanProperty("Cmd.StoreData.Ber", true);
        v.setBooleanProperty("Cmd.StoreData.Dgi", true);
        v.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        v.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        v.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");

        // The OTA key set uses key index 1, stored with setHexIntProperty. Confidential-load DES
        // is disabled.
        v.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        v.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
        v.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);

        v.setBooleanProperty("Ota.GetResponse", true);
        v.setStringProperty("Ota.Kv.Set",
                "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        v.setBooleanProperty("Ota.Ram", true);
        v.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        v.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

        // Stored with setIntProperty as a decimal value, unlike the key index, which is stored as
        // hex. Sd.Hierarchy.Version below takes the same number.
        v.setIntProperty("Privileges.Version", 2020000);
        // Privilege values are written as space-separated bytes: one value for implicit
        // issuer-domain privileges and one for applications.
        v.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
        v.setStringProperty("Privileges.Appl.Set", "1E 44 00");

        // Nine colon-separated entries of three bytes each list the privilege combinations
        // accepted for security domains.
        v.setStringProperty("Privileges.Sd.Set",
                "800000:C00000:C10000:A00000:E00000:E10000:804000:C04000:C14000");
        
        v.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        v.setBooleanProperty("Scp.KeySet.3Aes", false);

        v.setIntProperty("Sd.Hierarchy.Version", 2020000);
        // The settings take effect only once they are wrapped in this GpVersion and installed on
        // the APDU builder.
        GpVersion version = new GpVersion(v);
        this.getApduBuilder().setVersion(version);
    }
}
