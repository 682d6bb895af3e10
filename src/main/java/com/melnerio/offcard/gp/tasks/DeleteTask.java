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
 * A DeleteTask is used to delete a GP card component specified by
 * a byte array.
 *
 */
public class DeleteTask extends Task {

    private boolean _deleteRelated;
    /**
     * Raw bytes handed to delete as they are. This class does not interpret them as an AID.
     */
    private Bytes _data;

    /**
     * Creates an instance.
     *
     * @param data the byte array specifying the card component to be deleted.
     * @param deleteRelated if <code>true</code> all related components are deleted.
     */
    public DeleteTask(Bytes data, boolean deleteRelated) {
        Util.assertParameter(data);
        _data = data;
        _deleteRelated = deleteRelated;
    }

    /**
     * Constructs an instance from the specified XML representation.
     *
     * @param element the XML element representing the object.
     * @throws XmlLoadException if the instance cannot be constructed from the XML representation.
     * @see com.melnerio.offcard.util.IXmlSerializable
     */
    public DeleteTask(Element element) throws XmlLoadException {
        loadXml(element);
    }

    /**
     * Gets the byte array specifying the card component to be deleted.
     *
     * @return the byte array specifying the card component to be deleted.
     */
    public Bytes getData() {
        return _data;
    }

    /**
     * Gets a value indicating whether all related components are deleted.
     *
     * @return <code>true</code> if all related components are deleted,
     *      <code>false</code> otherwise.
     */
    public boolean getDeleteRelated() {
        return _deleteRelated;
    }

    protected void internalExecute(ITaskEngine engine, GpChannelState secureChannelState) throws TerminalException {
        // Let IGpSecurityDomain.delete do the real work.
        engine.getSelectedSecurityDomain().delete(_data, _deleteRelated);
    }

    public void loadXml(Element element) throws XmlLoadException {
        try {
            _name = element.getAttribute(Xml.NameAttributeName);
            // true only for "true" in any letter case; a missing or other value gives false.
            _deleteRelated= Util.Dom.getAttributeValue(
                element, Xml.DeleteRelatedAttributeName, "false").equalsIgnoreCase("true");
            _data = new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.DataElementName));
        }
        catch (XmlLoadException exc) {
            // Passed on unchanged so messages from the lookup are not wrapped a second time.
            throw exc;
        }
        catch (Exception exc) {
            throw new XmlLoadException(this, exc);
        }
    }

    public Element saveXml(Element superElement, String defaultNamespace,
            String prefix, String elementName) throws XmlSaveException {
        try {
            Element element = Util.Dom.createElementNs(superElement, defaultNamespace,
                prefix, elementName, Xml.ElementName);
            if (_name.length() > 0) {
                element.setAttribute(Xml.NameAttributeName, _name);
            }
            // Always written, so loading restores the same flag without relying on the default.
            element.setAttribute(Xml.DeleteRelatedAttributeName,
                _deleteRelated ? "true" : "false");
            _data.saveXml(element, defaultNamespace, prefix, Xml.DataElementName);
            superElement.appendChild(element);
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
        buffer.append(context.getApplet()).append(".delete(");
        buffer.append(_data.toSourceCode(context)).append(", ");
        // Mirrors internalExecute: the same data and flag, in the same order.
        buffer.append(_deleteRelated ? "true" : "false").append(");\r\n");
        context.addTaskCode(buffer.toString());
    }

    public String toString(boolean inclResult) {
        if (inclResult)
            return "";
        // Example: "Delete, Delete related; <data>". Without the flag the data follows "Delete, "
        // directly.
        StringBuffer buffer = new StringBuffer("Delete, ");
        if (_deleteRelated) {
            buffer.append("Delete related; ");
        }
        buffer.append(_data.toString());
        return buffer.toString();
    }

    public static interface Xml {
        public static final XmlElementName ElementName = new XmlElementName(
                "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "DeleteTask");
        public static final String NameAttributeName = "Name";
        public static final String DeleteRelatedAttributeName = "DeleteRelated";
        public static final String DataElementName = "Data";
    }

}
