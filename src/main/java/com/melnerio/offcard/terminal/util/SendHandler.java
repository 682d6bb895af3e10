package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Base implementation for any send handler.
 */
public abstract class SendHandler implements ISendHandler, ISendProvider {

	/**
	 * Target of sends while disabled. It is also the provider this handler is attached to.
	 */
	private ISendProvider _sendProvider;
	/**
	 * Handler accepted with this object as its provider. Sends are redirected to it while it is
	 * active.
	 */
	private ISendHandler _nextHandler;
	private boolean _isEnabled = true;
	/**
	 * True while idle. Cleared during this handler's own send so calls coming back through it are
	 * not redirected again.
	 */
	private boolean _redirectSend = true;
	
	/**
	 * @see com.melnerio.offcard.terminal.util.ISendProvider#acceptSendHandler(com.melnerio.offcard.terminal.util.ISendHandler)
	 */
	public void acceptSendHandler(ISendHandler inputHandler) {
		ISendProvider sendProvider;
		if (inputHandler != null) {
			// The handler is detached from its old provider before linking here. The reverse order
			// would let that cleanup null the new link.
			sendProvider = inputHandler.getSendProvider();
			if (sendProvider != null) {
				sendProvider.acceptSendHandler(null);
			}
			inputHandler.setSendProvider(this);
		}
		// The previously accepted handler loses its provider. A null argument only detaches it.
		if (_nextHandler != null)
			_nextHandler.setSendProvider(null);
		
		_nextHandler = inputHandler;
	}
	
	/**
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#disable()
	 */
	public void disable() {
		_isEnabled = false;
	}
	
	/**
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#enable()
	 */
	public void enable() {
		_isEnabled = true;
	}
	
	/**
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#getSendProvider()
	 */
	public ISendProvider getSendProvider() {
		return _sendProvider;
	}

	/**
	 * Handles sending a Bytes command.<br>
	 * This method is called when a sender call is to be processed by this sender handler.
	 *
	 * @param command the Bytes object with the command APDU.
	 * @return the Bytes object with the response APDU
	 * @throws TerminalException
	 */
	protected abstract Bytes handleSend(Bytes command) throws TerminalException;
	
	/**
	 * Handles sending an CommandApdu command.<br>
	 * This method is called when a sender call is to be processed by this sender handler.
	 * 
	 * @param command the CommandApdu object with the command APDU.
	 * @return the ResponseApdu object with the response APDU
	 * @throws TerminalException
	 */
	protected abstract ResponseApdu handleSend(CommandApdu command) throws TerminalException;
	
	/**
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#isActive()
	 */
	public boolean isActive() {
		return _redirectSend;
	}
	
	/**
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#isEnabled()
	 */
	public boolean isEnabled() {
		return _isEnabled;
	}

	/**
	 * Sends a Bytes command.<br>
	 * @see com.melnerio.offcard.terminal.ISender#send(com.melnerio.offcard.util.Bytes)
	 */
	public Bytes send(Bytes command) throws TerminalException {
		// A send from outside goes to the outermost idle handler first. That handler's calls to
		// its provider then land back here.
		if ((_nextHandler != null) && (_nextHandler.isActive())) {
			return _nextHandler.send(command);
		}
		try {
			// Makes this handler inactive while processing, so its provider stops redirecting to
			// it.
			_redirectSend = false;
			if (!_isEnabled) {
				// Disabled handlers bypass handleSend, which requires a provider to be set.
				return _sendProvider.send(command);
			} else {
				return handleSend(command);
			}
		} finally {
			// Restored even when the send throws, so the handler becomes redirectable again.
			_redirectSend = true;
		}
	}
	
	/**
	 * Sends an CommandApdu command.<br>
	 * @see com.melnerio.offcard.terminal.ISender#send(com.melnerio.offcard.util.CommandApdu)
	 */
	public ResponseApdu send(CommandApdu command) throws TerminalException {
		if ((_nextHandler != null) && (_nextHandler.isActive())) {
			return _nextHandler.send(command);
		}
		try {
			_redirectSend = false;
			if (!_isEnabled) {
				return _sendProvider.send(command);
			} else {
				return handleSend(command);
			}
		} finally {
			_redirectSend = true;
		}
	}
	
	/**
	 * @see com.melnerio.offcard.terminal.util.ISendHandler#setSendProvider(com.melnerio.offcard.terminal.util.ISendProvider)
	 */
	public void setSendProvider(ISendProvider sendProvider) {
		// Subclasses override this to rebuild state that depends on the provider.
		_sendProvider = sendProvider;
	}

}
