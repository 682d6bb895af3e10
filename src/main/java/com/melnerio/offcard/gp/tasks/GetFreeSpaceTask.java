/*
 * Asks the engine's selected issuer security domain how much free space one memory resource has,
 * and keeps the number for getFreeSpace and toString(true). The memory resource is the only
 * persistent setting and is stored by name in XML. toSourceCode emits the same query against the
 * current applet variable.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain;
import com.melnerio.offcard.gp.card.components.IGpIssuerSecurityDomain.MemoryResource;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.Util.Dom;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Get free memory from ISD.
 */
public class GetFreeSpaceTask extends Task
{
    public interface Xml
    {
        XmlElementName ElementName =
                new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0",
                        "ogpt", "GetFreeSpaceTask");
        String NameAttributeName = "Name";
        String ResourceNameAttributeName = "ResourceName";
    }

    /**
     * Non-null after the resource constructor, which asserts the parameter.
     */
    private MemoryResource _memoryResource;
    /**
     * The value -1 means the task has not run; it is transient and never saved.
     */
    private transient int _freeSpace = -1;

    /**
     * Create {@link GetFreeSpaceTask}.
     */
    public GetFreeSpaceTask(MemoryResource memoryResource)
    {
        Util.assertParameter(memoryResource);
        _memoryResource = memoryResource;
    }

    /**
     * Create {@link GetFreeSpaceTask}.
     */
    public GetFreeSpaceTask(Element nodeGetFreeSpaceTask)
            throws XmlLoadException
    {
        loadXml(nodeGetFreeSpaceTask);
    }

    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState state)
            throws TerminalException
    {
        IGpIssuerSecurityDomain isd =
                engine.getSelectedIssuerSecurityDomain();
        // Each run overwrites the previous result with the domain's answer.
        _freeSpace = isd.getFreeSpace(_memoryResource);
    }

    /**
     * See {@link IGpIssuerSecurityDomain#getFreeSpace}; -1 before execution.
     */
    public int getFreeSpace()
    {
        return _freeSpace;
    }

    public MemoryResource getMemoryResource()
    {
        return _memoryResource;
    }

    @Override
    public void loadXml(Element nodeGetFreeSpaceTask)
            throws XmlLoadException
    {
        try
        {
            _name = nodeGetFreeSpaceTask.getAttribute(Xml.NameAttributeName);
            String resourceName =
                    nodeGetFreeSpaceTask.getAttribute(Xml.ResourceNameAttributeName);
            // The name written by saveXml through toString must be accepted here by
            // MemoryResource.from, or loading fails with an XmlLoadException.
            _memoryResource = MemoryResource.from(resourceName);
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
            Element nodeGetFreeSpaceTask =
                    Dom.createElementNs(
                            nodeParent, ns, prefix, elementName,
                            Xml.ElementName);
            if (_name.length() > 0)
            {
                nodeGetFreeSpaceTask.setAttribute(Xml.NameAttributeName, _name);
            }
            nodeGetFreeSpaceTask.setAttribute(Xml.ResourceNameAttributeName,
                    _memoryResource.toString());
            nodeParent.appendChild(nodeGetFreeSpaceTask);
            return nodeGetFreeSpaceTask;
        }
        catch (Exception ex)
        {
            throw new XmlSaveException(this, ex);
        }
    }

    @Override
    public void toSourceCode(ITaskCodeGenerationContext cg)
    {
        // Requires an issuer security domain in the generation state, not a GP applet as the other
        // tasks here do.
        if (cg.checkState(ICardComponent.Type.IssuerSecurityDomain, this) == false)
        {
            return;
        }
        String simpleTypeName =
                cg.addImport(MemoryResource.class);

        StringBuffer sb = new StringBuffer();
        // The variable is numbered by task, for example freeSpace4 for task 4.
        sb.append("int freeSpace").append(cg.getTaskNumber()).append(
                " = ");
        sb.append(cg.getApplet()).append(".getFreeSpace(");
        // The resource is emitted as a reference to its static constant.
        sb.append(simpleTypeName).append(".").append(
                Util.getStaticFieldName(_memoryResource)).append(
                        ");");
        cg.addTaskCode(sb.toString());
    }

    @Override
    public String toString(boolean inclResult)
    {
        StringBuffer result = new StringBuffer();
        if (inclResult)
        {
            // Zero is printed as "Free space: 0 bytes"; only negative values, such as -1 before
            // execution, are hidden.
            if (_freeSpace >= 0)
            {
                result.append("Free space: ").append(Integer.toString(
                        _freeSpace)).append(" bytes");
            }
        }
        else
        {
            result.append("Get Free Space, ")
                    .append(_memoryResource.toString());
        }
        return result.toString();
    }
}
