/*
 * Adapts the command profile of an issuer security domain. It clones the properties of the version
 * the parent constructor set up, then overrides single keys. It turns GET DATA key-info chaining,
 * free space and extended GET STATUS data on. It turns DAP verification, tokens and DAP and RSA
 * key sets off. It enables STORE DATA in both BER and DGI, adds OTA settings and sets the SCP
 * master key set. It then installs the result on the APDU builder as a new GpVersion. Keys not
 * named here keep the parent's cloned values.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Specific adaptations for the Universim Cassiopeia issuer security domain.
 */
public class UniversimCassiopeiaIssuerSecurityDomain extends
        Gp211IssuerSecurityDomain
{
    public UniversimCassiopeiaIssuerSecurityDomain(IChannel channel, Aid aid)
    {
        // This must run first so that getGpVersion returns the parent's version, which is the base
        // that gets cloned.
        super(channel, aid);

        IProperties v = (IProperties) this.getGpVersion().getProperties()
                .clone();

        v.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        v.setBooleanProperty("Cmd.GetFreeSpace", true);
        v.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        v.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
        v.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        v.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
        // Every DAP option for LOAD is switched off: the general flag and the DES (full and
        // retail) and RSA variants. The matching DAP key sets are switched off further down.
        v.setBooleanProperty("Cmd.Load.Dap", false);
        v.setBooleanProperty("Cmd.Load.Dap.Des", false);
        v.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        v.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        v.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
        // Delegated-management tokens are disabled, as are the extradition and personalization
        // forms of INSTALL.
        v.setBooleanProperty("Cmd.Install.Token", false);
        v.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        v.setBooleanProperty("Cmd.Install.P1Extradition", false);
        v.setBooleanProperty("Cmd.Install.P1Personalization", false);
        v.setBooleanProperty("Cmd.Install.Install.B1", true);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        // Only the OTA key set is enabled, with key index 1 stored as a hex integer.
        // Confidential-load DES is off, unlike the domain variant that enables it.
        v.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        v.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
        v.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        v.setBooleanProperty("Cmd.StoreData", true);
        v.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        v.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        v.setBooleanProperty("Cmd.StoreData.Ber", true);
        v.setBooleanProperty("Cmd.StoreData.Dgi", true);
        // With both formats on, these two flags make DGI the default, not BER.
        v.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        v.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        v.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");

        // GET RESPONSE is used for OTA, and the OTA key versions are given as a space-separated
        // byte list.
        v.setBooleanProperty("Ota.GetResponse", true);
        v.setStringProperty("Ota.Kv.Set",
                "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        v.setBooleanProperty("Ota.Ram", true);
        v.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        v.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

        v.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        // The changes take effect only once they are wrapped in this GpVersion and passed to the
        // APDU builder.
        GpVersion version = new GpVersion(v);
        this.getApduBuilder().setVersion(version);
    }
}
