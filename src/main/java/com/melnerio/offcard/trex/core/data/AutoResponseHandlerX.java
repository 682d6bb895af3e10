package com.melnerio.offcard.trex.core.data;

import java.io.IOException;

/**
 * This interface extends {@link AutoResponseHandler}. It marks the methods from AutoResponseHandler deprecated and adds methods that pass a corrected and the original command
 * instance.
 *
 * @see AbstractAutoResponseHandler
 */
public interface AutoResponseHandlerX<S extends Session<C, R, I>, C extends DataUnit, R extends Response<R, ?>, I> extends AutoResponseHandler<S, C, R, I>
	{
	@Deprecated
	@Override
	public R handleResponse(S session, C command, R response);

	/**
	 * Passes the corrected command alongside the original so a handler can tell them apart; this
	 * replaces the deprecated three-argument form.
	 */
	public R handleResponse(S session, C correctedCommand, C originalCommand, R response);

	@Deprecated
	@Override
	public Object handleException(S session, Action action, C command, IOException ioException, RuntimeException runtimeException);

	/**
	 * Parameter order here is original, then corrected, the reverse of handleResponse.
	 */
	public Object handleException(S session, Action action, C originalCommand, C correctedCommand, IOException ioException, RuntimeException runtimeException);
	}
