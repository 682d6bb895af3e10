package com.melnerio.offcard.terminal.vop.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IChannelMonitor;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;

/**
 * This class provides channel monitors to VCard slot channels,
 * opened via the {@linkplain com.melnerio.offcard.terminal.vop.lite.VopSlotChannelManager VopSlotChannelManager}.
 * <p>For available channel types see
 * {@linkplain com.melnerio.offcard.terminal.lite.SlotCardChannel SlotCardChannel}.
 *
 * @see com.melnerio.offcard.terminal.vop.lite.VopCardChannelFactory
 * @see com.melnerio.offcard.terminal.lite.SlotCardChannel
 */
public class VopChannelMonitor extends SlotChannelMonitor {

    public static IChannelMonitor open(IChannelConfig config) throws TerminalException {
	// Delegates to the shared VopSlotChannelManager without any check against a factory's static
	// channel inventory.
	return VopSlotChannelManager.getInstance().openMonitor(config);
    }

    /*package*/ VopChannelMonitor(IChannelConfig _config, VopSlotChannel _channel) {
	// Package-private, so monitors are created only within this package, each bound to its
	// VopSlotChannel.
	super(_config, _channel);
    }

}
