package com.melnerio.offcard.util;

import org.w3c.dom.Element;

/**
 * Interface implemented by all instances that are Xml Serializable Instances where always a namespace
 * is given explicitly. 
 */
public interface IXmlNsSerializable extends IXmlSerializable {
	/**
	 * @param parentElement_ The parent XML element to which to append new XML elements.
	 * @param ns_ The namespace.
	 * @param nsPrefix_ The namespace prefix.
	 * @param elementName_ The XML element name.
	 * 
	 * @return The XML element that was appended.
	 * 
	 * @exception XmlSaveException Unable to save XML.
	 */
	public Element saveXml(Element parentElement_, String ns_, String nsPrefix_, String elementName_) throws XmlSaveException;
}
