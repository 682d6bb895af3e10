/*
 * Wraps an install-for-personalization step as a task whose only parameter is the applet instance
 * AID, held in a map under a fixed key. The map comes from a caller through the Map constructor or
 * from XML through loadXml, and saveXml writes it back. internalExecute passes it to the selected
 * security domain's personalize call, toSourceCode emits matching Java statements, and toString
 * gives a one-line summary.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.util.IAppletPersonalizationParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class InstallForPersonalizationTask extends Task
{
    //
    // Constructors
    //

    public InstallForPersonalizationTask(Element xmlElement)
        throws XmlLoadException
    {
        // All state comes from loadXml, so an unreadable element makes construction fail with
        // XmlLoadException.
        loadXml(xmlElement);
    }


    public InstallForPersonalizationTask(Map parameters)
    {
        try
        {
            // Only this AID is checked. A wrong-typed value, or a null map, reaches the generic
            // catch and becomes an IllegalArgumentException, while any other keys are kept without
            // checks.
            if (((Aid)parameters.get("Applet Instance AID"))
                == null)
            {
                throw new IllegalArgumentException(
                    "Applet Instance AID not specified");
            }
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("illegal parameter", ex);
        }
        // The caller's map is stored by reference, so later changes to it affect execution and
        // saving.
        _parameters = parameters;
    }


    //
    // Public Methods
    //

    public Map getParameters()
    {
        return _parameters;
    }


    //
    // Task Overrides
    //

    protected void internalExecute(ITaskEngine taskEngine,
                                   GpChannelState secureChannelState)
        throws TerminalException
    {
        // Unlike extradition, no engine association is updated; any TerminalException propagates
        // unchanged.
        taskEngine.getSelectedSecurityDomain().personalize(_parameters);
    }


    //
    // ITask Members
    //

    public void loadXml(Element xmlElement)
        throws XmlLoadException
    {
        try
        {
            // A missing Name attribute yields an empty string, which saveXml treats as no name.
            _name = xmlElement.getAttribute(Xml.NameAttributeName);

            // Only the AID element is read, and saveXml writes only that key, so extra entries
            // from the Map constructor do not survive a save and reload.
            Map parameters = new HashMap();
            Element element = Util.Dom.getElementByTagNameNsAsserted(
                xmlElement, Xml.AppletInstanceAidElementName);
            parameters.put("Applet Instance AID",
                           new Aid(element));

            _parameters = parameters;
        }
        catch (XmlLoadException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // Other exceptions are wrapped with this task as context, so loading only ever fails
            // with XmlLoadException.
            throw new XmlLoadException(this, ex);
        }
    }


    public Element saveXml(Element parentElement, String namespaceUri,
                           String namespacePrefix, String name)
        throws XmlSaveException
    {
        try
        {
            Element xmlElement = Util.Dom.createElementNs(
                parentElement, namespaceUri, namespacePrefix, name,
                Xml.ElementName);

            // The name is written only when non-empty, matching the empty string loadXml reads for
            // a missing attribute.
            if (_name.length() > 0)
            {
                xmlElement.setAttribute(Xml.NameAttributeName, _name);
            }

            // AID
            Bytes id = new Bytes(
                (Aid)_parameters.get("Applet Instance AID"));
            // Saved under the element name loadXml looks up.
            id.saveXml(xmlElement, namespaceUri, namespacePrefix,
                          Xml.AppletInstanceAidElementName);

            parentElement.appendChild(xmlElement);
            return xmlElement;
        }
        catch (XmlSaveException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new XmlSaveException(this, ex);
        }
    }


    public void toSourceCode(ITaskCodeGenerationContext context)
    {
        // When the context rejects the state for a security-domain operation, no code is emitted.
        if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
        {
            return;
        }

        String map = context.addImport(Map.class);
        String hashMap = context.addImport(HashMap.class);
        String parametersClassName =
            context.addImport(IAppletPersonalizationParameters.class);

        // The task number keeps the variable unique, e.g. task 5 gives parameters5.
        String parametersVar = "parameters" + context.getTaskNumber();
        StringBuffer taskCodeLines = new StringBuffer();
        taskCodeLines.append(map).append(" ").append(parametersVar);
        taskCodeLines.append(" = new ").append(hashMap).append( "();\r\n");

        // Both constructors ensure this key is set, so the null check only matters if the shared
        // map was changed afterwards.
        Aid aid = (Aid)_parameters.get("Applet Instance AID");
        if (aid != null)
        {
            taskCodeLines.append(parametersVar).append(".put(");
            taskCodeLines.append(parametersClassName).append(".appletInstanceAid, ");
            taskCodeLines.append(aid.toSourceCode(context)).append(");\r\n");
        }

        // The personalize call is the last statement and gets no trailing line break.
        taskCodeLines.append(context.getApplet()).append(".personalize(").append(parametersVar);
        taskCodeLines.append(");");
        context.addTaskCode(taskCodeLines.toString());
    }


    public String toString(boolean inclResult)
    {
        if (inclResult)
        {
            // With inclResult the summary is empty.
            return "";
        }

        // For example, this gives "Install for Personalization, Applet instance: A", where A is
        // the Aid's toString.
        StringBuffer text = new StringBuffer("Install for Personalization,");
        Aid instanceAid = (Aid)_parameters.get("Applet Instance AID");
        if (instanceAid != null)
        {
            text.append(" Applet instance: ").append(instanceAid.toString());
        }

        return text.toString();
    }


    //
    // Xml Interface
    //
    public interface Xml
    {
        // Name of the task
        public static final String NameAttributeName = "Name";

        // AppletInstanceAid:
        public static final String AppletInstanceAidElementName =
            "AppletInstanceAid";

        // XML element name of the task
        public static final XmlElementName ElementName =
            new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0",
                               "ogpt",
                               "InstallForPersonalizationTask");
    }


    //
    // Members
    //

    private Map _parameters;
}
