package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * GlobalPlatform secure channel base key set consisting of a single base key
 * that serves as encryption, MAC and data encryption key.
 */
public class GpSecureChannelBaseKeySet extends GpKeySet
	implements IGpSecureChannelKeySet
{
	/** XML serialization identifiers */
	public interface Xml
	{
		/** XML serialization identifier */
		XmlElementName ElementName = new XmlElementName("GpSecureChannelBaseKeySet");

		/** XML serialization identifier */
		String BaseKeyElementName = "SecureChannelBaseKey";
	}
	
	private static final long serialVersionUID = -5677426190107869037L;

	private DesEdeKey _baseKey;

	/**
	 * Creates a new GlobalPlatform secure channel base key set consisting of the 
	 * secure channel base key. 
	 * 
	 * @param baseKeyValue the secure channel base key.
	 */
	public GpSecureChannelBaseKeySet(Bytes baseKeyValue)
	{
		// This single DES-EDE key is returned for the encryption, MAC and data encryption roles
		// alike.
		_baseKey = new DesEdeKey(baseKeyValue);
	}

	/**
	 * Creates a new GlobalPlatform secure channel base key set by deserializing
	 * an XML node.
	 * 
	 * @param e the XML root node.
	 * @throws NullPointerException if e is null.
	 * @throws XmlLoadException if an error occurs during XML deserialization.
	 */
	public GpSecureChannelBaseKeySet(Element e) throws XmlLoadException
	{
		this.loadXml(e);
	}

	/**
	 * Deep-clones this set.
	 * 
	 * @return the clone.
	 */
	public Object clone()
	{
		GpSecureChannelBaseKeySet clone = (GpSecureChannelBaseKeySet)super.clone();
		
		// The base key is cloned so the clone never shares it with this set.
		clone._baseKey = (DesEdeKey)_baseKey.clone();
		
		return clone;
	}

	/** 
	 * Does nothing; a GlobalPlatform secure channel base key set is not derived.
	 * 
	 * @param keyDivData the key derivation data bytes, ignored.
	 */
	public void derive(Bytes keyDivData)
	{
		// no operation
	}

	/**
	 * Returns the value of the base key. Note that this is
	 * the same key as represented by {@link #getScEncKeyValue} and 
	 * #getScMacKeyValue.
	 */
	public Bytes getDataEncKeyValue()
	{
		// This returns the same key as the encryption and MAC getters. The three roles never hold
		// different values here.
		return _baseKey.getValue();
	}

	/**
	 * Returns a new key set with the same base key value, AID, key set version, key
	 * index, confidentiality, default flag and name as this one.
	 */
	public IGpSecureChannelKeySet getDerivedKeySet() 
	{
		// getScEncKeyValue returns the base key, so the new set is built from that one key.
		GpSecureChannelBaseKeySet clone = 
			new GpSecureChannelBaseKeySet(getScEncKeyValue());
		
		clone.setAid(getAid());
		clone.setKeySetVersion(getKeySetVersion());
		clone.setKeyIndex(getKeyIndex());
		
		// setConfidential has no argument and is called only when this set is confidential.
		if (isConfidential())
			clone.setConfidential();
		if (isDefault())
			clone.setDefault(true);
			
		clone.setName(getName());
		
		return clone;
	}

	/**
	 * Returns an encoded key data structure if supported for this key set type, 
	 * otherwise NULL.
	 * 
	 * @param encoder the encoder performing the encryption steps adhering to the
	 *  card's GlobalPlatform specification version.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
	{
		return encoder.encodeSecureChannelKeySet(this);
	}

	/**
	 * Returns an encoded key data structure if supported for this key set type, 
	 * otherwise NULL, avoiding constructs such as key chaining, diversifications etc.
	 * 
	 * @param encoder the encoder performing the encryption steps adhering to the
	 *  card's GlobalPlatform specification version.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
	{
		return encoder.encodeSecureChannelKeySet(this);
	}

	/**
	 * Returns the value of the base key. Note that this is the same key as 
	 * represented by #getScMacKeyValue and #getDataEncKeyValue.
	 */
	public Bytes getScEncKeyValue()
	{
		return _baseKey.getValue();
	}

	/**
	 * Returns the value of the base key. Note that this is the same key as 
	 * represented by #getScEncKeyValue and #getDataEncKeyValue.
	 */
	public Bytes getScMacKeyValue()
	{
		return _baseKey.getValue();
	}

	/**
	 * Returns null; this key set has no static key diversification data.
	 */
	public Bytes getStaticKeyDivData()
	{
		return null;
	}

	/**
	 * Deserializes the XML result of a {@link #saveXml} operation.
	 * 
	 * @param e the XML root node.
	 * @throws NullPointerException if e is null.
	 * @throws XmlLoadException if an error occurs during XML deserialization.
	 */
	public void loadXml(Element e) throws XmlLoadException
	{
		try
		{
			super.loadXml(e);
	
			// base key
			Element baseKeyElem = Util.Dom.getElementByTagNameNsAsserted(e, Xml.BaseKeyElementName);
			// The base key element is required, and its first child element holds the DES-EDE key.
			_baseKey = new DesEdeKey(Util.Dom.getFirstChildElement(baseKeyElem));
		}
		catch (XmlLoadException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new XmlLoadException(this, ex);
		}
	}

	/**
	 * Serializes this object as XML.
	 * 
	 * @param parent the parent XML node.
	 * @param nsURI the namespace URI.
	 * @param nsPrefix the namespace prefix.
	 * @param elementName optional XML element name, can be null or empty.
	 * @throws XmlSaveException if an error occurs during XML serialization.
	 * @return the newly created root element.
	 */
	public Element saveXml(Element parent, String nsURI, String nsPrefix, String elementName)
		throws XmlSaveException
	{
		Element keySetElem = null;

		try
		{
			keySetElem = super.saveXml(parent, nsURI, nsPrefix, elementName, Xml.ElementName);

			// base key
			Element baseKeyElem = Util.Dom.createElementNs(keySetElem, nsURI, nsPrefix, Xml.BaseKeyElementName);
			// The key is written inside the SecureChannelBaseKey wrapper, which is where loadXml
			// reads it from.
			_baseKey.saveXml(baseKeyElem, nsURI, nsPrefix, null);
			keySetElem.appendChild(baseKeyElem);

			// The finished element is appended to the parent only after its child is complete.
			parent.appendChild(keySetElem);
		}
		catch (XmlSaveException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			throw new XmlSaveException(this, ex);
		}

		return keySetElem;
	}

	public void toSourceCode(ICodeGenerationContext context)
	{
		String classAlias = context.addImport(getClass());

		StringBuffer code = new StringBuffer();

		code.
			append(classAlias).append(" ").append(context.getVariable()).append(" = new ").append(classAlias).
			append("(\r\n");
		// The generated call passes only the key bytes, matching the single-argument constructor.
		code.append(context.getIndent(1)).append(_baseKey.getValue().toSourceCode(context)).append(");\r\n");

		context.addCodeFragment(code.toString());	

		// The base class fragment follows the statement that declares context.getVariable().
		super.toSourceCode(context);
	}

	public String toString()
	{
		// defer formatting to base class if confidential
		if (isConfidential())
			return super.toString();

		StringBuffer str = new StringBuffer("GlobalPlatform secure channel base key set\r\n");
		str.append(super.toString());

		str.append("Secure channel base key:").append(Util.indent(_baseKey.toString(), " "));

		return str.toString();
	}
}
