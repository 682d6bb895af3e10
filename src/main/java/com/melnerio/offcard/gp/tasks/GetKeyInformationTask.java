/*
 * Reads key information from the engine's selected security domain and keeps it for
 * getKeyInformation and toString(true). The task has no settings besides its optional name, so its
 * XML element carries only the Name attribute. toSourceCode emits a getKeyInformation call into a
 * variable numbered by task.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpKeyInformation;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util.Dom;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

public class GetKeyInformationTask extends Task
{
    public interface Xml
    {
        XmlElementName ElementName =
                new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0",
                        "ogpt", "GetKeyInformationTask");
        String NameAttributeName = "Name";
    }

    /**
     * Transient and null until execution; each run replaces it.
     */
    private transient GpKeyInformation _keyInfo;

    /**
     * Create {@link GetKeyInformationTask}.
     */
    public GetKeyInformationTask()
    {
    }

    /**
     * Create {@link GetKeyInformationTask}.
     */
    public GetKeyInformationTask(Element nodeGetKeyInformationTask)
            throws XmlLoadException
    {
        loadXml(nodeGetKeyInformationTask);
    }

    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState state)
            throws TerminalException
    {
        // The domain is looked up at run time, so it is whichever security domain the engine has
        // selected when the task executes.
        _keyInfo = engine.getSelectedSecurityDomain().getKeyInformation();
    }

    public GpKeyInformation getKeyInformation()
    {
        return _keyInfo;
    }

    @Override
    public void loadXml(Element nodeGetKeyInformationTask)
            throws XmlLoadException
    {
        try
        {
            // A missing Name attribute gives an empty string from DOM getAttribute, and saveXml
            // then omits the attribute again.
            _name = nodeGetKeyInformationTask.getAttribute(Xml.NameAttributeName);
        }
        catch (Exception ex)
        {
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
            Element nodeGetKeyInformationTask =
                    Dom.createElementNs(
                            nodeParent, ns, prefix, elementName,
                            Xml.ElementName);
            if (_name.length() > 0)
            {
                nodeGetKeyInformationTask.setAttribute(Xml.NameAttributeName,
                        _name);
            }
            nodeParent.appendChild(nodeGetKeyInformationTask);
            return nodeGetKeyInformationTask;
        }
        catch (Exception ex)
        {
            throw new XmlSaveException(this, ex);
        }
    }

    @Override
    public void toSourceCode(ITaskCodeGenerationContext cg)
    {
        // Requires a security domain in the generation state; otherwise no code is emitted.
        if (cg.checkState(ICardComponent.Type.SecurityDomain, this) == false)
        {
            return;
        }

        String simpleTypeName = cg.addImport(GpKeyInformation.class);

        StringBuffer sb = new StringBuffer();
        // The variable is numbered by task, for example keyInfo5 for task 5.
        sb.append(simpleTypeName).append(" keyInfo").append(cg.getTaskNumber()).append(
                " = ");
        sb.append(cg.getApplet()).append(".getKeyInformation();");
        cg.addTaskCode(sb.toString());
    }

    @Override
    public String toString(boolean inclResult)
    {
        StringBuffer result = new StringBuffer();
        if (inclResult)
        {
            // The result form stays empty until the task has run.
            if (_keyInfo != null)
            {
                result.append("Key Information: ").append(_keyInfo.toString());
            }
        }
        else
        {
            // The description form is fixed text, because the task has no parameters to show.
            result.append("Get Key Information");
        }
        return result.toString();
    }
}
