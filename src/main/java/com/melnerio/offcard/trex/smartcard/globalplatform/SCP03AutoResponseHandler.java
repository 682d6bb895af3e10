/*
 * Tears down SCP03 processing on a session whenever the channel can no longer be valid: on
 * connect, disconnect, reset, any exception, status 6982, or a successful plain interindustry
 * SELECT. On teardown it resets chaining in the MAC and encryption command transformers, removes
 * all four SCP03 transformer types and finally unregisters itself. Any other status besides 9000,
 * 61xx and 6Cxx only resets command chaining and keeps the channel.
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

@Immutable
public final class SCP03AutoResponseHandler extends AbstractAutoResponseHandler<Session<APDUCommand, APDUResponse, ATR>, APDUCommand, APDUResponse, ATR> {
	
	@Override
	public ATR handleConnect(final Session<APDUCommand, APDUResponse, ATR> session, final ATR atr) {
		removeSCP03Handling(session);
		return atr;
	}
	
	@Override
	public void handleDisconnect(final Session<APDUCommand, APDUResponse, ATR> session) {
		removeSCP03Handling(session);
	}
	
	@Override
	public ATR handleReset(final Session<APDUCommand, APDUResponse, ATR> session, final ATR atr) {
		removeSCP03Handling(session);
		return atr;
	}
	
	@Override
	public APDUResponse handleResponse(final Session<APDUCommand, APDUResponse, ATR> session, final APDUCommand origCmd, final APDUCommand cmd, final APDUResponse cardResp, final APDUResponse resp) {
		// Prefers the raw card response when there is one, and checks and returns the already
		// transformed response only when cardResp is null.
		final APDUResponse rp = cardResp != null ? cardResp : resp;
		boolean removeSCP3sessionTransformation = false;
		// chaining state is kept only for '9000', '61xx' and '6Cxx'
		if (rp.getSW() != (short)0x9000 && rp.getSW1() != 0x61 && rp.getSW1() != 0x6C)
			resetSCP03ChainingState(session);
		if (rp.getSW() == 0x6982) { // security status not satisfied
			removeSCP3sessionTransformation = true;
		} else if (!origCmd.hasSecureMessaging() && origCmd.isInterindustry() && origCmd.getINS() == (byte)0xA4 && (rp.getSW() == (short)0x9000 || rp.getSW1() == 0x61 || rp.getSW1() == 0x6C)) {
			// a successful plain SELECT ends the secure channel
			removeSCP3sessionTransformation = true;
		}
		// Teardown runs after the chaining reset above, so a 6982 resets the chaining state twice,
		// which is harmless.
		if (removeSCP3sessionTransformation)
			removeSCP03Handling(session);
		return rp;
	}
	
	@Override
	public Object handleException(final Session<APDUCommand, APDUResponse, ATR> session, final AutoResponseHandler.Action action, final APDUCommand origCmd, final APDUCommand cmd, final IOException e, final RuntimeException rte) {
		removeSCP03Handling(session);
		// After cleanup, exception handling falls through to the default behaviour.
		return super.handleException(session, action, origCmd, cmd, e, rte);
	}
	
	private void removeSCP03Handling(final Session<APDUCommand, APDUResponse, ATR> session) {
		// Chaining must be reset before the transformers are removed, because afterwards
		// getCommandTransformer can no longer find them.
		resetSCP03ChainingState(session);
		session.removeCommandTransformers(SCP03MACTransformer.class);
		session.removeCommandTransformers(SCP03EncryptTransformer.class);
		session.removeResponseTransformers(SCP03MACResponseTransformer.class);
		session.removeResponseTransformers(SCP03EncryptResponseTransformer.class);
		// Removes the handler itself last, so it stops reacting to this session.
		session.removeAutoResponseHandler(this);
	}
	
	private void resetSCP03ChainingState(final Session<APDUCommand, APDUResponse, ATR> session) {
		// Either transformer may be absent, for example when only one was installed, hence the
		// null checks.
		final SCP03MACTransformer mt = session.getCommandTransformer(SCP03MACTransformer.class);
		if (mt != null)
			mt.resetCommandChaining();
		final SCP03EncryptTransformer et = session.getCommandTransformer(SCP03EncryptTransformer.class);
		if (et != null)
			et.resetCommandChaining();
	}
}
