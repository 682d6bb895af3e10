package com.melnerio.offcard.util;

import org.w3c.dom.Element;

/**
 * Interface implemented by all instances that are Xml Serializable Instances.
 */
public interface IXmlSerializable 
{

	public static final String SpecificName = "SpecificName";
	public void loadXml(Element parentElement_) throws XmlLoadException;

	public Element saveXml(Element parentElement_) throws XmlSaveException;
	
	/**
	 * Second string variant; ConstructedTlv forwards this argument as its fmt_ value.
	 */
	public Element saveXml(Element parentElement_, String elementName_) throws XmlSaveException;
}
