package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponentProperties;
import com.melnerio.offcard.gp.card.components.ICardPackage;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Proxy for a card package that keeps one applet-class proxy per applet-class AID in its
 * properties, and keeps those proxies in step whenever the properties change.
 */
public class CardPackageProxy
	extends CardComponentProxy {

	/**
	 * A list of the applet classes contained in this package.
	 */
	private List _appletClasses;

	/**
	 * Create a new card package proxy.
	 * 
	 * @param environment
	 * @param impl
	 */
	protected CardPackageProxy(GpEnvironment environment, ICardPackage impl) {
		super(environment, impl);
		// The list must exist before updateAppletClasses runs, because that method reads the
		// current entries before rebuilding them.
		_appletClasses = new ArrayList();
		_implementation = impl;
		updateAppletClasses(getProperties().getAppletClassAids());
	}
	
	/**
	 * Extend the base class method by updating the applet classes.
	 * 
	 * @param properties
	 */
	void addProperties(ICardComponentProperties properties) {
		super.addProperties(properties);
		// Rebuilt after merging so the proxies match the combined AIDs; proxies for AIDs that are
		// still listed are kept.
		updateAppletClasses(getProperties().getAppletClassAids());
	}

	/**
	 * @param parent
	 */
	protected void generatePackageReport(Element parent) {
		ICardComponentProperties properties = getProperties();
		try {
			// Any failure here, including a value of another type, is swallowed, so the report
			// simply has no Version entry.
			Bytes[] rawData = (Bytes[])properties.get(new Tag("CE"));
			if (rawData != null && rawData.length>0) {
				StringBuffer value = new StringBuffer();
				// The first two values of the first entry are joined with a dot, e.g. 2 and 1 give
				// "2.1".
				value.append(rawData[0].get(0)).append(".").append(rawData[0].get(1));
				generatePropertyReport(parent, "Version", value.toString());
			}
		} catch (Exception ignoreAsNotAvailableWithExpiredSD) {
		}
		
		Aid[] appletClassAids = properties.getAppletClassAids();
		for (int i=0; i<appletClassAids.length; i++) {
			generatePropertyReport(parent, "Applet class", appletClassAids[i].toString(true)).setTextContent(appletClassAids[i].toString());
		}
	}
	
	// docs: see base class
	public Element generateReport(Element parent) {
		Element result = generateComponentReport(parent, "Package");
		generatePackageReport(result);
		return result;
	}

	/**
	 * Access the applet classes contained in this package.
	 * 
	 * @return The array of classes.
	 */
	public CardAppletClassProxy[] getCardAppletClasses() {
		// Returns a new array, so callers cannot change the internal list through it.
		return (CardAppletClassProxy[])_appletClasses.toArray(new CardAppletClassProxy[_appletClasses.size()]);
	}

	/* (non-Javadoc)
	 * @see com.melnerio.offcard.gp.open.CardComponentProxy#getCardComponentSubset()
	 */
	// docs: see base class
	protected CardComponentSubset getCardComponentSubset() {
		return CardComponentSubset.Packages;
	}

	/**
	 * Retrieve the refined implementation.
	 * 
	 * @return The component implementation.
	 */
	ICardPackage getCardPackageImplementation() {
		return (ICardPackage)_implementation;
	}

	/**
	 * Replace the properties and update the applet classes.
	 * 
	 * @param properties
	 */
	void setProperties(ICardComponentProperties properties) {
		_implementation.setProperties(properties);
		updateAppletClasses(getProperties().getAppletClassAids());
	}

	/**
	 * Create/update the list of applet classes contained in this package.
	 * 
	 * @param classes
	 */
	private void updateAppletClasses(Aid[] classes) {
		
		// Create a list of the current classes.
		Map knownClasses = new HashMap();
		// Index the existing proxies by AID before clearing, so a listed AID gets its old proxy
		// back. Matching depends on Aid equality and hashing.
		for (Iterator actualClasses = _appletClasses.iterator(); actualClasses.hasNext();) {
			CardAppletClassProxy iterated = (CardAppletClassProxy)actualClasses.next();
			knownClasses.put(iterated.getAid(), iterated);			
		}
		
		_appletClasses.clear();
		// The new order follows the given array. AIDs no longer listed lose their proxy, and a
		// duplicate AID appears twice as the same proxy.
		for (int i = 0; i < classes.length; i++) {
			Aid iterated = classes[i];
			if (knownClasses.containsKey(iterated)) {
				_appletClasses.add(knownClasses.get(iterated));				
			} else {
				_appletClasses.add(new CardAppletClassProxy(this, iterated));
			}
		}
	}
}
