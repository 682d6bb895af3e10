/*
 * Narrows an array of channel configs to those the filter matches.
 */
package com.melnerio.offcard.terminal.lite;

public abstract interface IChannelConfigFilter
{
  public abstract IChannelConfig[] match(IChannelConfig[] configs);
}
