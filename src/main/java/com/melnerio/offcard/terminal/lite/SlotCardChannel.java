/*
 * Gives callers a card-channel handle that forwards its operations to the SlotChannel that created
 * it, for as long as the handle is valid. SlotChannel calls invalidate when the card connection
 * ends. After that, operations that act on the card throw ChannelStateException, listener calls
 * are ignored, and queries return fixed values. The channel state is saved at invalidation, so it
 * can still be read and replaced afterwards. close passes the handle back to the slot channel,
 * which checks that it is the current channel before disconnecting.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.ITransportProtocolId;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

public class SlotCardChannel
  implements ICardChannel
{
  /**
   * Holds the state saved by invalidate; getChannelState returns it and setChannelState replaces
   * it once the handle is invalid.
   */
  protected volatile Object _closedState;
  /**
   * Set only in the constructor and cleared only by invalidate. It is volatile because every
   * method reads it without a lock.
   */
  protected volatile boolean _isValid;
  protected final ChannelConfig _modifiableConfig;
  protected final SlotChannel _slotChannel;
  protected final IChannelConfig _unmodifiableConfig;

  /**
   * Keeps the config from modifiableClone and returns only its unmodifiable form from
   * getChannelConfig.
   */
  protected SlotCardChannel(IChannelConfig config, SlotChannel slotChannel)
  {
    this._slotChannel = slotChannel;
    this._modifiableConfig = config.modifiableClone();
    this._unmodifiableConfig = this._modifiableConfig.unmodifiable();
    this._isValid = true;
  }

  public void addApduListener(IChannelListener listener)
  {
    if (this._isValid)
      this._slotChannel.addChannelListener(listener);
  }

  /**
   * Guards the operations that need the live connection; queries and listener methods test
   * _isValid themselves instead of throwing.
   */
  protected void assertValid()
    throws ChannelStateException
  {
    if (!this._isValid)
      throw new ChannelStateException("card channel is closed");
  }

  public void beginExclusive()
    throws TerminalException
  {
    assertValid();
    this._slotChannel.beginExclusive();
  }

  /**
   * Passing this lets closeChannel check that this handle is the slot channel's current one; on a
   * mismatch the handle is invalidated and ChannelStateException is thrown.
   */
  public void close(String disposition)
    throws TerminalException
  {
    assertValid();
    this._slotChannel.closeChannel(disposition, this);
  }

  public Bytes control(Bytes command)
    throws TerminalException
  {
    assertValid();
    return this._slotChannel.control(command);
  }

  public void endExclusive()
    throws TerminalException
  {
    assertValid();
    this._slotChannel.endExclusive();
  }

  public ITransportProtocolId getActiveProtocol()
  {
    if (this._isValid)
      return this._slotChannel.getActiveProtocol();
    return null;
  }

  public IChannelConfig getChannelConfig()
  {
    return this._unmodifiableConfig;
  }

  /**
   * Once invalid, returns the state saved by invalidate or a later setChannelState value instead
   * of the slot channel's state.
   */
  public Object getChannelState()
  {
    if (this._isValid)
      return this._slotChannel.getChannelState();
    return this._closedState;
  }

  public IResetInfo getResetInfo()
  {
    if (this._isValid)
      return this._slotChannel.getResetInfo();
    return null;
  }

  /**
   * Once invalid, reports true whatever the slot channel's setting was.
   */
  public boolean getT0Handling()
  {
    if (this._isValid)
      return this._slotChannel.getT0Handling();
    return true;
  }

  /**
   * Called by SlotChannel; only the first call acts. The state is read from the slot channel
   * before the flag is cleared, so later getChannelState calls return the saved value.
   */
  void invalidate()
  {
    if (this._isValid)
    {
      this._closedState = this._slotChannel.getChannelState();
      this._isValid = false;
    }
  }

  /**
   * A ChannelStateException or ChannelClosedException from the slot channel yields false; other
   * TerminalExceptions propagate.
   */
  public boolean isAlive()
    throws TerminalException
  {
    if (!this._isValid)
      return false;
    try
    {
      boolean connected = this._slotChannel.isConnected();
      return connected;
    }
    catch (ChannelStateException e)
    {
      return false;
    }
    catch (ChannelClosedException e) {
    }
    return false;
  }

  public void removeAllApduListeners()
  {
    if (this._isValid)
      this._slotChannel.removeAllChannelListeners();
  }

  public void removeApduListener(IChannelListener listener)
  {
    if (this._isValid)
      this._slotChannel.removeChannelListener(listener);
  }

  public void reset(String disposition)
    throws TerminalException
  {
    assertValid();
    this._slotChannel.reset(disposition);
  }

  public Bytes send(Bytes command)
    throws TerminalException
  {
    assertValid();
    return this._slotChannel.send(command);
  }

  public ResponseApdu send(CommandApdu command)
    throws TerminalException
  {
    assertValid();
    return this._slotChannel.send(command);
  }

  /**
   * Writes to the slot channel while valid and to _closedState afterwards, so a state set after
   * close is what getChannelState returns.
   */
  public void setChannelState(Object state)
  {
    if (this._isValid)
      this._slotChannel.setChannelState(state);
    else
      this._closedState = state;
  }

  public void setT0Handling(boolean enabled)
  {
    if (this._isValid)
      this._slotChannel.setT0Handling(enabled);
  }

@Override
public ResponseApdu sendSimple(CommandApdu comm, Bytes args) {
	return null;
}

@Override
public CommandApdu appendMac(CommandApdu comm) {
	return null;
}
}
