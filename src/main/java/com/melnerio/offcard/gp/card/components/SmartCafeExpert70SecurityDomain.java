/*
 * Configures the SmartCafe Expert 7.0 security domain and supplies install data for a
 * supplementary security domain on it. The constructor does not build on the TE parent's GP
 * version; it starts from a copy of GpVersion.V22's properties, adds DAP key versions and index
 * values, 3-AES key set support and DGI-based STORE DATA settings, and makes the result the APDU
 * builder's version. getSsdInstallData reuses the TE install data class with the two-byte value C0
 * 24, the same value the 6.0 security domain passes.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

/**
 * SmartCafe Expert 7.0 GP 2.2 security domain.
 */
public class SmartCafeExpert70SecurityDomain
    extends SmartCafeExpertTeSecurityDomain
{
        /** @return The installation data for instantiating a TE
            SSD to install on this type. */
    public static ISsdInstallData
    getSsdInstallData()
    {
        // Returns a new object on each call, so one caller's changes to it do not reach another.
        return new SmartCafeExpertTeSecurityDomain.SmartCafeExpertTeSsdInstallData( new Bytes( "C0 24" ) );
    }

        /** @param channel See parent class description. */
    public
    SmartCafeExpert70SecurityDomain(
                IChannel                    channel,
                Aid                         aid )
    {
        // super() must complete so the APDU builder exists; the version it configured is replaced
        // at the end.
        super( channel, aid );

        // Custom GP properties:
        // - initialize with version's properties and overwrite
        IProperties props = (IProperties)GpVersion.V22.getProperties().clone();

        // Key deletion is on, INITIALIZE UPDATE omits the P2 key identifier, and personalization
        // and the Ca and Ea install variants are off.
        props.setBooleanProperty( "Cmd.Delete.Key",                           true    );
        props.setBooleanProperty( "Cmd.InitializeUpdate.P2Kid",               false   );
        props.setBooleanProperty( "Cmd.Install.P1Personalization",            false   );
        props.setBooleanProperty( "Cmd.Install.Install.Ca",                   false   );
        props.setBooleanProperty( "Cmd.Install.Install.Ea",                   false   );

        // C4Length82 is off, and confidential load is enabled for DES and AES.
        props.setBooleanProperty( "Cmd.Load.C4Length82",                      false   );
        props.setBooleanProperty( "Cmd.Load.Confidential.Des",                true    );
        props.setBooleanProperty( "Cmd.Load.Confidential.Aes",                true    );

        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Ki",                     1       );
        // DAP key versions 0x74, 0x72 and 0x73 with index 1 equal the values the 6.4k security
        // domain uses for the same three key sets.
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Des.Full.Kv",        0x74 );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Des.Full.Ki",        1       );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Des.Retail.Kv",      0x72 );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Des.Retail.Ki",      1       );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Rsa.Kv",             0x73 );
        props.setHexIntProperty(  "Cmd.PutKey.KeySet.Dap.Rsa.Ki",             1       );

        // The RSA delegated management key set is disabled, while its NotGp option is set to true.
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dm.Rsa",                 false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dm.Rsa.NotGp",           true    );

        props.setBooleanProperty( "Cmd.PutKey.KeySet.Etsi.Dap.Des",           false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Receipt.Des",            false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Ota",                    false   );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.ConfLoad.Des",           true    );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.ConfLoad.Des",           true    );
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Dek.Des",                false   );

        // The SET STATUS option for marking the domain personalized via P2 is turned off.
        props.setBooleanProperty( "Cmd.SetStatus.P2SdPersonalized",           false   );

        // STORE DATA uses DGI, with BER sent via DGI and the same DGI set string as the 7.0 issuer
        // domain.
        props.setBooleanProperty( "Cmd.StoreData.Ber",                        false    );
        props.setBooleanProperty( "Cmd.StoreData.Dgi",                        true    );
        props.setBooleanProperty( "Cmd.StoreData.BerViaDgi",                  true    );
        props.setStringProperty(  "Cmd.StoreData.Dgi.Set",                    "CF:9F66:9F67:9F70:9F7F"    );
        props.setBooleanProperty( "Cmd.StoreData.Ber.Default",                true    );

        // 3-AES is enabled both for PUT KEY key sets and for secure channel key sets.
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Sc.3Aes",                true   );
        props.setBooleanProperty( "Scp.KeySet.3Aes",                          true   );

        // Applied last so the builder gets a version built from every override above.
        getApduBuilder().setVersion(new GpVersion( props ));
    }
}
