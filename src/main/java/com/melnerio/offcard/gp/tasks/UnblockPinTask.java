/*
 * Describes a task that unblocks the PIN through the Issuer Security Domain selected in the task
 * engine. It is built empty or from an UnblockPinTask XML element, whose only data is the optional
 * Name attribute. It can be saved back to XML, turned into one line of generated source and
 * rendered as log text.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * Unblock PIN task
 */
public class UnblockPinTask extends Task {
	
	// *****************************************************************************
	// Interfaces
	// *****************************************************************************
	
	public interface Xml {
		
		/**
		 * &lt;xsd:element name="UnblockPinTask">
		 */
		public static final XmlElementName ElementName = new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt", "UnblockPinTask");
		
		/**
		 * &lt;xsd:attribute name="Name"/>
		 */
		public static final String NameAttributeName = "Name";
	}
	
	
	// *****************************************************************************
	// Constructor
	// *****************************************************************************
	
	/**
	 * Serialization constructor
	 * 
	 * @param xml
	 * @throws XmlLoadException
	 */
	public UnblockPinTask(Element xml) throws XmlLoadException {
		// Only the name is read; the task has no other parameters.
		this.loadXml(xml);
	}

	/**
	 * Constructor
	 */
	public UnblockPinTask() {
		// nop
	}

	
	// *****************************************************************************
	// Methods
	// *****************************************************************************
	
	/*
	 * @see com.melnerio.offcard.gp.tasks.Task#internalExecute(com.melnerio.offcard.gp.tasks.ITaskEngine, com.melnerio.offcard.gp.card.securechannel.GpChannelState)
	 */
	@Override
	protected void internalExecute(ITaskEngine executor, GpChannelState channelState) throws TerminalException {
		// Acts on whichever Issuer Security Domain the executor has selected at execution time;
		// terminal errors propagate as TerminalException.
		executor.getSelectedIssuerSecurityDomain().unblockPin();
	}

	/*
	 * @see com.melnerio.offcard.util.ISerializableXml#loadXml(org.w3c.dom.Element)
	 */
	@Override
	public void loadXml(Element xml) throws XmlLoadException {
		try {
			// DOM getAttribute returns an empty string for a missing attribute, so a task saved
			// without a name loads with an empty name.
			_name = xml.getAttribute(Xml.NameAttributeName);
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
			// The Name attribute is written only for a non-empty name, matching how loadXml reads
			// its absence.
			if (_name.length() > 0)
				xml.setAttribute(Xml.NameAttributeName, _name);

			parent.appendChild(xml);
			return xml;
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

		// When the context rejects the Issuer Security Domain state for this task, no code is
		// emitted.
		if (!context.checkState(ICardComponent.Type.IssuerSecurityDomain, this)) {
			return;
		}
		
		// The generated line calls unblockPin() on the applet variable name the context supplies,
		// e.g. "isd.unblockPin();" if that name were isd.
		StringBuffer src = new StringBuffer();
		
		// Build code
		src.append(context.getApplet()).append(".unblockPin();");
		
		context.addTaskCode(src.toString());
	}

	/*
	 * @see com.melnerio.offcard.gp.tasks.ITask#toString(boolean)
	 */
	@Override
	public String toString(boolean inclResult) {
		// The task has no result text, so a TaskLogElement built from it stores an empty result
		// and prints no Result line.
		if (inclResult)
			return "";
		
		StringBuffer s = new StringBuffer("Unblock PIN");
		return s.toString();
	}
}
