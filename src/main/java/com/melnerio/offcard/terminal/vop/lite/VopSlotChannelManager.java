package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;

class VopSlotChannelManager extends SlotChannelManager
{
    /**
     * Lazily created, and synchronized so concurrent first calls share one instance.
     */
    static synchronized VopSlotChannelManager getInstance()
    {
        if(_instance == null)
            _instance = new VopSlotChannelManager();
        return _instance;
    }

    private VopSlotChannelManager()
    {
    }

    /**
     * Only channel id 1 is accepted, with access mode Exclusive or Shared; anything else throws
     * IllegalArgumentException.
     */
    protected void assertChannelConfig(IChannelConfig ichannelconfig)
    {
        if(ichannelconfig.getId() != 1)
            throw new IllegalArgumentException("channel identifier not supported: " + Integer.toString(ichannelconfig.getId()));
        if("Exclusive".equals(ichannelconfig.getAccessMode()) || "Shared".equals(ichannelconfig.getAccessMode()))
            return;
        throw new IllegalArgumentException("channel access mode not supported: " + ichannelconfig.getAccessMode());
    }

    protected SlotChannel internalCreateSlot(IChannelConfig ichannelconfig)
        throws TerminalException
    {
        return new VopSlotChannel(ichannelconfig);
    }

    private static VopSlotChannelManager _instance = null;

}
