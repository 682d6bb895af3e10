package com.melnerio.offcard.trex.core.data;

import java.io.IOException;

/**
 * This class is a specialization of the generic {@link Session} class for the {@link ByteCommand}/{@link ByteResponse} approach.
 *
 */
public abstract class ByteSession extends Session<ByteCommand, ByteResponse, ByteResponse> {
    
    protected ByteSession() {
    }
    
    /**
     * Subclasses supply the raw connect, reset and transmit steps. All three yield a ByteResponse,
     * as the type parameters require.
     */
    @Override
    protected abstract ByteResponse connectRaw();
    
    @Override
    protected abstract ByteResponse resetRaw();
    
    @Override
    protected abstract ByteResponse transmitRaw(ByteCommand command) throws IOException;
    
}
