package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Tlv;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**<p style="margin: 0em 1em">Sends the <em>Put Data</em> command that stores a data object on the card.</p> */
public class PutDataTask extends Task {
    private Tlv _data;

    /** Loads a new put-data task from an XML element.
     * @param element Element including child elements that specify put-data parameter
     * @exception XmlLoadException Base type for loader exceptions */
    public PutDataTask(Element element) throws XmlLoadException {
        loadXml(element);
    }

    /**<p style="margin: 0em 1em">Creates a new <em>put-data</em> task.</p>
     * @param data Tag/value for <em>put-data</em> */
    public PutDataTask(Tlv data) {
        // A Put Data task always holds a non-null Tlv.
        Util.assertParameter(data);
        _data = data;
    }

    /**<p style="margin: 0em 1em">Gets the tag/value, as set by the constructor.</p>
     * @return Tag/value for <em>put-data</em> */
    public Tlv getData() {
        return _data;
    }

    protected void internalExecute(ITaskEngine engine, GpChannelState channelState) throws TerminalException {
        engine.getSelectedCardApplet().putData(_data);
    }

    public void loadXml(Element element) throws XmlLoadException {
        try {
            _name = element.getAttribute(Xml.NameAttributeName);
            // The Tag attribute is parsed as hex bytes and passed through trimLeft(0) before it
            // becomes a Tag. The Data child element is required.
            _data = Tlv.create(new Tag(new Bytes(element.getAttribute(Xml.TagAttributeName)).trimLeft(0)),
                new Bytes(Util.Dom.getElementByTagNameNsAsserted(element, Xml.DataElementName)));
        }
        catch (XmlLoadException msg) {
            throw msg;
        }
        catch (Exception e) {
            throw new XmlLoadException(this, e);
        }
    }

    public Element saveXml(Element parent, String gpUri, String gpPrefix, String elementName)
        throws XmlSaveException {
        try {
            Element child = Util.Dom.createElementNs(parent, gpUri, gpPrefix, elementName, Xml.ElementName);

            if (_name.length() > 0) {
                child.setAttribute(Xml.NameAttributeName, _name);
            }
            // Written as the Tag's string form, which loadXml parses back.
            child.setAttribute(Xml.TagAttributeName, _data.getTag().toString());
            _data.getValue().saveXml(child, gpUri, gpPrefix, Xml.DataElementName);
            parent.appendChild(child);
            return child;
        }
        catch (XmlSaveException msg) {
            throw msg;
        }
        catch (Exception e) {
            throw new XmlSaveException(this, e);
        }
    }

    public void toSourceCode(ITaskCodeGenerationContext context) {
        if (!context.checkState(ICardComponent.Type.GpApplet, this)) {
            return;
        }

        String tlvName = context.addImport(Tlv.class);
        String tlvVarName = "tlv" + context.getTaskNumber();
        StringBuffer result = new StringBuffer();

        result.append(tlvName).append(" ").append(tlvVarName).append(" = ");
        // Rebuilds the Tlv from its string form, so Tlv.toString and Tlv.create(String) must
        // round-trip.
        result.append(tlvName).append(".create(\"").append(_data.toString()).append("\");\r\n");
        result.append(context.getApplet()).append(".putData(").append(tlvVarName).append(");");
        context.addTaskCode(result.toString());
    }

    public String toString(boolean inclResult) {
        // The result form is always empty; only the full form shows tag and data.
        if (inclResult) {
            return "";
        }
        else {
            StringBuffer result = new StringBuffer("Put Data");

            result.append(", Tag: ").append(_data.getTag().toString());
            result.append(" Data: ").append(_data.getValue().toString());
            return result.toString();
        }
    }

    /** Operations for put-data task XML serialization. */
    public interface Xml {
        XmlElementName ElementName = new XmlElementName(MacroFile.NamespaceUri, "ogpt",
            "PutDataTask");
        String DataElementName = "Data";
        String NameAttributeName = "Name";
        String TagAttributeName = "Tag";
    }
}
