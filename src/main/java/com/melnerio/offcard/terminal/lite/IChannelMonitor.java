/*
 * Watches a channel's slot apart from any card connection. It reports card presence, connection
 * status and liveness, and waits with a timeout for cards to appear or leave or for the status to
 * change. It sends control commands, informs control listeners, and can open a card channel.
 * SlotChannel creates these monitors, tracks them, and removes each one in closeMonitor.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.IController;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

public interface IChannelMonitor extends IController
{
  public abstract void addControlListener(IControlListener listener);

  public abstract void close()
    throws ChannelStateException;

  public abstract Bytes control(Bytes command)
    throws TerminalException;

  public abstract IChannelConfig getChannelConfig();

  public abstract IConnectionStatus getConnectionStatus()
    throws TerminalException;

  public abstract boolean isAlive()
    throws TerminalException;

  public abstract boolean isCardPresent()
    throws TerminalException;

  public abstract boolean isConnected()
    throws TerminalException;

  public abstract ICardChannel openChannel()
    throws TerminalException;

  public abstract void removeAllControlListeners();

  public abstract void removeControlListener(IControlListener listener);

  public abstract boolean waitForCardAbsent(int timeout)
    throws TerminalException;

  public abstract boolean waitForCardPresent(int timeout)
    throws TerminalException;

  public abstract boolean waitForConnectionStatusChange(int timeout, IConnectionStatus status)
    throws TerminalException;
}
