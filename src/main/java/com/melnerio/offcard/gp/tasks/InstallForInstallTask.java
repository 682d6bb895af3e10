/*
 * Holds one install request for a security domain as a map of named parameters, and runs, stores
 * and reproduces that request. The map is filled either by the checking map constructor or by
 * loadXml from a DOM element, and every other method reads that same map by its string keys.
 * internalExecute passes the map to the selected security domain and then records the new instance
 * in the terminal's card model, with a life cycle state worked out from the privileges and the
 * domain's GP version; a map holding "Alias AIDs" takes a separate alias path instead. saveXml
 * writes the map back in the form loadXml reads, and toSourceCode emits Java statements that
 * rebuild the map and repeat the install call.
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

public class InstallForInstallTask extends Task
{

	/**
	 * Defaults to true, so a task loaded without a Selectable attribute installs a selectable
	 * application; passed as the second argument to install and installAliasAID.
	 */
	private boolean	_makeSelectable	= true;
	/**
	 * Keyed by the literal strings used in the constructor, loadXml, saveXml and toSourceCode; a
	 * key spelled differently in any one of them is silently absent to the others.
	 */
	private Map		_parameters;
	
	/**
	 * All state comes from loadXml, so an element missing a required child fails here with an
	 * XmlLoadException.
	 */
	public InstallForInstallTask(Element element) throws XmlLoadException
	{
		loadXml(element);
	}

	/******************************************************************
	 * Constructor for install(for install) command.
	 * Parameter set:
	 * Package AID: -> Aid
     * Applet Class AID: -> Aid
     * Applet Instance AID: -> Aid
     * Application Privileges: -> GpPrivileges
     * Volatile data space limit (C7): -> Bytes
     * Non volatile data space limit (C8): -> Bytes
     * Application specific install parameter (C9): -> Bytes
     * GSM specific install parameters (CA): -> Bytes or GsmSpecificInstallParameters
     * UICC system specific install parameters (EA): -> Bytes or UiccSystemSpecificInstallParameters
     * ETSI DES DAP Key: -> EtsiDesDapKeySet
     * NFC specific install parameters (FE): -> Bytes or NfcSpecificInstallParameters
     * Contactless Protocol Parameters (A0): -> ContactlessProtocolParameters
     * User Interface Parameters (A1): -> UserInteractionParameters
     * OTA security context (B0) : -> Bytes or AdditionalContactlessParameters
     * Install token: -> IGpTokenParameter
	 * Note: for UICC parameter EA, either provide the ETSI DES DAP key or
	 * a UiccSystemSpecificInstallParameters instance with DAP DES set key.
	 * @param parameters
	 *        The install parameters, keyed by the names above.
	 * @param makeSelectable
	 *        Whether the installed application is made selectable.
	 */
	public InstallForInstallTask(Map parameters, boolean makeSelectable)
	{
		// Check parameter presence and types.
		try
		{
			// Read only so the cast checks its type; the package AID is optional, unlike the three
			// entries checked next.
			Aid packageAid = (Aid) parameters.get("Package AID");
			// The class AID, instance AID and privileges are required because internalExecute,
			// saveXml and getLifeCycleState use them without null checks.
			if ((Aid) parameters.get("Applet Class AID") == null) throw new IllegalArgumentException("Applet class AID not specified");;
			if ((Aid) parameters.get("Applet Instance AID") == null) throw new IllegalArgumentException("Applet instance AID not specified");
			if ((GpPrivileges) parameters.get("Application Privileges") == null) throw new IllegalArgumentException("privileges not specified");
			Bytes volatileDataSpaceLimit = (Bytes) parameters.get("Volatile data space limit (C7)");
			Bytes nonVolatileDataSpaceLimit = (Bytes) parameters.get("Non volatile data space limit (C8)");
			Bytes applicationSpecificInstallParameters = (Bytes) parameters.get("Application specific install parameter (C9)");
			Object gsmSpecificInstallParameters = parameters.get("GSM specific install parameters (CA)");
			// These entries accept either raw Bytes or the structured type; any other type is
			// rejected here, not later when saveXml or toSourceCode would skip it.
			if ((gsmSpecificInstallParameters != null) && !(gsmSpecificInstallParameters instanceof Bytes) && !(gsmSpecificInstallParameters instanceof GsmSpecificInstallParameters))
				throw new IllegalArgumentException("Illegal GSM specific install parameter type");
			Object uiccSystemSpecificInstallParameters = parameters.get("UICC system specific install parameters (EA)");
			if ((uiccSystemSpecificInstallParameters != null) && !(uiccSystemSpecificInstallParameters instanceof Bytes)
					&& !(uiccSystemSpecificInstallParameters instanceof UiccSystemSpecificInstallParameters))
				throw new IllegalArgumentException("Illegal UICC system specific install parameter type");
			Object nfcSpecificInstallParameters = parameters.get("NFC specific install parameters (FE)");
			if ((nfcSpecificInstallParameters != null) && !(nfcSpecificInstallParameters instanceof Bytes) && !(nfcSpecificInstallParameters instanceof NfcSpecificInstallParameters))
				throw new IllegalArgumentException("Illegal NFC specific install parameter type");

			// A wrong type makes this cast throw ClassCastException, which the generic catch below
			// turns into an IllegalArgumentException.
			ContactlessProtocolParameters contactlessParams = (ContactlessProtocolParameters) parameters.get("Contactless Protocol Parameters (A0)");
			UserInteractionParameters userInteractionParams = (UserInteractionParameters) parameters.get("User Interface Parameters (A1)");

			Object otaSecurityContext = parameters.get("OTA security context (B0)");
			if ((otaSecurityContext != null) && !(otaSecurityContext instanceof Bytes) && !(otaSecurityContext instanceof AdditionalContactlessParameters))
				throw new IllegalArgumentException("Illegal B0 parameter");

			// Like the token below, read only for the type check of the cast; the value stays in
			// the map untouched.
			Bytes copyOfInstallParamField = (Bytes) parameters.get("Install parameters field");

			IGpTokenParameter installToken = (IGpTokenParameter) parameters.get("Install token");

		}
		catch (IllegalArgumentException ex)
		{
			// Rethrown as is so the specific "not specified" messages reach the caller instead of
			// being wrapped as "illegal parameter".
			throw ex;
		}
		catch (Exception ex)
		{
			// Wraps cast failures and any other runtime error, keeping the cause, so callers see
			// one exception type for every bad map.
			throw new IllegalArgumentException("illegal parameter", ex);
		}
		// The caller's map is kept by reference, not copied, so later changes to it by the caller
		// change what this task installs, saves and generates.
		_parameters = parameters;
		_makeSelectable = makeSelectable;
	}

	/*************************************************
	 * @param selectable
	 *        If the status in the caller is expected to
	 *        be selectable.
	 * @param privileges
	 *        The privileges of the installed application.
	 * @param version
	 *        The GP version of the security domain.
	 * @return
	 *         The life cycle state to be applied to
	 *         the component.
	 */
	private IGpLifeCycleState getLifeCycleState(final boolean selectable, final GpPrivileges privileges, final GpVersion version)
	{
		boolean gp2_01;
		if (version != null)
		{
			// The version properties decide the state family; a missing "Lcs.Version" falls back
			// to 2010100, which is not below 2010000, so the AppletGp211/SecurityDomainGp211
			// states apply, while for example a value of 2000100 selects AppletGp201.
			gp2_01 = (version.getProperties().getIntProperty("Lcs.Version", 2010100) < 2010000);
		}
		else
		{
			// With no version known, the AppletGp211/SecurityDomainGp211 branch is taken, so
			// privileges must then be non-null.
			gp2_01 = false;
		}
		if (gp2_01)
		{
			// This family has no separate security domain states, so the privileges are not
			// consulted here.
			return (selectable) ? GpLifeCycleState.AppletGp201.Selectable : GpLifeCycleState.AppletGp201.Installed;
		}
		else
		{
			if (selectable)
			{
				// A security domain privilege picks the SecurityDomainGp211 states; every other
				// application gets the AppletGp211 states.
				return (privileges.isSecurityDomain()) ? GpLifeCycleState.SecurityDomainGp211.Selectable : GpLifeCycleState.AppletGp211.Selectable;
			}
			else
			{
				return (privileges.isSecurityDomain()) ? GpLifeCycleState.SecurityDomainGp211.Installed : GpLifeCycleState.AppletGp211.Installed;
			}
		}
	}

	/**
	 * Picks the terminal's card model list that the updated component goes into, from the same
	 * security domain test used for the life cycle state.
	 */
	private ICardComponent.IStatusSubset getSubset(final GpPrivileges privileges)
	{
		return (privileges.isSecurityDomain()) ? ICardComponent.Subset.SecurityDomains : ICardComponent.Subset.Applets;
	}

	public boolean getMakeSelectable()
	{
		return _makeSelectable;
	}

	public Map getParameters()
	{
		return _parameters;
	}

	@Override
	protected void internalExecute(final ITaskEngine terminal, final GpChannelState channelState) throws TerminalException
	{
		// Both branches act on whichever security domain the engine has selected at the time the
		// task runs.
		final IGpSecurityDomain securityDomain = terminal.getSelectedSecurityDomain();

		// Only a map given to the map constructor can hold "Alias AIDs"; loadXml never puts that
		// key, so loaded tasks always take this branch.
		if (!_parameters.containsKey("Alias AIDs")) // Regular install command; alias AIDs are handled below.
		{
			// Runs first, so if the card command throws a TerminalException no name is registered
			// and the card model is left unchanged.
			securityDomain.install(_parameters, _makeSelectable);

			final Aid packageAid = (Aid) _parameters.get("Package AID");
			final Aid appletAid = (Aid) _parameters.get("Applet Class AID");
			final Aid instanceAid = (Aid) _parameters.get("Applet Instance AID");
			// Copies the name of the class AID onto the new instance AID before the card model is
			// updated.
			registerAidName(appletAid, instanceAid);
			final GpPrivileges privileges = (GpPrivileges) _parameters.get("Application Privileges");
			// The same GP version is read twice: once to choose the life cycle state and once to
			// store in the properties.
			final ICardComponentProperties compProps = new CardComponentProperties(instanceAid, getLifeCycleState(_makeSelectable, privileges, securityDomain.getGpVersion()),
					privileges, null, securityDomain.getGpVersion());
			compProps.setPackageAid(packageAid);
			// The component goes into the security domain or applet list depending on the
			// privileges, matching the state chosen above.
			terminal.updateCardApplet(compProps, getSubset(privileges));
		}
		else
		{
			final Aid appletAid = (Aid) _parameters.get("Applet Class AID");
			final Aid aliasAid = (Aid) _parameters.get("Alias AIDs");

			// The alias name comes from the class AID text with its first "Applet" replaced by
			// "Alias"; text without "Applet" is used unchanged.
			String aliasAppletName = replaceString(appletAid.toString(), "Applet", "Alias");
			final GpPrivileges privileges = (GpPrivileges) _parameters.get("Application Privileges");

			// register alias applet name
			AidNameRegistry.getInstance().registerAliasAid(aliasAid.toBytes(), aliasAppletName);

			// execute install alias
			securityDomain.installAliasAID(_parameters, _makeSelectable);

			// Only the alias AID is recorded, with no life cycle state, privileges or package AID;
			// privileges are used just to choose the list.
			terminal.updateCardApplet(new CardComponentProperties(aliasAid), getSubset(privileges));
		}
	}

	/**
	 * Replaces only the first match; for example, "MyAppletX" with "Applet" to "Alias" gives
	 * "MyAliasX", and a source without the match comes back unchanged.
	 */
	private String replaceString(String source, String from, String to)
	{
		final int index = source.indexOf(from);
		if (index < 0) return source;
		StringBuffer sb = new StringBuffer();
		sb.append(source.substring(0, index));
		sb.append(to);
		sb.append(source.substring(index + from.length()));
		return sb.toString();
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException
	{
		// Each optional element adds its key only when present, so absent parameters remain
		// missing from the map instead of being mapped to null.
		try
		{
			_name = element.getAttribute(Xml.NameAttributeName);

			Map params = new HashMap();
			Element packageAidElement = Util.Dom.getElementByTagNameNs(element, Xml.PackageAidElementName);
			if (packageAidElement != null) params.put("Package AID", new Aid(packageAidElement));
			// These three use the asserted lookup, while the other children are optional and
			// guarded by null checks.
			params.put("Applet Class AID", new Aid(Util.Dom.getElementByTagNameNsAsserted(element, Xml.AppletClassAidElementName)));
			params.put("Applet Instance AID", new Aid(Util.Dom.getElementByTagNameNsAsserted(element, Xml.AppletInstanceAidElementName)));
			params.put("Application Privileges", new GpPrivileges(Util.Dom.getElementByTagNameNsAsserted(element, GpPrivileges.Xml.ElementName.getLocalName())));

			Element tempElement = Util.Dom.getElementByTagNameNs(element, Xml.TransientSpaceElementName);
			if (tempElement != null) params.put("Volatile data space limit (C7)", new Bytes(tempElement));

			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.NonVolatileSpaceElementName);
			if (tempElement != null) params.put("Non volatile data space limit (C8)", new Bytes(tempElement));

			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.InstallParameterElementName);
			if (tempElement != null) params.put("Application specific install parameter (C9)", new Bytes(tempElement));

			// GSM specific install parameters.
			tempElement = Util.Dom.getElementByTagNameNs(element, GsmSpecificInstallParameters.Xml.ElementName.getLocalName());
			// The structured GSM element takes precedence; the raw GsmSpecificParameters bytes are
			// read only when it is missing, so the raw copy that saveXml also writes is ignored on
			// reload.
			if (tempElement != null) params.put("GSM specific install parameters (CA)", new GsmSpecificInstallParameters(tempElement));
			else
			{
				tempElement = Util.Dom.getElementByTagNameNs(element, Xml.GsmSpecificParametersElementName);
				if (tempElement != null) params.put("GSM specific install parameters (CA)", new Bytes(tempElement));
			}

			// Contactless protocol parameters.
			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.ContactlessProtocolParametersElementName);
			// A0 and A1 are stored as raw bytes in XML and rebuilt into their structured types
			// here; saveXml writes them back through toBytes.
			if (tempElement != null) params.put("Contactless Protocol Parameters (A0)", new ContactlessProtocolParameters(new Bytes(tempElement)));

			// User interface parameters.
			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.UserInteractionParametersElementName);
			if (tempElement != null) params.put("User Interface Parameters (A1)", new UserInteractionParameters(new Bytes(tempElement)));

			// Additional contactless parameters.
			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.AdditionalContactlessParametersElementName);
			// Under the same key as the raw OtaSecurityContext read further down, which replaces
			// this value when both elements are present.
			if (tempElement != null) params.put("OTA security context (B0)", new AdditionalContactlessParameters(new Bytes(tempElement)));

			// Uicc specific install parameters.
			tempElement = Util.Dom.getElementByTagNameNs(element, UiccSystemSpecificInstallParameters.Xml.ElementName.getLocalName());
			if (tempElement != null)
			{
				UiccSystemSpecificInstallParameters params2 = new UiccSystemSpecificInstallParameters(tempElement);
				params.put("UICC system specific install parameters (EA)", params2);
				// The DAP key set is also kept under its own key, because saveXml writes it back
				// into the structured parameters before saving them.
				params.put("ETSI DES DAP Key", params2.getToolkitParametersDapKeySet());
			}
			else
			{
				tempElement = Util.Dom.getElementByTagNameNs(element, Xml.UiccSystemSpecificParametersElementName);
				// The raw UICC bytes are a fallback read only when the structured element is
				// missing, matching the GSM handling above.
				if (tempElement != null) params.put("UICC system specific install parameters (EA)", new Bytes(tempElement));
			}

			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.ProprietaryInformationElementName);
			// Always read as raw Bytes, whatever type was saved, because saveXml writes this entry
			// only in byte form.
			if (tempElement != null) params.put("NFC specific install parameters (FE)", new Bytes(tempElement));

			// OTA security context
			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.OtaSecurityContextElementName);
			// The raw OTA context wins over an AdditionalContactlessParameters value put under the
			// same key above.
			if (tempElement != null) params.put("OTA security context (B0)", new Bytes(tempElement));

			// Register with BIP controller
			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.RegisterWithBipControllerElementName);
			// Only the element's presence matters; its content is ignored and an empty Bytes is
			// stored as a flag.
			if (tempElement != null) params.put("Register with BIP controller (B1)", new Bytes(0));

			// Cumulative Granted Volatile Memory (82)
			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.CumulativeGrantedVolatileMemoryElementName);
			if (tempElement != null) params.put("Cumulative Granted Volatile Memory (82)", new Bytes(tempElement));

			// Cumulative Granted Non Volatile Memory (83)
			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.CumulativeGrantedNonVolatileMemoryElementName);
			if (tempElement != null) params.put("Cumulative Granted Non Volatile Memory (83)", new Bytes(tempElement));

			// Install parameters field
			tempElement = Util.Dom.getElementByTagNameNs(element, Xml.InstallParametersFieldElementName);
			if (tempElement != null) params.put("Install parameters field", new Bytes(tempElement));

			// Install token.
			tempElement = Util.Dom.getElementByTagNameNs(element, GpToken.Xml.ElementName.getLocalName());
			// The three token forms are tried in this order, and the first one found is the only
			// one stored.
			if (tempElement != null) params.put("Install token", new GpToken(tempElement));
			else
			{
				tempElement = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
				if (tempElement != null) params.put("Install token", new GpDelegatedManagementKeySet(tempElement));
				else
				{
					tempElement = Util.Dom.getElementByTagNameNs(element, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
					if (tempElement != null)
						params.put("Install token", new GpDelegatedManagementDesKeySet(tempElement));
				}
			}

			// Selectable.
			_makeSelectable = Util.Dom.getAttributeValue(element, Xml.SelectableAttributeName, "true").equalsIgnoreCase("true");

			// Support for GP2_2P1AmdC Amd C contactless Protocol Parameters with
			// BER coded field length.
			String gp22AmendmentCPropertySet = "Gp22AmendmentCProperties";
			// The BER length flag can be set by any of three attributes checked below; none of
			// them ever stores false, so when none applies the key is simply absent.
			String propertySet = Util.Dom.getAttributeValue(element, "PropertySet", null);
			if ((propertySet != null) && (propertySet.equals(gp22AmendmentCPropertySet)))
			{
				params.put("BER Length Codec", new Boolean(true));
			} 
			
			// BER coded field length is also used when the GP version is 2.2.
			String gpVersionElement = "GpVersion";
			String gpVersion = Util.Dom.getAttributeValue(element, gpVersionElement, null);
			// Set when the GpVersion attribute matches the text of GpVersion.V22; any other
			// version leaves the flag as the earlier checks left it.
			if ((gpVersion != null) && (gpVersion.equals(GpVersion.V22.toString())))
			{
				params.put("BER Length Codec", new Boolean(true));
			} 
			
			String berLengthCodecAttrValue = "BerLengthCodec";
			// The attribute saveXml writes; because saveXml writes only this one, a PropertySet or
			// GpVersion trigger comes back as BerLengthCodec="true" after a save and reload.
			String value = Util.Dom.getAttributeValue(element, berLengthCodecAttrValue, "false");
			if (value.equalsIgnoreCase("true"))
			{
				params.put("BER Length Codec", new Boolean(true));
			}

			// Assigned only after every element parsed, so a failed load leaves the previous map
			// in place.
			_parameters = params;
		}
		catch (XmlLoadException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			// Wraps parse failures from the DOM helpers and value constructors with this task as
			// context; XmlLoadException is rethrown above unchanged.
			throw new XmlLoadException(this, ex);
		}
	}

	/**
	 * Gives the instance AID the registry name of its class AID, so both show under the same name;
	 * nothing happens when the two AIDs are equal or the class has an empty name.
	 */
	protected void registerAidName(final Aid appletType, final Aid applet)
	{
		try
		{
			if (!appletType.equals(applet))
			{
				final String appletAlias = AidNameRegistry.getInstance().getName(appletType);
				if (appletAlias.length() > 0) AidNameRegistry.getInstance().register(applet, appletAlias);
			}
		}
		catch (final Exception ex)
		{
		}
	}

	@Override
	public Element saveXml(Element parent, String namespace, String prefix, String tagName) throws XmlSaveException
	{
		try
		{
			Element element = Util.Dom.createElementNs(parent, namespace, prefix, tagName, Xml.ElementName);
			if (_name.length() > 0) element.setAttribute(Xml.NameAttributeName, _name);
			// Always written, so a reload sees the explicit value and never relies on the "true"
			// default.
			element.setAttribute(Xml.SelectableAttributeName, (_makeSelectable) ? "true" : "false");
			// Only the presence of the entry is checked, not the Boolean's value, matching
			// loadXml, which never stores false.
			if ((Boolean) _parameters.get("BER Length Codec") != null) element.setAttribute(Xml.BerLengthCodecAttributeName, "true");

			Aid aid = (Aid) _parameters.get("Package AID");
			if (aid != null)
			{
				new Bytes(aid).saveXml(element, namespace, prefix, Xml.PackageAidElementName);
			}
			// Written as raw Bytes under fixed element names, which loadXml reads back through the
			// Aid constructors.
			new Bytes((Aid) _parameters.get("Applet Class AID")).saveXml(element, namespace, prefix, Xml.AppletClassAidElementName);
			new Bytes((Aid) _parameters.get("Applet Instance AID")).saveXml(element, namespace, prefix, Xml.AppletInstanceAidElementName);

			GpPrivileges privileges = (GpPrivileges) _parameters.get("Application Privileges");
			privileges.saveXml(element, namespace, prefix, null);

			Bytes temp = (Bytes) _parameters.get("Volatile data space limit (C7)");
			if (temp != null) temp.saveXml(element, namespace, prefix, Xml.TransientSpaceElementName);

			temp = (Bytes) _parameters.get("Non volatile data space limit (C8)");
			if (temp != null) temp.saveXml(element, namespace, prefix, Xml.NonVolatileSpaceElementName);

			temp = (Bytes) _parameters.get("Application specific install parameter (C9)");
			if (temp != null) temp.saveXml(element, namespace, prefix, Xml.InstallParameterElementName);

			Object obj = _parameters.get("GSM specific install parameters (CA)");
			if (obj instanceof GsmSpecificInstallParameters)
			{
				GsmSpecificInstallParameters params = (GsmSpecificInstallParameters) obj;
				params.saveXml(element, namespace, prefix, null);
				// The structured form and its byte encoding are both written; loadXml prefers the
				// structured element, so the raw copy is only read when the structured one cannot
				// be found.
				params.toBytes().saveXml(element, namespace, prefix, Xml.GsmSpecificParametersElementName);
			}
			else if (obj instanceof Bytes)
			{
				((Bytes) obj).saveXml(element, namespace, prefix, Xml.GsmSpecificParametersElementName);
			}

			obj = _parameters.get("UICC system specific install parameters (EA)");
			if (obj instanceof UiccSystemSpecificInstallParameters)
			{
				UiccSystemSpecificInstallParameters params = (UiccSystemSpecificInstallParameters) obj;
				EtsiDesDapKeySet dapKey = (EtsiDesDapKeySet) _parameters.get("ETSI DES DAP Key");
				// Copies the separately stored DAP key into the structured object before saving,
				// so the saved UICC element carries the key the map currently holds; this changes
				// the stored object itself.
				if (dapKey != null) params.setToolkitParametersDapKeySet(dapKey);
				params.saveXml(element, namespace, prefix, null);
				params.toBytes().saveXml(element, namespace, prefix, Xml.UiccSystemSpecificParametersElementName);
			}
			else if (obj instanceof Bytes)
			{
				((Bytes) obj).saveXml(element, namespace, prefix, Xml.UiccSystemSpecificParametersElementName);
			}

			obj = _parameters.get("Contactless Protocol Parameters (A0)");
			if (obj != null)
			{
				((ContactlessProtocolParameters) obj).toBytes().saveXml(element, namespace, prefix, Xml.ContactlessProtocolParametersElementName);
			}

			obj = _parameters.get("User Interface Parameters (A1)");
			if (obj != null)
			{
				((UserInteractionParameters) obj).toBytes().saveXml(element, namespace, prefix, Xml.UserInteractionParametersElementName);
			}

			obj = _parameters.get("OTA security context (B0)");
			// B0 is saved under one of two element names by type: AdditionalContactlessParameters
			// here, raw Bytes as OtaSecurityContext below, each of which loadXml maps back to the
			// same key.
			if (obj instanceof AdditionalContactlessParameters)
			{
				((AdditionalContactlessParameters) obj).toBytes().saveXml(element, namespace, prefix, Xml.AdditionalContactlessParametersElementName);
			}

			// Whatever type is stored is saved as raw bytes, so after a reload this entry is
			// always Bytes.
			IBytesSerializable data = (IBytesSerializable) _parameters.get("NFC specific install parameters (FE)");
			if (data != null)
			{
				new Bytes(data.toBytes()).saveXml(element, namespace, prefix, Xml.ProprietaryInformationElementName);
			}

			Object otaSecurityContext = _parameters.get("OTA security context (B0)");
			if ((otaSecurityContext != null) && (otaSecurityContext instanceof Bytes))
			{
				temp = (Bytes) _parameters.get("OTA security context (B0)");
				if (temp != null) temp.saveXml(element, namespace, prefix, Xml.OtaSecurityContextElementName);
			}

			// A presence flag, so an empty element is written whatever value the map holds.
			if (_parameters.containsKey("Register with BIP controller (B1)"))
			{
				Bytes registerWithBipController = new Bytes(0);
				registerWithBipController.saveXml(element, namespace, prefix, Xml.RegisterWithBipControllerElementName);
			}

			if (_parameters.containsKey("Cumulative Granted Volatile Memory (82)"))
			{
				Bytes cumulativeGrantedVolatileMemory = (Bytes) _parameters.get("Cumulative Granted Volatile Memory (82)");
				cumulativeGrantedVolatileMemory.saveXml(element, namespace, prefix, Xml.CumulativeGrantedVolatileMemoryElementName);
			}

			if (_parameters.containsKey("Cumulative Granted Non Volatile Memory (83)"))
			{
				Bytes cumulativeGrantedNonVolatileMemory = (Bytes) _parameters.get("Cumulative Granted Non Volatile Memory (83)");
				cumulativeGrantedNonVolatileMemory.saveXml(element, namespace, prefix, Xml.CumulativeGrantedNonVolatileMemoryElementName);
			}

			Object installParametersObj = _parameters.get("Install parameters field");
			if (installParametersObj != null)
			{
				Bytes copyOfInstallParamField = (Bytes) installParametersObj;
				Bytes installParametersField = new Bytes(copyOfInstallParamField);
				installParametersField.saveXml(element, namespace, prefix, Xml.InstallParametersFieldElementName);
			}

			// The token writes its own element, whose name picks the token type when loadXml reads
			// it back.
			IGpTokenParameter installToken = (IGpTokenParameter) _parameters.get("Install token");
			if (installToken != null)
			{
				installToken.saveXml(element, namespace, prefix, null);
			}

			// The element is appended only after all its children were built.
			parent.appendChild(element);
			return element;
		}
		catch (XmlSaveException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new XmlSaveException(this, e);
		}
	}

	@Override
	public void toSourceCode(ITaskCodeGenerationContext codeGenerationContext)
	{
		// Generates nothing when the context reports that the security domain state does not fit
		// this task.
		if (!codeGenerationContext.checkState(ICardComponent.Type.SecurityDomain, this)) return;

		// The returned names are what the generated code must use for these types, so they are
		// taken from addImport instead of written literally.
		final String mapName = codeGenerationContext.addImport(Map.class);
		final String hashMapName = codeGenerationContext.addImport(HashMap.class);
		final String installParametersName = codeGenerationContext.addImport(IAppletInstallParameters.class);
		// The task number keeps variables distinct when several tasks share one generated method;
		// for task 3 this gives "parameters3", "privileges3" and so on.
		final String parametersVar = "parameters" + codeGenerationContext.getTaskNumber();
		StringBuffer sb = new StringBuffer();
		// Generated lines end with CRLF; every later put refers to this variable.
		sb.append(mapName).append(" ").append(parametersVar).append(" = new ").append(hashMapName).append("();\r\n");
		Aid aid = (Aid) _parameters.get("Package AID");
		if (aid != null)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".packageAid, ");
			sb.append(aid.toSourceCode(codeGenerationContext)).append(");\r\n");
		}
		aid = (Aid) _parameters.get("Applet Class AID");
		if (aid != null)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".appletClassAid, ");
			sb.append(aid.toSourceCode(codeGenerationContext)).append(");\r\n");
		}
		aid = (Aid) _parameters.get("Applet Instance AID");
		if (aid != null)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".appletInstanceAid, ");
			sb.append(aid.toSourceCode(codeGenerationContext)).append(");\r\n");
		}
		GpPrivileges privileges = (GpPrivileges) _parameters.get("Application Privileges");
		if (privileges != null)
		{
			final String privilegesVar = "privileges" + codeGenerationContext.getTaskNumber();
			// setVariable must come before the object's own toSourceCode so that the code it emits
			// uses this name, which the put below then refers to.
			codeGenerationContext.setVariable(privilegesVar);
			privileges.toSourceCode(codeGenerationContext);
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".applicationPrivileges, ");
			sb.append(privilegesVar).append(");\r\n");
		}
		Bytes data = (Bytes) _parameters.get("Volatile data space limit (C7)");
		if (data != null)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".c7, ");
			sb.append(data.toSourceCode(codeGenerationContext)).append(");\r\n");
		}
		data = (Bytes) _parameters.get("Non volatile data space limit (C8)");
		if (data != null)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".c8, ");
			sb.append(data.toSourceCode(codeGenerationContext)).append(");\r\n");
		}
		data = (Bytes) _parameters.get("Application specific install parameter (C9)");
		if (data != null)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".c9, ");
			sb.append(data.toSourceCode(codeGenerationContext)).append(");\r\n");
		}
		Object obj = _parameters.get("GSM specific install parameters (CA)");
		if (obj instanceof GsmSpecificInstallParameters)
		{
			GsmSpecificInstallParameters param = (GsmSpecificInstallParameters) obj;
			final String gsmVar = "gsmSpecificParam" + codeGenerationContext.getTaskNumber();
			codeGenerationContext.setVariable(gsmVar);
			param.toSourceCode(codeGenerationContext);
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".ca, ");
			sb.append(gsmVar).append(");\r\n");
		}
		else if (obj instanceof Bytes)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".ca, ");
			sb.append(((Bytes) obj).toSourceCode(codeGenerationContext)).append(");\r\n");
		}

		obj = _parameters.get("Contactless Protocol Parameters (A0)");
		if (obj != null)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".a0, ");
			// A0 and A1 are emitted as byte literals, not as their structured types.
			sb.append(((ContactlessProtocolParameters) obj).toBytes().toSourceCode(codeGenerationContext)).append(");\r\n");
		}

		obj = _parameters.get("User Interface Parameters (A1)");
		if (obj != null)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".a1, ");
			sb.append(((UserInteractionParameters) obj).toBytes().toSourceCode(codeGenerationContext)).append(");\r\n");
		}

		obj = _parameters.get("OTA security context (B0)");
		// B0 is emitted in one of two places depending on type, both under the b0 key; the Bytes
		// case follows further down.
		if (obj instanceof AdditionalContactlessParameters)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".b0, ");
			sb.append(((AdditionalContactlessParameters) obj).toBytes().toSourceCode(codeGenerationContext)).append(");\r\n");
		}

		obj = _parameters.get("UICC system specific install parameters (EA)");
		if (obj instanceof UiccSystemSpecificInstallParameters)
		{
			// Unlike GSM's raw-bytes case, the structured UICC parameters get their own generated
			// variable, built through the same setVariable handshake as the privileges.
			UiccSystemSpecificInstallParameters param = (UiccSystemSpecificInstallParameters) obj;
			final String uiccVar = "uiccSystemSpecificParam" + codeGenerationContext.getTaskNumber();
			codeGenerationContext.setVariable(uiccVar);
			param.toSourceCode(codeGenerationContext);
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".ea, ");
			sb.append(uiccVar).append(");\r\n");
		}
		else if (obj instanceof Bytes)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".ea, ");
			sb.append(((Bytes) obj).toSourceCode(codeGenerationContext)).append(");\r\n");
		}

		IBytesSerializable data2 = (IBytesSerializable) _parameters.get("NFC specific install parameters (FE)");
		if (data2 != null)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".fe, ");
			sb.append(data2.toBytes().toSourceCode(codeGenerationContext)).append(");\r\n");
		}

		Object otaSecurityContext = _parameters.get("OTA security context (B0)");
		if ((otaSecurityContext != null) && (otaSecurityContext instanceof Bytes))
		{
			data = (Bytes) otaSecurityContext;
			if (data != null)
			{
				sb.append(parametersVar).append(".put(").append(installParametersName).append(".b0, ");
				sb.append(data.toSourceCode(codeGenerationContext)).append(");\r\n");
			}
		}

		if (_parameters.containsKey("Register with BIP controller (B1)"))
		{
			// The flag's stored value is ignored; an empty Bytes literal is always generated, as
			// in saveXml.
			Bytes registerWithBipController = new Bytes(0);
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".b1, ");
			sb.append(registerWithBipController.toSourceCode(codeGenerationContext)).append(");\r\n");
		}

		if (_parameters.containsKey("Cumulative Granted Volatile Memory (82)"))
		{
			Bytes tag82 = (Bytes) _parameters.get("Cumulative Granted Volatile Memory (82)");
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".tag82, ");
			sb.append(tag82.toSourceCode(codeGenerationContext)).append(");\r\n");
		}

		if (_parameters.containsKey("Cumulative Granted Non Volatile Memory (83)"))
		{
			Bytes tag83 = (Bytes) _parameters.get("Cumulative Granted Non Volatile Memory (83)");
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".tag83, ");
			sb.append(tag83.toSourceCode(codeGenerationContext)).append(");\r\n");
		}

		Bytes installParameterData = (Bytes) _parameters.get("Install parameters field");
		if (installParameterData != null)
		{
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".installParametersField, ");
			sb.append(installParameterData.toSourceCode(codeGenerationContext)).append(");\r\n");
		}

		IGpTokenParameter installToken = (IGpTokenParameter) _parameters.get("Install token");
		if (installToken != null)
		{
			final String tokenVar = "tokenParam" + codeGenerationContext.getTaskNumber();
			// Each token type generates its own construction code into the named variable before
			// the put refers to it.
			codeGenerationContext.setVariable(tokenVar);
			installToken.toSourceCode(codeGenerationContext);
			sb.append(parametersVar).append(".put(").append(installParametersName).append(".installToken, ");
			sb.append(tokenVar).append(");\r\n");
		}

		// The final statement repeats the install with the selectable flag as a literal; it is
		// always install, never the alias form.
		sb.append(codeGenerationContext.getApplet()).append(".install(").append(parametersVar).append(", ").append((_makeSelectable) ? "true" : "false").append(");");
		codeGenerationContext.addTaskCode(sb.toString());
	}

	@Override
	public String toString(boolean inclResult)
	{
		// With inclResult set the text is empty, as this task has no result text to show.
		if (inclResult) { return ""; }

		StringBuffer sb = new StringBuffer("Install for Install,");
		final Aid appletAid = (Aid) _parameters.get("Applet Class AID");
		final Aid instanceAid = (Aid) _parameters.get("Applet Instance AID");
		if (appletAid != null)
		{
			sb.append(" Applet class: ").append(appletAid.toString());
			if (instanceAid != null)
			{
				// The separator goes in only when both AIDs are present, giving for example
				// "Install for Install, Applet class: A; Applet instance: B".
				sb.append(";");
			}
		}
		if (instanceAid != null)
		{
			sb.append(" Applet instance: ").append(instanceAid.toString());
		}
		return sb.toString();
	}

	/**
	 * Shared by loadXml and saveXml; renaming any of these breaks the reading of files saved under
	 * the earlier name.
	 */
	public static interface Xml
	{
		static final XmlElementName	ElementName							= new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "InstallForInstallTask");
		static final String			NameAttributeName					= "Name";
		static final String			SelectableAttributeName				= "Selectable";
		static final String			BerLengthCodecAttributeName			= "BerLengthCodec";
		static final String			AppletClassAidElementName			= "AppletClassAid";
		static final String			AppletInstanceAidElementName		= "AppletInstanceAid";
		static final String			PackageAidElementName				= "PackageAid";
		static final String			InstallParameterElementName			= "InstallParameter";
		static final String			TransientSpaceElementName			= "TransientSpace";
		static final String			NonVolatileSpaceElementName			= "NonVolatileSpace";
		static final String			GsmSpecificParametersElementName	= "GsmSpecificParameters";
		static final String			ContactlessProtocolParametersElementName				= "ContactlessProtocolParameters";
		static final String			UserInteractionParametersElementName				= "UserInteractionParameters";
		static final String			AdditionalContactlessParametersElementName				= "AdditionalContactlessParameters";
		static final String			CumulativeGrantedVolatileMemoryElementName				= "CumulativeGrantedVolatileMemory";
		static final String			CumulativeGrantedNonVolatileMemoryElementName				= "CumulativeGrantedNonVolatileMemory";
		static final String			UiccSystemSpecificParametersElementName				= "UiccSystemSpecificParameters";
		static final String			ProprietaryInformationElementName				= "ProprietaryInformation";
		static final String			OtaSecurityContextElementName = "OtaSecurityContext";
		static final String			RegisterWithBipControllerElementName = "RegisterWithBipController";
		static final String			InstallParametersFieldElementName = "InstallParametersField";
	}

}
