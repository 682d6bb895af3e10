/*
 * Adapts an issuer security domain's command profile by cloning the properties of the parent's
 * version and overriding keys. It turns off related-object DELETE, all DAP options, tokens,
 * INSTALL personalization and Ea, and the RSA DM and DES receipt key sets. It enables free space,
 * STORE DATA with DGI as the default and the OTA key set. Its OTA settings differ from the other
 * issuer variants: GET RESPONSE is off, status word 6310 handling is on, and it uses a different
 * key version list. The result goes to the APDU builder as a new GpVersion.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Specific adaptations for the Security Domain.
 */
public class UniversimJupiterIssuerSecurityDomain extends Gp211IssuerSecurityDomain
{

    /**
     * Ctor.
     *
     * @param channel
     *            channel.
     * @param aid
     *            aid.
     */
    public UniversimJupiterIssuerSecurityDomain(IChannel channel, Aid aid)
    {
        // This must run first so that getGpVersion below returns the parent's version, which is
        // the clone source.
        super(channel, aid);

        IProperties v = (IProperties) this.getGpVersion().getProperties().clone();        
        
        // Deletion of related objects is turned off. No other variant in this package changes this
        // key.
        v.setBooleanProperty("Cmd.Delete.Related", false);
        v.setBooleanProperty("Cmd.GetData.KeyInfo.P1Chaining", true);
        v.setBooleanProperty("Cmd.GetFreeSpace", true);
        v.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        // LOAD DAP in every form (general, DES full and retail, RSA) is disabled together with the
        // matching PUT KEY DAP key sets.
        v.setBooleanProperty("Cmd.Load.Dap", false);
        v.setBooleanProperty("Cmd.Load.Dap.Des", false);
        v.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        v.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        v.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
        v.setBooleanProperty("Cmd.Install.Token", false);
        v.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        v.setBooleanProperty("Cmd.Install.P1Personalization", false);
        v.setBooleanProperty("Cmd.Install.Install.Ea", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        v.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        v.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
        v.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        v.setBooleanProperty("Cmd.StoreData", true);
        v.setBooleanProperty("Cmd.StoreData.Ber", true);
        v.setBooleanProperty("Cmd.StoreData.Dgi", true);
        v.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        v.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        v.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:4F:66");

        // Unlike the other issuer variants, OTA does not use GET RESPONSE here, and status word
        // 6310 handling on GET STATUS is turned on.
        v.setBooleanProperty("Ota.GetResponse", false);
        // This key version list differs from the one the other variants set.
        v.setStringProperty("Ota.Kv.Set", "40 41 42 43 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F");
        v.setBooleanProperty("Ota.Ram", true);
        v.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", true);
        v.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

        v.setStringProperty("Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC");
        v.setBooleanProperty("Scp.KeySet.3Aes", false);
        // The property changes reach the APDU builder only through this GpVersion.
        GpVersion version = new GpVersion(v);
        this.getApduBuilder().setVersion(version);
    }
}
