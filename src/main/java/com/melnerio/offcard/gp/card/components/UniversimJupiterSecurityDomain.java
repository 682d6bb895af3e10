/*
 * Gives a security domain the GpVersion.V211 profile with triple-AES SCP key sets disabled,
 * installed on the APDU builder as a new GpVersion.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

/**
 * Specific adaptations for the Security Domain.
 */
public class UniversimJupiterSecurityDomain extends Gp211SecurityDomain
{
    /**
     * Ctor.
     * 
     * @param channel
     *            channel.
     * @param aid
     *            aid.
     */
    public UniversimJupiterSecurityDomain(IChannel channel, Aid aid)
    {
        super(channel, aid);

        // The clone starts from GpVersion.V211 itself, not from this domain's current version, so
        // the installed profile is V211 with only the 3Aes key changed.
        IProperties v = (IProperties) GpVersion.V211.getProperties().clone();
        v.setBooleanProperty("Scp.KeySet.3Aes", false);
        GpVersion version = new GpVersion(v);
        this.getApduBuilder().setVersion(version);
    }
}
