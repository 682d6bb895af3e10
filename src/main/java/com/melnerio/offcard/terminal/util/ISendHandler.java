package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;

/**
 * This interface defines methods that handle sending bytes or commands to the card.
 */
public interface ISendHandler extends ISender {
	
	/**
	 * Returns the active state for this sender handler.<br>
	 * First of all, this method is called when the send of {@link ISender} is called
	 * to check if the sender handler chain redirects the send call.
	 * While this handler is processing a send itself, it is not active.
	 *
	 * @return true if sender handler is currently active, false otherwise
	 */
	boolean isActive();
	
	/**
	 * Returns the state of this sender handler.<br>
	 * A sender handler may be either enabled or disabled.<br>
	 * In the disabled state, the input is redirected from this input handler to its associated send provider.
	 * <p>
	 * A sender handler is enabled per default.
	 * </p>
	 *
	 * @return true if sender handler state is enabled, false otherwise
	 */
	boolean isEnabled();
	
	/**
	 * Disables this sender handler.<br>
	 * Input is redirected to the send provider.
	 */
	void disable();
	
	/**
	 * Enables this sender handler.<br>
	 */
	void enable();
	
	/**
	 * Returns the send provider for this sender handler.
	 * 
	 * @return the send provider
	 */
	ISendProvider getSendProvider();

	/**
	 * Sets an existing send provider for this sender handler.
	 * 
	 * @param sendProvider the new send provider
	 */
	void setSendProvider(ISendProvider sendProvider);
	
}
