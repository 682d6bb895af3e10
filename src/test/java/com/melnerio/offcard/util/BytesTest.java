/*
 * Tests Bytes, a byte sequence read from hex and printed as hex. It covers range reads and
 * in-place edits whose return values chain, conversion to and from long and BigInteger, and the
 * exceptions for bad hex and bad ranges.
 */
package com.melnerio.offcard.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;

import org.junit.Test;

public class BytesTest {

	@Test
	public void hexInAndOut() {
		// Spaces and line breaks between hex digits are ignored: "00 A404\n00" gives four bytes.
		Bytes bytes = new Bytes("00 A404\n00");
		assertEquals("00A40400", bytes.toString());
		assertEquals("00 A4 04 00", bytes.toString(true));
		assertArrayEquals(new byte[] { 0x00, (byte) 0xA4, 0x04, 0x00 }, bytes.toByteArray());
		// get returns the byte as an unsigned value, 0xA4 = 164, not the negative Java byte.
		assertEquals(0xA4, bytes.get(1));
		assertEquals(bytes, new Bytes(bytes.toString()));
	}

	@Test
	public void subRanges() {
		Bytes bytes = new Bytes("0102030405");
		assertEquals("0102", bytes.getLeft(2).toString());
		assertEquals("0405", bytes.getRight(2).toString());
		assertEquals("0203", bytes.getMid(1, 2).toString());
		// Length -1 means up to the end: from offset 2 of five bytes this gives the last three.
		assertEquals("030405", new Bytes(bytes, 2, -1).toString());
		// On a copy: 0102030405 becomes AA02030405 after set(0, AA), then AA0203BB05 after putting
		// the 1 byte at offset 1 of 00BB at index 3, then AA03BB05 after removing byte 1.
		assertEquals("AA03BB05", new Bytes(bytes).set(0, new Bytes("AA"))
				.set(3, new Bytes("00BB"), 1, 1).remove(1, 1).toString());
		// truncate keeps 2 bytes starting at offset 2.
		assertEquals("0304", bytes.truncate(2, 2).toString());
	}

	@Test
	public void appendAndInsert() {
		// new Bytes(0, 2) holds no bytes, as the result shows; append of an int adds one byte with
		// the low eight bits of 0x1FF, FF.
		Bytes bytes = new Bytes(0, 2).append(0x1FF).append(new Bytes("A0B0"));
		assertEquals("FFA0B0", bytes.toString());
		// append(3, 0) adds three bytes of value 0.
		assertEquals("FFA0B0000000", bytes.append(3, 0).toString());
		// insert(1, 2, 0x11) puts two 0x11 bytes before index 1; bytes itself has changed, so it
		// still holds the zeros appended above.
		assertEquals("FF1111A0B0000000", bytes.insert(1, 2, 0x11).toString());
		assertEquals("A0B0000000", bytes.remove(0, 3).toString());
		// trimLeft(0) drops the leading 00 bytes, leaving 01, and insert(0, 0) then puts one 00 in
		// front.
		assertEquals("0001", new Bytes("000001").trimLeft(0).insert(0, 0).toString());
	}

	@Test
	public void intCodec() {
		// The long is written big-endian into the given number of bytes, 3.
		assertEquals("C04000", new Bytes(0xC04000L, 3).toString());
		// setLong writes 0x1234 as two bytes at offset 1 of four zero bytes; getInt(1, 2) reads
		// them back, and toLong reads all four as 0x00123400.
		Bytes bytes = new Bytes(4).setLong(1, 0x1234, 2);
		assertEquals("00123400", bytes.toString());
		assertEquals(0x1234, bytes.getInt(1, 2));
		assertEquals(0x123400L, bytes.toLong());
		// The boolean selects signed reading: FF is 255 unsigned and -1 in two's complement.
		assertEquals("FF", new Bytes(BigInteger.valueOf(255), false).toString());
		assertEquals(BigInteger.valueOf(255), new Bytes("FF").toBigInteger(false));
		assertEquals(BigInteger.valueOf(-1), new Bytes("FF").toBigInteger(true));
	}

	@Test
	public void badHexAndRanges() {
		// An odd number of digits, or a character that is not a hex digit, throws.
		assertThrows(IllegalArgumentException.class, () -> new Bytes("A0B"));
		assertThrows(IllegalArgumentException.class, () -> new Bytes("0G"));
		Bytes bytes = new Bytes("010203");
		assertThrows(IndexOutOfBoundsException.class, () -> bytes.get(3));
		// getMid(2, 2) needs indices 2 and 3 of a three-byte value, and insert(4, 0) lies beyond
		// its end.
		assertThrows(IndexOutOfBoundsException.class, () -> bytes.getMid(2, 2));
		assertThrows(IndexOutOfBoundsException.class, () -> bytes.set(-1, 0));
		assertThrows(IndexOutOfBoundsException.class, () -> bytes.insert(4, 0));
		// assertRange resolves the length -1 to the bytes left after offset 2: 3 - 2 = 1.
		assertEquals(1, bytes.assertRange(2, -1));
		// a length restriction refuses the change and leaves the content unchanged
		Aid aid = new Aid("A000000003000000");
		// Aid's length limit: appending 9 bytes to 8 would give 17, which append refuses with
		// RestrictionException while the AID keeps its 8 bytes; the constructor refuses 17 bytes
		// with IllegalArgumentException.
		assertThrows(RestrictionException.class, () -> aid.append(new Bytes(9)));
		assertEquals(8, aid.getLength());
		assertThrows(IllegalArgumentException.class, () -> new Aid(new Bytes(17)));
	}
}
