package com.melnerio.offcard.util;

/**
 * Exception indicating a problem while saving an object to XML.
 */ 
public class XmlSaveException extends XmlException
{
	private static final long serialVersionUID = 7576081612283447812L;

	/**
	 * Creates a new XmlSaveException object.
	 * 
	 * @param target object to save to an XML file, used to build the exception message
	 * @param source exception to pack into this one
	 */
	public XmlSaveException(final Object target, final Exception source)
	{
		// target must be non-null; the message names its runtime class, and source is kept as the
		// cause.
		super("XML serialization failed for " + target.getClass().getName(), source);
	}

	/**
	 * Creates a new XmlSaveException object.
	 * 
	 * @param message exception message
	 * @param source exception to pack into this one
	 */
	public XmlSaveException(final String message, final Exception source)
	{
		super(message, source);
	}
}
