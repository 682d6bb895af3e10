package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.IRsaKey;
import com.melnerio.offcard.crypto.IRsaPrivateKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * GlobalPlatform RSA DAP verification key set, consisting of an RSA DAP public key 
 * or private key, the latter of which is needed for DAP creation.
 */
public class GpRsaDapVerificationKeySet extends GpKeySet 
	implements IGpDapVerificationKeySet
{
	/** XML serialization identifiers */
	public interface Xml
	{
		/** XML serialization identifier */
		XmlElementName ElementName = new XmlElementName("GpRsaDapVerificationKeySet");

		/** XML serialization identifier */
		String DapVerificationKeyElementName = "DapVerificationKey";
	}

	private static final long serialVersionUID = -2687734074722316213L;

	IRsaKey _dapKey;

	/**
	 * Creates a new GlobalPlatform RSA DAP verification key set.
	 * 
	 * @param dapKey the DAP verification key, either a public or private key.
	 * @throws IllegalArgumentException if dapKey is null.
	 */
	public GpRsaDapVerificationKeySet(IRsaKey dapKey)
	{
		if (dapKey == null)
			throw new IllegalArgumentException("illegal DAP verification key");
		
		_dapKey = dapKey;
	}

	/**
	 * Creates a new GlobalPlatform RSA DAP verification key set by deserializing
	 * an XML node.
	 * 
	 * @param e the XML root node.
	 * @throws NullPointerException if e is null.
	 * @throws XmlLoadException if an error occurs during XML deserialization.
	 */
	public GpRsaDapVerificationKeySet(Element e) throws XmlLoadException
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
		GpRsaDapVerificationKeySet clone = (GpRsaDapVerificationKeySet)super.clone();
		
		// The key is cloned too, so the clone and this set never share a key object.
		clone._dapKey = (IRsaKey)_dapKey.clone();
		
		return clone;
	}

	/** 
	 * Creates a GlobalPlatform DAP verification block with this key set by signing
	 * the given data with the RSA private key (SHA1withRSA).
	 * 
	 * @param loadData the relevant data to compute the DAP over.
	 * @throws InvalidDataException if the security domain AID is not specified for
	 *  this key set or the key set does not hold a private key. 
	 */
	public GpDapVerificationBlock createDapBlock(Bytes loadData)
	{
		// The AID is checked before the key type, so a set with no AID reports the missing AID
		// even if it holds only a public key.
		if (_aid.isEmpty())
			throw new InvalidDataException("security domain AID not specified");
	
		IRsaPrivateKey privateKey;

		// A set that holds only a public key fails this cast, and the ClassCastException becomes
		// an InvalidDataException.
		try 
		{
			// make sure we have a private key for signing.
			privateKey = (IRsaPrivateKey)_dapKey;
		}
		catch (ClassCastException e)
		{
			throw new InvalidDataException("RSA DAP verification key set does not include a " +
				"private key for DAP calculation");
		}

		// SHA1withRSA hashes its input itself, so when the CAP overload passes in a 20-byte
		// digest, the signature covers the SHA-1 of that digest.
		Bytes dapSignature = Cryptography.getInstance().sign(
			"SHA1withRSA", privateKey, loadData);
		
		return new GpDapVerificationBlock(_aid, dapSignature);
	}

	/** 
	 * Creates a GlobalPlatform DAP verification block with this key set over the
	 * load data of the given CAP file.
	 * <p>
	 * If the install command version property of the card's GlobalPlatform version
	 * is 2010000 or higher, the DAP is computed over the SHA1 hash of the load data
	 * instead of the load data itself.
	 * 
	 * @param capFile the CAP file describing the Java Card package.
	 * @param version the card's GlobalPlatform specification version.
	 * @throws NullPointerException if version is null.
	 * @throws InvalidDataException if the security domain AID is not specified for
	 *  this key set or the key set does not hold a private key. 
	 */
	public GpDapVerificationBlock createDapBlock(ICapFile capFile, GpVersion version)
	{
		// The version is checked before capFile is used. A null capFile still fails, with a
		// NullPointerException at the next line.
		if (version == null)
			throw new NullPointerException("version must not be null");

		Bytes loadData = capFile.getLoadData().getValue();

		// If the property is absent, the default 2010100 applies, which is at least 2010000, so
		// the load data is hashed. Only a stated value below 2010000 signs the raw load data.
		if (version.getProperties().getIntProperty("Cmd.Install.Version", 2010100) >= 2010000)
		{
			loadData = Cryptography.getInstance().hash("SHA1", loadData);
		}

		return createDapBlock(loadData);
	}

	public DapAlgorithm getDapAlgorithm()
	{
		return DapAlgorithm.Rsa;
	}

	/**
	 * Returns the DAP verification key, which is either only the public key or 
	 * the private key. The RSA DAP verification private key is also used to create
	 * the DAP block.
	 */
	public IRsaKey getDapKey()
	{
		return _dapKey;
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
		return encoder.encodeRsaDapVerificationKeySet(this);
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
		return encoder.encodeRsaDapVerificationKeySet(this);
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

			Element keyElem = Util.Dom.getElementByTagNameNsAsserted(e, Xml.DapVerificationKeyElementName);

			// The key model is read from the first child element of the DapVerificationKey
			// wrapper. A model that is not an IRsaKey fails the cast and is wrapped as an
			// XmlLoadException.
			_dapKey = (IRsaKey)ModelTransformer.createModelFromXmlNode(Util.Dom.getFirstChildElement(keyElem));
		}
		catch (XmlLoadException ex)
		{
			// XmlLoadException is rethrown unchanged so it is not wrapped twice. Every other
			// exception is wrapped with this set as the source.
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

			Element keyElem = Util.Dom.createElementNs(keySetElem, nsURI, nsPrefix, 
				Xml.DapVerificationKeyElementName);
			
			// The key is written inside the wrapper element, which is where loadXml looks for it.
			_dapKey.saveXml(keyElem, nsURI, nsPrefix, null);
			
			keySetElem.appendChild(keyElem);

			// The finished element is appended to the parent only after all of its children are
			// added.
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

		// This emits a constructor call that takes the key's generated source, so the generated
		// code rebuilds a public or private key just as this set holds it.
		code.
			append(classAlias).append(" ").append(context.getVariable()).append(" = new ").append(classAlias).
			append("(").append(_dapKey.toSourceCode(context)).append(");\r\n");
		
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

		StringBuffer str = new StringBuffer("GlobalPlatform DAP verification key set\r\n");
		str.append(super.toString());

		str.append("Algorithm: ").append(getDapAlgorithm().toString()).append("\r\n");

		str.append("DAP verification key:").append(Util.indent(_dapKey.toString(), " "));

		return str.toString();
	}
}
