package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.CryptoProviderException;
import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Key set to store the Triple-DES confidential loading key and to encipher load files.
 *
 */

public class GpConfidentialLoadingKeySet extends GpKeySet
	implements IGpConfidentialLoadingKeySet
{
	/**
	 * Serialization class identifier to support version compatibility.
	 */
	private static final long serialVersionUID = -8105998686759451664L;

	/**
	 * DES confidential loading key.
	 */
	DesEdeKey _confidentialLoadingKey;

	/**
	 * Constructor to set DES confidential loading key value.
	 * @param confidentialLoadingKeyValue DES confidential loading key value
	 */
	public GpConfidentialLoadingKeySet(Bytes confidentialLoadingKeyValue)
	{
		_confidentialLoadingKey = new DesEdeKey(confidentialLoadingKeyValue);
	}

	/**
	 * Constructor to retrieve DES confidential loading key value from XML data.
	 * @param confidentialLoadingKeySetElement XML data of the DES confidential loading key set
	 * @throws XmlLoadException unable to parse XML data
	 */
	public GpConfidentialLoadingKeySet(Element confidentialLoadingKeySetElement)
		throws XmlLoadException
	{
		loadXml(confidentialLoadingKeySetElement);
	}

	/**
	 * Clone the DES confidential loading key set.
	 * @return cloned DES confidential loading key set
	 */
	@Override
	public Object clone()
	{
		// super.clone copies field references, so the key is cloned here. Without this line the
		// copy and the original would share one DesEdeKey.
		GpConfidentialLoadingKeySet clone = (GpConfidentialLoadingKeySet)super.clone();

		// Member
		clone._confidentialLoadingKey = (DesEdeKey)_confidentialLoadingKey.clone();

		return clone;
	}

	/**
	 * Encipher data block as part of Confidential Card Content using
	 * DESede/CBC/ISO9797-1M2Padding.
	 * @param data data to be enciphered
	 * @return enciphered copy of the data block
	 * @see #encipherLoadFile
	 */
	public Bytes encipherLoadFileDataBlock(Bytes data)
	{
		// ISO 9797-1 method 2 always appends 80 and then zeros up to the 8-byte DES block. So 16
		// bytes encipher to 24 and 13 bytes to 16, and the padding can be removed without knowing
		// the plain length.
		return Cryptography.getInstance().encipher("DESede/CBC/ISO9797-1M2Padding",
			_confidentialLoadingKey.getValue(), null, data);
	}

	/**
	 * Encipher contents of a load file as part of Confidential Card Content. The C4 BER-TLV
	 * data object is replaced by a D4 BER-TLV data object holding the enciphered data.
	 *
	 * @param loadFileDataBlock C4 BER-TLV load file data block which contains non-enciphered data
	 * @return D4 BER-TLV load file data block which contains enciphered data
	 * @see #encipherLoadFileDataBlock(Bytes)
	 * @throws IllegalArgumentException invalid C4 BER-TLV data
	 * @throws CryptoProviderException unable to use cryptography
	 */
	public Bytes encipherLoadFile(Bytes loadFileDataBlock)
	{
		// A CryptoProviderException passes through as is. Any other failure, such as input that
		// does not parse as TLVs, becomes an IllegalArgumentException carrying only the message.
		try
		{
			// Parse load file data block
			ConstructedTlv d4 = new ConstructedTlv();
			// The input is parsed as the value of a constructed object: a sequence of TLVs with no
			// outer tag. Objects other than C4 stay in that list.
			d4.setValue(loadFileDataBlock);

			// Encrypt data
			Tlv c4 = d4.findChild("C4", false);
			// Only the value of C4 is enciphered. The new D4 takes C4's place and its length comes
			// from the enciphered data, so a 16-byte C4 value becomes a 24-byte D4 value.
			d4.replaceChild(c4, Tlv.create("D4",
				encipherLoadFileDataBlock(c4.getValue())));
			// Only the children are returned, without an outer tag, in the same form as the input.
			return d4.getValue().toBytes();
		}
		catch(CryptoProviderException e)
		{
			// Cryptography provider exception
			throw e;
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Retrieve encoded DES confidential loading key set.
	 * @param putKeyDataEncoder encoder of the PUT KEY data
	 * @return encoded DES confidential loading key set
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder putKeyDataEncoder)
	{
		// The confidential loading encoder method decides the PUT KEY layout of this key set.
		return putKeyDataEncoder.encodeConfidentialLoadingKeySet(this);
	}

	/**
	 * Retrieve encoded DES confidential loading key set without PUT KEY chaining.
	 * @param putKeyDataEncoder encoder of the PUT KEY data
	 * @return encoded DES confidential loading key set
	 */
	public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder putKeyDataEncoder)
	{
		return putKeyDataEncoder.encodeConfidentialLoadingKeySet(this);
	}

	/**
	 * Retrieve the DES confidential loading key value of the key set.
	 * @return DES confidential loading key value
	 */
	public Bytes getKeyValue()
	{
		return _confidentialLoadingKey.getValue();
	}

	/**
	 * Load key set.
	 * @param confidentialLoadingKeySetElement key set
	 * @throws XmlLoadException unable to load key set
	 */
	public void loadXml(Element confidentialLoadingKeySetElement)
		throws XmlLoadException
	{
		// An XmlLoadException passes through as is, so it is not wrapped twice. Any other
		// exception is wrapped with this object as context.
		try
		{
			// Base class
			super.loadXml(confidentialLoadingKeySetElement);

			Element confidentialLoadingKeyElement = Util.Dom.getElementByTagNameNsAsserted(
				confidentialLoadingKeySetElement, Xml.ConfidentialLoadingKeyElementName);
			// The key is read from the first child element of ConfidentialLoadingKey, which is
			// where saveXml puts it.
			_confidentialLoadingKey = new DesEdeKey(Util.Dom.getFirstChildElement(
				confidentialLoadingKeyElement));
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
	 * @param parent node to append created DES confidential loading key set as child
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
			Element confidentialLoadingKeySetElement = super.saveXml(parent, tagNamespaceUri,
				tagNamespacePrefix, tagName, Xml.ElementName);

			// Confidential loading key
			Element keyElement = Util.Dom.createElementNs(confidentialLoadingKeySetElement,
				tagNamespaceUri, tagNamespacePrefix, Xml.ConfidentialLoadingKeyElementName);
			// loadXml reads the key back as the wrapper's first child, so nothing may be written
			// before it. Both appends follow, so a failure here throws before parent is touched.
			_confidentialLoadingKey.saveXml(keyElement, tagNamespaceUri, tagNamespacePrefix, null);
			confidentialLoadingKeySetElement.appendChild(keyElement);

			// Confidential loading key set
			parent.appendChild(confidentialLoadingKeySetElement);

			return confidentialLoadingKeySetElement;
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

		// DES confidential loading key
		s.append(codeGenerationContext.getIndent(1));
		s.append(_confidentialLoadingKey.getValue().toSourceCode(codeGenerationContext));
		s.append(");\r\n");

		// Add generated source code
		codeGenerationContext.addCodeFragment(s.toString());

		// Base class
		super.toSourceCode(codeGenerationContext);
	}

	/**
	 * Retrieve string representation of the DES confidential loading key set.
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

		StringBuffer s = new StringBuffer("GlobalPlatform confidential loading key set\r\n");
		s.append(super.toString());
		s.append("DES confidential loading key:");
		s.append(Util.indent(_confidentialLoadingKey.toString(), " "));
		return s.toString();
	}

	/**
	 * DES confidential loading key set XML format definition.
	 */
	public interface Xml
	{
		/**
		 * XML root element name
		 */
		public static final XmlElementName ElementName =
			new XmlElementName("GpConfidentialLoadingKeySet");

		/**
		 * Confidential loading key XML element name.
		 */
		public static final String ConfidentialLoadingKeyElementName = "ConfidentialLoadingKey";
	}
}
