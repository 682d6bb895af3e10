package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Base class for IChannels
 *
 */
public abstract class Channel implements IChannel {

  /**
   * Internal type for normal sending.
   */
  private class InternalSender implements ISender {

    /**
     * {@inheritDoc}
     */
    @Override
    public Bytes send(Bytes command) throws TerminalException {
      // Calls the subclass implementation directly. The open check has already run in
      // Channel.send.
      return Channel.this.internalSend(command);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResponseApdu send(CommandApdu command) throws TerminalException {
      return Channel.this.internalSend(command);
    }
  }

  /** Flag whether channel is open */
  protected volatile boolean _isOpen = true;

  /** Channel related state. */
  protected volatile Object _state = null;

  /**
   * ISender implementation for normal sending.
   */
  protected final InternalSender _internalSender = new InternalSender();

  /**
   * Current ISender.
   */
  protected volatile ISender _currentSender = _internalSender;

  /**
   * Protected default constructor for subclasses.
   */
  protected Channel() {
    // nothing to do
  }

  /**
   * Convenience method to determine whether channel is open.
   * If the channel is not open, an <code>ChannelStateException</code> is thrown.
   *
   * @param resetState clear the channel specific state.
   * @throws ChannelStateException Thrown if channel is closed.
   */
  protected void assertOpen(boolean resetState) throws ChannelStateException {
    // State is cleared before the open check, so even a call rejected on a closed channel discards
    // it.
    if (resetState) {
      _state = null;
    }
    if (!_isOpen) {
      throw new ChannelStateException("channel not open");
    }
  }

  /**
   * Convenience method to determine whether channel is open.
   * If the channel is not open, an <code>ChannelStateException</code> is thrown.
   *
   * @throws ChannelStateException Thrown if channel is closed.
   */
  protected void assertOpen() throws ChannelStateException {
    // A reset therefore drops the channel state. Send calls assertOpen(false), so the state set
    // earlier outlives it.
    assertOpen(true);
  }

  /**
   * Returns channel related state.
   *
   * @return Channel related state.
   */
  @Override
  public Object getChannelState() {
    return _state;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public abstract IResetInfo getResetInfo();

  /**
   * Internal reset method to be implemented in channel types.
   *
   * @param parameter The reset parameters.
   * @throws TerminalException On any error.
   */
  protected abstract void internalReset(String parameter) throws TerminalException;

  /**
   * Actually sends a command.
   *
   * @param command The command to be sent
   * @return The response received.
   * @throws TerminalException On any communication error.
   */
  protected abstract Bytes internalSend(final Bytes command) throws TerminalException;

  /**
   * Actually sends a command. Default implementation of the case apdu.
   *
   * @param command The command to be sent
   * @return The response received.
   * @throws TerminalException On any communication error.
   */
  protected ResponseApdu internalSend(final CommandApdu command) throws TerminalException {
    // The default encodes the APDU, sends the raw bytes and wraps the reply via
    // ResponseApdu.createChecked. Subclasses only need the Bytes variant.
    return ResponseApdu.createChecked(internalSend(command.toBytes()));
  }

  /**
   * {@inheritDoc}
   *
   * @see com.melnerio.offcard.terminal.IChannel#reset(String parameters)
   */
  @Override
  public void reset(String parameter) throws TerminalException {
    // Clears channel state and rejects closed channels before the subclass reset runs.
    assertOpen();
    internalReset(parameter);
  }

  /**
   * Forwards to {@link #_currentSender}.
   */
  @Override
  public Bytes send(final Bytes command) throws TerminalException {
    assertOpen(false);
    // _currentSender is _internalSender unless replaced. It is volatile so a swapped sender is
    // seen by other threads.
    return _currentSender.send(command);
  }

  /**
   * Forwards to {@link #_currentSender}.
   */
  @Override
  public ResponseApdu send(final CommandApdu command) throws TerminalException {
    assertOpen(false);
    return _currentSender.send(command);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setChannelState(Object state) {
    _state = state;
  }

  /**
   * Not supported for plain channels.
   *
   * @inheritDoc
   *
   * @see com.melnerio.offcard.terminal.ISender#sendSimple(com.melnerio.offcard.util.CommandApdu, com.melnerio.offcard.util.Bytes)
   */
  @Override
  public ResponseApdu sendSimple(CommandApdu command, Bytes sddTcf) {
    // Plain channels always return null here, so callers must handle a null response.
    return null;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.melnerio.offcard.terminal.ISender#appendMac(com.melnerio.offcard.util.CommandApdu)
   */
  @Override
  public CommandApdu appendMac(CommandApdu command) {
    // Always null; plain channels add no MAC.
    return null;
  }
}
