/*
 * Defines the code constants for HCI command messages, plus constructors that pass a code, an
 * optional instruction label, an optional timing and a payload on to HCIMessage. Payloads may be
 * varargs bytes, a ByteSequence converted with toByteArray, or a string parsed by
 * StringUtil.parseByteArray. The code-only constructors pass a null byte array. Several constants
 * share the value 0x10, so the code alone cannot tell ADM_CREATE_PIPE, WR_XCHG_DATA and
 * PRO_HOST_REQUEST apart.
 */
package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.xtrex.util.StringUtil;

/**
 * An HCI Command message.
 *
 * Command codes:
 * - 0x01	{@link #ANY_SET_PARAMETER}
 * - 0x02	{@link #ANY_GET_PARAMETER}
 * - 0x03	{@link #ANY_OPEN_PIPE}
 * - 0x04	{@link #ANY_CLOSE_PIPE}
 * - 0x10	{@link #ADM_CREATE_PIPE}
 * - 0x11	{@link #ADM_DELETE_PIPE}
 * - 0x12	{@link #ADM_NOTIFY_PIPE_CREATED}
 * - 0x13	{@link #ADM_NOTIFY_PIPE_DELETED}
 * - 0x14	{@link #ADM_CLEAR_ALL_PIPE}
 * - 0x15	{@link #ADM_NOTIFY_ALL_PIPE_CLEARED}
 * - 0x10	{@link #PRO_HOST_REQUEST}
 * - 0x10	{@link #WR_XCHG_DATA}
 *
 */
public class HCICommand extends HCIMessage<HCICommand> {

	public static final byte ANY_SET_PARAMETER = 0x01;
	public static final byte ANY_GET_PARAMETER = 0x02;
	public static final byte ANY_OPEN_PIPE = 0x03;
	public static final byte ANY_CLOSE_PIPE = 0x04;

	public static final byte ADM_CREATE_PIPE = 0x10;
	public static final byte ADM_DELETE_PIPE = 0x11;
	public static final byte ADM_NOTIFY_PIPE_CREATED = 0x12;
	public static final byte ADM_NOTIFY_PIPE_DELETED = 0x13;
	public static final byte ADM_CLEAR_ALL_PIPE = 0x14;
	public static final byte ADM_NOTIFY_ALL_PIPE_CLEARED = 0x15;

	/**
	 * Same value as ADM_CREATE_PIPE and PRO_HOST_REQUEST; which meaning applies is not stored in
	 * the message.
	 */
	public static final byte WR_XCHG_DATA = 0x10;

	public static final byte PRO_HOST_REQUEST = 0x10;

	public HCICommand(byte bCode) {
		super(null, null, bCode, (byte[]) null);
	}

	public HCICommand(String sInstruction, byte bCode) {
		super(null, sInstruction, bCode, (byte[]) null);
	}

	public HCICommand(Timing timing, String sInstruction, int iCode) {
		super(timing, sInstruction, iCode, (byte[]) null);
	}

	public HCICommand(Timing timing, String sInstruction, int iCode, byte... abData) {
		super(timing, sInstruction, iCode, abData);
	}

	/**
	 * A call with only an int literal, such as new HCICommand(0x03), resolves here with an empty
	 * varargs array, not the null that the byte constructors pass.
	 */
	public HCICommand(int iCode, byte... abData) {
		super(null, null, iCode, abData);
	}

	public HCICommand(String sInstruction, int iCode, byte... abData) {
		super(null, sInstruction, iCode, abData);
	}

	/**
	 * A null ByteSequence throws NullPointerException here, before the superclass constructor
	 * runs.
	 */
	public HCICommand(int iCode, ByteSequence data) {
		super(null, null, iCode, data.toByteArray());
	}

	public HCICommand(String sInstruction, int iCode, ByteSequence data) {
		super(null, sInstruction, iCode, data.toByteArray());
	}

	public HCICommand(int iCode, String sData) {
		super(null, null, iCode, StringUtil.parseByteArray(sData));
	}

	public HCICommand(String sInstruction, int iCode, String sData) {
		super(null, sInstruction, iCode, StringUtil.parseByteArray(sData));
	}

	/**
	 * Unlike HCIEvent, this class does not override toByteArray, so no event bit is set in the
	 * header byte.
	 */
	@Override
	final String type() {
		return "command";
	}
}
