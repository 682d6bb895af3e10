/*
 * Holds a map of registry-update parameters, keyed by descriptive strings, and hands that map to
 * the selected security domain's updateRegistry when the task runs. The map comes either from a
 * caller, where the constructor checks the value types, or from an XML element, where loadXml
 * parses the optional children into typed values. saveXml writes the same map back in the element
 * layout that loadXml reads. toSourceCode emits Java statements that rebuild an equivalent map and
 * call updateRegistry. The string keys are the only link between these paths, so a key renamed in
 * one method must be renamed in every other.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.ContactlessProtocolParameters;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IRegistryUpdateParameters;
import com.melnerio.offcard.gp.util.NfcSpecificInstallParameters;
import com.melnerio.offcard.gp.util.UserInteractionParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * UpdateRegistry task.
 */
public class UpdateRegistryTask extends Task
{
    /**
     * Attribute and child element names shared by loadXml and saveXml, so a change here changes
     * both the read and the written XML format.
     */
    public interface Xml
    {
        final public static String NameAttributeName = "Name";

        final public static String BerLengthCodecAttributeName = "BerLengthCodec";

        final public static String AppletInstanceAidElementName = "AppletInstanceAid";

        final public static String SecurityDomainAidElementName = "SecurityDomainAid";

        final public static String ContactlessProtocolParametersElementName = "ContactlessProtocolParameters";

        final public static String UserInteractionParametersElementName = "UserInteractionParameters";

        final public static String CumulativeGrantedVolatileMemoryElementName = "CumulativeGrantedVolatileMemory";

        final public static String CumulativeGrantedNonVolatileMemoryElementName = "CumulativeGrantedNonVolatileMemory";

        final public static String ProprietaryInformationElementName = "ProprietaryInformation";

        final public static String RegistryUpdateParametersFieldElementName = "RegistryUpdateParametersField";

        /**
         * Qualified name of the task element, passed to createElementNs when the task is saved.
         */
        final public static XmlElementName ElementName = new XmlElementName(MacroFile.NamespaceUri, "ogpt",
                "UpdateRegistryTask");
    }

    /**
     * Parameter map shared by every method; it stays null until a constructor or loadXml assigns
     * it. Keys are the exact strings used below, and values must match the casts in saveXml and
     * toSourceCode.
     */
    private Map _parameters = null;

    /**
     * Builds the task from XML by delegating fully to loadXml, so any parse failure surfaces as
     * XmlLoadException.
     */
    public UpdateRegistryTask(Element elem) throws XmlLoadException
    {
        loadXml(elem);
    }

    /**
     * The local reads exist only to check value types: a wrong type fails its cast with
     * ClassCastException. Absent keys read as null and pass. A null map fails on the first get
     * with NullPointerException. Both of these are wrapped as IllegalArgumentException.
     */
    public UpdateRegistryTask(Map parameters)
    {
        try
        {
            Aid securityDomainAid = (Aid)parameters.get("Security Domain AID");
            Aid appletInstanceAid = (Aid)parameters.get("Applet Instance AID");
            GpPrivileges applicationPrivileges = (GpPrivileges)parameters.get("Application Privileges");
            Object nfcSpecificInstallParameters = parameters.get("NFC specific install parameters (FE)");
            // The FE entry may be raw Bytes or an NfcSpecificInstallParameters object, and no
            // single cast covers both, so any other non-null type is rejected explicitly.
            if (   (null != nfcSpecificInstallParameters) && !(nfcSpecificInstallParameters instanceof Bytes) &&
                !(nfcSpecificInstallParameters instanceof NfcSpecificInstallParameters)   )
            {
                throw new IllegalArgumentException("Illegal NFC specific install parameter type");
            } // end if
            Bytes registryUpdateParametersField = (Bytes)parameters.get("Registry update parameters field");
            IGpTokenParameter registryUpdateToken = (IGpTokenParameter)parameters.get("Registry update token");
            ContactlessProtocolParameters contactlessProtocolParameters = 
                (ContactlessProtocolParameters)parameters.get("Contactless Protocol Parameters (A0)");
            UserInteractionParameters userInterfaceParameters = 
                (UserInteractionParameters)parameters.get("User Interface Parameters (A1)");
        }
        catch (IllegalArgumentException ex)
        {
            // Rethrown as is, so the specific NFC message is not wrapped by the generic handler
            // below.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("illegal parameter",ex);
        }
        // Reached only when every check passed; the caller's map itself is kept, so later changes
        // the caller makes to it are seen here.
        _parameters = parameters;
    }

    /**
     * Returns the stored map itself, so changes made through it affect execution and saving.
     */
    public Map getParameters()
    {
        return _parameters;
    }

    /**
     * Passes the whole map to the security domain currently selected in the task engine; key
     * interpretation happens there.
     */
    protected void internalExecute(ITaskEngine taskEngine, GpChannelState channelState) throws TerminalException
    {
        taskEngine.getSelectedSecurityDomain().updateRegistry(_parameters);
    }

    /**
     * XML Input
     * <br>
     * <pre>
     * &lt;xsd:element name="UpdateRegistryTask"&gt;
     *   &lt;xsd:complexType&gt;
     *     &lt;xsd:attribute name="Name" type="xsd:string" use="optional"/&gt;
     *     &lt;xsd:attribute name="PropertySet" type="PropertySet" use="optional" /&gt;
     *     &lt;xsd:attribute name="GpVersion" type="GpVersion.Type" use="optional" /&gt;
     *     &lt;xsd:attribute name="BerLengthCodec" type="HexBoolean" use="optional" default="false"/&gt;
     *     &lt;xsd:sequence&gt;
     *       &lt;xsd:element name="AppletInstanceAid" type="Bytes.Type" minOccurs="0" /&gt;
     *       &lt;xsd:element name="SecurityDomainAid" type="Bytes.Type" minOccurs="0" /&gt;
     *       &lt;xsd:element ref="ApplicationPrivileges" minOccurs="0" /&gt;
     *       &lt;xsd:element name="ContactlessProtocolParameters" type="Bytes.Type" minOccurs="0" /&gt;
     *       &lt;xsd:element name="UserInteractionParameters" type="Bytes.Type" minOccurs="0" /&gt;
     *       &lt;xsd:element name="CumulativeGrantedVolatileMemory" type="Bytes.Type" minOccurs="0" /&gt;
     *       &lt;xsd:element name="CumulativeGrantedNonVolatileMemory" type="Bytes.Type" minOccurs="0" /&gt;
     *       &lt;xsd:element name="ProprietaryInformation" type="Bytes.Type" minOccurs="0" /&gt;
     *       &lt;xsd:element name="RegistryUpdateParametersField" type="Bytes.Type" minOccurs="0" /&gt;
     *       &lt;xsd:choice minOccurs="0"&gt;
     *         &lt;xsd:element ref="GpToken" /&gt;
     *         &lt;xsd:element ref="GpDelegatedManagementKeySet" /&gt;
     *         &lt;xsd:element ref="GpDelegatedManagementDesKeySet" /&gt;
     *      &lt;/xsd:choice&gt;
     *     &lt;/xsd:sequence&gt;
     *   &lt;/xsd:complexType&gt;
     *  &lt;/xsd:element&gt;
     * </pre>
     */
    public void loadXml(Element elem) throws XmlLoadException
    {
        try
        {
            // The name is set before any child is parsed. If parsing later fails, the name has
            // changed but _parameters keeps its old value.
            _name = elem.getAttribute(Xml.NameAttributeName);
            // A fresh map, so a reload replaces earlier parameters rather than merging with them.
            Map parameters = new HashMap();
            // Each optional child is looked up by local name; a missing element simply leaves its
            // key out of the map.
            Element aidElement = Util.Dom.getElementByTagNameNs(elem, Xml.SecurityDomainAidElementName);
            if (null != aidElement)
            {
                Aid securityDomainAid = new Aid(aidElement);
                parameters.put("Security Domain AID", securityDomainAid);
            }
            aidElement = Util.Dom.getElementByTagNameNs(elem, Xml.AppletInstanceAidElementName);
            if (null != aidElement)
            {
                Aid appletInstanceAid = new Aid(aidElement);
                parameters.put("Applet Instance AID", appletInstanceAid);
            }
            // The privileges element is found by the local name that GpPrivileges declares, not by
            // a constant of this class.
            Element privilegeElement = Util.Dom.getElementByTagNameNs(elem, GpPrivileges.Xml.ElementName.getLocalName());
            if (null != privilegeElement)
            {
                GpPrivileges gpPrivileges = new GpPrivileges(privilegeElement);
                parameters.put("Application Privileges", gpPrivileges);
            }
            // A0 and A1 are parsed from hex bytes into typed objects; saveXml and toSourceCode
            // turn them back into bytes with toBytes.
            Element contactlessProtocolParametersElement =
                Util.Dom.getElementByTagNameNs(elem, Xml.ContactlessProtocolParametersElementName);
            if (null != contactlessProtocolParametersElement)
            {
                ContactlessProtocolParameters contactlessProtocolParameters =
                    new ContactlessProtocolParameters(new Bytes(contactlessProtocolParametersElement));
                parameters.put("Contactless Protocol Parameters (A0)", contactlessProtocolParameters);
            }
            Element userInteractionParametersElement =
                Util.Dom.getElementByTagNameNs(elem, Xml.UserInteractionParametersElementName);
            if (null != userInteractionParametersElement)
            {
                UserInteractionParameters userInterfaceParameters =
                    new UserInteractionParameters(new Bytes(userInteractionParametersElement));
                parameters.put("User Interface Parameters (A1)", userInterfaceParameters);
            }
            // Tags 82 and 83 are kept as raw Bytes without further parsing.
            Element cumulativeGrantedVolatileMemoryElement =
                Util.Dom.getElementByTagNameNs(elem, Xml.CumulativeGrantedVolatileMemoryElementName);
            if (null != cumulativeGrantedVolatileMemoryElement)
            {
                Bytes cumulativeGrantedVolatileMemory = new Bytes(cumulativeGrantedVolatileMemoryElement);
                parameters.put("Cumulative Granted Volatile Memory (82)", cumulativeGrantedVolatileMemory);
            }
            Element cumulativeGrantedNonVolatileMemoryElement =
                Util.Dom.getElementByTagNameNs(elem, Xml.CumulativeGrantedNonVolatileMemoryElementName);
            if (null != cumulativeGrantedNonVolatileMemoryElement)
            {
                Bytes cumulativeGrantedNonVolatileMemory = new Bytes(cumulativeGrantedNonVolatileMemoryElement);
                parameters.put("Cumulative Granted Non Volatile Memory (83)", cumulativeGrantedNonVolatileMemory);
            }
            // The ProprietaryInformation element feeds the FE key as raw Bytes; only the map
            // constructor can store an NfcSpecificInstallParameters object there.
            Element nfcSpecificInstallParametersElement =
                Util.Dom.getElementByTagNameNs(elem, Xml.ProprietaryInformationElementName);
            if (null != nfcSpecificInstallParametersElement)
            {
                Bytes nfcSpecificInstallParameters = new Bytes(nfcSpecificInstallParametersElement);
                parameters.put("NFC specific install parameters (FE)", nfcSpecificInstallParameters);
            }
            Element registryUpdateParametersFieldElement =
                Util.Dom.getElementByTagNameNs(elem, Xml.RegistryUpdateParametersFieldElementName);
            if (null != registryUpdateParametersFieldElement)
            {
                Bytes registryUpdateParametersField = new Bytes(registryUpdateParametersFieldElement);
                parameters.put("Registry update parameters field", registryUpdateParametersField);
            }
            // Token choice: GpToken first, then the delegated management key set, then the DES key
            // set. The first one found wins, the rest are ignored, and all three share one key.
            Element element = Util.Dom.getElementByTagNameNs(elem, GpToken.Xml.ElementName.getLocalName());
            if (null != element)
            {
                GpToken gpToken = new GpToken(element);
                parameters.put("Registry update token", gpToken);
            }
            else
            {
                element = Util.Dom.getElementByTagNameNs(elem, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
                if (null != element)
                {
                    GpDelegatedManagementKeySet gpDelegatedManagementKeySet = new GpDelegatedManagementKeySet(element);
                    parameters.put("Registry update token",
                        gpDelegatedManagementKeySet);
                }
                else
                {
                    element = Util.Dom.getElementByTagNameNs(elem,
                        GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
                    if (null != element)
                    {
                        GpDelegatedManagementDesKeySet gpDelegatedManagementDesKeySet =
                            new GpDelegatedManagementDesKeySet(element);
                        parameters.put("Registry update token",
                            gpDelegatedManagementDesKeySet);
                    }
                }
            }

            // BER length coding is enabled by the property set, the GP version or the explicit attribute
            String amendmentCPropertySet = "Gp22AmendmentCProperties";
            // Each of the three checks can only store true, never false, so the key is either
            // absent or true. For example, PropertySet="Gp22AmendmentCProperties" with
            // BerLengthCodec="false" still enables it.
            String propertySet = Util.Dom.getAttributeValue(elem, "PropertySet", null);
            if ((null != propertySet) && propertySet.equals(amendmentCPropertySet))
            {
                parameters.put("BER Length Codec", new Boolean(true));
            }
            // Matches the GP version attribute against the text form of GpVersion.V22.
            String gpVersion = Util.Dom.getAttributeValue(elem, "GpVersion", null);
            if ((null != gpVersion) && gpVersion.equals(GpVersion.V22.toString()))
            {
                parameters.put("BER Length Codec", new Boolean(true));
            }
            // Defaults to "false" when the attribute is missing; the comparison ignores case, so
            // "TRUE" also enables BER coding.
            if (Util.Dom.getAttributeValue(elem, Xml.BerLengthCodecAttributeName, "false").equalsIgnoreCase("true"))
            {
                parameters.put("BER Length Codec", new Boolean(true));
            }

            // Assigned only after every child parsed, so a failed load leaves the previous map in
            // place.
            _parameters = parameters;

        }
        catch (XmlLoadException ex)
        {
            // XmlLoadException from nested parsers passes through unchanged; any other exception
            // is wrapped with this task as context.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new XmlLoadException(this, ex);
        }
    }

    /**
     * XML Output
     */
    public Element saveXml(Element parentNode, String namespaceUri, String namespacePrefix, String elementName) throws XmlSaveException
    {
        try
        {
            // The element is created from the caller's namespace, prefix and name together with
            // Xml.ElementName.
            Element elem = Util.Dom.createElementNs(parentNode, namespaceUri, namespacePrefix, elementName, Xml.ElementName);
            // An empty name writes no attribute; loadXml reads a missing attribute back as an
            // empty string.
            if (_name.length() > 0)
            {
                elem.setAttribute(Xml.NameAttributeName, _name);
            }

            // Only presence is tested. PropertySet and GpVersion are never written back, so a task
            // loaded with PropertySet="Gp22AmendmentCProperties" is saved with
            // BerLengthCodec="true" instead.
            if (null != (Boolean) _parameters.get("BER Length Codec"))
            {
                    elem.setAttribute(Xml.BerLengthCodecAttributeName, "true");
            } // end if

            // Empty AIDs are skipped, so a zero-length AID does not survive a save and reload.
            // AIDs are written through Bytes as hex content.
            Aid securityDomainAid = (Aid)_parameters.get("Security Domain AID");
            if ((null != securityDomainAid) && !securityDomainAid.isEmpty())
            {
                Bytes aidBytes = new Bytes(securityDomainAid);
                aidBytes.saveXml(elem, namespaceUri, namespacePrefix, Xml.SecurityDomainAidElementName);
            }

            Aid appletInstanceAid = (Aid)_parameters.get("Applet Instance AID");
            if ((null != appletInstanceAid) && !appletInstanceAid.isEmpty())
            {
                Bytes aidBytes = new Bytes(appletInstanceAid);
                aidBytes.saveXml(elem, namespaceUri, namespacePrefix, Xml.AppletInstanceAidElementName);
            }

            // A null element name lets GpPrivileges write its own element, which loadXml finds by
            // that same local name.
            GpPrivileges gpPrivileges = (GpPrivileges)_parameters.get("Application Privileges");
            if (null != gpPrivileges)
            {
                gpPrivileges.saveXml(elem, namespaceUri, namespacePrefix, null);
            }

            // Typed A0 and A1 values are written as their byte encoding, which loadXml parses
            // again.
            IBytesSerializable contactlessProtocolParameters =
                (ContactlessProtocolParameters)_parameters.get("Contactless Protocol Parameters (A0)");
            if (null != contactlessProtocolParameters)
            {
                contactlessProtocolParameters.toBytes().saveXml(elem, namespaceUri, namespacePrefix,
                    Xml.ContactlessProtocolParametersElementName);
            }

            IBytesSerializable userInterfaceParameters =
                (UserInteractionParameters)_parameters.get("User Interface Parameters (A1)");
            if (null != userInterfaceParameters)
            {
                userInterfaceParameters.toBytes().saveXml(elem, namespaceUri, namespacePrefix,
                    Xml.UserInteractionParametersElementName);
            }
            // These two entries are tested with containsKey rather than a null check and are cast
            // straight to Bytes, the type loadXml stores.
            if ( _parameters.containsKey("Cumulative Granted Volatile Memory (82)"))
            {
                Bytes cumulativeGrantedVolatileMemory = (Bytes)_parameters.get("Cumulative Granted Volatile Memory (82)");
                cumulativeGrantedVolatileMemory.saveXml(elem, namespaceUri, namespacePrefix,
                        Xml.CumulativeGrantedVolatileMemoryElementName);
            }
            if ( _parameters.containsKey("Cumulative Granted Non Volatile Memory (83)"))
            {
                Bytes cumulativeGrantedNonVolatileMemory = (Bytes)_parameters.get("Cumulative Granted Non Volatile Memory (83)");
                cumulativeGrantedNonVolatileMemory.saveXml(elem, namespaceUri, namespacePrefix,
                    Xml.CumulativeGrantedNonVolatileMemoryElementName);
            }
            // The FE value is read through IBytesSerializable and written as the
            // ProprietaryInformation element, the one loadXml reads back into the FE key.
            IBytesSerializable nfcSpecificInstallParameters =
                (IBytesSerializable)_parameters.get("NFC specific install parameters (FE)");
            if (null != nfcSpecificInstallParameters)
            {
                Bytes bytes = nfcSpecificInstallParameters.toBytes();
                bytes = new Bytes(bytes);
                bytes.saveXml(elem, namespaceUri, namespacePrefix, Xml.ProprietaryInformationElementName);
            }
            Bytes registryUpdateParametersField = (Bytes)_parameters.get("Registry update parameters field");
            if (null != registryUpdateParametersField)
            {
                registryUpdateParametersField = new Bytes(registryUpdateParametersField);
                registryUpdateParametersField.saveXml(elem, namespaceUri, namespacePrefix,
                    Xml.RegistryUpdateParametersFieldElementName);
            }

            // The token writes its own element name, and loadXml uses that name to pick the
            // token's type on reload.
            IGpTokenParameter registryUpdateToken = (IGpTokenParameter)_parameters.get("Registry update token");
            if (null != registryUpdateToken)
            {
                registryUpdateToken.saveXml(elem, namespaceUri, namespacePrefix, null);
            }
            // The new element is appended to the parent only after every child was written without
            // error.
            parentNode.appendChild(elem);
            return elem;
        }
        catch (XmlSaveException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // Any failure other than XmlSaveException is wrapped with this task as context.
            throw new XmlSaveException(this, ex);
        }
    }

    /**
     * Emits one block of generated statements: declare a map, put each present parameter, then
     * call updateRegistry on the applet expression.
     */
    public void toSourceCode(ITaskCodeGenerationContext theCodeGenerationContext)
    {
        // If the context rejects this task for the security domain state, no code is emitted at
        // all.
        if (!theCodeGenerationContext.checkState(ICardComponent.Type.SecurityDomain,this))
        {
            return;
        }

        // addImport returns the type names that the generated text must use.
        String mapTypeName                = theCodeGenerationContext.addImport(Map.class);
        String hashMapTypeName            = theCodeGenerationContext.addImport(HashMap.class);
        String registryUpdateParametersName = theCodeGenerationContext.addImport(IRegistryUpdateParameters.class);

        // The task number makes the variable name unique per task; task 3, for example, gives
        // "parameters3", so several tasks can share one generated method.
        String parameters = "parameters" + theCodeGenerationContext.getTaskNumber();
        StringBuffer regUpStringBuffer = new StringBuffer();
        regUpStringBuffer.append(mapTypeName).append(" ").append(parameters).append(" = new ");
        regUpStringBuffer.append(hashMapTypeName).append("();\r\n");
        Aid securityDomainAid = (Aid)_parameters.get("Security Domain AID");
        if (null != securityDomainAid )
        {
            // Generated keys are IRegistryUpdateParameters members such as securityDomainAid, not
            // the string keys of _parameters. Unlike saveXml, an empty AID is still emitted here.
            regUpStringBuffer.append(parameters).append(".put(").append(registryUpdateParametersName).append(".securityDomainAid, ");
            regUpStringBuffer.append(securityDomainAid.toSourceCode(theCodeGenerationContext)).append(");\r\n");
        }
        Aid appletInstanceAid = (Aid)_parameters.get("Applet Instance AID");
        if (null != appletInstanceAid )
        {
            regUpStringBuffer.append(parameters).append(".put(").append(registryUpdateParametersName).append(".appletInstanceAid, ");
            regUpStringBuffer.append(appletInstanceAid.toSourceCode(theCodeGenerationContext)).append(");\r\n");
        }
        GpPrivileges applicationPrivileges = (GpPrivileges)_parameters.get("Application Privileges");
        if (null != applicationPrivileges)
        {
            // The variable name is set on the context before GpPrivileges.toSourceCode runs, and
            // the put statement then refers to that same name, so the order of these steps
            // matters.
            String privilegesName = "privileges" + theCodeGenerationContext.getTaskNumber();
            theCodeGenerationContext.setVariable(privilegesName);
            applicationPrivileges.toSourceCode(theCodeGenerationContext);
            regUpStringBuffer.append(parameters).append(".put(").append(registryUpdateParametersName).append(".applicationPrivileges, ");
            regUpStringBuffer.append(privilegesName).append(");\r\n");
        }
        // A0 and A1 are emitted as raw bytes through toBytes, so the generated map holds byte
        // values rather than typed objects.
        IBytesSerializable contactlessProtocolParameters =
                (IBytesSerializable)_parameters.get("Contactless Protocol Parameters (A0)");
        if (null != contactlessProtocolParameters)
        {
            regUpStringBuffer.append(parameters).append(".put(").append(registryUpdateParametersName).append(".a0, ");
            regUpStringBuffer.append(contactlessProtocolParameters.toBytes().toSourceCode(theCodeGenerationContext)).append(");\r\n");
        }
        IBytesSerializable userInterfaceParameters =
                (IBytesSerializable)_parameters.get("User Interface Parameters (A1)");
        if (null != userInterfaceParameters)
        {
            regUpStringBuffer.append(parameters).append(".put(").append(registryUpdateParametersName).append(".a1, ");
            regUpStringBuffer.append(userInterfaceParameters.toBytes().toSourceCode(theCodeGenerationContext)).append(");\r\n");
        }
        // Tags 82 and 83 follow the same containsKey test as in saveXml and emit their bytes under
        // tag82 and tag83.
        if ( _parameters.containsKey("Cumulative Granted Volatile Memory (82)"))
        {
            Bytes cumulativeGrantedVolatileMemory = (Bytes)_parameters.get("Cumulative Granted Volatile Memory (82)");
            regUpStringBuffer.append(parameters).append(".put(").append(registryUpdateParametersName).append(".tag82, ");
            regUpStringBuffer.append(cumulativeGrantedVolatileMemory.toSourceCode(theCodeGenerationContext)).append(");\r\n");
        }
        if ( _parameters.containsKey("Cumulative Granted Non Volatile Memory (83)"))
        {
            Bytes cumulativeGrantedNonVolatileMemory = (Bytes)_parameters.get("Cumulative Granted Non Volatile Memory (83)");
            regUpStringBuffer.append(parameters).append(".put(").append(registryUpdateParametersName).append(".tag83, ");
            regUpStringBuffer.append(cumulativeGrantedNonVolatileMemory.toSourceCode(theCodeGenerationContext)).append(");\r\n");
        }
        // The FE value is emitted as bytes whichever type it holds, under the fe member.
        IBytesSerializable nfcSpecificInstallParameters =
                (IBytesSerializable)_parameters.get("NFC specific install parameters (FE)");
        if (null != nfcSpecificInstallParameters)
        {
            regUpStringBuffer.append(parameters).append(".put(").append(registryUpdateParametersName).append(".fe, ");
            regUpStringBuffer.append(nfcSpecificInstallParameters.toBytes().toSourceCode(theCodeGenerationContext)).append(");\r\n");
        }
        Bytes regUpParamField = (Bytes)_parameters.get("Registry update parameters field");
        if (null != regUpParamField)
        {
            regUpStringBuffer.append(parameters).append(".put(").append(registryUpdateParametersName).append(".registryUpdateParametersField, ");
            regUpStringBuffer.append(regUpParamField.toSourceCode(theCodeGenerationContext)).append(");\r\n");
        }
        IGpTokenParameter registryUpdateToken = (IGpTokenParameter)_parameters.get("Registry update token");
        if (null != registryUpdateToken)
        {
            // The token follows the same pattern as the privileges: set the variable name, emit
            // the token's own code, then put that name into the map.
            String tokenParam = "tokenParam" + theCodeGenerationContext.getTaskNumber();
            theCodeGenerationContext.setVariable(tokenParam);
            registryUpdateToken.toSourceCode(theCodeGenerationContext);
            regUpStringBuffer.append(parameters).append(".put(").append(registryUpdateParametersName).append(".registryUpdateToken, ");
            regUpStringBuffer.append(tokenParam).append(");\r\n");
        }

        // The whole block is added as one task code string. Lines end with CRLF, except the final
        // updateRegistry statement, which has none.
        regUpStringBuffer.append(theCodeGenerationContext.getApplet()).append(".updateRegistry(").append(parameters);
        regUpStringBuffer.append(");");
        theCodeGenerationContext.addTaskCode(regUpStringBuffer.toString());
    }

    /**
     * With inclResult true, the result is always an empty string.
     */
    public String toString(boolean inclResult)
    {
        if (inclResult)
        {
            return "";
        }

        // Form without the result, for example "Update Registry, Applet instance: " followed by the AID
        // text when one is set.
        StringBuffer sb = new StringBuffer("Update Registry");
        // Only the applet instance AID is reported; the other parameters never appear in this
        // text.
        Aid appletInstanceAid = (Aid)_parameters.get("Applet Instance AID");
        if (null != appletInstanceAid )
        {
            sb.append(", Applet instance: ").append(appletInstanceAid.toString());
        }
        return sb.toString();
    }
}
