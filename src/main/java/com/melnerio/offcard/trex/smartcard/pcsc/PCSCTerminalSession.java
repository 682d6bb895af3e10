/*
 * Byte-level session type filling PCSCTerminal's generic parameter; its connect, reset, transmit,
 * disconnect and isConnected all throw UnsupportedOperationException, so any attempt to use it
 * fails at once.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.ByteSession;

/**
 * Byte level session with a PCSC terminal; not supported yet.
 *
 */
public class PCSCTerminalSession extends ByteSession {

    @Override
    protected ByteResponse connectRaw() {
        throw new UnsupportedOperationException("PCSC Terminal Sessions are not supported yet");
    }

    @Override
    protected ByteResponse resetRaw() {
        throw new UnsupportedOperationException("PCSC Terminal Sessions are not supported yet");
    }

    @Override
    protected ByteResponse transmitRaw(final ByteCommand command) {
        throw new UnsupportedOperationException("PCSC Terminal Sessions are not supported yet");
    }

    @Override
    protected void disconnectRaw() {
        throw new UnsupportedOperationException("PCSC Terminal Sessions are not supported yet");
    }

    @Override
    public boolean isConnected() {
        // Throws too, so even a connection check on this session fails rather than reporting
        // false.
        throw new UnsupportedOperationException("PCSC Terminal Sessions are not supported yet");
    }
}
