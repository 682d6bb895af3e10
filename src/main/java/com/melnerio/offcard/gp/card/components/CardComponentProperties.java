/*
 * Holds a component's attributes (AID, life cycle state, privileges, applet class AIDs, package
 * and associated SD AIDs) in a map keyed by TagId constants, with the GP version kept in a
 * separate field. The AID-taking constructors store only non-null arguments, and the setters
 * remove the key when given null, so a missing entry shows up as a null getter result. add merges
 * another object's entries over this one. get and getAppletClassAids return an empty array when no
 * applet class AIDs are stored.
 */
package com.melnerio.offcard.gp.card.components;

import com.melnerio.offcard.gp.util.GpLifeCycleState;
import com.melnerio.offcard.gp.util.GpPrivileges;
import com.melnerio.offcard.gp.util.GpVersion;
import com.melnerio.offcard.gp.util.IGpLifeCycleState;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of interface for modifying and accessing card component properties structures.
 * 
 */
public class CardComponentProperties implements ICardComponentProperties {

	/**
	 * Raw map whose getters cast on read, so a value of the wrong type under a TagId key fails
	 * with ClassCastException in the matching getter.
	 */
	private Map _properties = null;
	/**
	 * Kept outside the map, so getKeys and the key loop in add never include it.
	 */
	private GpVersion _gpVersion;

        /** Create object providing only component AID. */
  public CardComponentProperties(Aid componentAid) {
    _properties = new HashMap();
    if (componentAid != null)
      _properties.put(ICardComponentProperties.TagId.ComponentAid, componentAid);
  }

  /** Create object providing components AID and GpVersion. */
  public CardComponentProperties(Aid componentAid, GpVersion gpVersion) {
    _properties = new HashMap();
    if (componentAid != null)
      _properties.put(ICardComponentProperties.TagId.ComponentAid, componentAid);
    _gpVersion = gpVersion;
  }

  /** Create object providing all component configuration objects. */
  public CardComponentProperties(Aid componentAid, IGpLifeCycleState componentState,
  GpPrivileges privileges, Aid[] appletClassAid, GpVersion gpVersion ) {
    _properties = new HashMap();
    if (componentAid != null)
      _properties.put(ICardComponentProperties.TagId.ComponentAid, componentAid);
    if (componentState != null)
      _properties.put(ICardComponentProperties.TagId.LifeCycleState, componentState);
    if (privileges != null)
      _properties.put(ICardComponentProperties.TagId.Privileges, privileges);
    if (appletClassAid != null)
      _properties.put(ICardComponentProperties.TagId.AppletClassAid, appletClassAid);
    _gpVersion = gpVersion;
  }

  /** Create object from provide properties map. */
  public CardComponentProperties(Map properties, GpVersion gpVersion) {
    Util.assertParameter(properties);
    // The caller's map is kept, not copied. Later put and remove calls here change it, and the
    // caller's own changes show up here.
    _properties = properties;
    _gpVersion = gpVersion;
  }

  public void add(ICardComponentProperties props) {
    // Add properties from the given properties object to
    // the current properties map. Will keep already set properties
    // but add new properties or override their values.

    if (props != null) {
      // Update the current properties map
      Object[] keys = props.getKeys();
      // Keys from props overwrite equal keys here, while keys found only in this map stay.
      for (int i = 0; i < keys.length; i++)
        _properties.put(keys[i], props.get(keys[i]));

      // A null version in props leaves the current one in place.
      if (props.getGpVersion() != null)
        _gpVersion = props.getGpVersion();
    }
  }

	public Aid getAssociatedSdAid() {
		return (Aid) _properties.get(ICardComponentProperties.TagId.AssociatedSdAid);
	}
  
  public Aid getComponentAid() {
		return (Aid) _properties.get(ICardComponentProperties.TagId.ComponentAid);
	}

  public Aid[] getAppletClassAids() {
    Aid[] aids = (Aid[]) _properties.get(ICardComponentProperties.TagId.AppletClassAid);
    // Never null: when no applet class AIDs were stored, callers get a zero-length array.
    return (aids != null) ? aids : new Aid[0];
  }

  public GpVersion getGpVersion() {
    return _gpVersion;
  }

  public Object[] getKeys() {
    Set keys = _properties.keySet();
    // Snapshot array, so later map changes do not alter it.
    return keys.toArray(new Object[keys.size()]);
  }

  public IGpLifeCycleState getLifeCycleState() {
    return (IGpLifeCycleState) _properties.get(ICardComponentProperties.TagId.LifeCycleState);
  }

  public GpLifeCycleState.ContactlessActivationState getContactlessActivationState() {
    // Read under a plain string key that no constructor or setter here writes, so it is filled
    // only through the map constructor or add.
    return (GpLifeCycleState.ContactlessActivationState)_properties.get("ContactlessActivationState");
  }

  public Aid getPackageAid() {
    return (Aid) _properties.get(ICardComponentProperties.TagId.PackageAid);
  }

  public GpPrivileges getPrivileges() {
    return (GpPrivileges) _properties.get(ICardComponentProperties.TagId.Privileges);
  }

  public Object get(Object key) {
    // Routed through getAppletClassAids so this key yields an empty array instead of null.
    if (ICardComponentProperties.TagId.AppletClassAid.equals(key)) {
      return getAppletClassAids();
    }
    return _properties.get(key);
  }

  public void setLifeCycleState(IGpLifeCycleState lifeCycleState) {
    // Null removes the entry, so the getter returns null again rather than a stale value.
    if (lifeCycleState != null)
      _properties.put(ICardComponentProperties.TagId.LifeCycleState, lifeCycleState);
    else
      _properties.remove(ICardComponentProperties.TagId.LifeCycleState);
  }

  public void setPackageAid(Aid aid) {
    if (aid != null)
      _properties.put(ICardComponentProperties.TagId.PackageAid, aid);
    else
      _properties.remove(ICardComponentProperties.TagId.PackageAid);
  }

  public void setPrivileges(GpPrivileges privileges) {
    if (privileges != null)
      _properties.put(ICardComponentProperties.TagId.Privileges, privileges);
    else
      _properties.remove(ICardComponentProperties.TagId.Privileges);
  }
}
