/*
 * Sends info, warning and error messages to registered listeners as LoggerEvents and counts how
 * many of each kind were issued.
 */
package com.melnerio.offcard.util.logger;

import java.util.ArrayList;
import java.util.Iterator;

public class Logger{
	public class MessageType {
		public static final String INFO = "info";
		public static final String WARNING = "warning";
		public static final String ERROR= "error";
	}
	
	private ArrayList listeners = new ArrayList();
	private int errorCounter = 0 ;
	private int warningCounter = 0 ;
	private int infoCounter = 0 ;
	
	/**
	 * Null and already registered listeners are ignored, so each listener receives each message at
	 * most once.
	 */
	public void addListener(ILoggerListener listener) {
		if(listener == null)
			return;
		if(!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(ILoggerListener listener) {
		listeners.remove(listener);
	}

	public void removeAllListeners() {
		listeners = new ArrayList();
	}	
	
	/**
	 * The counter goes up only after listeners are notified, so a listener reading getInfoCount
	 * inside messageCalled still sees the previous count; warning and error behave the same way.
	 */
	public void info(Object source, String messageTitle, String message) {
		fireMessage(source,MessageType.INFO,messageTitle,message);
		infoCounter++;
	}

	public void warning(Object source, String messageTitle, String message) {
		fireMessage(source,MessageType.WARNING,messageTitle,message);
		warningCounter++;
	}	
	
	public void error(Object source, String messageTitle, String message) {
		fireMessage(source,MessageType.ERROR,messageTitle,message);
		errorCounter++;
	}
	

	
	/**
	 * One event object is built per message and handed to every listener in registration order.
	 */
	protected void fireMessage(Object source, String messageType, String messageTitle, String message) {
		LoggerEvent loggerEvent = new LoggerEvent(source,messageType,messageTitle,message);
		Iterator i = listeners.iterator();
		while(i.hasNext()) {
			((ILoggerListener)i.next()).messageCalled(loggerEvent);
		}
	}

	public int getErrorCount() {
		return errorCounter;
	}
	public int getWarningCount() {
		return warningCounter;
	}
	public int getInfoCount() {
		return infoCounter;
	}
	/**
	 * Resets only the counters; registered listeners stay in place.
	 */
	public void clearAllMessageCounters() {
		errorCounter = 0 ;
		warningCounter = 0 ;
		infoCounter = 0 ;
	}

}
