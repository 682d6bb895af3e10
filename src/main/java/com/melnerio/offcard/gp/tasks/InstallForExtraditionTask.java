/*
 * Wraps an install-for-extradition step as a task. The applet instance AID, the target security
 * domain AID and an optional extradition token are kept together in one parameter map under fixed
 * string keys. The map comes either from a caller, checked by the Map constructor, or from an XML
 * element read by loadXml, and saveXml writes the same content back. internalExecute hands the map
 * to the selected security domain's extradite call and then tells the task engine about the new
 * association. toSourceCode emits equivalent Java statements, and toString gives a one-line
 * summary.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.IAppletExtraditionParameters;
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

/**
 * Every member here reads or writes the same _parameters map, so the three key strings must match
 * exactly across constructors, loadXml, saveXml, internalExecute, toSourceCode and toString.
 */
public class InstallForExtraditionTask extends Task
{
    //
    // Constructors
    //

    public InstallForExtraditionTask(Element xmlElement)
        throws XmlLoadException
    {
        // All state comes from loadXml, so an element that cannot be read makes the constructor
        // throw XmlLoadException and no task is created.
        loadXml(xmlElement);
    }


    public InstallForExtraditionTask(Map parameters)
    {
        try
        {
            // Both AIDs are required. The casts also reject a value of the wrong type with a
            // ClassCastException, which the second catch turns into an IllegalArgumentException. A
            // null map fails the same way through its NullPointerException.
            if (((Aid)parameters.get("Security Domain AID"))
                == null)
            {
                throw new IllegalArgumentException(
                    "Security Domain AID not specified");
            }
            if (((Aid)parameters.get("Applet Instance AID"))
                == null)
            {
                throw new IllegalArgumentException(
                    "Applet Instance AID not specified");
            }
            // cast checks the type of the optional token
            IGpTokenParameter tokenParameter =
                (IGpTokenParameter)parameters.get(
                    "Extradition token");
        }
        catch (IllegalArgumentException ex)
        {
            // Rethrown unchanged so the specific missing-AID message is not replaced by the
            // generic wrapper below.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("illegal parameter", ex);
        }
        // The caller's map is kept by reference, not copied, so later changes to it, or to the map
        // returned by getParameters, change what the task executes, saves and generates.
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
        // The engine's association is updated only after extradite returns normally; a
        // TerminalException from the card call skips the update.
        taskEngine.getSelectedSecurityDomain().extradite(_parameters);
        taskEngine.updateAssociatedSecurityDomain(
            (Aid)_parameters.get("Applet Instance AID"),
            (Aid)_parameters.get("Security Domain AID"));
    }


    //
    // ITask Members
    //

    public void loadXml(Element xmlElement)
        throws XmlLoadException
    {
        try
        {
            // Under DOM rules a missing Name attribute yields an empty string, which saveXml
            // treats as no name.
            _name = xmlElement.getAttribute(Xml.NameAttributeName);

            // Built in a local map and assigned only at the end, so an exception part way through
            // leaves the previous parameters untouched.
            Map parameters = new HashMap();
            // Both AIDs use the asserted lookup, while the token below uses the plain lookup and
            // treats a null result as absent.
            Element element = Util.Dom.getElementByTagNameNsAsserted(
                xmlElement, Xml.SecurityDomainAidElementName);
            parameters.put("Security Domain AID",
                           new Aid(element));
            element = Util.Dom.getElementByTagNameNsAsserted(
                xmlElement, Xml.AppletInstanceAidElementName);
            parameters.put("Applet Instance AID",
                           new Aid(element));

            // Only one token is taken, tried in this order: plain token, delegated-management key
            // set, DES delegated-management key set. The first element found wins. If none is
            // present, the map simply has no token entry, which saveXml and toSourceCode check
            // for.
            element = Util.Dom.getElementByTagNameNs(
                xmlElement, GpToken.Xml.ElementName.getLocalName());
            if (element != null)
            {
                parameters.put("Extradition token",
                               new GpToken(element));
            }
            else
            {
                element = Util.Dom.getElementByTagNameNs(
                    xmlElement,
                    GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
                if (element != null)
                {
                    parameters.put(
                        "Extradition token",
                        new GpDelegatedManagementKeySet(element));
                }
                else
                {
                    element = Util.Dom.getElementByTagNameNs(
                        xmlElement,
                        GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
                    if (element != null)
                    {
                        parameters.put(
                            "Extradition token",
                            new GpDelegatedManagementDesKeySet(element));
                    }
                }
            }

            _parameters = parameters;
        }
        catch (XmlLoadException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other exception is wrapped with this task as context, so callers only ever see
            // XmlLoadException.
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

            // Security Domain AID
            Bytes id = new Bytes(
                (Aid)_parameters.get(
                    "Security Domain AID"));
            // The AIDs are saved under the element names loadXml searches for.
            id.saveXml(xmlElement, namespaceUri, namespacePrefix,
                       Xml.SecurityDomainAidElementName);

            // Applet Instance AID
            id = new Bytes(
                (Aid)_parameters.get(
                    "Applet Instance AID"));
            id.saveXml(xmlElement, namespaceUri, namespacePrefix,
                       Xml.AppletInstanceAidElementName);

            // extradition token
            IGpTokenParameter tokenParameter =
                (IGpTokenParameter)_parameters.get(
                        "Extradition token");
            if (tokenParameter != null)
            {
                // loadXml later recognises the token only by the local names of the three known
                // token element types.
                tokenParameter.saveXml(xmlElement, namespaceUri,
                                       namespacePrefix, null);
            }

            // The element is attached to the parent only after every child has been written.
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
        // When the context rejects the current state for a security-domain operation, nothing at
        // all is emitted for this task.
        if (!context.checkState(ICardComponent.Type.SecurityDomain, this))
        {
            return;
        }

        String map = context.addImport(Map.class);
        String hashMap = context.addImport(HashMap.class);
        String parametersClassName =
            context.addImport(IAppletExtraditionParameters.class);

        // The task number keeps the variable unique, e.g. task 3 gives parameters3, so several
        // tasks' statements can appear in one generated body.
        String parametersVar = "parameters" + context.getTaskNumber();
        StringBuffer taskCodeLines = new StringBuffer();
        taskCodeLines.append(map).append(" ").append(parametersVar);
        // Each statement ends with CRLF except the final extradite call, which is handed to the
        // context without a line break.
        taskCodeLines.append(" = new ").append(hashMap).append( "();\r\n");

        // The generated keys are constants of the imported parameters interface, not the strings
        // this class uses internally. They are emitted in the order applet instance, security
        // domain, token.
        Aid aid = (Aid)_parameters.get(
            "Applet Instance AID");
        if (aid != null)
        {
            taskCodeLines.append(parametersVar).append(".put(");
            taskCodeLines.append(parametersClassName).append(".appletInstanceAid, ");
            taskCodeLines.append(aid.toSourceCode(context)).append(");\r\n");
        }
        aid = (Aid)_parameters.get(
            "Security Domain AID");
        if (aid != null)
        {
            taskCodeLines.append(parametersVar).append(".put(");
            taskCodeLines.append(parametersClassName).append(".securityDomainAid, ");
            taskCodeLines.append(aid.toSourceCode(context)).append(");\r\n");
        }

        IGpTokenParameter tokenParameter =
            (IGpTokenParameter)_parameters.get(
                                    "Extradition token");
        if (tokenParameter != null)
        {
            String tokenParameterVar =
                "extraditionTokenParam" + context.getTaskNumber();
            // The variable name is registered with the context before the token generates its own
            // code, and that same name is then put into the map. The token's toSourceCode runs
            // before this task's lines are passed to addTaskCode.
            context.setVariable(tokenParameterVar);

            // Folge-Task
            tokenParameter.toSourceCode(context);

            taskCodeLines.append(parametersVar).append(".put(");
            taskCodeLines.append(parametersClassName).append(".extraditionToken, ");
            taskCodeLines.append(tokenParameterVar).append(");\r\n");
        }

        taskCodeLines.append(context.getApplet()).append(".extradite(");
        taskCodeLines.append(parametersVar).append(");");
        context.addTaskCode(taskCodeLines.toString());
    }


    public String toString(boolean inclResult)
    {
        // With inclResult the summary is empty; this task produces no result text.
        if (inclResult)
        {
            return "";
        }

        // With both AIDs the text reads "Install for Extradition, Applet instance: A; Security
        // domain: B", where A and B come from each Aid's toString.
        StringBuffer text = new StringBuffer("Install for Extradition,");

        Aid instanceAid = (Aid)_parameters.get("Applet Instance AID");
        Aid securityDomainAid = (Aid)_parameters.get("Security Domain AID");

        if (instanceAid != null)
        {
            text.append(" Applet instance: ").append(instanceAid.toString());
            if (securityDomainAid != null)
            {
                // The semicolon separator appears only when both AIDs are present.
                text.append(";");
            }
        }
        if (securityDomainAid != null)
        {
            text.append(" Security domain: ").append(securityDomainAid.toString());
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

        // SecurityDomainAid:
        public static final String SecurityDomainAidElementName =
            "SecurityDomainAid";

        // AppletInstanceAid:
        public static final String AppletInstanceAidElementName =
            "AppletInstanceAid";

        // XML element name of the task
        public static final XmlElementName ElementName =
            new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0",
                               "ogpt",
                               "InstallForExtraditionTask");
    }


    //
    // Members
    //

    private Map _parameters;
}
