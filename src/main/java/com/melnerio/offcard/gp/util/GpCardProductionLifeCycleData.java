/*
 * Holds the 42-byte CPLC value and hands out fixed slices of it by offset. The value is stored as
 * one byte string and its length is checked on every assignment. It is saved to XML as that
 * string's text, which loadXml reads back through the same length check.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IXmlNsSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * The card production life cycle data (CPLC), the 42 bytes returned by GET DATA 9F7F. The first
 * 10 bytes are set with the ROM mask (IC fabricator, IC type, operating system identifier, release
 * date and level); the other 32 are written into EEPROM during production, starting with the IC
 * fabrication date, serial number and batch identifier.
 */
public class GpCardProductionLifeCycleData implements IXmlNsSerializable, Serializable {
    private static final long serialVersionUID = 1L;

    public interface Xml {
        XmlElementName ElementName = new XmlElementName("CardProductionLifeCycleData");
    }

    public static final int Length = 42;
    private static final int RomLength = 10;

    private Bytes _data;

    /**
     * All 42 bytes zero, as used for offline script generation.
     */
    public GpCardProductionLifeCycleData() {
        // new Bytes(Length) gives the 42-byte value this constructor starts with, so the getters
        // work before any card data is read.
        _data = new Bytes(Length);
    }

    /**
     * @param data the value of tag 9F7F, 42 bytes
     */
    public GpCardProductionLifeCycleData(Bytes data) {
        assign(data);
    }

    public GpCardProductionLifeCycleData(Element element) throws XmlLoadException {
        loadXml(element);
    }

    private void assign(Bytes data) {
        if (data.getLength() != Length)
            throw new IllegalArgumentException("card production life cycle data must be " + Length + " bytes");
        // Keeps a clone rather than the caller's object.
        _data = (Bytes) data.clone();
    }

    public Bytes getRomData() {
        // getRomData and getEpromData split the value at RomLength: bytes 0 to 9, and bytes 10 to
        // 41.
        return _data.getLeft(RomLength);
    }

    public Bytes getEpromData() {
        return _data.getMid(RomLength, Length - RomLength);
    }

    public Bytes getIcFabricationDateData() {
        // The first EEPROM fields sit back to back: the date at 10 and 11, the serial number at 12
        // to 15, and the batch identifier at 16 and 17.
        return _data.getMid(10, 2);
    }

    public Bytes getIcSerialNumberData() {
        return _data.getMid(12, 4);
    }

    public Bytes getIcBatchIdentifierData() {
        return _data.getMid(16, 2);
    }

    public void loadXml(Element element) throws XmlLoadException {
        try {
            // Surrounding whitespace is trimmed before parsing. A parse failure, or a length other
            // than 42, is wrapped into XmlLoadException.
            assign(new Bytes(element.getTextContent().trim()));
        }
        catch (Exception e) {
            throw new XmlLoadException(this, e);
        }
    }

    public Element saveXml(Element parent) throws XmlSaveException {
        // The short overloads pass a null namespace URI and prefix, and the one-argument form also
        // a null element name. The naming is left to createElementNs, which also receives
        // Xml.ElementName.
        return saveXml(parent, null, null, null);
    }

    public Element saveXml(Element parent, String elementName) throws XmlSaveException {
        return saveXml(parent, null, null, elementName);
    }

    public Element saveXml(Element parent, String namespaceUri, String prefix, String elementName)
            throws XmlSaveException {
        try {
            Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, elementName, Xml.ElementName);
            element.setTextContent(_data.toString());
            parent.appendChild(element);
            return element;
        }
        catch (Exception e) {
            throw new XmlSaveException(this, e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hash code both follow the 42 data bytes only.
        return (obj instanceof GpCardProductionLifeCycleData) && _data.equals(((GpCardProductionLifeCycleData) obj)._data);
    }

    @Override
    public int hashCode() {
        return _data.hashCode();
    }

    @Override
    public String toString() {
        return _data.toString();
    }
}
