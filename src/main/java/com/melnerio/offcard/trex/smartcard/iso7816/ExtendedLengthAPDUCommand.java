/*
 * Models an ISO 7816 command APDU in extended-length form: a 4-byte header, a 0x00 marker byte, a
 * 2-byte Lc or Le, the data field, and for case 4 a trailing 2-byte Le. The byte-array constructor
 * parses an encoded APDU into the inherited cla, ins, p1, p2, data and le fields, while the
 * field-based constructors and setters check the same rules before storing. A stored le of 0 means
 * no Le, and 0x10000 is the largest Le, written on the wire as 0000. setLE, setDataField and
 * removeData keep the rule that a command has a nonzero Le or at least one data byte; getCase
 * rejects case 1, and toByteArray and getLength both branch on it to lay out and size the
 * encoding.
 */
package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.xtrex.util.StringUtil;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;

public class ExtendedLengthAPDUCommand extends APDUCommand {

	public ExtendedLengthAPDUCommand(byte[] apdu) {
		this(null, apdu);
	}

	public ExtendedLengthAPDUCommand(String name, byte[] apdu) {
		this.name = name;
		// Seven bytes is the shortest form: header, marker and a 2-byte Le.
		if (apdu.length < 7) {
			throw new IllegalArgumentException(
					"extended length APDU " + StringUtil.toHexString(apdu, 2) + " is too short (incomplete APDU header)");
		}
		cla = apdu[0];
		ins = apdu[1];
		p1 = apdu[2];
		p2 = apdu[3];
		// A nonzero fifth byte would be a short-form P3, not the extended-length marker.
		if (apdu[4] != 0) {
			throw new IllegalArgumentException("extended length APDU " + StringUtil.toHexString(apdu, 2)
					+ " has incorrect P3 byte " + apdu[4] + " (must be 0)");
		}
		// Unsigned big-endian 16-bit value from bytes 5 and 6; the total length decides whether it
		// is Lc or Le.
		int ld = (apdu[5] & 0XFF) << 8 | apdu[6] & 0xFF;
		// Exactly 7 bytes is case 2: ld is Le, and 0000 stands for the maximum 0x10000.
		if (apdu.length == 7) {
			this.data = EMPTY_ARRAY;
			this.le = ld == 0 ? getMaxLE() : ld;
		} else if (ld == 0) {
			throw new IllegalArgumentException(
					"extended length APDU " + StringUtil.toHexString(apdu, 2) + " has incorrect LC=0");
		} else if (ld == apdu.length - 7) {
			this.data = Arrays.copyOfRange(apdu, 7, apdu.length);
			this.le = 0;
		} else if (ld == apdu.length - 9) {
			int trailing = (apdu[apdu.length - 2] & 0xFF) << 8 | apdu[apdu.length - 1] & 0xFF;
			this.data = Arrays.copyOfRange(apdu, 7, apdu.length - 2);
			this.le = trailing == 0 ? getMaxLE() : trailing;
		} else {
			throw new IllegalArgumentException("extended length APDU " + StringUtil.toHexString(apdu, 2)
					+ " has incorrect LC (LC=" + ld + "does not match length of APDU data field)");
		}
	}

	public ExtendedLengthAPDUCommand(ByteSequence apdu) {
		this(null, apdu.toByteArray());
	}

	public ExtendedLengthAPDUCommand(String name, ByteSequence apdu) {
		this(name, apdu.toByteArray());
	}

	public ExtendedLengthAPDUCommand(int cla, int ins, int p1, int p2, int le) {
		this(null, cla, ins, p1, p2, le, null);
	}

	public ExtendedLengthAPDUCommand(String name, int cla, int ins, int p1, int p2, int le) {
		this(name, cla, ins, p1, p2, le, null);
	}

	public ExtendedLengthAPDUCommand(int cla, int ins, int p1, int p2, byte... data) {
		this(null, cla, ins, p1, p2, 0, data);
	}

	public ExtendedLengthAPDUCommand(String name, int cla, int ins, int p1, int p2, byte... data) {
		this(name, cla, ins, p1, p2, 0, data);
	}

	public ExtendedLengthAPDUCommand(int cla, int ins, int p1, int p2, int le, byte... data) {
		this(null, cla, ins, p1, p2, le, data);
	}

	public ExtendedLengthAPDUCommand(String name, int cla, int ins, int p1, int p2, int le, byte... data) {
		this.name = name;

		// Both checks run before any field is assigned, so a rejected call leaves no partly built
		// object.
		if (data != null && data.length > getMaxDataFieldLength()) {
			throw new IllegalArgumentException("extended length APDU data field too long");
		}

		if (le == 0 && (data == null || data.length == 0)) {
			throw new IllegalArgumentException(
					"extended length APDU data must either have LE!=0 or a data field of at least 1 byte length");
		}

		setCLA(cla);
		setINS(ins);
		setP1(p1);
		setP2(p2);
		// data must be assigned before setLE, because setLE reads data.length to reject Le 0
		// without data.
		this.data = data != null && data.length != 0 ? Arrays.copyOf(data, data.length) : EMPTY_ARRAY;
		setLE(le);
	}

	public ExtendedLengthAPDUCommand(String apdu) {
		this(null, StringUtil.parseByteArray(apdu));
	}

	public ExtendedLengthAPDUCommand(String name, String apdu) {
		this(name, StringUtil.parseByteArray(apdu));
	}

	@Override
	public int getMaxDataFieldLength() {
		return 0xFFFF;
	}

	@Override
	public int getMaxLE() {
		// 65536, the largest Le; its low 16 bits are zero, so it is encoded as 00 00.
		return 0x10000;
	}

	@Override
	public APDUCommand setLE(int le) {
		if (le < 0 || le > getMaxLE()) {
			throw new IllegalArgumentException("value " + le + "/0x" + Integer.toHexString(le).toUpperCase()
					+ " of LE is outside valid range [0.." + getMaxLE() + "]");
		}
		// With no data and no Le the command would be case 1, which this form cannot express.
		if (le == 0 && data.length == 0) {
			throw new IllegalArgumentException(
					"extended length APDU data cannot have LE=0 if it has no data field");
		}
		this.le = le;
		return this;
	}

	@Override
	public APDUCommand setDataField(byte... data) {
		if (data != null && data.length > getMaxDataFieldLength()) {
			throw new IllegalArgumentException("APDU data field too long");
		}
		// This check reads the current le, so clearing the data of a command whose Le is 0 is
		// refused.
		if (le == 0 && (data == null || data.length == 0)) {
			throw new IllegalArgumentException(
					"extended length APDU data must have a data field of at least 1 byte length if LE=0");
		}
		this.data = data != null && data.length != 0 ? Arrays.copyOf(data, data.length) : EMPTY_ARRAY;
		return this;
	}

	@Override
	public APDUCommand setDataField(ByteSequence data) {
		return setDataField(data != null ? data.toByteArray() : null);
	}

	@Override
	public APDUCommand setDataField(String data) {
		return setDataField(StringUtil.parseByteArray(data));
	}

	@Override
	public int getCase() {
		int cs = super.getCase();
		if (cs == 1) {
			throw new IllegalStateException("extended length APDU cannot be of case 1");
		}
		return cs;
	}

	@Override
	public byte removeData(int index) {
		// Removing the only remaining byte while Le is 0 would leave neither Lc nor Le.
		if (le == 0 && data.length == 1 && index == 0) {
			throw new IllegalArgumentException(
					"extended length APDU data must have a data field of at least 1 byte length if LE=0");
		}
		return super.removeData(index);
	}

	@Override
	public byte[] removeData(int index, int length) {
		// Only removal of the whole field starting at index 0 is caught here.
		if (le == 0 && data.length == length && index == 0) {
			throw new IllegalArgumentException(
					"extended length APDU data must have a data field of at least 1 byte length if LE=0");
		}
		return super.removeData(index, length);
	}

	@Override
	@SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
	public byte[] toByteArray() {
		byte[] apdu = new byte[getLength()];
		apdu[0] = cla;
		apdu[1] = ins;
		apdu[2] = p1;
		apdu[3] = p2;
		// Byte 4 stays 0 from array initialisation, which supplies the extended-length marker.
		switch (getCase()) {
		case 2:
			// For le 0x10000 both bytes come out 00.
			apdu[5] = (byte) (le >> 8);
			apdu[6] = (byte) le;
			break;
		case 4:
			// Case 4 writes the trailing Le and then falls through to case 3 to write Lc and the
			// data.
			apdu[apdu.length - 2] = (byte) (le >> 8);
			apdu[apdu.length - 1] = (byte) le;
		case 3:
			apdu[5] = (byte) (data.length >> 8);
			apdu[6] = (byte) data.length;
			System.arraycopy(data, 0, apdu, 7, data.length);
			break;
		default:
			throw new IllegalStateException();
		}
		return apdu;
	}

	@Override
	@SuppressFBWarnings("SF_SWITCH_FALLTHROUGH")
	public int getLength() {
		// Worked sizes: case 2 is 7 bytes, case 3 is 7 plus the data length, and case 4 adds 2
		// more by falling through to case 3.
		int l = 4;
		switch (getCase()) {
		case 2:
			l += 3;
			break;
		case 4:
			l += 2;
		case 3:
			l += 3 + data.length;
			break;
		default:
			throw new IllegalStateException();
		}
		return l;
	}

	@Override
	public String toLogString() {
		byte[] apdu = toByteArray();
		StringBuilder buf = new StringBuilder();
		buf.append("APDU: ");
		int cs = getCase();
		if (name != null) {
			buf.append(name).append("\n      ");
		}
		for (int i = 0; i < 5; i++) {
			buf.append(StringUtil.toHexString(apdu[i], 2)).append(' ');
		}
		// Bytes 5 and 6 are printed together as one 16-bit length.
		buf.append(StringUtil.toHexString(apdu[5], 2)).append(StringUtil.toHexString(apdu[6], 2)).append("  ");
		// Ten runs of spaces pad the header line before its ASCII column.
		for (int j = 16; j >= 7; j--) {
			buf.append("   ");
		}
		for (int i = 0; i < 4; i++) {
			char c = (char) (apdu[i] & 0xFF);
			buf.append(StringUtil.isAsciiPrintable(c) ? c : '.');
		}
		// Keeps only the data field, skipping the 7-byte header and, for case 4, the 2-byte
		// trailing Le.
		byte[] d = Arrays.copyOfRange(apdu, 7, apdu.length - (cs == 4 ? 2 : 0));
		while (d.length > 0) {
			buf.append("\n      ");
			int n = Math.min(16, d.length);
			for (int i = 0; i < n; i++) {
				buf.append(StringUtil.toHexString(d[i], 2)).append(' ');
			}
			for (int j = 16; j >= n; j--) {
				buf.append("   ");
			}
			for (int i = 0; i < n; i++) {
				char c = (char) (d[i] & 0xFF);
				buf.append(StringUtil.isAsciiPrintable(c) ? c : '.');
			}
			// Drops the bytes just printed so the next pass prints the following row of at most
			// 16.
			d = Arrays.copyOfRange(d, n, d.length);
		}
		if (cs == 4) {
			buf.append("\n      ").append(StringUtil.toHexString(le, 4));
		}
		return buf.toString();
	}

}
