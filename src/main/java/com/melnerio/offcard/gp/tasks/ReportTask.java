/*
 * Asks the task engine to generate a report in a stored format with a stored comment. The task
 * does not talk to the card. The format and comment go to XML as attributes only when non-empty.
 * On loading, a missing attribute reads back as an empty string, so both fields are never null
 * after a load. Code generation emits only a placeholder comment line.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Represents a report generation request.
 */
public class ReportTask extends Task {

    // <editor-fold defaultstate="collapsed" desc="Public interfaces">
    public interface Xml {

        public static final XmlElementName ElementName = new XmlElementName(
                "http://www.gi-de.com/offcard/gptasks/1.0",
                "ogpt",
                "ReportTask");

        public static final String NameAttributeName = "Name";

        public static final String FormatAttributeName = "Format";

        public static final String CommentAttributeName = "Comment";

    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Private variables">
    private String _format;
    private String _comment;
    // </editor-fold>

    public ReportTask(Element node) throws XmlLoadException {
        this.loadXml(node);
    }

    public ReportTask(String format) {
        _format = Util.assign(format);
        // Empty rather than null, so that saveXml's length check can run on it.
        _comment = "";
    }

    public ReportTask(String format,
                      String comment) {
        _format = Util.assign(format);
        _comment = Util.assign(comment);
    }

    /**
     * Overrides execute itself rather than internalExecute, as the card-facing tasks do, so no
     * channel state is passed in.
     */
    @Override
    public void execute(ITaskEngine engine)
            throws TerminalException {
        // The format field keeps the requested value, so a later save or a second
        // run uses the same format.
        engine.generateReport(_format, _comment);
        return;
    }

    public String getComment() {
        return _comment;
    }

    public String getFormat() {
        return _format;
    }

    @Override
    public void loadXml(Element node) throws XmlLoadException {
        try {
            _name = node.getAttribute(Xml.NameAttributeName);
            // The DOM getAttribute returns "" for an absent attribute, so a missing Format or
            // Comment loads as empty.
            _format = node.getAttribute(Xml.FormatAttributeName);
            _comment = node.getAttribute(Xml.CommentAttributeName);
        } catch (Exception e) {
            throw new XmlLoadException(this, e);
        }
    }

    @Override
    public Element saveXml(Element node, String namespace, String prefix, String tagName)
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
            // Empty values are omitted; loading them back yields "" again.
            if (_format.length() > 0) {
                elem.setAttribute(Xml.FormatAttributeName, _format);
            }
            if (_comment.length() > 0) {
                elem.setAttribute(Xml.CommentAttributeName, _comment);
            }

            node.appendChild(elem);

            return elem;
        } catch (Exception e) {
            throw new XmlSaveException(this, e);
        }
    }

    @Override
    public void toSourceCode(ITaskCodeGenerationContext context) {
        // Unlike PutKeyTask, this passes no component type to checkState.
        if (!context.checkState(null, this)) {
            return;
        }
        context.addTaskCode("// Code generation for report task not supported.");
        return;
    }

    @Override
    public String toString(boolean inclResult) {
        if (inclResult) {
            return "";
        }

        // Both views are fixed strings because the task records no result.
        return "Report";
    }
}
