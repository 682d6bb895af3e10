package com.melnerio.offcard.crypto;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Single DES key.
 * 
 */
public class DesKey extends SecretKey
{
    private static final long serialVersionUID = 3880385402279376880L;

    /**
     * Component specs.
     */
    private static final GenericKey.KeyComponentSpec[] ComponentSpecs = {
        new GenericKey.KeyComponentSpec("", new int[] {8}, null)};

    /**
     * The key type.
     */
    public static final String KeyType = "DES";

    /**
     * Creates a DES key from its value.
     *
     * @param value The key value.
     */
    public DesKey(Bytes value) {
        // Null is checked before getLength is called. Only an 8 byte value is accepted.
        if (value == null || value.getLength() != 8) {
            throw new IllegalArgumentException("invalid key value");
        }
        // The programmatic constructors pass true as the first flag, while the XML constructor
        // passes false.
        _value = getRestrictedValue(value, true, false);
    }

    /**
     * Creates a DES key from its value.
     *
     * @param value The key value.
     * @param name The key name. Can be null.
     */
    public DesKey(Bytes value, String name) {
        this(value);
        // Runs after this(value), so an invalid value is rejected before any name is set.
        _name = Util.assign(name);
    }

    /**
     * Creates a DES key deserialized from XML.
     *
     * @param xmlElement The XML element.
     *
     * @throws XmlLoadException Unspecified technical reason.
     *
     * @see #saveXml
     */
    public DesKey(Element xmlElement) throws XmlLoadException {
        try {
            Bytes value = new Bytes(xmlElement);

            if (value.getLength() != 8) {
                // Thrown as XmlLoadException so that the first catch rethrows it unchanged instead
                // of wrapping it twice.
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
     * Creates a DES key from a generic key.
     *
     * @param key The generic key.
     *
     * @throws IllegalArgumentException If (a) key value does not have a length of 8 bytes or
     * (b) key does not fulfill the DES key criteria.
     */
    public DesKey(GenericKey key) {
        // Validation is delegated to assertKey with the single allowed length of 8 bytes.
        key.assertKey(KeyType, ComponentSpecs, null);

        _value = getRestrictedValue(key.getValue(), true, false);
        _name = key.getName();
    }

    /**
     * Gets the key type.
     *
     * @return The key type ("DES").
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
     * @see #DesKey
     */
    @Override
    public Element saveXml(Element parent,
                           String datatypesns,
                           String datatypespf,
                           String name) throws XmlSaveException {
        try {
            // When name is null, the element name "DesKey" is used, which is the name registered
            // for loading.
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
         * CryptoModelRegistrator registers this element name for DesKey, so changing it affects
         * how saved keys are mapped back to this class.
         */
        XmlElementName ElementName = new XmlElementName("DesKey");
    }
}
