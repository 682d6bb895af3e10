/*
 * Configures a non-issuer security domain for a card profile that offers few of the inherited card
 * content management commands. The constructor clones the inherited version properties and
 * switches off DELETE, GET STATUS, most INSTALL variants, DAP, most PUT KEY key sets and STORE
 * DATA. It keeps INSTALL for personalization and the OTA key set, strips the SCP settings, and
 * installs the result on the APDU builder as a new GpVersion. ensureSecured is overridden so that
 * securing this domain means selecting it and returning a channel state, with no secure channel
 * set up.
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

public class SmartsimV30SecurityDomain extends Gp211SecurityDomain {


    public SmartsimV30SecurityDomain(IChannel channel, Aid aidInstance) {
        super(channel, aidInstance);

        // Specific Interpretation of smartsim Version + Lifecycle State
        IProperties props = (IProperties) getGpVersion().getProperties().clone();
        // DELETE is switched off together with the sub-options listed with it, so those
        // sub-options do not keep inherited true values.
        props.setBooleanProperty("Cmd.Delete", false);
        props.setBooleanProperty("Cmd.Delete.Key", false);
        props.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        props.setBooleanProperty("Cmd.Delete.Multiple", false);
        props.setBooleanProperty("Cmd.Delete.Related", false);    
        props.setBooleanProperty("Cmd.GetData.FreeSpace", false);    
        props.setStringProperty("Cmd.GetData.FreeSpace.Set", "");    

        // GET STATUS and its P1/P2 options are disabled. Unlike the issuer domain of the same
        // profile, no getStatus override here records failures.
        props.setBooleanProperty("Cmd.GetStatus", false);
        props.setBooleanProperty("Cmd.GetStatus.P1Isd", false);
        props.setBooleanProperty("Cmd.GetStatus.P1Applets", false);
        props.setBooleanProperty("Cmd.GetStatus.P1Packages", false);
        props.setBooleanProperty("Cmd.GetStatus.P2Data", false);

        props.setBooleanProperty("Cmd.InitializeUpdate", false);
        props.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        // INSTALL is switched off along with its load, install and make-selectable P1 options, yet
        // P1Personalization and Install.B1 are set to true. Those sub-keys therefore hold true
        // independently of the parent key.
        props.setBooleanProperty("Cmd.Install", false);
        props.setBooleanProperty("Cmd.Install.Token", false);
        props.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        props.setBooleanProperty("Cmd.Install.P1Load", false); 
        props.setBooleanProperty("Cmd.Install.P1Install", false);
        props.setBooleanProperty("Cmd.Install.P1MakeSelectable", false);
        props.setBooleanProperty("Cmd.Install.P1InstallMakeSelectable", false);
        props.setBooleanProperty("Cmd.Install.P1Extradition", false);
        props.setBooleanProperty("Cmd.Install.P1Personalization", true);

        props.setBooleanProperty("Cmd.Install.Install.B1", true);
        props.setBooleanProperty("Cmd.Install.Install.Ca", false);
        props.setBooleanProperty("Cmd.Install.Install.Ea", false);
        props.setBooleanProperty("Cmd.Load.Dap", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        props.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        props.setBooleanProperty("Cmd.Load.Dap.Rsa", false);

        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        // Among the key sets set in this list, OTA is the only one set to true, with its key index
        // stored as a hex int.
        props.setBooleanProperty("Cmd.PutKey.KeySet.Ota", true);
        props.setHexIntProperty("Cmd.PutKey.KeySet.Ota.Ki", 1);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", false);
        props.setBooleanProperty("Cmd.PutKey.P1Chaining", false);
        props.setBooleanProperty("Cmd.Delete.P1Chaining", false);
        props.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);

        // STORE DATA and both of its encodings are off, so no default encoding is enabled either.
        props.setBooleanProperty("Cmd.StoreData", false);
        props.setBooleanProperty("Cmd.StoreData.Ber", false);
        props.setBooleanProperty("Cmd.StoreData.Dgi", false);
        props.setBooleanProperty("Cmd.StoreData.Ber.Default", false);

        props.setBooleanProperty("Ota.GetResponse", true);
        props.setStringProperty("Ota.Kv.Set", "00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
        props.setBooleanProperty("Ota.Ram", true);
        props.setBooleanProperty("Ota.Ram.GetStatus.Sw6310", false);
        props.setBooleanProperty("Ota.Ram.PutKey.Activation.Rsp", true);

        // Scp is set to false and its related keys are removed instead of being set, leaving no
        // value for them in the new properties.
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
        // reqVersion and keyRepository are not used. The state only records the AID and the
        // requested securityLevel after selection.
        ensureSelected();
        return new GpChannelState(getAid(), securityLevel);
    }

}
