package com.melnerio.offcard.util;

/**
 * Exception indicating a problem while processing XML.
 */ 
public class XmlException extends Exception
{
	private static final long serialVersionUID = 7356293178510030111L;

	/**
	 * Creates a new XmlException object.
	 */
	public XmlException()
	{
	
	}
	
	/**
	 * Creates a new XmlException object.
	 * 
	 * @param message exception message
	 */
	public XmlException(final String message)
	{
		super(message);
	}
	
	/**
	 * Creates a new XmlException object.
	 * 
	 * @param message exception message
	 * @param source exception to pack into this one
	 */
	public XmlException(final String message, final Throwable source)
	{
		super(message, source);
	}
		
	/**
	 * Creates a new XmlException object.
	 * 
	 * @param source exception to pack into this one
	 */
	public XmlException(final Throwable source)
	{
		// A null source gives an empty message rather than null. Otherwise the source's message is
		// reused, and that message may itself be null.
		super(source != null ? source.getMessage() : "", source);
	}

}
