/*
 * Reads one data element, chosen by its tag, from the engine's selected applet and keeps the
 * returned bytes for getData and toString(true). The tag is the only persistent setting: saveXml
 * writes it as the Tag attribute, and loadXml parses it back from hex text. toSourceCode emits an
 * equivalent getData call into a variable numbered by task.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.Util.Dom;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Get a data element from the selected applet using Get Data.
 *
 * @see GetKeyInformationTask Similar task for key information
 */
public class GetDataTask extends Task
{
    public interface Xml
    {
        XmlElementName ElementName =
                new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0",
                        "ogpt", "GetDataTask");
        String NameAttributeName = "Name";
        String TagAttributeName = "Tag";
    }

    /**
     * Non-null after the tag constructor, which asserts the parameter.
     */
    private Tag _tag;

    /**
     * Transient and never saved to XML; each execution replaces the previous value.
     */
    private transient Bytes _data;

    /**
     * Create {@link GetDataTask}.
     */
    public GetDataTask(Tag tag)
    {
        Util.assertParameter(tag);
        _tag = tag;
    }

    /**
     * Create {@link GetDataTask}.
     */
    public GetDataTask(Element nodeGetDataTask)
            throws XmlLoadException
    {
        loadXml(nodeGetDataTask);
    }

    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState state)
            throws TerminalException
    {
        // The read goes through whichever applet the engine has selected when the task runs, not
        // one fixed when the task is built.
        _data = engine.getSelectedCardApplet().getData(_tag);
    }

    /**
     * Data read during execution, or null before.
     */
    public Bytes getData()
    {
        return _data;
    }

    /**
     * Tag of the data element to read.
     */
    public Tag getTag()
    {
        return _tag;
    }

    @Override
    public void loadXml(Element nodeGetDataTask)
            throws XmlLoadException
    {
        try
        {
            _name = nodeGetDataTask.getAttribute(Xml.NameAttributeName);
            String tagName = nodeGetDataTask.getAttribute(Xml.TagAttributeName);
            // The attribute text is parsed as hex bytes and passed through trimLeft(0x00) before
            // the Tag is built.
            _tag = new Tag(new Bytes(tagName).trimLeft(0x00));
        }
        catch (Exception ex)
        {
            // Any parse failure, including malformed hex, is reported as an XmlLoadException.
            throw new XmlLoadException(this, ex);
        }
    }

    @Override
    public Element saveXml(Element nodeParent, String ns, String prefix,
            String elementName)
            throws XmlSaveException
    {
        try
        {
            Element nodeGetDataTask =
                    Dom.createElementNs(
                            nodeParent, ns, prefix, elementName,
                            Xml.ElementName);
            if (_name.length() > 0)
            {
                nodeGetDataTask.setAttribute(Xml.NameAttributeName, _name);
            }
            // The tag's string form is written here and must parse back through the Bytes
            // constructor in loadXml.
            nodeGetDataTask.setAttribute(Xml.TagAttributeName, _tag.toString());
            nodeParent.appendChild(nodeGetDataTask);
            return nodeGetDataTask;
        }
        catch (Exception ex)
        {
            throw new XmlSaveException(this, ex);
        }
    }

    @Override
    public void toSourceCode(ITaskCodeGenerationContext cg)
    {
        if (cg.checkState(ICardComponent.Type.GpApplet, this) == false)
        {
            return;
        }

        String simpleTypeName = cg.addImport(Bytes.class);

        StringBuffer sb = new StringBuffer();
        // The variable is numbered by task, so task 2 declares data2 and names do not clash across
        // tasks.
        sb.append(simpleTypeName).append(" data").append(cg.getTaskNumber()).append(
                " = ");
        sb.append(cg.getApplet()).append(".getData(");
        sb.append(_tag.toSourceCode(cg)).append(");");
        cg.addTaskCode(sb.toString());
    }

    @Override
    public String toString(boolean inclResult)
    {
        StringBuffer result = new StringBuffer();
        // The result form stays empty until data has been read.
        if (inclResult)
        {
            if (_data != null)
            {
                // Nothing is printed until execution has stored data.
                result.append("Data: ").append(_data.toString());
            }
        }
        else
        {
            // The description form works without execution, since it only uses the tag.
            result.append("Get Data, ");
            result.append("Tag: ").append(_tag.toString());
        }
        return result.toString();
    }
}
