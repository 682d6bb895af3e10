/*
 * Configures an issuer security domain for a card profile that is driven without a GlobalPlatform
 * secure channel. The constructor clones the inherited version properties, turns off the
 * INITIALIZE UPDATE, DAP and SCP key set options, and turns on the OTA and STORE DATA options. It
 * then removes the SCP keys and installs the result on the APDU builder. ensureSecured only
 * selects the domain. getStatus and isSecurable share the _securedLifeCycleState flag: a failed
 * GET STATUS sets or clears it, and isSecurable reads it, so the answer of isSecurable depends on
 * the last failed GET STATUS.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.keysets.GpKeySetCache;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.CardException;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

public class SmartsimV30IssuerSecurityDomain extends Gp211IssuerSecurityDomain {
    /**
     * Starts false. Every CardException from getStatus overwrites it, while a successful GET
     * STATUS leaves it untouched, so it always reflects the most recent failure.
     */
    private boolean _securedLifeCycleState;

    public SmartsimV30IssuerSecurityDomain(IChannel channel, Aid aidInstance) {
        super(channel, aidInstance);

        // Specific Interpretation of smartsim Version + Lifecycle State
        IProperties props = (IProperties) getGpVersion().getProperties().clone();
        // Key deletion and GET DATA free space are switched off here, while the separate
        // Cmd.GetFreeSpace switch below is switched on.
        props.setBooleanProperty("Cmd.Delete.Key", false);
        props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        props.setBooleanProperty("Cmd.GetData.FreeSpace", false);    
        props.setStringProperty("Cmd.GetData.FreeSpace.Set", "");    

        props.setBooleanProperty("Cmd.GetFreeSpace", true);
        props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
        props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);

        // INITIALIZE UPDATE and the secure channel key sets are disabled, in line with Scp being
        // set to false further down.
        props.setBooleanProperty("Cmd.InitializeUpdate", false);
        props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        props.setBooleanProperty("Cmd.Install.Token", false);
        props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        props.setIntProperty("Cmd.Rsa.KeyLength", 1024);
        props.setBooleanProperty("Cmd.Install.P1Personalization", true);

        props.setBooleanProperty("Cmd.Install.Install.Native", true);
        props.setBooleanProperty("Cmd.Install.Install.B0", true);
        props.setBooleanProperty("Cmd.Install.Install.B1", true);
        props.setBooleanProperty("Cmd.Load.Dap", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);

        props.setHexIntProperty("Cmd.PutKey.KeySet.Kv.Min", 0);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", false);
        props.setBooleanProperty("Cmd.PutKey.P1Chaining", false);
        props.setBooleanProperty("Cmd.Delete.P1Chaining", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false); 

        props.setBooleanProperty("Cmd.StoreData", true);
        props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        props.setBooleanProperty("Cmd.StoreData.Ber", true);
        props.setBooleanProperty("Cmd.StoreData.Dgi", true);
        props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true); 
        props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:66");

        props.setBooleanProperty("Ota.GetResponse", true);
        props.setStringProperty("Ota.Kv.Set", "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        props.setBooleanProperty("Ota.Ram", true);
        props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

        // Scp is set to false, and its related keys are removed outright rather than set, so the
        // new properties hold no value for them at all. isSecurable reads Scp back with a default
        // of true.
        props.setBooleanProperty("Scp", false);
        props.remove("Scp.Version");
        props.remove("Scp.KeySet.3Des");
        props.remove("Scp.KeySet.DesMaster");
        props.remove("Scp.KeySet.DesMaster.Set");


        GpVersion newVersion = new GpVersion(props);
        getApduBuilder().setVersion(newVersion);
    }

    @Override
    public GpChannelState ensureSecured(int reqVersion, GpKeyRepository keyRepository, GpSecureChannel.SecurityLevel securityLevel) throws TerminalException {
        // Selection is the only card interaction. reqVersion and keyRepository play no part, and
        // the returned state just pairs the AID with the requested securityLevel, with no command
        // beyond SELECT.
        ensureSelected();
        return new GpChannelState(getAid(), securityLevel);
    }

    /**
     * Remembers whether GET STATUS was rejected with 6D00 outside an OTA session.
     */
    @Override
    protected Bytes getStatus(int p1, int p2, Bytes aids) throws TerminalException {
        try {
            return super.getStatus(p1, p2, aids);
        } catch (CardException e) {
            // For example, SW 6D00 with the OTA channel closed sets the flag to true. The same
            // 6D00 during an open OTA session, or any other status word, sets it to false.
            if(!getOtaChannel().isOpen() && (e.getStatusWord() == 0x6D00)) {
                _securedLifeCycleState = true;
            } else {
                _securedLifeCycleState = false;
            }
            // The exception is rethrown in every case. The flag is only a side record for
            // isSecurable, not a recovery.
            throw e;
        }
    }

    @Override
    public boolean isSecurable() {
        // This branch runs when Scp reads false (it defaults to true if the key is absent) and no
        // 6D00 rejection has been recorded; the domain then counts as securable without any keys.
        // For example, Scp=false with flag=false returns true, while Scp=false with flag=true
        // falls through to the key set cache.
        if(getGpVersion().getProperties().getBooleanProperty("Scp", true) == false && !_securedLifeCycleState) {
            return true;
        }

        // Otherwise the result comes from the cache alone: true if hasGpScp() or isRecentOta()
        // returns true.
        GpKeySetCache keySetRepository = getKeySetCache();
        return keySetRepository.hasGpScp() || keySetRepository.isRecentOta();
    }

}
