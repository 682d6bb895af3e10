/*
 * Recovers from a socket read timeout during a transmit by disconnecting, reconnecting and
 * resending the same command through the session. Every other failure is passed on unchanged.
 */
package com.melnerio.offcard.trex.net;

import com.melnerio.offcard.trex.core.Immutable;
import com.melnerio.offcard.trex.core.data.AbstractAutoResponseHandler;
import com.melnerio.offcard.trex.core.data.AutoResponseHandler;
import com.melnerio.offcard.trex.core.data.DataUnit;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.trex.core.data.Session;
import com.melnerio.offcard.trex.core.logging.LogUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;

import lombok.SneakyThrows;

public final @Immutable class ReconnectOnTimeoutHandler<S extends Session<C, R, Object>, C extends DataUnit, R extends Response<R, ?>>
		extends AbstractAutoResponseHandler<S, C, R, Object> {

	@Override
	@SneakyThrows
	public Object handleException(final S session, final AutoResponseHandler.Action action, final C command, final C response, final IOException cause, final RuntimeException rtException) {
		// A runtime exception is rethrown before the I/O cause is looked at, so it wins even when
		// the cause is a timeout.
		if (rtException != null) {
			throw rtException;
		}
		// Only a timeout during TRANSMIT is retried. A timeout during any other action, or any
		// other IOException, is rethrown as is.
		if (action == AutoResponseHandler.Action.TRANSMIT && cause instanceof SocketTimeoutException) {
			LogUtil.logWarning("socket timeout occurred, trying again after reconnect");
			session.disconnect();
			// The session is disconnected before it reconnects, so the old socket is released
			// first. The result of the resent command becomes this handler's return value.
			session.connect();
			return session.transmit(command);
		} else {
			throw cause;
		}
	}
}
