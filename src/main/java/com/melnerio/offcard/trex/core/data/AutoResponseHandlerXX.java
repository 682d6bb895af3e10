/*
 * Deprecates the four-argument response hook in favour of one that receives both the original and
 * corrected response and may throw CardMuteException.
 */
package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.trex.smartcard.iso7816.CardMuteException;

public interface AutoResponseHandlerXX<S extends Session<C, R, I>, C extends DataUnit, R extends Response<R, ?>, I> extends AutoResponseHandlerX<S, C, R, I>
	{
	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	public R handleResponse(S session, C correctedCommand, C originalCommand, R originalResponse);

	/**
	 * AbstractAutoResponseHandler forwards the original response, or the corrected one when the
	 * original is null, to the deprecated overload.
	 */
	public R handleResponse(S session, C correctedCommand, C originalCommand, R originalResponse, R correctedResponse) throws CardMuteException;
	}
