package com.melnerio.offcard.httpota;

import com.melnerio.offcard.terminal.IChannel;

/**
 * Http communication channel to provide opening and closing of a http session
 * 
 */
public interface IHttpChannel extends IChannel {
	/**
	 * Open a channel whose data is encapsulated in http packets
	 * 
	 * <p>
	 * The specified parameters get applied to prepare everything ready (like encryption).
	 */
	public void openSession(IHttpParameters parameters);

	/**
	 * Close the session of this channel.
	 */
	public void closeSession();

	/**
	 * Returns if the channel is open.
	 * 
	 * @see #openSession(IHttpParameters)
	 * @see #closeSession()
	 */
	public boolean isOpen();
}
