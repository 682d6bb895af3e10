/*
 * Parses the key information template into a list of keys, each with an identifier, a version and
 * parallel lists of component types and lengths. The keys come from either the raw TLV bytes or an
 * XML element, and are written back to XML or text. KeyType maps the one-byte type coding to
 * shared instances that carry the cipher names used when a component is encrypted and checked. The
 * byte constructor, loadXml and saveXml all fill or read the same _keys list, so an XML round trip
 * keeps keys and components in their order.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The key information template returned by GET DATA E0: one C0 entry per key with key
 * identifier, key version number and the (key type, key length) pairs of its components.
 */
public class GpKeyInformation implements IXmlNsSerializable, Serializable {
    private static final long serialVersionUID = 1L;

    public interface Xml {
        XmlElementName ElementName = new XmlElementName("KeyInformation");
        String KeyElementName = "Key";
        String ComponentElementName = "Component";
        String IdentifierAttributeName = "Identifier";
        String VersionAttributeName = "Version";
        String TypeAttributeName = "Type";
        String LengthAttributeName = "Length";
    }

    /**
     * The GlobalPlatform key type coding, with the algorithms used to encrypt a component of that
     * type for PUT KEY and to compute its key check value; both are null for types sent in plain.
     */
    public static class KeyType implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Declared before the constants so the map exists when their constructors register them;
         * moving it below them would make static initialisation fail with a NullPointerException.
         */
        private static Map _map = new HashMap();

        /**
         * Only the first instance per coding is registered, so from(0x80) always yields this
         * constant.
         */
        public static final KeyType Des = new KeyType("DES", 0x80, "DESede/ECB/NoPadding", "DESede/ECB/NoPadding");
        public static final KeyType Aes = new KeyType("AES", 0x88, "AES/CBC/NoPadding", "AES/ECB/NoPadding");
        public static final KeyType RsaPublicExponent = new KeyType("RSA Public Exponent", 0xA0, null, null);
        public static final KeyType RsaPublicModulus = new KeyType("RSA Public Modulus", 0xA1, null, null);
        public static final KeyType RsaPrivateModulus = new KeyType("RSA Private Modulus", 0xA2, "DESede/ECB/NoPadding", null);
        public static final KeyType RsaPrivateExponent = new KeyType("RSA Private Exponent", 0xA3, "DESede/ECB/NoPadding", null);
        public static final KeyType RsaPrivatePrimeP = new KeyType("RSA Private CRT P", 0xA4, "DESede/ECB/NoPadding", null);
        public static final KeyType RsaPrivatePrimeQ = new KeyType("RSA Private CRT Q", 0xA5, "DESede/ECB/NoPadding", null);
        public static final KeyType RsaPrivateInverseQ = new KeyType("RSA Private CRT PQ", 0xA6, "DESede/ECB/NoPadding", null);
        public static final KeyType RsaPrivatePrimeExponentDP = new KeyType("RSA Private CRT DP1", 0xA7, "DESede/ECB/NoPadding", null);
        public static final KeyType RsaPrivatePrimeExponentDQ = new KeyType("RSA Private CRT DQ1", 0xA8, "DESede/ECB/NoPadding", null);

        private String _name;
        private int _encoded;
        private String _encryptionAlgorithm;
        private String _checkAlgorithm;

        /**
         * A coding without a constant gives a new type that is sent in plain.
         */
        public static KeyType from(int encoded) {
            // Masking lets a sign-extended byte such as 0xFFFFFF80 resolve to 0x80, DES. For an
            // unknown coding the new instance registers itself in the constructor, so later calls
            // with that coding return the same object.
            KeyType keyType = (KeyType) _map.get(Integer.valueOf(encoded & 0xff));
            if (keyType != null) return keyType;
            return new KeyType("Key Type " + Util.byteToHexString(encoded & 0xff), encoded & 0xff, null, null);
        }

        private KeyType(String name, int encoded, String encryptionAlgorithm, String checkAlgorithm) {
            _name = name;
            _encoded = encoded;
            _encryptionAlgorithm = encryptionAlgorithm;
            _checkAlgorithm = checkAlgorithm;
            if (!_map.containsKey(Integer.valueOf(encoded))) _map.put(Integer.valueOf(encoded), this);
        }

        public int getEncoded() {
            return _encoded;
        }

        public String getEncrytionAlgorithm() {
            return _encryptionAlgorithm;
        }

        public String getCheckAlgorithm() {
            return _checkAlgorithm;
        }

        public String toSourceCode(ICodeGenerationContext context) {
            String typeName = context.addImport(KeyType.class);
            String fieldName = Util.getStaticFieldName(KeyType.class, this);
            // Constants are written as a field reference; other codings fall back to a from call,
            // e.g. an unregistered 0x90 becomes the type name followed by ".from(0x90)".
            if (fieldName != null) return typeName + "." + fieldName;
            return typeName + ".from(0x" + Util.byteToHexString(_encoded) + ")";
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Deserialized constants resolve to the shared instances, so identity checks hold.
         */
        private Object readResolve() {
            // Mapping through from makes a deserialised 0x80 come back as the Des constant; an
            // unknown coding resolves to the instance already registered for it in this JVM, or to
            // a newly registered one.
            return from(_encoded);
        }
    }

    /**
     * One C0 entry.
     */
    private static class Key implements Serializable {
        private static final long serialVersionUID = 1L;
        int _identifier;
        int _version;
        /**
         * _types holds KeyType objects and _lengths Integer lengths at the same index, one pair
         * per component; the two lists always grow together.
         */
        List _types = new ArrayList();
        List _lengths = new ArrayList();
    }

    private List _keys = new ArrayList();

    /**
     * @param data the value of tag E0, a sequence of C0 entries
     */
    public GpKeyInformation(Bytes data) {
        // Each TLV value is taken whatever its tag.
        Tlv[] entries = Tlv.createTlvs(data);
        for (int i = 0; i < entries.length; i++) {
            Bytes value = entries[i].getValue();
            // A value must hold identifier and version plus whole (type, length) pairs, so its
            // length must be even and at least 2; e.g. 3 or 5 bytes are rejected and the entry's
            // bytes go into the message.
            if (value.getLength() < 2 || (value.getLength() & 1) != 0)
                throw new IllegalArgumentException("illegal key information entry " + value.toString());
            Key key = new Key();
            key._identifier = value.get(0);
            key._version = value.get(1);
            // Worked example: value 01 FF 80 10 gives identifier 0x01, version 0xFF and one
            // component, DES with length 16; the even length keeps j + 1 inside the value.
            for (int j = 2; j < value.getLength(); j += 2) {
                key._types.add(KeyType.from(value.get(j)));
                key._lengths.add(Integer.valueOf(value.get(j + 1)));
            }
            _keys.add(key);
        }
    }

    public GpKeyInformation(Element element) throws XmlLoadException {
        loadXml(element);
    }

    public void loadXml(Element element) throws XmlLoadException {
        try {
            // Clearing first makes a reload replace the previous keys; if parsing fails part way,
            // the keys read so far remain.
            _keys.clear();
            Element[] keyElements = Util.Dom.getChildElements(element);
            for (int i = 0; i < keyElements.length; i++) {
                Key key = new Key();
                // Identifier, version and type are read as hex and length as decimal, matching how
                // saveXml writes them. Every child element counts as a key and every grandchild as
                // a component, whatever its name.
                key._identifier = Util.Dom.getAttributeValue(keyElements[i], Xml.IdentifierAttributeName, 16, 0);
                key._version = Util.Dom.getAttributeValue(keyElements[i], Xml.VersionAttributeName, 16, 0);
                Element[] components = Util.Dom.getChildElements(keyElements[i]);
                for (int j = 0; j < components.length; j++) {
                    key._types.add(KeyType.from(Util.Dom.getAttributeValue(components[j], Xml.TypeAttributeName, 16, 0)));
                    key._lengths.add(Integer.valueOf(Util.Dom.getAttributeValue(components[j], Xml.LengthAttributeName, 10, 0)));
                }
                _keys.add(key);
            }
        }
        catch (Exception e) {
            // Any failure, including a malformed number, surfaces as XmlLoadException naming this
            // object.
            throw new XmlLoadException(this, e);
        }
    }

    public Element saveXml(Element parent) throws XmlSaveException {
        // Both short forms pass a null namespace and prefix, which saveXml hands unchanged to
        // every element it creates.
        return saveXml(parent, null, null, null);
    }

    public Element saveXml(Element parent, String elementName) throws XmlSaveException {
        return saveXml(parent, null, null, elementName);
    }

    public Element saveXml(Element parent, String namespaceUri, String prefix, String elementName)
            throws XmlSaveException {
        try {
            // The element is appended to the parent only after its Key and Component children are
            // built.
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, elementName, Xml.ElementName);
            for (int i = 0; i < _keys.size(); i++) {
                Key key = (Key) _keys.get(i);
                Element keyElement = Util.Dom.createElementNs(element, namespaceUri, prefix, Xml.KeyElementName);
                // Identifier and version are written as hex bytes, e.g. 1 as "01", which loadXml
                // reads back with radix 16.
                keyElement.setAttribute(Xml.IdentifierAttributeName, Util.byteToHexString(key._identifier));
                keyElement.setAttribute(Xml.VersionAttributeName, Util.byteToHexString(key._version));
                for (int j = 0; j < key._types.size(); j++) {
                    Element component = Util.Dom.createElementNs(keyElement, namespaceUri, prefix, Xml.ComponentElementName);
                    component.setAttribute(Xml.TypeAttributeName, Util.byteToHexString(((KeyType) key._types.get(j)).getEncoded()));
                    // Length goes out in decimal, e.g. 16 as "16", not hex like the other
                    // attributes.
                    component.setAttribute(Xml.LengthAttributeName, key._lengths.get(j).toString());
                    keyElement.appendChild(component);
                }
                element.appendChild(keyElement);
            }
            parent.appendChild(element);
            return element;
        }
        catch (Exception e) {
            throw new XmlSaveException(this, e);
        }
    }

    /**
     * One line per key, e.g. "Key 01, Version FF: DES (16)".
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < _keys.size(); i++) {
            Key key = (Key) _keys.get(i);
            // Each key starts with a CRLF, so the text begins with a line break and is empty when
            // there are no keys; components after the first are separated by ", ".
            sb.append("\r\nKey ").append(Util.byteToHexString(key._identifier));
            sb.append(", Version ").append(Util.byteToHexString(key._version)).append(":");
            for (int j = 0; j < key._types.size(); j++) {
                sb.append(j == 0 ? " " : ", ").append(key._types.get(j).toString());
                sb.append(" (").append(key._lengths.get(j).toString()).append(")");
            }
        }
        return sb.toString();
    }
}
