package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * This class represents a pair of public/private RSA keys.
 */
public class RsaKeyPair extends RsaKey implements IRsaKeyPair
{
    /**
     * This abstract class specified public constants with standardised component names
     * for RSA keys. Each component name corresponds to the name of a specific component.
     */
    public static abstract class ComponentName
    {
        /**
         * Name of the modulus component.
         */
        public static final String Modulus = "Modulus";
        /**
         * Name of the public exponent component.
         */
        public static final String PublicExponent = "PublicExponent";
        /**
         * Name of the private exponent component.
         */
        public static final String PrivateExponent = "PrivateExponent";
    }

    /**
     * This interface contains string constants used to represent the RsaKey
     * object in XML format.
     */
    public interface Xml
    {
        /**
         * The name of this element
         */
        public static final XmlElementName ElementName = new XmlElementName("RsaKey");
        /**
         * The name of the child element representing the modulus.
         */
        public static final String ModulusElementName = "Modulus";
        /**
         * The name of the child element representing the public exponent.
         */
        public static final String PublicExponentElementName = "PublicExponent";
        /**
         * The name of the child element representing the private exponent.
         */
        public static final String PrivateExponentElementName = "PrivateExponent";
    }

    /**
     * For version control of serialised objects.
     */
    private static final long serialVersionUID = -3545609502150188533L;
    /**
     * Array of components defined by the RSA key pair.
     */
    private static final GenericKey.KeyComponentSpec[] ComponentSpecs = new GenericKey.KeyComponentSpec[]
    {
        new GenericKey.KeyComponentSpec(ComponentName.Modulus, null, null),
        new GenericKey.KeyComponentSpec(ComponentName.PublicExponent, null, null),
        new GenericKey.KeyComponentSpec(ComponentName.PrivateExponent, null, null)
    };
    /**
     * String constants representing the type of keys that belong to this
     * class of keys.
     */
    public final static String KeyType = "RSA";
    /**
     * The private exponent.
     */
    private Bytes _privateExponent;
    /**
     * RsaPrivateKey object corresponding to this keypair.
     */
    transient private RsaPrivateKey _privateKey;
    /**
     * The public exponent.
     */
    private Bytes _publicExponent;
    /**
     * An RsaPublicKey object corresponding to this keypair.
     */
    transient private RsaPublicKey _publicKey;

    /**
     * This constructor builds a new RsaKeyPair object with the the provided
     * parameters. The parameters are passed through the getRestrictedValue method.
     *
     * @param modulus Modulus
     * @param publicExponent Exponent used for encryption and verification
     * @param privateExponent Exponent used for decryption and signing
     */
    public RsaKeyPair(Bytes modulus, Bytes publicExponent, Bytes privateExponent)
    {
        // The Bytes, name and GenericKey constructors all pass true, true to getRestrictedValue.
        // Only the XML constructor passes false as the first flag.
        _modulus = getRestrictedValue(modulus, true, true);
        _publicExponent = getRestrictedValue(publicExponent, true, true);
        _privateExponent = getRestrictedValue(privateExponent, true, true);
    }

    /**
     * This constructor builds a new RsaKeyPair object and a name with the
     * provided values. The parameters are passed through the getRestrictedValue method.
     *
     * @param modulus Modulus
     * @param publicExponent Exponent used for encryption and verification
     * @param privateExponent Exponent used for decryption and signing
     * @param name Symbolic name for the RsaKeyPair object
     */
    public RsaKeyPair(Bytes modulus, Bytes publicExponent, Bytes privateExponent, String name)
    {
        // The three-argument constructor runs first. The name is set afterwards through
        // Util.assign, so components are restricted the same way with or without a name.
        this(modulus, publicExponent, privateExponent);

        _name = Util.assign(name);
    }

    /**
     * This constructor reconstructs a RsaKeyPair object from the XML blob
     * that represents it.
     *
     * @param element An XML element holding the RsaKeyPair XML blob
     * @exception XmlLoadException if operation fails to load XML
     */
    public RsaKeyPair(Element element)
        throws XmlLoadException
    {
        // An XmlLoadException from the lookups passes through unchanged. Any other exception, such
        // as one from Bytes or getRestrictedValue, is wrapped in a new XmlLoadException for this
        // object.
        try
        {
                // The three components are read from child elements found by name under element.
                // Unlike the other constructors, the first flag is false here.
                _modulus = getRestrictedValue(new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.ModulusElementName)), false, true);
                _publicExponent = getRestrictedValue(new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.PublicExponentElementName)), false, true);
                _privateExponent = getRestrictedValue(new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.PrivateExponentElementName)), false, true);

                // Per DOM, getAttribute returns an empty string, not null, when Name is absent, so
                // a key loaded without a name gets "" as its name.
                _name = element.getAttribute("Name");

        }
        catch(XmlLoadException e)
        {	throw e;	}
        catch(Exception e)
        {	throw new XmlLoadException(this, e);	}
    }

    /**
     * This constructor builds a new RsaKeyPair object based on the provided
     * GenericKey. The key data is passed through the getRestrictedValue method.
     *
     * @param key Source GenericKey object
     */
    public RsaKeyPair(GenericKey key)
    {
        // assertKey gets the "RSA" type and all three component specs, and runs before any
        // component value is read.
        key.assertKey(KeyType, ComponentSpecs, null);

        _modulus = getRestrictedValue(key.getComponentValue(ComponentName.Modulus), true, true);
        _publicExponent = getRestrictedValue(key.getComponentValue(ComponentName.PublicExponent), true, true);
        _privateExponent = getRestrictedValue(key.getComponentValue(ComponentName.PrivateExponent), true, true);
        // The name is taken from the GenericKey as is, without Util.assign.
        _name = key.getName();
    }

    /**
     * This method creates a physical independent duplicate of this object.
     *
     * @return Deep duplicate of the RsaKeyPair object
     */
    public Object clone()
    {
        // The exponents and any cached sub-keys are cloned one by one, so the copy shares none of
        // them with this object. The modulus is left to super.clone.
        RsaKeyPair ret = (RsaKeyPair) super.clone();

        if(_publicExponent != null)
            ret._publicExponent = (Bytes) _publicExponent.clone();
        if(_privateExponent != null)
            ret._privateExponent = (Bytes) _privateExponent.clone();
        // Cached sub-keys are cloned only if they were already built; otherwise the copy builds
        // its own on first request.
        if(_publicKey != null)
            ret._publicKey = (RsaPublicKey) _publicKey.clone();
        if(_privateKey != null)
            ret._privateKey = (RsaPrivateKey) _privateKey.clone();

        return ret;
    }

    /**
     * Only "Public", in any letter case, selects the public key spec. Every other value, null
     * included, yields the private key spec. The algorithm string is passed on unchanged.
     */
    public Object getKeySpec(String algorithm)
    {
        if("Public".equalsIgnoreCase(algorithm))
            return getRsaPublicKey().getKeySpec(algorithm);
        else
            return getRsaPrivateKey().getKeySpec(algorithm);
    }

    /**
     * This method returns a String representing the type of this key.
     *
     * @return Type string
     */
    public String getKeyType()
    {
        return KeyType;
    }

    /**
     * This method returns the private exponent.
     *
     * @return Private exponent
     */
    public Bytes getPrivateExponent()
    {
        return _privateExponent;
    }

    public IPrivateKey getPrivateKey()
    {
        return getRsaPrivateKey();
    }

    /**
     * This method returns the public exponent.
     *
     * @return Public exponent
     */
    public Bytes getPublicExponent()
    {
        return _publicExponent;
    }

    public IPublicKey getPublicKey()
    {
        return getRsaPublicKey();
    }

    /**
     * Built on the first call from the modulus, private exponent and name, then reused on later
     * calls. The field is transient, so after deserialisation it is null and gets rebuilt on
     * demand.
     */
    public IRsaPrivateKey getRsaPrivateKey()
    {
        if(_privateKey == null)
            _privateKey = new RsaPrivateKey(_modulus, _privateExponent, _name);

        return _privateKey;
    }

    public IRsaPublicKey getRsaPublicKey()
    {
        // Same lazy caching as getRsaPrivateKey, using the public exponent instead.
        if(_publicKey == null)
            _publicKey = new RsaPublicKey(_modulus, _publicExponent, _name);

        return _publicKey;
    }

    /**
     * This method creates a generic representation of the RsaKeyPair
     * object.
     *
     * @return GenericKey representing the RsaKeyPair object
     */
    public GenericKey toGenericKey()
    {
        // TreeMap keeps the components sorted by name: Modulus, PrivateExponent, PublicExponent.
        TreeMap components = new TreeMap();
        components.put(ComponentName.Modulus, _modulus);
        components.put(ComponentName.PublicExponent, _publicExponent);
        components.put(ComponentName.PrivateExponent, _privateExponent);

        return new GenericKey(KeyType, components, _name);
    }

    /**
     * This method creates a XML representation of this RsaKeyPair object.
     *
     * @param parent Parent element for the newly created DOM element
     * @param namespaceURI URI of the namespace for the XML
     * @param namespacePrefix Prefix for the namespace for the XML
     * @param elementName Name of the XML element
     * @return Reference to the newly created DOM element
     * @exception XmlSaveException if operation fails to save XML
     */
    public Element saveXml(Element parent, String namespaceURI, String namespacePrefix, String elementName)
        throws XmlSaveException
    {
        try
        {
            Element root  = Util.Dom.createElementNs(parent, namespaceURI, namespacePrefix, elementName, Xml.ElementName);

            // A null component makes this call throw a NullPointerException, which the catch below
            // wraps in an XmlSaveException.
            _modulus.saveXml(root, namespaceURI, namespacePrefix, Xml.ModulusElementName);
            _publicExponent.saveXml(root, namespaceURI, namespacePrefix, Xml.PublicExponentElementName);
            _privateExponent.saveXml(root, namespaceURI, namespacePrefix, Xml.PrivateExponentElementName);
            Util.Dom.setAttribute(root, "Name", _name);

            // Appended last, after every child element and the Name attribute are written.
            parent.appendChild(root);

            return root;
        }
        catch(XmlSaveException e)
        {  throw e; }
        catch(Exception e)
        {  throw new XmlSaveException(this, e);	}
    }

    /**
     * This method will return the sourcecode neccessary to instantiate the object
     * @param generationContext used for the renaming of already imported classes
     * @return the sourcecode as string
     */
    public String toSourceCode(ICodeGenerationContext generationContext)
    {
        // addImport returns the class name to write in the generated code. Per the parameter's
        // description, this handles renaming of already imported classes.
        String className = generationContext.addImport(this.getClass());

        StringBuffer sourceCode = new StringBuffer();

        // The generated text calls the three-argument constructor, so the name is not carried
        // over. It ends with ")" and CRLF but no semicolon.
        sourceCode.append("new ").append(className).append("(\r\n");
        sourceCode.append(generationContext.getIndent(2)).append(_modulus.toSourceCode(generationContext)).append(",\r\n");
        sourceCode.append(generationContext.getIndent(2)).append(_publicExponent.toSourceCode(generationContext)).append(",\r\n");
        sourceCode.append(generationContext.getIndent(2)).append(_privateExponent.toSourceCode(generationContext)).append(")\r\n");

        return sourceCode.toString();
    }

    /**
     * This method creates a formatted textual representation of the
     * RsaKeyPair object, including the public and private exponents.
     *
     * @return Textual representation of the RsaKeyPair object
     */
    public String toString()
    {
        // Exponents are printed 16 bytes per line with CRLF separators, after the text from
        // super.toString.
        BasicBytesFormatter bytesFormatter = new BasicBytesFormatter();
        bytesFormatter.setBytesPerLine(16);
        bytesFormatter.setLineSeparator("\r\n");

        StringBuffer ret = new StringBuffer(super.toString());

        // A null exponent is skipped rather than printed.
        if(_publicExponent != null)
        {
            ret.append("Public exponent:\r\n");
            ret.append(_publicExponent.toString(bytesFormatter)).append("\r\n");
        }

        if(_privateExponent != null)
        {
            ret.append("Private exponent:\r\n");
            ret.append(_privateExponent.toString(bytesFormatter)).append("\r\n");
        }

        return ret.toString();
    }
}
