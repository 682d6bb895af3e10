/*
 * Tears down SCP01 secure messaging on a session when the channel can no longer be valid. It
 * removes both SCP01 command transformers and then this handler itself. Teardown happens on
 * connect, disconnect, reset, on any exception, on status 6982, and after a successful plain
 * interindustry SELECT. ATRs are returned unchanged, and `handleResponse` returns the original
 * response when there is one, otherwise the given one.
 */
package com.melnerio.offcard.trex.smartcard.globalplatform;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

import java.io.IOException;

/**
 * Auto response handler for SCP 01 command transformers.
 * <p>
 * This handler detects situations in which the SCP 01 secure messaging can no
 * longer be used and removes the SCP 01 transformers and itself from the
 * session.
 * </p>
 */
@Immutable
public final class SCP01AutoResponseHandler //
        extends AbstractAutoResponseHandler< //
        // session: //
        Session<APDUCommand, APDUResponse, ATR>, //
        // command, response, ATR: //
        APDUCommand, APDUResponse, ATR> {

    @Override
    public ATR handleConnect( //
                              final Session<APDUCommand, APDUResponse, ATR> session, //
                              final ATR response //
    ) {

        // A connect gets the same treatment as a reset, so no SCP01 transformer survives into the
        // new card session.
        removeSCP01Handling(session);

        return response;
    }

    @Override
    public void handleDisconnect(final Session<APDUCommand, APDUResponse, ATR> session) {
        removeSCP01Handling(session);
    }

    @Override
    public ATR handleReset( //
                            final Session<APDUCommand, APDUResponse, ATR> session, //
                            final ATR response //
    ) {

        removeSCP01Handling(session);

        return response;
    }

    @Override
    public APDUResponse handleResponse( //
                                        final Session<APDUCommand, APDUResponse, ATR> session, //
                                        final APDUCommand originalCommand, //
                                        final APDUCommand command, //
                                        final APDUResponse originalResponse, //
                                        final APDUResponse response //
    ) {

        // The original response is preferred when present, so status checks use the card's own
        // status word rather than a transformed one.
        final APDUResponse res = (originalResponse != null) ? originalResponse : response;

        boolean doCleanup = false;

        if (res.getSW() == 0x6982) {
            // security status not satisfied
            doCleanup = true;

        } else if (!command.hasSecureMessaging() && command.isInterindustry()) {
            // apply heuristics only if there is no secure messaging attached to
            // the command

            if (command.getINS() == (byte) 0xA4) {
                // a plain SELECT that succeeded ends the secure channel

                if (res.getSW() == (short) 0x9000 || res.getSW1() == 0x61 || res.getSW1() == 0x6C) {
                    // Status 9000, 61xx (more data available) and 6Cxx (wrong Le) all count as a
                    // successful SELECT that ends the channel.
                    doCleanup = true;
                }
            }
        }

        if (doCleanup) {
            removeSCP01Handling(session);
        }

        return res;
    }

    @Override
    public Object handleException( //
                                   final Session<APDUCommand, APDUResponse, ATR> session, //
                                   final AutoResponseHandler.Action action, //
                                   final APDUCommand originalCommand, //
                                   final APDUCommand command, //
                                   final IOException checkedException, //
                                   final RuntimeException uncheckedException //
    ) {

        // Cleanup runs before delegating, so the transformers are removed even if the superclass
        // rethrows the exception.
        removeSCP01Handling(session);

        return super.handleException( //
                session, action, //
                originalCommand, command, //
                checkedException, //
                uncheckedException);
    }

    /**
     * Transformers are removed by class, so every instance of either SCP01 transformer goes. The
     * handler removes only its own instance.
     */
    private void removeSCP01Handling(final Session<APDUCommand, APDUResponse, ATR> session) {
        session.removeCommandTransformers(SCP01MACTransformer.class);
        session.removeCommandTransformers(SCP01EncryptTransformer.class);
        session.removeAutoResponseHandler(this);
    }
}
