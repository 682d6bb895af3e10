/*
 * Declares a card connection that is both a channel and a controller. It sends raw control
 * commands and brackets exclusive use with beginExclusive and endExclusive. It reports its active
 * protocol, liveness and config, switches T0 handling on or off, and manages APDU listeners.
 * Closing takes a disposition string.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.IController;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

public interface ICardChannel
  extends IChannel, IController
{
  public abstract void addApduListener(IChannelListener listener);

  public abstract void beginExclusive()
    throws TerminalException;

  public abstract void close(String disposition)
    throws TerminalException;

  public abstract Bytes control(Bytes command)
    throws TerminalException;

  public abstract void endExclusive()
    throws TerminalException;

  public abstract ITransportProtocolId getActiveProtocol();

  public abstract IChannelConfig getChannelConfig();

  public abstract boolean getT0Handling();

  public abstract boolean isAlive()
    throws TerminalException;

  public abstract void removeAllApduListeners();

  public abstract void removeApduListener(IChannelListener listener);

  public abstract void setT0Handling(boolean enabled);

  /**
   * String values for the disposition argument of close.
   */
  public abstract class Disposition
  {
    public static final String Eject = "Eject";
    public static final String Leave = "Leave";
    public static final String Reset = "Reset";
    public static final String Unpower = "Unpower";
  }
}
