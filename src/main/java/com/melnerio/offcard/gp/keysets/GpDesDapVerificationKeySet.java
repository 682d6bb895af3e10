package com.melnerio.offcard.gp.keysets;

import com.melnerio.offcard.crypto.Cryptography;
import com.melnerio.offcard.crypto.DesEdeKey;
import com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.w3c.dom.Element;

/**
 * GlobalPlatform keyset for a single DES DAP verification key, specifying the key value.
 *
 * @see GpKeySet
 */
public class GpDesDapVerificationKeySet extends GpKeySet implements IGpDapVerificationKeySet {

    /**
     * Unique identifier for serialization.
     */
    private static final long serialVersionUID = 3887902793894776904L;
    /**
     * The DES DAP verification key.
     */
    DesEdeKey _dapKey;
    /**
     * The DES DAP algorithm for DAP verification block generation.
     */
    transient DesDapAlgorithm _dapAlgorithm;

    /**
     * Creates a GpDesDapVerificationKeySet object from XML.
     *
     * @param elem The XML element
     * @throws IllegalArgumentException if an illegal keyset was specified
     * @throws XmlLoadException         if an error occurs
     */
    public GpDesDapVerificationKeySet(Element elem) throws XmlLoadException {
        // All fields, including the transient algorithm, are filled by loadXml.
        loadXml(elem);
    }

    /**
     * Creates a GpDesDapVerificationKeySet object with the given DAP verification key value.
     *
     * @param dapAlgorithm The DAP algorithm. Must not be null.
     * @param dapKey       The DAP verification key value. Must not be null.
     * @throws IllegalArgumentException If an illegal DAP verification key or algorithm was specified.
     */
    public GpDesDapVerificationKeySet(DesDapAlgorithm dapAlgorithm, Bytes dapKey) {
        super();

        // The algorithm is required because it names the MAC in createDapBlock; checks on the key
        // value are left to DesEdeKey.
        if (dapAlgorithm == null)
            throw new IllegalArgumentException("algorithm must not be null");
        _dapAlgorithm = dapAlgorithm;

        _dapKey = new DesEdeKey(dapKey);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        final GpDesDapVerificationKeySet clone;
        clone = (GpDesDapVerificationKeySet) super.clone();

        // deep copy for sensitive data
        clone._dapKey = (DesEdeKey) _dapKey.clone();
        //do not copy _dapAlgorithm since this is immutable

        return clone;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet#createDapBlock(com.melnerio.offcard.util.Bytes)
     */
    public GpDapVerificationBlock createDapBlock(Bytes data) {
        // The base class AID must be non-empty because it forms the first part of the DAP block.
        // The MAC name is the algorithm's string plus "/CBC/ISO9797-1M2Padding", so toString must
        // give a name Cryptography accepts.
        if (_aid.isEmpty())
            throw new InvalidDataException("security domain AID not specified");

        // DAP block = AID || MAC(data)
        Bytes mac = Cryptography.getInstance().mac(
                _dapAlgorithm.toString() + "/CBC/ISO9797-1M2Padding", _dapKey.getValue(), null, data);

        return new GpDapVerificationBlock(_aid, mac);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet#createDapBlock(com.melnerio.offcard.gp.util.ICapFile, com.melnerio.offcard.gp.util.GpVersion)
     */
    public GpDapVerificationBlock createDapBlock(ICapFile capfile, GpVersion gpVersion) {
        // Only gpVersion is checked explicitly.
        if (gpVersion == null)
            throw new NullPointerException("version must not be null");

        Bytes dapData = capfile.getLoadData().getValue();

        // When the property is 2010000 or more, the MAC covers a 20-byte SHA-1 hash of the load
        // data instead of the data itself. A missing property defaults to 2010100, so hashing is
        // the default.
        if (gpVersion.getProperties().getIntProperty("Cmd.Install.Version", 2010100) >= 2010000) {
            dapData = Cryptography.getInstance().hash("SHA1", dapData);
        }

        return createDapBlock(dapData);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.IGpDapVerificationKeySet#getDapAlgorithm()
     */
    public DapAlgorithm getDapAlgorithm() {
        // The stored value is a DesDapAlgorithm, returned as its wider type.
        return _dapAlgorithm;
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.GpKeySet#getEncoded(com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder)
     */
    public IPutKeyDataEncoder.EncodedKeyData getEncoded(IPutKeyDataEncoder encoder) {
        // The chained and non-chained variants use the same encoder method for this keyset.
        return encoder.encodeDesDapVerificationKeySet(this);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.GpKeySet#getEncodedNoChaining(com.melnerio.offcard.gp.card.apdu.IPutKeyDataEncoder)
     */
    public IPutKeyDataEncoder.EncodedKeyData getEncodedNoChaining(IPutKeyDataEncoder encoder) {
        return encoder.encodeDesDapVerificationKeySet(this);
    }

    /**
     * Returns the key value.
     *
     * @return The key value.
     */
    public Bytes getKeyValue() {
        return _dapKey.getValue();
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.util.XmlSerializable#loadXml(org.w3c.dom.Element)
     */
    public void loadXml(Element elem) throws XmlLoadException {
        // The algorithm attribute must name a DES DAP algorithm. Any other algorithm fails the
        // cast and is wrapped in XmlLoadException.
        try {
            // let base class load
            super.loadXml(elem);

            // DapVerificationKey
            final Element keyElem = Util.Dom.getElementByTagNameNsAsserted(elem, Xml.DapVerificationKeyElementName);

            // Algorithm
            _dapAlgorithm = (DesDapAlgorithm) DapAlgorithm.from(keyElem.getAttribute(Xml.AlgorithmAttributeName));

            // Key value
            _dapKey = new DesEdeKey(Util.Dom.getFirstChildElement(keyElem));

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

            // DapVerificationKey
            Element gpDapVerificationKeySetElem =
                    Util.Dom.createElementNs(elem, namespace, prefix, Xml.DapVerificationKeyElementName);

            // Algorithm
            gpDapVerificationKeySetElem.setAttribute(Xml.AlgorithmAttributeName, _dapAlgorithm.toString());

            // Key value
            _dapKey.saveXml(gpDapVerificationKeySetElem, namespace, prefix, null/*already set above*/);

            // The key element is appended only after its algorithm attribute and key child are
            // set.
            elem.appendChild(gpDapVerificationKeySetElem);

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
        String className = context.addImport(getClass());
        // The generated code refers to the algorithm by its static field name on DapAlgorithm,
        // found through Util.getStaticFieldName.
        String algClassName = context.addImport(DapAlgorithm.class);

        StringBuffer codeBuffer = new StringBuffer();
        codeBuffer.append(className).append(" ").append(context.getVariable());
        codeBuffer.append(" = new ").append(className).append("(\r\n");
        codeBuffer.append(context.getIndent(1)).append(algClassName).append(".").append(
                Util.getStaticFieldName(_dapAlgorithm)).append(",\r\n");
        codeBuffer.append(context.getIndent(1)).append(_dapKey.getValue().toSourceCode(context));
        codeBuffer.append(");");

        context.addCodeFragment(codeBuffer.toString());

        super.toSourceCode(context);
    }

    /* (non-Javadoc)
     * @see com.melnerio.offcard.gp.keysets.GpKeySet#toString()
     */
    public String toString() {
        // For confidential keysets only the base output is returned, so the key value is not
        // shown.
        if (isConfidential())
            return super.toString();

        StringBuffer buf = new StringBuffer("GlobalPlatform DAP verification key set\r\n");
        buf.append(super.toString());

        buf.append("Algorithm: ").append(getDapAlgorithm().toString()).append("\r\n");
        buf.append("DAP verification key:").append(Util.indent(_dapKey.toString(), " "));

        return buf.toString();
    }

    /**
     * _dapAlgorithm is transient, so its string is written after the default fields. readObject
     * must read it back in the same position.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // let the default logic write out all non-transient fields
        out.defaultWriteObject();

        // write out the transient algorithm as a string
        out.writeObject(_dapAlgorithm.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // let the default logic read all non-transient fields
        in.defaultReadObject();

        // restore the transient DAP algorithm from its string representation
        String alg = (String) in.readObject();
        // The name is mapped back through DapAlgorithm.from. A name that is not a DES algorithm
        // fails the cast with ClassCastException.
        _dapAlgorithm = (DesDapAlgorithm) DapAlgorithm.from(alg);
    }

    /**
     * Interface that defines XML names for serialization.
     */
    public static interface Xml {

        /**
         * Element name.
         */
        static final XmlElementName ElementName = new XmlElementName("GpDesDapVerificationKeySet");
        /**
         * DapVerificationKey element name.
         */
        static final String DapVerificationKeyElementName = "DapVerificationKey";
        /**
         * Algorithm attribute name.
         */
        static final String AlgorithmAttributeName = "Algorithm";
    }

}
