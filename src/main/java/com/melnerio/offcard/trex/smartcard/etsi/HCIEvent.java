package com.melnerio.offcard.trex.smartcard.etsi;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.xtrex.util.StringUtil;

/**
 * An HCI Event message.
 *
 * Event codes:
 * - 0x01	{@link #EVT_HCI_END_OF_OPERATION}
 * - 0x02	{@link #EVT_POST_DATA}
 * - 0x03	{@link #EVT_HOT_PLUG}
 * - 0x10	{@link #EVT_TARGET_DISCOVERED}
 * - 0x10	{@link #EVT_SEND_DATA}
 * - 0x10	{@link #EVT_CONNECTIVITY}
 * - 0x10	{@link #EVT_STANDBY}
 * - 0x10	{@link #EVT_READER_REQUESTED}
 * - 0x11	{@link #EVT_END_OPERATION}
 * - 0x11	{@link #EVT_FIELD_ON}
 * - 0x12	{@link #EVT_TRANSACTION}
 * - 0x12	{@link #EVT_CARD_DEACTIVATED}
 * - 0x13	{@link #EVT_OPERATION_ENDED}
 * - 0x13	{@link #EVT_CARD_ACTIVATED}
 * - 0x14	{@link #EVT_FIELD_OFF}
 *
 */
public class HCIEvent extends HCIMessage<HCIEvent> {

	public static final byte EVT_HCI_END_OF_OPERATION = 0x01;
	public static final byte EVT_POST_DATA = 0x02;
	public static final byte EVT_HOT_PLUG = 0x03;

	/**
	 * Five events share 0x10 and others share 0x11 to 0x13, so an event code means nothing without
	 * knowing where the event came from.
	 */
	public static final byte EVT_TARGET_DISCOVERED = 0x10;
	public static final byte EVT_SEND_DATA = 0x10;
	public static final byte EVT_CONNECTIVITY = 0x10;
	public static final byte EVT_STANDBY = 0x10;
	public static final byte EVT_READER_REQUESTED = 0x10;

	public static final byte EVT_END_OPERATION = 0x11;
	public static final byte EVT_FIELD_ON = 0x11;

	public static final byte EVT_TRANSACTION = 0x12;
	public static final byte EVT_CARD_DEACTIVATED = 0x12;

	public static final byte EVT_OPERATION_ENDED = 0x13;
	public static final byte EVT_CARD_ACTIVATED = 0x13;

	public static final byte EVT_FIELD_OFF = 0x14;

	/**
	 * The byte overloads take the constants directly. The int overloads accept plain literals.
	 */
	public HCIEvent(byte bCode) {
		// The (byte[]) cast picks the byte-array superclass constructor for null data.
		super(null, null, bCode, (byte[]) null);
	}

	public HCIEvent(String sInstruction, byte bCode) {
		super(null, sInstruction, bCode, (byte[]) null);
	}

	public HCIEvent(Timing timing, String sInstruction, int iCode) {
		super(timing, sInstruction, iCode, (byte[]) null);
	}

	public HCIEvent(Timing timing, String sInstruction, int iCode, byte... abData) {
		super(timing, sInstruction, iCode, abData);
	}

	public HCIEvent(int iCode, byte... abData) {
		super(null, null, iCode, abData);
	}

	public HCIEvent(String sInstruction, int iCode, byte... abData) {
		super(null, sInstruction, iCode, abData);
	}

	public HCIEvent(int iCode, ByteSequence data) {
		// data must be non-null. It is copied into an array at construction.
		super(null, null, iCode, data.toByteArray());
	}

	public HCIEvent(String sInstruction, int iCode, ByteSequence data) {
		super(null, sInstruction, iCode, data.toByteArray());
	}

	public HCIEvent(int iCode, String sData) {
		// sData must be in the format StringUtil.parseByteArray accepts.
		super(null, null, iCode, StringUtil.parseByteArray(sData));
	}

	public HCIEvent(String sInstruction, int iCode, String sData) {
		super(null, sInstruction, iCode, StringUtil.parseByteArray(sData));
	}

	@Override
	final String type() {
		return "event";
	}

	@Override
	public byte[] toByteArray() {
		// The superclass result is changed in place. Its first byte is the header, so it must be
		// at least one byte long.
		byte[] ab = super.toByteArray();
		// set the event type bit in the header byte
		ab[0] |= (byte) 0x40;
		return ab;
	}

}
