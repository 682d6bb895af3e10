package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.swp.SwpException;

/**
 * Manager for slot channels based on the SWP API (see {@link com.melnerio.offcard.terminal.swp.SwpJni}).
 * 
 */
public class SwpSlotChannelManager extends SlotChannelManager
{
    /**
     * Created lazily; synchronized getInstance makes concurrent first calls share one instance.
     */
    private static SwpSlotChannelManager _instance;

    /**
     * @return the unique instance of the SWP slot channel manager
     */
    static synchronized SwpSlotChannelManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new SwpSlotChannelManager();
        }
        return _instance;
    }

    /**
     * Private so getInstance stays the only way to obtain the manager.
     */
    private SwpSlotChannelManager()
    {
    }

    /**
     * Asserts a valid slot channel configuration. {@inheritDoc}
     * 
     * @throws IllegalArgumentException
     *             if the channel configuration is not valid
     */
    protected void assertChannelConfig(IChannelConfig channelConfig)
    {
        // Only channel id 1 is accepted.
        if (channelConfig.getId() != 1)
        {
            throw new IllegalArgumentException("channel identifier not supported: " + Integer.toString(channelConfig.getId()));
        }

        String accessMode = channelConfig.getAccessMode();
        // These are the only two strings getSwpSharedMode maps; anything else, including null, is
        // rejected.
        if (!"Exclusive".equals(accessMode) && !"Shared".equals(accessMode))
        {
            throw new IllegalArgumentException("channel access mode not supported: " + channelConfig.getAccessMode());
        }
    }

    /**
     * Creates a new SWP channel. {@inheritDoc}
     * 
     * @return the new slot channel
     */
    protected SlotChannel internalCreateSlot(IChannelConfig channelConfig) throws SwpException
    {
        // The constructor establishes an SWP context and probes the reader; its SwpException
        // propagates unchanged.
        return new SwpSlotChannel(channelConfig);
    }
}
