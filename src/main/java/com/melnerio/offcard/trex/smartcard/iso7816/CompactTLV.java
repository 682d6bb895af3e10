/*
 * Holds one compact TLV element: a 4-bit tag and a value of at most 15 bytes, encoded as one
 * header byte (tag in the high nibble, length in the low nibble) followed by the value bytes.
 * Instances come either from a tag and value, which are range-checked and copied, or from parsing
 * bytes through the static decode methods, which walk a buffer header by header and build one
 * element per header. The encoded form, its length and its hash are computed on first use and
 * cached in fields, and tag and value are assigned only in constructors.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

@Deprecated
public final class CompactTLV implements ByteSequence {
	@Deprecated
	public static final byte CONSTRUCTED = (byte) 0x20;
	private int tag;
	private byte[] value = null;

	/**
	 * Cached hash where 0 means not yet computed, so content whose hash really is 0 is recomputed
	 * on every call.
	 */
	private int hash = 0;
	/**
	 * Encoding cached by the first toByteArray call.
	 */
	private byte[] tlvdata = null;
	/**
	 * Cached encoded length, 0 meaning not yet computed.
	 */
	private int tlvlength = 0;
	private int valueOffset = 0;

	@Deprecated
	public CompactTLV(int tag, byte[] value) {
		// The tag must fit the high nibble of the header byte.
		if (tag < 0 || tag > 0xF) {
			throw new IllegalArgumentException(
					String.format("Tag value has to be in range [0..F], but has value %X", tag));
		}
		this.tag = tag;
		if (value == null) {
			this.value = new byte[0];
		} else {
			// The length must fit the low nibble of the header byte; a null value becomes an empty
			// value instead.
			if (value.length < 0 || value.length > 0xF) {
				throw new IllegalArgumentException(
						String.format("Length of value has to be in range [0..F], but has value %X", value.length));
			}
			this.value = Arrays.copyOf(value, value.length);
		}
	}

	@Deprecated
	public CompactTLV(int tag, byte[] value, int offset, int length) {
		this(tag, Arrays.copyOfRange(value, offset, offset + length));
	}

	@Deprecated
	public CompactTLV(int tag, ByteSequence value) {
		this(tag, value != null ? value.toByteArray() : null);
	}

	@Deprecated
	public CompactTLV(int tag, String value) {
		this(tag, StringUtil.parseByteArray(value));
	}

	@Deprecated
	public CompactTLV(byte[] value) {
		this(value, 0, value.length);
	}

	@Deprecated
	public CompactTLV(byte[] value, int offset, int length) {
		// The range must decode to exactly one element: 52 AA BB gives tag 5 with value AA BB,
		// while 10 20 gives two elements and is rejected.
		CompactTLV[] ctlv = decode(value, offset, length);
		if (ctlv.length != 1) {
			throw new IllegalArgumentException(
					"cannot decode " + StringUtil.toHexString(Arrays.copyOfRange(value, offset, offset + length), 2)
							+ " into a single Compact TLV");
		}
		tag = ctlv[0].tag;
		this.value = ctlv[0].value;
	}

	@Deprecated
	public CompactTLV(ByteSequence ctlv) {
		// decode returns the argument itself when it already is a CompactTLV, so its cached
		// encoding, length and hash are taken over along with tag and value.
		CompactTLV[] ctlvs = decode(ctlv);
		if (ctlvs.length != 1) {
			throw new IllegalArgumentException(
					"cannot decode " + StringUtil.toHexString(ctlv.toByteArray(), 2) + " into a single Compact TLV");
		}
		tag = ctlvs[0].tag;
		value = ctlvs[0].value;
		hash = ctlvs[0].hash;
		tlvdata = ctlvs[0].tlvdata;
		tlvlength = ctlvs[0].tlvlength;
		valueOffset = ctlvs[0].valueOffset;
	}

	@Deprecated
	public CompactTLV(String ctlv) {
		this(StringUtil.parseByteArray(ctlv));
	}

	@Deprecated
	public int getTag() {
		return tag;
	}

	@Deprecated
	public byte[] getValue() {
		return Arrays.copyOf(value, value.length);
	}

	@Deprecated
	public int getValueLength() {
		return value.length;
	}

	@Override
	@Deprecated
	public byte[] toByteArray() {
		// Callers get a copy, so they cannot alter the cached encoding.
		byte[] tlv = tlvdata != null ? Arrays.copyOf(tlvdata, tlvdata.length) : null;
		if (tlv == null) {
			tlv = new byte[value.length + 1];
			// For example, tag 5 with value AA BB gives header (5 << 4) + 2 = 0x52; both operands
			// are at most 0xF, so the sum fits one byte.
			tlv[0] = (byte) ((tag << 4) + value.length);
			System.arraycopy(value, 0, tlv, 1, value.length);
			tlvdata = Arrays.copyOf(tlv, tlv.length);
		}
		return tlv;
	}

	@Override
	@Deprecated
	public int getLength() {
		int len = tlvlength;
		if (len == 0) {
			len = tlvdata != null ? tlvdata.length : toByteArray().length;
			tlvlength = len;
		}
		return len;
	}

	@Override
	@Deprecated
	public boolean equals(Object obj) {
		// The encoding is fully determined by tag and value, so comparing bytes compares both.
		return obj instanceof CompactTLV && Arrays.equals(toByteArray(), ((CompactTLV) obj).toByteArray());
	}

	@Override
	@Deprecated
	public int hashCode() {
		int h = hash;
		if (h == 0) {
			byte[] ca = toByteArray();
			int n = ca.length;
			for (int i = 0; i < n; i++) {
				// Polynomial hash with multiplier 31 over the encoded bytes, starting from 0.
				h = 31 * h + ca[i];
			}
			hash = h;
		}
		return h;
	}

	@Override
	@Deprecated
	public String toString() {
		StringBuilder buf = new StringBuilder("CompactTLV[");
		buf.append(StringUtil.toHexString(tag, 2));
		buf.append('|').append(StringUtil.toHexString(value, 2));
		buf.append(']');
		return buf.toString();
	}

	@Deprecated
	public static CompactTLV[] decode(byte[] data) {
		// A null input yields an empty array rather than an exception.
		return data != null ? decode(data, 0, data.length) : new CompactTLV[0];
	}

	@Deprecated
	public static CompactTLV[] decode(byte[] data, int offset, int length) {
		ArrayList<CompactTLV> l = new ArrayList<>();
		decode(l, data, offset, length);
		return l.toArray(new CompactTLV[l.size()]);
	}

	@Deprecated
	public static CompactTLV[] decode(ByteSequence tlvs) {
		CompactTLV[] result;
		if (tlvs == null) {
			result = new CompactTLV[0];
		} else if (tlvs instanceof CompactTLV) {
			result = new CompactTLV[] { (CompactTLV) tlvs };
		} else {
			result = decode(tlvs.toByteArray());
		}
		return result;
	}

	@Deprecated
	public static CompactTLV[] decode(String tlvs) {
		return tlvs != null ? decode(StringUtil.parseByteArray(tlvs)) : new CompactTLV[0];
	}

	@Deprecated
	private static int decode(ArrayList<CompactTLV> l, byte[] data, int offset, int length) {
		int end = offset + length;
		while (offset < end) {
			int tag = decodeTag(data, offset);
			// The length is read from the header byte, and only then does offset move past the
			// header to the first value byte.
			int len = decodeLength(data, offset++);
			if (len == 0) {
				// A zero-length header produces an element with an empty value and consumes only
				// the header byte.
				l.add(new CompactTLV(tag, (byte[]) null));
				continue;
			}
			if (len <= 0) {
				throw new IllegalArgumentException(String.format("Invalid length for Compact TLV %d", len));
			}
			// The value is copied from offset to offset + len, after which offset jumps to the
			// next header byte.
			l.add(new CompactTLV(tag, data, offset, len));
			offset += len;
		}
		if (offset != end) {
			throw new ArrayIndexOutOfBoundsException("last TLV incomplete");
		}
		return offset;
	}

	@Deprecated
	private static int decodeTag(byte[] data, int offset) {
		// High nibble, e.g. 0x52 gives tag 5.
		return (data[offset] & 0xF0) >> 4;
	}

	@Deprecated
	private static int decodeLength(byte[] data, int offset) {
		// Low nibble, e.g. 0x52 gives length 2.
		return data[offset] & 0x0F;
	}
}
