package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.CipherTransformation;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.crypto.DesKey;
import com.melnerio.offcard.crypto.SecretKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Key set to store card data encryption key and to encrypt confidential data, e.g.
 * PIN or security domain personalization data, using the data encryption key.
 *
 */
public class GpDataEncryptionKeySet extends GpKeySet
	implements IGpDataEncryptionKeySet
{
	/**
	 * Serialization class identifier to support version compatibility.
	 */
	private static final long serialVersionUID = 1400307025934827230L;

	/**
	 * DES or Triple-DES data encryption key.
	 */
	SecretKey _dataEncryptionKey;

	/**
	 * Constructor to set DES or Triple-DES data encryption key value.
	 * @param keyValue DES or Triple-DES data encryption key value
	 */
	public GpDataEncryptionKeySet(Bytes keyValue)
	{
		// Exactly 8 bytes selects single DES, and every other length, for example 16 or 24, goes
		// to DesEdeKey. A null value fails here with a NullPointerException.
		if(keyValue.getLength() == 8)
		{
			// DES
			_dataEncryptionKey = new DesKey(keyValue);
		}
		else
		{
			// Triple-DES
			_dataEncryptionKey = new DesEdeKey(keyValue);
		}
	}

	/**
	 * Constructor to retrieve DES or Triple-DES data encryption key value from XML data.
	 * @param dataEncryptionKeySetElement XML data of the DES or Triple-DES data encryption key set
	 * @throws XmlLoadException unable to parse XML data
	 */
	public GpDataEncryptionKeySet(Element dataEncryptionKeySetElement)
		throws XmlLoadException
	{
		loadXml(dataEncryptionKeySetElement);
	}

	/**
	 * Clone the DES or Triple-DES data encryption key set.
	 * @return cloned DES or Triple-DES data encryption key set
	 */
	@Override
	public Object clone()
	{
		// super.clone copies field references, so the key is cloned here. Without this line the
		// copy and the original would share one key object.
		GpDataEncryptionKeySet clone = (GpDataEncryptionKeySet)super.clone();

		// Member
		clone._dataEncryptionKey = (SecretKey)_dataEncryptionKey.clone();

		return clone;
	}

	/**
	 * Encrypt data using the default data encryption transformation.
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
		// Replace the algorithm of the transformation by the one of the key
		CipherTransformation cipherTransformation =
			new CipherTransformation(dataEncryptionAlgorithm);
		// The algorithm follows the key class alone: a DesKey gives DES and any other key gives
		// DESede, whatever algorithm the caller named. Only mode and padding come from the
		// argument.
		String algorithm = (_dataEncryptionKey instanceof DesKey) ? "DES" : "DESede";
		cipherTransformation.setAlgorithm(algorithm);

		// Encrypt data
		return Cryptography.getInstance().encipher(cipherTransformation.toString(),
			_dataEncryptionKey.getValue(), null, data);
	}

	/**
	 * Retrieve default data encryption transformation
	 * - DES-Key: DES/ECB/ISO9797-1M1Padding<br>
	 * - Triple-DES-Key: DESede/ECB/ISO9797-1M1Padding
	 * @return default data encryption transformation
	 */
	public String getDefaultDataEncryptionAlgorithm()
	{
		// ECB with method 1 padding fills with zeros up to the 8-byte block, so 12 bytes encrypt
		// to 16 and 8 stay 8. Trailing zero bytes of the data cannot be told from padding. The DES
		// or DESede choice mirrors the key length test in the constructor.
		return (_dataEncryptionKey instanceof DesKey)
			? "DES/ECB/ISO9797-1M1Padding" : "DESede/ECB/ISO9797-1M1Padding";
	}

	/**
	 * Retrieve encoded data encryption key set.
	 * @param putKeyDataEncoder encoder of the PUT KEY data
	 * @return encoded data encryption key set
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder putKeyDataEncoder)
	{
		// The DES data encryption encoder method decides the PUT KEY layout of this key set.
		return putKeyDataEncoder.encodeDataEncryptionKeySet(this);
	}

	/**
	 * Retrieve encoded data encryption key set without PUT KEY chaining.
	 * @param putKeyDataEncoder encoder of the PUT KEY data
	 * @return encoded data encryption key set
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder putKeyDataEncoder)
	{
		return putKeyDataEncoder.encodeDataEncryptionKeySet(this);
	}

	/**
	 * Retrieve the DES or Triple-DES data encryption key value of the key set.
	 * @return DES or Triple-DES data encryption key value
	 */
	public Bytes getKeyValue()
	{
		return _dataEncryptionKey.getValue();
	}

	/**
	 * Load key set.
	 * @param dataEncryptionKeySetElement key set
	 * @throws XmlLoadException unable to load key set
	 */
	public void loadXml(Element dataEncryptionKeySetElement)
		throws XmlLoadException
	{
		// An XmlLoadException passes through as is, so it is not wrapped twice. Any other
		// exception is wrapped with this object as context.
		try
		{
			// Base class
			super.loadXml(dataEncryptionKeySetElement);

			Element dataEncryptionKeyElement = Util.Dom.getElementByTagNameNsAsserted(
				dataEncryptionKeySetElement, Xml.DataEncryptionKeyElementName);
			Element keyElement = Util.Dom.getFirstChildElement(dataEncryptionKeyElement);
			// The key type is told only by the local name of the first child. The DES key element
			// name gives DesKey, and any other element is read as DesEdeKey.
			if(DesKey.Xml.ElementName.getLocalName().equals(keyElement.getLocalName()))
			{
				_dataEncryptionKey = new DesKey(keyElement);
			}
			else
			{
				_dataEncryptionKey = new DesEdeKey(keyElement);
			}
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
	 * @param parent node to append created data encryption key set as child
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
			Element dataEncryptionKeySetElement = super.saveXml(parent, tagNamespaceUri,
				tagNamespacePrefix, tagName, Xml.ElementName);

			// Data encryption key
			Element keyElement = Util.Dom.createElementNs(dataEncryptionKeySetElement, tagNamespaceUri,
				tagNamespacePrefix, Xml.DataEncryptionKeyElementName);
			// The key's own element name is the only type marker written, and loadXml expects it
			// as the first child of DataEncryptionKey. Both appends follow, so a failure here
			// throws before parent is touched.
			_dataEncryptionKey.saveXml(keyElement, tagNamespaceUri, tagNamespacePrefix, null);
			dataEncryptionKeySetElement.appendChild(keyElement);

			// Data encryption key set
			parent.appendChild(dataEncryptionKeySetElement);

			return dataEncryptionKeySetElement;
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
		// Generated code passes the raw value to the Bytes constructor, which picks DES or
		// Triple-DES again from its length, so the key type survives the round trip.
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
	 * Retrieve string representation of the DES or Triple-DES data encryption key set.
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

		StringBuffer s = new StringBuffer("GlobalPlatform data encryption key set\r\n");
		s.append(super.toString());
		s.append("Data encryption key:");
		s.append(Util.indent(_dataEncryptionKey.toString(), " "));
		return s.toString();
	}

	/**
	 * DES or Triple-DES data encryption key set XML format definition.
	 */
	public interface Xml
	{
		/**
		 * XML root element name
		 */
		public static final XmlElementName ElementName =
			new XmlElementName("GpDataEncryptionKeySet");

		/**
		 * Data encryption key XML element name.
		 */
		public static final String DataEncryptionKeyElementName = "DataEncryptionKey";
	}
}
