package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.Bytes;

/** 
 * Stores a data buffer and implements an accompanying channel configuration
 * reference. Used as event parameter for APDU listener notifications. 
 */ 

public class ApduEvent
{
	/**
	 * May be null; IfdsimChannel passes null for its events.
	 */
	private final IChannelConfig _channelConfig;
	private final Bytes _apdu;
	
	/** 
	 * Constructor 
	 * 
	 * @param channelConfig the channelConfig to set
	 * @param apdu          the data buffer to keep. Is not copied before storing
	 */
	public ApduEvent(IChannelConfig channelConfig, Bytes apdu)
	{
		_channelConfig = channelConfig;
		// Kept by reference. For raw byte sends the decorator passes clones. For APDU sends, all
		// listeners share one Bytes object from toBytes.
		_apdu = apdu;
	}
	
	/** 
	 * Gets the channel configuration.
	 * 
	 * @return the channel configuration
	 */ 
	public IChannelConfig getChannelConfig()
	{
		return _channelConfig;
	}

	/** 
	 * Gets the data buffer.
	 * 
	 * @return the data buffer
	 */
	public Bytes getApdu()
	{
		return _apdu;
	}
}
