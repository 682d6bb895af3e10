package com.melnerio.offcard.terminal.pcsc.lite;

import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.pcsc.PcscException;

/**
 * Factory for PcscSlotChannel, as a single shared instance.
 */
class PcscSlotChannelManager extends SlotChannelManager
{
	//	static variables

	/**
		Singleton instance.
	 */
	private static PcscSlotChannelManager _instance;

	/**
		Returns the pcsc slot channel manager instance used for creating slot channel
		objects that operate on PC/SC smart card Reader objects.
		@return The pcsc slot channel manager instance used for creating slot channel
		objects that operate on PC/SC smart card Reader objects.
	 */
	static synchronized PcscSlotChannelManager getInstance ()
	{
		// Created lazily under the class lock, so concurrent callers get the same instance.
		if (_instance == null)
		{
			_instance = new PcscSlotChannelManager ();
		}
		return _instance;
	}

	//	object construction & destruction

	/**
		Construction not allowed externally.
	 */
	private PcscSlotChannelManager ()
	{
		//	Nop
	}

	//	inherited from SlotChannelManager

	/**
		Checks whether a channel configuration is valid for the native PC/SC manager implementation.
		@param config The configuration to check.
		@throws IllegalArgumentException in case of invalid channel configurations.
	 */
	@Override
	protected void assertChannelConfig (IChannelConfig config)
	{
		// Only channel id 1 is accepted for PC/SC readers.
		if (config.getId () != 1)
		{
			throw
				new IllegalArgumentException (
					"channel identifier not supported: " + Integer.toString (config.getId ()));
		}
		// Exact, case-sensitive match. These are the only modes the slot channel's shared-mode
		// conversion accepts.
		if ("Exclusive".equals (config.getAccessMode ()) == false
			&& "Shared".equals (config.getAccessMode ()) == false)
		{
			throw
				new IllegalArgumentException (
					"channel access mode not supported: " + config.getAccessMode ());
		}
	}

	/**
		Creates a new PC/SC slot channel object.
		@param config The configuration of the card (slot) channel.
		@return The newly created PC/SC slot channel object.
	 */
	@Override
	protected SlotChannel internalCreateSlot (IChannelConfig config)
	throws
		PcscException
	{
		// Establishes a PC/SC context and probes the reader. Throws PcscException if the reader
		// cannot be queried.
		return new PcscSlotChannel (config);
	}
}
