package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A ConnectCardTask is used to connect the GpCardEngine with the
 * ICardChannel specified by channel name.
 */
public class ConnectCardTask extends Task {
    
    /**
     * Starts as an empty string so the length() checks in toString work even when no channel name
     * is set.
     */
    private String _channelName = "";
    
    /**
     * Constructs an instance from the specified XML representation.
     *
     * @param element the XML element representing the object.
     * @throws XmlLoadException if the instance cannot be constructed from the XML representation.
     * @see com.melnerio.offcard.util.IXmlSerializable
     */
    public ConnectCardTask(Element element) throws XmlLoadException {
        loadXml(element);
    }
    
    /**
     * Constructs an instance for the specified channel name.
     *
     * @param channelName the name of the channel.
     */
    public ConnectCardTask(String channelName) {
        _channelName = Util.assign(channelName);
    }
    
    /**
     * Running this task leaves the engine unchanged. The channel name is only carried as data,
     * read through getChannelName and written to XML.
     */
    public void execute(ITaskEngine engine) {
        // Nothing to do here.
    }
    
    /**
     * Gets the name of the channel.
     *
     * @return the name of the channel.
     */
    public String getChannelName() {
        return _channelName;
    }
    
    public void loadXml(Element element) throws XmlLoadException {
        try {
            // DOM getAttribute returns an empty string, not null, for a missing attribute. Both
            // fields therefore stay non-null, which saveXml relies on for _name.length().
            _name = element.getAttribute(Xml.NameAttributeName);
            _channelName = element.getAttribute(Xml.ChannelNameAttributeName);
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
            // Always written, even when empty, unlike the optional Name attribute.
            element.setAttribute(Xml.ChannelNameAttributeName, _channelName);
            parent.appendChild(element);
            return element;
        }
        catch (Exception exc) {
            throw new XmlSaveException(this, exc);
        }
    }
    
    public void toSourceCode(ITaskCodeGenerationContext context) {
        // Generated code gets only a placeholder comment, so it contains no connect step for this
        // task.
        context.logTask(null, this);
        context.addTaskCode("// Code generation for connect task not supported");
    }
    
    public String toString(boolean inclResult) {
        // With inclResult true the result is empty. The description, for example "Connect,
        // reader1", is built only for inclResult false.
        if (inclResult)
            return "";
        StringBuffer buffer = new StringBuffer("Connect");
        if (_channelName.length() > 0) {
            buffer.append(", ").append(_channelName);
        }
        return buffer.toString();
    }
    
    public static interface Xml {
        public static final XmlElementName ElementName = new XmlElementName(
                "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "ConnectCardTask");
        public static final String NameAttributeName = "Name";
        public static final String ChannelNameAttributeName = "ChannelName";
    }

}
