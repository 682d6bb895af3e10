/*
 * Extends the S2 security-domain profile with AES support. After the S2 constructor has run, this
 * constructor clones the resulting properties and enables both 3Aes key-set options. It then
 * installs the new GpVersion on the APDU builder.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;

public class SmartsimCxS4SecurityDomain extends SmartsimCxS2SecurityDomain
{
    /**
     * Constructor.
     * @param channel IChannel
     * @param aid Aid
     */
    public SmartsimCxS4SecurityDomain(IChannel channel, Aid aid)
    {
        super(channel, aid);

        IProperties properties = (IProperties) getGpVersion().getProperties().clone();
        properties.setBooleanProperty("Cmd.PutKey.KeySet.Sc.3Aes", true);
        properties.setBooleanProperty("Scp.KeySet.3Aes", true);
        properties.setBooleanProperty("Http.Ram", true);
        GpVersion gpVersion = new GpVersion(properties);
        getApduBuilder().setVersion(gpVersion);
    }
}
