package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IProperties;

/**
 * SmartCafe Expert 6.0 security domain.
 */
public class SmartCafeExpert60SecurityDomain
    extends SmartCafeExpertTeSecurityDomain
{
        /** @return The installation data for instantiating a 6.0
            SSD to install on this type. */
    public static ISsdInstallData
    getSsdInstallData()
    {
        // This is the same TE install data, with the same "C0 24" argument, that the 7.0 security
        // domain returns.
        return new SmartCafeExpertTeSecurityDomain.SmartCafeExpertTeSsdInstallData( new Bytes( "C0 24" ) );
    }

        /** @param channel See parent class description. */
    public
    SmartCafeExpert60SecurityDomain(
                IChannel                    channel,
                Aid                         aid )
    {
        super( channel, aid );

        // The base is the configured version for "00 00", not getGpVersion(), so any overrides
        // that the TE parent applied through getGpVersion() are not carried over.
        GpVersion gp00gpVersion = getConfiguredGpVersion( new Bytes( "00 00" ) );

        // Custom GP properties:
        // - initialize with version's properties and overwrite
        IProperties props = (IProperties)gp00gpVersion.getProperties().clone();

        // 3Aes is switched on for both PUT KEY and the secure channel key set, so that the two
        // stay consistent.
        props.setBooleanProperty( "Cmd.PutKey.KeySet.Sc.3Aes",   true   );
        props.setBooleanProperty( "Scp.KeySet.3Aes",             true   );

        GpVersion   gpVersion  = new GpVersion( props );

        // make modified GP properties configuration active:
        getApduBuilder().setVersion(gpVersion);
    }
}
