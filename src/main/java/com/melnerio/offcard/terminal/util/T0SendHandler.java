/*
 * Sends are handled by a T0SenderDecorator that wraps the current send provider, so a provider
 * must be set before an enabled handler sends.
 */
package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Send handler for T=0 cards.
 */
public class T0SendHandler extends SendHandler {

	T0SenderDecorator _t0Sender;
	
	/**
	 * @see com.melnerio.offcard.terminal.util.SendHandler#handleSend(com.melnerio.offcard.util.Bytes)
	 */
	protected Bytes handleSend(Bytes command) throws TerminalException {
		return _t0Sender.send(command);
	}
	
	/**
	 * @see com.melnerio.offcard.terminal.util.SendHandler#handleSend(com.melnerio.offcard.util.CommandApdu)
	 */
	protected ResponseApdu handleSend(CommandApdu command) throws TerminalException {
		return _t0Sender.send(command);
	}
	
	/**
	 * @see com.melnerio.offcard.terminal.util.SendHandler#setSendProvider(com.melnerio.offcard.terminal.util.ISendProvider)
	 */
	public void setSendProvider(ISendProvider signalSender) {
		super.setSendProvider(signalSender);
		
		// A new decorator is built for each provider; a null provider makes its constructor throw
		// NullPointerException after the base field has already been set.
		_t0Sender = new T0SenderDecorator(signalSender);
	}
	
}
