package com.melnerio.offcard.httpota;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.util.ChannelDecorator;

/**
 * Base class for IChannels based on {@link IHttpChannel} that wrap another IChannel
 *
 */
public class MockHttpChannelDecorator extends ChannelDecorator implements IHttpChannel {

	/**
	 * Create a MockHttpChannelDecorator
	 * 
	 * @param channel Channel to decorate
	 */
	public MockHttpChannelDecorator(IChannel channel) {
		super(channel);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melnerio.offcard.httpota.IHttpChannel#openSession(com.melnerio.offcard.httpota.IHttpParameters)
	 */
	@Override
	public void openSession(IHttpParameters parameters) {
		// Sessions cannot be opened through this decorator. Callers get
		// UnsupportedOperationException here, while closeSession silently does nothing.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melnerio.offcard.httpota.IHttpChannel#closeSession()
	 */
	@Override
	public void closeSession() {
		// ignore

	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.melnerio.offcard.httpota.IHttpChannel#isOpen()
	 */
	@Override
	public boolean isOpen() {
		// Always reports closed, because openSession never succeeds on this decorator.
		return false;
	}

}
