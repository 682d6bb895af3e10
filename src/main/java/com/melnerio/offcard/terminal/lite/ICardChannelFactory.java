/*
 * Declares the entry point for channels: start up and reconfigure with a configuration string,
 * list the channel configs, open a card channel or a monitor for one of them, and shut down.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.pccti.PcctiException;
import com.melnerio.offcard.terminal.pcsc.PcscException;

public abstract interface ICardChannelFactory
{
  public abstract ChannelConfig[] getChannelList()
    throws TerminalException;

  public abstract ICardChannel openChannel(IChannelConfig config)
    throws TerminalException;

  public abstract IChannelMonitor openMonitor(IChannelConfig config)
    throws TerminalException;

  public abstract void reconfigure(String configuration);

  public abstract void shutdown();

  public abstract void startup(String configuration)
    throws PcctiException, PcscException;
}
