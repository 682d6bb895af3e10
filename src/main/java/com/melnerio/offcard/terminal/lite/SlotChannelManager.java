package com.melnerio.offcard.terminal.lite;

import com.melnerio.offcard.terminal.ChannelStateException;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.util.ReadWriteLock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the open slots so that channels and monitors with compatible configs share one slot. The
 * list is only changed while the write lock is held.
 */
public abstract class SlotChannelManager {

    // protected access for sub classes
    protected final List _slots = new ArrayList();

    private final ReadWriteLock _slotLock = new ReadWriteLock();

    /**
     * Default constructor - protected for sub classes
     */
    protected SlotChannelManager() { /* EMPTY */ }

    protected abstract void assertChannelConfig(IChannelConfig config);

    /**
     * Runs all three steps (remove from list, close the slot, subclass hook) even when an earlier
     * step fails. Only the first failure is kept and rethrown once the lock is released.
     */
    void closeSlot(SlotChannel slot) {
        TerminalException cause = null;

        _slotLock.lockWrite();
        try {
            // A slot that is not in the list is still closed and passed to the hook; the
            // inconsistency is only reported afterwards.
            if (!_slots.remove(slot)) {
                cause = new ChannelStateException("inconsistent slot state");
            }

            /*
             * Executed even if there has already been an exception due to an inconsistent slot state.
             */
            try {
                slot.closeSlot();
            } catch (Exception e) {
                // Keeps the first cause so a later close error cannot hide an inconsistent list.
                // Non-terminal exceptions are wrapped.
                if (cause == null) {
                    cause = (e instanceof TerminalException) ? (TerminalException) e : new TerminalException(e);
                }
            }

            /*
             * Executed even if there has already been an exception due to an inconsistent slot state.
             * Finish will be executed even if the channels close() has thrown an exception.
             */
            try {
                internalCloseSlot(slot);
            } catch (Exception e) {
                if (cause == null) {
                    cause = (e instanceof TerminalException) ? (TerminalException) e : new TerminalException(e);
                }
            }

        } finally {
            _slotLock.unlock();
        }

        if (cause != null) {
            // Lets a checked TerminalException leave this method, which has no throws clause.
            throwUnchecked(cause);
        }
    }

    ReadWriteLock getLock() {
        return _slotLock;
    }

    /**
     * Returns an open slot with a compatible config, creates a new slot if required.
     * 
     * WARNING: The caller must lock the slot list.
     * 
     * @throws TerminalException
     */
    protected SlotChannel getSlot(IChannelConfig config) throws TerminalException {
        // Returns the first compatible slot in creation order. The list must not change during
        // this loop, so the caller holds the lock.
        for (Iterator iter = _slots.iterator(); iter.hasNext();) {
            SlotChannel slot = (SlotChannel) iter.next();
            if (slot.isCompatibleConfig(config)) {
                return slot;
            }
        }

        // If creation throws, nothing is added to the list.
        SlotChannel slot = internalCreateSlot(config);
        _slots.add(slot);

        return slot;
    }

    protected void internalCloseSlot(SlotChannel slot) {
        /*
         * Hook for sub-classes.
         * 
         * Executed after the channels close method has been executed.
         * Executed even if the channels close method has thrown an exception.
         * A slot will be removed from the manager even if an exception is caught here.
         */
    }

    protected abstract SlotChannel internalCreateSlot(IChannelConfig config) throws TerminalException;

    public ICardChannel openChannel(IChannelConfig config) throws TerminalException {
        assertChannelConfig(config);

        // Use a write lock just to prevent concurrent execution with
        // other iterations.
        // Removal and addition of slots only happens while the lock is held.
        // There is no guarantee that no other thread will close the
        // slot (and remove it from the list) between the locking and the
        // returning.
        _slotLock.lockWrite();
        try {
            return getSlot(config).openChannel(config);
        } finally {
            _slotLock.unlock();
        }
    }

    public IChannelMonitor openMonitor(IChannelConfig config) throws TerminalException {
        assertChannelConfig(config);

        // Use a write lock just to prevent concurrent execution with
        // other iterations.
        // Removal and addition of slots only happens while the lock is held.
        // There is no guarantee that no other thread will close the
        // slot (and remove it from the list) between the locking and the
        // returning.
        _slotLock.lockWrite();
        try {
            return getSlot(config).openMonitor(config);
        } finally {
            _slotLock.unlock();
        }
    }

    /** Rethrows the given exception without requiring a throws clause. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable thrown) throws T {
        // Relies on generic erasure: the cast is unchecked, so any Throwable, checked or not, is
        // thrown unchanged.
        throw (T) thrown;
    }
}
