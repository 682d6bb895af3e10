package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.xtrex.util.StringUtil;

/**
 * HCI proprietary message.
 */
public class HCIProprietary
extends HCIMessage<HCIProprietary> {

	// methods

	/**
	 * Constructor with HCI proprietary message code.
	 * Neither name nor timing is specified.
	 * 
	 * @param code The HCI proprietary message code.
	 */
	public HCIProprietary(byte code) {
		// A byte code with no data passes null data. An int code with no data resolves to the int
		// varargs constructor instead, which passes an empty array.
		super(null, null, code, null);
	}

	/**
	 * Constructor with name and HCI proprietary message code.
	 * The timing is not specified.
	 * 
	 * @param name The message name.
	 * @param code The HCI proprietary message code.
	 */
	public HCIProprietary(String name, byte code) {
		super(null, name, code, null);
	}

	/**
	 * Constructor with timing, name and HCI proprietary message code.
	 * 
	 * @param timing The timing.
	 * @param name The message name.
	 * @param code The HCI proprietary message code.
	 */
	public HCIProprietary(Timing timing, String name, int code) {
		super(timing, name, code, null);
	}

	/**
	 * Constructor with timing, name and HCI proprietary message code, plus proprietary data.
	 * 
	 * @param timing The timing.
	 * @param name The message name.
	 * @param code The HCI proprietary message code.
	 * @param data The proprietary data.
	 */
	public HCIProprietary(Timing timing, String name, int code, byte... data) {
		super(timing, name, code, data);
	}

	/**
	 * Constructor with HCI proprietary message code, plus proprietary data.
	 * Neither name nor timing is specified.
	 * 
	 * @param code The HCI proprietary message code.
	 * @param data The proprietary data.
	 */
	public HCIProprietary(int code, byte... data) {
		super(null, null, code, data);
	}

	/**
	 * Constructor with name and HCI proprietary message code, plus proprietary data.
	 * The timing is not specified.
	 * 
	 * @param name The message name.
	 * @param code The HCI proprietary message code.
	 * @param data The proprietary data.
	 */
	public HCIProprietary(String name, int code, byte... data) {
		super(null, name, code, data);
	}

	/**
	 * Constructor with HCI proprietary message code, plus proprietary data.
	 * Neither name nor timing is specified.
	 * 
	 * @param code The HCI proprietary message code.
	 * @param data The proprietary data as <i>ByteSequence</i>.
	 */
	public HCIProprietary(int code, ByteSequence data) {
		// A null ByteSequence throws NullPointerException here.
		super(null, null, code, data.toByteArray());
	}

	/**
	 * Constructor with name and HCI proprietary message code, plus proprietary data.
	 * The timing is not specified.
	 * 
	 * @param name The message name.
	 * @param code The HCI proprietary message code.
	 * @param data The proprietary data as <i>ByteSequence</i>.
	 */
	public HCIProprietary(String name, int code, ByteSequence data) {
		super(null, name, code, data.toByteArray());
	}

	/**
	 * Constructor with HCI proprietary message code, plus proprietary data.
	 * Neither name nor timing is specified.
	 * 
	 * @param code The HCI proprietary message code.
	 * @param data The data as hex <code>String</code>.
	 */
	public HCIProprietary(int code, String data) {
		// data is a hex string parsed by StringUtil.parseByteArray.
		super(null, null, code, StringUtil.parseByteArray(data));
	}

	/**
	 * Constructor with name and HCI proprietary message code, plus proprietary data.
	 * The timing is not specified.
	 * 
	 * @param name The message name.
	 * @param code The HCI proprietary message code.
	 * @param data The data as hex <code>String</code>.
	 */
	public HCIProprietary(String name, int code, String data) {
		super(null, name, code, StringUtil.parseByteArray(data));
	}

	/** {@inheritDoc} */
	@Override
	final String type() {
		return "proprietary message";
	}

	/** {@inheritDoc} */
	@Override
	public byte[] toByteArray() {
		final byte[] result = super.toByteArray();

		// Sets both top bits of the first byte, e.g. 0x12 becomes 0xD2. The bits are ORed, so bits
		// already set stay set. An empty array would throw ArrayIndexOutOfBoundsException.
		result[0] |= 0xc0;

		return result;
	}

}
