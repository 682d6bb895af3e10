/*
 * Represents a monitor on one javax.smartcardio terminal. Only classes in this package can
 * construct it, and the static open obtains a monitor from the shared slot channel manager,
 * bypassing the factory's startup state and creator check.
 */
package com.melnerio.offcard.terminal.smartcardio.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;

/**
 * Channel monitors of javax.smartcardio terminals, opened via the SmartcardioSlotChannelManager.
 */
public class SmartcardioChannelMonitor extends SlotChannelMonitor {

    SmartcardioChannelMonitor(IChannelConfig config, SmartcardioSlotChannel channel) {
        super(config, channel);
    }

    /**
     * Goes straight to the shared SmartcardioSlotChannelManager instance, skipping the creator and
     * started checks done by SmartcardioCardChannelFactory.
     */
    public static IChannelMonitor open(IChannelConfig config) throws TerminalException {
        return SmartcardioSlotChannelManager.getInstance().openMonitor(config);
    }
}
