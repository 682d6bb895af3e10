package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.util.SenderDecorator;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public class ApduEventGeneratorSenderDecorator extends SenderDecorator
{
	final ApduEventGenerator _generator;

	/**
	 * Constructor
	 *
	 * @param channelConfig the channel configuration passed with the events
	 * @param sender        the decorated sender object
	 */
	public ApduEventGeneratorSenderDecorator(IChannelConfig channelConfig, ISender sender)
	{
		super(sender);
		_generator = new ApduEventGenerator(channelConfig);
	}

	public ApduEventGeneratorSenderDecorator(IChannelConfig channelConfig, ISender sender, boolean threadSafe)
	{
		super(sender);
		_generator = new ApduEventGenerator(channelConfig, threadSafe);
	}

	@Override
	protected Bytes decoratedSend(Bytes bytes)
		throws TerminalException
	{
		// The data is cloned before sending, so a listener changing its event buffer cannot change
		// what is sent. The response is cloned too, and the caller gets the original.
		_generator.notifySent((Bytes)bytes.clone());
		Bytes response = _sender.send(bytes);
		// If the send throws, listeners get the sent event but no received event.
		_generator.notifyReceived((Bytes)response.clone());
		return response;
	}

	@Override
	protected ResponseApdu decoratedSend(CommandApdu apdu)
			throws TerminalException
	{
		// No clone here; listeners receive the bytes produced by the APDU's toBytes.
		_generator.notifySent(apdu);
		ResponseApdu response = _sender.send(apdu);
		_generator.notifyReceived(response);
		return response;
	}

	/**
	 * Returns a reference to the used ApduEvent generator object.
	 * @return the APDU event generator object
	 */
	public ApduEventGenerator getGenerator()
	{
 		return _generator;
	}
}
