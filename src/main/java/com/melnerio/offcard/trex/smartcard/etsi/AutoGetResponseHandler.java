/*
 * Answers a pending-data status with a GET RESPONSE command and returns the combined result,
 * joining data already received with the fetched bytes into one response. Either response argument
 * may be null; the other one then stands in for it.
 */
package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUCommand;
import com.melnerio.offcard.trex.smartcard.iso7816.APDUResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;

import java.util.Arrays;

@Immutable
public final class AutoGetResponseHandler extends
		AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

	@Override
	public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand currentCommand,
			APDUCommand followupCommand, APDUResponse currentResponse, APDUResponse followupResponse) {

		// Each result falls back to the other response, so the status words below can be read when
		// only one side is present.
		APDUResponse currentResult = currentResponse != null ? currentResponse : followupResponse;
		APDUResponse followupResult = followupResponse != null ? followupResponse : currentResponse;

		// The fetch runs only for class byte 0xA0 with SW1 0x9F, and SW2 sets how many bytes are
		// requested.
		if ((currentCommand.getCLA() & 0xFF) == 0xA0 && (followupResult.getSW1() & 0xFF) == 0x9F) {
			//autoresponse command
			int le = followupResult.getSW2() & 0xFF;
			// An SW2 of 0 requests 256 bytes: status 9F00 sends Le 256, while the instruction
			// label still says 0 bytes.
			if (le == 0) {
				le = 256;
			}
			APDUResponse getResponse = session.transmit(new APDUCommand("GET RESPONSE [" + (followupResult.getSW2() & 0xFF) + " bytes]", currentCommand.getCLA(),
					0xC0, 0x00, 0x00, le));
			int llen;
			if ((llen = followupResult.getDataFieldLength()) > 0) {
				// => own previousResponse prepended
				int rlen = getResponse.getLength();
				// Example: 4 prior data bytes and 10 fetched bytes give a 14-byte array, with the
				// prior data first and the fetched bytes after it.
				byte[] data = Arrays.copyOf(followupResult.getDataField(), llen + rlen);
				System.arraycopy(getResponse.toByteArray(), 0, data, llen, rlen);
				currentResult = new APDUResponse(followupResult.getTiming().merge(getResponse.getTiming()), data);
				// Both parts must share one transformed state: both transformed marks the result,
				// neither leaves it plain, and a mix throws.
				if (followupResult.isTransformed() && getResponse.isTransformed()) {
					currentResult.setTransformed();
				} else if (followupResult.isTransformed() != getResponse.isTransformed()) {
					throw new IllegalStateException("cannot combine " +
							(followupResult.isTransformed() ? "" : "un") + "transformed " + followupResult +
							" with " +
							(getResponse.isTransformed() ? "" : "un") + "transformed " + getResponse +
							" into a single response APDU");
				}
			} else {
				currentResult = getResponse;
			}
		}
		return currentResult;
	}

}
