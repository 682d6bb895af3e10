package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.AesKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * GlobalPlatform secure channel 03 key set consisting of 
 * (1) secure channel encryption key, (2) secure channel MAC key and (3) data 
 * encryption key (optional), all of them AES keys.
 */
public class GpSecureChannel03KeySet extends GpKeySet
	implements IGpSecureChannel03KeySet
{
	/** XML serialization identifiers */
	public interface Xml
	{
		/** XML serialization identifier */
		XmlElementName ElementName = new XmlElementName("GpSecureChannel03KeySet");

		/** XML serialization identifier */
		String DataEncKeyElementName = "DataEncryptionKey";

		/** XML serialization identifier */
		String ScEncKeyElementName = "SecureChannelEncKey";

		/** XML serialization identifier */
		String ScMacKeyElementName = "SecureChannelMacKey";
	}
	
	private static final long serialVersionUID = 2302573993811797292L;

	private AesKey _scEncKey;
	private AesKey _scMacKey;

	private AesKey _dataEncKey;

	/**
	 * Creates a new GlobalPlatform secure channel 03 key set consisting of the 
	 * secure channel encryption key, secure channel MAC key and optionally the data
	 * encryption key.
	 * 
	 * @param scEncKey the secure channel encryption key value.
	 * @param scMacKey the secure channel MAC key value.
	 * @param dataEncKey the optional data encryption key value, can be null.
	 */
	public GpSecureChannel03KeySet(Bytes scEncKey, Bytes scMacKey,
		Bytes dataEncKey)
	{
		// The encryption and MAC keys are required. Only the data encryption key may be null.
		_scEncKey = new AesKey(scEncKey);
		
		_scMacKey = new AesKey(scMacKey);
		
		// A null data key leaves the field null, and getDataEncKeyValue then returns null.
		if (dataEncKey != null)
			_dataEncKey = new AesKey(dataEncKey);
	}

	/**
	 * Creates a new GlobalPlatform secure channel 03 key set by deserializing
	 * an XML node.
	 * 
	 * @param e the XML root node.
	 * @throws NullPointerException if e is null.
	 * @throws XmlLoadException if an error occurs during XML deserialization.
	 */
	public GpSecureChannel03KeySet(Element e) throws XmlLoadException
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
		GpSecureChannel03KeySet clone = (GpSecureChannel03KeySet)super.clone();
		
		clone._scEncKey = (AesKey)_scEncKey.clone();
		clone._scMacKey = (AesKey)_scMacKey.clone();
		
		// When there is no data key, the clone keeps the null field copied by super.clone.
		if (_dataEncKey != null)
			clone._dataEncKey = (AesKey)_dataEncKey.clone();
		
		return clone;
	}

	/** 
	 * Does nothing; a GlobalPlatform secure channel 03 key set is not derived.
	 * 
	 * @param keyDivData the key derivation data bytes, ignored.
	 */
	public void derive(Bytes keyDivData)
	{
		// no operation
	}

	/**
	 * Returns the value of the data encryption key, or null if there is none.
	 */
	public Bytes getDataEncKeyValue()
	{
		if (_dataEncKey == null)
			return null;
		
		return _dataEncKey.getValue();
	}

	/**
	 * Returns a new key set with the same key values, AID, key set version, key
	 * index, confidentiality, default flag and name as this one.
	 */
	public IGpSecureChannelKeySet getDerivedKeySet() 
	{
		// This builds a new set through the constructor, so fresh AesKey objects are created. Only
		// the properties set below are copied over from this set.
		GpSecureChannel03KeySet clone = new GpSecureChannel03KeySet(getScEncKeyValue(), 
			getScMacKeyValue(), getDataEncKeyValue());
		
		clone.setAid(getAid());
		clone.setKeySetVersion(getKeySetVersion());
		clone.setKeyIndex(getKeyIndex());
		
		// setConfidential has no argument and is called only when this set is confidential. A
		// non-confidential set leaves the new set's default in place.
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
		return encoder.encodeSecureChannel03KeySet(this);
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
		return encoder.encodeSecureChannel03KeySet(this);
	}

	/**
	 * Returns the static card secure channel encryption key value.
	 */
	public Bytes getScEncKeyValue()
	{
		return _scEncKey.getValue();
	}

	/**
	 * Returns the static card secure channel MAC key value.
	 */
	public Bytes getScMacKeyValue()
	{
		return _scMacKey.getValue();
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
	
			// secure channel encryption key
			Element scEncKeyElem = Util.Dom.getElementByTagNameNsAsserted(e, Xml.ScEncKeyElementName);
			_scEncKey = new AesKey(Util.Dom.getFirstChildElement(scEncKeyElem));
	
			// secure channel MAC key
			Element scMacKeyElem = Util.Dom.getElementByTagNameNsAsserted(e, Xml.ScMacKeyElementName);
			_scMacKey = new AesKey(Util.Dom.getFirstChildElement(scMacKeyElem));
	
			// data enc key
			Element dataEncKeyElem = Util.Dom.getElementByTagNameNs(e, Xml.DataEncKeyElementName);
			// If the element is absent, the field is set to null, so a reload never keeps an older
			// data key.
			if (dataEncKeyElem != null)
				_dataEncKey = new AesKey(Util.Dom.getFirstChildElement(dataEncKeyElem));
			else
				_dataEncKey = null;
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

			// secure channel encryption key
			Element scEncKeyElem = Util.Dom.createElementNs(keySetElem, nsURI, nsPrefix, Xml.ScEncKeyElementName);
			_scEncKey.saveXml(scEncKeyElem, nsURI, nsPrefix, null);
			keySetElem.appendChild(scEncKeyElem);

			// secure channel MAC key
			Element scMacKeyElem = Util.Dom.createElementNs(keySetElem, nsURI, nsPrefix, Xml.ScMacKeyElementName);
			_scMacKey.saveXml(scMacKeyElem, nsURI, nsPrefix, null);
			keySetElem.appendChild(scMacKeyElem);

			// data enc key, optional
			if (_dataEncKey != null)
			{
				Element dataEncKeyElem = Util.Dom.createElementNs(keySetElem, nsURI, nsPrefix, Xml.DataEncKeyElementName);
				_dataEncKey.saveXml(dataEncKeyElem, nsURI, nsPrefix, null);
				keySetElem.appendChild(dataEncKeyElem);
			}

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
		code.append(context.getIndent(1)).append(_scEncKey.getValue().toSourceCode(context)).append(",\r\n");
		code.append(context.getIndent(1)).append(_scMacKey.getValue().toSourceCode(context)).append(",\r\n");
		// For a missing data key, the generated call passes the literal null, which the
		// constructor accepts.
		if (_dataEncKey != null)
			code.append(context.getIndent(1)).append(_dataEncKey.getValue().toSourceCode(context)).append(");\r\n");
		else
			code.append(context.getIndent(1)).append("null);\r\n");
		
		context.addCodeFragment(code.toString());	

		// The base class fragment follows the statement that declares context.getVariable().
		super.toSourceCode(context);
	}

	public String toString()
	{
		// defer formatting to base class if confidential
		if (isConfidential())
			return super.toString();

		StringBuffer str = new StringBuffer("GlobalPlatform secure channel 03 key set\r\n");
		str.append(super.toString());

		str.append("Secure channel encryption key:").append(Util.indent(_scEncKey.toString(), " "));
		str.append("Secure channel MAC key:").append(Util.indent(_scMacKey.toString(), " "));
		// The data key line is printed only when a data key is present.
		if (_dataEncKey != null)
			str.append("Secure channel data encryption key:").append(Util.indent(_dataEncKey.toString(), " "));

		return str.toString();
	}
}
