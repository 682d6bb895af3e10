/*
 * Adjusts the Gp22SecurityDomain profile with nearly the same overrides as the S2 issuer class.
 * The constructor clones the inherited properties, applies the overrides and installs them on the
 * APDU builder as a new GpVersion. Compared with SmartsimCxS2IssuerSecurityDomain, it enables
 * extradition installs and Cmd.PutKey.StaticDek and disables the DM and receipt key sets. It does
 * not touch free-space queries, install tokens or DAP key sets. SmartsimCxS4SecurityDomain builds
 * on this class.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimCxS2SecurityDomain extends Gp22SecurityDomain
{
    /**
     * Constructor.
     * @param channel IChannel
     * @param aid Aid
     */
    public SmartsimCxS2SecurityDomain(IChannel channel, Aid aid)
    {
        // Must run before the clone below, which reads the profile the superclass constructor has
        // set up.
        super(channel, aid);

        IProperties properties = (IProperties) getGpVersion().getProperties().clone();
        properties.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        properties.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        properties.setBooleanProperty("Cmd.GetStatus.AssociatedSd", true);
        properties.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        properties.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
        properties.setStringProperty("Cmd.GetStatus.SearchCriteria.Set", "FE");
        // Extradition installs are enabled here, which none of the issuer classes set.
        properties.setBooleanProperty("Cmd.Install.P1Extradition", true);
        properties.setBooleanProperty("Cmd.Install.P1RegistryUpdate", true);
        properties.setBooleanProperty("Cmd.Load.Confidential.Des", true);
        properties.setBooleanProperty("Cmd.PutKey.StaticDek", true);
        // DM and receipt key sets are off for PUT KEY, while the OTA key set (Ki 1) and the
        // confidential-load key set (Kv 117, Ki 1) are on.
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Kv", 117);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.ConfLoad.Des.Ki", 1);
        // STORE DATA accepts BER and DGI forms with DGI as the default, matching both Cx issuer
        // classes.
        properties.setBooleanProperty("Cmd.StoreData", true);
        properties.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        properties.setBooleanProperty("Cmd.StoreData.Ber", true);
        properties.setBooleanProperty("Cmd.StoreData.Dgi", true);
        properties.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        properties.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        properties.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");
        properties.setStringProperty("Lcs.Specific.Set", "06|SELECTABLE&DEACTIVATED");
        properties.setStringProperty("Privileges.Gp22.Isd.Implicit", "00 7E 00");
        properties.setBooleanProperty("Ota.GetResponse", true);
        properties.setStringProperty("Ota.Kv.Set", "40 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        properties.setBooleanProperty("Ota.Ram", true);
        properties.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        properties.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);
        properties.setStringProperty("Scp.Option", "55");
        properties.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        // Off here; SmartsimCxS4SecurityDomain sets it to true.
        properties.setBooleanProperty("Scp.KeySet.3Aes", false);
        properties.setBooleanProperty("Http.Ram", true);
        GpVersion gpVersion = new GpVersion(properties);
        getApduBuilder().setVersion(gpVersion);
    }
}
