package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.GpApplet;
import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.card.securechannel.GpSecureChannel.SecurityLevel;
import com.melnerio.offcard.gp.keysets.IGpSecureChannelKeySet;
import com.melnerio.offcard.gp.open.IAuthenticationStrategy;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This task closes the encapsulated secure channel of the selected applet.
 */
public class CloseEncapsulatedSCP03Task extends Task
{
	/**
     * This interface holds XML constants used by this class.
     */
    public interface Xml {
        public static final XmlElementName ElementName = new XmlElementName(MacroFile.NamespaceUri,
                "ogpt", "CloseEncapsulatedSCP03Task");

        public static final String NameAttributeName = "Name";
    }

	/**
	 * Constructor used to load this object from a DOM element.
	 * 
	 * @param element XML element
	 * 
	 * @throws XmlLoadException
	 */
	public CloseEncapsulatedSCP03Task(Element element) throws XmlLoadException {
		loadXml(element);
	}

	/**
	 * Constructor; only checks that a strategy is given.
	 * 
	 * @param strategy Authentication parameters
	 */
	public CloseEncapsulatedSCP03Task(IAuthenticationStrategy strategy) {
		// Nothing is stored, so every instance behaves the same. The strategy is only checked for
		// null.
		Util.assertParameter(strategy);
	}

	/**
	 * Constructor; only checks that a key set and a security level are
	 * given, the parameters are not stored.
	 * 
	 * @param keySet Secure channel key set
	 * @param securityLevel Security level
	 * @param privPpse Ignored
	 */
	public CloseEncapsulatedSCP03Task(IGpSecureChannelKeySet keySet, SecurityLevel securityLevel, Bytes privPpse) {
		// The key set and security level must not be null but are not kept. privPpse is not
		// checked at all.
		Util.assertParameter(keySet);
		Util.assertParameter(securityLevel);
	}

	/**
	 * Constructor.
	 */
	public CloseEncapsulatedSCP03Task() {
	}

	@Override
	protected void internalExecute(ITaskEngine taskEngine, GpChannelState state) {
		// The selected applet must be a GpApplet. Any other IGpApplet implementation fails the
		// cast with ClassCastException.
		IGpApplet applet = taskEngine.getSelectedCardApplet();
		((GpApplet)applet).closeEncapsulatedSecureChannel();
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException {
		// Only the name is persisted, matching the constructors, which keep no parameters.
		try {
			_name = element.getAttribute(Xml.NameAttributeName);
		}
		catch (Exception exception) {
			throw new XmlLoadException(this, exception);
		}
	}

	@Override
	public Element saveXml(Element parent, String namespaceUri, String prefix,
			String tagName) throws XmlSaveException {
		try {
			Element element = Util.Dom.createElementNs(parent, namespaceUri, prefix, tagName, Xml.ElementName);
	
			if (_name.length() > 0) {
				element.setAttribute(Xml.NameAttributeName, _name);
			}
	
			parent.appendChild(element);
			return element;
		}
		catch (Exception exception) {
			throw new XmlSaveException(this, exception);
		}
	}

	@Override
	public void toSourceCode(ITaskCodeGenerationContext context) {
		// Nothing is generated unless the context's state check for a GP applet passes.
		if ( ! context.checkState(ICardComponent.Type.GpApplet, this)) {
			return;
		}

		// Only the encapsulated channel is closed, as internalExecute does; the OTA session and the
		// context's own session state stay as they are.
		StringBuffer sb = new StringBuffer();
		sb.append("((").append(context.addImport(GpApplet.class)).append(") ").append(context.getApplet()).append(").closeEncapsulatedSecureChannel();");
		
		context.addTaskCode(sb.toString());
	}

	@Override
	public String toString(boolean inclResult) {
		if (inclResult) {
			return "";
		}

		StringBuffer sb = new StringBuffer("CloseEncapsulatedSCP03");
		return sb.toString();
	}
}
