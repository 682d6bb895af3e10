/*
 * Represents a card channel on one javax.smartcardio terminal. Only classes in this package can
 * construct it, and the static open obtains a channel from the shared slot channel manager, so it
 * works even before the factory's startup and with configs from any creator.
 */
package com.melnerio.offcard.terminal.smartcardio.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;

/**
 * Card channels to javax.smartcardio terminals, opened via the SmartcardioSlotChannelManager; the
 * channel configuration's name is the terminal name.
 */
public class SmartcardioCardChannel extends SlotCardChannel {

    SmartcardioCardChannel(IChannelConfig config, SmartcardioSlotChannel channel) {
        super(config, channel);
    }

    /**
     * Goes straight to the shared SmartcardioSlotChannelManager instance, skipping the creator and
     * started checks done by SmartcardioCardChannelFactory.
     */
    public static ICardChannel open(IChannelConfig config) throws TerminalException {
        return SmartcardioSlotChannelManager.getInstance().openChannel(config);
    }
}
