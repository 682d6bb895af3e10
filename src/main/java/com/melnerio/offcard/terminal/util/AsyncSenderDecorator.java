package com.melnerio.offcard.terminal.util;

import com.melnerio.offcard.terminal.ISender;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.ota.ICallBack;
import com.melnerio.offcard.terminal.ota.ICallBackSender;
import com.melnerio.offcard.terminal.ota.SyncCallBackCache;
import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * <p>
 * This SenderDecorator allows to use a callback in this communication layer.
 * The send method in this layer is always synchron.
 * </p>
 * 
 * Asynchronous data of the caller's callback is moved into an internal cache
 * before each send and moved back afterwards.
 */
public class AsyncSenderDecorator extends SenderDecorator implements
		ICallBackSender {

	/**
	 * Internal cache handed to the wrapped sender. It is refilled from the caller's cache before
	 * each send and drained back afterwards.
	 */
	ICallBack _asyncUserDataCache = new SyncCallBackCache();

	/**
	 * Caller's cache, replaced by connect. Until then it is an empty cache of its own, so sends
	 * before connect move no data.
	 */
	ICallBack _asyncCallerUserDataCache = new SyncCallBackCache();

	/**
	 * Creates a AsyncSenderDecorator from a given instance of ISender.
	 * 
	 * @param sender
	 *            instance of ISender
	 */
	public AsyncSenderDecorator(ISender sender) {
		super(sender);
	}

	/**
	 * Connects the given callback and forwards the internal cache to the
	 * wrapped sender if it supports callbacks.
	 * 
	 * @param callBack
	 *            cache of the terminal for both directions
	 */
	public boolean connect(ICallBack callBack) {
		boolean result = true;
		// Must be stored before processAsyncInput, otherwise the input would be drained from the
		// previous caller cache.
		_asyncCallerUserDataCache = callBack;
		processAsyncInput();
		if (_sender instanceof ICallBackSender) {
			// The wrapped sender only ever receives the internal cache, never the caller's object.
			result = ((ICallBackSender) _sender)
					.connect(_asyncUserDataCache);
		}
		// Data the wrapped sender left while connecting is returned to the caller at once.
		processAsyncResponse();
		
		return result;
	}

	/**
	 * Moves all asynchronous input byte arrays of the caller into the internal cache.
	 */
	protected void processAsyncInput() {
		Bytes asyncIn;
		// Anything left from an earlier send that threw before processAsyncResponse is dropped
		// here.
		_asyncUserDataCache.clear();
		// Stops when remove returns null, leaving the caller's cache empty.
		while ( null != (asyncIn = _asyncCallerUserDataCache.remove())) {
			_asyncUserDataCache.add(asyncIn);
		}
	}

	/**
	 * Moves all asynchronous response byte arrays back to the caller.
	 */
	protected void processAsyncResponse() {
		Bytes asyncOut;
		while ( null != (asyncOut = _asyncUserDataCache.remove())) {
			_asyncCallerUserDataCache.add(asyncOut);
		}
	}

	/**
	 * Adding the handling of the callback for synchron command
	 * @see com.melnerio.offcard.terminal.util.SenderDecorator#decoratedSend(com.melnerio.offcard.util.Bytes)
	 */
	protected Bytes decoratedSend(Bytes bytes) throws TerminalException {
		Bytes result = new Bytes();

		processAsyncInput();

		result = _sender.send(bytes);

		// Skipped if the send throws, so responses stay in the internal cache until the next
		// clear.
		processAsyncResponse();

		return result;
	}

	/**
	 * Adding the handling of the callback for synchron command
	 * @see com.melnerio.offcard.terminal.util.SenderDecorator#decoratedSend(com.melnerio.offcard.util.CommandApdu)
	 */
	protected ResponseApdu decoratedSend(CommandApdu apdu)
			throws TerminalException {
		Bytes cmd = apdu.toBytes();
		// Goes through the Bytes form so the cache handling runs once per APDU.
		return new ResponseApdu(decoratedSend(cmd));
	}
	
	/**
	 * @see com.melnerio.offcard.terminal.ota.ICallBackSender#getCallBack()
	 */
	public ICallBack getCallBack() {
		// Returns the caller's cache, not the internal one.
		return _asyncCallerUserDataCache;
	}
}
