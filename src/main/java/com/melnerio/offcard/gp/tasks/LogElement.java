package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * Abstract base class for log data used in an ITaskEngine.
 */
public abstract class LogElement implements IXmlNsSerializable
{
	private long _timestamp;

	/**
	 * Constructor.
	 */
	public LogElement()
	{
		// The time is captured once at construction, in milliseconds since the Unix epoch, so it
		// records when the entry was created rather than when it was saved.
		_timestamp = new Date().getTime();
	}

	/**
	 * Returns the time stamp.
	 * @return time stamp (milliseconds, see java.util.Date)
	 */
	public long getTimestamp()
	{
		return _timestamp;
	}

	/*
	 * Implementation of IXmlNsSerializable.
	 */
	@Override
	public Element saveXml(Element parentNode, String name) throws XmlSaveException
	{
		// Delegates with null namespace URI and prefix; subclasses implement only the
		// four-argument form.
		return saveXml(parentNode, null, null, name);
	}

	/*
	 * Implementation of IXmlNsSerializable.
	 */
	@Override
	public Element saveXml(Element parentNode) throws XmlSaveException
	{
		return saveXml(parentNode, null, null, null);
	}

	/**
	 * Returns a string that represents the value of this object.
	 * @param level indentation level (for tree)
	 * @param detail <code>true</code> for a detailed string (spanning
	 * more than one line), <code>false</code> for a short string
	 * (one line)
	 * @return a string representation of the object
	 */
	public abstract String toString(int level, boolean detail);
}
