package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.CommandApdu;
import com.melnerio.offcard.util.ResponseApdu;

/**
 * Base interface for standard content transfer.
 * <p>
 * Card channels should use the extended interface IChannel which includes
 * this ISender functionality and some more commonly needed features.
 * <p>
 * @see IChannel
 */ 
public interface ISender
{
	/** 
	 * Basic sending method.
	 * 
	 * @param data  the binary data to send
	 * @return the response data
	 */ 
	public Bytes send(Bytes data) throws TerminalException;

	/**
	 * Basic sending method for APDUs.
	 * 
	 * @param apdu  the APDU to send
	 * @return the response APDU
	 */
	public ResponseApdu send(CommandApdu apdu) throws TerminalException;
}
