/*
 * Handles a 6Cxx status, which reports a wrong Le, by sending newCommandAPDU again through the
 * same session. The resent command keeps that command's CLA, INS, P1, P2 and data field and uses
 * the Le given in SW2. If the 6Cxx response carried data, the result is a new response joining
 * that data with the repeated reply's bytes under a merged timing. Otherwise the repeated reply
 * itself is returned. Any other status leaves the response unchanged.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.Session;

import java.util.Arrays;

/**
 * <p>Convenience <tt>AutoResponseHandler</tt> implementation for automatically handling <tt>6C&lt;xx&gt;</tt> 
 * responses by repeating the command with the indicated Le.</p>
 * 
 * @see APDUCommand
 * @see APDUResponse
 * 
 */
@Immutable
public final class AutoWrongLEHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

	/**
	 * <p>{@link AutoResponseHandler} implementation realizing the <tt>6C&lt;xx&gt;</tt> response handling.</p>
	 * 
	 * @see APDUResponse
	 */
	public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session,
																		 APDUCommand originalCommandAPDU, APDUCommand newCommandAPDU,
																		 APDUResponse oldResponseAPDU, APDUResponse newResponseAPDU) {
		
		// The older response is the default result and is returned unchanged when the status is
		// not 6C.
		APDUResponse response = (oldResponseAPDU != null) ? oldResponseAPDU : newResponseAPDU;
		// The status is read from the newest response available.
		APDUResponse successfulResponseAPDU = (newResponseAPDU != null) ? newResponseAPDU : oldResponseAPDU;
		
		if (successfulResponseAPDU.getSW1()==0x6C) {
			
			// Example: 6C20 gives Le 32, while 6C00 becomes 256 on the next line.
			int LE = successfulResponseAPDU.getSW2()&0xFF;
			// Naming example: an unnamed command is resent as "repeating APDU with Le=32", and a
			// command named READ as "READ -> Le=32".
			String NAME = newCommandAPDU.getName();
			if (LE==0) LE = 256;
			if (NAME == null)
				NAME = "repeating APDU with ";
			else
				NAME = NAME + " -> ";
			// The repeated command is rebuilt from newCommandAPDU's CLA, INS, P1, P2 and data
			// together with the new Le.
			APDUResponse repeatedResponseAPDU = session.transmit(new APDUCommand(NAME + "Le=" + LE,
					newCommandAPDU.getCLA(), newCommandAPDU.getINS(), newCommandAPDU.getP1(), newCommandAPDU.getP2(), LE, newCommandAPDU.getDataField()));
			
			if (successfulResponseAPDU.getDataFieldLength() > 0) {
				
				// The combined length is the earlier data length plus the repeated reply's length,
				// and the reply's bytes are copied in after the earlier data.
				int msgLength = successfulResponseAPDU.getDataFieldLength() + repeatedResponseAPDU.getLength();
				byte[] completeMsg = Arrays.copyOf(successfulResponseAPDU.getDataField(), msgLength);
				
				System.arraycopy(repeatedResponseAPDU.toByteArray(), 0, completeMsg, successfulResponseAPDU.getDataFieldLength(), repeatedResponseAPDU.getLength());
				
				response = new APDUResponse(successfulResponseAPDU.getTiming().merge(repeatedResponseAPDU.getTiming()), completeMsg);
				
				// Mixed transformed states throw IllegalStateException; if both parts are
				// untransformed, the result stays untransformed.
				if (successfulResponseAPDU.isTransformed() && repeatedResponseAPDU.isTransformed())
					response.setTransformed();
				else if (successfulResponseAPDU.isTransformed() != repeatedResponseAPDU.isTransformed())
					throw new IllegalStateException("cannot combine " + (successfulResponseAPDU.isTransformed() ? "" : "un") + "transformed " + successfulResponseAPDU + " with "
						+ (repeatedResponseAPDU.isTransformed() ? "" : "un") + "transformed " + repeatedResponseAPDU + " into a single response APDU");
					
			} else {
				
				// With no earlier data, the repeated reply is returned as it is.
				response = repeatedResponseAPDU;
				
			}
			
		}
		
		return response;
		
	}

}
