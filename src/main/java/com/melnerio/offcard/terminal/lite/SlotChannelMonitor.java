/*
 * Wraps a shared SlotChannel as a per-caller monitor: each operation checks a volatile validity
 * flag and then delegates to the slot channel. After invalidate has run, methods that need the
 * slot throw ChannelStateException through assertValid, listener changes are silently ignored,
 * isAlive reports false, and channel state is served from a snapshot taken at invalidation. close
 * only asks the slot channel to close this monitor; the flag itself is cleared only by invalidate.
 */
package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.Bytes;

public class SlotChannelMonitor implements IChannelMonitor {
    /**
     * Channel state captured when the monitor was invalidated, or set later through
     * setChannelState; it is read only while _isValid is false.
     */
    protected volatile Object _closedState;
    /**
     * Set true in the constructor and cleared only by invalidate; volatile so other threads see
     * the closed state without taking a lock.
     */
    protected volatile boolean _isValid;

    protected final ChannelConfig _modifiableConfig;
    protected final SlotChannel _slotChannel;
    protected final IChannelConfig _unmodifiableConfig;

    protected SlotChannelMonitor(IChannelConfig config, SlotChannel slotChannel) {
        _slotChannel = slotChannel;
        // Only _unmodifiableConfig, the result of unmodifiable() on this clone, is handed to
        // callers and to openChannel.
        _modifiableConfig = config.modifiableClone();
        _unmodifiableConfig = _modifiableConfig.unmodifiable();
        _isValid = true;
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#addControlListener(com.melnerio.offcard.terminal.lite.IControlListener)
     */
    @Override
    public void addControlListener(IControlListener listener) {
        // A listener change on a closed monitor is dropped rather than rejected, unlike the query
        // methods, which call assertValid and throw.
        if (_isValid) {
            _slotChannel.addChannelListener(listener);
        }
    }

    protected void assertValid() throws ChannelStateException {
        if (!_isValid) {
            throw new ChannelStateException("channel monitor is closed");
        }
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#close()
     */
    @Override
    public void close() throws ChannelStateException {
        // A monitor that has already been invalidated cannot be closed again; the check throws
        // ChannelStateException before the slot channel is involved.
        assertValid();
        _slotChannel.closeMonitor(this);
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#control(com.melnerio.offcard.util.Bytes)
     */
    @Override
    public Bytes control(Bytes dataIn) throws TerminalException {
        assertValid();

        return _slotChannel.control(dataIn);
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#getChannelConfig()
     */
    @Override
    public IChannelConfig getChannelConfig() {
        return _unmodifiableConfig;
    }

    /**
     * While valid, the state lives in the shared slot channel, so every monitor on the same slot
     * sees the same value; afterwards the local snapshot is returned instead.
     */
    public Object getChannelState() {
        if (_isValid) {
            return _slotChannel.getChannelState();
        } else {
            return _closedState;
        }
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#getConnectionStatus()
     */
    @Override
    public IConnectionStatus getConnectionStatus() throws TerminalException {
        assertValid();

        return _slotChannel.getConnectionStatus();
    }

    /**
     * The check makes invalidation idempotent: a second call does not overwrite the snapshot taken
     * by the first.
     */
    void invalidate() {
        if (_isValid) {
            // The snapshot is stored before the flag is cleared, so a concurrent getChannelState
            // that sees _isValid false never reads an unset _closedState.
            _closedState = _slotChannel.getChannelState();
            _isValid = false;
        }
    }

    /**
     * Unlike the other queries, this never throws for a closed monitor: a closed monitor, or a
     * slot channel that throws ChannelStateException or ChannelClosedException, both yield false;
     * any other TerminalException still propagates.
     */
    @Override
    public boolean isAlive() throws TerminalException {
        if (!_isValid) {
            return false;
        }
        try {
            return _slotChannel.isAlive();
        } catch (ChannelStateException e) {
            return false;
        } catch (ChannelClosedException e) {
            return false;
        }
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#isCardPresent()
     */
    @Override
    public boolean isCardPresent() throws TerminalException {
        assertValid();
        return _slotChannel.isCardPresent();
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#isConnected()
     */
    @Override
    public boolean isConnected() throws TerminalException {
        assertValid();
        return _slotChannel.isConnected();
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#openChannel()
     */
    @Override
    public ICardChannel openChannel() throws TerminalException {
        assertValid();
        // The channel is opened with this monitor's read-only config, not with the config of
        // whichever caller first created the slot.
        return _slotChannel.openChannel(_unmodifiableConfig);
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#removeAllControlListeners()
     */
    @Override
    public void removeAllControlListeners() {
        if (_isValid) {
            _slotChannel.removeAllChannelListeners();
        }
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#removeControlListener(com.melnerio.offcard.terminal.lite.IControlListener)
     */
    @Override
    public void removeControlListener(IControlListener listener) {
        if (_isValid) {
            _slotChannel.removeChannelListener(listener);
        }
    }

    /**
     * Mirrors getChannelState: while valid the write goes to the shared slot channel, afterwards
     * only to the local snapshot.
     */
    public void setChannelState(Object state) {
        if (_isValid) {
            _slotChannel.setChannelState(state);
        } else {
            _closedState = state;
        }
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#waitForCardAbsent(int)
     */
    @Override
    public boolean waitForCardAbsent(int timeout) throws TerminalException {
        assertValid();
        return _slotChannel.waitForCardAbsent(timeout);
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#waitForCardPresent(int)
     */
    @Override
    public boolean waitForCardPresent(int timeout) throws TerminalException {
        assertValid();

        return _slotChannel.waitForCardPresent(timeout);
    }

    /*
     * @see com.melnerio.offcard.terminal.lite.IChannelMonitor#waitForConnectionStatusChange(int, com.melnerio.offcard.terminal.lite.IConnectionStatus)
     */
    @Override
    public boolean waitForConnectionStatusChange(int timeout, IConnectionStatus excludeStatus) throws TerminalException {
        assertValid();
        return _slotChannel.waitForConnectionStatusChange(timeout, excludeStatus);
    }

}
