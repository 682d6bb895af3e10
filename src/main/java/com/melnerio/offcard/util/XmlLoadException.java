package com.melnerio.offcard.util;

/**
 * Exception indicating a problem while loading a library object from XML.
 */ 
public class XmlLoadException extends XmlException
{
	private static final long serialVersionUID = 6537317838022640103L;

	/**
	 * Creates a new XmlLoadException object.
	 * 
	 * @param target object to load XML information into, used to build the exception message
	 * @param source exception to pack into this one
	 */
	public XmlLoadException(final Object target, final Exception source)
	{
		// target must be non-null; only its runtime class name goes into the message, not the
		// object itself.
		super("XML deserialization failed for " + target.getClass().getName(), source);
	}

	/**
	 * Creates a new XmlLoadException object.
	 * 
	 * @param target object to load XML information into, used to build the exception message
	 * @param message additional exception message
	 * @param source exception to pack into this one
	 */
	public XmlLoadException(final Object target, final String message, final Exception source)
	{
		// target must be non-null. Its class name is followed by the caller's message after a
		// colon.
		super("XML deserialization failed for  " + target.getClass().getName() + ": " + message, source);
	}
	
	/**
	 * Creates a new XmlLoadException object.
	 * 
	 * @param message exception message
	 * @param source exception to pack into this one
	 */
	public XmlLoadException(final String message, final Exception source)
	{
		// Used where no target object exists. source may be null, as in
		// getElementByTagNameNsAsserted.
		super(message, source);
	}
}
