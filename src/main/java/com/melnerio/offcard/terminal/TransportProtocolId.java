package com.melnerio.offcard.terminal;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores information about a card connection transportation protocol. 
 * 
 * Only supported transport protocol identifiers can be created.
 */
public class TransportProtocolId implements ITransportProtocolId
{
	/**
	 * Must stay above T0, T1 and Unknown. Static initializers run in textual order, and those
	 * constructors write into this map. If it were declared later, it would still be null and the
	 * class would fail to initialize.
	 */
	private static Map _nameMap = new HashMap();

	public static final TransportProtocolId T0 = new TransportProtocolId("T=0");
	public static final TransportProtocolId T1 = new TransportProtocolId("T=1");

	/**
	 * UnknownProtocolId registers itself under "Unknown", so from("Unknown") returns this
	 * instance.
	 */
	public static final ITransportProtocolId Unknown = new TransportProtocolId.UnknownProtocolId();	

	private String _name;

	/**
	 * Gets a transport protocol identifier object for a specified name.
	 * 
	 * @param name the name of the desired identifier object
	 * @return the identifier object for the specified name
	 */
	public static ITransportProtocolId from(String name)
	{
		// An unregistered name or null finds no entry and ends in IllegalArgumentException.
		ITransportProtocolId protocol = (ITransportProtocolId)_nameMap.get(name);
		if (protocol == null)
			throw new IllegalArgumentException("invalid protocol name");
		return protocol;
	}

	/**
	 * Creates a protocol identifier object with the specified name.
	 * <p>
	 * Note: The newly created object can be retrieved for future needs with a 
	 * call to {@link #from(String) TransportProtocolId.from(name)}.
	 * 
	 * @param name the name for the newly created identifier
	 */
	private TransportProtocolId(String name)
	{
		_name = name;
		_nameMap.put(name, this);
	}

	@Override public String toString()
	{
		return _name;
	}

	// inner class
	private static class UnknownProtocolId implements ITransportProtocolId
	{
		private static final String _name = "Unknown";

		private UnknownProtocolId()
		{
			_nameMap.put(_name, this);
		}

		public String toString()
		{
			return _name;
		}
	}
}
