/*
 * Tears down SCP02 protection in a session when the card connection changes or a response shows
 * that the secure channel is gone. Connect, reset, disconnect and exception events each reset the
 * MAC and ENC transformers' command chaining, remove both transformers, and then remove this
 * handler from the session. For responses, any status other than 9000, 61xx or 6Cxx only resets
 * chaining. A 6982 status, or a successful SELECT (INS A4) that is interindustry and has no secure
 * messaging, removes the handling completely.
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
 * Handles SCP02 auto response.
 */
@Immutable
public final class SCP02AutoResponseHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {

	@Override
	public ATR handleConnect(Session<APDUCommand, APDUResponse, ATR> session, ATR response) {
		removeSCP02Handling(session);
		return response;
	}

	@Override
	public void handleDisconnect(Session<APDUCommand, APDUResponse, ATR> session) {
		removeSCP02Handling(session);
	}

	@Override
	public ATR handleReset(Session<APDUCommand, APDUResponse, ATR> session, ATR response) {
		removeSCP02Handling(session);
		return response;
	}

	@Override
	public APDUResponse handleResponse(Session<APDUCommand, APDUResponse, ATR> session, APDUCommand response1, APDUCommand response2, APDUResponse transformedCommand, APDUResponse untransformedCommand) {
		// The transformed response wins when it is non-null, so untransformedCommand must be
		// non-null whenever transformedCommand is null, or getSW() throws.
		APDUResponse response = transformedCommand != null ? transformedCommand : untransformedCommand;
		boolean disableTransformers = false;
		
		// reset command chaining on any non-successful status word
		if(response.getSW() != (short)0x9000 && response.getSW1() != 0x61 && response.getSW1() != 0x6C) {
			resetSCP02ChainingState(session);
		}
					
		if(response.getSW() == 0x6982) {
			disableTransformers = true; // security status not satisfied
		}
		else if(!response2.hasSecureMessaging() && response2.isInterindustry() && response2.getINS() == (byte)0xA4) {
			if(response.getSW() == (short)0x9000 || response.getSW1() == 0x61 || response.getSW1() == 0x6C) {
				disableTransformers = true; // successful selection command without secure channel protection
			}
		}

		if(disableTransformers) {
			removeSCP02Handling(session);
		}
		
		return response;
	}
	
	@Override
	public Object handleException(Session<APDUCommand, APDUResponse, ATR> session, AutoResponseHandler.Action action, APDUCommand command1, APDUCommand command2, IOException ioe, RuntimeException re) {
		removeSCP02Handling(session);
		return super.handleException(session, action, command1, command2, ioe, re);
	}
	
	private void removeSCP02Handling(Session<APDUCommand, APDUResponse, ATR> session) {
		// Chaining is reset before removal because resetSCP02ChainingState finds the transformers
		// through the session and would miss them once they are removed.
		resetSCP02ChainingState(session);
		session.removeCommandTransformers(SCP02MACTransformer.class);
		session.removeCommandTransformers(SCP02EncryptTransformer.class);
		session.removeAutoResponseHandler(this);
	}
	
	private void resetSCP02ChainingState(Session<APDUCommand, APDUResponse, ATR> session) {
		// Either transformer may be absent, for example at a MAC-only level, so each lookup is
		// null-checked.
		SCP02MACTransformer mac = session.getCommandTransformer(SCP02MACTransformer.class);
		if(mac != null) {
			mac.resetCommandChaining();
		}
		SCP02EncryptTransformer enc = session.getCommandTransformer(SCP02EncryptTransformer.class);
		if(enc != null) {
			enc.resetCommandChaining();
		}
	}
}
