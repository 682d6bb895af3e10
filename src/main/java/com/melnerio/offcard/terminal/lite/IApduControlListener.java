package com.melnerio.offcard.terminal.lite;

/** Interface for listening to sent control sequence or received reply sequence events.
  */
public interface IApduControlListener extends IApduListener, IControlListener
{
}
