package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.Util;

/** A channel filter which is composed of a chain of any filters.
  */
public class ChannelConfigCascadeFilter implements IChannelConfigFilter
{
  private final IChannelConfigFilter[] _filters;

  /** Constructs a new channel filter with the given filters.
    * @param filters filters that are used to filter a given array
    * of channel configurations.
    */
  public ChannelConfigCascadeFilter(IChannelConfigFilter[] filters)
  {
    Util.assertParameter(filters);
    // The array is kept without copying, so later changes to it by the caller change this filter.
    _filters = filters;
  }

  /** See {@link IChannelConfigFilter#match} for detailed description.
    */
  public IChannelConfig[] match(IChannelConfig[] channelConfigs)
  {
    // Each filter receives the previous filter's result. With no filters, the input array itself
    // is returned.
    IChannelConfig[] matchingConfigs = channelConfigs;
    for (int i=0; i<_filters.length; ++i)
    {
      matchingConfigs = _filters[i].match(matchingConfigs);
    }

    return matchingConfigs;
  }
}
