/*
 * Adapts the Gp211SecurityDomain profile for a card that supports few card-management commands and
 * no secure channel. The constructor lets the superclass build its profile and copies the
 * properties. It switches most command families off but keeps personalization installs, the OTA
 * key set and OTA RAM handling, and removes the secure-channel entries. It then installs the
 * result on the APDU builder as a new GpVersion. ensureSecured matches that profile: it only
 * selects the domain and reports a channel state instead of running a handshake.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel;
import com.melnerio.offcard.gp.keysets.GpKeyRepository;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimAviorSecurityDomain extends Gp211SecurityDomain
{
    /**
     * Constructor.
     * @param channel IChannel
     * @param aid Aid
     */
    public SmartsimAviorSecurityDomain(IChannel channel, Aid aid)
    {
        // Must come first, since getGpVersion() below reads from the object the superclass
        // constructor has just built.
        super(channel, aid);

        // A clone is edited, not the inherited property object, so these changes only take effect
        // once wrapped in the new GpVersion at the end.
        IProperties properties = (IProperties) getGpVersion().getProperties().clone();
        // Deletion in every form is disabled, and so are the free-space query and all GET STATUS
        // variants below.
        properties.setBooleanProperty("Cmd.Delete", false);
        properties.setBooleanProperty("Cmd.Delete.Key", false);
        properties.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        properties.setBooleanProperty("Cmd.Delete.Multiple", false);
        properties.setBooleanProperty("Cmd.Delete.Related", false);
        properties.setBooleanProperty("Cmd.GetData.FreeSpace", false);
        properties.setStringProperty("Cmd.GetData.FreeSpace.Set", "");
        properties.setBooleanProperty("Cmd.GetStatus", false);
        properties.setBooleanProperty("Cmd.GetStatus.P1Isd", false);
        properties.setBooleanProperty("Cmd.GetStatus.P1Applets", false);
        properties.setBooleanProperty("Cmd.GetStatus.P1Packages", false);
        properties.setBooleanProperty("Cmd.GetStatus.P2Data", false);
        // INITIALIZE UPDATE is switched off, in line with ensureSecured below, which never opens a
        // secure channel.
        properties.setBooleanProperty("Cmd.InitializeUpdate", false);
        properties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        // Of the INSTALL variants, only the personalization P1 and the B1 option stay enabled;
        // load, install, make-selectable and extradition are all off.
        properties.setBooleanProperty("Cmd.Install", false);
        properties.setBooleanProperty("Cmd.Install.Token", false);
        properties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        properties.setBooleanProperty("Cmd.Install.P1Load", false);
        properties.setBooleanProperty("Cmd.Install.P1Install", false);
        properties.setBooleanProperty("Cmd.Install.P1MakeSelectable", false);
        properties.setBooleanProperty("Cmd.Install.P1InstallMakeSelectable", false);
        properties.setBooleanProperty("Cmd.Install.P1Extradition", false);
        properties.setBooleanProperty("Cmd.Install.P1Personalization", true);
        properties.setBooleanProperty("Cmd.Install.Install.B1", true);
        properties.setBooleanProperty("Cmd.Install.Install.Ca", false);
        properties.setBooleanProperty("Cmd.Install.Install.Ea", false);
        // DAP on LOAD is off in every form, and PUT KEY is off for the DAP, DM, receipt,
        // secure-channel and confidential-load key sets; the OTA key set, with Ki 1, is the one
        // turned on.
        properties.setBooleanProperty("Cmd.Load.Dap", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Des", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        properties.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", false);
        properties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        properties.setBooleanProperty("Cmd.StoreData", false);
        properties.setBooleanProperty("Cmd.StoreData.Ber", false);
        properties.setBooleanProperty("Cmd.StoreData.Dgi", false);
        properties.setBooleanProperty("Cmd.StoreData.Ber.Default", false);
        properties.setBooleanProperty("Ota.GetResponse", false);
        // Space-separated list of sixteen values; the Cx classes use the same list except that its
        // first entry is 40 instead of 00.
        properties.setStringProperty("Ota.Kv.Set", "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        // OTA RAM is on with Sw6310 handling for GET STATUS, while Ota.GetResponse is off, the
        // reverse of the Cx classes.
        properties.setBooleanProperty("Ota.Ram", true);
        properties.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", true);
        properties.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);
        // Secure-channel support is turned off, and its version and key-set entries are removed
        // rather than overwritten.
        properties.setBooleanProperty("Scp", false);
        properties.remove("Scp.Version");
        properties.remove("Scp.KeySet.3Des");
        properties.remove("Scp.KeySet.DesMaster");
        properties.remove("Scp.KeySet.DesMaster.Set");
        GpVersion gpVersion = new GpVersion(properties);
        getApduBuilder().setVersion(gpVersion);
    }

    /**
     * Selects this domain without opening a secure channel and returns a
     * channel state at the requested security level.
     * @param keysetIndex int
     * @param keyRepository GpKeyRepository
     * @param securityLevel SecurityLevel
     * @throws TerminalException
     * @return GpChannelState
     */
    @Override
    public GpChannelState ensureSecured(int keysetIndex,
                                GpKeyRepository keyRepository,
                                GpSecureChannel.SecurityLevel securityLevel) throws TerminalException
    {
        // Selection is still done so the card addresses this domain; the returned state simply
        // carries this domain's AID and the caller's security level as given, with no key
        // exchange.
        ensureSelected();
        return new GpChannelState(getAid(), securityLevel);
    }
}
