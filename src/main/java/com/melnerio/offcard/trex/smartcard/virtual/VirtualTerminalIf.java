/*
 * Defines the contract between virtual terminal sessions and a terminal: one-byte status codes,
 * one-byte terminal commands, and the connect, reset, PPS and send operations.
 */
package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.smartcard.iso7816.ATR;
import com.melnerio.offcard.trex.smartcard.iso7816.ISO7816Protocol;
import com.melnerio.offcard.trex.smartcard.iso7816.PPS;

public interface VirtualTerminalIf {
	/**
	 * 0x20 and 0x21 report non-error states; the 0xE0 to 0xE5 codes are errors that
	 * VirtualTerminal.error turns into messages.
	 */
	public static final byte VOP_OK = 0x20;                // success
	public static final byte VOP_CARD_PRESENT = 0x21;      // card present
	public static final byte VOP_NOT_SUPPORTED = (byte)0xE0; // unable to perform management function
	public static final byte VOP_POWER = (byte)0xE1;       // card is not responding
	public static final byte VOP_CARD_ABSENT = (byte)0xE2; // card is absent
	public static final byte VOP_CARD_REMOVED = (byte)0xE3; // card has been removed
	public static final byte VOP_PROTOCOL_ERROR = (byte)0xE4; // protocol error
	public static final byte VOP_PARITY_ERROR = (byte)0xE5; // parity error

	/**
	 * Terminal commands are one byte long; VirtualRun answers power-off itself and looks up
	 * power-on-and-reset as a reset.
	 */
	public static final byte[] VOP_POWER_OFF = new byte[] { 0x41 };
	public static final byte[] VOP_RESET = new byte[] { 0x42 };
	public static final byte[] VOP_POWER_ON_AND_RESET = new byte[] { 0x43 };
	public static final byte[] VOP_GET_STATUS = new byte[] { 0x48 };
	public static final byte[] VOP_PROPRIETARY_OFF = new byte[] { (byte)0xC0 };
	public static final byte[] VOP_PROPRIETARY_ON = new byte[] { (byte)0xC1 };
	
	ISO7816Protocol getProtocol();
	PPS handlePps(PPS proposedPPS);
	boolean isConnected();
	ATR connect();
	ATR reset(boolean isColdReset);
	void disconnect();
	ByteResponse send2Card(byte[] data);
	ByteResponse send2Terminal(byte[] data);
	void setPacketTimeout(int singlePacketTimeout);
}
