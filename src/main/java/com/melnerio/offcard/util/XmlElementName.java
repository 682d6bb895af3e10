package com.melnerio.offcard.util;

/**
 * XML name used as default name for creating new values.
 */
public class XmlElementName
{
	private String _namespaceUri;
	private String _prefix;
	private String _localName;

	/**
	 * Creates an XmlElementName object.
	 *
	 * @param localName local name
	 */
	public XmlElementName(final String localName)
	{
		// Namespace and prefix stay null, so createElementNs never takes a prefix or namespace
		// from this default.
		this(null, null, localName);
	}

	/**
	 * Creates an XmlElementName object.
	 *
	 * @param namespaceUri namespace URI
	 * @param prefix prefix
	 * @param localName local name
	 */
	public XmlElementName(final String namespaceUri, final String prefix, final String localName)
	{
		_namespaceUri = namespaceUri;
		_prefix = prefix;
		_localName = localName;
	}

	/**
	 * Getter method for namespace URI.
	 *
	 * @return namespace URI
	 */
	public String getNamespaceUri()
	{
		return _namespaceUri;
	}
	
	/**
	 * Getter method for prefix.
	 *
	 * @return XML element prefix
	 */
	public String getPrefix()
	{
		return _prefix;
	}

	/**
	 * Getter method for local name.
	 *
	 * @return Name of the XML element
	 */
	public String getLocalName()
	{
		return _localName;
	}

	/**
	 * Builds a qualified name from prefix and local name.
	 *
	 * @return qualified name
	 */
	public String getQualifiedName()
	{
		// A null or empty prefix yields the bare local name, for example "foo" instead of
		// "ns:foo".
		return Util.Dom.getQualifiedName(_prefix, _localName);
	}
}
