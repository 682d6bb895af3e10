/*
 * Encodes and decodes lengths in BER definite form: 0 to 127 take one byte, larger values take a
 * byte of 0x80 plus the count of big-endian length bytes that follow. A shared instance is created
 * lazily by getInstance.
 */
package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

public class BerLengthCodec extends LengthCodec {
	private static BerLengthCodec _instance = null;

	public static BerLengthCodec getInstance() {
		if (_instance == null) {
			_instance = new BerLengthCodec();
		}
		return _instance;
	}

	public BerLengthCodec() {
	}

	/**
	 * Size in bytes including the leading count byte, e.g. 200 gives 2 (0x81 0xC8) and 70000 gives
	 * 4 (0x83 0x01 0x11 0x70).
	 */
	public int getLengthSize(int value) {
		int retval = 0;
		if (value < 0) {
			throw new InvalidDataException("Negative length");
		} else if (value <= 127) {
			retval = 1;
		} else if (value <= 255) {
			retval = 2;
		} else if (value <= 65535) {
			retval = 3;
		} else if (value <= 16777215) {
			retval = 4;
		} else {
			retval = 5;
		}
		return retval;
	}

	public int getMaxLength() {
		return Integer.MAX_VALUE;
	}

	/**
	 * In long form the low seven bits give the number of following bytes, 1 to 4. A count of 0 or
	 * above 4 is rejected, as is a four-byte value with its top bit set, which would be negative
	 * as an int. offset[0] moves past the length only on success.
	 */
	public int lengthFromBytes(Bytes bytes, int[] offset) {
		int retval = 0;
		int byteOffset = offset[0];
		int byteValue = bytes.get(byteOffset++);
		if ((byteValue <= 127)) {
			retval = byteValue;
		} else {
			byteValue = byteValue & 0x7F;
			if (byteValue == 0 || byteValue > 4)
				throw new InvalidDataException("unsupported length encoding");
			for (int j = 0; j < byteValue; j++) {
				retval = (retval << 8) | (int) bytes.get(byteOffset++);
			}
			if (retval < 0)
				throw new InvalidDataException("unsupported length encoding");
		}
		offset[0] = byteOffset;
		return retval;
	}

	/**
	 * Writes the same encoding as lengthToBytes at offset once assertRange confirms there is room,
	 * and returns the offset just behind it.
	 */
	public int lengthIntoBytes(int valueToInsert, Bytes bytes, int offset) {
		int lengthSize = getLengthSize(valueToInsert);
		int i = offset;
		bytes.assertRange(i, lengthSize);
		if (lengthSize == 1) {
			bytes.set(i++, valueToInsert & 0x7F);
		} else {
			bytes.set(i++, 0x80 | (lengthSize - 1));
			for (int shift = lengthSize - 2; shift >= 0; --shift) {
				bytes.set(i++, (valueToInsert >>> (shift * 8)) & 0xFF);
			}
		}
		return i;
	}

	public Bytes lengthToBytes(int value) {
		int lengthSize = getLengthSize(value);
		Bytes bytes = new Bytes(0, lengthSize);
		if (lengthSize == 1) {
			bytes.append(value & 0x7F);
		} else {
			bytes.append(0x80 | (lengthSize - 1));
			for (int shift = lengthSize - 2; shift >= 0; --shift) {
				bytes.append((value >>> (shift * 8)) & 0xFF);
			}
		}
		return bytes;
	}
}
