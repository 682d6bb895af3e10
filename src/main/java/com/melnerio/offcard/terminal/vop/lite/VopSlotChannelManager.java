/*
 * Keeps one shared manager that checks channel configurations and creates the socket-backed slot
 * for each one accepted. Only channel id 1 in Exclusive or Shared access mode passes the check.
 */
package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;

class VopSlotChannelManager extends SlotChannelManager
{
    /**
     * The instance is created on first use; the lock keeps concurrent first calls from creating
     * two.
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
     * Any other id or access mode, including a null mode, throws IllegalArgumentException.
     */
    protected void assertChannelConfig(IChannelConfig config)
    {
        if(config.getId() != 1)
            throw new IllegalArgumentException("channel identifier not supported: " + Integer.toString(config.getId()));
        if("Exclusive".equals(config.getAccessMode()) || "Shared".equals(config.getAccessMode()))
            return;
        throw new IllegalArgumentException("channel access mode not supported: " + config.getAccessMode());
    }

    protected SlotChannel internalCreateSlot(IChannelConfig config)
        throws TerminalException
    {
        return new VopSlotChannel(config);
    }

    private static VopSlotChannelManager _instance = null;

}
