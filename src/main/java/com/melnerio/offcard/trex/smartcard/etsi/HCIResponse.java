package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.xtrex.util.StringUtil;

/**
 * HCI Response.
 */
public class HCIResponse
extends HCIMessage<HCIResponse> {

	/** ANY_OK = 0 */
	public static final byte ANY_OK = 0;
	/** ANY_E_NOT_CONNECTED = 1 */
	public static final byte ANY_E_NOT_CONNECTED = 1;
	/** ANY_E_CMD_PAR_UNKNOWN = 2 */
	public static final byte ANY_E_CMD_PAR_UNKNOWN = 2;
	/** ANY_E_NOK = 3 */
	public static final byte ANY_E_NOK = 3;
	/** ADM_E_NO_PIPES_AVAILABLE = 4 */
	public static final byte ADM_E_NO_PIPES_AVAILABLE = 4;
	/** ANY_E_REG_PAR_UNKNOWN = 5 */
	public static final byte ANY_E_REG_PAR_UNKNOWN = 5;
	/** ANY_E_PIPE_NOT_OPENED = 6 */
	public static final byte ANY_E_PIPE_NOT_OPENED = 6;
	/** ANY_E_CMD_NOT_SUPPORTED = 7 */
	public static final byte ANY_E_CMD_NOT_SUPPORTED = 7;
	/** ANY_E_INHIBITED = 8 */
	public static final byte ANY_E_INHIBITED = 8;
	/** ANY_E_TIMEOUT = 9 */
	public static final byte ANY_E_TIMEOUT = 9;
	/** ANY_E_REG_ACCESS_DENIED = 10 */
	public static final byte ANY_E_REG_ACCESS_DENIED = 10;
	/** ANY_E_PIPE_ACCESS_DENIED = 11 */
	public static final byte ANY_E_PIPE_ACCESS_DENIED = 11;
	/** WR_RF_ERROR = 16 */
	public static final byte WR_RF_ERROR = 16;

	// methods

	/**
	 * Constructor with an HCI response code.
	 * Neither name nor timing is specified.
	 * 
	 * @param code The HCI response code.
	 */
	public HCIResponse(byte code) {
		// Passing a byte constant such as ANY_OK picks this constructor and leaves the data null.
		// An int argument without data resolves to the int varargs constructor, which passes an
		// empty array.
		super(null, null, code, null);
	}

	/**
	 * Constructor with name and HCI response code.
	 * The timing is not specified.
	 * 
	 * @param name The message name.
	 * @param code The HCI response code.
	 */
	public HCIResponse(String name, byte code) {
		super(null, name, code, null);
	}

	/**
	 * Constructor with timing, name and HCI response code.
	 * 
	 * @param timing The timing.
	 * @param name The message name.
	 * @param code The HCI response code.
	 */
	public HCIResponse(Timing timing, String name, int code) {
		super(timing, name, code, null);
	}

	/**
	 * Constructor with timing, name and HCI response code, plus response parameters.
	 * 
	 * @param timing The timing.
	 * @param name The message name.
	 * @param code The HCI response code.
	 * @param data The response parameters.
	 */
	public HCIResponse(Timing timing, String name, int code, byte... data) {
		super(timing, name, code, data);
	}

	/**
	 * Constructor with an HCI response code, plus response parameters.
	 * Neither name nor timing is specified.
	 * 
	 * @param code The HCI response code.
	 * @param data The response parameters.
	 */
	public HCIResponse(int code, byte... data) {
		super(null, null, code, data);
	}

	/**
	 * Constructor with name and HCI response code, plus response parameters.
	 * The timing is not specified.
	 * 
	 * @param name The message name.
	 * @param code The HCI response code.
	 * @param data The response parameters.
	 */
	public HCIResponse(String name, int code, byte... data) {
		super(null, name, code, data);
	}

	/**
	 * Constructor with an HCI response code, plus response parameters.
	 * Neither name nor timing is specified.
	 * 
	 * @param code The HCI response code.
	 * @param data The response parameters as <i>ByteSequence</i>.
	 */
	public HCIResponse(int code, ByteSequence data) {
		// A null ByteSequence throws NullPointerException here.
		super(null, null, code, data.toByteArray());
	}

	/**
	 * Constructor with timing, an HCI response code, plus response parameters.
	 * The name is not specified.
	 * 
	 * @param timing The timing (optional).
	 * @param code The HCI response code.
	 * @param data The response parameters as <i>ByteSequence</i>.
	 */
	public HCIResponse(Timing timing, int code, ByteSequence data) {
		// The timing may be null; the name is always null.
		super(timing, null, code, data.toByteArray());
	}

	/**
	 * Constructor with name and an HCI response code, plus response parameters.
	 * The timing is not specified.
	 * 
	 * @param name The message name.
	 * @param code The HCI response code.
	 * @param data The response parameters as <i>ByteSequence</i>.
	 */
	public HCIResponse(String name, int code, ByteSequence data) {
		super(null, name, code, data.toByteArray());
	}

	/**
	 * Constructor with name and timing, and an HCI response code, plus response parameters.
	 * 
	 * @param timing The timing.
	 * @param name The message name.
	 * @param code The HCI response code.
	 * @param data The response parameters as <i>ByteSequence</i>.
	 */
	public HCIResponse(Timing timing, String name, int code, ByteSequence data) {
		super(timing, name, code, data.toByteArray());
	}

	/**
	 * Constructor with an HCI response code, plus response parameters.
	 * Neither name nor timing is specified.
	 * 
	 * @param code The HCI response code.
	 * @param data The response parameters as hex <code>String</code>.
	 */
	public HCIResponse(int code, String data) {
		// data is a hex string parsed by StringUtil.parseByteArray.
		super(null, null, code, StringUtil.parseByteArray(data));
	}

	/**
	 * Constructor with timing, an HCI response code, plus response parameters.
	 * The name is not specified.
	 * 
	 * @param timing The timing (optional).
	 * @param code The HCI response code.
	 * @param data The response parameters as hex <code>String</code>.
	 */
	public HCIResponse(Timing timing, int code, String data) {
		super(timing, null, code, StringUtil.parseByteArray(data));
	}

	/**
	 * Constructor with name and an HCI response code, plus response parameters.
	 * The timing is not specified.
	 * 
	 * @param name The message name.
	 * @param code The HCI response code.
	 * @param data The response parameters as hex <code>String</code>.
	 */
	public HCIResponse(String name, int code, String data) {
		super(null, name, code, StringUtil.parseByteArray(data));
	}

	/**
	 * Constructor with name and timing, and an HCI response code, plus response parameters.
	 * 
	 * @param timing The timing.
	 * @param name The message name.
	 * @param code The HCI response code.
	 * @param data The response parameters as hex <code>String</code>.
	 */
	public HCIResponse(Timing timing, String name, int code, String data) {
		super(timing, name, code, StringUtil.parseByteArray(data));
	}

	/** {@inheritDoc} */
	@Override
	final String type() {
		return "response";
	}

	/** {@inheritDoc} */
	@Override
	public byte[] toByteArray() {
		final byte[] result = super.toByteArray();

		// Sets only the top bit of the first byte: ANY_E_TIMEOUT 9 becomes 0x89, and WR_RF_ERROR
		// 16 becomes 0x90. Bit 0x40 is left as it is, so a first byte that already has it ends
		// with both top bits set, the pattern HCIProprietary produces.
		result[0] |= 0x80;

		return result;
	}

}
