/*
 * Holds an RSA delegated management key, public or private, plus an optional DES receipt key, and
 * turns data into signed tokens for delegated card management. A token comes from createToken,
 * which needs the key to be a private key and hands the modulus and private exponent to
 * tokenGenerateVarientKeyLength; that method picks the signing scheme by exponent length. The same
 * two fields are written and read by the XML, generated-source and text output methods, and the
 * receipt key's presence decides whether each adds its receipt part. Card encoding is delegated
 * back to the encoder through encodeDelegatedManagementKeySet.
 */
package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.crypto.IRsaKey;
import com.melnerio.offcard.crypto.IRsaPrivateKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.trex.smartcard.globalplatform.securitydomain.RSAVariant2TokenGenerator;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class GpDelegatedManagementKeySet extends GpKeySet implements IGpDelegatedManagementKeySet {
    private static final long serialVersionUID = -3903262439905641933L;

    /**
     * All fields are set by loadXml, so any load failure surfaces here as an XmlLoadException and
     * no object is returned.
     */
    public GpDelegatedManagementKeySet(Element elem) throws XmlLoadException {
        loadXml(elem);
    }

    /**
     * Only null is rejected; any IRsaKey is accepted, and whether it can sign is checked only when
     * a token is requested.
     */
    public GpDelegatedManagementKeySet(IRsaKey delegatedManagementKey) {
        super();

        if (delegatedManagementKey == null)
            throw new IllegalArgumentException("illegal delegated management key");

        _delegatedManagementKey = delegatedManagementKey;
    }

    public GpDelegatedManagementKeySet(IRsaKey delegatedManagementKey, Bytes domCreationReceiptKey) {
        this(delegatedManagementKey);

        // A null or empty receipt key leaves _receiptKey null, which later makes saveXml,
        // toSourceCode and toString omit the receipt part.
        if (domCreationReceiptKey != null && !domCreationReceiptKey.isEmpty())
            _receiptKey = new DesEdeKey(domCreationReceiptKey);
    }

    public Object clone() {
        final GpDelegatedManagementKeySet clone;
        clone = (GpDelegatedManagementKeySet) super.clone();

        // Both keys are cloned so the copy shares no key objects with the original; the receipt
        // key is copied only when present.
        clone._delegatedManagementKey = (IRsaKey) _delegatedManagementKey.clone();
        if (_receiptKey != null)
            clone._receiptKey = (DesEdeKey) _receiptKey.clone();

        return clone;
    }

    public GpToken createToken(Bytes data) {
        final IRsaPrivateKey priv;
        try {
            // A key that is only public fails this cast, and the failure is reported as missing
            // private key data rather than a ClassCastException.
            priv = (IRsaPrivateKey) _delegatedManagementKey;
        } catch (ClassCastException ex) {
            throw new InvalidDataException(
                    "RSA delegated management key set does not include a private key for token calculation");
        }
        // Modulus and private exponent are wrapped as Bytes so their byte lengths can choose the
        // token algorithm.
        return tokenGenerateVarientKeyLength(data, priv, new Bytes(priv.getModulus()),
                new Bytes(priv.getPrivateExponent()));
    }

    public int getGeneratedTokenLength() {
        // Reports the modulus length in bytes, for example 256 for a 2048-bit modulus.
        return _delegatedManagementKey.getModulus().getLength();
    }

    public IRsaKey getDelegatedManagementKey() {
        return _delegatedManagementKey;
    }

    /**
     * Both encodings call the same encoder method, so chaining makes no difference for this
     * keyset.
     */
    public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
        return encoder.encodeDelegatedManagementKeySet(this);
    }

    public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
        return encoder.encodeDelegatedManagementKeySet(this);
    }

    public Bytes getReceiptKeyValue() {
        if (_receiptKey == null)
            return null;
        return _receiptKey.getValue();
    }

    public void loadXml(Element elem) throws XmlLoadException {
        try {
            // let base class load
            super.loadXml(elem);

            // DelegatedManagementKey
            final Element keyElem = Util.Dom.getElementByTagNameNsAsserted(elem, Xml.DelegatedManagementKeyElementName);
            // The key type comes from the first child element; a non-RSA model fails the cast and
            // is wrapped into an XmlLoadException below.
            _delegatedManagementKey = (IRsaKey) ModelTransformer.createModelFromXmlNode(Util.Dom.getFirstChildElement(keyElem));

            // ReceiptKey
            final Element domCreationReceiptKeyElem = Util.Dom.getElementByTagNameNs(elem, Xml.ReceiptKeyElementName);
            if (domCreationReceiptKeyElem != null) {
                _receiptKey = new DesEdeKey(Util.Dom.getFirstChildElement(domCreationReceiptKeyElem));
            } else {
                // Cleared explicitly so loading into an object that had a receipt key does not
                // keep the old one.
                _receiptKey = null;
            }
        } catch (XmlLoadException ex) {
            // Already an XmlLoadException, so it is rethrown unwrapped; everything else is wrapped
            // once with this object.
            throw ex;
        } catch (Exception ex) {
            throw new XmlLoadException(this, ex);
        }
    }

    public Element saveXml(Element xmlParentNode, String namespace, String prefix, String elementName)
            throws XmlSaveException {
        try {
            // The base class creates the element named by Xml.ElementName and writes the common
            // keyset data into it.
            Element elem = super.saveXml(xmlParentNode, namespace, prefix, elementName, Xml.ElementName);

            // DelegatedManagementKey
            Element gpDelegatedManagementKeySetElem =
                    Util.Dom.createElementNs(elem, namespace, prefix, Xml.DelegatedManagementKeyElementName);
            _delegatedManagementKey.saveXml(gpDelegatedManagementKeySetElem, namespace, prefix,
                    null/*already set above*/);
            elem.appendChild(gpDelegatedManagementKeySetElem);

            // ReceiptKey
            if (_receiptKey != null) {
                Element receiptKeyElem = Util.Dom.createElementNs(elem, namespace, prefix, Xml.ReceiptKeyElementName);
                _receiptKey.saveXml(receiptKeyElem, namespace, prefix, null/*already set above*/);
                elem.appendChild(receiptKeyElem);
            }

            // The finished element is attached to the parent only after all its children have been
            // added.
            xmlParentNode.appendChild(elem);
            return elem;

        } catch (XmlSaveException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new XmlSaveException(this, ex);
        }
    }

    /**
     * The generated statement uses the one-argument constructor, or the two-argument one when a
     * receipt key exists; the base class then adds its own fragments for the same variable.
     */
    public void toSourceCode(ICodeGenerationContext context) {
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

    public String toString() {
        // Confidential keysets print only the base description, so no key material appears in the
        // text.
        if (isConfidential())
            return super.toString();

        StringBuffer buf = new StringBuffer("GlobalPlatform delegated management key set\r\n");
        buf.append(super.toString());

        buf.append("Delegated management key:").append(Util.indent(_delegatedManagementKey.toString(), " "));

        if (_receiptKey != null)
            buf.append("Receipt key:").append(Util.indent(_receiptKey.toString(), " "));

        return buf.toString();
    }

    /**
     * Creates the token with the RSA variant 2 token generator for private exponents longer than
     * 128 bytes, otherwise with a SHA1withRSA signature.
     */
    private GpToken tokenGenerateVarientKeyLength(Bytes data, final IRsaPrivateKey priv, Bytes modulus,
                                                  Bytes privateExponent) {
        // 128 bytes is 1024 bits; a 256-byte exponent from a 2048-bit key takes the variant 2
        // generator, while a 128-byte exponent falls through to SHA1withRSA.
        if (privateExponent.getLength() > 128) // key length > 1024
        {
            RSAVariant2TokenGenerator rsaVariant2TokenGenerator = null;
            try {
                rsaVariant2TokenGenerator = new RSAVariant2TokenGenerator(modulus, privateExponent);
            } catch (Exception e) {
                // Creation and generation failures are rethrown as unchecked IllegalStateException
                // with the original cause attached.
                throw new IllegalStateException("RSA variant 2 token generator could not be created", e);
            }
            GpToken token = null;
            try {
                token = new GpToken(new Bytes(rsaVariant2TokenGenerator.generateToken(new Bytes(data).toByteArray())));
            } catch (Exception e) {
                throw new IllegalStateException("RSA variant 2 token generation failed", e);
            }
            return token;
        }

        return new GpToken(Cryptography.getInstance().sign("SHA1withRSA", priv,
                data));
    }

    /**
     * Interface that defines XML names for serialization.
     */
    public static interface Xml {
        /**
         * Element name.
         */
        static final XmlElementName ElementName = new XmlElementName("GpDelegatedManagementKeySet");
        /**
         * Delegated management key element name.
         */
        static final String DelegatedManagementKeyElementName = "DelegatedManagementKey";
        /**
         * Receipt key element name.
         */
        static final String ReceiptKeyElementName = "ReceiptKey";
    }

    /**
     * RSA key used for tokens; it must be an IRsaPrivateKey for createToken to work.
     */
    IRsaKey _delegatedManagementKey;

    /**
     * Null when the keyset has no receipt key.
     */
    DesEdeKey _receiptKey;
}
