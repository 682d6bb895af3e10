package com.melnerio.offcard.trex.core.data;

import java.io.IOException;

/**
 * Handler that is called automatically on connect, disconnect, reset and transmit requests of a {@link Session}.
 * <p>
 * {@link #clone()} may return the same instance if the implementing class is immutable, otherwise it returns a copy.
 *
 * @see AbstractAutoResponseHandler
 */
public interface AutoResponseHandler<S extends Session<C, R, I>, C extends DataUnit, R extends Response<R, ?>, I> extends Cloneable
	{
	/**
	 * The action that the auto response handler needs to respond to.
	 */
	public enum Action
		{
		/** Denotes an auto response action on a response to a connect request. */
		CONNECT { @Override public String toString() {return "connect";}	},
		/** Denotes an auto response action on a response to a disconnect request. */
		DISCONNECT { @Override public String toString() {return "disconnect";}	},
		/** Denotes an auto response action on a response to a reset request. */
		RESET { @Override public String toString() {return "reset";}	},
		/** Denotes an auto response action on a response to a transmit request. */
		TRANSMIT { @Override public String toString() {return "transmit";}}
		}

	// ------------------------------------------------------------------------------------------

	/**
	 * Responds to a connect request.
	 *
	 * @param session session that connect data is relative to
	 * @param connectData data for connect to card/pipe
	 * @return data for connect to card/pipe
	 */
	public I handleConnect(S session, I connectData);

	// ------------------------------------------------------------------------------------------

	/**
	 * Overrule to handle a disconnect request, e.g. to do some cleanup.
	 *
	 * @param session session for which disconnect is issued
	 */
	public void handleDisconnect(S session);

	// ------------------------------------------------------------------------------------------

	/**
	 * Responds to a reset request.
	 *
	 * @param session session that reset data is relative to
	 * @param resetData data for reset of card/pipe
	 * @return data for reset of card/pipe
	 */
	public I handleReset(S session, I resetData);

	// ------------------------------------------------------------------------------------------

	/**
	 * Overrule this method to adjust or create a response after a transmit request. Should return the response that was provided by parameter, but can change it, or perhaps return a response that was
	 * just delivered to the handler as precondition. When using a handler in a {@link Session}, beware to <b>not alter</b> the incoming response - you <i>should</i>
	 * create a new response of the same type, and <i>can</i> then return it.
	 * <p>
	 * <b>Note:</b> This method should be regarded as deprecated; {@link AutoResponseHandlerX} marks it deprecated and adds
	 * {@link AutoResponseHandlerX#handleResponse(Session, DataUnit, DataUnit, Response)}.
	 *
	 * @param session active session
	 * @param command the {@link DataUnit} command to send to target
	 * @param response <code>null</code> if command send fails for some reason otherwise the response from the card
	 * @return the possibly different or a new response from the card
	 */
	public R handleResponse(S session, C command, R response);

	// ------------------------------------------------------------------------------------------

	/**
	 * Overrule this method to handle exceptions encountered during a connect/disconnect/transmit request. Should take the exceptions and create a response.
	 * <p>
	 * <b>Note:</b> This method should be regarded as deprecated; {@link AutoResponseHandlerX} marks it deprecated and adds
	 * {@link AutoResponseHandlerX#handleException(Session,Action,DataUnit,DataUnit,IOException,RuntimeException)}.
	 *
	 * @param session active session
	 * @param action the auto response handler requires to respond to
	 * @param command the {@link DataUnit} command to send to target
	 * @param ioException the IOException encountered on the request (could be <code>null</code>)
	 * @param runtimeException the RuntimeException encountered on the request (could be <code>null</code>)
	 * @return the possibly different response (for Action.CONNECT: connectData, for Action.DISCONNECT: disconnectData, for Action.TRANSMIT: response from the card)
	 */
	public Object handleException(S session, Action action, C command, IOException ioException, RuntimeException runtimeException);

	// ------------------------------------------------------------------------------------------

	/**
	 * See class javadoc for why this requirement exists in this type.
	 *
	 * @return a clone of the AutoResponseHandler instance, either a new or an identical instance
	 */
	public AutoResponseHandler<S, C, R, I> clone();

	// ------------------------------------------------------------------------------------------

	/**
	 * Compares this handler with another object.
	 *
	 * @return <code>true</code> if the given object is an equal handler, else <code>false</code>
	 */
	@Override
	public boolean equals(Object object);
	}
