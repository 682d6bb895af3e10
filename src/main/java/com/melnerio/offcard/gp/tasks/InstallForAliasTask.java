/*
 * Runs a card-side install through the currently selected security domain, driven by a parameter
 * map keyed by descriptive strings. Depending on the map, it either installs an applet instance or
 * creates an alias AID for one. The map is built by the validating map constructor or by loadXml
 * from a task element. saveXml writes the same map back to XML, toSourceCode emits Java that
 * rebuilds it and makes the matching call, and toString summarizes it. At run time internalExecute
 * branches on the "Alias AIDs" key, then reports the resulting component to the task context,
 * using helpers that pick its life-cycle state and status subset from privileges and GP version.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.CardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.EtsiDesDapKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.AdditionalContactlessParameters;
import com.melnerio.offcard.gp.util.ContactlessProtocolParameters;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.GsmSpecificInstallParameters;
import com.melnerio.offcard.gp.util.IAppletInstallParameters;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.gp.util.NfcSpecificInstallParameters;
import com.melnerio.offcard.gp.util.UiccSystemSpecificInstallParameters;
import com.melnerio.offcard.gp.util.UserInteractionParameters;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.AidNameRegistry;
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
 * OGPT Task to install an Install for Alias aid. <br>
 * The Install For Alias command allows sending multiple configuration data, as
 * the install for install and install for personalisation command, for multiple
 * applications to be installed.  If the Alias AID parameter is not
 * present within the TLV, the method assumes that this command
 * relates to the creation of an Applet Instance and implicitly calls the Install
 * for Install Command.
 * If the Alias AID field is present within the provided TLV, the method creates
 * an Alias AID and associates it with the Applet Instance AID, as
 * specified in the Install For Personalization Command.
 * 
 */
public class InstallForAliasTask extends Task
{
    // ////////////// XML-based interface ///////////////////////////////////////
    public interface Xml
    {
        /**
         * Qualified name under which saveXml creates the task element; loadXml works on whatever
         * element its caller passes and does not compare it with this name.
         */
        final XmlElementName ElementName = new XmlElementName(
                "http://www.gi-de.com/offcard/gptasks/1.0", "ogpt",
                "InstallForAliasTask");
        /**
         * Attribute and child element names shared by loadXml and saveXml; each pair of read and
         * write must use the same constant, or a saved task could not be loaded again.
         */
        final String NameAttributeName = "Name";
        final String SelectableAttributeName = "Selectable";
        final String BerLengthCodecAttributeName = "BerLengthCodec";
        final String AppletClassAidElementName = "AppletClassAid";
        final String AppletInstanceAidElementName = "AppletInstanceAid";
        final String AppletAliasAidElementName = "AppletAliasAid";
        /**
         * Local name of the mandatory element holding the alias parameters field; loadXml reads it
         * as an Aid under the map key "Alias parameters field", and saveXml writes it back under
         * this name.
         */
        final String AliasParameterName = "aliasParametersField";
        final String PackageAidElementName = "PackageAid";
        final String InstallParameterElementName = "InstallParameter";
        final String TransientSpaceElementName = "TransientSpace";
        final String NonVolatileSpaceElementName = "NonVolatileSpace";
        final String GsmSpecificParametersElementName = "GsmSpecificParameters";
        final String ContactlessProtocolParametersElementName = "ContactlessProtocolParameters";
        final String UserInteractionParametersElementName = "UserInteractionParameters";
        final String AdditionalContactlessParametersElementName = "AdditionalContactlessParameters";
        final String CumulativeGrantedVolatileMemoryElementName = "CumulativeGrantedVolatileMemory";
        final String CumulativeGrantedNonVolatileMemoryElementName = "CumulativeGrantedNonVolatileMemory";
        final String UiccSystemSpecificParametersElementName = "UiccSystemSpecificParameters";
        final String ProprietaryInformationElementName = "ProprietaryInformation";
        final String OtaSecurityContextElementName = "OtaSecurityContext";
        /**
         * Only the presence of this element matters: loadXml turns it into an empty Bytes value
         * under the B1 key, and saveXml writes an empty element whenever that key exists.
         */
        final String RegisterWithBipControllerElementName = "RegisterWithBipController";
        final String InstallParametersFieldElementName = "InstallParametersField";
    }

    // //////////////////////// low level (private) data ////////////////////////
    private boolean _makeSelectable = true;

    /**
     * Shared state of the task: string keys such as "Applet Class AID" or "OTA security context
     * (B0)" map to Aid, Bytes, GpPrivileges or structured parameter objects. Set once by either
     * constructor and then read by internalExecute, saveXml, toSourceCode and toString.
     */
    private Map _parameters;

    // //////////////////////// low level (private) helpers ///////////////////////
    private IGpLifeCycleState getLifeCycleState(boolean makeSelectable,
            GpPrivileges privileges, GpVersion gpVersion)
    {
        // Chooses between the GP 2.0.1 and GP 2.1.1 state families; a null gpVersion leaves gp201
        // false, so the 2.1.1 states are used.
        boolean gp201 = false;
        if (gpVersion != null)
        {
            // The default 2010100 applies when the version's properties lack "Lcs.Version";
            // 2010100 is not below 2010000, so a missing property also selects the 2.1.1 branch,
            // while a value such as 2000000 would select 2.0.1.
            int prop = gpVersion.getProperties().getIntProperty(
                    "Lcs.Version", 2010100);
            gp201 = prop < 2010000;
        }

        if (gp201)
        {
            // In the GP 2.0.1 branch the privileges are not consulted; applets and security
            // domains both get the applet state for selectable or installed.
            return makeSelectable ? GpLifeCycleState.AppletGp201.Selectable
                    : GpLifeCycleState.AppletGp201.Installed;
        }
        else
        {
            // In the GP 2.1.1 branch the security domain privilege picks the state family, and
            // makeSelectable picks selectable versus installed within it.
            if (makeSelectable)
            {
                return privileges.isSecurityDomain() ? GpLifeCycleState.SecurityDomainGp211.Selectable
                        : GpLifeCycleState.AppletGp211.Selectable;
            }
            else
            {
                return privileges.isSecurityDomain() ? GpLifeCycleState.SecurityDomainGp211.Installed
                        : GpLifeCycleState.AppletGp211.Installed;
            }
        }
    }

    /**
     * Picks the list that updateCardApplet files the new component under: security domains when
     * the privileges mark one, otherwise applets.
     */
    private ICardComponent.IStatusSubset getSubset(GpPrivileges privileges)
    {
        return privileges.isSecurityDomain() ? (ICardComponent.IStatusSubset) ICardComponent.Subset.SecurityDomains
                : (ICardComponent.IStatusSubset) ICardComponent.Subset.Applets;
    }

    // //////////////////////// ctors //////////////////////////////////////////
    public InstallForAliasTask(Element element) throws XmlLoadException
    {
        // All state comes from the element; an XmlLoadException from loadXml makes construction
        // fail.
        loadXml(element);
    }

    /*
     * * Creates a new instance.
     */
    public InstallForAliasTask(Map parameters, boolean makeSelectable)
    {
        // Validates the map before storing it. Most values are fetched and cast only to check
        // their type; a wrong type raises ClassCastException, which the second catch turns into an
        // IllegalArgumentException with the original as cause.
        try
        {
            Aid aid;

            // optional
            aid = (Aid) parameters.get("Package AID");

            // mandatory fields
            aid = (Aid) parameters.get("Applet Class AID");
            // Class AID, instance AID, alias AID and privileges are mandatory; a missing one fails
            // at once with a message naming it.
            if (aid == null)
            {
                throw new IllegalArgumentException(
                        "Applet class AID not specified");
            }

            aid = (Aid) parameters
                    .get("Applet Instance AID");
            if (aid == null)
            {
                throw new IllegalArgumentException(
                        "Applet instance AID not specified");
            }

            // Because the alias AID is required here, maps accepted by this constructor always
            // lead internalExecute to the alias branch unless the caller later removes the key
            // from the shared map.
            aid = (Aid) parameters.get("Alias AIDs");
            if (aid == null)
            {
                throw new IllegalArgumentException(
                        "Applet Alias AID not specified");
            }

            // The privileges are needed later by getSubset and getLifeCycleState, which call
            // isSecurityDomain on them without a null check.
            GpPrivileges privileges = (GpPrivileges) parameters
                    .get("Application Privileges");

            if (privileges == null)
            {
                throw new IllegalArgumentException("privileges not specified");
            }

            // The C7, C8 and C9 values are optional; a null passes, but any non-Bytes value fails
            // the cast.
            Bytes bytes;

            // optional
            bytes = (Bytes) parameters
                    .get("Volatile data space limit (C7)");
            bytes = (Bytes) parameters
                    .get("Non volatile data space limit (C8)");
            bytes = (Bytes) parameters
                    .get("Application specific install parameter (C9)");

            // The CA value may be absent, raw Bytes, or a structured GsmSpecificInstallParameters;
            // any other type is rejected with a specific message.
            Object simFilePermissions = parameters
                    .get("GSM specific install parameters (CA)");
            if (simFilePermissions != null
                    && !(simFilePermissions instanceof Bytes)
                    && !(simFilePermissions instanceof GsmSpecificInstallParameters))
            {
                throw new IllegalArgumentException(
                        "Illegal GSM specific install parameter type");
            }

            // The EA value follows the same rule: absent, raw Bytes, or a structured
            // UiccSystemSpecificInstallParameters.
            Object toolkitParameters = parameters
                    .get("UICC system specific install parameters (EA)");
            if (toolkitParameters != null
                    && !(toolkitParameters instanceof Bytes)
                    && !(toolkitParameters instanceof UiccSystemSpecificInstallParameters))
            {
                throw new IllegalArgumentException(
                        "Illegal UICC system specific install parameter type");
            }

            // The FE value may be raw Bytes or NfcSpecificInstallParameters; saveXml and
            // toSourceCode later read it through IBytesSerializable.
            Object prop = parameters
                    .get("NFC specific install parameters (FE)");
            if (prop != null && !(prop instanceof Bytes)
                    && !(prop instanceof NfcSpecificInstallParameters))
            {
                throw new IllegalArgumentException(
                        "Illegal NFC specific install parameter type");
            }

            ContactlessProtocolParameters contactlessPrameter = null;

            UserInteractionParameters userInteracationParameter = null;

            // A0 and A1 get no instanceof check; a value of the wrong type fails the cast and is
            // reported as "illegal parameter".
            contactlessPrameter = (ContactlessProtocolParameters) parameters
                    .get("Contactless Protocol Parameters (A0)");
            userInteracationParameter = (UserInteractionParameters) parameters
                    .get("User Interface Parameters (A1)");
            // The B0 key may hold either raw Bytes (an OTA security context) or
            // AdditionalContactlessParameters; saveXml and toSourceCode choose their output by
            // which of the two it is.
            Object otaContext = parameters
                    .get("OTA security context (B0)");
            if (otaContext != null && !(otaContext instanceof Bytes)
                    && !(otaContext instanceof AdditionalContactlessParameters))
            {
                throw new IllegalArgumentException("Illegal B0 parameter");
            }

            // The install parameters field and the install token are optional, but any non-null
            // value must have the cast type.
            Bytes installParametersField = (Bytes) parameters
                    .get("Install parameters field");

            IGpTokenParameter installToken = (IGpTokenParameter) parameters
                    .get("Install token");

        }

        catch (IllegalArgumentException ex)
        {
            // Rethrown unchanged so the specific message from the checks above reaches the caller
            // instead of being wrapped as "illegal parameter".
            throw ex;
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("illegal parameter", ex);
        }

        // The map reference itself is kept, not a copy, so later changes the caller makes to it
        // are seen by this task. It is assigned only after every check has passed.
        _parameters = parameters;
        _makeSelectable = makeSelectable;
    }

    // //////////////////////// properties //////////////////////////////////////
    public boolean getMakeSelectable()
    {
        // Defaults to true; set by the map constructor or by the Selectable attribute in loadXml.
        return _makeSelectable;
    }

    /** If the alias Aid is present in the Parameter Map a Install for Alias Aid
     * Command will be executed. Else Install for Install and Install for Personalization
     * will be executed
     *
     * @return Map
     */
    public Map getParameters()
    {
        // Returns the live map that the task itself uses, so changes made through it affect
        // execution and serialization.
        return _parameters;
    }

    // //////////////////////// overriden (abstract) Task methods ///////////////
    @Override
    protected void internalExecute(ITaskEngine context,
            GpChannelState channelState) throws TerminalException
    {
        // All card operations go through the security domain the engine has selected before this
        // task runs.
        IGpSecurityDomain sd = context.getSelectedSecurityDomain();
        // The branch depends on whether the key exists, not on its value, so a key mapped to null
        // still takes the alias branch.
        if (!_parameters.containsKey("Alias AIDs"))
        {
            // The install call comes first; if it throws a TerminalException, no name is
            // registered and the engine's component list is not updated.
            sd.install(_parameters, _makeSelectable);

            Aid packageAid = (Aid) _parameters
                .get("Package AID");
            Aid appletClassAid = (Aid) _parameters
                .get("Applet Class AID");
            Aid appletInstanceAid = (Aid) _parameters
                .get("Applet Instance AID");
            // Lets the new instance AID be shown under the name already known for its class AID.
            registerAidName(appletClassAid, appletInstanceAid);
            GpPrivileges privileges = (GpPrivileges) _parameters
                .get("Application Privileges");

            // The GP version is asked for twice, once for the life-cycle state and once for the
            // properties. With no Selectable flag and a 2.1.1 card, a non-security-domain applet
            // is recorded as AppletGp211.Installed.
            ICardComponentProperties properties = new CardComponentProperties(
                appletInstanceAid,
                getLifeCycleState(_makeSelectable, privileges, sd.getGpVersion()),
                privileges, null, sd.getGpVersion());
            // Package AID is optional, so this may record null.
            properties.setPackageAid(packageAid);
            // Tells the engine about the new component so later tasks see it in the applet or
            // security domain list.
            context.updateCardApplet( properties , getSubset(privileges));
        }
        else
        {
            Aid appletClassAid = (Aid) _parameters.get("Applet Class AID");
            Aid applicationAliasAid = (Aid) _parameters.get("Alias AIDs");

            // The display name for the alias is derived from the class AID's text by replacing its
            // first "Applet" with "Alias"; text without "Applet" is used unchanged.
            String temp = appletClassAid.toString();
            temp = replaceSting(temp, "Applet", "Alias");

            GpPrivileges privileges = (GpPrivileges) _parameters.get("Application Privileges");

            AidNameRegistry nameRegistry = AidNameRegistry.getInstance();

            // The alias name is registered before installAliasAID runs, so it stays in the
            // registry even if the card command fails.
            nameRegistry.registerAliasAid(applicationAliasAid.toBytes(), temp);

            sd.installAliasAID(_parameters, _makeSelectable);

            // Only the alias AID is given here, so the recorded component carries no life-cycle
            // state or privileges from this task.
            final ICardComponentProperties properties = new CardComponentProperties(
                applicationAliasAid);

            // The privileges still decide whether the alias is filed under security domains or
            // applets.
            context.updateCardApplet(properties, getSubset(privileges));
        }
    }

    /**
     * Replaces only the first occurrence of oldString. For example, "AppletMain" with "Applet" to
     * "Alias" gives "AliasMain", "MyAppletApplet" gives "MyAliasApplet", and a text without the
     * substring is returned unchanged.
     */
    private String replaceSting(String temp, String oldString,
        String replaceString)
    {
        int posOld = temp.indexOf(oldString);
        if (posOld < 0)
            return temp;

        StringBuffer newString = new StringBuffer();
        newString.append(temp.substring(0, posOld));
        newString.append(replaceString);
        newString.append(
            temp.substring(posOld + oldString.length())
        );

        return newString.toString();
    }


    // //////////////////////// overriden ITask methods ////////////////////////
    /**
     * init this task's state
     */
    @Override
    public void loadXml(Element element) throws XmlLoadException
    {
        // Value of the PropertySet attribute that switches on the BER length codec in the map.
        final String dtName = "Gp22AmendmentCProperties";

        try
        {
            // The name is stored both in the inherited field, used by saveXml, and through
            // setName.
            _name = element.getAttribute(Xml.NameAttributeName);

            setName(_name);

            // Built in a fresh local map and stored only at the end, so a failed load does not
            // leave a partly filled map in _parameters.
            Map map = new HashMap();
            Element e = null;

            // The package AID is optional and looked up with the plain lookup; the mandatory
            // elements below use the asserted lookup.
            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.PackageAidElementName);
            if (e != null)
            {
                map.put("Package AID",
                        new Aid(e));
            }

            e = Util.Dom.getElementByTagNameNsAsserted(element,
                    Xml.AppletClassAidElementName);
            map.put("Applet Class AID", new Aid(e));

            e = Util.Dom.getElementByTagNameNsAsserted(element,
                    Xml.AppletInstanceAidElementName);
            map.put("Applet Instance AID", new Aid(e));

            e = Util.Dom.getElementByTagNameNsAsserted(element,
                    Xml.AppletAliasAidElementName);
            map.put("Alias AIDs", new Aid(e));

            // The privileges element is found by the local name that GpPrivileges itself defines,
            // so both sides agree on it.
            e = Util.Dom.getElementByTagNameNsAsserted(element,
                    GpPrivileges.Xml.ElementName.getLocalName());
            map.put("Application Privileges",
                    new GpPrivileges(e));

            // The alias parameters field is mandatory and is parsed as an Aid, which is the type
            // saveXml and toSourceCode cast it back to.
            e = Util.Dom.getElementByTagNameNsAsserted(element,
                    Xml.AliasParameterName);
                map.put("Alias parameters field",
                        new Aid(e));

            // C7, C8 and C9 are stored as raw Bytes only when their elements are present; absent
            // elements leave no key in the map.
            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.TransientSpaceElementName);
            if (e != null)
            {
                map.put("Volatile data space limit (C7)",
                        new Bytes(e));
            }
            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.NonVolatileSpaceElementName);
            if (e != null)
            {
                map.put("Non volatile data space limit (C8)",
                        new Bytes(e));
            }
            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.InstallParameterElementName);
            if (e != null)
            {
                map.put("Application specific install parameter (C9)",
                        new Bytes(e));
            }

            // The structured GSM element is checked first and wins; the raw GsmSpecificParameters
            // element is read only when it is absent. Since saveXml writes both forms, a reload
            // yields the structured one.
            e = Util.Dom.getElementByTagNameNs(element,
                    GsmSpecificInstallParameters.Xml.ElementName.getLocalName());
            if (e != null)
            {
                map.put("GSM specific install parameters (CA)",
                        new GsmSpecificInstallParameters(e));
            }
            else
            {
                e = Util.Dom.getElementByTagNameNs(element,
                        Xml.GsmSpecificParametersElementName);
                if (e != null)
                {
                    map.put("GSM specific install parameters (CA)",
                            new Bytes(e));
                }
            }

            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.ContactlessProtocolParametersElementName);
            if (e != null)
            {
                map.put("Contactless Protocol Parameters (A0)",
                        new ContactlessProtocolParameters(new Bytes(e)));
            }

            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.UserInteractionParametersElementName);
            if (e != null)
            {
                map.put("User Interface Parameters (A1)",
                        new UserInteractionParameters(new Bytes(e)));
            }


            // AdditionalContactlessParameters are stored under the B0 key, the same key the
            // OtaSecurityContext element uses further down.
            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.AdditionalContactlessParametersElementName);
            if (e != null)
            {
                map.put("OTA security context (B0)",
                        new AdditionalContactlessParameters(new Bytes(e)));
            }


            // As with GSM, the structured UICC element is preferred over the raw element.
            e = Util.Dom.getElementByTagNameNs(element,
                    UiccSystemSpecificInstallParameters.Xml.ElementName.getLocalName());
            if (e != null)
            {
                UiccSystemSpecificInstallParameters pp = new UiccSystemSpecificInstallParameters(e);

                map.put("UICC system specific install parameters (EA)", pp);

                // The DAP key set taken from the structured form is kept under its own key;
                // saveXml pushes it back into the structured object before writing.
                map.put("ETSI DES DAP Key", pp.getToolkitParametersDapKeySet());
            }
            else
            {
                e = Util.Dom.getElementByTagNameNs(element,
                        Xml.UiccSystemSpecificParametersElementName);
                if (e != null)
                {
                    map.put("UICC system specific install parameters (EA)",
                            new Bytes(e));
                }
            }

            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.ProprietaryInformationElementName);
            if (e != null)
            {
                map.put("NFC specific install parameters (FE)",
                        new Bytes(e));
            }

            // Because this put runs after the AdditionalContactlessParameters one, an
            // OtaSecurityContext element replaces that value when both elements are present.
            e = Util.Dom.getElementByTagNameNs(element, Xml.OtaSecurityContextElementName);
            if (e != null)
            {
                map.put("OTA security context (B0)",
                          new Bytes(e));
            }

            // The element's content is ignored; an empty Bytes value records only that B1 is
            // requested.
            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.RegisterWithBipControllerElementName);
            if (e != null)
            {
                map.put("Register with BIP controller (B1)",
                        new Bytes(0));
            }

            // Tags 82 and 83 are stored as raw Bytes and only when their elements are present, so
            // saveXml and toSourceCode can test them with containsKey.
            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.CumulativeGrantedVolatileMemoryElementName);
            if (e != null)
            {
                map.put("Cumulative Granted Volatile Memory (82)",
                        new Bytes(e));
            }

            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.CumulativeGrantedNonVolatileMemoryElementName);
            if (e != null)
            {
                map.put("Cumulative Granted Non Volatile Memory (83)",
                        new Bytes(e));
            }

            e = Util.Dom.getElementByTagNameNs(element,
                    Xml.InstallParametersFieldElementName);
            if (e != null)
            {
                map.put("Install parameters field",
                        new Bytes(e));
            }

            // Only one install token is kept: a GpToken element wins, then a delegated-management
            // key set, then its DES variant.
            e = Util.Dom.getElementByTagNameNs(element,
                    GpToken.Xml.ElementName.getLocalName());
            if (e != null)
            {
                map.put("Install token",
                        new GpToken(e));
            }
            else
            {
                e = Util.Dom.getElementByTagNameNs(element,
                        GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
                if (e != null)
                {
                    map.put("Install token",
                            new GpDelegatedManagementKeySet(e));
                }
                else
                {
                    e = Util.Dom.getElementByTagNameNs(element,
                            GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
                    if (e != null)
                    {
                        map.put("Install token",
                                new GpDelegatedManagementDesKeySet(e));
                    }
                }
            }

            // Selectable defaults to "true"; any value other than "true", ignoring case, makes the
            // task install without making the instance selectable.
            _makeSelectable = Util.Dom.getAttributeValue(element,
                    Xml.SelectableAttributeName, "true").equalsIgnoreCase(
                    "true");

            // Any one of three attributes turns on the BER length codec: PropertySet equal to
            // dtName, GpVersion equal to V22's text, or BerLengthCodec equal to "true". The key is
            // never set to FALSE.
            String dt = Util.Dom.getAttributeValue(element, "PropertySet",
                    null);
            if (dt != null && dt.equals(dtName))
            {
                map.put("BER Length Codec", Boolean.TRUE);
            }

            dt = Util.Dom.getAttributeValue(element, "GpVersion", null);
            if (dt != null && dt.equals(GpVersion.V22.toString()))
            {
                map.put("BER Length Codec", Boolean.TRUE);
            }

            if (Util.Dom.getAttributeValue(element,
                    Xml.BerLengthCodecAttributeName, "false").equalsIgnoreCase(
                    "true"))
            {
                map.put("BER Length Codec", Boolean.TRUE);
            }

            // Replaces any previous map only after every element was parsed without error.
            _parameters = map;
        }
        catch (XmlLoadException ex)
        {
            // XmlLoadException is passed through unchanged; any other failure is wrapped with this
            // task as context.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new XmlLoadException(this, ex);
        }
    }
    /**
     * Registers a new Aid with the name of the Applets class
     * If appletInstanceAid does differ from appltClassAid
     *
     * @param appletClassAid Aid
     * @param appletInstanceAid Aid
     */
    protected void registerAidName(Aid appletClassAid, Aid appletInstanceAid)
    {
        // Name registration never stops the install: any exception from the registry is swallowed
        // and leaves the names as they were.
        try
        {
            // When instance and class AIDs are equal, the instance already has the class's name,
            // so nothing is registered.
            if (!appletClassAid.equals(appletInstanceAid))
            {
                String appletName = AidNameRegistry.getInstance().getName(
                    appletClassAid);
                // An empty name means the class AID has no registered name, and nothing is copied
                // to the instance.
                if (appletName.length()>0)
                AidNameRegistry.getInstance().register(appletInstanceAid,
                    appletName);
            }
        }
        catch(Exception e)//empty catch block
        {
        }
    }

    @Override
    public Element saveXml(Element rootElement, String ns, String prefix,
            String name) throws XmlSaveException
    {
        try
        {
            // The element is filled completely and appended to rootElement only at the end, so a
            // failure leaves the document without a partial task element.
            Element task = Util.Dom.createElementNs(rootElement, ns, prefix,
                    name, Xml.ElementName);
            if (_name.length() > 0)
            {
                task.setAttribute(Xml.NameAttributeName, _name);
            }

            // Written every time, including the default true, so a reload restores the same flag.
            task.setAttribute(Xml.SelectableAttributeName, _makeSelectable ? "true"
                    : "false");

            // Only the presence of the key matters; loadXml never stores FALSE, so presence means
            // the codec was requested.
            if (((Boolean) _parameters
                    .get("BER Length Codec")) != null)
            {
                task.setAttribute(Xml.BerLengthCodecAttributeName, "true");
            }

            Aid aid = null;

            // Only the package AID is optional among the AIDs; the class, instance and alias AIDs
            // are written unconditionally.
            aid = ((Aid) _parameters.get("Package AID"));
            if (aid != null)
            {
                Bytes packageAid = new Bytes(aid);
                packageAid.saveXml(task, ns, prefix, Xml.PackageAidElementName);
            }

            // applet class aid
            aid = ((Aid) _parameters.get("Applet Class AID"));

            // mandatory field
            Bytes appletClassAid = new Bytes(aid);
            appletClassAid.saveXml(task, ns, prefix,Xml.AppletClassAidElementName);

            // applet instance aid
            aid = ((Aid) _parameters.get("Applet Instance AID"));

            // mandatory field
            Bytes appletInstanceAid = new Bytes(aid);
            appletInstanceAid.saveXml(task, ns, prefix,Xml.AppletInstanceAidElementName);

            // applet alias aid
            aid = ((Aid) _parameters.get("Alias AIDs"));

            // mandatory field
            Bytes appletAliasAid = new Bytes(aid);
            appletAliasAid.saveXml(task, ns, prefix,Xml.AppletAliasAidElementName);


            // the privileges are mandatory
            GpPrivileges privileges = (GpPrivileges) _parameters
                    .get("Application Privileges");

            // mandatory field
            privileges.saveXml(task, ns, prefix, null);


            // Read back as an Aid because loadXml stored it as one; the element name matches the
            // one loadXml searches for.
            aid = ((Aid) _parameters.get("Alias parameters field"));

            // mandatory field
            Bytes parametersField = new Bytes(aid);
            parametersField.saveXml(task, ns, prefix,Xml.AliasParameterName);



            // optional fields :

            Bytes transientSpace = (Bytes) _parameters
                    .get("Volatile data space limit (C7)");
            // Each optional value is written only when its key holds a value, mirroring the
            // conditional puts in loadXml.
            if (transientSpace != null)
            {
                transientSpace.saveXml(task, ns, prefix,
                        Xml.TransientSpaceElementName);
            }

            Bytes nonVolatileSpace = (Bytes) _parameters
                    .get("Non volatile data space limit (C8)");
            if (nonVolatileSpace != null)
            {
                nonVolatileSpace.saveXml(task, ns, prefix,
                        Xml.NonVolatileSpaceElementName);
            }

            Bytes installParameter = (Bytes) _parameters
                    .get("Application specific install parameter (C9)");
            if (installParameter != null)
            {
                installParameter.saveXml(task, ns, prefix,
                        Xml.InstallParameterElementName);
            }

            Object prop = _parameters
                    .get("GSM specific install parameters (CA)");
            // The structured GSM object is written both in its own form and as raw bytes under
            // GsmSpecificParametersElementName; loadXml prefers the structured element, so the raw
            // copy matters only to readers that don't understand it.
            if (prop instanceof GsmSpecificInstallParameters)
            {
                GsmSpecificInstallParameters p = (GsmSpecificInstallParameters) prop;
                p.saveXml(task, ns, prefix, null);
                p.toBytes().saveXml(task, ns, prefix,
                        Xml.GsmSpecificParametersElementName);
            }
            else if (prop instanceof Bytes)
            {
                ((Bytes) prop).saveXml(task, ns, prefix,
                        Xml.GsmSpecificParametersElementName);
            }

            prop = _parameters
                    .get("UICC system specific install parameters (EA)");

            // The stored DAP key set is put back into the UICC object before writing, which
            // changes the object held in the map.
            if (prop instanceof UiccSystemSpecificInstallParameters)
            {
                UiccSystemSpecificInstallParameters p = (UiccSystemSpecificInstallParameters) prop;
                EtsiDesDapKeySet dapKey = (EtsiDesDapKeySet) _parameters
                        .get("ETSI DES DAP Key");
                if (dapKey != null)
                {
                    p.setToolkitParametersDapKeySet(dapKey);
                }

                // Like GSM, the structured UICC parameters are written in both structured and raw
                // form.
                p.saveXml(task, ns, prefix, null);
                p.toBytes().saveXml(task, ns, prefix,
                        Xml.UiccSystemSpecificParametersElementName);
            }
            else if (prop instanceof Bytes)
            {
                ((Bytes) prop).saveXml(task, ns, prefix,
                        Xml.UiccSystemSpecificParametersElementName);
            }

            prop = _parameters
                    .get("Contactless Protocol Parameters (A0)");

            // A0 and A1 are saved as the bytes of their objects, which is the form loadXml wraps
            // again into ContactlessProtocolParameters and UserInteractionParameters.
            if (prop != null)
            {
                ContactlessProtocolParameters cPara = (ContactlessProtocolParameters) prop;
                cPara.toBytes().saveXml(task, ns, prefix,
                        Xml.ContactlessProtocolParametersElementName);
            }


            prop = _parameters
                    .get("User Interface Parameters (A1)");

            if (prop != null)
            {
                UserInteractionParameters uPara = (UserInteractionParameters) prop;
                uPara.toBytes().saveXml(task, ns, prefix,
                        Xml.UserInteractionParametersElementName);
            }

            prop = _parameters
                    .get("OTA security context (B0)");
            // The B0 key is written to one of two elements depending on its type:
            // AdditionalContactlessParameters here, raw Bytes further down as an OTA security
            // context. This matches the two elements loadXml reads into that key.
            if (prop instanceof AdditionalContactlessParameters)
            {
                AdditionalContactlessParameters zPara = (AdditionalContactlessParameters) prop;
                zPara.toBytes().saveXml(task, ns, prefix,
                        Xml.AdditionalContactlessParametersElementName);
            }

            // Both Bytes and NfcSpecificInstallParameters are written through their byte form, so
            // NFC values always come back from XML as raw Bytes.
            IBytesSerializable ser2 = (IBytesSerializable) _parameters
                    .get("NFC specific install parameters (FE)");
            if (ser2 != null)
            {
                new Bytes(ser2.toBytes()).saveXml(task, ns, prefix,
                        Xml.ProprietaryInformationElementName);
            }

            // Because of the instanceof test, the null check inside can never fail.
            if (_parameters
                    .get("OTA security context (B0)") instanceof Bytes)
            {
                Bytes oParameter = (Bytes) _parameters
                        .get("OTA security context (B0)");
                if (oParameter != null)
                {
                    oParameter.saveXml(task, ns, prefix,
                            Xml.OtaSecurityContextElementName);
                }
            }

            // The stored value is ignored; an empty element marks that B1 was requested.
            if (_parameters.containsKey("Register with BIP controller (B1)"))
            {
                // create an empty element to indicate that this field should
                // be in the install Parameter
                Bytes bipRegistration = new Bytes(0);
                bipRegistration.saveXml(task, ns, prefix,
                        Xml.RegisterWithBipControllerElementName);
            }

            // Keys 82 and 83 are tested with containsKey, so a key present with a null value would
            // fail here and be wrapped as an XmlSaveException.
            if (_parameters.containsKey("Cumulative Granted Volatile Memory (82)"))
            {
                Bytes oParameter = (Bytes) _parameters.get("Cumulative Granted Volatile Memory (82)");
                oParameter.saveXml(task, ns, prefix,
                        Xml.CumulativeGrantedVolatileMemoryElementName);
            }

            if (_parameters.containsKey("Cumulative Granted Non Volatile Memory (83)"))
            {
                Bytes oParameter = (Bytes) _parameters.get("Cumulative Granted Non Volatile Memory (83)");
                oParameter.saveXml(task, ns, prefix,
                        Xml.CumulativeGrantedNonVolatileMemoryElementName);
            }

            Bytes installParamField = (Bytes) _parameters
                    .get("Install parameters field");
            if (installParamField != null)
            {
                // A new Bytes is built from the stored field before it is saved, rather than
                // saving the stored value itself.
                new Bytes(installParamField).saveXml(task, ns, prefix,
                        Xml.InstallParametersFieldElementName);
            }

            IGpTokenParameter installToken = (IGpTokenParameter) _parameters
                    .get("Install token");
            if (installToken != null)
            {
                // The token writes its own element; whichever of the three token types was loaded,
                // it is saved in its own format.
                installToken.saveXml(task, ns, prefix, null);
            }

            rootElement.appendChild(task);
            return task;
        }
        catch (XmlSaveException ex)
        {
            // XmlSaveException passes through unchanged; other failures, such as a missing
            // mandatory value, are wrapped with this task as context.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new XmlSaveException(this, ex);
        }
    }

    @Override
    public void toSourceCode(ITaskCodeGenerationContext sc)
    {
        // Nothing is generated when the context's state check for a security domain fails.
        if (!sc.checkState(ICardComponent.Type.SecurityDomain, this))
            return;

        // addImport returns the name to use in the generated text, so the imports and the code
        // stay consistent.
        final String mapQName = sc.addImport(Map.class);
        final String hashMapQName = sc.addImport(HashMap.class);
        final String appITn = sc.addImport(IAppletInstallParameters.class);

        // The task number makes local names unique when several tasks generate into the same
        // method; task 3 declares "parameters3", "privileges3" and so on.
        final String varName1 = "parameters" + sc.getTaskNumber();
        StringBuffer code = new StringBuffer();
        // Every generated statement ends with CRLF, including the map declaration.
        code.append(mapQName).append(" ").append(varName1).append(" = new ");
        code.append(hashMapQName).append("();\r\n");

        // package aid
        Aid aid = (Aid) _parameters.get("Package AID");
        if (aid != null)
        {
            code.append(varName1).append(".put(").append(appITn).append(
                    ".packageAid, ");
            code.append(aid.toSourceCode(sc)).append(");\r\n");
        }

        // applet class aid
        aid = (Aid) _parameters.get("Applet Class AID");
        if (aid != null)
        {
            code.append(varName1).append(".put(").append(appITn).append(
                    ".appletClassAid, ");
            code.append(aid.toSourceCode(sc)).append(");\r\n");
        }

        // applet instance aid
        aid = (Aid) _parameters.get("Applet Instance AID");
        if (aid != null)
        {
            code.append(varName1).append(".put(").append(appITn).append(
                    ".appletInstanceAid, ");
            code.append(aid.toSourceCode(sc)).append(");\r\n");
        }


        // priviledges (mandatory)
        GpPrivileges privileges = (GpPrivileges) _parameters
                .get("Application Privileges");

        // The variable name must be set on the context before privileges.toSourceCode runs, so
        // that generated code declares the variable that the put below refers to.
        if (privileges != null)
        {
            final String privilegesVariableName = "privileges"
                    + sc.getTaskNumber();
            sc.setVariable(privilegesVariableName);
            privileges.toSourceCode(sc);
            code.append(varName1).append(".put(").append(appITn).append(
                    ".applicationPrivileges, ");
            code.append(privilegesVariableName).append(");\r\n");
        }


        // volatile data space (optional)
        Bytes bytes = (Bytes) _parameters
                .get("Volatile data space limit (C7)");
        if (bytes != null)
        {
            code.append(varName1).append(".put(").append(appITn).append(
                    ".c7, ");
            code.append(bytes.toSourceCode(sc)).append(");\r\n");
        }

        // non volatile data space (optional)
        bytes = (Bytes) _parameters
                .get("Non volatile data space limit (C8)");
        if (bytes != null)
        {
            code.append(varName1).append(".put(").append(appITn).append(
                    ".c8, ");
            code.append(bytes.toSourceCode(sc)).append(");\r\n");
        }

        // application specific install parameter (optional)
        bytes = (Bytes) _parameters
                .get("Application specific install parameter (C9)");
        if (bytes != null)
        {
            code.append(varName1).append(".put(").append(appITn).append(
                    ".c9, ");
            code.append(bytes.toSourceCode(sc)).append(");\r\n");
        }

        // gsm specific install params
        Object prop = _parameters
                .get("GSM specific install parameters (CA)");
        // As in saveXml, the CA value is generated either through its structured object, declared
        // under its own variable, or as a bytes literal.
        if (prop instanceof GsmSpecificInstallParameters)
        {
            GsmSpecificInstallParameters pp = (GsmSpecificInstallParameters) prop;
            final String InstallParametersVariableName = "gsmSpecificParam"
                    + sc.getTaskNumber();
            sc.setVariable(InstallParametersVariableName);
            pp.toSourceCode(sc);
            code.append(varName1).append(".put(").append(appITn).append(
                    ".ca, ");
            code.append(InstallParametersVariableName).append(");\r\n");
        }
        else if (prop instanceof Bytes)
        {
            bytes = (Bytes) prop;
            code.append(varName1).append(".put(").append(appITn).append(
                    ".ca, ");
            code.append(bytes.toSourceCode(sc)).append(");\r\n");
        }

        // contactless parameters
        prop = _parameters
                .get("Contactless Protocol Parameters (A0)");
        // A0, A1 and an AdditionalContactlessParameters B0 are emitted as byte literals, losing
        // their structured types in generated code.
        if (prop != null)
        {
            ContactlessProtocolParameters cPara = (ContactlessProtocolParameters) prop;

            code.append(varName1).append(".put(").append(appITn).append(
                    ".a0, ");
            code.append(cPara.toBytes().toSourceCode(sc)).append(");\r\n");
        }

        //tag A1
        prop = _parameters
                .get("User Interface Parameters (A1)");
        if (prop != null)
        {
            UserInteractionParameters uPara = (UserInteractionParameters) prop;

            code.append(varName1).append(".put(").append(appITn).append(
                    ".a1, ");
            code.append(uPara.toBytes().toSourceCode(sc)).append(");\r\n");
        }

        //tag B0
        prop = _parameters
                .get("OTA security context (B0)");
        if (prop instanceof AdditionalContactlessParameters)
        {
            AdditionalContactlessParameters zPara = (AdditionalContactlessParameters) prop;

            code.append(varName1).append(".put(").append(appITn).append(
                    ".b0, ");
            code.append(zPara.toBytes().toSourceCode(sc)).append(");\r\n");
        }

        // uicc system specific install parameters
        prop = _parameters
                .get("UICC system specific install parameters (EA)");
        // Structured UICC parameters get their own variable, but unlike saveXml the ETSI DES DAP
        // Key entry is not pushed into them first.
        if (prop instanceof UiccSystemSpecificInstallParameters)
        {
            UiccSystemSpecificInstallParameters p = (UiccSystemSpecificInstallParameters) prop;
            final String InstallParametersVariableName = "uiccSystemSpecificParam"
                    + sc.getTaskNumber();
            sc.setVariable(InstallParametersVariableName);
            p.toSourceCode(sc);
            code.append(varName1).append(".put(").append(appITn).append(
                    ".ea, ");
            code.append(InstallParametersVariableName).append(");\r\n");
        }
        else if (prop instanceof Bytes)
        {
            bytes = (Bytes) prop;
            code.append(varName1).append(".put(").append(appITn).append(
                    ".ea, ");
            code.append(bytes.toSourceCode(sc)).append(");\r\n");
        }

        // properietary information
        IBytesSerializable prop2 = (IBytesSerializable) _parameters
                .get("NFC specific install parameters (FE)");

        // The FE value is emitted through IBytesSerializable, so NFC objects and raw Bytes produce
        // the same kind of literal.
        if (prop2 != null)
        {
            code.append(varName1).append(".put(").append(appITn).append(
                        ".fe, ");
                code.append(prop2.toBytes().toSourceCode(sc)).append(
                    ");\r\n");
        }

        // A raw-Bytes B0 is emitted under the same b0 constant; the earlier
        // AdditionalContactlessParameters case excludes this one, so at most one b0 put is
        // generated.
        Object obj = _parameters
                .get("OTA security context (B0)");
        if (obj instanceof Bytes)
        {
            bytes = (Bytes) obj;
            code.append(varName1).append(".put(").append(appITn).append(
                    ".b0, ");
            code.append(bytes.toSourceCode(sc)).append(");\r\n");
        }

        // An empty bytes literal is generated, so B1 is requested in the generated map as well.
        if (_parameters.containsKey("Register with BIP controller (B1)"))
        {
            // create an empty element to indicate that this field should
            // be in the install Parameter
            bytes = new Bytes(0);
            code.append(varName1).append(".put(").append(appITn).append(
                    ".b1, ");
            code.append(bytes.toSourceCode(sc)).append(");\r\n");
        }

        // Tags 82 and 83 map to the tag82 and tag83 constants when their keys exist.
        if (_parameters.containsKey("Cumulative Granted Volatile Memory (82)"))
        {
            bytes = (Bytes) _parameters.get("Cumulative Granted Volatile Memory (82)");
            code.append(varName1).append(".put(").append(appITn).append(
                    ".tag82, ");
            code.append(bytes.toSourceCode(sc)).append(");\r\n");
        }

        if (_parameters.containsKey("Cumulative Granted Non Volatile Memory (83)"))
        {
            bytes = (Bytes) _parameters.get("Cumulative Granted Non Volatile Memory (83)");
            code.append(varName1).append(".put(").append(appITn).append(
                    ".tag83, ");
            code.append(bytes.toSourceCode(sc)).append(");\r\n");
        }

        // install parameters field
        bytes = (Bytes) _parameters
                .get("Install parameters field");
        if (bytes != null)
        {
            code.append(varName1).append(".put(").append(appITn).append(
                    ".installParametersField, ");
            code.append(bytes.toSourceCode(sc)).append(");\r\n");
        }

        // install token
        IGpTokenParameter p = (IGpTokenParameter) _parameters
                .get("Install token");
        // The token is generated under its own variable, named like the others with the task
        // number.
        if (p != null)
        {
            final String tokenParameterName = "tokenParam"
                    + sc.getTaskNumber();
            sc.setVariable(tokenParameterName);
            p.toSourceCode(sc);
            code.append(varName1).append(".put(").append(appITn).append(
                    ".installToken, ");
            code.append(tokenParameterName).append(");\r\n");
        }

        // alias aid
        aid = (Aid) _parameters.get("Alias AIDs");
        // The aid variable now holds the alias AID, and it decides the generated call below.
        if (aid != null)
        {
            code.append(varName1).append(".put(").append(appITn).append(
                    ".appletAliasAid, ");
            code.append(aid.toSourceCode(sc)).append(");\r\n");
        }

        // alias parameters field
        Aid aliasParams = (Aid) _parameters.get("Alias parameters field");
        // Emitted only when present, even though loadXml always stores this value.
        if (aliasParams != null)
        {
            code.append(varName1).append(".put(").append(appITn).append(
                    ".aliasParametersField, ");
            code.append(aliasParams.toSourceCode(sc)).append(");\r\n");
        }

        // this is the call
        code.append(sc.getApplet()).append(
                aid != null ? ".installAliasAID(" : ".install(");
        // The selectable flag is passed as a literal, so the generated code keeps this task's
        // setting.
        code.append(varName1).append(", ").append(
                _makeSelectable ? "true" : "false");
        code.append(");");

        sc.addTaskCode(code.toString());
    }

    @Override
    public String toString(boolean inclResult)
    {
        // With inclResult true the result is always empty; the task keeps no result text.
        if (inclResult)
            return "";

        // Always labelled "Install for Install", even for alias installs. With both AIDs the text
        // reads "Install for Install, Applet class: C; Applet instance: I"; the semicolon appears
        // only when both are present.
        StringBuffer sb = new StringBuffer("Install for Install,");

        Aid appletClassAid = (Aid) _parameters
                .get("Applet Class AID");
        Aid appletInstanceAid = (Aid) _parameters
                .get("Applet Instance AID");

        if (appletClassAid != null)
        {
            sb.append(" Applet class: ").append(appletClassAid.toString());

            if (appletInstanceAid != null)
                sb.append(";");
        }
        if (appletInstanceAid != null)
            sb.append(" Applet instance: ").append(appletInstanceAid.toString());

        return sb.toString();
    }
}
