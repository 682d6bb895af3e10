/*
 * Resets the card through the engine using a named initialization, which defaults to "Reset", and
 * keeps the returned reset info for display. The reset info is transient and is not written by
 * saveXml, so it exists only after execute on the same object. toSourceCode turns the
 * initialization into an IChannel.Initialization constant reference when one matches and into a
 * string literal otherwise. It then emits a reset call plus a getResetInfo declaration and informs
 * the generation context of the reset.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Represents a reset request.
 */
public class ResetCardTask extends Task {

    // <editor-fold defaultstate="collapsed" desc="Public interfaces">
    public interface Xml {

        public static final XmlElementName ElementName = new XmlElementName(
                "http://www.gi-de.com/offcard/gptasks/1.0",
                "ogpt",
                "ResetCardTask");

        public static final String NameAttributeName = "Name";

        public static final String InitializationAttributeName = "Initialization";

    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Private variables">
    private String _initialization = null;
    /**
     * Null until execute runs. It is excluded from Java serialization and from the XML form.
     */
    private transient IResetInfo _resetInfo;
    // </editor-fold>

    public ResetCardTask(Element node) throws XmlLoadException {
        this.loadXml(node);
    }

    public ResetCardTask(String initialization) {
        // Util.assign is given "Reset" as the fallback, the same default that loadXml uses for a
        // missing attribute.
        _initialization = Util.assign(initialization, "Reset");
    }

    @Override
    public void execute(ITaskEngine engine)
            throws TerminalException {
        // The result is kept for toString(true).
        _resetInfo = engine.reset(_initialization);
    }

    public String getInitialization() {
        return _initialization;
    }

    public IResetInfo getResetInfo() {
        return _resetInfo;
    }

    @Override
    public void loadXml(Element node) throws XmlLoadException {
        try {
            _name = node.getAttribute(Xml.NameAttributeName);
            _initialization = Util.Dom.getAttributeValue(
                    node,
                    Xml.InitializationAttributeName,
                    "Reset");
        } catch (Exception e) {
            throw new XmlLoadException(this, e);
        }
    }

    @Override
    public Element saveXml(Element node,
                           String namespace,
                           String prefix,
                           String tagName)
            throws XmlSaveException {
        try {
            Element elem = Util.Dom.createElementNs(
                    node,
                    namespace,
                    prefix,
                    tagName,
                    Xml.ElementName);

            if (_name.length() > 0) {
                elem.setAttribute(Xml.NameAttributeName, _name);
            }

            // Always written, unlike the name, so the default "Reset" is saved explicitly.
            elem.setAttribute(Xml.InitializationAttributeName, _initialization);

            node.appendChild(elem);

            return elem;
        } catch (Exception e) {
            throw new XmlSaveException(this, e);
        }
    }

    @Override
    public void toSourceCode(ITaskCodeGenerationContext context) {
        if (!context.checkState(null, this)) {
            return;
        }

        String initialization = null;

        // If _initialization equals the value of a static field in IChannel.Initialization, that
        // field's name is returned and emitted as a constant reference. A value such as "Custom"
        // that matches no field is emitted as the literal "\"Custom\"".
        String initializationName = Util.getStaticFieldName(IChannel.Initialization.class, _initialization);
        if (initializationName != null) {
            String fqInitializationName = context.addImport(IChannel.Initialization.class);
            initialization = fqInitializationName + "." + initializationName;
        } else {
            initialization = "\"" + _initialization + "\"";
        }

        String fqResetInfoName = context.addImport(IResetInfo.class);

        StringBuffer sb = new StringBuffer();
        sb.append(context.getChannel()).append(".reset(");
        // The "\r\n" separates the reset statement from the reset-info declaration within one code
        // chunk.
        sb.append(initialization).append(");\r\n");
        // The task number keeps the declared variable, for example resetInfo2, distinct from those
        // of other reset tasks.
        sb.append(fqResetInfoName).append(" resetInfo").append(context.getTaskNumber());
        sb.append(" = ").append(context.getChannel()).append(".getResetInfo();");

        context.addTaskCode(sb.toString());
        // Called after the code is added so the context records the reset for the tasks generated
        // after this one.
        context.resetCard();
        return;
    }

    @Override
    public String toString(boolean inclResult) {
        StringBuffer sb = new StringBuffer();

        // Before execute, or when the engine returned null, the result view is empty.
        if (inclResult) {
            if (_resetInfo != null) {
                sb.append("Reset info: ").append(_resetInfo.toBytes().toString());
            }

        } else {
            sb.append("Reset");

            if ((_initialization != null)
                    && (_initialization.length() > 0)) {
                sb.append(", ").append(_initialization);
            }
        }

        return sb.toString();
    }
}
