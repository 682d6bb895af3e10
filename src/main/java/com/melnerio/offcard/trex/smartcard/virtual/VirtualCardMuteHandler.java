package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;

/**
 * {@link AutoResponseHandler} implementation to handle a muted virtual card. On the card mute status word the
 * session is reset and a {@link CardMuteException} is thrown.
 */

public class VirtualCardMuteHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

    /**
     * {@inheritDoc}
     */
    @Override
    public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand originalCommand, APDUCommand transformedCommand, APDUResponse originalResponse, APDUResponse transformedResponse) throws CardMuteException {
        // The untransformed response is preferred when it is present.
        final APDUResponse response = originalResponse != null ? originalResponse : transformedResponse;
        switch (response.getSW()) {
            // 0x6600 (26112) fits in a positive short, so no (short) cast is needed, unlike
            // 0x9000.
            case 0x6600: // special SW for card mute
                try {
                    session.reset();
                } catch (Throwable e1) {
                    throw new CardMuteException("card muted in response to " + transformedCommand + " -> " + response);
                }
                throw new CardMuteException("card muted in response to " + transformedCommand + " -> " + response);
            default:
                // Every other status word is passed through unchanged.
                return response;
        }
    }

}
