package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A DeleteKeyTask is used to delete a key or a key set at the selected
 * GP Security Domain.
 *
 */
public class DeleteKeyTask extends Task {

    /**
     * Zero means "not given". A zero key index deletes the whole key set, and the two values are
     * never both zero.
     */
    private int _keySetVersion;
    private int _keyIndex;

    /**
     * Constructs an instance from the specified XML representation.
     *
     * @param element the XML element representing the object.
     * @throws XmlLoadException if the instance cannot be constructed from the XML representation.
     * @see com.melnerio.offcard.util.IXmlSerializable
     */
    public DeleteKeyTask(Element element) throws XmlLoadException {
        loadXml(element);
    }

    /**
     * Creates an instance for deleting a specific key from a key set or for deleting
     * a complete key set specified by version number.
     *
     * @param keySetVersion the version number of the key set to be deleted.
     * @param keyIndex ID of the key to be deleted from the key set or 0 to delete
     *      the complete key set.  Either <code>keySetVersion</code> or
     *      <code>keyIndex</code> must be non-zero.
     */
    public DeleteKeyTask(int keySetVersion, int keyIndex) {
        // Checked before assertByte, so two zeros always report this message rather than a range
        // error.
        if (keySetVersion == 0 && keyIndex == 0)
            throw new IllegalArgumentException("key set version and index both zero");
        _keySetVersion = Bytes.assertByte(keySetVersion);
        _keyIndex = Bytes.assertByte(keyIndex);
    }

    /**
     * Gets the ID of the key to be deleted from the key set or 0 if
     * the complete key set is to be deleted.
     *
     * @return the ID of the key to be deleted from the key set or 0 if
     *      the complete key set is to be deleted.
     */
    public int getKeyIndex() {
        return _keyIndex;
    }

    /**
     * Gets the version number of the key set to be deleted.
     *
     * @return the version number of the key set to be deleted.
     */
    public int getKeySetVersion() {
        return _keySetVersion;
    }

    protected void internalExecute(ITaskEngine engine, GpChannelState secureChannelState) throws TerminalException {
        // Let IGpSecurityDomain.deleteKey do the real work.
        engine.getSelectedSecurityDomain().deleteKey(_keySetVersion, _keyIndex);
    }

    public void loadXml(Element element) throws XmlLoadException {
        try {
            _name = element.getAttribute(Xml.NameAttributeName);
            // Both attributes are read in base 16, and a missing attribute counts as 0. This
            // matches saveXml, which writes hex and omits zero values.
            int keySetVersion= Bytes.assertByte(Util.Dom.getAttributeValue(
                element, Xml.VersionAttributeName, 16, 0));
            int keyIndex= Bytes.assertByte(Util.Dom.getAttributeValue(
                element, Xml.IndexAttributeName, 16, 0));
            // Same rule as the constructor. An element with neither attribute is rejected.
            if (keySetVersion == 0 && keyIndex == 0)
                throw new XmlLoadException("key set version and index both zero", null);
            _keySetVersion = Bytes.assertByte(keySetVersion);
            _keyIndex = Bytes.assertByte(keyIndex);
        }
        catch (XmlLoadException exc) {
            throw exc;
        }
        catch (Exception exc) {
            throw new XmlLoadException(this, exc);
        }
    }

    public Element saveXml(Element parent, String defaultNamespace,
            String prefix, String elementName) throws XmlSaveException {
        try {
            Element element = Util.Dom.createElementNs(parent, defaultNamespace,
                prefix, elementName, Xml.ElementName);
            if (_name.length() > 0) {
                element.setAttribute(Xml.NameAttributeName, _name);
            }
            // Zero values are left out. loadXml reads them back as 0, so the round trip keeps the
            // same values.
            if (_keySetVersion > 0)
                element.setAttribute(Xml.VersionAttributeName, Util.byteToHexString(_keySetVersion));
            if (_keyIndex > 0)
                element.setAttribute(Xml.IndexAttributeName, Util.byteToHexString(_keyIndex));
            parent.appendChild(element);
            return element;
        }
        catch (Exception exc) {
            throw new XmlSaveException(this, exc);
        }
    }

    public void toSourceCode(ITaskCodeGenerationContext context) {
        if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
            return;
        StringBuffer buffer = new StringBuffer();
        buffer.append(context.getApplet()).append(".deleteKey(");
        // The generated call always passes both values as hex literals, including a zero index.
        buffer.append("0x").append(Util.byteToHexString(_keySetVersion)).append(", ");
        buffer.append("0x").append(Util.byteToHexString(_keyIndex)).append(");");
        context.addTaskCode(buffer.toString());
    }

    public String toString(boolean inclResult) {
        if (inclResult)
            return "";
        StringBuffer buffer = new StringBuffer("Delete Key, ");
        // "; " is added only when both parts are present, as in "Delete Key, Version: v; ID: i".
        // With one part only, no separator appears.
        if (_keySetVersion > 0) {
            buffer.append("Version: ").append(Util.byteToHexString(_keySetVersion));
            if (_keyIndex > 0)
                buffer.append("; ");
        }
        if (_keyIndex > 0)
            buffer.append("ID: ").append(Util.byteToHexString(_keyIndex));
        return buffer.toString();
    }

    public static interface Xml {
        public static final XmlElementName ElementName = new XmlElementName(
            "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "DeleteKeyTask");
        public static final String NameAttributeName = "Name";
        public static final String VersionAttributeName = "Version";
        public static final String IndexAttributeName = "Index";
    }

}
