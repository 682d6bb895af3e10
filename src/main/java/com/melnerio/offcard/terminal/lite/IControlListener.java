/*
 * Receives an ApduEvent for each control command sent and each response received.
 */
package com.melnerio.offcard.terminal.lite;

public abstract interface IControlListener
  extends IChannelListener
{
  public abstract void controlReceived(ApduEvent event);

  public abstract void controlSent(ApduEvent event);
}
