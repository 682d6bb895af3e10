package com.melnerio.offcard.xtrex.util;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * This class contains a variety of utility functions regarding byte arrays.
 */
public final class ByteArrayUtils {

	/**
	 * Private constructor.
	 */
	private ByteArrayUtils() {
	}

	/**
	 * Takes left bitwise shifted copy of given array.
	 * 
	 * @param inputArray
	 *            to be left shifted, min. length is 1
	 * @return left shifted version of array
	 */
	public static byte[] shiftLeft(byte[] inputArray) {
		final int length = inputArray.length;
		final byte[] shifted = Arrays.copyOf(inputArray, length);
		// The compound shift narrows back to byte, so the top bit of the first byte is lost. An
		// empty array throws here.
		shifted[0] <<= 1;

		for (int i = 1; i < length; i++) {
			final short ls = (short) ((shifted[i] & 0x00FF) << 1);
			// The bit shifted out of this byte becomes the low bit of the byte before it, so
			// {0x01, 0x80} becomes {0x03, 0x00}.
			shifted[i - 1] |= ls >> 8;
			shifted[i] = (byte) (ls & 0x00FF);
		}

		return shifted;
	}

	/**
	 * Performs bitwise XOR on given byte arrays.
	 * 
	 * @param left
	 *            operand
	 * @param right
	 *            operand
	 * @return bitwise XOR of given operands
	 */
	public static byte[] xor(byte[] left, byte[] right) {
		final byte[] padLeft = new byte[left.length + 1];
		final byte[] padRight = new byte[right.length + 1];
		System.arraycopy(left, 0, padLeft, 1, left.length);
		System.arraycopy(right, 0, padRight, 1, right.length);

		// Operands are right-aligned, with the shorter one treated as left-padded with zeros, so
		// xor(16 bytes, {0x87}) only changes the last byte.
		final int length = Math.max(left.length, right.length);

		// BigInteger#toByteArray sign-extends negative values, so we stuff
		// extra zero-byte
		// in arrays and then cut off extra byte again
		byte[] xorArray = new BigInteger(padLeft).xor(new BigInteger(padRight)).toByteArray();
		if (xorArray.length > length) {
			xorArray = Arrays.copyOfRange(xorArray, xorArray.length - length, xorArray.length);
		} else if (xorArray.length < length) {
			final byte[] copy = new byte[length];
			System.arraycopy(xorArray, 0, copy, length - xorArray.length, xorArray.length);
			xorArray = copy;
		}
		return xorArray;
	}

	/**
	 * BigInteger#toByteArray already returns the minimal encoding for non-negative
	 * values, but we need to make sure signed encoding doesn't insert extra 0
	 * byte.
	 * 
	 * @return unsigned encoding of given {@link BigInteger}
	 */
	public static byte[] encodeBigIntegerUnsigned(BigInteger bi) {
		final byte[] signed = bi.toByteArray();
		// Only one leading sign byte is dropped, and a value of zero gives an empty array.
		return (signed[0] == 0) ? Arrays.copyOfRange(signed, 1, signed.length) : signed;
	}

	/**
	 * Extends or cuts input to be of support
	 * 
	 * @param input
	 * @param support
	 * @return
	 */
	public static byte[] resizeAndPadLeft(byte[] input, int support) {
		// When cutting, the trailing bytes are kept: {1,2,3} to 2 gives {2,3}, and {1} to 3 gives
		// {0,0,1}.
		if (input.length >= support) {
			return Arrays.copyOfRange(input, input.length - support, input.length);
		} else {
			final byte[] out = new byte[support];
			System.arraycopy(input, 0, out, out.length - input.length, input.length);
			return out;
		}
	}
}
