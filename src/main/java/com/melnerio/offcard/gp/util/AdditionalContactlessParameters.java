/*
 * Holds two optional TLV entries with the one-byte tags 0x86 and 0x87, and converts between their
 * encoded bytes and separate fields. assign clears the state and parses the input with only these
 * two tags as prototypes. It then splits the 0x87 value into a first byte, a length byte and the
 * remaining data; toBytes rebuilds the same layout. clear sets every field to an empty value
 * rather than null, and isEmpty, toBytes and toString rely on this, since they call methods on the
 * fields without null checks.
 */
package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.ByteTag;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

public class AdditionalContactlessParameters implements IBytesSerializable {

	/**
	 * Both tags use ByteLengthCodec for their length field. The same instances are compared
	 * against parsed tags in assign and used to build the TLVs in toBytes.
	 */
	private static final ITag tag86 = new ByteTag(0x86).setLengthCodec(ByteLengthCodec.getInstance());
	private static final ITag tag87 = new ByteTag(0x87).setLengthCodec(ByteLengthCodec.getInstance());

	private static final ITag[] Tags = new ITag[] { tag86, tag87 };

	private Bytes maxDataRate;
	private Bytes afi;
	/**
	 * Kept apart from higherLayerData. toBytes writes this stored number, not the real data
	 * length, so the two can differ if only one of them is set.
	 */
	private int lgthHigherLayerData;
	private Bytes higherLayerData;

	public AdditionalContactlessParameters() {
		super();
		clear();
	}

	/**
	 * assign calls clear first, so every field is initialised. A null argument fails at
	 * bytes.isEmpty() with a NullPointerException, because that check runs before the try block.
	 */
	public AdditionalContactlessParameters(Bytes bytes) {
		assign(bytes);
	}

	public Bytes getMaxDataRate() {
		return maxDataRate;
	}

	public void setMaxDataRate(Bytes maxDataRate) {
		this.maxDataRate = maxDataRate;

	}

	public Bytes getAfi() {
		return afi;

	}

	public void setAfi(Bytes afi) {
		this.afi = afi;

	}

	public int getLgthHigherLayerData() {
		return lgthHigherLayerData;

	}

	public void setLgthHigherLayerData(int lgthHigherLayerData) {
		this.lgthHigherLayerData = lgthHigherLayerData;

	}

	public Bytes getHigherLayerData() {
		return higherLayerData;

	}

	public void setHigherLayerData(Bytes higherLayerData) {
		this.higherLayerData = higherLayerData;

	}

	public void assign(Bytes bytes) {
		clear();
		if (!bytes.isEmpty()) {
			try {
				GenericTlv[] tlvs = new PrototypeGenericTlvParser(Tags, (new ByteTag())
						.setLengthCodec(ByteLengthCodec.getInstance())).createTlvs(bytes);
				for (int i = 0; i < tlvs.length; i++) {
					GenericTlv tlv = tlvs[i];
					ITag tag = tlv.getTag();

					// Any parsed tag other than 86 or 87 reaches the final else and rejects the
					// whole input.
					if (tag86.equals(tag))
						setMaxDataRate(tlv.getValue());

					else if (tag87.equals(tag)) {
						// Example: the value 01 02 AA BB gives afi 01, length 2 and
						// higherLayerData AA BB (getRight(4 - 2)). A one-byte value sets only afi.
						Bytes bytes2 = tlv.getValue();

						if (bytes2.getLength() > 0)
							setAfi(bytes2.getLeft(1));

						if (bytes2.getLength() > 1)
							setLgthHigherLayerData(bytes2.get(1));

						if (bytes2.getLength() > 2)
							setHigherLayerData(bytes2.getRight(bytes2.getLength() - 2));
					} else
						throw new IllegalArgumentException("Illegal AdditionalContactlessParameters parameters field");
				}

			} catch (IllegalArgumentException iae) {
				// An IllegalArgumentException is rethrown unchanged so its message is kept. Any
				// other parsing failure is wrapped with a generic message.
				throw iae;
			} catch (Exception e) {
				throw new IllegalArgumentException("Illegal AdditionalContactlessParameters parameter field");
			}
		}
	}

	public void clear() {
		maxDataRate = new Bytes();
		afi = new Bytes();
		lgthHigherLayerData = 0;
		higherLayerData = new Bytes();
	}

	public boolean isEmpty() {
		if ((maxDataRate.getLength() == 0) && (afi.getLength() == 0) && (higherLayerData.getLength() == 0)
				&& (lgthHigherLayerData == 0))
			return true;
		else
			return false;
	}

	public Bytes toBytes() {
		Bytes bytes = new Bytes();

		if (!maxDataRate.isEmpty())
			bytes.append(new GenericTlv(tag86, maxDataRate).toBytes());

		// Tag 87 is written when any of its three parts is set. A missing afi is filled with 00,
		// so the length stays the second element, where assign reads it. Example: only a length of
		// 3 gives the value 00 03.
		if ((!afi.isEmpty()) || (!higherLayerData.isEmpty()) || (lgthHigherLayerData > 0)) {
			Bytes val87 = new Bytes();

			if (!afi.isEmpty())
				val87.append(afi);
			else
				val87.append(new Bytes("00"));

			// Both branches append the length; they differ only in whether the data follows.
			if (!higherLayerData.isEmpty()) {
				val87.append(lgthHigherLayerData);
				val87.append(higherLayerData);
			} else
				val87.append(lgthHigherLayerData);

			bytes.append(new GenericTlv(tag87, val87).toBytes());
		}

		return bytes;
	}

	public String toString() {
		StringBuffer sf = new StringBuffer();

		if (!maxDataRate.isEmpty())
			sf.append("Maximum Data Rate (86): ").append(maxDataRate.toString()).append("\r\n");
		if (!afi.isEmpty())
			sf.append("Application Family Identifier (87 part): ").append(afi.toString()).append("\r\n");
		if (lgthHigherLayerData > 0)
			sf.append("Length of Higher Layer Data (87 part): ").append(new Integer(lgthHigherLayerData).toString())
					.append("\r\n");
		if (!higherLayerData.isEmpty())
			sf.append("Higher Layer Data (87 part): ").append(higherLayerData.toBytes().toString()).append("\r\n");

		return sf.toString();
	}
}
