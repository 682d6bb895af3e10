/*
 * Builds card component objects by type and passes each the configuration set that the factory
 * keeps for that kind of component. Applet and GP applet components get the card properties, and
 * security domains get the SSD or ISD properties. The three sets are filled by the setters and
 * read on every create call, so they must be set before components are created if those components
 * are to pick them up.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.IProperties;
import com.melnerio.offcard.util.StringProperties;

/**
 * Factory for creating card component objects. 
 * 
 */
public class CardComponentFactory implements ICardComponentFactory {

  private static CardComponentFactory _instance = null;
  
  /**
   * Factory producing default components. Singleton object.
   */
  public static CardComponentFactory getInstance() {
    // Created on the first call and reused on every call after that.
    if (_instance == null) _instance = new CardComponentFactory();
    return _instance;
  }

	private IProperties _cardProperties = new StringProperties();
	private IProperties _isdProperties = new StringProperties();
	private IProperties _ssdProperties = new StringProperties();

  /** @see com.melnerio.offcard.gp.card.components.ICardComponentFactory */
	public ICardComponent create(ICardComponent.Type type, IChannel channel, Aid aid) {
		ICardComponent comp = null;

		// Each type is tested in turn and at most one branch matches. A package gets no channel
		// and no configure call.
		if (type == ICardComponent.Type.Package)
			comp = new CardPackage(aid);
      
		if (type == ICardComponent.Type.Applet) {
			comp = new CardApplet(channel, aid);
      // configure is skipped when the set is empty, so the component keeps the version its
      // constructor chose. CardApplet.configure overlays these keys on a clone of its current
      // version properties.
      if (!_cardProperties.isEmpty()) comp.configure(_cardProperties);
    }
      
		if (type == ICardComponent.Type.GpApplet) {
			comp = new GpApplet(channel, aid);
        if (!_cardProperties.isEmpty()) comp.configure(_cardProperties);
    }

		if (type == ICardComponent.Type.SecurityDomain) {
			comp = new GpSecurityDomain(channel, aid);
        if (!_ssdProperties.isEmpty()) comp.configure(_ssdProperties);
    }
      
		if (type == ICardComponent.Type.IssuerSecurityDomain) {
			comp = new GpIssuerSecurityDomain(channel, aid);
      if (!_isdProperties.isEmpty()) comp.configure(_isdProperties);
    }
      
		// A null or unhandled type leaves comp null and ends here.
		if (comp == null)
			throw new IllegalArgumentException("Illegal component type");
		return comp;
	}

  /**
   * Returns the live set, not a copy, so changes made through it affect every later create.
   */
  public IProperties getCardProperties() {
    return _cardProperties;
  }

	public IProperties getIsdProperties() {
		return _isdProperties;
	}
  
	public IProperties getSsdProperties() {
		return _ssdProperties;
	}

	public ISsdInstallData getSsdInstallData() {
		return null;
	}

	public void setCardProperties(IProperties props) {
		// Clearing first drops any keys that are not in props instead of merging with them. Each
		// value is read with getStringProperty, with a default of empty string.
		_cardProperties.clear();

		String[] keys = props.getKeys();
		for (int i = 0; i < keys.length; ++i)
			_cardProperties.setProperty(keys[i], props.getStringProperty(keys[i], ""));
	}

	public void setIsdProperties(IProperties props) {
		_isdProperties.clear();

		String[] keys = props.getKeys();
		for (int i = 0; i < keys.length; ++i)
			_isdProperties.setProperty(keys[i], props.getStringProperty(keys[i], ""));
	}

	public void setSsdProperties(IProperties props) {
		_ssdProperties.clear();

		String[] keys = props.getKeys();
		for (int i = 0; i < keys.length; ++i)
			_ssdProperties.setProperty(keys[i], props.getStringProperty(keys[i], ""));
	}

}
