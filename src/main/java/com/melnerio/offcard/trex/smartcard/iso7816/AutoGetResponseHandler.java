/*
 * Handles an ISO/IEC 7816-4 61xx status, which signals that more response data is waiting, by
 * sending GET RESPONSE through the same session with the Le taken from SW2. If the 61xx response
 * itself carried data, the result is a new response whose bytes join that data with the reply's
 * bytes and whose timing merges both timings. Otherwise the GET RESPONSE reply is returned as it
 * is. Any other status leaves the response unchanged.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;

import java.util.Arrays;

/**
 * <p>Convenience <tt>AutoResponseHandler</tt> implementation for automatically handling ISO/IEC 7816-4 
 * <tt>61&lt;xx&gt;</tt> responses by issuing a {@code GET RESPONSE} command.</p>
 * 
 */
@Immutable
public final class AutoGetResponseHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

	/**
	 * <p>{@link AutoResponseHandler} implementation realizing the {@code GET RESPONSE} interface of ISO/IEC 
	 * 7816-4.</p>
	 * 
	 * @see APDUResponse
	 */
	public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session,
																		 APDUCommand originalCommandAPDU, APDUCommand newCommandAPDU,
																		 APDUResponse oldResponseAPDU, APDUResponse newResponseAPDU) {
		
		// The default result is the older response, or the new one if there is no older response,
		// and it is returned untouched when no 61xx status is found.
		APDUResponse response = (oldResponseAPDU != null) ? oldResponseAPDU : newResponseAPDU;
		// The status check uses the newest response available and falls back to the older one.
		APDUResponse successfulResponseAPDU = (newResponseAPDU != null) ? newResponseAPDU : oldResponseAPDU;
		
		if (successfulResponseAPDU.getSW1() == 0x61) {  // 61xx: more response data available
			
			// An SW2 of 0 stands for 256 bytes, so 6100 gives Le 256 and 6110 gives Le 16.
			int LE = (successfulResponseAPDU.getSW2()&0xFF)==0 ? 256 : successfulResponseAPDU.getSW2()&0xFF;
			APDUCommand getResponseCommandAPDU = new APDUCommand("GET RESPONSE [" + (successfulResponseAPDU.getSW2()&0xFF) + " bytes]", 0x00, 0xC0, 0x00, 0x00, LE);
			
			APDUResponse getResponseResponseAPDU = session.transmit(getResponseCommandAPDU);
			
			if (successfulResponseAPDU.getDataFieldLength() > 0) {
				
				// Example: 4 data bytes plus a 12-byte reply give a 16-byte array, with the
				// reply's bytes copied in after the earlier data.
				int msgLength = successfulResponseAPDU.getDataFieldLength() + getResponseResponseAPDU.getLength();
				byte[] completeMsg = Arrays.copyOf(successfulResponseAPDU.getDataField(), msgLength);
				
				System.arraycopy(getResponseResponseAPDU.toByteArray(), 0, completeMsg, successfulResponseAPDU.getDataFieldLength(), getResponseResponseAPDU.getLength());
				
				response = new APDUResponse(successfulResponseAPDU.getTiming().merge(getResponseResponseAPDU.getTiming()), completeMsg);
				
				// Both parts must be in the same transformed state; a mixed pair throws
				// IllegalStateException.
				if (successfulResponseAPDU.isTransformed() && getResponseResponseAPDU.isTransformed())
					response.setTransformed();
				else if (successfulResponseAPDU.isTransformed() != getResponseResponseAPDU.isTransformed())
					throw new IllegalStateException("cannot combine " + (successfulResponseAPDU.isTransformed() ? "" : "un") + "transformed " + successfulResponseAPDU + " with "
						+ (getResponseResponseAPDU.isTransformed() ? "" : "un") + "transformed " + getResponseResponseAPDU + " into a single response APDU");
					
			} else {
				
				// There is no earlier data to keep, so the reply is returned alone.
				response = getResponseResponseAPDU;
				
			}
			
		}
		
		return response;
		
	}

}
