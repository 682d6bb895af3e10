package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * 
 * Channel decorator for T=0 cards.
 *
 */
public class T0ChannelDecorator extends ChannelDecorator {

	/**
	 * Wraps the same channel as the base class. Only sends go through T=0 handling.
	 */
	final T0SenderDecorator _t0Sender;

	/**
	 * Create sender for T=0 cards.
	 * @param channel channel instance to wrap
	 */
	public T0ChannelDecorator(IChannel channel) {
		super(channel);
		_t0Sender = new T0SenderDecorator(channel);
	}

	public Bytes send(Bytes command) throws TerminalException {
		// Replaces the plain forwarding of the base class.
		return _t0Sender.send(command);
	}
	
	public ResponseApdu send(CommandApdu command) throws TerminalException {
		return _t0Sender.send(command);
	}
}
