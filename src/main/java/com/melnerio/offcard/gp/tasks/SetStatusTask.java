/*
 * Changes the life cycle state of the card, or of one applet named by an AID, through the security
 * domain the task engine has selected, then records the resulting state in the engine. The state
 * and the optional AID come from a constructor or from XML. loadXml and saveXml map them to a task
 * element with one status child, whose tag tells card states apart from applet states.
 * toSourceCode emits a matching setStatus call, and AppletLcs supplies named applet states with
 * lookup by name or encoding.
 */
package com.melnerio.offcard.gp.tasks;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.IGpSecurityDomain;
import com.melnerio.offcard.gp.card.securechannel.GpChannelState;
import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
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
 * A <code>SetStatusTask</code> sets the status of the card or a card applet.
 * @see ITask
 * @see Task
 */
@SuppressWarnings( { "rawtypes" })
public class SetStatusTask extends Task {
	// Holds either a card state or an applet state, and whether it is an ICardLifeCycleState picks
	// the XML tag and the component type. The state-taking constructors reject null through
	// assertParameter.
	private IGpLifeCycleState _status;
	// Null means the status applies to the card rather than to an applet.
	private Aid _aid;

	public SetStatusTask(Element element) throws XmlLoadException {
		loadXml(element);
	}

	public SetStatusTask(IGpLifeCycleState status) {
		Util.assertParameter(status);
		_status = status;
	}

	public SetStatusTask(IGpLifeCycleState status, Aid aid) {
		Util.assertParameter(status);
		_status = status;
		_aid = aid;
	}

	public Aid getAid() {
		return _aid;
	}

	public IGpLifeCycleState getStatus() {
		return _status;
	}

	@Override
	protected void internalExecute(ITaskEngine engine, GpChannelState gpState)
	throws TerminalException {
		IGpSecurityDomain gpSecurityDomain = engine.getSelectedSecurityDomain();
		IGpLifeCycleState status = _status;
		// With an AID the two-argument setStatus targets that AID; without one, the one-argument
		// form is used.
		if (_aid != null) gpSecurityDomain.setStatus(status, _aid);
		else gpSecurityDomain.setStatus(status);
		// Card states map to IssuerSecurityDomain and all others to Applet. That type, the raw
		// encoding and the domain's GP version rebuild the GpLifeCycleState handed to the engine.
		ICardComponent.Type type = _status instanceof IGpLifeCycleState.ICardLifeCycleState ?
				ICardComponent.Type.IssuerSecurityDomain : ICardComponent.Type.Applet;
		GpLifeCycleState lcs = GpLifeCycleState.from(
				status.getEncoded(),
				type,
				gpSecurityDomain.getGpVersion());

		engine.updateLifeCycleState(_aid, lcs);
	}

	@Override
	public void loadXml(Element element) throws XmlLoadException {
		try {
			_name = element.getAttribute(Xml.NameAttributeName);
			// Only the first child element is read. If there are no children, the [0] access
			// throws, and the catch below wraps that in an XmlLoadException.
			Element statusElement = Util.Dom.getChildElements(element)[0];
			String sts = statusElement.getAttribute(Xml.StatusAttributeName);
			// The local name picks how the Status text is parsed. Any tag other than
			// IssuerSecurityDomainStatus is parsed as an applet state.
			if (Util.Dom.getLocalName(statusElement).equals(
					Xml.IssuerSecurityDomainStatusElementName)) {
				_status = GpLifeCycleState.Card.from(sts);
			}
			else _status = (IGpLifeCycleState)AppletLcs.from(sts);
			Element aidElement = Util.Dom.getElementByTagNameNs(
					statusElement, Xml.AidElementName);
			if (aidElement != null) {
				_aid = new Aid(statusElement);
				// An empty AID is treated as absent, so the task then targets the card, matching
				// saveXml, which never writes an empty AID.
				if (_aid.isEmpty()) _aid = null;
			}
			else _aid = null;
		}
		catch (XmlLoadException e) {
			// Rethrown unchanged so it is not wrapped twice; any other exception is wrapped
			// together with this task.
			throw e;
		}
		catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	@Override
	public Element saveXml(Element parent, String uri, String pfx, String local)
	throws XmlSaveException {
		try {
			Element taskElement =
				Util.Dom.createElementNs(parent, uri, pfx, local,
						Xml.ElementName);
			// _name starts as "" in Task, so the Name attribute is written only for a non-empty
			// name.
			if (_name.length() > 0)
				taskElement.setAttribute(Xml.NameAttributeName, _name);
			// Mirrors loadXml: card states go under IssuerSecurityDomainStatus, and everything
			// else goes under AppletStatus, which loadXml parses as an applet state.
			String statusElementLocal = _status instanceof IGpLifeCycleState.ICardLifeCycleState ?
					Xml.IssuerSecurityDomainStatusElementName :
						Xml.AppletElementName;
			Element statusElement = Util.Dom.createElementNs(
					taskElement, uri, pfx, statusElementLocal);
			statusElement.setAttribute(
					Xml.StatusAttributeName, _status.toString());
			if (_aid != null && !_aid.isEmpty()) {
				new Bytes(_aid).saveXml(
						statusElement, uri, pfx, Xml.AidElementName);
			}
			taskElement.appendChild(statusElement);
			parent.appendChild(taskElement);
			return taskElement;
		}
		catch (XmlSaveException e) {
			throw e;
		}
		catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}

	@Override
	public void toSourceCode(ITaskCodeGenerationContext sgContext) {
		// Emits nothing unless the context's state check for GpApplet passes.
		if (!sgContext.checkState(ICardComponent.Type.GpApplet, this)) return;
		StringBuffer sb = new StringBuffer();
		// Produces text of the form "<applet>.setStatus(<status>, <aid>);" ending in CRLF, where
		// the AID argument appears only when _aid is set.
		sb.append(sgContext.getApplet()).append(".setStatus(").append(
				_status.toSourceCode(sgContext));
		if (_aid != null) sb.append(", ").append(_aid.toSourceCode(sgContext));
		sb.append(");\r\n");
		sgContext.addTaskCode(sb.toString());
	}

	@Override
	public String toString(boolean inclResult) {
		// The result form is always empty.
		if (inclResult) return "";
		StringBuffer sb = new StringBuffer("Set Status, ");
		sb.append("Status: ").append(_status.toString());
		if (_aid != null) sb.append("; Applet: ").append(_aid.toString());
		return sb.toString();
	}

	/**
	 * <code>Xml</code> contains constants to serialize or deserialize
	 * XML-format of class {@link SetStatusTask}.
	 */
	public interface Xml {
		XmlElementName ElementName =
			new XmlElementName("http://www.gi-de.com/offcard/gptasks/1.0", "ogpt",
					"SetStatusTask");
		String IssuerSecurityDomainStatusElementName =
			"IssuerSecurityDomainStatus";
		String AppletElementName = "AppletStatus";
		String AidElementName = "Aid";
		String NameAttributeName = "Name";
		String StatusAttributeName = "Status";
	}

	public static class AppletLcs
	extends GpLifeCycleState
	implements IGpLifeCycleState.IAppletLifeCycleState {
		/**
		 * Both maps are declared before the constants, so they already exist when each constant's
		 * constructor registers itself. Moving them below the constants would make those
		 * constructors fail on a null map.
		 */
		private static Map<String, AppletLcs> /* key: String [name], value: AppletLcs */ _nameMap =
			new HashMap<String, AppletLcs>();
		private static Map<Integer, AppletLcs> /* key: Integer [encoded], value: AppletLcs */ _encodedMap =
			new HashMap<Integer, AppletLcs>();

		public static final AppletLcs LogicallyDeleted =
			new AppletLcs("LOGICALLY_DELETED", 0x00);

		public static final AppletLcs Installed =
			new AppletLcs("INSTALLED", 0x03);

		public static final AppletLcs Selectable =
			new AppletLcs("SELECTABLE", 0x07);

		public static final AppletLcs Personalized =
			new AppletLcs("PERSONALIZED", 0x0F);

		public static final AppletLcs Blocked =
			new AppletLcs("BLOCKED", 0x7F);

		public static final AppletLcs Locked =
			new AppletLcs("LOCKED", 0xFF);

		/**
		 * Each locked variant is its unlocked value with bit 0x80 set, for example Installed 0x03
		 * | 0x80 = 0x83.
		 */
		public static final AppletLcs LockedInstalled =
			new AppletLcs("LOCKED(INSTALLED)", 0x83);

		public static final AppletLcs LockedSelectable =
			new AppletLcs("LOCKED(SELECTABLE)", 0x87);

		public static final AppletLcs LockedPersonalized =
			new AppletLcs("LOCKED(PERSONALIZED)", 0x8F);

		/**
		 * A registered encoding returns the shared constant, so from(0x07) gives Selectable. An
		 * unknown encoding creates and registers a new instance named by getSpecificName.
		 */
		public static AppletLcs from(int encoded) {
			AppletLcs appletLcs = _encodedMap.get(new Integer(encoded));
			if (appletLcs != null) return appletLcs;
			else return new AppletLcs(getSpecificName(encoded, false), encoded);
		}

		/**
		 * Lookup is an exact, case-sensitive match, so "SELECTABLE" returns Selectable. Any other
		 * name creates and registers a new instance whose encoding comes from getSpecificEncoded.
		 */
		public static AppletLcs from(String name) {
			AppletLcs appletLcs = _nameMap.get(name);
			if (appletLcs != null) return appletLcs;
			else return new AppletLcs(name, getSpecificEncoded(name));
		}

		/**
		 * Registering in the constructor means later lookups by name or encoding return this
		 * instance. A later instance with the same key replaces the earlier map entry.
		 */
		private AppletLcs(String name, int encoded) {
			super(name, encoded, ICardComponent.Subset.AppletsSecurityDomains);
			_nameMap.put(name, this);
			_encodedMap.put(new Integer(encoded), this);
		}
	}
}
