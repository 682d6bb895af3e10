/*
 * Describes a task that updates the registry of the Security Domain selected in the task engine,
 * using a map of optional parameters under fixed string keys. These are a registry update
 * parameters field (Bytes), a registry update token (IGpTokenParameter) and contactless protocol
 * parameters. The same map is passed to updateRegistry on execution, written as optional child
 * elements by saveXml and rebuilt by loadXml. It is also turned into generated code that fills an
 * equivalent map keyed by IRegistryUpdateParameters constants, and each path skips a key that is
 * absent.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.ContactlessProtocolParameters;
import com.melnerio.offcard.gp.util.IRegistryUpdateParameters;
import com.melnerio.offcard.terminal.TerminalException;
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
 * 
 * Update registry task for Security Domain
 *
 */
public class UpdateRegistryOpenTask extends Task {
	
	// *****************************************************************************
	// Interfaces
	// *****************************************************************************
	
	public interface Xml {
		
		/**
		 * &lt;xsd:element name="UpdateRegistryOpenTask">
		 */
		public static final XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "UpdateRegistryOpenTask");
		
		/**
		 * &lt;xsd:attribute name="Name"/>
		 */
		public static final String NameAttributeName = "Name";
		
		/**
		 * &lt;xsd:element name="ContactlessProtocolParameters"/>
		 */
		public static final String ContactlessProtocolParametersElementName = "ContactlessProtocolParameters";

		/**
		 * &lt;xsd:element name="RegistryUpdateParametersField"/>
		 */
		public static final String RegistryUpdateParametersFieldElementName = "RegistryUpdateParametersField";
	}
	
	
	// *****************************************************************************
	// Fields
	// *****************************************************************************
	
	/**
	 * Map of registry update parameters
	 */
	private Map _parameters;	// Map<String, Object>

	
	// *****************************************************************************
	// Constructors
	// *****************************************************************************
	
	/**
	 * Serialization constructor
	 * 
	 * @param xml
	 * @throws XmlLoadException
	 */
	public UpdateRegistryOpenTask(Element xml) throws XmlLoadException {
		// The parameter map is built from scratch by loadXml.
		this.loadXml(xml);
	}

	/**
	 * Constructor
	 * 
	 * @param parameters
	 */
	public UpdateRegistryOpenTask(Map parameters) {
		// The casts act as a type check: a value of the wrong type throws ClassCastException and a
		// null map throws NullPointerException, both rethrown as IllegalArgumentException. Absent
		// keys yield null and pass.
		try {
			// Check parameter; all parameters are optional!
			Bytes regUpdateParamsField = (Bytes) parameters.get("Registry update parameters field");
			IGpTokenParameter regUpdateToken = (IGpTokenParameter) parameters.get("Registry update token");
			ContactlessProtocolParameters contactlessProtParams = (ContactlessProtocolParameters) parameters.get("Contactless Protocol Parameters (A0)");

		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("illegal parameter", e);
		}
		
		// The caller's map is kept by reference, and getParameters returns that same map.
		_parameters = parameters;
	}

	
	// *****************************************************************************
	// Methods
	// *****************************************************************************
	
	/**
	 * Get parameters for the registry update.
	 * 
	 * @return Map where the type of the keys is<p>
	 * <ul>
	 *   <li>"Registry update parameters field" -&gt; Bytes
	 *   <li>"Registry update token" -&gt; IGpTokenParameter
	 *   <li>"Contactless Protocol Parameters (A0)" -&gt; ContactlessProtocolParameters
	 * </ul>
	 */
	public Map getParameters() {
		return _parameters;
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(com.melnerio.offcard.gp.tasks.ITaskEngine, com.melnerio.offcard.gp.card.securechannel.GpChannelState)
	 */
	@Override
	protected void internalExecute(ITaskEngine executor, GpChannelState channelState) throws TerminalException {

		// The map is passed unchanged to the Security Domain the executor has selected.
		executor.getSelectedSecurityDomain().updateRegistry(_parameters);
	}

	/*
	 * @see com.melnerio.offcard.util.ISerializableXml#loadXml(org.w3c.dom.Element)
	 */
	@Override
	public void loadXml(Element xml) throws XmlLoadException {
		try {
			_name = xml.getAttribute(Xml.NameAttributeName);
			
			// Each entry is added only if its element is found, so an element without these
			// children gives an empty map.
			Map params = new HashMap();
			
			// Contactless protocol parameters
			Element xmlContactlessProtParams = Util.Dom.getElementByTagNameNs(xml, Xml.ContactlessProtocolParametersElementName);
			if (xmlContactlessProtParams != null) {
				params.put("Contactless Protocol Parameters (A0)", new ContactlessProtocolParameters(new Bytes(xmlContactlessProtParams)));
			}
			
			// Registry update parameters field
			Element xmlRegUpdateParamsField = Util.Dom.getElementByTagNameNs(xml, Xml.RegistryUpdateParametersFieldElementName);
			if (xmlRegUpdateParamsField != null) {
				params.put("Registry update parameters field", new Bytes(xmlRegUpdateParamsField));
			}
			
			// Registry update token
			Element xmlToken = Util.Dom.getElementByTagNameNs(xml, GpToken.Xml.ElementName.getLocalName());
			// Only one token is kept. A GpToken element wins, otherwise a delegated management key
			// set, otherwise a delegated management DES key set, each stored under the same key;
			// if none is found the key stays absent.
			if (xmlToken != null) {
				params.put("Registry update token", new GpToken(xmlToken));
			} else {
				
				// Check next token.
				Element xmlDelegatedManagementKeySet = Util.Dom.getElementByTagNameNs(xml, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
				if (xmlDelegatedManagementKeySet != null) {
					params.put("Registry update token", new GpDelegatedManagementKeySet(xmlDelegatedManagementKeySet));
				} else {
					
					// Check delegated management DES key set.
					Element xmlDelegatedManagementDesKeySet = Util.Dom.getElementByTagNameNs(xml, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
					if (xmlDelegatedManagementDesKeySet != null) {
						params.put("Registry update token", new GpDelegatedManagementDesKeySet(xmlDelegatedManagementDesKeySet));
					}
				}
			}
			
			// _parameters is replaced only after every entry has loaded, so a failing load leaves
			// the earlier map in place.
			_parameters = params;
		}
		catch (XmlLoadException e) {
			throw e;
		}
		catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	/*
	 * @see com.melnerio.offcard.util.ISerializableXml#saveXml(org.w3c.dom.Element, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public Element saveXml(Element parent, String namespace, String prefix, String name) throws XmlSaveException {
		try {
			Element xml = Util.Dom.createElementNs(parent, namespace, prefix, name, Xml.ElementName);
			if (_name.length() > 0) {
				xml.setAttribute(Xml.NameAttributeName, _name);
			}
			
			// Contactless protocol parameters
			IBytesSerializable contactlessProtParams = (ContactlessProtocolParameters) _parameters.get("Contactless Protocol Parameters (A0)");
			// The contactless parameters are saved in byte form under the
			// ContactlessProtocolParameters name, which loadXml parses back through
			// ContactlessProtocolParameters(Bytes).
			if (contactlessProtParams != null){
				((Bytes)contactlessProtParams.toBytes()).saveXml(xml, namespace, prefix, Xml.ContactlessProtocolParametersElementName);
			}
			
			// Registry update parameters field
			Bytes registryUpdateParametersField = (Bytes) _parameters.get("Registry update parameters field");
			// The field is saved as Bytes under RegistryUpdateParametersField.
			if (registryUpdateParametersField != null) {
				((Bytes) new Bytes(registryUpdateParametersField)).saveXml(xml, namespace, prefix, Xml.RegistryUpdateParametersFieldElementName);
			}
			
			// Registry update token
			IGpTokenParameter registryUpdateToken = (IGpTokenParameter) _parameters.get("Registry update token");
			if (registryUpdateToken != null) {
				// A null name lets the token write its own element, whose local name loadXml uses
				// to choose which token type to rebuild.
				registryUpdateToken.saveXml(xml, namespace, prefix, null);
			}
				
			parent.appendChild(xml);
			return xml;
		}
		catch (XmlSaveException e) {
			throw e;
		}
		catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.ITask#toSourceCode(com.melnerio.offcard.gp.tasks.ITaskCodeGenerationContext)
	 */
	@Override
	public void toSourceCode(ITaskCodeGenerationContext context) {

		if (!context.checkState(ICardComponent.Type.SecurityDomain, this)) {
			return;
		}
		
		// The type names returned by addImport are the ones written into the generated code.
		String importMap = context.addImport(Map.class);
		String importHashMap = context.addImport(HashMap.class);
		
		String importRegistryUpdateParameters = context.addImport(IRegistryUpdateParameters.class);

		// Declare parameters map
		String paramsNAME = "parameters" + context.getTaskNumber();
		StringBuffer src = new StringBuffer();
		// Example: for task number 5 with all three entries, the code declares parameters5 as a
		// new HashMap and puts the contactless bytes under a0, the field under
		// registryUpdateParametersField and tokenParam5 under registryUpdateToken. It then calls
		// updateRegistry(parameters5) on the context's applet variable.
		src.append(importMap).append(" ").append(paramsNAME).append(" = new ").append(importHashMap).append("();").append("\r\n");
		
		// Contactless protocol parameters
		IBytesSerializable contactlessProtParams = (IBytesSerializable) _parameters.get("Contactless Protocol Parameters (A0)");
		if (contactlessProtParams != null){
			src.append(paramsNAME).append(".put(");
			src.append(importRegistryUpdateParameters).append(".a0, ");
			// Only the byte form of the contactless parameters is emitted, as a Bytes source
			// expression.
			src.append(((Bytes)contactlessProtParams.toBytes()).toSourceCode(context)).append(");").append("\r\n");
		}
		
		// Registry update parameters field
		Bytes registryUpdateParametersField = (Bytes) _parameters.get("Registry update parameters field");
		if (registryUpdateParametersField != null) {
			src.append(paramsNAME).append(".put(");
			src.append(importRegistryUpdateParameters).append(".registryUpdateParametersField, ");
			src.append(registryUpdateParametersField.toSourceCode(context)).append(");").append("\r\n");
		}
		
		// Registry update token
		IGpTokenParameter registryUpdateToken = (IGpTokenParameter) _parameters.get("Registry update token");
		if (registryUpdateToken != null) {
			// Variable name under which the token's generated code stores the token.
			String tokenParam = "tokenParam" + context.getTaskNumber();
			// The variable name is set on the context before the token generates its own code, so
			// the put below can refer to the variable that code fills.
			context.setVariable(tokenParam);
			registryUpdateToken.toSourceCode(context);
			
			src.append(paramsNAME).append(".put(");
			src.append(importRegistryUpdateParameters).append(".registryUpdateToken, ");
			src.append(tokenParam).append(");").append("\r\n");
		}
		
		// Build code
		src.append(context.getApplet()).append(".updateRegistry(").append(paramsNAME).append(");");
		
		context.addTaskCode(src.toString());
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.ITask#toString(boolean)
	 */
	@Override
	public String toString(boolean inclResult) {
		// This task has no result text.
		if (inclResult)
			return "";

		StringBuffer s = new StringBuffer("Update Registry OPEN");
		
		return s.toString();
	}
}
