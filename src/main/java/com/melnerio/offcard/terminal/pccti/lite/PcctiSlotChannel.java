/*
 * Drives one slot of a PC/CTI terminal through PcctiSlotChannelManager. Control commands and
 * status queries go to the terminal handle; APDUs, card requests, resets and access control go to
 * the card handle. The base SlotChannel calls the internal* hooks, and PC/CTI error codes are
 * routed through pcctiCleanup to channel or slot cleanup and to ChannelClosedException. Exclusive
 * access is reference-counted in _exclusiveCount: only the first begin and the last end call
 * setAccessControl, while resets, disconnects and lost cards drop the count to zero. Waits for
 * card or status changes poll the terminal.
 */
package com.melnerio.offcard.terminal.pccti.lite;

import com.melnerio.offcard.terminal.Atr;
import com.melnerio.offcard.terminal.Ats;
import com.melnerio.offcard.terminal.ChannelClosedException;
import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.IResetInfo;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.TerminalTimeoutException;
import com.melnerio.offcard.terminal.TransportProtocolId;
import com.melnerio.offcard.terminal.lite.IChannelConfig;
import com.melnerio.offcard.terminal.lite.IConnectionStatus;
import com.melnerio.offcard.terminal.lite.SlotCardChannel;
import com.melnerio.offcard.terminal.lite.SlotChannel;
import com.melnerio.offcard.terminal.lite.SlotChannelManager;
import com.melnerio.offcard.terminal.lite.SlotChannelMonitor;
import com.melnerio.offcard.terminal.pccti.PcctiException;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;
import com.melnerio.offcard.util.Stopwatch;

class PcctiSlotChannel extends SlotChannel {
    /**
     * Tries to parse the reset bytes as Ats first and falls back to Atr when Ats reports them
     * invalid.
     */
    private static IResetInfo createResetInfo(Bytes atr) {
        Ats ats = new Ats(atr);
        if (ats.isValid())
            return ats;
        else
            return new Atr(atr);
    }


    private final PcctiSlotChannelManager _pccti;
    private final int _hCard;
    private final int _hCt;
    /**
     * Sleep between polls in the wait methods, in milliseconds. Because the timeout is checked
     * before each sleep, a wait can run past its timeout by up to one interval plus one status
     * query.
     */
    private static final int _pollingInterval = 700;

    /**
     * Number of internalBeginExclusive calls not yet matched by internalEndExclusive. The card
     * holds exclusive access while this is above zero.
     */
    private volatile int _exclusiveCount = 0;


    PcctiSlotChannel (
        IChannelConfig config,
        PcctiSlotChannelManager pccti,
        int hCt, int hCard
    ) {
        super(config);

        if (pccti == null) throw new NullPointerException(
            "pccti slot channel manager must not be null");
        _pccti = pccti;
        _hCt = hCt;
        _hCard = hCard;
    }

    /**
     * Releases exclusive access only if some is held and swallows any error from the release. The
     * count is zeroed in every case, so later begin calls start again from a fresh state even when
     * the release call threw.
     */
    private void assertEndExclusive() {
        if (_exclusiveCount > 0) {
            try {
                _pccti.setAccessControl(_hCard, 0, 0);
            } catch (Exception e) {
                // nothing to do
            }
        }
        _exclusiveCount = 0;
    }

    int getCardHandle() {
        return _hCard;
    }

    /**
     * Maps a disconnect disposition to an ejectIcc mode: Leave and Reset both give 8, Unpower
     * gives 4 and Eject gives 0. Any other string throws IllegalArgumentException before
     * internalDisconnect touches exclusive state or the card.
     */
    private int getDispositionResetMode(String disposition) {
        // Leave is handled like a warm reset (the card is released afterwards)
        if ("Leave".equals(disposition))
            return 8;
        else if ("Reset".equals(disposition))
            return 8;
        else if ("Unpower".equals(disposition))
            return 4;
        else if ("Eject".equals(disposition))
            return 0;
        else
            throw new IllegalArgumentException("unsupported disposition: "+disposition);
    }

    /**
     * Like getDispositionResetMode but without Eject. internalReset uses the mode only on the
     * Leave and Unpower paths, which eject the card and then request it again.
     */
    private int getInitializationResetMode(String initialization) {
        // Leave is handled like a warm reset
        if ("Leave".equals(initialization))
            return 8;
        else if ("Reset".equals(initialization))
            return 8;
        else if ("Unpower".equals(initialization))
            return 4;
        else
            throw new IllegalArgumentException("unknown initialization: "+initialization);
    }

    protected SlotChannelManager getManager() {
        return _pccti;
    }

    /**
     * Returns null for an empty preferred-protocol list so internalConnect skips the command.
     * Otherwise the data starts with 0x10 and gets one byte per T0 (0) or T1 (1); other protocol
     * ids add nothing. Example: [T1, T0] gives data 10 01 00, sent with the config id as P1.
     */
    private Bytes getSetPreferredProtocolCommand(IChannelConfig config) {
        // get protocol list from channel config
        TransportProtocolId protocols[] = config.getPreferredProtocols();
        if (protocols.length == 0) return null;

        // calculate protocol bitmask
        Bytes buffer = new Bytes(0, protocols.length+1);
        buffer.append(0x10); // 'ISO protocols'
        for (int i = 0; i < protocols.length; i++) {
            if (protocols[i] == TransportProtocolId.T0) buffer.append(0);
            if (protocols[i] == TransportProtocolId.T1) buffer.append(1);
        }

        // build Set-Protocol command for PC/CTI
        return new CommandApdu(0x80, 0x17, config.getId(), 0x10, buffer).toBytes();
    }

    int getTerminalHandle() {
        return _hCt;
    }

    /**
     * Runs under the write lock. Only the first nested call asks the driver for exclusive access;
     * deeper calls just raise the count. The lock is released in the finally block before the
     * catch runs, so pcctiCleanup runs unlocked and turns errors that closed the channel into
     * ChannelClosedException.
     */
    protected void internalBeginExclusive()
        throws
            ChannelClosedException,
            ChannelStateException,
            PcctiException
    {
        try {
            _channelLock.lockWrite();
            try {
                assertOpen(false);
                if (_channel == null)
                    throw new ChannelStateException("card channel is closed");
    
                // If setAccessControl throws, the count is not raised, so a failed begin needs no
                // matching end.
                if (_exclusiveCount == 0)
                    _pccti.setAccessControl(_hCard, 1, 0);
                _exclusiveCount += 1;
            } finally {
                _channelLock.unlock();
            }
        } catch (PcctiException e) {
            if (pcctiCleanup(e)) throw new ChannelClosedException(e);
            throw e;
        }
    }

    /**
     * Reports the channel as closed when it is already null, when the card status is non-zero, or
     * on a channel-closed error; each of these except the null case first drops exclusive state. A
     * slot-closed error throws instead. Any other driver error reports the channel as still open.
     */
    protected boolean internalCheckChannelClosed()
    throws
        ChannelClosedException
    {
        // a channel is (and stays) closed after some errors...
        if (_channel == null) return true;

        try {
            int iccStatus = _pccti.iccStatus(_hCard);
            if (iccStatus == 0) return false;

            assertEndExclusive();

            // if there is a card change, notify application
            return true;
        } catch (PcctiException e) {
            if (e.isSlotChannelClosed())
                throw new ChannelClosedException(e);
            if (e.isChannelClosed()) {
                assertEndExclusive();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only on a slot-closed error. A non-zero card status or a channel-closed error
     * invalidates only a live channel and still returns false, so the slot stays usable.
     */
    protected boolean internalCheckSlotClosed() {
        try {
            if (_pccti.iccStatus(_hCard) != 0 && _channel != null) {
                assertEndExclusive();
                invalidateChannel();
            }
        } catch (PcctiException e) {
            if (e.isSlotChannelClosed()) return true;

            if (e.isChannelClosed() && _channel != null) {
                assertEndExclusive();
                invalidateChannel();
            }
        }
        return false;
    }

    /**
     * Clears per-connection state so a later internalConnect starts with no reset info, protocol
     * or exclusive count.
     */
    protected void internalCloseSlot() {
        assertEndExclusive();
        _resetInfo = null;
        _activeProtocol = null;
    }

    /**
     * The preferred-protocol command goes to the terminal handle before the card is requested, and
     * any failure there is ignored. The card is then requested with the configured open timeout.
     * Its reset bytes give _resetInfo, and the active protocol is queried after that.
     */
    protected void internalConnect(IChannelConfig config)
        throws
            ChannelClosedException,
            TerminalTimeoutException,
            PcctiException
    {
        Bytes setPreferredProtocol = getSetPreferredProtocolCommand(config);
        if (setPreferredProtocol != null) {
            // initialize the slot channel with the desired protocol;
            // any errors on set_preferred_protocol are ignored
            try {
                _pccti.send(_hCt, setPreferredProtocol);
            } catch (Exception e) {
                // do nothing!
            }
        }

        try {
            _resetInfo = createResetInfo(_pccti.requestIcc(_hCard, config.getOpenTimeout()));
            _exclusiveCount = 0;
            updateActiveProtocol();
        } catch (PcctiException e) {
            _exclusiveCount = 0;
            _resetInfo = null;
            _activeProtocol = null;

            if (e.errorCode() == 1)
                throw new TerminalTimeoutException(e);
            if (e.isSlotChannelClosed())
                throw new ChannelClosedException(e);
            throw e;
        }
    }

    /**
     * Sends raw bytes to the terminal handle rather than the card. pcctiCleanup runs only for its
     * side effects, and the original PcctiException is always rethrown, even when cleanup found
     * the channel closed.
     */
    protected Bytes internalControl(Bytes input)
        throws
            ChannelClosedException,
            PcctiException
    {
        try {
            return _pccti.send(_hCt, input);
        } catch (PcctiException e) {
            pcctiCleanup(e);
            throw e;
        }
    }

    protected SlotCardChannel internalCreateChannel(IChannelConfig config) {
        return new PcctiCardChannel(config, this);
    }

    protected SlotChannelMonitor internalCreateMonitor(IChannelConfig config) {
        return new PcctiChannelMonitor(config, this);
    }

    /**
     * The mode is resolved first, so an unknown disposition fails before exclusive access is
     * dropped. Reset warm-resets the card and refreshes the reset info and protocol before
     * ejecting. Every known disposition ends with ejectIcc.
     */
    protected void internalDisconnect(String disposition)
        throws
            ChannelClosedException,
            PcctiException
    {
        int resetMode = getDispositionResetMode(disposition);
        assertEndExclusive();

        try {
            if ("Leave".equals(disposition)) {
                _pccti.ejectIcc(_hCard, resetMode);
            } else if ("Reset".equals(disposition)) {
                _resetInfo = createResetInfo(_pccti.reset(_hCard));
                updateActiveProtocol();
                _pccti.ejectIcc(_hCard, resetMode);
            } else if ("Unpower".equals(disposition)) {
                _pccti.ejectIcc(_hCard, resetMode);
            } else if ("Eject".equals(disposition)) {
                _pccti.ejectIcc(_hCard, resetMode);
            }
        } catch (PcctiException e) {
            // A channel-closed error invalidates the channel here rather than through
            // pcctiCleanup, and it surfaces as ChannelClosedException.
            if (e.isChannelClosed()) {
                invalidateChannel();
                throw new ChannelClosedException(e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Mirrors internalBeginExclusive: only the call that takes the count from 1 to 0 releases
     * access on the card. Calls at zero do nothing, so the count never goes negative.
     */
    protected void internalEndExclusive()
        throws
            ChannelClosedException,
            ChannelStateException,
            PcctiException
    {
        try {
            _channelLock.lockWrite();
            try {
                assertOpen(false);
                if (_channel == null)
                    throw new ChannelStateException("card channel closed");
    
                // The release happens before the decrement. If setAccessControl throws, the count
                // stays at 1 and the release can be tried again.
                if (_exclusiveCount == 1)
                    _pccti.setAccessControl(_hCard, 0, 0);
                if (_exclusiveCount > 0)
                    _exclusiveCount -= 1;
            } finally {
                _channelLock.unlock();
            }
        } catch (PcctiException e) {
            if (pcctiCleanup(e)) throw new ChannelClosedException(e);
            throw e;
        }
    }

    protected IConnectionStatus internalGetConnectionStatus() throws TerminalException {
        int status = pcctiGetStatus();
        return new PcctiConnectionStatus(status);
    }

    /**
     * A card change found by pcctiGetIccStatus cleans up the channel but still counts as alive.
     * Only ChannelClosedException yields false; other PcctiExceptions propagate.
     */
    protected boolean internalIsAlive() throws PcctiException {
        try {
            pcctiGetIccStatus();
            return true;
        } catch (ChannelClosedException e) {
            return false;
        }
    }

    /**
     * Any slot status of 3 or more counts as a card being present. Like every pcctiGetStatus call,
     * this may clean up the channel as a side effect.
     */
    protected boolean internalIsCardPresent() throws TerminalException {
        return (pcctiGetStatus() >= 3);
    }

    /**
     * A zero card status means connected. On a driver error the answer is false when cleanup
     * reports the channel closed or cleanup itself throws, and true otherwise. For a non-zero
     * status, cleanupChannel decides.
     */
    protected boolean internalIsConnected() {
        try {
            if (_pccti.iccStatus(_hCard) == 0) return true;
        } catch (PcctiException e) {
            try {
                if (pcctiCleanup(e)) return false;
                return true;
            } catch (Exception f) {
                return false;
            }
        }

        try {
            if (cleanupChannel()) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The mode is resolved before locking, so an unknown initialization throws
     * IllegalArgumentException unwrapped. Inside the lock the exclusive count is saved and
     * released, because the reset drops access on the card. Access is restored afterwards with the
     * saved count, so nested begin/end pairs remain balanced across the reset.
     */
    protected void internalReset(String initialization)
        throws
            TerminalException
    {
        int resetMode = getInitializationResetMode(initialization);
        try {
            _channelLock.lockWrite();
            try {
                assertOpen(true);
                if (_channel == null)
                    throw new ChannelStateException("card channel is closed");
    
                // we require to restore the access lock mode after a reset...
                int currentExclusiveCount = _exclusiveCount;
    
                // reset releases the dedicated state...
                assertEndExclusive();
    
                if ("Reset".equals(initialization)) {
                    _resetInfo = createResetInfo(_pccti.reset(_hCard));
                    updateActiveProtocol();
                } else {
                    // Leave and Unpower eject the card with the mapped mode and immediately
                    // request it again with timeout 0. State is cleared in between so a failed
                    // re-request leaves no stale reset info.
                    _pccti.ejectIcc(_hCard, resetMode);
                    _resetInfo = null;
                    _activeProtocol = null;
    
                    // if the card cannot be requested again, the channel is invalidated
                    try {
                        _resetInfo = createResetInfo(_pccti.requestIcc(_hCard, 0));
                        updateActiveProtocol();
                    } catch (PcctiException e) {
                        invalidateChannel();
                        throw new ChannelClosedException(e);
                    }
                }
                // _exclusiveCount is restored only after setAccessControl succeeds. If that call
                // throws, the count stays at zero from the earlier release.
                if (currentExclusiveCount > 0) {
                    _pccti.setAccessControl(_hCard, 1, 0);
                    _exclusiveCount = currentExclusiveCount;
                }
            } finally {
                _channelLock.unlock();
            }
        } catch (ChannelStateException e) {
            throw e;
        } catch (ChannelClosedException e) {
            releaseSlot();
            throw e;
        } catch (PcctiException e) {
            if (pcctiCleanup(e)) throw new ChannelClosedException(e);
            throw e;
        } catch (Exception e) {
            throw new TerminalException(e);
        }
    }

    protected Bytes internalSend(Bytes input)
        throws
            ChannelClosedException,
            PcctiException
    {
        // Fails fast on an invalidated channel without calling the driver, then sends the APDU to
        // the card handle.
        if (_channel == null) throw new ChannelClosedException();
        try {
            return _pccti.send(_hCard, input);
        } catch (PcctiException e) {
            if (pcctiCleanup(e)) throw new ChannelClosedException(e);
            throw e;
        }
    }

    /**
     * A negative timeout waits without limit, and 0 returns after the quick check. Example with
     * timeout 1000: polls happen at about 0, 700 and 1400 ms, and if the card is still present at
     * 1400 the elapsed check returns false.
     */
    protected boolean internalWaitForCardAbsent(int timeout) throws TerminalException {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        // quick check
        if (!internalIsCardPresent()) return true;

        do {
            if (timeout >= 0 && stopwatch.getElapsedTime() >= timeout) return false;
            try {
                Thread.sleep(_pollingInterval);
            } catch (InterruptedException e) {
                // nothing to do
            }
        } while (internalIsCardPresent());
        return true;
    }

    /**
     * Same polling scheme as internalWaitForCardAbsent with the condition inverted. An interrupted
     * sleep just continues the loop.
     */
    protected boolean internalWaitForCardPresent(int timeout) throws TerminalException {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        // quick check
        if (internalIsCardPresent()) return true;

        do {
            if (timeout >= 0 && stopwatch.getElapsedTime() >= timeout) return false;
            try {
                Thread.sleep(_pollingInterval);
            } catch (InterruptedException e) {
                // nothing to do
            }
        } while (!internalIsCardPresent());
        return true;
    }

    /**
     * Works only with a status object created by this class. When the terminal's encoding differs,
     * the passed object is updated in place to the current value, so the caller can pass it again
     * to wait for the next change.
     */
    protected boolean internalWaitForConnectionStatusChange(int timeout, IConnectionStatus status)
        throws
            TerminalException
    {
        if (! (status instanceof PcctiConnectionStatus))
            throw new IllegalArgumentException("Illegal connection status");
        PcctiConnectionStatus pcctiStatus = (PcctiConnectionStatus) status;

        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();

        // quick check
        if (updateConnectionStatus(pcctiStatus)) return true;

        do {
            if (timeout >= 0 && stopwatch.getElapsedTime() >= timeout) return false;
            try {
                Thread.sleep(_pollingInterval);
            } catch (InterruptedException e) {
                // nothing to do
            }
        } while (!updateConnectionStatus(pcctiStatus));
        return true;
    }

    /**
     * Name and slot id must both match for the configs to be compatible. A matching slot with a
     * different access mode throws ChannelStateException instead of returning false.
     */
    protected boolean isCompatibleConfig(IChannelConfig config) throws ChannelStateException {
        if (!getChannelConfig().getName().equals(config.getName())) return false;
        if (getChannelConfig().getId() != config.getId()) return false;

        // but here we need attention:
        if (!getChannelConfig().getAccessMode().equals(config.getAccessMode()))
            throw new ChannelStateException("slot in use with different access mode");

        return true;
    }

    /**
     * Compares only the terminal name and ignores the slot id, so any slot of the same terminal
     * matches. An access-mode mismatch still throws.
     */
    boolean isCompatibleTerminal(IChannelConfig config) throws ChannelStateException {
        if (!getChannelConfig().getName().equals(config.getName())) return false;

        // but here we need attention:
        if (!getChannelConfig().getAccessMode().equals(config.getAccessMode()))
            throw new ChannelStateException("slot in use with different access mode");

        return true;
    }

    /**
     * Maps a driver error code to cleanup. The first group cleans up the channel and returns its
     * result. The second group cleans up the slot and throws ChannelClosedException if that
     * reports closure; otherwise it returns whether the channel is now null. Other codes return
     * false without any cleanup.
     */
    private boolean pcctiCleanup(PcctiException e)
        throws
            ChannelClosedException
    {
        switch (e.errorCode()) {
          // channel error handling:
            case 1:
            case 2:
            case 5:
            case 16:
            case 19:
            case 23:
                return cleanupChannel();

          // terminal/slot error handling:
            case 4:
            case 6:
            case 7:
            case 21:
            case 32:
            case 34:
                if (cleanupSlot()) throw new ChannelClosedException(e);
                return _channel == null;
          // anything else:
            default:
                return false;
        }
    }

    /**
     * A non-zero card status triggers channel cleanup, but the status is still returned to the
     * caller.
     */
    private int pcctiGetIccStatus()
        throws
            ChannelClosedException,
            PcctiException
    {
        int iccStatus;
        try {
            iccStatus = _pccti.iccStatus(_hCard);
        } catch (PcctiException e) {
            pcctiCleanup(e);
            throw e;
        }
        if (iccStatus != 0) cleanupChannel();
        return iccStatus;
    }

    private int pcctiGetStatus() throws TerminalException {
        int status;
        try {
            // The status array is indexed by the config id minus one, so slot ids are 1-based: id
            // 1 reads element 0. An out-of-range id ends up as TerminalException through the
            // generic catch.
            status = _pccti.getStatus(_hCt)[getChannelConfig().getId()-1];
        } catch (PcctiException e) {
            pcctiCleanup(e);
            throw e;
        } catch (Exception e) {
            throw new TerminalException("status information not available", e);
        }
        // Any status other than 0x05 cleans up a live channel. Callers still get the raw value, so
        // internalIsCardPresent can report a present card whose channel was just dropped.
        if (status != 0x05 && _channel != null) {
            // invalidate channel; the returned status is not affected
            cleanupChannel();
        }
        return status;
    }

    /**
     * Starts from Unknown so every failure leaves a defined value. The query goes to the terminal
     * handle and must return exactly one data byte with status 9000. A byte of 0 or 1 maps to T0
     * or T1, and any other value keeps Unknown.
     */
    private void updateActiveProtocol() {
        _activeProtocol = TransportProtocolId.Unknown;
        try {
            CommandApdu req = new CommandApdu(
                0x80, 0x16, getChannelConfig().getId(), 0x11, 0);
            ResponseApdu rsp = new ResponseApdu(_pccti.send(_hCt, req.toBytes()));
            rsp.checkLengthAndStatus(1, 0x9000, null);

            switch (rsp.getData().get(0)) {
                case 0: _activeProtocol = TransportProtocolId.T0; break;
                case 1: _activeProtocol = TransportProtocolId.T1; break;
            }
        } catch (Exception e) {
            // no active protocol
        }
    }

    /**
     * Returns true and updates the caller's object only when the encoding changed. The polling
     * loop in internalWaitForConnectionStatusChange depends on that in-place update.
     */
    private boolean updateConnectionStatus(PcctiConnectionStatus status)
        throws
            TerminalException
    {
        PcctiConnectionStatus current
            = (PcctiConnectionStatus)internalGetConnectionStatus();
        if (status.getEncoding() != current.getEncoding()) {
            status.setEncoding(current.getEncoding());
            return true;
        }
        return false;
    }


    /**
     * Holds the raw slot status from pcctiGetStatus. isPresent is true above 1 and isInUse is true
     * above 3; for example, encoding 2 is present but not in use, and 5 is both.
     */
    private class PcctiConnectionStatus implements IConnectionStatus {

        int _encoding;


        PcctiConnectionStatus(int encoding) {
            _encoding = encoding;
        }

        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException("internal error while cloning a PcctiConnectionStatus");
            }
        }

        int getEncoding() {
            return _encoding;
        }

        public boolean isInUse() {
            if (_encoding > 0x03)
                return true;
            else
                return false;
        }

        public boolean isPresent() {
            if (_encoding > 0x01) return true;
            return false;
        }

        void setEncoding(int encoding) {
            _encoding = encoding;
        }
    }
}
