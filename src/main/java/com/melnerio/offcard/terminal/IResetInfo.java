package com.melnerio.offcard.terminal;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IXmlNsSerializable;

/** 
 * Base interface for transportation-protocol-specific information accompanying 
 * a card reset. 
 * 
 * Possible implementations are ATR or ATS. 
 */ 
public interface IResetInfo extends IXmlNsSerializable
{
	/**
	 * Returns the byte sequence obtained from the card on reset.
	 * <p>
	 * The exact meaning of the returned Bytes object depends on the used 
	 * transport protocol type. For ISO7816 protocols it is the raw ATR/ATS 
	 * value.
	 * 
	 * @return the byte sequence obtained from the card on reset
	 */
	Bytes toBytes();
}
