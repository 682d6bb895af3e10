/*
 * Serves as a response type that carries only timing and no content: checkOK checks nothing, and
 * the response always reports zero bytes and a length of 0. The private constructor means only
 * this class can create instances.
 */
package com.melnerio.offcard.trex.core.data;

/**
 * The response type of a session that gives no responses, such as the session type of a
 * {@link MultiInterfaceTerminal}, which cannot create a session itself.
 */
public final class NoResponse extends Response<NoResponse, Timing> {

    private NoResponse(Timing timing) {
        super(timing);
    }

    /**
     * There is no content to check. This always returns this for chaining.
     */
    @Override
    public NoResponse checkOK() {
        return this;
    }

    @Override
    public byte[] toByteArray() {
        return new byte[0];
    }

    @Override
    public int getLength() {
        return 0;
    }
}
