package com.melnerio.offcard.terminal.lite;

import java.util.EventListener;

/// <summary>
/// A marker interface of any type of channel event listener.
/// </summary>
public abstract interface IChannelListener extends EventListener
{
}
