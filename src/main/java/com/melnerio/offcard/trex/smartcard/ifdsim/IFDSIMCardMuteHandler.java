/*
 * Turns a transmit failure from the simulator carrying error code 51 into a CardMuteException,
 * resetting the session before rethrowing it; every other action and failure goes to the default
 * handling.
 */
package com.melnerio.offcard.trex.smartcard.ifdsim;

import com.melnerio.ifdsim.api.SendFailedException;
import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;

import lombok.SneakyThrows;

import java.io.IOException;

@Immutable
public final class IFDSIMCardMuteHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

	@Override
	@SneakyThrows
	public Object handleException(Session<APDUCommand, APDUResponse, ATR> fElement, final AutoResponseHandler.Action action, final APDUCommand request, final APDUCommand prevRequest,
								final IOException ioe, final RuntimeException re) {
		// Only transmit failures are examined; the simulator error may arrive directly as the
		// runtime exception or as the cause of the I/O exception, so both are checked.
		if (action == AutoResponseHandler.Action.TRANSMIT) {
			try {
				// error code 51 signals a mute card
				if ((Object) re instanceof SendFailedException) {
					int errorCode = IFDSIMInvoker.invoke(re, Integer.class, "getErrorCode");
					if (errorCode == 51) {
						throw new CardMuteException("card muted in response to " + prevRequest, re);
					}
				}
				if (ioe != null) {
					if ((Object) ioe.getCause() instanceof SendFailedException) {
						int errorCode = IFDSIMInvoker.invoke(ioe.getCause(), Integer.class, "getErrorCode");
						if (errorCode == 51) {
							throw new CardMuteException("Card muted in response to " + prevRequest, ioe.getCause());
						}
					}
				}
			} catch (CardMuteException cme) {
				try {
					fElement.reset();
				} finally {
					throw cme;
				}
			}
		}
		return super.handleException(fElement, action, request, prevRequest, ioe, re);
	}

}
