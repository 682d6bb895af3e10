package com.melnerio.offcard.terminal.ota;

/**
 * Interface for card terminal callback functions.
 * This interface handles terminal specific callback requests.
 */
public interface ICallBackUser {
	
	/**
	 * CallBack 'cache' oder object used as destination for asynchronous messages
	 * that occurs between commands. An CallBack cache is always 'accompanied' 
	 * with a card terminal session and therefore connects an ICallBack 
	 * parameter with the card terminal itself.
	 * @param callBack
	 * 			Cache handling both incoming async messages and outgoing asynchronous messages.
	 * @return
	 * 			<code>true</code> on success;
	 * 			otherwise <code>false</code>.
	 */
	public boolean connect(ICallBack callBack);
	
	/**
	 * Return connected CallBack.
	 * @return
	 * 		CallBack; or null if nothing is connected. 
	 */
	public ICallBack getCallBack();

}
