/*
 * Cloneable status telling whether a card is present and in use.
 */
package com.melnerio.offcard.terminal.lite;

public abstract interface IConnectionStatus extends Cloneable
{
  public abstract Object clone();

  public abstract boolean isPresent();

  public abstract boolean isInUse();
}
