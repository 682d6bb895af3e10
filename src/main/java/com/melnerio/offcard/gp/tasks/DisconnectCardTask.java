/*
 * Disconnects the task engine from its card channel using a disposition string, which falls back
 * to "Leave" when the string constructor or the XML element leaves it out. The same disposition is
 * saved as an XML attribute, shown in the task description, and turned into generated code that
 * closes the channel. The generated code uses a named constant of ICardChannel.Disposition where
 * one matches, otherwise a quoted string literal.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.lite.ICardChannel;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * A DisconnectCardTask is used to disconnect the GpCardEngine from
 * its current ICardChannel.
 */
public class DisconnectCardTask extends Task {
    
    /**
     * Stays null until a constructor or loadXml sets it, which is why toString checks for null
     * before appending it.
     */
    private String _disposition = null;
    
    /**
     * Constructs an instance from the specified XML representation.
     *
     * @param element the XML element representing the object.
     * @throws XmlLoadException if the instance cannot be constructed from the XML representation.
     * @see com.melnerio.offcard.util.IXmlSerializable
     */
    public DisconnectCardTask(Element element) throws XmlLoadException {
        loadXml(element);
    }
    
    /**
     * Constructs an instance for the specified disposition.
     *
     * @param disposition the disposition of the card to be used
     *      when disconnecting from the card channel.  If not given,
     *      "Leave" is used.
     */
    public DisconnectCardTask(String disposition) {
        _disposition = Util.assign(disposition, "Leave");
    }
    
    /**
     * Passes the stored disposition straight to the engine; unlike the delete tasks, no security
     * domain is looked up.
     */
    public void execute(ITaskEngine engine) throws TerminalException {
        engine.disconnect(_disposition);
    }
    
    public String getDisposition() {
        return _disposition;
    }
    
    public void loadXml(Element element) throws XmlLoadException {
        try {
            _name = element.getAttribute(Xml.NameAttributeName);
            // A missing Disposition attribute falls back to "Leave", matching the default of the
            // string constructor.
            _disposition = Util.Dom.getAttributeValue(element,
                    Xml.DispositionAttributeName, "Leave");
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
            // Disposition is written every time, whereas Name is skipped when empty.
            element.setAttribute(Xml.DispositionAttributeName, _disposition);
            superElement.appendChild(element);
            return element;
        }
        catch (Exception exc) {
            throw new XmlSaveException(this, exc);
        }
    }
    
    public void toSourceCode(ITaskCodeGenerationContext context) {
        // Passing null asks for no particular component type; if the check fails, no code is
        // generated.
        if (!context.checkState(null, this))
            return;
        String disposition = null;
        // If a static field of ICardChannel.Disposition matches the stored value, the code refers
        // to that field by name; a value such as "Foo" that matches none becomes the literal "Foo"
        // in quotes.
        String name = Util.getStaticFieldName(ICardChannel.Disposition.class, _disposition);
        if (name != null) {
            String className = context.addImport(ICardChannel.Disposition.class);
            disposition = className + "." + name;
        }
        else
            disposition = "\"" + _disposition + "\"";
        StringBuffer buffer = new StringBuffer();
        buffer.append(context.getChannel()).append(".close(").append(disposition).append(");");
        context.addTaskCode(buffer.toString());
        // The close statement is built first because it reads the channel name from the context
        // before the context marks the channel closed.
        context.closeChannel();
    }
    
    public String toString(boolean inclResult) {
        if (inclResult)
            return "";
        StringBuffer buffer = new StringBuffer("Disconnect");
        // For example, a disposition of "Leave" gives "Disconnect, Leave".
        if (_disposition != null && _disposition.length() > 0) {
            buffer.append(", ").append(_disposition);
        }
        return buffer.toString();
    }
    
    public static interface Xml {
        public static final XmlElementName ElementName = new XmlElementName(
                "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "DisconnectCardTask");
        public static final String NameAttributeName = "Name";
        public static final String DispositionAttributeName = "Disposition";
    }
    
}
