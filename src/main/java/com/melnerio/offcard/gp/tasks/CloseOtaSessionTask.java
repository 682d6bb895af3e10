package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpApplet;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlElementName;
import com.melnerio.offcard.util.XmlLoadException;
import com.melnerio.offcard.util.XmlSaveException;

import org.w3c.dom.Element;

/**
 * This task closes the current OTA session.
 */
public class CloseOtaSessionTask extends Task {
	/**
	 * This interface holds XML constants used by this class.
	 */
	public interface Xml {
		public static final XmlElementName ElementName = new XmlElementName(
				MacroFile.NamespaceUri,
				"ogpt",
				"CloseOtaSessionTask");

		public static final String NameAttributeName = "Name";
	}

	/** AID of the applet selected when the session was closed */
	transient Aid _aid;

	/**
	 * Constructor.
	 */
	public CloseOtaSessionTask() {
	}

	/**
	 * Constructor used to load this object from a DOM element.
	 * 
	 * @param element XML element
	 * 
	 * @throws XmlLoadException
	 */
	public CloseOtaSessionTask(Element element) throws XmlLoadException {
		// Loaded tasks have no AID until executed, because _aid is transient and not saved.
		loadXml(element);
	}

	/**
	 * Gets the AID of the applet selected when the session was closed.
	 * 
	 * @return Applet AID
	 */
	public Aid getAppletAid() {
		return _aid;
	}

	@Override
	protected void internalExecute(ITaskEngine taskEngine, GpChannelState state) {
		IGpApplet applet = taskEngine.getSelectedCardApplet();
		// Read before closing so that it records the applet selected when the session ended.
		_aid = applet.getAid();
		taskEngine.closeOtaSession();
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException {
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
		// Nothing is generated when the context's state check for a GP applet fails.
		if ( ! context.checkState(ICardComponent.Type.GpApplet, this)) {
			return;
		}
		
		// Besides emitting the call, this also updates the context's own session state.
		context.closeOtaSession();

		StringBuffer sb = new StringBuffer();
		sb.append(context.getApplet()).append(".closeOtaSession();");
		context.addTaskCode(sb.toString());
	}

	@Override
	public String toString(boolean inclResult) {
		return inclResult ? "" : "Close OTA Session";
	}
}
