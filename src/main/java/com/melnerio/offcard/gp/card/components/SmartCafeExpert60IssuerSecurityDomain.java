/*
 * Configures the SmartCafe Expert 6.0 issuer security domain by copying the GP properties left by
 * the GP 2.1.1 parent constructor, overriding command and secure channel options, and making the
 * result the APDU builder's version. All work happens in the constructor, and it can only run
 * after super() returns, since it reads both getGpVersion() and getApduBuilder(). The edits are
 * made on a clone, so the properties object held by the inherited GpVersion is not written to. The
 * new GpVersion is built from the finished copy and handed to the builder, which from then on uses
 * these settings.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * SmartCafe Expert 6.0 issuer security domain.
 */
public class SmartCafeExpert60IssuerSecurityDomain
    extends Gp211IssuerSecurityDomain
{
        /** @param channel See parent class description. */
    public
    SmartCafeExpert60IssuerSecurityDomain(
                IChannel                    channel,
                Aid                         aid )
    {
        // Runs first so the inherited GP version and APDU builder exist before they are read
        // below.
        super( channel, aid );

        // modify GP properties:
        IProperties  props = (IProperties)getGpVersion().getProperties().clone();

        // Key deletion and a key identifier in P2 of INITIALIZE UPDATE are switched off for this
        // card.
        props.setBooleanProperty( "Cmd.Delete.Key",                              false   );
        props.setBooleanProperty( "Cmd.InitializeUpdate.P2Kid",                  false   );

        props.setBooleanProperty( "Cmd.Install.Token",                           false   );
        props.setBooleanProperty( "Cmd.Install.Token.Rsa",                       false   );
        props.setBooleanProperty( "Cmd.Install.P1Personalization",               false   );
        props.setBooleanProperty( "Cmd.Install.Install.Ca",                      false   );
        props.setBooleanProperty( "Cmd.Install.Install.Ea",                      false   );

        props.setBooleanProperty( "Cmd.Load.C4Length82",                         true    );

        // The .Kv and .Ki entries in this block are hex integer properties; the delegated
        // management and receipt pairs below get 0x70 and 0x71 with index 1, next to a key set
        // index of 1 and 3-AES secure channel keys.
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Ki",                        1       );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Sc.3Aes",                   true   );

        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dap.Des",                   false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dap.Des.Full",              false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dap.Des.Retail",            false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dap.Rsa",                   false   );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dm.Rsa.Kv",                 0x70 );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dm.Rsa.Ki",                 1       );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dm.Rsa.NotGp",              true    );

        props.setBooleanProperty( "Cmd.PutKey.KeySet.Etsi.Dap.Des",              false   );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Receipt.Des.Kv",            0x71 );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Receipt.Des.Ki",            1       );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Ota",                       false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.ConfLoad.Des",              false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dek.Des",                   false   );

        // STORE DATA is switched from plain BER to DGI, with BER sent via DGI; the DGI set is
        // stored as one colon-separated string value.
        props.setBooleanProperty( "Cmd.StoreData.Ber",                           false    );
        props.setBooleanProperty( "Cmd.StoreData.Dgi",                           true    );
        props.setBooleanProperty( "Cmd.StoreData.BerViaDgi",                     true    );
        props.setStringProperty(  "Cmd.StoreData.Dgi.Set",    "CF:9F66:9F67:9F70:9F7F"    );
        props.setBooleanProperty( "Cmd.StoreData.Ber.Default",                   true    );

        // The secure channel option and the master key set layout are plain string properties, not
        // checked here.
        props.setStringProperty(  "Scp.Option",               "55"                        );
        props.setStringProperty(  "Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC"           );

        // Built only after every override is applied, so the version passed to setVersion reflects
        // the complete property set.
        GpVersion   gpVersion  = new GpVersion( props );

        // make modified GP properties configuration active:
        getApduBuilder().setVersion(gpVersion);
    }
}
