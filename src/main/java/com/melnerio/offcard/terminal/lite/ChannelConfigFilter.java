package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.util.Util;

import java.util.ArrayList;
import java.util.List;

/** Base class for all channel filters to select an array of channel
  * configurations.
  */
public abstract class ChannelConfigFilter implements IChannelConfigFilter
{
  /** Checks whether the given channel configuration matches with the requirements
    * of the called filter.
    * @param channelConfig channel configuration that is checked against the filter
    * @return <code>true</code> if the configuration matches and
    * <code>false</code> otherwise.
    * @see IChannelConfig
    */
  protected abstract boolean match(IChannelConfig channelConfig);

  /** See {@link IChannelConfigFilter#match} for detailed description.
    */
  public IChannelConfig[] match(IChannelConfig[] channelConfigs)
  {
    // Matching configurations keep their input order.
    List matching = new ArrayList();
    for (int i=0; i<channelConfigs.length; ++i)
    {
      if (match(channelConfigs[i]))
        matching.add(channelConfigs[i]);
    }

    // The input's runtime element type is passed on, so the result can be cast back to the array
    // type the caller passed in.
    return (IChannelConfig[])Util.toArray(matching, channelConfigs.getClass().getComponentType());
  }
}
