/*
 * Channel monitor bound to a slot channel, with its behaviour inherited from SlotChannelMonitor.
 * The static open returns the monitor that the shared PcscSlotChannelManager opens for the given
 * config, bypassing any factory.
 */
package com.melnerio.offcard.terminal.pcsc.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;

public class PcscChannelMonitor extends SlotChannelMonitor {


    PcscChannelMonitor(IChannelConfig config, PcscSlotChannel channel) {
        super(config, channel);
    }


    public static IChannelMonitor open(IChannelConfig config) throws TerminalException {
        return PcscSlotChannelManager.getInstance().openMonitor(config);
    }


}
