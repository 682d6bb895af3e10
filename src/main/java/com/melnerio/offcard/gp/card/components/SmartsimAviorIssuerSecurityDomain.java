/*
 * Adapts the inherited GP 2.1.1 issuer security domain to a card that is reached without a GP
 * secure channel. The constructor clones the version properties and enables GET STATUS extras,
 * STORE DATA in BER and DGI, OTA key sets and OTA RAM options. It disables INITIALIZE UPDATE, DAP
 * and tokens, sets Scp to false and installs the result. ensureSecured() only selects the domain.
 * getStatus() records in a flag whether a failure looked like a secured life cycle state, and
 * isSecurable() reads that flag.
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

/**
 * Issuer security domain of the Smartsim AVIOR card platform.
 */
public class SmartsimAviorIssuerSecurityDomain extends
        Gp211IssuerSecurityDomain {
    /**
     * Written only when getStatus() fails with a CardException, and never reset on success, so it
     * reflects the most recent failed GET STATUS.
     */
    private boolean _securedLifeCycleState;

    public SmartsimAviorIssuerSecurityDomain(IChannel channel, Aid aid) {
        super(channel, aid);

        IProperties props = (IProperties) getGpVersion()
                .getProperties().clone();
        props.setBooleanProperty("Cmd.Delete.Key", false);
        props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        props.setBooleanProperty("Cmd.GetData.FreeSpace", false);
        props.setStringProperty("Cmd.GetData.FreeSpace.Set", "");
        props.setBooleanProperty("Cmd.GetFreeSpace", true);
        props.setBooleanProperty("Cmd.GetStatus.P1PackagesAppletClasses", true);
        props.setBooleanProperty("Cmd.GetStatus.P2RegistryData", true);
        props.setBooleanProperty("Cmd.GetStatus.PackageVersion", true);
        props.setBooleanProperty("Cmd.GetStatus.ScpRegData", true);
        props.setBooleanProperty("Cmd.InitializeUpdate", false);
        props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        props.setBooleanProperty("Cmd.Install.Token", false);
        props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        props.setBooleanProperty("Cmd.Install.P1Personalization", true);
        props.setBooleanProperty("Cmd.Install.Install.Native", true);
        props.setBooleanProperty("Cmd.Install.Install.B0", true);
        props.setBooleanProperty("Cmd.Install.Install.B1", true);
        props.setBooleanProperty("Cmd.Load.Dap", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Kv.Min", 0x00);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        // OTA key sets use key index 0x01; Ota.Kv.Set lists the 16 accepted key set versions 00 to
        // 0F.
        props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 0x01);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        props.setBooleanProperty("Cmd.StoreData", true);
        props.setBooleanProperty("Cmd.StoreData.P1Ber", true);
        props.setBooleanProperty("Cmd.StoreData.P1Dgi", true);
        props.setBooleanProperty("Cmd.StoreData.Ber", true);
        props.setBooleanProperty("Cmd.StoreData.Dgi", true);
        props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        props.setBooleanProperty("Cmd.StoreData.Dgi.Default", true);
        props.setStringProperty("Cmd.StoreData.Ber.Set", "42:45:66");

        props.setBooleanProperty("Ota.GetResponse", false);
        props.setStringProperty("Ota.Kv.Set",
                "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        props.setBooleanProperty("Ota.Ram", true);
        props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", true);
        props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

        // Security domain is not secured by GP SCP
        props.setBooleanProperty("Scp", false);
        // Dropping the SCP entries along with Scp=false leaves no SCP version or key set options
        // in the derived GpVersion.
        props.remove("Scp.Version");
        props.remove("Scp.KeySet.3Des");
        props.remove("Scp.KeySet.DesMaster");
        props.remove("Scp.KeySet.DesMaster.Set");

        GpVersion version = new GpVersion(props);
        getApduBuilder().setVersion(version);
    }

    @Override
    public GpChannelState ensureSecured(int keySetVersion,
            GpKeyRepository keyRepository,
            GpSecureChannel.SecurityLevel securityLevel)
            throws TerminalException {
        // The domain is selected, but no INITIALIZE UPDATE is sent. The returned state carries
        // only the AID and the requested level, and the key set version and repository are not
        // consulted.
        ensureSelected();
        // No secure channel is opened
        return new GpChannelState(getAid(), securityLevel);
    }

    @Override
    protected Bytes getStatus(int subset, int occurrence, Bytes criteria)
            throws TerminalException {
        try {
            return super.getStatus(subset, occurrence, criteria);
        } catch (CardException e) {
            // The flag becomes true only for status word 6D00 while no OTA channel is open; any
            // other card error sets it to false. The exception is always rethrown, so callers
            // still see the failure. Exceptions that are not CardException leave the flag
            // unchanged.
            if (!getOtaChannel().isOpen()
                    && (e.getStatusWord() == 0x6D00)) {
                _securedLifeCycleState = true;
            } else {
                _securedLifeCycleState = false;
            }
            throw e;
        }
    }

    @Override
    public boolean isSecurable() {
        // Scp defaults to true when the property is missing, but the constructor sets it to false.
        // So on this card the key set check runs only after a GET STATUS has failed with 6D00
        // outside OTA; otherwise the method returns true. In that check, a GP SCP key set or a
        // recent OTA is enough.
        if (getGpVersion().getProperties().getBooleanProperty("Scp", true)
                || _securedLifeCycleState) {
            GpKeySetCache keySetCache = getKeySetCache();
            return keySetCache.hasGpScp() || keySetCache.isRecentOta();
        }
        return true;
    }
}
