/*
 * Monitor counterpart of PcctiCardChannel: it is opened through the shared PcctiSlotChannelManager
 * and built by PcctiSlotChannel.internalCreateMonitor around that slot channel.
 */
package com.melnerio.offcard.terminal.pccti.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;

public class PcctiChannelMonitor extends SlotChannelMonitor {
    public static IChannelMonitor open(IChannelConfig config) throws TerminalException {
        return PcctiSlotChannelManager.getInstance().openMonitor(config);
    }


    PcctiChannelMonitor(IChannelConfig config, PcctiSlotChannel channel) {
        super(config, channel);
    }
}
