package com.melnerio.offcard.gp.card.ota;

import com.melnerio.offcard.gp.keysets.OtaKeySet;
import com.melnerio.offcard.terminal.IChannel;
import com.melnerio.offcard.terminal.TerminalException;
import com.melnerio.offcard.terminal.ota.ICallBack;
import com.melnerio.offcard.terminal.ota.IOtaSender;
import com.melnerio.offcard.terminal.ota.SyncCallBackCache;
import com.melnerio.offcard.terminal.util.ChannelDecorator;
import com.melnerio.offcard.util.Aid;
import com.melnerio.offcard.util.Bytes;

/**
 * Mock implementation of an OTA communication channel;
 * OTA sessions cannot be opened on it.
 */
public class MockOtaChannelDecorator
extends ChannelDecorator
implements IOtaChannel, IOtaSender
{
	/**
	 * Message callback for anonymous OTA communication.
	 */
	ICallBack asyncUserDataCache = null;
	
	/**
	 * Only closeSession writes this flag, and openSession always throws, so no session is ever
	 * opened on this channel. The fields are volatile so a value written by one thread is seen by
	 * others without locking.
	 */
	private volatile boolean _isOpen;
	private volatile OtaKeySet _keySet;
	private volatile OtaParameters _parameters;

	/**
	 * Constructor of the mock OTA channel
	 * based on the parent channel class.<br>
	 * @param parent - channel decorator enhanced by toolbox
	 * 				   functionality to build an OTA channel.
	 * @see	com.melnerio.offcard.terminal.util.ChannelDecorator
	 */
	public MockOtaChannelDecorator(IChannel parent)
	{
		super(parent);
		// A callback cache is installed up front so getCallBack returns an object before any
		// connect call.
		asyncUserDataCache = new SyncCallBackCache();
	}

	/**
	 * @see		IOta#closeSession()
	 */
	public void closeSession()
	{
		_isOpen = false;
	}

	/**
	 * @see		IOtaChannel#getOtaKeySet()
	 */
	public OtaKeySet getOtaKeySet()
	{
		return _keySet;
	}
	
	/**
	 * @see		IOtaChannel#getOtaParameters()
	 */
	public OtaParameters getOtaParameters()
	{
		return _parameters;
	}
	
	/**
	 * @see		IOtaChannel#getSimTlkParameters()
	 */
	public SimTlkParameters getSimTlkParameters()
	{
		return null;
	}
	
	/**
	 * @see		IOtaChannel#isOpen()
	 */
	public boolean isOpen()
	{
		return _isOpen;
	}

	/**
	 * @see		IOtaChannel#isOpen(Aid)
	 */
	public boolean isOpen(Aid aid)
	{
		if(!_isOpen) return false;
		// With a null AID the session counts as open only when the bound key set has an empty AID.
		// Otherwise the key set AID must equal the given one.
		if(aid != null)
		{
			return (_keySet.getAid().equals(aid));
		}
		return _keySet.getAid().isEmpty();
	}

	/**
	 * @see		IOtaChannel#openSession(OtaKeySet, OtaParameters, SimTlkParameters)
	 */
	public void openSession(OtaKeySet keySet,
				   OtaParameters otaParameters, 
				   SimTlkParameters simParameters)
	throws TerminalException
	{
		throw new TerminalException("OTA channel implementation not available");
	}

	/**
	 * @see		IOtaChannel#send(Bytes, Bytes, Bytes, Bytes)
	 */
	public Bytes send(Bytes apdu1, Bytes sw1, Bytes apdu2, Bytes sw2) 
	throws TerminalException
	{
		send(apdu1);
		return send(apdu2);
	}
	
	/**
	 * @see		IOtaChannel#send(Bytes[])
	 */
	public Bytes send(Bytes[] apdus)
	throws TerminalException
	{
		Bytes apduResponse = null;
		// APDUs go out one at a time in array order. Every response except the last is dropped,
		// and an empty array returns null.
		for(int index=0; index < apdus.length; ++index)
		{
			apduResponse = this.send(apdus[index]);
		}
		return (apduResponse);
	}

	/**
	 * @see		IOtaChannel#setCase4Mode(boolean)
	 */
	public void setCase4Mode(boolean mode)
	{
	}

	/**
	 * @see		IOtaSender#connect(ICallBack)
	 */
	public boolean connect(ICallBack delegate) 
	{		
		// Replaces the default cache or any earlier callback, and always reports success.
		this.asyncUserDataCache = delegate;
		return true;
	}
	
	/**
	 * @see		IOtaSender#getCallBack()
	 */
	public ICallBack getCallBack() 
	{
		return(asyncUserDataCache);
	}
}
