package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;

/**
 * Opening goes through the SwpSlotChannelManager singleton rather than the simulator connector
 * that SwpCardChannel uses.
 */
public class SwpCardChannel_ori extends SlotCardChannel {

    /**
     * Open a SWP channel using the given config.
     * 
     * @param config
     *            The channel configuration.
     * @return The opened SWP channel.
     */
    public static ICardChannel open(IChannelConfig config) throws TerminalException {
        return SwpSlotChannelManager.getInstance().openChannel(config);
    }

    /**
     * Package-private, so only this package can wrap a SwpSlotChannel this way.
     */
    SwpCardChannel_ori(IChannelConfig config, SwpSlotChannel channel) {
        super(config, channel);
    }
}
