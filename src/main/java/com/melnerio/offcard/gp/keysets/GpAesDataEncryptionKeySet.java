package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.AesKey;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Key set to store AES card data encryption key and to encrypt confidential data, e.g.
 * PIN or security domain personalization data, using the data encryption key.
 *
 */
public class GpAesDataEncryptionKeySet extends GpKeySet
	implements IGpDataEncryptionKeySet
{
	/**
	 * Serialization class identifier to support version compatibility.
	 */
	private static final long serialVersionUID = 2305539159132528717L;

	/**
	 * AES key.
	 */
	AesKey _dataEncryptionKey;

	/**
	 * Constructor to set AES data encryption key value.
	 * @param keyValue AES data encryption key value
	 */
	public GpAesDataEncryptionKeySet(Bytes keyValue)
	{
		_dataEncryptionKey = new AesKey(keyValue);
	}

	/**
	 * Constructor to retrieve AES data encryption key value from XML data.
	 * @param aesKeySetElement XML data of the AES data encryption key set
	 * @throws XmlLoadException unable to parse XML data
	 */
	public GpAesDataEncryptionKeySet(Element aesKeySetElement)
		throws XmlLoadException
	{
		loadXml(aesKeySetElement);
	}

	/**
	 * Clone the AES data encryption key set.
	 * @return cloned AES data encryption key set
	 */
	@Override
	public Object clone()
	{
		// super.clone copies field references, so the key is cloned here. Without this line the
		// copy and the original would share one AesKey.
		GpAesDataEncryptionKeySet clone = (GpAesDataEncryptionKeySet)super.clone();

		// Member
		clone._dataEncryptionKey = (AesKey)_dataEncryptionKey.clone();

		return clone;
	}

	/**
	 * Encrypt data using the default data encryption transformation AES/CBC/ISO9797-1M1Padding.
	 * @param data data to be encrypted
	 * @return encrypted data
	 */
	public Bytes encryptData(Bytes data)
	{
		// Encrypt data
		return Cryptography.getInstance().encipher(getDefaultDataEncryptionAlgorithm(),
			_dataEncryptionKey.getValue(), null, data);
	}

	/**
	 * Encrypt data using the specified data encryption transformation.
	 * @param dataEncryptionAlgorithm data encryption transformation
	 * @param data data to be encrypted
	 * @return encrypted data
	 */
	public Bytes encryptData(String dataEncryptionAlgorithm, Bytes data)
	{
		// Encrypt data
		return Cryptography.getInstance().encipher(dataEncryptionAlgorithm,
			_dataEncryptionKey.getValue(), null, data);
	}

	/**
	 * Retrieve default data encryption transformation. AES/CBC/ISO9797-1M1Padding
	 * is used as default to encrypt confidential data.
	 * @return default data encryption transformation
	 */
	public String getDefaultDataEncryptionAlgorithm()
	{
		// CBC with ISO 9797-1 method 1 padding fills with zeros up to the 16-byte AES block, so 20
		// bytes of data encrypt to 32 and 32 stay 32. Trailing zero bytes of the data cannot be
		// told from padding, so the receiver needs the plain length. Unlike the DES key set,
		// encryptData passes a caller's transformation on unchanged.
		return "AES/CBC/ISO9797-1M1Padding";
	}

	/**
	 * Retrieve encoded AES data encryption key set.
	 * @param putKeyDataEncoder encoder of the PUT KEY data
	 * @return encoded AES data encryption key set
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder putKeyDataEncoder)
	{
		// The AES-specific encoder method decides the PUT KEY layout of this key set.
		return putKeyDataEncoder.encodeAesDataEncryptionKeySet(this);
	}

	/**
	 * Retrieve encoded AES data encryption key set without PUT KEY chaining.
	 * @param putKeyDataEncoder encoder of the PUT KEY data
	 * @return encoded AES data encryption key set
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder putKeyDataEncoder)
	{
		// Makes the same encoder call as getEncoded; nothing chaining-specific is done here.
		return putKeyDataEncoder.encodeAesDataEncryptionKeySet(this);
	}

	/**
	 * Retrieve the AES data encryption key value of the key set.
	 * @return AES data encryption key value
	 */
	public Bytes getKeyValue()
	{
		return _dataEncryptionKey.getValue();
	}

	/**
	 * Load key set.
	 * @param aesDataEncryptionKeySetElement key set
	 * @throws XmlLoadException unable to load key set
	 */
	public void loadXml(Element aesDataEncryptionKeySetElement)
		throws XmlLoadException
	{
		// An XmlLoadException passes through as is, so it is not wrapped twice. Any other
		// exception is wrapped with this object as context.
		try
		{
			// Base class
			super.loadXml(aesDataEncryptionKeySetElement);

			Element dataEncryptionKeyElement = Util.Dom.getElementByTagNameNsAsserted(
				aesDataEncryptionKeySetElement, Xml.DataEncryptionKeyElementName);
			// The key is read from the first child element of DataEncryptionKey, which is where
			// saveXml puts it.
			Element keyElement = Util.Dom.getFirstChildElement(dataEncryptionKeyElement);
			_dataEncryptionKey = new AesKey(keyElement);
		}
		catch(XmlLoadException e)
		{
			// Creator context already provided
			throw e;
		}
		catch(Exception e)
		{
			// Creator context missing
			throw new XmlLoadException(this, e);
		}
	}

	/**
	 * Save key set data to XML.
	 * @param parent node to append created AES data encryption key set as child
	 * @param tagNamespaceUri namespace URI of XML tag
	 * @param tagNamespacePrefix namespace prefix of XML tag
	 * @param tagName name of XML tag
	 * @return created key set XML node
	 */
	public Element saveXml(Element parent, String tagNamespaceUri, String tagNamespacePrefix,
		String tagName)
		throws XmlSaveException
	{
		try
		{
			Element aesDataEncryptionKeySetElement = super.saveXml(parent, tagNamespaceUri,
				tagNamespacePrefix, tagName, Xml.ElementName);

			// Data encryption key
			Element keyElement = Util.Dom.createElementNs(aesDataEncryptionKeySetElement,
				tagNamespaceUri, tagNamespacePrefix, Xml.DataEncryptionKeyElementName);
			// The key writes its own element inside the wrapper, and loadXml reads it back as the
			// wrapper's first child. Nothing may be written before it.
			_dataEncryptionKey.saveXml(keyElement, tagNamespaceUri, tagNamespacePrefix, null);
			// Both appends come after the key is written, so a failure while saving the key throws
			// before this method attaches anything to parent.
			aesDataEncryptionKeySetElement.appendChild(keyElement);

			// AES key set
			parent.appendChild(aesDataEncryptionKeySetElement);

			return aesDataEncryptionKeySetElement;
		}
		catch(XmlSaveException e)
		{
			// Creator context already provided
			throw e;
		}
		catch(Exception e)
		{
			// Creator context missing
			throw new XmlSaveException(this, e);
		}
	}

	/**
	 * Create source code to recreate this object.
	 * @param codeGenerationContext source code generation context
	 */
	public void toSourceCode(ICodeGenerationContext codeGenerationContext)
	{
		// Header
		String name = codeGenerationContext.addImport(getClass());
		// The generated statement passes the raw key value to the Bytes constructor. The base
		// class fragment for the same variable follows it.
		StringBuffer s = new StringBuffer();
		s.append(name).append(" ");
		s.append(codeGenerationContext.getVariable());
		s.append(" = new ").append(name).append("(\r\n");

		// Data encryption key
		s.append(codeGenerationContext.getIndent(1));
		s.append(_dataEncryptionKey.getValue().toSourceCode(codeGenerationContext));
		s.append(");\r\n");

		// Add generated source code
		codeGenerationContext.addCodeFragment(s.toString());

		// Base class
		super.toSourceCode(codeGenerationContext);
	}

	/**
	 * Retrieve string representation of the AES data encryption key set.
	 * @return string representation
	 */
	@Override
	public String toString()
	{
		// Hide confidential information
		if(isConfidential())
		{
			// A confidential set shows only the base class text, with the header and the key left
			// out.
			return super.toString();
		}

		StringBuffer s = new StringBuffer("GlobalPlatform AES data encryption key set\r\n");
		s.append(super.toString());
		s.append("Data encryption key:");
		s.append(Util.indent(_dataEncryptionKey.toString(), " "));
		return s.toString();
	}

	/**
	 * AES key set XML format definition.
	 */
	public interface Xml
	{
		/**
		 * XML root element name
		 */
		public static final XmlElementName ElementName =
			new XmlElementName("GpAesDataEncryptionKeySet");

		/**
		 * Data encryption key XML element name.
		 */
		public static final String DataEncryptionKeyElementName = "DataEncryptionKey";
	}
}
