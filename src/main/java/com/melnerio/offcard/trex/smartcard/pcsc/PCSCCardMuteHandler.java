/*
 * Turns certain PC/SC transmit failures into a CardMuteException. If transmitting raised an
 * IOException whose cause is a PCSCException with one of four error codes, the session is reset
 * and the mute exception is thrown. Every other exception goes to the inherited handling.
 */
package com.melnerio.offcard.trex.smartcard.pcsc;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;

import java.io.IOException;

import lombok.SneakyThrows;

@Immutable
public final class PCSCCardMuteHandler extends
        AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {
    
    @Override
    @SneakyThrows
    public Object handleException(Session<APDUCommand, APDUResponse, ATR> session, AutoResponseHandler.Action action, APDUCommand command, APDUCommand transformedCommand, 
            IOException ioe, RuntimeException re) {
        // Only TRANSMIT failures count, and the code is read from the cause because
        // PCSCTerminal.check wraps each PC/SC error as an IOException around a PCSCException.
        if ((action == AutoResponseHandler.Action.TRANSMIT) && (ioe != null) && (ioe.getCause() instanceof PCSCException)) {
            PCSCException e = (PCSCException) ioe.getCause();
            int errorCode = e.getCode();
            
            // SCARD_W_UNRESPONSIVE_CARD, SCARD_E_COMM_DATA_LOST, ERROR_IO_DEVICE, ERROR_REQUEST_ABORTED
            if (errorCode == 0x80100066 ||
                    errorCode == 0x8010002F ||
                    errorCode == 1117 ||
                    errorCode == 1235) {
                // The message names the transformed command, the one actually sent.
                CardMuteException muteException = new CardMuteException("Card muted in response to " + transformedCommand, ioe.getCause());
                // the card is mute: try to reset the session, the mute card is reported either way
                try {
                    // The reset tries to bring the card back for later commands before the mute is
                    // reported.
                    session.reset();
                } catch (Throwable resetFailure) {
                    // A failed reset is dropped, so the caller sees the mute exception rather than
                    // the reset failure.
                    throw muteException;
                }
                throw muteException;
            }
        }

        return super.handleException(session, action, command, transformedCommand, ioe, re);
    }
}
