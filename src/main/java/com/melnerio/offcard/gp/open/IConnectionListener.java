package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.terminal.IChannel;

import java.util.EventListener;

/**
 * The <i>IConnectionListener</i> class provides the methods to be implemented
 * by user-defined classes in order to create a card environment when a card is
 * connected or disconnected
 * 
 */
public interface IConnectionListener
	extends EventListener {

	/**
	 * Method to be overridden to create an appropriate card environment from a
	 * new channel.
	 * 
	 * @param channel The new channel.
	 */
	public void connected(IChannel channel);

	/**
	 * A card environment has been created for the current channel. This can be
	 * used to perform further GUI- or card-specific actions.
	 * 
	 * @param cardEnvironment The created environment instance.
	 */
	public void established(GpEnvironment cardEnvironment);

	/**
	 * The card should be disconnected now.
	 */
	public void released();
}
