/*
 * Carries one change of the card component cache to its listeners. Each event holds a type code
 * and the proxy as its source. A property change also holds the old and new value, and a merged
 * security domain listing holds the status subset that was merged. The getters only read what a
 * constructor set, and values no constructor set stay null.
 */
package com.melnerio.offcard.gp.open;

import com.melnerio.offcard.gp.card.components.ICardComponent;

import java.util.EventObject;

/**
 * Tells the listeners of the card component cache what changed. The type codes: 1 added,
 * 2 removed, 64 a GET STATUS listing of a security domain was merged, 128 properties updated,
 * 129 AID changed, 131 life cycle state changed, 132 privileges changed; 192 is an update made
 * while merging a listing, reported once by the 64 event.
 */
public class CardComponentEvent
	extends EventObject
{
	private static final long serialVersionUID = 1L;

	public static final int Added = 1;
	public static final int Removed = 2;

	private int _type;
	private Object _oldValue;
	private Object _newValue;
	/**
	 * Transient, so an event that was serialized and read back returns null from getStatusSubset.
	 */
	private transient ICardComponent.IStatusSubset _statusSubset;

	public CardComponentEvent(int type, CardComponentProxy component)
	{
		super(component);
		_type = type;
	}

	public CardComponentEvent(int type, CardComponentProxy component, Object oldValue, Object newValue)
	{
		this(type, component);
		_oldValue = oldValue;
		_newValue = newValue;
	}

	public CardComponentEvent(int type, SecurityDomainProxy securityDomain, ICardComponent.IStatusSubset statusSubset)
	{
		this(type, securityDomain);
		_statusSubset = statusSubset;
	}

	public int getType()
	{
		return _type;
	}

	public CardComponentProxy getCardComponent()
	{
		// The cast holds because every constructor passes a CardComponentProxy, or a subclass of
		// it, as the event source.
		return (CardComponentProxy)getSource();
	}

	public Object getOldValue()
	{
		return _oldValue;
	}

	public Object getNewValue()
	{
		return _newValue;
	}

	public ICardComponent.IStatusSubset getStatusSubset()
	{
		return _statusSubset;
	}
}
