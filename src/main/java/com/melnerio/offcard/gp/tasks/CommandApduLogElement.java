package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This class represents a command APDU element in the task log.
 */
public class CommandApduLogElement extends ApduLogElement {
	/**
	 * This interface holds the XML constants used by CommandApduLogElement.
	 */
	public interface Xml {
		public static final String CommandApduElementName = "CommandApdu";
	}
	
	/**
	 * Constructor
	 * 
	 * @param apdu The APDU
	 * @param task Parent task
	 */
	public CommandApduLogElement(Bytes apdu, TaskLogElement task) {
		super(apdu, task);
	}
	
	/**
	 * Constructor
	 * 
	 * @param element The DOM element to use for initialization
	 * 
	 * @throws XmlLoadException
	 */
	public CommandApduLogElement(Element element) throws XmlLoadException {
		super(element);
	}

	@Override
	public Element saveXml(Element parent, String namespaceUri, String prefix,
			String tagName) throws XmlSaveException {
		// The passed tag name is ignored. Command APDUs are always saved under CommandApdu.
		return super.saveXml(parent, namespaceUri, prefix, Xml.CommandApduElementName);
	}

	@Override
	public String toString(int bytesPerLine, boolean limit) {
		// The limit flag has no effect here, so the whole APDU is dumped.
		return super.toString("-> Command", bytesPerLine);
	}
}
