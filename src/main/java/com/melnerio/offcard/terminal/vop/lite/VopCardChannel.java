package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;

/**
 * This class provides card channels to VCard slot channels,
 * opened via the {@linkplain com.melnerio.offcard.terminal.vop.lite.VopSlotChannelManager VopSlotChannelManager}.
 * <p>For available channel types see
 * {@linkplain com.melnerio.offcard.terminal.lite.SlotCardChannel SlotCardChannel}.
 * <p>
 * Use {@linkplain com.melnerio.offcard.terminal.lite.ChannelConfig ChannelConfig} for additional VCard channel configuration.
 * For VCard channel specific configuration see
 * {@linkplain com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory.DefaultParameter DefaultParameter}
 * and
 * {@linkplain com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory.ChannelConfigParameter ChannelConfigParameter}.
 *
 * @see com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory
 * @see com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory.DefaultParameter
 * @see com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory.ChannelConfigParameter
 * @see com.melnerio.offcard.terminal.lite.SlotCardChannel
 */
public class VopCardChannel extends SlotCardChannel {

    /**
     * Opens a card channel to a configured VCard slot.
     *
     * @param config the card channel configuration
     * @return the opened card channel
     * @throws TerminalException on card connect failure
     */
    public static ICardChannel open(IChannelConfig config) throws TerminalException {
	// Goes straight to the shared VopSlotChannelManager. No creator check and no static inventory
	// check of a VopCardChannelFactory is applied on this path.
	return VopSlotChannelManager.getInstance().openChannel(config);
    }

    /*package*/ VopCardChannel(IChannelConfig config, VopSlotChannel channel) {
	// Package-private, so instances can only be created inside this package, each bound to its
	// VopSlotChannel.
	super(config, channel);
    }

}
