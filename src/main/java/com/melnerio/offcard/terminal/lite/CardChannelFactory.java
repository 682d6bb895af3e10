package com.melnerio.offcard.terminal.lite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class CardChannelFactory implements ICardChannelFactory
{
	/**
	 * Volatile so that a filter set by setFilter is seen by other threads without locking. Null
	 * means no filtering.
	 */
	private volatile IChannelConfigFilter _filter = null;
	/**
	 * Holds IChannelConfig entries (see the cast below). getStaticChannelList reads it while
	 * holding this object's monitor.
	 */
	protected final List _staticChannelConfigs = new ArrayList();
	protected final Set _staticChannelNames = new HashSet();

	/**
	 * Applies the specified filter on the channelConfigs array.
	 * 
	 * @param channelConfigs the channel configurations to filter
	 * @return the resulting channel configurations matching the filter
	 */
	protected ChannelConfig[] filter(ChannelConfig[] channelConfigs)
	{
		// With no filter, the same array is returned, not a copy.
		if (_filter == null)
			return channelConfigs;
		// match must return an array whose runtime type is ChannelConfig[]; otherwise the cast
		// throws ClassCastException.
		return (ChannelConfig[])_filter.match(channelConfigs);
	}

	/**
	 * Retrieves modifiable copies of the static channel configurations,
	 * with this factory set as their creator.
	 * 
	 * @return list of ChannelConfig objects
	 */
	public synchronized ChannelConfig[] getStaticChannelList()
	{
		ChannelConfig[] configs = new ChannelConfig[_staticChannelConfigs.size()];

		for (int i = 0; i < configs.length; i++)
		{
			ChannelConfig cfg = ((IChannelConfig)_staticChannelConfigs.get(i)).modifiableClone();
			// The creator is the runtime class name of the concrete factory, not
			// CardChannelFactory.
			cfg.setCreator(this.getClass().getName());
			configs[i] = cfg;
		}
		return configs;
	}

	/**
	 * Reconfigures the factory with the specified set of static channel configurations.
	 *
	 * @param staticChannelConfigs array of IChannelConfig containing the list of
	 *                             static configurations for the newly configured factory
	 */
	public abstract void reconfigure(IChannelConfig[] staticChannelConfigs);

	/**
     * Sets a filter to be applied upon enumerated channel configurations.
     * By default no filter exists and all configurations are returned. 
     * If a filter is set, only configurations matching it are returned.
     * 
     * @param filter the filter to set
     */
    public void setFilter(IChannelConfigFilter filter)
    {
    	_filter = filter;
    }
}
