/*
 * Card channel bound to a slot channel, with all behaviour inherited from SlotCardChannel. The
 * static open lets callers get a channel straight from the shared PcscSlotChannelManager without a
 * factory instance.
 */
package com.melnerio.offcard.terminal.pcsc.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;

public class PcscCardChannel extends SlotCardChannel {


    PcscCardChannel(IChannelConfig config, PcscSlotChannel channel) {
        super(config, channel);
    }


    /**
     * No factory is involved on this path, so the started check that PcscCardChannelFactory makes
     * is not applied here.
     */
    public static ICardChannel open(IChannelConfig config) throws TerminalException {
        return PcscSlotChannelManager.getInstance().openChannel(config);
    }


}
