package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;

/**
 * This interface defines the methods a send provider for a send handler has to implement.
 */
public interface ISendProvider extends ISender {

	/**
	 * Accepts a send handler.
	 *  
	 * @param sendHandler a ISendHandler instance
	 */
	public void acceptSendHandler(ISendHandler sendHandler);

}
