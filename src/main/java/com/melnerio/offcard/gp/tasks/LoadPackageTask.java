/*
 * Loads a package onto the card through the currently selected security domain and records it in
 * the card model in the LOADED state. All settings live in one parameter map. The map constructor
 * checks the map's types, and loadXml builds the map from XML. internalExecute reads the map to
 * load either a confidential file or a deserialized CAP file. saveXml, toSourceCode,
 * acceptUpdateHandler and toString read the same map keys back. internalExecute puts the
 * deserialized CAP file into the map in place of the original, so every later call sees the
 * deserialized object.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.CardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.keysets.DapIterator;
import com.melnerio.offcard.gp.keysets.GpAesConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.GpDapVerificationBlock;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementDesKeySet;
import com.melnerio.offcard.gp.keysets.GpDelegatedManagementKeySet;
import com.melnerio.offcard.gp.keysets.GpDesDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpRsaDapVerificationKeySet;
import com.melnerio.offcard.gp.keysets.GpToken;
import com.melnerio.offcard.gp.keysets.IGpConfidentialLoadingKeySet;
import com.melnerio.offcard.gp.keysets.IGpDapBlockParameter;
import com.melnerio.offcard.gp.keysets.IGpTokenParameter;
import com.melnerio.offcard.gp.util.CapFile;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.ICapFile;
import com.melnerio.offcard.gp.util.IPackageLoadParameters;
import com.melnerio.offcard.gp.util.LoadFile;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.AidNameRegistry;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ModelTransformer;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Task for loading a package file. After successful execution the card contains
 * a respective package in the LOADED state.
 */
public class LoadPackageTask extends Task
{
	/**
	 * XML schema elements and attributes.
	 */
	public interface Xml
	{
		/**
		 * The task element and the LoadFileDataBlockHash element are namespace-qualified. loadXml
		 * looks both up by local name only, while saveXml writes them with the full qualified
		 * name.
		 */
		XmlElementName ElementName = new XmlElementName(
			"http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "LoadPackageTask");
		String NameAttributeName = "Name";
		String CapFileElementName = "CapFile";
		String PackageAidElementName = "PackageAid";
		String SecurityDomainAidElementName = "SecurityDomainAid";
		String CodeSpaceElementName = "CodeSpace";
		String TransientSpaceElementName = "TransientSpace";
		String NonVolatileSpaceElementName = "NonVolatileSpace";
		String LoadParametersFieldElementName = "LoadParametersField";
		String DapVerificationBlockElementName = "DapVerificationBlock";
		/**
		 * This and DescriptorComponent are attributes on the task element itself. loadXml turns
		 * them on only for the text "true" in any letter case, so a missing or other value means
		 * false.
		 */
		String DebugComponentAtrributeName = "DebugComponent";
		String DescriptorComponentAtrributeName = "DescriptorComponent";
		public XmlElementName LoadFileDataBlockHash = new XmlElementName(
				"http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "LoadFileDataBlockHash");
	}
	
	/**
	 * Parameter Map.
	 */
	private Map _parameters;
	
	/**
	 * Contructor from Map. The Map has to contain either a confidential file
	 * together with the package AID, or an ICapFile object; the other
	 * parameters are optional.
	 * @param parameters parameters
	 * @throws IllegalArgumentException if some parameter is illegal
	 */
	public LoadPackageTask(Map parameters)
	{
		// The constructor only validates the map. Each expected key is read with a cast, so a
		// value of the wrong type raises ClassCastException, which the outer catch turns into
		// IllegalArgumentException "illegal parameter". The read values are then discarded.
		try
		{
			Bytes confidentialFile = (Bytes)parameters.get("confidentialFile");
			// A non-null "confidentialFile" chooses the confidential path, and internalExecute
			// tests the same key. On that path no CapFile is required, but a package AID is.
			if(confidentialFile == null)
			{
				ICapFile capFile = (ICapFile)parameters.get("CapFile");
				if(capFile == null) throw new IllegalArgumentException("Cap file not specified");
				Aid securityDomainAid = (Aid)parameters.get("Security Domain AID");
				Bytes nonVolatileCodeSpaceLimit = (Bytes)parameters.get("Non volatile code space limit (C6)");
				Bytes volatileDataSpaceLimit = (Bytes)parameters.get("Volatile data space limit (C7)");
				Bytes nonVolatileDataSpaceLimit = (Bytes)parameters.get("Non volatile data space limit (C8)");
				Bytes loadParametersField = (Bytes)parameters.get("Load parameters field");
				IGpTokenParameter loadToken = (IGpTokenParameter)parameters.get("Load token");
				// DAP may be one IGpDapBlockParameter or an array of them, the two forms loadXml
				// produces. Any other non-null type is rejected here rather than during execution.
				Object dap = parameters.get("DAP");
				if(dap != null)
				{
					if((!(dap instanceof IGpDapBlockParameter)) && (!(dap instanceof IGpDapBlockParameter[])))
						throw new IllegalArgumentException("illegal DAP verification parameter");
				}
				IGpConfidentialLoadingKeySet loadingKeys = (IGpConfidentialLoadingKeySet)parameters.get("Confidential loading key set");
			}
			else
			{
				// A confidential file gives no CAP file to read the package AID from, so it must
				// come from the map; internalExecute records the package in the card model under
				// this AID.
				Aid aid = (Aid)parameters.get("packageAid");
				if(aid == null)
					throw new IllegalArgumentException("package AID not specified");
				Aid securityDomainAid = (Aid)parameters.get("Security Domain AID");
				Bytes nonVolatileCodeSpaceLimit = (Bytes)parameters.get("Non volatile code space limit (C6)");
				Bytes volatileDataSpaceLimit = (Bytes)parameters.get("Volatile data space limit (C7)");
				Bytes nonVolatileDataSpaceLimit = (Bytes)parameters.get("Non volatile data space limit (C8)");
				Bytes loadParametersField = (Bytes)parameters.get("Load parameters field");
			}
		}
		catch(IllegalArgumentException e){ throw e; }
		catch(Exception e){ throw new IllegalArgumentException("illegal parameter", e); }
		// The caller's map itself is stored, not a copy. The CapFile entry that internalExecute
		// replaces is therefore also replaced in the caller's map.
		_parameters = parameters;
	}

	/**
	 * Gets the parameters.
	 * @return parameter map
	 */
	public Map getParameters()
	{
		return _parameters;
	}

	/**
	 * Constructor from XML.
	 * @param xmlNode XML DOM Node
	 * @throws XmlLoadException if the XML cannot be deserialized
	 */
	public LoadPackageTask(Element xmlNode) throws XmlLoadException
	{
		// loadXml sets _name and builds a new parameter map, so an instance built from XML never
		// goes through the map constructor's checks.
		loadXml(xmlNode);
	}

    /*
     * Implements the abstract Task method.
     * @throws TerminalException if a terminal error occurs
     */
    @Override
    protected void internalExecute(ITaskEngine engine, GpChannelState secureChannel)
    	throws TerminalException
    {
    	Bytes confidentialFile = (Bytes)_parameters.get("confidentialFile");
    	if(confidentialFile != null)
    	{
    		// Load confidential Load File
    		IGpSecurityDomain sd = engine.getSelectedSecurityDomain();
    		// The whole map is passed to the security domain, which picks out the keys it needs.
    		sd.load(_parameters);
    		Aid aid = (Aid)_parameters.get("packageAid");
    		// Both branches build the same properties: the package AID, state Loaded, two nulls,
    		// and the GP version reported by the security domain that did the load.
    		CardComponentProperties properties = new CardComponentProperties(
    			aid, GpLifeCycleState.Package.Loaded, null, null, sd.getGpVersion());
    		// The package is recorded under the "Security Domain AID" parameter when one is given,
    		// and otherwise under the selected security domain's own AID. The variable aid is
    		// reused for this.
    		aid = (Aid)_parameters.get("Security Domain AID");
    		engine.updateCardComponent(properties,
    			ICardComponent.Subset.Packages, (aid != null ? aid : sd.getAid()));
    		// Returning here skips CAP deserialization and AID name registration, since both work
    		// on a CAP file that the confidential path does not have.
    		return;
    	}

    	ICapFile capFile = (ICapFile)_parameters.get("CapFile");
    	// The engine's deserialization step runs on the stored CAP file. Its result replaces the
    	// map entry before sd.load, so the load and every later reader of "CapFile" use the
    	// deserialized object.
    	ICapFile deserializedCapFile = engine.getCapDeserialization().execute(capFile);
    	_parameters.put("CapFile", deserializedCapFile);
    	
		IGpSecurityDomain sd = engine.getSelectedSecurityDomain();
		sd.load(_parameters);
		
		// Names are registered only after sd.load returns. If the load throws TerminalException,
		// neither names nor the card-model update happen.
		registerAidNames(deserializedCapFile);

		// Add package to card model
		CardComponentProperties properties = new CardComponentProperties(
			deserializedCapFile.getPackageAid(), GpLifeCycleState.Package.Loaded, null, null, sd.getGpVersion());
		Aid aid = (Aid)_parameters.get("Security Domain AID");
		engine.updateCardComponent(properties,
			ICardComponent.Subset.Packages, (aid != null ? aid : sd.getAid()));
	}
    
     /**
	 * Registers names in the name registry for the package AID and the applet AIDs
	 * included in the package descriptor.
	 */
	protected void registerAidNames(ICapFile capFile)
	{
		Aid packageAid = capFile.getPackageAid();
		String packageName = packageAid.getName();
		// A package without a name registers nothing, its applets included. Example: package "pkg"
		// with two applet AIDs registers "pkg", "pkg.Applet0" and "pkg.Applet1".
		if(packageName.length() > 0)
		{
			try
			{
				AidNameRegistry.getInstance().register(packageAid, packageName);
			}
			catch(Exception e){}
			Aid[] appletAids = capFile.getAppletAids();
			for(int i = 0; i < appletAids.length; i++)
			{
				StringBuffer appletName = new StringBuffer(packageName);
				appletName.append(".Applet").append(i);
				try
				{
					AidNameRegistry.getInstance().register(appletAids[i], appletName.toString());
				}
				catch(Exception e){}
			}
		}
	}

	/*
	 * Implements the abstract Task method.
	 * @throws XmlLoadException if the XML cannot be deserialized
	 */
	@Override
	public void loadXml(Element xmlNode) throws XmlLoadException
	{
		try
		{
			// An absent Name attribute gives an empty string from DOM getAttribute. saveXml writes
			// the attribute back only when it is non-empty.
			_name = xmlNode.getAttribute(Xml.NameAttributeName);
			Map parameters = new HashMap();

			// CapFile is the only element fetched with the asserted lookup. The optional elements
			// below use getElementByTagNameNs and are skipped when it returns null.
			Element capFileElement = Util.Dom.getElementByTagNameNsAsserted(
				xmlNode, Xml.CapFileElementName);
			ICapFile capFile = (ICapFile)ModelTransformer.createModelFromXmlNode(capFileElement);
			capFile.setLoadOption(ICapFile.ComponentId.Debug,
				"true".equalsIgnoreCase(xmlNode.getAttribute(Xml.DebugComponentAtrributeName)));
			capFile.setLoadOption(ICapFile.ComponentId.Descriptor,
				"true".equalsIgnoreCase(xmlNode.getAttribute(Xml.DescriptorComponentAtrributeName)));
			parameters.put("CapFile", capFile);

			// Each optional element is stored under the same map key the constructor checks,
			// internalExecute passes on, and saveXml writes back.
			Element e = Util.Dom.getElementByTagNameNs(
				xmlNode, Xml.SecurityDomainAidElementName);
			if(e != null) parameters.put("Security Domain AID", new Aid(e));

			e = Util.Dom.getElementByTagNameNs(
				xmlNode, Xml.CodeSpaceElementName);
			if(e != null) parameters.put("Non volatile code space limit (C6)", new Bytes(e));

			e = Util.Dom.getElementByTagNameNs(
				xmlNode, Xml.TransientSpaceElementName);
			if(e != null) parameters.put("Volatile data space limit (C7)", new Bytes(e));

			e = Util.Dom.getElementByTagNameNs(
				xmlNode, Xml.NonVolatileSpaceElementName);
			if(e != null) parameters.put("Non volatile data space limit (C8)", new Bytes(e));

			e = Util.Dom.getElementByTagNameNs(
				xmlNode, Xml.LoadParametersFieldElementName);
			if(e != null) parameters.put("Load parameters field", new Bytes(e));
			
			e = Util.Dom.getElementByTagNameNs(
					xmlNode, Xml.LoadFileDataBlockHash.getLocalName());
			// The hash algorithm name is stored as raw element text, without checking. The map
			// constructor does not look at this key.
			if(e != null) parameters.put("Load File Data Block Hash Algo", e.getTextContent());

			// At most one load token is stored. A GpToken element wins, then a delegated
			// management key set, then the DES variant.
			e = Util.Dom.getElementByTagNameNs(
				xmlNode, GpToken.Xml.ElementName.getLocalName());
			if(e != null) parameters.put("Load token", new GpToken(e));
			else
			{
				e = Util.Dom.getElementByTagNameNs(
					xmlNode, GpDelegatedManagementKeySet.Xml.ElementName.getLocalName());
				if(e != null) parameters.put("Load token", new GpDelegatedManagementKeySet(e));
				else
				{
					e = Util.Dom.getElementByTagNameNs(
						xmlNode, GpDelegatedManagementDesKeySet.Xml.ElementName.getLocalName());
					if(e != null) parameters.put("Load token", new GpDelegatedManagementDesKeySet(e));
				}
			}

			// DAP blocks are gathered from all direct children because several may be present, in
			// document order. One block is stored bare, several as an array, and none leaves "DAP"
			// out of the map.
			Element[] elements = Util.Dom.getChildElements(xmlNode);
			List dap = new ArrayList(elements.length);
			for(int i = 0; i < elements.length; i++)
			{
				if(Util.Dom.getLocalName(elements[i]).equals(GpDapVerificationBlock.Xml.ElementName.getLocalName()))
					dap.add(new GpDapVerificationBlock(elements[i]));
				if(Util.Dom.getLocalName(elements[i]).equals(GpDesDapVerificationKeySet.Xml.ElementName.getLocalName()))
					dap.add(new GpDesDapVerificationKeySet(elements[i]));
				if(Util.Dom.getLocalName(elements[i]).equals(GpRsaDapVerificationKeySet.Xml.ElementName.getLocalName()))
					dap.add(new GpRsaDapVerificationKeySet(elements[i]));
			}
			if(dap.size() == 1) parameters.put("DAP", dap.get(0));
			else if(dap.size() > 1)
				parameters.put("DAP",
					dap.toArray(new IGpDapBlockParameter[dap.size()]));

			e = Util.Dom.getElementByTagNameNs(
				xmlNode, GpConfidentialLoadingKeySet.Xml.ElementName.getLocalName());
			if(e != null)
				parameters.put("Confidential loading key set",
					new GpConfidentialLoadingKeySet(e));

			// The AES key set is checked after the generic one. If both elements exist, the AES
			// set overwrites the generic one under the same key.
			e = Util.Dom.getElementByTagNameNs(
				xmlNode, GpAesConfidentialLoadingKeySet.Xml.ElementName.getLocalName());
			if(e != null)
				parameters.put("Confidential loading key set",
					new GpAesConfidentialLoadingKeySet(e));

			// The map is assigned only after every element parsed. If parsing fails, the exception
			// leaves any earlier _parameters in place.
			_parameters = parameters;
		}
		catch(XmlLoadException e){ throw e; }
		catch(Exception e){ throw new XmlLoadException(this, e); }
	}

	/*
	 * Implements the abstract Task method.
	 * @throws XmlSaveException if the XML cannot be serialized
	 */
	@Override
	public Element saveXml(Element parent, String namespaceUri,
		String namespacePrefix, String name) throws XmlSaveException
	{
		try
		{
			Element xmlNode = Util.Dom.createElementNs(parent, namespaceUri, namespacePrefix, name,
				Xml.ElementName);
			if(_name.length() > 0) xmlNode.setAttribute(Xml.NameAttributeName, _name);

			ICapFile capFile = (ICapFile)_parameters.get("CapFile");
			// PackageAid is written with the package name as an attribute. loadXml does not read
			// it back and takes the AID from the CapFile element.
			new Bytes(capFile.getPackageAid()).saveXml(xmlNode, namespaceUri,
				namespacePrefix, Xml.PackageAidElementName).setAttribute("Name", capFile.getPackageName());
			capFile.saveXml(xmlNode, namespaceUri, namespacePrefix, null);
			if(capFile.getLoadOption(ICapFile.ComponentId.Debug))
				xmlNode.setAttribute(Xml.DebugComponentAtrributeName, "true");
			if(capFile.getLoadOption(ICapFile.ComponentId.Descriptor))
				xmlNode.setAttribute(Xml.DescriptorComponentAtrributeName, "true");

			Aid aid = (Aid)_parameters.get("Security Domain AID");
			// An empty security domain AID is not written, so a reload of the saved XML has no
			// "Security Domain AID" entry, and execution falls back to the selected domain's AID.
			if(aid != null && !aid.isEmpty())
			{
				new Bytes(aid).saveXml(xmlNode, namespaceUri,
					namespacePrefix, Xml.SecurityDomainAidElementName);
			}
			Bytes bytes = (Bytes)_parameters.get("Non volatile code space limit (C6)");
			if(bytes != null) bytes.saveXml(xmlNode, namespaceUri,
				namespacePrefix, Xml.CodeSpaceElementName);
			bytes = (Bytes)_parameters.get("Volatile data space limit (C7)");
			if(bytes != null) bytes.saveXml(xmlNode, namespaceUri,
				namespacePrefix, Xml.TransientSpaceElementName);
			bytes = (Bytes)_parameters.get("Non volatile data space limit (C8)");
			if(bytes != null) bytes.saveXml(xmlNode, namespaceUri,
				namespacePrefix, Xml.NonVolatileSpaceElementName);
			bytes = (Bytes)_parameters.get("Load parameters field");
			if(bytes != null)
				new Bytes(bytes).saveXml(xmlNode,
					namespaceUri, namespacePrefix, Xml.LoadParametersFieldElementName);

			String hashAlgoName = (String) _parameters.get("Load File Data Block Hash Algo");
			if(hashAlgoName != null) {
				// The name argument is null, so the element takes the name in
				// Xml.LoadFileDataBlockHash. loadXml matches it by that local name.
				Element loadFileDataBlockHashElement = Util.Dom.createElementNs(xmlNode, namespaceUri, namespacePrefix, null, Xml.LoadFileDataBlockHash);
				loadFileDataBlockHashElement.setTextContent(hashAlgoName);
				xmlNode.appendChild(loadFileDataBlockHashElement);
			}
			
			IGpTokenParameter token = (IGpTokenParameter)_parameters.get("Load token");

			if(token != null) token.saveXml(xmlNode, namespaceUri,
				namespacePrefix, null);

			// DapIterator is given the raw DAP value in whichever form was stored, single block or
			// array.
			DapIterator it = new DapIterator(_parameters.get("DAP"));
			while(it.hasNext())
			{
				IGpDapBlockParameter dap = (IGpDapBlockParameter)it.next();
				dap.saveXml(xmlNode, namespaceUri, namespacePrefix, null);
			}
			
			IGpConfidentialLoadingKeySet confidentialLoadingKeys = (IGpConfidentialLoadingKeySet)_parameters.get("Confidential loading key set");
			if(confidentialLoadingKeys != null)	confidentialLoadingKeys.saveXml(
				xmlNode, namespaceUri, namespacePrefix, null);
			// The finished element is attached to the parent only after all its children have been
			// added.
			parent.appendChild(xmlNode);
			return xmlNode;
		}
		catch(XmlSaveException e){ throw e; }
		catch(Exception e){ throw new XmlSaveException(this, e); }
	}

	/*
	 * Overrides Task method.
	 */
	@Override
	public void acceptUpdateHandler(ITaskUpdateHandler handler)
	{
		ICapFile capFile = (ICapFile)_parameters.get("CapFile");
		// A task built for a confidential file has no CapFile entry, so the handler gets nothing
		// from it.
		if(capFile != null) handler.addCapFile(capFile);
	}

	/*
	 * Overrides Task method.
	 */
	@Override
	public void toSourceCode(ITaskCodeGenerationContext context)
	{
		// No code is generated when the context's check for the security domain state fails.
		if(!context.checkState(ICardComponent.Type.SecurityDomain, this)) return;
		String mapClassName = context.addImport(java.util.Map.class);
		String hashMapClassName = context.addImport(java.util.HashMap.class);
		String parameterIfName = context.addImport(IPackageLoadParameters.class);
		// The task number suffix keeps names unique when many tasks go into one generated program.
		// Task 3, for example, yields parameters3 and capFile3.
		String parametersVar = "parameters" + context.getTaskNumber();
		StringBuffer buffer = new StringBuffer();
		String capFileVar = "capFile" + context.getTaskNumber();
		ICapFile capFile = (ICapFile)_parameters.get("CapFile");
		if(capFile != null)
		{
			// The runtime type picks LoadFile or CapFile for the generated constructor.
			// Backslashes in the file name become slashes, so "C:\cap\a.cap" is emitted as
			// "C:/cap/a.cap" without escape sequences in the Java string literal.
			String capFileClassName = context.addImport(capFile instanceof LoadFile ?
				LoadFile.class : CapFile.class);
			String componentIdClassName = context.addImport(ICapFile.ComponentId.class);
			buffer.append(capFileClassName).append(" ").append(capFileVar).append(" = new ")
				.append(capFileClassName).append("(\"").append(
				capFile.getFileName().replace('\\', '/')).append("\");\r\n")
				.append(capFileVar).append(".setLoadOption(").append(componentIdClassName)
				.append(".Debug, ").append(capFile.getLoadOption(ICapFile.ComponentId.Debug) ?
				"true" : "false").append(");\r\n")
				.append(capFileVar).append(".setLoadOption(").append(componentIdClassName)
				.append(".Descriptor, ").append(capFile.getLoadOption(
				ICapFile.ComponentId.Descriptor) ? "true" : "false").append(");\r\n");
		}

		buffer.append(mapClassName).append(" ").append(
			parametersVar).append(" = new ").append(hashMapClassName).append("();\r\n");
		// The map keys in generated code are IPackageLoadParameters constants, not the literal
		// strings this class uses internally.
		if(capFile != null) buffer.append(parametersVar).append(".put(").append(
			parameterIfName).append(".capFile, ").append(capFileVar).append(");\r\n");
		Aid aid = (Aid)_parameters.get("Security Domain AID");
		if(aid != null) buffer.append(parametersVar).append(".put(")
			.append(parameterIfName).append(".securityDomainAid, ")
			.append(aid.toSourceCode(context)).append(");\r\n");
		Bytes bytes = (Bytes)_parameters.get("Non volatile code space limit (C6)");
		if(bytes != null) buffer.append(parametersVar).append(".put(")
			.append(parameterIfName).append(".c6, ")
			.append(bytes.toSourceCode(context)).append(");\r\n");
		bytes = (Bytes)_parameters.get("Volatile data space limit (C7)");
		if(bytes != null) buffer.append(parametersVar).append(".put(")
			.append(parameterIfName).append(".c7, ")
			.append(bytes.toSourceCode(context)).append(");\r\n");
		bytes = (Bytes)_parameters.get("Non volatile data space limit (C8)");
		if(bytes != null) buffer.append(parametersVar).append(".put(")
			.append(parameterIfName).append(".c8, ")
			.append(bytes.toSourceCode(context)).append(");\r\n");
		bytes = (Bytes)_parameters.get("Load parameters field");
		if(bytes != null) buffer.append(parametersVar).append(".put(")
			.append(parameterIfName).append(".loadParametersField, ")
			.append(bytes.toSourceCode(context)).append(");\r\n");

		Object dap = _parameters.get("DAP");
		if(dap instanceof IGpDapBlockParameter)
		{
			IGpDapBlockParameter param = (IGpDapBlockParameter)dap;
			String dapBlockVar = "dapBlockParam" + context.getTaskNumber();
			// The variable name is set on the context before the block generates its own code, and
			// the put line then refers to that same name.
			context.setVariable(dapBlockVar);
			param.toSourceCode(context);
			buffer.append(parametersVar).append(".put(").append(parameterIfName)
				.append(".dap, ").append(dapBlockVar).append(");\r\n");
		}

		// In the array case each block gets its own variable, numbered from 1. Task 2 with two
		// blocks gives dapBlockParam2_1 and dapBlockParam2_2, listed comma-separated in an array
		// literal. An empty array yields an empty initializer.
		if(dap instanceof IGpDapBlockParameter[])
		{
			String dapBlockClassName = context.addImport(IGpDapBlockParameter.class);
			IGpDapBlockParameter[] dapArray = (IGpDapBlockParameter[])dap;
			for(int i = 0; i < dapArray.length; i++)
			{
				context.setVariable("dapBlockParam" + context.getTaskNumber() + "_" + (i + 1));
				dapArray[i].toSourceCode(context);
			}
			buffer.append(parametersVar).append(".put(").append(parameterIfName)
				.append(".dap, new ").append(dapBlockClassName).append("[] {\r\n");
			if(dapArray.length > 0) buffer.append(context.getIndent(2)).append(
				"dapBlockParam").append(context.getTaskNumber()).append("_1");
			for(int i = 1; i < dapArray.length; i++)
			{
				buffer.append(",\r\n").append(context.getIndent(2)).append(
					"dapBlockParam").append(context.getTaskNumber()).append(
					"_").append(i + 1);
			}
			buffer.append("});\r\n");
		}

		IGpTokenParameter token = (IGpTokenParameter)_parameters.get(
			"Load token");
		if(token != null)
		{
			String tokenParamVar = "loadTokenParam" + context.getTaskNumber();
			// The load token and the confidential key set follow the same pattern: set the
			// variable name, let the object emit its code, then put that variable into the map.
			context.setVariable(tokenParamVar);
			token.toSourceCode(context);
			buffer.append(parametersVar).append(".put(").append(parameterIfName)
				.append(".loadToken, ").append(tokenParamVar).append(");\r\n");
		}

		IGpConfidentialLoadingKeySet loadingKeys = (IGpConfidentialLoadingKeySet)_parameters.get(
			"Confidential loading key set");
		if(loadingKeys != null)
		{
			String confLoadParamVar = "confLoadParam" + context.getTaskNumber();
			context.setVariable(confLoadParamVar);
			loadingKeys.toSourceCode(context);
			buffer.append(parametersVar).append(".put(").append(parameterIfName)
				.append(".confidentialLoadingKeySet, ").append(confLoadParamVar)
				.append(");\r\n");
		}
		// The final statement calls load on the context's applet expression with the built map.
		// Unlike the lines before it, it ends without a line break.
		buffer.append(context.getApplet()).append(".load(").append(parametersVar).append(");");
		context.addTaskCode(buffer.toString());
	}

	/*
	 * Overrides Task method.
	 */
	@Override
	public String toString(boolean inclResult)
	{
		// When the result is requested, an empty string is returned, since this task contributes
		// no result text.
		if(inclResult) return "";
		StringBuffer buffer = new StringBuffer("Load Package");
		ICapFile capFile = (ICapFile)_parameters.get("CapFile");
		// Only the package AID is appended. A confidential-file task has no CapFile entry and
		// prints just "Load Package".
		if(capFile != null) buffer.append(", Package: ").append(
			capFile.getPackageAid().toString());
		return buffer.toString();
	}
}
