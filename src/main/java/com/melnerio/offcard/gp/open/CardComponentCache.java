/*
 * Keeps card component proxies in a map keyed by AID in insertion order, holds the issuer security
 * domain apart from that map, and marks proxies alive while they are cached. Lookups check the map
 * first and then the issuer domain. The typed getters and the association queries filter the map's
 * values by subset and class. Adding and removing notify listeners unless told not to, while clear
 * and the setters fire no event.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.util.Aid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The card components a card environment knows, by AID, with the issuer security domain and the
 * currently selected applet. Changes are reported to the registered listeners.
 */
public class CardComponentCache
	implements ICardComponentListener {

	/**
	 * Insertion order is kept; re-adding an AID replaces the proxy but keeps its original
	 * position.
	 */
	private Map _components = new LinkedHashMap();
	/**
	 * Held outside the map; only getCardComponent, getSecurityDomain, getCardComponents and the
	 * association lookups consult it.
	 */
	private IssuerSecurityDomainProxy _issuerSecurityDomain;
	private CardAppletProxy _selectedCardApplet;
	private List _listeners = new ArrayList();

	public void addCardComponent(CardComponentProxy component) {
		addCardComponent(component, true);
	}

	public void addCardComponent(CardComponentProxy component, boolean notify) {
		// The proxy is marked alive before listeners hear of it.
		component._alive = true;
		_components.put(component.getAid(), component);
		if (notify) {
			fireCardComponentEvent(new CardComponentEvent(CardComponentEvent.Added, component));
		}
	}

	public void addCardComponentListener(ICardComponentListener listener) {
		_listeners.add(listener);
	}

	public void removeCardComponentListener(ICardComponentListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * A cache listening to another one passes its events on.
	 */
	public void cardComponentChanged(CardComponentEvent event) {
		// Events are passed on unchanged, so listeners here see the other cache's events as if
		// this one raised them.
		fireCardComponentEvent(event);
	}

	/**
	 * Forgets all components; their proxies are no longer alive.
	 */
	public void clear() {
		// Proxies are marked dead before the references are dropped, so holders can tell they are
		// stale; listeners stay registered and no event is fired.
		for (Iterator i = _components.values().iterator(); i.hasNext();) {
			((CardComponentProxy)i.next())._alive = false;
		}
		if (_issuerSecurityDomain != null) {
			_issuerSecurityDomain._alive = false;
		}
		_components.clear();
		_issuerSecurityDomain = null;
		_selectedCardApplet = null;
	}

	public void fireCardComponentEvent(CardComponentEvent event) {
		// Listeners are copied first so one can add or remove listeners while being notified
		// without breaking the iteration; a listener that throws stops delivery to the rest.
		ICardComponentListener[] listeners =
			(ICardComponentListener[])_listeners.toArray(new ICardComponentListener[_listeners.size()]);
		for (int i = 0; i < listeners.length; i++) {
			listeners[i].cardComponentChanged(event);
		}
	}

	/**
	 * The cached component with the AID, the issuer security domain included.
	 */
	public CardComponentProxy getCardComponent(Aid aid) {
		if (aid == null) {
			return null;
		}
		CardComponentProxy result = (CardComponentProxy)_components.get(aid);
		// The issuer domain is matched only when the map has no entry for the AID.
		if (result == null && _issuerSecurityDomain != null && aid.equals(_issuerSecurityDomain.getAid())) {
			result = _issuerSecurityDomain;
		}
		return result;
	}

	/**
	 * @param mustExist true to throw IllegalArgumentException instead of returning null
	 */
	public CardAppletProxy getCardApplet(Aid aid, boolean mustExist) {
		CardComponentProxy result = getCardComponent(aid);
		// A component of another kind with that AID counts as absent.
		if (!(result instanceof CardAppletProxy)) {
			result = null;
		}
		if (result == null && mustExist) {
			throw new IllegalArgumentException("unknown card applet " + aid);
		}
		return (CardAppletProxy)result;
	}

	/**
	 * @param aid the security domain AID; null stands for the issuer security domain
	 * @param mustExist true to throw IllegalArgumentException instead of returning null
	 */
	public SecurityDomainProxy getSecurityDomain(Aid aid, boolean mustExist) {
		// A null AID returns the issuer domain, subject to the same type check; with mustExist the
		// message then reads "unknown security domain null".
		CardComponentProxy result = (aid == null) ? _issuerSecurityDomain : getCardComponent(aid);
		if (!(result instanceof SecurityDomainProxy)) {
			result = null;
		}
		if (result == null && mustExist) {
			throw new IllegalArgumentException("unknown security domain " + aid);
		}
		return (SecurityDomainProxy)result;
	}

	public CardPackageProxy getCardPackage(Aid aid) {
		CardComponentProxy result = getCardComponent(aid);
		return (result instanceof CardPackageProxy) ? (CardPackageProxy)result : null;
	}

	/**
	 * The cached applets, security domains excluded.
	 */
	public CardAppletProxy[] getCardApplets() {
		// Only map entries are looked at, so the separately held issuer domain is not among them.
		return (CardAppletProxy[])filter(getCachedComponents(), CardComponentSubset.Applets, new CardAppletProxy[0]);
	}

	public CardPackageProxy[] getCardPackages() {
		return (CardPackageProxy[])filter(getCachedComponents(), CardComponentSubset.Packages, new CardPackageProxy[0]);
	}

	/**
	 * The cached supplementary security domains.
	 */
	public SecurityDomainProxy[] getSecurityDomains() {
		return (SecurityDomainProxy[])filter(getCachedComponents(), CardComponentSubset.SecurityDomains,
			new SecurityDomainProxy[0]);
	}

	private CardComponentProxy[] getCachedComponents() {
		return (CardComponentProxy[])_components.values().toArray(new CardComponentProxy[_components.size()]);
	}

	public CardComponentProxy[] getCardComponents(CardComponentSubset subset) {
		List result = new ArrayList();
		// Unlike the typed getters, this puts the issuer domain first, and the contains check
		// keeps it from appearing twice when it is also in the map; security domains are not
		// dropped from Applets here.
		if (_issuerSecurityDomain != null && subset.isInSubset(_issuerSecurityDomain)) {
			result.add(_issuerSecurityDomain);
		}
		for (Iterator i = _components.values().iterator(); i.hasNext();) {
			CardComponentProxy component = (CardComponentProxy)i.next();
			if (subset.isInSubset(component) && !result.contains(component)) {
				result.add(component);
			}
		}
		return (CardComponentProxy[])result.toArray(new CardComponentProxy[result.size()]);
	}

	/**
	 * The components of the subset associated with the security domain, directly or through
	 * security domains associated with it.
	 */
	public CardComponentProxy[] getAllAssociatedCardComponents(CardComponentSubset subset, Aid securityDomainAid) {
		List domains = new ArrayList();
		// domains is both the queue and the visited list, so each domain is expanded once and
		// cyclic associations terminate; a null AID starts from the issuer domain. E.g. from the
		// issuer: components with no association, including a domain D, then D's components.
		domains.add(securityDomainAid);
		List result = new ArrayList();
		for (int d = 0; d < domains.size(); d++) {
			CardComponentProxy[] associated = getAssociatedCardComponents((Aid)domains.get(d));
			for (int i = 0; i < associated.length; i++) {
				if (associated[i] instanceof SecurityDomainProxy && !domains.contains(associated[i].getAid())) {
					domains.add(associated[i].getAid());
				}
				if (subset.isInSubset(associated[i]) && !result.contains(associated[i])) {
					result.add(associated[i]);
				}
			}
		}
		return (CardComponentProxy[])result.toArray(new CardComponentProxy[result.size()]);
	}

	/**
	 * Components whose associated security domain is the given one; components associated with
	 * no domain belong to the issuer security domain.
	 */
	private CardComponentProxy[] getAssociatedCardComponents(Aid securityDomainAid) {
		// A null AID or the issuer's AID selects components with no associated domain; the
		// issuer's AID also picks up components associated with it by AID.
		boolean issuer = (securityDomainAid == null)
			|| (_issuerSecurityDomain != null && securityDomainAid.equals(_issuerSecurityDomain.getAid()));
		List result = new ArrayList();
		for (Iterator i = _components.values().iterator(); i.hasNext();) {
			CardComponentProxy component = (CardComponentProxy)i.next();
			Aid associated = component.getAssociatedSecurityDomainAid();
			if ((associated == null) ? issuer : associated.equals(securityDomainAid)) {
				result.add(component);
			}
		}
		return (CardComponentProxy[])result.toArray(new CardComponentProxy[result.size()]);
	}

	public CardAppletProxy[] getAssociatedCardApplets(Aid securityDomainAid) {
		return (CardAppletProxy[])filter(getAssociatedCardComponents(securityDomainAid), CardComponentSubset.Applets,
			new CardAppletProxy[0]);
	}

	public CardPackageProxy[] getAssociatedCardPackages(Aid securityDomainAid) {
		return (CardPackageProxy[])filter(getAssociatedCardComponents(securityDomainAid), CardComponentSubset.Packages,
			new CardPackageProxy[0]);
	}

	public SecurityDomainProxy[] getAssociatedSecurityDomains(Aid securityDomainAid) {
		return (SecurityDomainProxy[])filter(getAssociatedCardComponents(securityDomainAid),
			CardComponentSubset.SecurityDomains, new SecurityDomainProxy[0]);
	}

	/**
	 * Applet results leave security domains out, as getCardApplets does.
	 */
	private Object[] filter(CardComponentProxy[] components, CardComponentSubset subset, Object[] type) {
		List result = new ArrayList();
		for (int i = 0; i < components.length; i++) {
			if (subset.isInSubset(components[i])
				&& (subset != CardComponentSubset.Applets || !(components[i] instanceof SecurityDomainProxy))) {
				result.add(components[i]);
			}
		}
		// The passed array sets the element type of the result, so the caller's cast to e.g.
		// CardAppletProxy[] holds.
		return result.toArray(type);
	}

	public IssuerSecurityDomainProxy getIssuerSecurityDomain() {
		return _issuerSecurityDomain;
	}

	public void setIssuerSecurityDomain(IssuerSecurityDomainProxy issuerSecurityDomain) {
		// Unlike addCardComponent, this leaves _alive untouched and fires no event.
		_issuerSecurityDomain = issuerSecurityDomain;
	}

	public CardAppletProxy getSelectedCardApplet() {
		return _selectedCardApplet;
	}

	public void setSelectedCardApplet(CardAppletProxy selectedCardApplet) {
		_selectedCardApplet = selectedCardApplet;
	}

	public void removeCardComponent(Aid aid) {
		removeCardComponent(aid, true);
	}

	/**
	 * The removed proxy is no longer alive; if it was selected, nothing is selected.
	 */
	public void removeCardComponent(Aid aid, boolean notify) {
		CardComponentProxy component = (CardComponentProxy)_components.remove(aid);
		// An unknown AID is a no-op with no event; the separately held issuer domain is not
		// affected.
		if (component == null) {
			return;
		}
		component._alive = false;
		// Compared by identity, so only the very proxy that was selected is deselected.
		if (component == _selectedCardApplet) {
			_selectedCardApplet = null;
		}
		if (notify) {
			fireCardComponentEvent(new CardComponentEvent(CardComponentEvent.Removed, component));
		}
	}
}
