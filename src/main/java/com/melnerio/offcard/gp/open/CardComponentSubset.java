/*
 * Keeps one registered instance per ICardComponent subset, indexed both by the subset object and
 * by its name, so either can be turned back into the shared instance. For a GET STATUS listing,
 * instances tell which component type an entry has, given its privileges. They also tell whether
 * an existing proxy belongs to the subset.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponent;
import com.melnerio.offcard.gp.util.GpPrivileges;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of card components as the open API sees it, wrapping one of the subsets of
 * ICardComponent. There is one instance per subset, so instances compare by identity, and the
 * name round-trips through from(String).
 */
public class CardComponentSubset
{
	/**
	 * Both maps must be declared above the constants. Static initializers run in source order, so
	 * a constant created first would find the maps null in its constructor and fail with
	 * NullPointerException.
	 */
	private static Map _subsetMap = new HashMap();
	private static Map _nameMap = new HashMap();

	public static final CardComponentSubset Applets = new CardComponentSubset(ICardComponent.Subset.Applets);
	public static final CardComponentSubset Packages = new CardComponentSubset(ICardComponent.Subset.Packages);
	public static final CardComponentSubset SecurityDomains = new CardComponentSubset(ICardComponent.Subset.SecurityDomains);
	public static final CardComponentSubset IssuerSecurityDomain = new CardComponentSubset(ICardComponent.Subset.IssuerSecurityDomain);
	public static final CardComponentSubset AllIssuerSecurityDomainComponents =
		new CardComponentSubset(ICardComponent.Subset.AllIssuerSecurityDomainComponents);

	static {
		// The other subsets GET STATUS works with, so that from() finds them too.
		new CardComponentSubset(ICardComponent.Subset.PackagesAppletClasses);
		new CardComponentSubset(ICardComponent.Subset.AppletsSecurityDomains);
		new CardComponentSubset(ICardComponent.Subset.AllSecurityDomainComponents);
		new CardComponentSubset(ICardComponent.Subset.AppletsSecurityDomainsPackagesAppletClassesComponents);
	}

	private ICardComponent.ISubset _subset;

	private CardComponentSubset(ICardComponent.ISubset subset)
	{
		_subset = subset;
		_subsetMap.put(subset, this);
		// A second subset with the same name would replace the first in this map, and from(String)
		// would then return the later one.
		_nameMap.put(subset.toString(), this);
	}

	public static CardComponentSubset from(ICardComponent.ISubset subset)
	{
		CardComponentSubset result = (CardComponentSubset)_subsetMap.get(subset);
		if (result == null) {
			throw new IllegalArgumentException("unknown card component subset " + subset);
		}
		return result;
	}

	public static CardComponentSubset from(String name)
	{
		CardComponentSubset result = (CardComponentSubset)_nameMap.get(name);
		if (result == null) {
			throw new IllegalArgumentException("unknown card component subset name " + name);
		}
		return result;
	}

	public ICardComponent.IStatusSubset[] getStatusSubsets()
	{
		return _subset.getStatusSubsets();
	}

	/**
	 * The type of a component listed in this subset: an applet entry whose privileges make it a
	 * security domain is a security domain.
	 */
	public ICardComponent.Type getType(GpPrivileges privileges)
	{
		// Only a status subset has a single component type; subsets that are not an IStatusSubset
		// are rejected.
		if (!(_subset instanceof ICardComponent.IStatusSubset)) {
			throw new IllegalStateException("subset " + this + " has more than one component type");
		}
		ICardComponent.Type type = ((ICardComponent.IStatusSubset)_subset).getType();
		// For example, an Applets entry whose privileges report isSecurityDomain yields
		// SecurityDomain. With null privileges it stays Applet, and no other type is ever changed.
		if (type == ICardComponent.Type.Applet && privileges != null && privileges.isSecurityDomain()) {
			return ICardComponent.Type.SecurityDomain;
		}
		return type;
	}

	/**
	 * Tells whether the proxy is of a kind this subset lists. Applet listings include security
	 * domains, since GET STATUS reports both together.
	 */
	public boolean isInSubset(CardComponentProxy proxy)
	{
		ICardComponent.IStatusSubset[] subsets = getStatusSubsets();
		// Returns on the first status subset that matches. The issuer security domain proxy
		// matches only a subset of type IssuerSecurityDomain, because the SecurityDomain and
		// Applet checks both exclude it.
		for (int i = 0; i < subsets.length; i++) {
			ICardComponent.Type type = subsets[i].getType();
			if (type == ICardComponent.Type.Package && proxy instanceof CardPackageProxy) {
				return true;
			}
			if (type == ICardComponent.Type.IssuerSecurityDomain && proxy instanceof IssuerSecurityDomainProxy) {
				return true;
			}
			if (type == ICardComponent.Type.SecurityDomain && proxy instanceof SecurityDomainProxy
				&& !(proxy instanceof IssuerSecurityDomainProxy)) {
				return true;
			}
			if (type == ICardComponent.Type.Applet && proxy instanceof CardAppletProxy
				&& !(proxy instanceof IssuerSecurityDomainProxy)) {
				return true;
			}
		}
		return false;
	}

	public String toString()
	{
		return _subset.toString();
	}
}
