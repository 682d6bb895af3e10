package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * An AES key.
 * 
 */
public class AesKey extends SecretKey 
{
    private static final long serialVersionUID = 7726974130911358345L;

    /**
     * Component specs.
     */
    private static final GenericKey.KeyComponentSpec[] ComponentSpecs = {
            new GenericKey.KeyComponentSpec("", new int[] {16, 24, 32}, null)};

    /**
     * The key type.
     */
    public static final String KeyType = "AES";
    
    /**
     * Creates an AES key from its value.
     *
     * @param value The key value. Must have a length of 16 bytes (AES-128), 
     * 24 bytes (AES-192) or 32 bytes (AES-256).
     */
    public AesKey(Bytes value) {
        // && binds tighter than ||, so this reads: null, or a length other than 16, 24 and 32.
        // Null is rejected before getLength is called.
        if (value == null || 
                value.getLength() != 16 && 
                value.getLength() != 24 && 
                value.getLength() != 32) {
            throw new IllegalArgumentException("invalid key value");
        }
        // The programmatic constructors pass true as the first flag, while the XML constructor
        // passes false. Keep this difference when editing either path.
        _value = getRestrictedValue(value, true, false);
    }

    /**
     * Creates an AES key from its value.
     *
     * @param value The key value. Must have a length of 16 bytes (AES-128), 
     * 24 bytes (AES-192) or 32 bytes (AES-256).
     * @param name The key name. Can be null.
     */
    public AesKey(Bytes value, String name) {
        this(value);
        // Runs after this(value), so an invalid value is rejected before any name is set.
        _name = Util.assign(name);
    }

    /**
     * Creates an AES key deserialized from XML.
     *
     * @param xmlElement The XML element.
     *
     * @throws XmlLoadException Unspecified technical reason.
     *
     * @see #saveXml
     */
    public AesKey(Element xmlElement) throws XmlLoadException {
        try {
            // Any failure while reading the bytes from the element is wrapped in an
            // XmlLoadException by the last catch.
            Bytes value = new Bytes(xmlElement);

            if (value.getLength() != 16 && 
                    value.getLength() != 24 && 
                    value.getLength() != 32) {
                // Thrown as XmlLoadException so that the first catch rethrows it unchanged instead
                // of wrapping it a second time.
                throw new XmlLoadException("invalid key value", null);
            }

            _value = getRestrictedValue(value, false, false);
            // DOM returns an empty string, not null, when the Name attribute is absent.
            _name = xmlElement.getAttribute("Name");
        }
        catch (XmlLoadException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new XmlLoadException(this, ex);
        }
    }

    /**
     * Creates an AES key from a generic key.
     *
     * @param key The generic key. Must have a length of 16 bytes (AES-128), 
     * 24 bytes (AES-192) or 32 bytes (AES-256) and must fulfill the AES key criteria
     *
     * @throws IllegalArgumentException If (a) key value does not have the correct length or (b)
     * key does not fulfill the AES key criteria.
     */
    public AesKey(GenericKey key) {
        // Validation is delegated to assertKey with the same allowed lengths of 16, 24 and 32
        // bytes that the other constructors check directly.
        key.assertKey(KeyType, ComponentSpecs, null);

        _value = getRestrictedValue(key.getValue(), true, false);
        _name = key.getName();
    }

    /**
     * Gets the key type.
     *
     * @return The key type ("AES").
     */
    @Override
    public String getKeyType() {
        return KeyType;
    }

    /**
     * Serializes the object to an XML element.
     * 
     * @param parent The parent element, must not be null. The new
     * element will be appended to this parent's subelements.
     * @param datatypesns The namespace URI for the element.
     * @param datatypespf The namespace prefix for the element (null if the
     * parent's prefix shall be used).
     * @param name The element name. Can be null if the class name shall be
     * used.
     *
     * @return The created XML element with this object's content.
     *
     * @throws XmlSaveException Unspecified technical reason.
     *
     * @see #AesKey
     */
    @Override
    public Element saveXml(Element parent,
                           String datatypesns,
                           String datatypespf,
                           String name) throws XmlSaveException {
        try {
            // The key bytes form the element itself. When name is null, the element name "AesKey"
            // is used, which is the name registered for loading.
            Element result = _value.saveXml(parent,
                                      datatypesns,
                                      datatypespf,
                                      Util.assign(name, Xml.ElementName.getLocalName()));

            // Name
            Util.Dom.setAttribute(result, "Name", _name);
            return result;
        }
        catch (XmlSaveException ex) {
            // XmlSaveException passes through unchanged; only other exceptions are wrapped.
            throw ex;
        }
        catch (Exception ex) {
            throw new XmlSaveException(this, ex);
        }
    }

    /**
     * XML name of the key element.
     *
     */
    public interface Xml {
        /**
         * CryptoModelRegistrator registers this element name for AesKey, so changing it affects
         * how saved keys are mapped back to this class on load.
         */
        XmlElementName ElementName = new XmlElementName("AesKey");
    }
}
