package com.melnerio.offcard.terminal.swp.lite;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IConnectionStatus;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;
import com.melnerio.offcard.terminal.swp.SwpException;
import com.melnerio.offcard.terminal.swp.SwpJni;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * An implementation of slot channels (see {@link com.melnerio.offcard.terminal.lite.SlotChannel}) based on the low-level
 * SWP API (see {@link com.melnerio.offcard.terminal.swp.SwpJni}).
 * 
 */
public class SwpSlotChannel extends SlotChannel
{
    // reader state bits: exclusive (0x80) | in use (0x100)
    private static final int _ReaderStateInuse = 0x180;

    /**
     * Maps T0 to 1 and T1 to 2 in the caller's order, so connect attempts follow preference, and
     * drops every other id. Null or empty input gives null, meaning no preference. Input holding
     * only other ids gives a zero-length array, not null, so internalConnect tries nothing and
     * throws "preferred protocol(s) not supported". Example: {T1, Unknown, T0} gives {2, 1}.
     */
    private static int[] getSwpPreferredProtocols(TransportProtocolId[] preferredProtocols)
    {
        if (preferredProtocols == null)
        {
            return null;
        }

        if (preferredProtocols.length == 0)
        {
            return null;
        }

        // The first pass only counts matches so the result array has no unused slots.
        int n = 0;
        for (int i = 0; i < preferredProtocols.length; i++)
        {
            if (preferredProtocols[i] == TransportProtocolId.T0 ||
                preferredProtocols[i] == TransportProtocolId.T1)
            {
                n++;
            }
        }

        int[] swpPreferredProtocols = new int[n];
        int k = 0;
        for (int i = 0; i < preferredProtocols.length; i++)
        {
            if (preferredProtocols[i] == TransportProtocolId.T0)
            {
                swpPreferredProtocols[k++] = 1;
            }
            else if (preferredProtocols[i] == TransportProtocolId.T1)
            {
                swpPreferredProtocols[k++] = 2;
            }
        }

        return swpPreferredProtocols;
    }

    /**
     * Only the exact, case-sensitive strings "Shared" (2) and "Exclusive" (1) are accepted; null
     * also throws IllegalArgumentException.
     */
    private static int getSwpSharedMode(String accessMode)
    {
        if ("Shared".equals(accessMode))
        {
            return 2;
        }
        else if ("Exclusive".equals(accessMode))
        {
            return 1;
        }
        else
        {
            throw new IllegalArgumentException("illegal access mode");
        }
    }

    private final long _context;
    /**
     * Nesting depth of exclusive blocks. The SWP transaction is begun only on the step from 0 to 1
     * and ended only on the step from 1 to 0.
     */
    private volatile int _exclusiveCount = 0;

    /**
     * Card handle; 0 means no card connection, and every card operation checks it first.
     */
    private volatile long _hCard = 0;
    private final SwpJni _swp;
    private final int _shareMode;

    /**
     * Protocol code from connect or reconnect: 1 for T=0, 2 for T=1, 0 with no card. It is passed
     * to transmit and enables the T=0 Le stripping.
     */
    private volatile int _swpProtocol;
    /**
     * Kept from the last connect so internalReset renegotiates in the same order.
     */
    private volatile int[] _preferredProtocols = null;

    /**
     * Creates a new channel.
     * 
     * @param channelConfig
     *            the desired channel configuration, see {@link com.melnerio.offcard.terminal.lite.SlotChannel#getChannelConfig()}
     * @throws SwpException
     *             in case of SWP errors
     */
    SwpSlotChannel(IChannelConfig channelConfig) throws SwpException
    {
        super(channelConfig);

        _shareMode = getSwpSharedMode(getChannelConfig().getAccessMode());
        _swp = new SwpJni();

        int scope = SwpJni.Scope.from(channelConfig.getParameter("Scope"));
        _context = _swp.establishContext(scope);

        try
        {
            // Probes the reader by name so a bad slot name fails here instead of on first use. On
            // failure the context is released here because no object exists to close it later. A
            // failed release is ignored so the original error is the one rethrown.
            _swp.getStatus(_context, 0, getChannelConfig().getName(), 0);
        }
        catch (SwpException e)
        {
            try
            {
                _swp.releaseContext(_context);
            }
            catch (SwpException ignore)
            {
            }

            throw e;
        }
    }

    /**
     * Ends the transaction if this cardChannel was inside an exclusive mode. Any exceptions are ignored.
     */
    private void assertEndExclusive()
    {
        // Ends the SWP transaction at most once whatever the nesting depth. The count is cleared
        // even without a handle, so the next begin opens a fresh transaction.
        if (_hCard != 0 && _exclusiveCount > 0)
        {
            try
            {
                _swp.endTransaction(_hCard, 0);
            }
            catch (Exception e)
            {
                // ignore
            }
        }
        _exclusiveCount = 0;
    }

    /**
     * Disposition codes: Leave 0, Reset 1, Unpower 2, Eject 3. Any other value, including null,
     * throws.
     */
    private int getDispositionResetMode(String disposition)
    {
        if ("Leave".equals(disposition))
        {
            return 0;
        }

        if ("Reset".equals(disposition))
        {
            return 1;
        }

        if ("Unpower".equals(disposition))
        {
            return 2;
        }

        if ("Eject".equals(disposition))
        {
            return 3;
        }

        throw new IllegalArgumentException("unsupported disposition: " + disposition);
    }

    /**
     * Same codes as for disposition, but Eject is rejected here.
     */
    private int getInitializationResetMode(String initialization)
    {
        if ("Leave".equals(initialization))
        {
            return 0;
        }

        if ("Reset".equals(initialization))
        {
            return 1;
        }

        if ("Unpower".equals(initialization))
        {
            return 2;
        }

        throw new IllegalArgumentException("unknown initialization: " + initialization);
    }

    protected SlotChannelManager getManager()
    {
        return SwpSlotChannelManager.getInstance();
    }

    /**
     * Starts an exclusive block. This call is forwarded to the low-level SWP API, see {@link com.melnerio.offcard.terminal.swp.SwpJni}. {@inheritDoc}
     */
    protected void internalBeginExclusive() throws ChannelClosedException, ChannelStateException, SwpException
    {
        try
        {
            // The write lock makes the count check and beginTransaction atomic against concurrent
            // begin and end calls.
            _channelLock.lockWrite();
            try
            {
                assertOpen(false);

                if (_hCard == 0)
                {
                    throw new ChannelStateException("card channel is closed");
                }

                // Only the outermost begin opens the SWP transaction; nested calls just raise the
                // count.
                if (_exclusiveCount == 0)
                {
                    _swp.beginTransaction(_hCard);
                }
                _exclusiveCount++;
            }
            finally
            {
                _channelLock.unlock();
            }
        }
        catch (SwpException e)
        {
            // swpCleanup returns true when the card channel was dropped, so a dead handle surfaces
            // as ChannelClosedException instead of the raw SWP error.
            if (swpCleanup(e))
            {
                throw new ChannelClosedException(e);
            }
            throw e;
        }
    }

    /**
     * Checks to see whether the channel to the card should be considered closed. This method may close the channel as a side effect. {@inheritDoc}
     * 
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalCheckChannelClosed()
     */
    protected boolean internalCheckChannelClosed() throws ChannelClosedException
    {
        // No handle counts as closed; protocol and depth are reset so stale values cannot carry
        // into the next connect.
        if (_hCard == 0)
        {
            _swpProtocol = 0;
            _exclusiveCount = 0;
            return true;
        }

        try
        {
            int[] state = new int[1];
            _swp.status(_hCard, state);

            // states 4, 5 and 6 mean the card is still connected
            switch (state[0])
            {
                case 4:
                case 5:
                case 6:
                    return false;
            }

            // Any other state counts as a lost connection, so the handle is released and later
            // calls see a closed channel.
            assertEndExclusive();
            swpReleaseCard();
            return true;
        }
        catch (SwpException e)
        {
            // Slot loss is escalated, and card loss is handled like a closed card. Any other SWP
            // error falls through and reports the channel as still open.
            if (e.isSlotChannelClosed())
            {
                throw new ChannelClosedException(e);
            }
            else if (e.isCardChannelClosed())
            {
                assertEndExclusive();
                swpReleaseCard();
                return true;
            }
        }

        return false;
    }

    /**
     * Check to see whether this slot is closed. {@inheritDoc}
     * 
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalCheckSlotClosed()
     */
    protected boolean internalCheckSlotClosed()
    {
        try
        {
            // Non-blocking poll: timeout 0 and known state 0.
            int readerState = _swp.getStatus(_context, 0, getChannelConfig().getName(), 0);
            if ((readerState & _ReaderStateInuse) == 0)
            {
                // if inuse is false we drop any open card.
                if (_channel != null)
                {
                    // The card is released before the channel object is invalidated, so no handle
                    // outlives it.
                    assertEndExclusive();
                    swpReleaseCard();
                    invalidateChannel();
                }
            }
        }
        catch (SwpException e)
        {
            // Only slot loss reports the slot closed; card loss drops the card channel but keeps
            // the slot open.
            if (e.isSlotChannelClosed())
            {
                return true;
            }
            if (e.isCardChannelClosed() && _channel != null)
            {
                // drop existing channel
                assertEndExclusive();
                swpReleaseCard();
                invalidateChannel();
            }
        }

        return false;
    }

    /**
     * Closes the slot: ends any exclusive block, releases the card and releases the SWP context.
     * Any exceptions thrown while releasing are silently ignored. {@inheritDoc}
     */
    protected void internalCloseSlot()
    {
        // The card handle is released before the context it was connected through.
        assertEndExclusive();
        swpReleaseCard();

        if (_context != 0)
        {
            try
            {
                _swp.releaseContext(_context);
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Opens a channel to the specified terminal slot. The call is forwarded to the low-level SWP API (see {@link com.melnerio.offcard.terminal.swp.SwpJni}).
     * {@inheritDoc}
     */
    protected void internalConnect(IChannelConfig channelConfig)
    {
        try
        {
            _preferredProtocols = getSwpPreferredProtocols(getChannelConfig().getPreferredProtocols());
            // Waiting first keeps connect from failing at once with "no card" when an open timeout
            // is configured.
            waitForCardToConnect(channelConfig);

            int protocol[] = new int[1];

            if (_preferredProtocols != null)
            {
                // try each preferred protocol and return on success, continue on failure
                SwpException lastError = null;
                // Each attempt offers one protocol code, and connect writes the negotiated code
                // back into protocol[0]. No-card and slot-closed errors stop the loop because no
                // other protocol can help. Other errors are remembered and the next preference is
                // tried.
                for (int i = 0; i < _preferredProtocols.length; i++)
                {
                    try
                    {
                        protocol[0] = _preferredProtocols[i];
                        _hCard = _swp.connect(_context, getChannelConfig().getName(), _shareMode, protocol);
                        _exclusiveCount = 0;

                        _resetInfo = new Atr(_swp.status(_hCard, (int[]) null));
                        updateActiveProtocol(protocol[0]);

                        break;
                    }
                    catch (SwpException e)
                    {
                        // Clears partial state, such as a handle obtained before status failed,
                        // before the next attempt.
                        swpReleaseCard();

                        if (e.noSmartCard())
                        {
                            throw new TerminalTimeoutException(e);
                        }
                        else if (e.isSlotChannelClosed())
                        {
                            throw new ChannelClosedException(e);
                        }
                        else
                        {
                            lastError = e;
                        }
                    }
                }

                // A zero handle means every attempt failed. The last SWP error is rethrown, or a
                // generic error if nothing was tried.
                if (_hCard == 0)
                {
                    if (lastError != null)
                    {
                        throw lastError;
                    }
                    else
                    {
                        throw new TerminalException("preferred protocol(s) not supported");
                    }
                }
            }
            else
            {
                // try T=0 and T=1
                try
                {
                    // 3 is 1 | 2, offering both T=0 and T=1; the one chosen comes back in
                    // protocol[0].
                    protocol[0] = 3;
                    _hCard = _swp.connect(_context, getChannelConfig().getName(), _shareMode, protocol);
                    _exclusiveCount = 0;

                    _resetInfo = new Atr(_swp.status(_hCard, (int[]) null));
                    updateActiveProtocol(protocol[0]);
                }
                catch (SwpException e)
                {
                    swpReleaseCard();

                    if (e.noSmartCard())
                    {
                        throw new TerminalTimeoutException(e);
                    }
                    else if (e.isSlotChannelClosed())
                    {
                        throw new ChannelClosedException(e);
                    }

                    throw e;
                }
            }
        }
        catch (Throwable t)
        {
            // pass checked exceptions through although this method does not declare them
            throw sneakyThrow(t);
        }
    }

    /**
     * Sends a control command to the terminal. The call is forwarded to the low-level SWP API (see {@link com.melnerio.offcard.terminal.swp.SwpJni}).
     * {@inheritDoc}
     * 
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalControl(com.melnerio.offcard.util.Bytes)
     */
    protected Bytes internalControl(Bytes control) throws TerminalException
    {
        // The first four bytes form the control code; getMid(4, -1) supplies the command data.
        // Fewer than four bytes is a caller error.
        if (control.getLength() < 4)
        {
            throw new IllegalArgumentException("control code not specified");
        }

        // Control commands go through the card handle, so an open card connection is required.
        if (_hCard == 0)
        {
            throw new TerminalException("control commands not supported without open card channel");
        }

        try
        {
            int controlCode = (int) control.getLong(0, 4);
            Bytes commandData = control.getMid(4, -1);
            return _swp.control(_hCard, controlCode, commandData);
        }
        catch (SwpException e)
        {
            // Unlike the send methods, the SWP error is rethrown unchanged even when cleanup
            // dropped the channel.
            swpCleanup(e);
            throw e;
        }
        catch (Exception e)
        {
            // Any other failure, for example while reading the control bytes, is wrapped.
            throw new TerminalException(e);
        }
    }

    /**
     * Creates a channel that can be used to communicate with a card in the slot represented by this object. {@inheritDoc}
     */
    protected SlotCardChannel internalCreateChannel(IChannelConfig channelConfig)
    {
        return new SwpCardChannel_ori(channelConfig, this);
    }

    /**
     * Creates a monitor that can be used to get information about connections and disconnections to and from cards inserted into this slot. {@inheritDoc}
     * 
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalCreateMonitor(com.melnerio.offcard.terminal.lite.IChannelConfig)
     */
    protected SlotChannelMonitor internalCreateMonitor(IChannelConfig channelConfig)
    {
        return new SwpChannelMonitor(channelConfig, this);
    }

    /**
     * Closes the channel to the currently inserted card.
     * 
     * @param mode
     *            a string indicating what should happen with the card, valid values are "Leave", "Reset", "Unpower", and "Eject"
     * @throws ChannelStateException
     *             if no card channel is open
     * @throws ChannelClosedException
     *             if the card was removed in the course of closing the channel
     * @throws SwpException
     *             for all other exceptions
     */
    protected void internalDisconnect(String mode) throws ChannelClosedException, ChannelStateException, SwpException
    {
        // The mode is checked before the handle, so an unknown mode throws
        // IllegalArgumentException even with no card channel.
        int reason = getDispositionResetMode(mode);

        if (_hCard == 0)
        {
            throw new ChannelStateException("inconsistent channel state");
        }

        // The transaction is ended before the card is disconnected.
        assertEndExclusive();
        try
        {
            _swp.disconnect(_hCard, reason);
            _hCard = 0;
            _swpProtocol = 0;
        }
        catch (SwpException e)
        {
            // If the card is already gone, local state is cleared and the card channel invalidated
            // anyway, and the caller is told through ChannelClosedException.
            if (e.isCardChannelClosed())
            {
                _hCard = 0;
                _swpProtocol = 0;
                invalidateChannel();

                throw new ChannelClosedException(e);
            }

            throw e;
        }
    }

    /**
     * End an exclusive block. The call is forwarded to the low-level SWP API (see {@link com.melnerio.offcard.terminal.swp.SwpJni}). {@inheritDoc}
     */
    protected void internalEndExclusive() throws ChannelClosedException, ChannelStateException, SwpException
    {
        try
        {
            _channelLock.lockWrite();
            try
            {
                assertOpen(false);

                if (_hCard == 0)
                {
                    throw new ChannelStateException("card channel closed");
                }

                // Only the outermost end closes the SWP transaction.
                if (_exclusiveCount == 1)
                {
                    _swp.endTransaction(_hCard, 0);
                }

                // Unbalanced end calls cannot push the count below zero.
                if (_exclusiveCount > 0)
                {
                    _exclusiveCount--;
                }
            }
            finally
            {
                _channelLock.unlock();
            }
        }
        catch (SwpException e)
        {
            if (swpCleanup(e))
            {
                throw new ChannelClosedException(e);
            }
            throw e;
        }
    }

    /**
     * Retrieves the current status of this terminal slot. {@inheritDoc}
     * 
     * @return the connection status
     * @throws SwpException
     *             if the connection status cannot be retrieved
     * @throws ChannelClosedException
     *             if the slot channel has been closed
     */
    protected IConnectionStatus internalGetConnectionStatus() throws ChannelClosedException, SwpException
    {
        int status = swpGetStatus();
        return new SwpConnectionStatus(status);
    }

    /**
     * Returns <code>true</code> if the status of this slot can be retrieved, <code>false</code> if the slot channel has been closed. {@inheritDoc}
     * 
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalIsAlive()
     */
    protected boolean internalIsAlive() throws SwpException
    {
        try
        {
            swpGetStatus();
            return true;
        }
        catch (ChannelClosedException e)
        {
            return false;
        }
    }

    /**
     * Checks whether a card is inserted into this slot. {@inheritDoc}
     * 
     * @return <code>true</code> if a card is inserted
     * @throws ChannelClosedException
     *             if the slot channel has been closed
     * @throws SwpException
     *             if the slot status cannot be retrieved
     */
    protected boolean internalIsCardPresent() throws ChannelClosedException, SwpException
    {
        // Bit 0x20 of the reader status is the card-present bit, the same one the wait methods and
        // isPresent test.
        return (swpGetStatus() & 0x20) == 0x20;
    }

    /**
     * Checks whether this channel is open. {@inheritDoc}
     * 
     * @return <code>true</code> if the channel is open
     * @throws TerminalException
     *             if the status information is not available
     */
    protected boolean internalIsConnected() throws TerminalException
    {
        if (_hCard == 0)
        {
            return false;
        }

        try
        {
            int[] state = new int[1];
            _swp.status(_hCard, state);

            // states 4, 5 and 6 mean the card is still connected
            switch (state[0])
            {
                case 4:
                case 5:
                case 6:
                    return true;
                default:
                    break;
            }
        }
        catch (SwpException e)
        {
            // If cleanup dropped the channel, report disconnected. If the error closed nothing,
            // report connected. If cleanup itself throws on slot loss, report disconnected.
            try
            {
                if (swpCleanup(e))
                {
                    return false;
                }
                return true;
            }
            catch (Exception ee)
            {
              return false;
            }
        }
        catch (Exception e)
        {
            throw new TerminalException("status information not available", e);
        }

        try
        {
            // The card is in a non-connected state; cleanupChannel returning true means it dropped
            // the channel.
            if (cleanupChannel())
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Resets the card inserted into this slot. {@inheritDoc}
     * 
     * @throws ChannelClosedException
     *             if the channel was closed in the course of the reset
     * @throws TerminalException
     *             for all other errors
     */
    protected void internalReset(String mode) throws TerminalException
    {
        // The mode is checked before taking the lock, so an invalid mode never touches the card.
        int reason = getInitializationResetMode(mode);

        try
        {
            _channelLock.lockWrite();
            try
            {
                assertOpen(true);

                if (_hCard == 0)
                {
                    throw new ChannelStateException("card channel is closed");
                }

                // The depth is saved because assertEndExclusive zeroes it. It is restored after
                // the reconnect, under a new transaction, so the caller's nesting survives the
                // reset.
                final int exclusiveCount = _exclusiveCount;
                assertEndExclusive();

                boolean protocolHasBeenSet = false;
                int protocol[] = new int[1];

                if (_preferredProtocols != null)
                {
                    // Preferences are tried in order. Only slot loss aborts; every other failure
                    // moves on to the next entry and finally to the combined fallback.
                    for (int i = 0; i < _preferredProtocols.length; i++)
                    {
                        try
                        {
                            protocol[0] = _preferredProtocols[i];
                            _swp.reconnect(_hCard, _shareMode, reason, protocol);

                            _resetInfo = new Atr(_swp.status(_hCard, (int[]) null));
                            updateActiveProtocol(protocol[0]);
                            protocolHasBeenSet = true;
                            break;
                        }
                        catch (SwpException e)
                        {
                            if (e.isSlotChannelClosed())
                            {
                                throw e;
                            }
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }

                if (!protocolHasBeenSet)
                {
                    // Fallback offering both T=0 and T=1, also used when no preference was
                    // configured.
                    protocol[0] = 3;
                    _swp.reconnect(_hCard, _shareMode, reason, protocol);

                    _resetInfo = new Atr(_swp.status(_hCard, (int[]) null));
                    updateActiveProtocol(protocol[0]);
                }

                if (exclusiveCount > 0)
                {
                    _swp.beginTransaction(_hCard);
                    _exclusiveCount = exclusiveCount;
                }
            }
            finally
            {
                _channelLock.unlock();
            }
        }
        catch (ChannelStateException e)
        {
            // Rethrown unchanged so the last catch cannot wrap it in a TerminalException.
            throw e;
        }
        catch (SwpException e)
        {
            if (swpCleanup(e))
            {
                throw new ChannelClosedException(e);
            }
            throw e;
        }
        catch (Exception e)
        {
            throw new TerminalException(e);
        }
    }

    /**
     * Sends a command APDU to the card inserted into this slot. If the connection protocol is T=0 and the APDU is in case 4 form, the Le field is
     * stripped before sending.
     * 
     * This method is implemented by forwarding the call to the low-level SWP API (see {@link com.melnerio.offcard.terminal.swp.SwpJni}.
     * {@inheritDoc}
     */
    protected Bytes internalSend(Bytes cmdApdu) throws ChannelClosedException, SwpException
    {
        if (_hCard == 0)
        {
            throw new ChannelClosedException();
        }

        Bytes tmp = null;
        try
        {
            // Only T=0 needs this, and only an APDU longer than five bytes can carry both data and
            // Le. Example: 00 A4 04 00 02 3F 00 00 (8 bytes) is sent as the first 7 bytes, without
            // the trailing Le.
            if (_swpProtocol == 1 && cmdApdu.getLength() > 5)
            {
                // try to convert case 4 to case 2

                try
                {
                    CommandApdu apdu = new CommandApdu(cmdApdu);

                    // for case 4 apdus, strip the Le field
                    if (apdu.getData().getLength() > 0 && apdu.isLePresent())
                    {
                        apdu.unsetLe();
                        tmp = apdu.toBytes();
                    }

                    // The parsed copy's data is wiped once the stripped bytes exist. If parsing
                    // fails, the caller's bytes are sent unchanged.
                    apdu.getData().zeroFill();
                }
                catch (Exception ignore)
                {
                    // send the APDU unchanged
                }
            }

            // Only the buffer built here is wiped; the caller's cmdApdu is never zeroed.
            final Bytes payload = tmp != null ? tmp : cmdApdu;
            return _swp.transmit(_hCard, _swpProtocol, payload);
        }
        catch (SwpException e)
        {
            if (swpCleanup(e))
            {
                throw new ChannelClosedException(e);
            }

            throw e;
        }
        finally
        {
            // zero tmp buffer if we used it
            if (tmp != null)
            {
                tmp.zeroFill();
            }
        }
    }

    /**
     * Sends a command APDU to the card inserted into this slot. If the connection protocol is T=0 and the APDU is in case 4 form, the Le field is
     * stripped before sending.
     * 
     * This method is implemented by forwarding the call to the low-level SWP API (see {@link com.melnerio.offcard.terminal.swp.SwpJni}.
     * {@inheritDoc}
     */
    protected ResponseApdu internalSend(CommandApdu cmdApdu) throws TerminalException
    {
        if (_hCard == 0)
        {
            throw new ChannelClosedException();
        }

        Bytes apdu = null;
        try
        {
            if (_swpProtocol == 1 &&
                cmdApdu.getData().getLength() > 0 &&
                cmdApdu.isLePresent())
            {
                // try to convert case 4 to case 2

                final CommandApdu tmp = (CommandApdu) cmdApdu.clone();
                tmp.unsetLe();
                apdu = tmp.toBytes();

                // The clone's data is wiped once it has been serialised; apdu itself is wiped in
                // finally.
                tmp.getData().zeroFill();
            }
            else
            {
                apdu = cmdApdu.toBytes();
            }

            return ResponseApdu.createChecked(_swp.transmit(_hCard, _swpProtocol, apdu));
        }
        catch (SwpException e)
        {
            if (swpCleanup(e))
            {
                throw new ChannelClosedException(e);
            }

            throw e;
        }
        catch (TerminalException e)
        {
            // possible parsing error for response APDU
            throw e;
        }
        finally
        {
            // zero the command buffer
            if (apdu != null)
            {
                apdu.zeroFill();
            }
        }
    }

    /**
     * Waits for a card to be removed from this slot. {@inheritDoc}
     * 
     * @return <code>true</code> if the card was removed within the timeout, otherwise <code>false</code>
     * @throws ChannelClosedException
     *             if the slot channel has been closed
     * @throws SwpException
     *             if the slot status cannot be retrieved
     */
    protected boolean internalWaitForCardAbsent(int timeout) throws ChannelClosedException, SwpException
    {
        int status;

        try
        {
            // Polls first and waits only while a card is present, passing the current status as
            // the known state.
            status = _swp.getStatus(_context, 0, getChannelConfig().getName(), 0);
            if ((status & 0x20) == 0x20)
            {
                // Every negative timeout is passed as -1.
                timeout = (timeout < 0) ? -1 : timeout;
                status = _swp.getStatus(_context, timeout, getChannelConfig().getName(), status);
            }
        }
        catch (SwpException e)
        {
            swpCleanup(e);
            throw e;
        }

        // When nobody holds the reader, any remaining card channel is stale and is dropped.
        if ((status & _ReaderStateInuse) == 0)
        {
            cleanupChannel();
        }

        // return true if the card is no longer present
        return (status & 0x20) != 0x20;
    }

    /**
     * Waits for a card to be inserted into this slot. {@inheritDoc}
     * 
     * @return <code>true</code> if the card was inserted within the timeout, otherwise <code>false</code>
     * @throws ChannelClosedException
     *             if the slot channel has been closed
     * @throws SwpException
     *             if the slot status cannot be retrieved
     */
    protected boolean internalWaitForCardPresent(int timeout) throws ChannelClosedException, SwpException
    {
        int status;

        try
        {
            // Mirror of internalWaitForCardAbsent: waits only while no card is present. Any state
            // change, not only an insertion, ends the wait, so false is also possible before the
            // timeout.
            status = _swp.getStatus(_context, 0, getChannelConfig().getName(), 0);
            if ((status & 0x20) != 0x20)
            {
                timeout = (timeout < 0) ? -1 : timeout;
                status = _swp.getStatus(_context, timeout, getChannelConfig().getName(), status);
            }
        }
        catch (SwpException e)
        {
            swpCleanup(e);
            throw e;
        }

        if ((status & _ReaderStateInuse) == 0)
        {
            cleanupChannel();
        }

        // return true if the card is now present
        return (status & 0x20) == 0x20;
    }

    /**
     * Waits for a change in connection status. {@inheritDoc}
     * 
     * @see com.melnerio.offcard.terminal.lite.SlotChannel#internalWaitForConnectionStatusChange(int, com.melnerio.offcard.terminal.lite.IConnectionStatus)
     * @throws ChannelClosedException
     *             if the slot channel has been closed
     * @throws SwpException
     *             if the slot status cannot be retrieved
     */
    protected boolean internalWaitForConnectionStatusChange(int timeout, IConnectionStatus status) throws ChannelClosedException, SwpException
    {
        // Only statuses created by this class carry the raw encoding needed as the known state.
        if (!(status instanceof SwpConnectionStatus))
        {
            throw new IllegalArgumentException("Illegal connection status");
        }

        // initial wait is until the current status no longer applies
        SwpConnectionStatus connectionStatus = (SwpConnectionStatus) status;
        timeout = (timeout < 0) ? -1 : timeout;
        int encoding = connectionStatus.getEncoding();

        try
        {
            // Blocks until the reader state differs from the caller's encoding, or until the
            // timeout.
            encoding = _swp.getStatus(_context, timeout, getChannelConfig().getName(), encoding);
        }
        catch (SwpException e)
        {
            swpCleanup(e);
            throw e;
        }

        // clean up state if unused
        if ((encoding & _ReaderStateInuse) == 0)
        {
            cleanupChannel();
        }

        // return true if we ended up with a changed state, otherwise false
        if (connectionStatus.getEncoding() != encoding)
        {
            // The caller's status object is updated in place so it can be passed straight into the
            // next call.
            connectionStatus.setEncoding(encoding);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Checks whether the specified channel configuration is compatible, that is, name and id are the same as those of {@link #getChannelConfig()}.
     * If they are, the access mode must be the same as well, otherwise a {@link ChannelStateException} is thrown. {@inheritDoc}
     */
    protected boolean isCompatibleConfig(IChannelConfig channelConfig) throws ChannelStateException
    {
        // Name and id identify the slot. A match with a different access mode throws instead of
        // returning false.
        if (getChannelConfig().getName().equals(channelConfig.getName()) &&
            getChannelConfig().getId() == channelConfig.getId())
        {
            if (getChannelConfig().getAccessMode().equals(channelConfig.getAccessMode()))
            {
                return true;
            }
            else
            {
                throw new ChannelStateException("slot in use with different access mode");
            }
        }
        return false;
    }

    /**
     * Returns true when the card channel is gone. On slot loss, a true result from cleanupSlot is
     * escalated as ChannelClosedException; otherwise the result is true only if no card channel
     * object remains. Card loss defers to cleanupChannel, and other errors return false.
     */
    private boolean swpCleanup(SwpException e) throws ChannelClosedException
    {
        if (e.isSlotChannelClosed())
        {
            if (cleanupSlot())
            {
                throw new ChannelClosedException(e);
            }
            return _channel == null;
        }
        else if (e.isCardChannelClosed())
        {
            return cleanupChannel();
        }
        return false;
    }

    /**
     * Non-blocking poll. On an SWP error, cleanup runs before the rethrow, and a reader nobody
     * holds drops the card channel.
     */
    private int swpGetStatus() throws ChannelClosedException, SwpException
    {
        int status;

        try
        {
            status = _swp.getStatus(_context, 0, getChannelConfig().getName(), 0);
        }
        catch (SwpException e)
        {
            swpCleanup(e);
            throw e;
        }

        if ((status & _ReaderStateInuse) == 0)
        {
            cleanupChannel();
        }

        return status;
    }

    /**
     * Can be called repeatedly. Disconnects with Leave (0) and ignores errors because the handle
     * is discarded anyway. Per-card state is cleared even when no handle exists.
     */
    private void swpReleaseCard()
    {
        if (_hCard != 0)
        {
            try
            {
                _swp.disconnect(_hCard, 0);
            }
            catch (Exception e)
            {
                // ignore
            }
            _hCard = 0;
        }
        _swpProtocol = 0;
        _exclusiveCount = 0;
        _resetInfo = null;
        _activeProtocol = null;
    }

    /**
     * 1 maps to T0 and 2 to T1; any other code, including 0, becomes Unknown.
     */
    private void updateActiveProtocol(int swpProtocol)
    {
        _swpProtocol = swpProtocol;
        switch (_swpProtocol)
        {
            case 1:
                _activeProtocol = TransportProtocolId.T0;
                break;
            case 2:
                _activeProtocol = TransportProtocolId.T1;
                break;
            default:
                _activeProtocol = TransportProtocolId.Unknown;
                break;
        }
    }

    /**
     * Wait for the card to actually be present in the slot before attempting to connect.
     */
    private void waitForCardToConnect(IChannelConfig channelConfig)
    {
        // A timeout of 0 skips waiting and negative values become -1. Errors are ignored so the
        // following connect reports a missing card as TerminalTimeoutException.
        int timeout = channelConfig.getOpenTimeout();
        if (timeout != 0)
        {
            // wait for a card (ignore any errors)
            try
            {
                int status = _swp.getStatus(_context, 0, getChannelConfig().getName(), 0);
                if ((status & 0x20) == 0)
                {
                    timeout = (timeout < 0) ? -1 : timeout;
                    _swp.getStatus(_context, timeout, getChannelConfig().getName(), status);
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    /**
     * Wraps the raw reader state. isInUse is true when either the exclusive bit or the in-use bit
     * is set. The object is mutable through setEncoding.
     */
    public class SwpConnectionStatus implements IConnectionStatus
    {
        int _encoding;

        SwpConnectionStatus(int encoding)
        {
            _encoding = encoding;
        }

        public Object clone()
        {
            try
            {
                // The int encoding is copied by value.
                return super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new RuntimeException("internal error while cloning a PcctiConnectionStatus");
            }
        }

        int getEncoding()
        {
            return _encoding;
        }

        public boolean isInUse()
        {
            if ((_encoding & _ReaderStateInuse) != 0)
            {
                return true;
            }
            return false;
        }

        public boolean isPresent()
        {
            if ((_encoding & 0x20) == 0x20)
            {
                return true;
            }
            return false;
        }

        void setEncoding(int encoding)
        {
            _encoding = encoding;
        }
    }
}
