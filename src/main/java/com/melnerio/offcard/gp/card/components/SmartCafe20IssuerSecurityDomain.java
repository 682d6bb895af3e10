package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Issuer security domain of SmartCafe 2.0 cards, without DAP support.
 *
 */
public class SmartCafe20IssuerSecurityDomain extends Gp201IssuerSecurityDomain {

    public SmartCafe20IssuerSecurityDomain(IChannel channel, Aid aid) {
        super(channel, aid);
        // Starts from a clone of the GP 2.0.1 properties and only overrides them, leaving the
        // inherited object unchanged.
        IProperties cardProperties = (IProperties) this.getGpVersion().getProperties().clone();
        
        // the properties from Gp201 are used:
        
        cardProperties.setBooleanProperty("Cmd.Delete.Key.AllVersions", false);
        
        // DELETE accepts only one component per command.
        cardProperties.setBooleanProperty("Cmd.Delete.Multiple", false);
        
        // no GET DATA for free space
        cardProperties.setBooleanProperty("Cmd.GetData.FreeSpace", false);
        
        // Empty set, consistent with the free space flag being off.
        cardProperties.setStringProperty("Cmd.GetData.FreeSpace.Set", "");
        
        // no key identifier in initialize update p2
        cardProperties.setBooleanProperty("Cmd.InitializeUpdate.P2Kid", false);
        
        // Turns on the C4 length form named by this property for LOAD.
        cardProperties.setBooleanProperty("Cmd.Load.C4Length82", true);
        
        // the card does not support DAP verification for loads
        cardProperties.setBooleanProperty("Cmd.Load.Dap", false);
        
        // All DAP variants are off, together with the general flag above.
        cardProperties.setBooleanProperty("Cmd.Load.Dap.Des", false);
        
        cardProperties.setBooleanProperty("Cmd.Load.Dap.Des.Full", false);
        
        cardProperties.setBooleanProperty("Cmd.Load.Dap.Des.Retail", false);
        
        cardProperties.setBooleanProperty("Cmd.Load.Dap.Rsa", false);
        
        // no token support in 'Install(for install)'
        cardProperties.setBooleanProperty("Cmd.Install.Token", false);
        
        cardProperties.setBooleanProperty("Cmd.Install.Token.Rsa", false);
        
        cardProperties.setBooleanProperty("Cmd.Install.Install.Ca", false);
        
        // the card does not understand an extradition parameter tag in an install command
        cardProperties.setBooleanProperty("Cmd.Install.Install.Ea", false);
        
        // this card supports only this DES key types at this key identifier:
        cardProperties.setHexIntProperty("Cmd.PutKey.DesId", 0x81);	
        
        // Enables the RSA key format named by this property for PUT KEY.
        cardProperties.setBooleanProperty("Cmd.PutKey.RsaVisa201", true);
    
        // Key identifier 1. It is set as a hex int, so 1 and 0x01 are the same value.
        cardProperties.setHexIntProperty("Cmd.PutKey.KeySet.Ki", 1);
        
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des", false);
        
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Full", false);
        
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Des.Retail", false);
        
        // the card does not support RSA DAP keys
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dap.Rsa", false);
        
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dm.Rsa", false);
        
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Etsi.Dap.Des", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Receipt.Des", false);
        // this card does not support the issuer key type for OTA support
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Ota", false);
        // Confidential-load and DEK DES key sets are not offered by PUT KEY on this card.
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.ConfLoad.Des", false);
        cardProperties.setBooleanProperty("Cmd.PutKey.KeySet.Dek.Des", false);
        
        // The clone with all overrides takes effect only once it is handed to the APDU builder
        // here.
        GpVersion gpVersion = new GpVersion(cardProperties);
        this.getApduBuilder().setVersion(gpVersion);
    }
}
