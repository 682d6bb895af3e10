package com.melnerio.offcard.terminal.lite;

/** Interface for listening to sent command sequence or received reply sequence
  * events.
  */
public interface IApduListener extends IChannelListener
{
  /** Indicates that a reply sequence has been received.
    * @param event an event object that describes the source of the event
    * and a copy of the received reply.
    */
  public void apduReceived(ApduEvent event);

  /** Indicates that a command has been forwarded to a facility.
    * @param event an event object that describes the source of the event
    * and a copy of the forwarded command.
    */
  public void apduSent(ApduEvent event);
}
