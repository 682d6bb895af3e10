/*
 * Length codec that always uses exactly one byte per length, limited to 0 to 255; a shared
 * instance is created lazily by getInstance.
 */
package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

public class ByteLengthCodec extends LengthCodec {

	private static ByteLengthCodec _instance = null;

	public static ByteLengthCodec getInstance() {
		if ( _instance == null ) {
			_instance = new ByteLengthCodec();
		}
		return _instance;
	}

	public ByteLengthCodec() {
	}

	private void assertLength(int value) {
		if (value < 0 || value > 255) {
			throw new InvalidDataException("specified value out of range");
		}
	}

	public int getLengthSize(int value) {
		assertLength(value);
		return 1;
	}

	public int getMaxLength() {
		return 255;
	}

	/**
	 * Returns the byte at offset[0] as the length and advances offset[0] by one.
	 */
	public int lengthFromBytes(Bytes bytes, int[] offset) {
        int i = bytes.get(offset[0]);
		offset[0]++;
		return i;
	}

	/**
	 * A value outside 0 to 255 throws InvalidDataException before anything is written; otherwise
	 * returns the offset behind the written byte.
	 */
	public int lengthIntoBytes(int valueToInsert, Bytes bytes, int offset) {
		assertLength(valueToInsert);
		bytes.set(offset, valueToInsert);
		return offset + 1;
	}

	public Bytes lengthToBytes(int value) {
		assertLength(value);
		return new Bytes(1).set(0, value);
	}
}
