/*
 * Wraps an ICardComponent for the open API, passing AID and property calls through to it. The
 * proxy itself keeps its environment, the associated security domain, an alive flag and a map of
 * caller data. Each subclass names the subset it belongs to, which getTypeId turns into a name.
 * Each subclass also writes its own report, which can start from generateComponentReport and add
 * rows with generatePropertyReport. assertAlive lets a caller fail at once on a proxy the cache
 * has dropped, instead of acting on stale data.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Util;
import com.melnerio.offcard.util.XmlSaveException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Base of the proxies through which the open API works on card components. A proxy belongs to
 * its card environment; once the environment's cache drops it (card type change, reconnect,
 * deletion), it is no longer alive and refuses card operations.
 */
public abstract class CardComponentProxy
	implements ICardComponentProxy {

	protected GpEnvironment _open;
	protected ICardComponent _implementation;

	/**
	 * The AID of the security domain the component is associated with; null for the issuer
	 * security domain.
	 */
	Aid _associatedSecurityDomainAid;

	/**
	 * Cleared when the cache removes the proxy.
	 */
	boolean _alive = true;

	/**
	 * Free-form data keyed by name. A missing key and a key stored with null both read back as
	 * null, and a second put under the same key replaces the first.
	 */
	private Map _miscData = new HashMap();

	protected CardComponentProxy(GpEnvironment environment, ICardComponent implementation) {
		_open = environment;
		_implementation = implementation;
	}

	/**
	 * Adds to the implementation's existing properties, unlike setProperties, which replaces them.
	 */
	void addProperties(ICardComponentProperties properties) {
		_implementation.getProperties().add(properties);
	}

	/**
	 * @throws IllegalStateException if the proxy was dropped from its environment's cache
	 */
	public void assertAlive() {
		if (!_alive) {
			throw new IllegalStateException("card component " + getAid() + " is no longer known to the card environment");
		}
	}

	/**
	 * Creates the report element of this component with its AID, life cycle state, privileges and
	 * associated security domain.
	 */
	protected Element generateComponentReport(Element parent, String caption) {
		// Rows without a value are left out: the life cycle state and privileges when unknown, and
		// the associated security domain for the issuer security domain. The element is returned
		// so that subclasses can append further Property rows.
		Element element = Util.Dom.createElementNs(parent, "CardComponent");
		element.setAttribute("Type", caption);
		parent.appendChild(element);
		generatePropertyReport(element, "AID", getAid().toString(false));
		ICardComponentProperties properties = getProperties();
		if (properties.getLifeCycleState() != null) {
			generatePropertyReport(element, "Life cycle state", properties.getLifeCycleState().toString());
		}
		GpPrivileges privileges = properties.getPrivileges();
		if (privileges != null) {
			// Privileges are rendered for the GlobalPlatform version held in the same properties
			// object.
			generatePropertyReport(element, "Privileges", privileges.toString(properties.getGpVersion()));
		}
		if (_associatedSecurityDomainAid != null) {
			generatePropertyReport(element, "Associated security domain", _associatedSecurityDomainAid.toString(false));
		}
		return element;
	}

	/**
	 * Appends a Property element with the given name and value.
	 */
	protected Element generatePropertyReport(Element parent, String name, String value) {
		Element element = Util.Dom.createElementNs(parent, "Property");
		element.setAttribute("Name", name);
		element.setTextContent(value);
		parent.appendChild(element);
		return element;
	}

	public abstract Element generateReport(Element parent)
		throws XmlSaveException;

	public Aid getAid() {
		return _implementation.getAid();
	}

	public Aid getAssociatedSecurityDomainAid() {
		return _associatedSecurityDomainAid;
	}

	protected abstract CardComponentSubset getCardComponentSubset();

	public ICardComponent getImplementation() {
		return _implementation;
	}

	public Object getMiscData(String key) {
		return _miscData.get(key);
	}

	public ICardComponentProperties getProperties() {
		return _implementation.getProperties();
	}

	public String getTypeId() {
		// Gives the subset name, which CardComponentSubset.from(String) maps back to the same
		// shared instance.
		return getCardComponentSubset().toString();
	}

	public void setAssociatedSecurityDomainAid(Aid associatedSecurityDomainAid) {
		_associatedSecurityDomainAid = associatedSecurityDomainAid;
	}

	public void setMiscData(String key, Object data) {
		_miscData.put(key, data);
	}

	void setProperties(ICardComponentProperties properties) {
		_implementation.setProperties(properties);
	}

	public String toString() {
		return getAid().toString();
	}
}
