/*
 * Configures the SmartCafe Expert 7.0 issuer security domain. Its property base is a copy of
 * GpVersion.V22's properties, not the GP 2.1.1 parent's version, so what the parent constructor
 * configured is replaced, not extended, when the new version is set on the APDU builder. The
 * overrides are close to those of the 6.0 issuer domain, but here key deletion and confidential
 * loading are on and the C4 length option is off.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * SmartCafe Expert 7.0 issuer security domain.
 */
public class SmartCafeExpert70IssuerSecurityDomain
    extends Gp211IssuerSecurityDomain
{
        /** @param channel See parent class description. */
    public
    SmartCafeExpert70IssuerSecurityDomain(
                IChannel                    channel,
                Aid                         aid )
    {
        // The parent still runs first because getApduBuilder() below depends on it; the version it
        // set is overwritten at the end.
        super( channel, aid );

        // modify GP properties:
        IProperties  props = (IProperties)GpVersion.V22.getProperties().clone();

        // Key deletion is enabled, while INITIALIZE UPDATE still omits the key identifier in P2.
        props.setBooleanProperty( "Cmd.Delete.Key",                              true    );
        props.setBooleanProperty( "Cmd.InitializeUpdate.P2Kid",                  false   );

        props.setBooleanProperty( "Cmd.Install.Token",                           false   );
        props.setBooleanProperty( "Cmd.Install.Token.Rsa",                       false   );
        props.setBooleanProperty( "Cmd.Install.P1Personalization",               false   );
        props.setBooleanProperty( "Cmd.Install.Install.Ca",                      false   );
        props.setBooleanProperty( "Cmd.Install.Install.Ea",                      false   );

        // C4Length82 is off here, and confidential load is enabled for both DES and AES.
        props.setBooleanProperty( "Cmd.Load.C4Length82",                         false   );
        props.setBooleanProperty( "Cmd.Load.Confidential.Des",                   true    );
        props.setBooleanProperty( "Cmd.Load.Confidential.Aes",                   true    );

        // The key set index, 3-AES flag, delegated management (0x70) and receipt (0x71) key
        // versions match the 6.0 issuer domain's values.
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
        props.setBooleanProperty( "Cmd.PutKey.KeySet.ConfLoad.Des",              true    );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.ConfLoad.Des",              true    );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dek.Des",                   false   );

        // STORE DATA uses DGI, with BER sent via DGI, and the same DGI set string as the 6.0
        // issuer domain.
        props.setBooleanProperty( "Cmd.StoreData.Ber",                           false    );
        props.setBooleanProperty( "Cmd.StoreData.Dgi",                           true    );
        props.setBooleanProperty( "Cmd.StoreData.BerViaDgi",                     true    );
        props.setStringProperty(  "Cmd.StoreData.Dgi.Set",    "CF:9F66:9F67:9F70:9F7F"    );
        props.setBooleanProperty( "Cmd.StoreData.Ber.Default",                   true    );

        // The secure channel option and the master key set layout are stored as text values and
        // not parsed here.
        props.setStringProperty(  "Scp.Option",               "55"                        );
        props.setStringProperty(  "Scp.KeySet.DesMaster.Set", "CMK/xMK:ISK:KMC"           );

        // Built from the V22-based copy after all overrides, then made active on the builder.
        GpVersion   gpVersion  = new GpVersion( props );

        // make modified GP properties configuration active:
        getApduBuilder().setVersion(gpVersion);
    }
}
