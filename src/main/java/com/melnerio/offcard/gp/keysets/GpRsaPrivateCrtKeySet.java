package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.IRsaCrtKey;
import com.melnerio.offcard.crypto.RsaCrtKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * GlobalPlatform RSA private CRT key set consisting of an RSA CRT private key.
 */
public class GpRsaPrivateCrtKeySet extends GpKeySet
{
	/** XML serialization identifiers */
	public interface Xml
	{
		/** XML serialization identifier */
		XmlElementName ElementName = new XmlElementName("GpRsaPrivateCrtKeySet");
	}
	
	private static final long serialVersionUID = -7376734527183506718L;

	IRsaCrtKey _crtKey;

	/**
	 * Creates a new GlobalPlatform RSA key set with a private CRT key.
	 * 
	 * @param crtKey the CRT decryption/signing key.
	 * @throws IllegalArgumentException if crtKey is null.
	 */
	public GpRsaPrivateCrtKeySet(IRsaCrtKey crtKey)
	{
		// A null key is rejected here, so a constructed set always holds a key.
		if (crtKey == null)
			throw new IllegalArgumentException("illegal RSA private CRT key");
		
		_crtKey = crtKey;
	}

	/**
	 * Creates a new GlobalPlatform RSA private CRT key set by deserializing
	 * an XML node.
	 * 
	 * @param e the XML root node.
	 * @throws NullPointerException if e is null.
	 * @throws XmlLoadException if an error occurs during XML deserialization.
	 */
	public GpRsaPrivateCrtKeySet(Element e) throws XmlLoadException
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
		GpRsaPrivateCrtKeySet clone = (GpRsaPrivateCrtKeySet)super.clone();
		
		// The cast to the concrete RsaCrtKey is needed to call clone. An IRsaCrtKey of any other
		// implementation throws a ClassCastException here.
		clone._crtKey = (IRsaCrtKey)((RsaCrtKey)_crtKey).clone();
		
		return clone;
	}

	/**
	 * Returns the CRT decryption/signing key.
	 */
	public IRsaCrtKey getCrtKey()
	{
		return _crtKey;
	}

	/**
	 * Returns an encoded key data structure if supported for this key set type, 
	 * otherwise NULL.
	 *
	 *@param encoder the encoder performing the encryption steps adhering to the
	 *  card's GlobalPlatform specification version.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder)
	{
		return encoder.encodeRsaPrivateCrtKeySet(this);
	}

	/**
	 * Returns an encoded key data structure if supported for this key set type, 
	 * otherwise NULL, avoiding constructs such as key chaining, diversifications etc.
	 *
	 *@param encoder the encoder performing the encryption steps adhering to the
	 *  card's GlobalPlatform specification version.
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder)
	{
		return encoder.encodeRsaPrivateCrtKeySet(this);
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

			// There is no wrapper element: the key is taken as the first child element of the set
			// element itself. It has to stay the first child element for loading to work.
			_crtKey = (IRsaCrtKey)ModelTransformer.createModelFromXmlNode(Util.Dom.getFirstChildElement(e));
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
			
			// The key is saved directly into the set element, matching how loadXml reads it back.
			_crtKey.saveXml(keySetElem, nsURI, nsPrefix, null);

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
			append("(").append(_crtKey.toSourceCode(context)).append(");\r\n");
		
		context.addCodeFragment(code.toString());	

		// The base class fragment is added after the statement that declares
		// context.getVariable().
		super.toSourceCode(context);
	}

	public String toString()
	{
		// defer formatting to base class if confidential
		if (isConfidential())
			return super.toString();

		StringBuffer str = new StringBuffer("GlobalPlatform RSA private CRT key set\r\n");
		str.append(super.toString());
		
		str.append(Util.indent(_crtKey.toString(), "  "));

		return str.toString();
	}
}
