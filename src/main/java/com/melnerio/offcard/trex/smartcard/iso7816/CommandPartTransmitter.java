/*
 * Contract for transmitting a body byte part over an APDUSession, returning the response.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

public interface CommandPartTransmitter {
	APDUResponse transmitPartial(APDUSession session, byte[] body, boolean last);
}
