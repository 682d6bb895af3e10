/*
 * Adapts the inherited issuer security domain to a card that leaves out a number of optional
 * command features. After the base constructor runs, the properties of the current GpVersion are
 * cloned, a fixed set of boolean flags is switched off, and a GpVersion built from the clone is
 * set on the APDU builder.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * No install method with extradition.
 *
 */
public class MapleGp211IssuerSecurityDomain extends GpIssuerSecurityDomain {
    
    
    public MapleGp211IssuerSecurityDomain(IChannel channel, Aid aid) {
        super(channel, aid);
        // getGpVersion() is read only after super(channel, aid), so the clone starts from whatever
        // flags the base class established; edits land on the clone, not on the object
        // getGpVersion() returns.
        IProperties cardProperties = (IProperties) this.getGpVersion().getProperties().clone();
        
        // this card does not take the key identifier in initialize update p2
        cardProperties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        
        // the card does not understand an extradition parameter tag in an install command
        cardProperties.setBooleanProperty("Cmd.Install.Install.Ea", false);
        
        // Disables extradition as an INSTALL P1 option, in addition to the Ea parameter tag above.
        cardProperties.setBooleanProperty("Cmd.Install.P1Extradition", false);
        
        // the card does not support the 'Key Identifier and Key Version Number' parameter for the DELETE command
        cardProperties.setBooleanProperty("Cmd.Delete.Key", false);
        // Also switched off: deleting all key versions, install tokens, the make-selectable,
        // extradition and personalization P1 options, and the Ca install tag.
        cardProperties.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        cardProperties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        cardProperties.setBooleanProperty("Cmd.Install.Token", false);
        cardProperties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        cardProperties.setBooleanProperty("Cmd.Install.P1MakeSelectable", false);
        cardProperties.setBooleanProperty("Cmd.Install.P1Extradition", false);
        cardProperties.setBooleanProperty("Cmd.Install.P1Personalization", false);
        cardProperties.setBooleanProperty("Cmd.Install.Install.Ca", false);
        cardProperties.setBooleanProperty("Cmd.Install.Install.Ea", false);
        
        // LOAD gets no DAP, neither in general nor in any DES or RSA variant.
        cardProperties.setBooleanProperty("Cmd.Load.Dap", false);
        cardProperties.setBooleanProperty("Cmd.Load.Dap.Des", false);
        cardProperties.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        cardProperties.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        cardProperties.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
        
        // PUT KEY is disabled for each listed key set type, among them the DAP, Dm, Etsi, Generic,
        // Receipt and Sc sets.
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Generic", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Des", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.DesMaster", false);
        
        // The adjusted flags reach the APDU builder only through this GpVersion and the setVersion
        // call.
        GpVersion gpVersion = new GpVersion(cardProperties);
        this.getApduBuilder().setVersion(gpVersion);
    }
}
