package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * GlobalPlatform keyset for a single DES delegated management key, specifying the key value.
 *
 * @see GpKeySet
 */
public class GpDelegatedManagementDesKeySet extends GpKeySet implements IGpDelegatedManagementKeySet {

    /**
     * Unique identifier for serialization.
     */
    private static final long serialVersionUID = 8890593113049827263L;
    /**
     * The DES delegated management key.
     */
    Bytes _delegatedManagementKey;

    /**
     * The DES receipt key (may be null).
     */
    DesEdeKey _receiptKey;

    /**
     * Creates a GpDelegatedManagementDesKeySet object from XML.
     *
     * @param elem The XML element
     * @throws IllegalArgumentException if an illegal keyset was specified
     * @throws XmlLoadException         if an error occurs
     */
    public GpDelegatedManagementDesKeySet(Element elem) throws XmlLoadException {
        // All fields are filled by loadXml; XmlLoadException passes through unchanged, and any
        // other failure during loading arrives wrapped in one.
        loadXml(elem);
    }

    /**
     * Creates a GpDelegatedManagementDesKeySet object with the given delegated management key value.
     *
     * @param delegatedManagementKey The delegated management key value. Must not be null.
     * @throws IllegalArgumentException If an illegal delegated management key was specified.
     */
    public GpDelegatedManagementDesKeySet(Bytes delegatedManagementKey) {
        super();

        // The null check and the 16-byte length check keep the invariant that
        // _delegatedManagementKey is never null and always 16 bytes long. An 8- or 24-byte value
        // is rejected here, and loadXml applies the same length rule.
        if (delegatedManagementKey == null)
            throw new IllegalArgumentException("illegal delegated management key");
        if (delegatedManagementKey.getLength() != 16)
            throw new IllegalArgumentException("illegal length of delegated management key");

        // The caller's object is stored as is; clone is where a separate copy is made.
        _delegatedManagementKey = delegatedManagementKey;
    }

    /**
     * Creates a GpDelegatedManagementDesKeySet object with the given delegated management key value and
     * receipt key.
     *
     * @param delegatedManagementKey The delegated management key value. Must not be null.
     * @param domCreationReceiptKey  The receipt key. If null or empty, no receipt key is set.
     * @throws IllegalArgumentException If an illegal delegated management key or receipt key
     *                                  was specified.
     */
    public GpDelegatedManagementDesKeySet(Bytes delegatedManagementKey, Bytes domCreationReceiptKey) {
        // The management key is checked first, so a bad management key fails before any receipt
        // key is built.
        this(delegatedManagementKey);

        // A null receipt key and an empty one both mean "no receipt key". _receiptKey then stays
        // null, which every other method treats as absent.
        if (domCreationReceiptKey != null && !domCreationReceiptKey.isEmpty())
            _receiptKey = new DesEdeKey(domCreationReceiptKey);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        final GpDelegatedManagementDesKeySet clone;
        // Both key fields are replaced after this call, so the clone and the original never share
        // key objects.
        clone = (GpDelegatedManagementDesKeySet) super.clone();

        // deep copy for sensitive data
        clone._delegatedManagementKey = (Bytes) _delegatedManagementKey.clone();
        // The receipt key is optional, so a null value stays null in the clone.
        if (_receiptKey != null)
            clone._receiptKey = (DesEdeKey) _receiptKey.clone();

        return clone;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.IGpDelegatedManagementKeySet#createToken(com.melnerio.offcard.util.Bytes)
     */
    public GpToken createToken(Bytes data) {
        // The token is a retail MAC with ISO 9797-1 padding method 2 over data, using the 16-byte
        // key and a null third argument. Its 8-byte result is the length reported by
        // getGeneratedTokenLength.
        return new GpToken(
                Cryptography.getInstance().mac("RetailDES/CBC/ISO9797-1M2Padding", _delegatedManagementKey,
                        null, data));
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.IGpDelegatedManagementKeySet#getGeneratedTokenLength()
     */
    public int getGeneratedTokenLength() {
        // This must stay in step with the MAC output size in createToken.
        return 8 /*64 bit*/;
    }

    /**
     * Returns the delegated management key.
     *
     * @return The delegated management key.
     */
    public Bytes getDelegatedManagementKey() {
        // Returns the stored object itself, not a copy.
        return _delegatedManagementKey;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.GpKeySet#getEncoded(com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder)
     */
    public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
        // The chained and non-chained variants use the same encoder method for this keyset.
        return encoder.encodeDelegatedManagementDesKeySet(this);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.GpKeySet#getEncodedNoChaining(com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder)
     */
    public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
        return encoder.encodeDelegatedManagementDesKeySet(this);
    }

    /**
     * Returns the receipt key value, or null if the key value is not specified.
     *
     * @return The key value.
     */
    public Bytes getReceiptKeyValue() {
        if (_receiptKey == null)
            return null;
        return _receiptKey.getValue();
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.XmlSerializable#loadXml(org.w3c.dom.Element)
     */
    public void loadXml(Element elem) throws XmlLoadException {
        try {
            // let base class load
            super.loadXml(elem);

            // DelegatedManagementKey
            final Element keyElem = Util.Dom.getElementByTagNameNsAsserted(elem, Xml.DelegatedManagementKeyElementName);
            // The child element must produce a DesEdeKey. Any other model type fails the cast and
            // is wrapped in XmlLoadException by the generic catch.
            final DesEdeKey desKey = (DesEdeKey) ModelTransformer.createModelFromXmlNode(Util.Dom.getFirstChildElement(keyElem));
            // This is the same 16-byte rule as in the constructor. Only the raw value is kept, not
            // the DesEdeKey wrapper.
            if (desKey.getValue().getLength() != 16)
                throw new IllegalArgumentException("illegal length of delegated management key");
            _delegatedManagementKey = desKey.getValue();

            // ReceiptKey
            final Element domCreationReceiptKeyElem = Util.Dom.getElementByTagNameNs(elem, Xml.ReceiptKeyElementName);
            // The receipt key element is optional. When it is absent, any earlier receipt key on
            // this object is cleared.
            if (domCreationReceiptKeyElem != null) {
                _receiptKey = new DesEdeKey(Util.Dom.getFirstChildElement(domCreationReceiptKeyElem));
            } else {
                _receiptKey = null;

            }
        } catch (XmlLoadException ex) {
            // Rethrown as is so the exception is not wrapped twice.
            throw ex;
        } catch (Exception ex) {
            throw new XmlLoadException(this, ex);
        }
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.XmlSerializable#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
     */
    public Element saveXml(Element xmlParentNode, String namespace, String prefix, String elementName)
            throws XmlSaveException {
        try {
            Element elem = super.saveXml(xmlParentNode, namespace, prefix, elementName, Xml.ElementName);

            // DelegatedManagementKey
            Element gpDelegatedManagementKeySetElem =
                    Util.Dom.createElementNs(elem, namespace, prefix, Xml.DelegatedManagementKeyElementName);
            // The value is wrapped in a DesEdeKey so the saved child has the form that loadXml
            // reads back as a DesEdeKey.
            final DesEdeKey desKey = new DesEdeKey(_delegatedManagementKey);
            desKey.saveXml(gpDelegatedManagementKeySetElem, namespace, prefix, null/*already set above*/);
            elem.appendChild(gpDelegatedManagementKeySetElem);

            // ReceiptKey
            if (_receiptKey != null) {
                Element receiptKeyElem = Util.Dom.createElementNs(elem, namespace, prefix, Xml.ReceiptKeyElementName);
                _receiptKey.saveXml(receiptKeyElem, namespace, prefix, null/*already set above*/);
                elem.appendChild(receiptKeyElem);
            }

            xmlParentNode.appendChild(elem);
            return elem;

        } catch (XmlSaveException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlSaveException(this, ex);
        }
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.CodeGenerator#toSourceCode(com.melnerio.offcard.util.ICodeGenerationContext)
     */
    public void toSourceCode(ICodeGenerationContext context) {
        // The generated statement calls the one- or two-argument constructor, depending on whether
        // a receipt key exists. The receipt key is written as its raw Bytes value because that is
        // what the constructor takes.
        String className = context.addImport(getClass());

        StringBuffer codeBuffer = new StringBuffer();
        codeBuffer.append(className).append(" ").append(context.getVariable());
        codeBuffer.append(" = new ").append(className).append("(\r\n");
        codeBuffer.append(context.getIndent(1));
        codeBuffer.append(_delegatedManagementKey.toSourceCode(context));
        if (_receiptKey != null) {
            codeBuffer.append(",\r\n").append(context.getIndent(1));
            codeBuffer.append(_receiptKey.getValue().toSourceCode(context));
        }
        codeBuffer.append(");\r\n");

        context.addCodeFragment(codeBuffer.toString());

        super.toSourceCode(context);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.GpKeySet#toString()
     */
    public String toString() {
        // For confidential keysets only the base output is returned, so no key values appear in
        // the text.
        if (isConfidential())
            return super.toString();

        StringBuffer buf = new StringBuffer("GlobalPlatform delegated management retail MAC key set\r\n");
        buf.append(super.toString());

        buf.append("Delegated management key:").append(Util.indent(_delegatedManagementKey.toString(), " "));

        if (_receiptKey != null)
            buf.append("Receipt key:").append(Util.indent(_receiptKey.toString(), " "));

        return buf.toString();
    }

    /**
     * Interface that defines XML names for serialization.
     */
    public static interface Xml {

        /**
         * Element name.
         */
        static final XmlElementName ElementName = new XmlElementName("GpDelegatedManagementDesKeySet");
        /**
         * Delegated management key element name.
         */
        static final String DelegatedManagementKeyElementName = "DelegatedManagementKey";
        /**
         * Receipt key element name.
         */
        static final String ReceiptKeyElementName = "ReceiptKey";
    }

}
