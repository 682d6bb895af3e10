package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Channel decorator to handle cascading calls.
 */
public class ChannelDecorator implements IChannel {

	/**
	 * Never null; checked in the constructor.
	 */
	protected final IChannel _channel;

	/**
	 * Constructor.
	 * 
	 * @param channel
	 *            channel instance to wrap
	 */
	public ChannelDecorator(IChannel channel) {
		super();
		// Fails here rather than on the first forwarded call.
		if (channel == null)
			throw new NullPointerException("channel must not be null");
		_channel = channel;
	}

	/**
	 * @see com.melnerio.offcard.terminal.IChannel#appendMac(com.melnerio.offcard.util.CommandApdu)
	 */
	public CommandApdu appendMac(CommandApdu apdu) {
		return null;
	}

	/**
	 * @see com.melnerio.offcard.terminal.IChannel#getChannelState()
	 */
	public Object getChannelState() {
		return _channel.getChannelState();
	}

	/**
	 * @see com.melnerio.offcard.terminal.IChannel#getResetInfo()
	 */
	public IResetInfo getResetInfo() {
		return _channel.getResetInfo();
	}

	/**
	 * @see com.melnerio.offcard.terminal.IChannel#reset(java.lang.String)
	 */
	public void reset(String mode) throws TerminalException {
		// Subclasses override reset and call this first, before touching their own state.
		_channel.reset(mode);
	}

	/**
	 * Send a Bytes command without interpreting the response as a Status Word.
	 * 
	 * @param command
	 *            the Bytes object with the Command APDU.
	 * @return the Bytes object with the response APDU
	 * @throws TerminalException
	 */
	public Bytes send(Bytes command) throws TerminalException {
		// Plain forwarding; subclasses override both send methods to route through a sender
		// decorator on the same channel.
		return _channel.send(command);
	}

	/**
	 * Send an CommandApdu command and return the Response APDU.
	 * 
	 * @param command
	 *            the CommandApdu object with the Command APDU.
	 * @return the Response APDU object
	 * @throws TerminalException
	 */
	public ResponseApdu send(CommandApdu command) throws TerminalException {
		return _channel.send(command);
	}

	/**
	 * @see com.melnerio.offcard.terminal.IChannel#sendSimple(com.melnerio.offcard.util.CommandApdu,com.melnerio.offcard.util.Bytes)
	 */
	public ResponseApdu sendSimple(CommandApdu command, Bytes key)
			throws TerminalException {
		return null;
	}

	/**
	 * @see com.melnerio.offcard.terminal.IChannel#setChannelState(java.lang.Object)
	 */
	public void setChannelState(Object state) {
		// Only the state is forwarded; this decorator keeps no state of its own.
		_channel.setChannelState(state);
	}

}
