/*
 * Callback that receives each LoggerEvent a Logger fires to its registered listeners.
 */
package com.melnerio.offcard.util.logger;

import java.util.EventListener;

public interface ILoggerListener extends EventListener{ 
	public void messageCalled(LoggerEvent loggerEvent);
}
