package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.BasicBytesFormatter;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.Legacy;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.TreeMap;

import org.w3c.dom.Element;

/**
 * This class represents a private RSA key. The internal representation is
 * in the form of the modulus and the private exponent.
 */
public class RsaPrivateKey extends RsaKey implements IRsaPrivateKey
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
         * Name of the private exponent component.
         */
        public static final String PrivateExponent= "PrivateExponent";
    }

    /**
     * This interface contains string constants used to represent the RsaPrivateKey
     * object in XML format.
     */
    public interface Xml
    {
        /**
         * The name of this element
         */
        public static final XmlElementName ElementName = new XmlElementName("RsaPrivateKey");
        /**
         * The name of the child element representing the modulus.
         */
        public static final String ModulusElementName = "Modulus";
        /**
         * The name of the child element representing the private exponent.
         */
        public static final String PrivateExponentElementName = "PrivateExponent";
    }

    /**
     * For version control of serialised objects.
     */
    private static final long serialVersionUID = 5859727203390434703L;
    /**
     * Array of components defined by the RSA private key.
     */
    private static final GenericKey.KeyComponentSpec[] ComponentSpecs = new GenericKey.KeyComponentSpec[]
    {
        new GenericKey.KeyComponentSpec(ComponentName.Modulus, null, null),
        new GenericKey.KeyComponentSpec(ComponentName.PrivateExponent, null, null)
    };
    /**
     * String constants representing the type of keys that belong to this
     * class of keys.
     */
    public final static String KeyType = "RSA-Private";
    /**
     * A convenience variable to speed up acquisition of the RsaKeySpec.
     */
    transient private Object _keySpec;
    /**
     * The private exponent.
     */
    private Bytes _privateExponent;

    /**
     * This constructor builds a new RsaPrivateKey object with the the provided
     * parameters. The parameters are passed through the getRestrictedValue method.
     *
     * @param modulus Modulus
     * @param privateExponent Exponent used for decryption and signing
     */
    public RsaPrivateKey(Bytes modulus, Bytes privateExponent)
    {
        // Both components pass through getRestrictedValue with true, true. The XML constructor
        // passes false as the first flag instead.
        _modulus = getRestrictedValue(modulus, true, true);
        _privateExponent = getRestrictedValue(privateExponent, true, true);
    }

    /**
     * This constructor builds a new RsaPrivateKey object and name with the
     * provided parameters. The parameters are passed through the getRestrictedValue method.
     *
     * @param modulus Modulus
     * @param privateExponent Exponent used for decryption and signing
     * @param name Symbolic name for the RsaPrivateKey object
     */
    public RsaPrivateKey(Bytes modulus, Bytes privateExponent, String name)
    {
        // The two-argument constructor runs first, then the name is set through Util.assign.
        this(modulus, privateExponent);

        _name = Util.assign(name);
    }

    /**
     * This constructor reconstructs a RsaPrivateKey object from the XML blob
     * that represents it.
     *
     * @param element An
     *            XML element holding the RsaPrivateKey XML blob
     * @exception XmlLoadException if operation fails to load xml
     */
    public RsaPrivateKey(Element element)
        throws XmlLoadException
    {
        // An XmlLoadException passes through unchanged. Any other exception is wrapped in a new
        // XmlLoadException for this object.
        try
        {
                // Both components are read from child elements found by name. The first flag is
                // false here, unlike the other constructors.
                _modulus = getRestrictedValue(new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.ModulusElementName)), false, true);
                _privateExponent = getRestrictedValue(new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.PrivateExponentElementName)), false, true);

                // Per DOM, an absent Name attribute yields "", not null.
                _name = element.getAttribute("Name");
        }
        catch(XmlLoadException e)
        {  throw e; }
        catch(Exception e)
        {  throw new XmlLoadException(this, e);	}
    }

    /**
     * This constructor builds a new RsaPrivateKey object based on the provided
     * GenericKey. The key data is passed through the getRestrictedValue method.
     *
     * @param key Source GenericKey object
     */
    public RsaPrivateKey(GenericKey key)
    {
        // The expected type is "RSA-Private" with two component specs. A GenericKey from
        // RsaKeyPair has type "RSA" and three components.
        key.assertKey(KeyType, ComponentSpecs, null);

        _modulus = getRestrictedValue(key.getComponentValue(ComponentName.Modulus), true, true);
        _privateExponent = getRestrictedValue(key.getComponentValue(ComponentName.PrivateExponent), true, true);
        _name = key.getName();
    }

    /**
     * This method creates a brand new replica of this RsaPrivateKey object.
     *
     * @return New RsaPrivateKey object
     */
    public Object clone()
    {
        // The private exponent is cloned so the copy does not share it. The modulus is left to
        // super.clone.
        RsaPrivateKey ret = (RsaPrivateKey) super.clone();

        if(_privateExponent != null)
            ret._privateExponent = (Bytes) _privateExponent.clone();
        // The spec is rebuilt rather than shared, and only if this object had already cached one.
        // Otherwise the copy builds it on its first getKeySpec call.
        if(_keySpec != null)
            ret._keySpec = Legacy.createRsaPrivateKeySpec(_modulus, _privateExponent);

        return ret;
    }

    /**
     * The algorithm argument is ignored. The spec is built once from the modulus and private
     * exponent, and the same object is returned on every later call. Being transient, it is
     * rebuilt after deserialisation.
     */
    public Object getKeySpec(String algorithm)
    {
        if(_keySpec == null)
            _keySpec = Legacy.createRsaPrivateKeySpec(_modulus, _privateExponent);

        return _keySpec;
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

    /**
     * This method creates a generic representation of the RsaPrivateKey
     * object.
     *
     * @return GenericKey representing the RsaPrivateKey object
     */
    public GenericKey toGenericKey()
    {
        // TreeMap keeps the components sorted by name: Modulus, then PrivateExponent.
        TreeMap components = new TreeMap();
        components.put(ComponentName.Modulus, _modulus);
        components.put(ComponentName.PrivateExponent, _privateExponent);

        return new GenericKey(KeyType, components, _name);
    }

    /**
     * This method creates a XML representation of this RsaPrivateKey object.
     *
     * @param parent Parent element for the newly created DOM element
     * @param namespaceURI URI of the namespace for the XML
     * @param namespacePrefix Prefix for the namespace for the XML
     * @param elementName Name of the XML element
     * @return Reference to the newly created DOM element
     * @exception XmlSaveException if operation fails to save xml
     */
    public Element saveXml(Element parent, String namespaceURI, String namespacePrefix, String elementName)
        throws XmlSaveException
    {
        try
        {
            Element root  = Util.Dom.createElementNs(parent, namespaceURI, namespacePrefix, elementName, Xml.ElementName);

            // A null component throws a NullPointerException here, which the catch below wraps in
            // an XmlSaveException.
            _modulus.saveXml(root, namespaceURI, namespacePrefix, Xml.ModulusElementName);
            _privateExponent.saveXml(root, namespaceURI, namespacePrefix, Xml.PrivateExponentElementName);
            Util.Dom.setAttribute(root, "Name", _name);
            // Appended only after the children and the Name attribute are written.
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
        String className = generationContext.addImport(this.getClass());

        StringBuffer sourceCode = new StringBuffer();

        // The generated text calls the two-argument constructor, so the name is not carried over.
        // It ends with ")" and CRLF but no semicolon.
        sourceCode.append("new ").append(className).append("(\r\n");
        sourceCode.append(generationContext.getIndent(2)).append(_modulus.toSourceCode(generationContext)).append(",\r\n");
        sourceCode.append(generationContext.getIndent(2)).append(_privateExponent.toSourceCode(generationContext)).append(")\r\n");

        return sourceCode.toString();
    }

    /**
     * This method creates a formatted textual representation of the
     * RsaPrivateKey object, including the private exponent.
     *
     * @return Textual representation of the RsaPrivateKey object
     */
    public String toString()
    {
        // The private exponent is printed 16 bytes per line with CRLF separators, after the text
        // from super.toString. It is skipped when null.
        BasicBytesFormatter bytesFormatter = new BasicBytesFormatter();
        bytesFormatter.setBytesPerLine(16);
        bytesFormatter.setLineSeparator("\r\n");

        StringBuffer ret = new StringBuffer(super.toString());

        if(_privateExponent != null)
        {
            ret.append("Private exponent:\r\n");
            ret.append(_privateExponent.toString(bytesFormatter)).append("\r\n");
        }

        return ret.toString();
    }
}
