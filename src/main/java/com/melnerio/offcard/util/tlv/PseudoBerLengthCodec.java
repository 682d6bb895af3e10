/*
 * Encodes and decodes the length field of TLV data in a BER-like form. A length up to 128 is a
 * single byte holding the value; a larger length is a byte 0x80 | n followed by n big-endian
 * length bytes, with n from 1 to 4. getLengthSize picks the total size that both encoders rely on,
 * and the decoder reads the same form back while advancing a position passed in a one-element
 * array.
 */
package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

public class PseudoBerLengthCodec extends LengthCodec {

	/**
	 * Lazily created single instance shared by every getInstance caller.
	 */
	private static PseudoBerLengthCodec _instance = null;
	
	public static PseudoBerLengthCodec getInstance() {
		if (_instance == null) {
			_instance = new PseudoBerLengthCodec();
		}
		return _instance;
	}

	@Override
	public int getLengthSize(int length) {
		// Worked example: 300 is above 255 and at most 65535, so it takes 3 bytes, encoded as 0x82
		// 0x01 0x2C.
		if (length < 0) {
			throw new InvalidDataException("Negative length");
		} else if (length <= 128) {
			return 1;
		} else if (length <= 255) {
			return 2;
		} else if (length <= 65535) {
			return 3;
		} else if (length <= 16777215) {
			return 4;
		} else {
			return 5;
		}
	}
	
	@Override
	public int getMaxLength() {
		return Integer.MAX_VALUE;
	}
	
	@Override
	public int lengthFromBytes(Bytes bytes, int[] _pos) {
		// _pos[0] carries the read position in and the position just past the length out; it is
		// written back only after a successful read.
		int pos = _pos[0];
		int b = bytes.get(pos++);
		int length = 0;
		if (b <= 128) {
			length = b;
		} else {
			int numbytes = b & 0x7F;
			if ((numbytes == 0) || (numbytes > 4)) {
				throw new InvalidDataException("unsupported length encoding");
			}
			for (int i = 0; i < numbytes; ++i) {
				length = (length << 8) | bytes.get(pos++);
			}
			// Four bytes with the top bit set shift into the sign bit (0x84 0x80 0x00 0x00 0x00
			// gives a negative int), so such lengths are refused.
			if (length < 0) {
				throw new InvalidDataException("unsupported length encoding");
			}
		}
		_pos[0] = pos;
		return length;
	}

	@Override
	public int lengthIntoBytes(int length, Bytes bytes, int offset) {
		final int lengthSize = getLengthSize(length);
		int pos = offset;
		// The whole range is checked before the first byte is written.
		bytes.assertRange(pos, lengthSize);
		if (lengthSize == 1) {
			bytes.set(pos++, length);
		} else {
			bytes.set(pos++, 0x80 | (lengthSize - 1));
			for (int i = lengthSize-2; i >= 0; --i) {
				bytes.set(pos++, (length >>> (i*8)) & 0xFF);
			}
		}
		// The returned offset points just past the written length, ready for the value bytes.
		return pos;
	}

	@Override
	public Bytes lengthToBytes(int length) {
		final int lengthSize = getLengthSize(length);
		Bytes bytes = new Bytes(0, lengthSize);
		if (lengthSize == 1) {
			bytes.append(length);
		} else {
			bytes.append(0x80 | (lengthSize - 1));
			for (int i = lengthSize-2; i >= 0; --i) {
				bytes.append((length >>> (i*8)) & 0xFF);
			}
		}
		return bytes;
	}
}
