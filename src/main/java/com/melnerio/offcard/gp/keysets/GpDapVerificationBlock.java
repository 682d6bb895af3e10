package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ConstructedTlv;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.PrimitiveTlv;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * DAP verification block definition.
 *
 */
public class GpDapVerificationBlock implements IGpDapBlockParameter
{
	/**
	 * Serialization class identifier to support version compatibility.
	 */
	private static final long serialVersionUID = -5721159351668183431L;

	/**
	 * Security domain AID.
	 */
	private Aid _securityDomainAid;

	/**
	 * Signature.
	 */
	private Bytes _signature;

	/**
	 * Constructor to set DAP verification data.
	 * @param securityDomainAid bytes of security domain AID
	 * @param signature DAP signature
	 */
	public GpDapVerificationBlock(Bytes securityDomainAid, Bytes signature)
	{
		// Both parts must be present and non-empty. An empty AID or signature would give a
		// zero-length 4F or C3 object in toBytes.
		if(securityDomainAid==null || securityDomainAid.isEmpty())
		{
			throw new IllegalArgumentException("invalid security domain AID");
		}
		if(signature==null || signature.isEmpty())
		{
			throw new IllegalArgumentException("invalid signature");
		}

		_securityDomainAid = new Aid(securityDomainAid);
		// The signature is stored as a clone, not as the caller's object.
		_signature = (Bytes)signature.clone();
	}

	/**
	 * Constructor to retrieve DAP verification data from XML data.
	 * @param dapVerificationBlockElement DAP verification block XML data
	 * @throws XmlLoadException unable to parse XML data
	 */
	public GpDapVerificationBlock(Element dapVerificationBlockElement)
		throws XmlLoadException
	{
		loadXml(dapVerificationBlockElement);
	}

	/**
	 * Retrieve security domain AID.
	 * @return AID of security domain
	 */
	public Aid getSecurityDomainAid()
	{
		return _securityDomainAid;
	}

	/**
	 * Retrieve signature.
	 * @return signature
	 */
	public Bytes getSignature()
	{
		return _signature;
	}

	/**
	 * Load DAP verification data.
	 * @param dapVerificationBlockElement DAP verification block XML data
	 * @throws XmlLoadException unable to parse XML data
	 */
	public void loadXml(Element dapVerificationBlockElement)
		throws XmlLoadException
	{
		try
		{
			// Both child elements are required. An XmlLoadException passes through as is; any
			// other failure is wrapped with this object as context.
			_securityDomainAid = new Aid(Util.Dom.getElementByTagNameNsAsserted(
				dapVerificationBlockElement, Xml.SecurityDomainAidElementName));
			_signature = new Bytes(Util.Dom.getElementByTagNameNsAsserted(
				dapVerificationBlockElement, Xml.SignatureElementName));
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
	 * Save DAP verification data to XML element. 
	 * @param parent node to append created DAP verification data element as child
	 * @return created DAP verification data element
	 * @throws XmlSaveException unable to save XML data
	 */
	public Element saveXml(Element parent)
		throws XmlSaveException
	{
		return saveXml(parent, null, null, null);
	}

	/**
	 * Save DAP verification data to XML element. 
	 * @param parent node to append created DAP verification data element as child
	 * @param tagName name of XML tag
	 * @return created DAP verification data element, node name is DapVerificationBlock
	 * @throws XmlSaveException unable to save XML data
	 */
	public Element saveXml(Element parent, String tagName)
		throws XmlSaveException
	{
		return saveXml(parent, null, null, tagName);
	}

	/**
	 * Save DAP verification data to XML element. 
	 * @param parent node to append created DAP verification data element as child
	 * @param tagNamespaceUri namespace URI of XML tag
	 * @param tagNamespacePrefix namespace prefix of XML tag
	 * @param tagName name of XML tag
	 * @return created DAP verification data element, node name is DapVerificationBlock
	 */
	public Element saveXml(Element parent, String tagNamespaceUri, String tagNamespacePrefix,
		String tagName)
		throws XmlSaveException
	{
		try
		{
			// The element is named DapVerificationBlock and holds SecurityDomainAid, then
			// Signature. These are the names loadXml looks up.
			Element KeyParametersElement = Util.Dom.createElementNs(parent, tagNamespaceUri,
				tagNamespacePrefix, tagName, Xml.ElementName);

			// Security domain AID
			_securityDomainAid.saveXml(KeyParametersElement, tagNamespaceUri,
				tagNamespacePrefix, Xml.SecurityDomainAidElementName);

			// Signature
			_signature.saveXml(KeyParametersElement, tagNamespaceUri,
				tagNamespacePrefix, Xml.SignatureElementName);

			// The block is appended only after both children are written, so a failure while
			// saving them throws before this method attaches anything to parent.
			parent.appendChild(KeyParametersElement);

			return KeyParametersElement;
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
	 * Retrieve DAP verification data.
	 * @return E2 BER-TLV object holding the security domain AID (tag 4F) and
	 *         the signature (tag C3)
	 */
	public Bytes toBytes()
	{
		// Construct E2 BER-TLV data object
		return new ConstructedTlv(new Tag("E2"), new Tlv[]
			{
				// Security domain AID
				new PrimitiveTlv("4F", _securityDomainAid),

				// Signature
				new PrimitiveTlv("C3", _signature),
			}).toBytes();
	}


	/**
	 * Create source code to recreate this object.
	 * @param codeGenerationContext source code generation context
	 */
	public void toSourceCode(ICodeGenerationContext codeGenerationContext)
	{
		// Header
		String name = codeGenerationContext.addImport(getClass());
		// The generated statement passes the AID and the signature in constructor order. No base
		// class fragment follows, since this class has no key set base.
		StringBuffer s = new StringBuffer();
		s.append(name).append(" ");
		s.append(codeGenerationContext.getVariable());
		s.append(" = new ").append(name).append("(\r\n");

		// Security domain AID
		s.append(codeGenerationContext.getIndent(1));
		s.append(_securityDomainAid.toSourceCode(codeGenerationContext));
		s.append(",\r\n");

		// Signature
		s.append(codeGenerationContext.getIndent(1));
		s.append(_signature.toSourceCode(codeGenerationContext));
		s.append(");\r\n");

		// Add generated source code
		codeGenerationContext.addCodeFragment(s.toString());
	}

	/**
	 * String form of the E2 object built by toBytes. A 5-byte AID and an 8-byte signature encode
	 * as E2 11, then 4F 05 with the AID and C3 08 with the signature: 19 bytes in all.
	 */
	@Override
	public String toString()
	{
		return toBytes().toString();
	}

	/**
	 * DAP verification data XML format definition.
	 */
	public interface Xml
	{
		/**
		 * XML root element name
		 */
		public static final XmlElementName ElementName =
			new XmlElementName("DapVerificationBlock");

		/**
		 * XML element name for security domain AID.
		 */
		public static final String SecurityDomainAidElementName = "SecurityDomainAid";

		/**
		 * XML element name for DAP signature.
		 */
		public static final String SignatureElementName = "Signature";
	}
}
