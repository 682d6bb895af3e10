/*
 * Event that carries the sending object as its source, plus a message type, title and text; Logger
 * fills the type with its MessageType strings.
 */
package com.melnerio.offcard.util.logger;

import java.util.EventObject;

public class LoggerEvent extends EventObject {
	private static final long serialVersionUID = -3961703766111908334L;

	/**
	 * These defaults are always replaced by the constructor, which stores its arguments as given,
	 * null included.
	 */
	String messageType="info";
	String messageTitle=new String();
	String message=new String();

	public LoggerEvent(Object source, String messageType, String messageTitle, String message) {
		super(source);
		this.messageType=messageType;
		this.messageTitle=messageTitle;
		this.message=message;
	}

	public String getMessageType() {return this.messageType;}
	public String getMessageTitle() {return this.messageTitle;}
	public String getMessage() {return this.message;}
}
