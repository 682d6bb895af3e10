/*
 * Wraps one PcctiSlotChannel as a SlotCardChannel. Opening goes through the shared
 * PcctiSlotChannelManager instance. The package-private constructor lets
 * PcctiSlotChannel.internalCreateChannel build the wrapper around itself.
 */
package com.melnerio.offcard.terminal.pccti.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;

public class PcctiCardChannel extends SlotCardChannel {
    public static abstract class Type {
        public final static String Ctapi = "CT-API via PC/CTI";
        public final static String Misc = "PC/CTI Miscellaneous";
        public final static String Pcsc = "PC/SC via PC/CTI";
    }

    /**
     * Delegates to the manager, which picks or creates the slot channel that matches the config.
     */
    public static ICardChannel open(IChannelConfig config) throws TerminalException {
        return PcctiSlotChannelManager.getInstance().openChannel(config);
    }

    PcctiCardChannel(
        IChannelConfig config,
        PcctiSlotChannel channel
    ) {
        super(config, channel);
    }
}
