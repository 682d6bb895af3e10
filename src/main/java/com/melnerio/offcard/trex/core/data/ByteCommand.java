package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

/**
 * Defines a sequence of bytes to be used as commands in TRex sessions.
 * <p>
 * To create a <tt>ByteCommand</tt> instance you can either pass a String containing hexadecimal characters, with or without spaces between, or pass the data as byte parameters. Usage is e.g.
 * <pre><code>
 *   ByteCommand command = new ByteCommand("C818F000 00"); // missing Lc and Le
 * </code></pre> For modifying the content of an instance there are a bunch of <code>append/set/remove/insert*</code> methods. A method may throw a runtime exception if pre-conditions in general or
 * of parameters are violated or if a method for some other reason cannot be invoked.
 */
@SuppressWarnings("serial")
public final class ByteCommand extends DataUnit
	{
	/**
	 * Bytes may be given signed or unsigned, so the accepted range is Byte.MIN_VALUE to 255; -1
	 * and 255 both store 0xFF.
	 */
	private static final int BYTE_MAX_VALUE_UNSIGNED = 255;
	/**
	 * Never empty, and never shared with callers: input arrays are copied in, and toByteArray and
	 * getBytes copy out.
	 */
	private byte[] data;

	/**
	 * Constructs a <tt>ByteCommand</tt> from the given parameters.
	 *
	 * @param data the command bytes
	 */
	public ByteCommand(byte... data)
		{
		// A null name leaves the command unnamed, and toLogString then prints no name line.
		this(null, data);
		}

	/**
	 * Constructs an named <tt>ByteCommand</tt> from the given parameters.
	 *
	 * @param name the name of the command
	 * @param data the command bytes
	 */
	public ByteCommand(String name, byte... data)
		{
			super(name);

		// Commands must hold at least one byte; every mutator below keeps this rule.
		if(data.length < 1)
			throw new IllegalArgumentException("ByteCommand cannot be empty");

		// Copied so that later changes to the caller's array do not alter this command.
		this.data = (Arrays.copyOf(data, data.length));
		}

	/**
	 * @param data the command bytes
	 */
	public ByteCommand(ByteSequence data)
		{
		this(null, data.toByteArray());
		}

	/**
	 * @param name the name of the command
	 * @param data the command bytes
	 */
	public ByteCommand(String name, ByteSequence data)
		{
		this(name, data.toByteArray());
		}

	/**
	 * Constructs a <tt>ByteCommand</tt> from the given parameters.
	 *
	 * @param spaceSeparatedHexString the command as a hexadecimal string with allowed intra-byte spaces, only valid characters are [0-9][a-f][A-F][' '], otherwise an IllegalArgumentException is thrown
	 */
	public ByteCommand(String spaceSeparatedHexString)
		{
		this(null, StringUtil.parseByteArray(spaceSeparatedHexString));
		}

	/**
	 * Constructs an named <tt>ByteCommand</tt> from the given parameters.
	 *
	 * @param name the name of the command
	 * @param spaceSeparatedHexString the command as a hexadecimal string with allowed intra-byte spaces, only valid characters are [0-9][a-f][A-F][' '], otherwise an IllegalArgumentException is thrown
	 */
	public ByteCommand(String name, String spaceSeparatedHexString)
		{
		this(name, StringUtil.parseByteArray(spaceSeparatedHexString));
		}

	// -------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Replaces the command bytes with the given parameter.
	 *
	 * @param newData the new command bytes
	 * @return this object
	 * @see #ByteCommand(byte[])
	 */
	public ByteCommand setCommandBytes(byte... newData)
		{
		// Same non-empty rule as the constructor; an empty replacement is rejected, not ignored.
		if(newData.length < 1)
			throw new IllegalArgumentException("ByteCommand cannot be empty");

		data = (Arrays.copyOf(newData, newData.length));
		return (this);
		}

	/**
	 * Replaces the command bytes with the given parameter.
	 *
	 * @param newData the new ByteSequence command bytes
	 * @return this object
	 * @see #ByteCommand(ByteSequence)
	 */
	public ByteCommand setCommandBytes(final ByteSequence newData)
		{
		return this.setCommandBytes(newData.toByteArray());
		}

	/**
	 * Replaces the command bytes with the given parameter.
	 *
	 * @param newSpaceSeparatedHexString the new command bytes as a hexadecimal string with allowed intra-byte spaces, only valid characters are [0-9][a-f][A-F][' '], otherwise an IllegalArgumentException
	 *            is thrown
	 * @return this object
	 * @see #ByteCommand(String)
	 */
	public ByteCommand setCommandBytes(final String newSpaceSeparatedHexString)
		{
		return this.setCommandBytes(StringUtil.parseByteArray(newSpaceSeparatedHexString));
		}

	/**
	 * Appends a single byte to this data command object directly.
	 *
	 * @param moreBytes the byte value to add, from -128 to 255
	 * @return this object
	 */
	public ByteCommand appendBytes(int moreBytes)
		{
		final int lengthToBe = data.length + 1;

		// Checked before the array grows, so a rejected value leaves the command unchanged.
		if(moreBytes < Byte.MIN_VALUE || moreBytes > BYTE_MAX_VALUE_UNSIGNED)
			throw new IllegalArgumentException("value " + moreBytes + "/0x" + Integer.toHexString(moreBytes).toUpperCase() + " too large for ByteCommand byte (has more than 8 significant bits)");

		data = (Arrays.copyOf(data, lengthToBe));
		data[data.length - 1] = (byte) moreBytes;

		return (this);
		}

	/**
	 * Appends extra bytes to this data command object directly.
	 *
	 * @param moreBytes the bytes to add
	 * @return this object
	 */
	public ByteCommand appendBytes(byte... moreBytes)
		{
		// A null or empty append is a no-op, unlike setCommandBytes, which rejects an empty array.
		if(moreBytes != null && moreBytes.length > 0)
			{
			final int lengthToBe = data.length + moreBytes.length;
			data = (Arrays.copyOf(data, lengthToBe));
			// The target offset is the old length; with 3 existing bytes and 2 appended, copying
			// starts at index 3.
			System.arraycopy(moreBytes, 0, data, lengthToBe - moreBytes.length, moreBytes.length);
			}

		return (this);
		}

	/**
	 * Appends extra bytes to this data command object directly.
	 *
	 * @param moreBytes the ByteSequence to add
	 * @return this object
	 */
	public ByteCommand appendBytes(final ByteSequence moreBytes)
		{
		if(moreBytes == null)
			return (this);

		return this.appendBytes(moreBytes.toByteArray());
		}

	/**
	 * Appends extra bytes to this data command object directly.
	 *
	 * @param moreBytesAsSpaceSeparatedHexString the hexadecimal string to add with allowed intra-byte spaces, only valid characters are [0-9][a-f][A-F][' '], otherwise an IllegalArgumentException is
	 *            thrown
	 * @return this object
	 */
	public ByteCommand appendBytes(final String moreBytesAsSpaceSeparatedHexString)
		{
		return this.appendBytes(StringUtil.parseByteArray(moreBytesAsSpaceSeparatedHexString));
		}

	/**
	 * Returns a single byte value relative to the specified index.
	 *
	 * @param byteIndex the zero based index of the byte to return
	 * @return the byte from the command
	 */
	public byte getByte(final int byteIndex)
		{
		return (data[byteIndex]);
		}

	/**
	 * Returns a byte array of the requested data range.
	 *
	 * @param startIndex the start index relative to first byte giving requested data
	 * @param requestedLength the number of entries to return in the range requested
	 * @return an array containing the requested bytes
	 */
	public byte[] getBytes(final int startIndex, final int requestedLength)
		{
		final int endIndex = startIndex + requestedLength;

		// Example: on 5 bytes, getBytes(2, 3) returns indices 2 to 4, while getBytes(3, 3) throws.
		// A negative start is left to Arrays.copyOfRange.
		if(endIndex > data.length)
			throw new IndexOutOfBoundsException("requested length exceeds ByteCommand");

		return Arrays.copyOfRange(data, startIndex, endIndex);
		}

	/**
	 * Replaces the value of a single <tt>byte</tt> in the command.
	 *
	 * @param byteIndex the zero based index of the <tt>byte</tt> to replace
	 * @param newValue the new <tt>int</tt> value to replace the old <tt>byte</tt> value
	 * @return this object
	 * @throws {@link IndexOutOfBoundsException}
	 *         if index out of range
	 */
	public ByteCommand setByte(final int byteIndex, final int newValue)
		{
		if (byteIndex < 0 || data.length <= byteIndex)
			throw new IndexOutOfBoundsException("offset (" + byteIndex + ") out of range");

		if(newValue < Byte.MIN_VALUE || newValue > BYTE_MAX_VALUE_UNSIGNED)
			throw new IllegalArgumentException("value " + newValue + "/0x" + Integer.toHexString(newValue).toUpperCase() + " too large for ByteCommand byte (has more than 8 significant bits)");

		data[byteIndex] = (byte) newValue;
		return (this);
		}

	/**
	 * Replaces the value of some bytes in the command.
	 * @param startIndex the start index
	 * @param newData the new byte values
	 * @return this object
	 * @see #getBytes(int, int)
	 * @throws {@link IndexOutOfBoundsException}
	 *         if index out of range
	 */
	public ByteCommand setBytes(final int startIndex, final byte... newData)
		{
		if(newData == null || newData.length <= 0)
			return (this);

		// The start must lie inside the current bytes, so no gap can arise, but the write may run
		// past the end and grow the command: with 4 bytes, setBytes(3, a, b, c) gives 6.
		if(startIndex < 0 || data.length <= startIndex)
			throw new IndexOutOfBoundsException("offset (" + startIndex + ") out of range");

		final int endIndex = startIndex + newData.length;

		if(endIndex > data.length)
			data = (Arrays.copyOf(data, endIndex));

		System.arraycopy(newData, 0, data, startIndex, newData.length);
		return (this);
		}

	/**
	 * Replaces the value of some bytes in the command.
	 *
	 * @param startIndex the start index
	 * @param newData the new byte values
	 * @return this object
	 * @see #getBytes(int, int)
	 * @throws {@link IndexOutOfBoundsException}
	 *         if index out of range
	 */
	public ByteCommand setBytes(final int startIndex, final ByteSequence newData)
		{
		if(newData == null)
			return (this);

		return this.setBytes(startIndex, newData.toByteArray());
		}

	/**
	 * Replaces the value of some bytes in the command.
	 *
	 * @param byteIndex the start index
	 * @param newDataAsSpaceSeparatedHexString the new byte values as a hexadecimal string with allowed intra-byte spaces, only valid characters are [0-9][a-f][A-F][' '], otherwise an
	 *            IllegalArgumentException is thrown
	 * @return this object
	 * @see #getBytes(int, int)
	 * @throws {@link IndexOutOfBoundsException}
	 *         if index out of range
	 */
	public ByteCommand setBytes(final int byteIndex, final String newDataAsSpaceSeparatedHexString)
		{
		return this.setBytes(byteIndex, StringUtil.parseByteArray(newDataAsSpaceSeparatedHexString));
		}

	/**
	 * Change the length of the bytes in the command.
	 *
	 * @param newLength
	 * 		the new length of the data in the command
	 * @return this object
	 */
	public ByteCommand setCommandLength(final int newLength)
		{
		if (newLength < 1)
			throw  new IndexOutOfBoundsException("new ByteCommand length (" + newLength + ") out of range");

		// Shortens, or pads with zero bytes when growing: 3 bytes set to length 5 gain two 0x00
		// bytes.
		data = Arrays.copyOf(data, newLength);
		return (this);
		}

	/**
	 * @param byteIndex index of byte to be removed
	 * @return byte removed from position passed in
	 * @throws {@link IndexOutOfBoundsException}
	 *         if index out of range
	 */
	public byte removeByte(final int byteIndex)
		{
		if(byteIndex < 0 || byteIndex >= data.length)
			throw  new IndexOutOfBoundsException("offset (" + byteIndex + ") out of range");

		// The index is checked first, so a bad index reports out of range even on a one-byte
		// command.
		if(data.length == 1)
			throw new IllegalArgumentException("ByteCommand cannot be empty");

		byte retByte = data[byteIndex];
		// Shifts the tail left over the removed slot, then drops the now-duplicate last byte:
		// [A,B,C] minus index 1 gives [A,C].
		System.arraycopy(data, byteIndex + 1, data, byteIndex, data.length - byteIndex - 1);
		data = (Arrays.copyOf(data, data.length - 1));
		return (retByte);
		}

	/**
	 * @param startIndex start index of bytes to be removed
	 * @param length amount of bytes to be removed
	 * @return byte array removed from position(s) passed in
	 * @throws {@link IndexOutOfBoundsException}
	 *         if index out of range
	 */
	public byte[] removeBytes(final int startIndex, final int length)
		{
		final int endIndex = startIndex + length;

		if(endIndex > data.length)
			throw new IndexOutOfBoundsException("requested length exceeds ByteCommand");

		// Removing all bytes would empty the command; with 4 bytes, removeBytes(0, 4) throws.
		if(data.length <= length)
			throw new IllegalArgumentException("ByteCommand cannot be empty");

		byte[] retBytes = Arrays.copyOfRange(data, startIndex, endIndex);
		// Moves the bytes after the removed range down to startIndex before the array is
		// shortened.
		System.arraycopy(data, (startIndex + length), data, startIndex, (data.length - length - startIndex));
		data = (Arrays.copyOf(data, data.length - length));
		return (retBytes);
		}

	// ----------------------------------------------------------------------------

	/**
	 * Insert a single byte into the command array
	 *
	 * @param byteIndex
	 * 		index to insert the byte-value at (insertion starting from 0 and up to current array length)
	 * @param valueToBeInserted
	 * 		the byte value that is to be inserted
	 * @return this object
	 * @throws {@link IndexOutOfBoundsException}
	 *         if index out of range
	 */
	public ByteCommand insertByte(final int byteIndex, final int valueToBeInserted)
		{
		// an index equal to the current length inserts at the end
		if(byteIndex < 0 || byteIndex > data.length)
			throw  new IndexOutOfBoundsException("offset (" + byteIndex + ") out of range");

		final int lengthToBe = data.length + 1;

		// Checked after the index, so a bad index is reported first; neither failure changes the
		// command.
		if(valueToBeInserted < Byte.MIN_VALUE || valueToBeInserted > BYTE_MAX_VALUE_UNSIGNED)
			throw new IllegalArgumentException("value " + valueToBeInserted +
			                                   "/0x" + Integer.toHexString(valueToBeInserted).toUpperCase() + " too large for ByteCommand byte (has more than 8 significant bits)");

		data = (Arrays.copyOf(data, lengthToBe));
		// After growing by one, the tail moves right by one to open the slot: [A,B] with
		// insertByte(1, X) gives [A,X,B]; index 2 appends.
		System.arraycopy(data, byteIndex, data, byteIndex + 1, data.length - byteIndex - 1);
		data[byteIndex] = (byte) valueToBeInserted;
		return (this);
		}

	/**
	 * Inserts an array of bytes at the specified index of this command
	 *
	 * @param byteIndex
	 * 		index of the first inserted byte
	 * @param valuesToBeInserted
	 * 		the values to insert at the specified index
	 * @return this object
	 * @throws {@link IndexOutOfBoundsException}
	 *         if index out of range
	 */
	public ByteCommand insertBytes(final int byteIndex, final byte... valuesToBeInserted)
		{
		if(valuesToBeInserted == null || valuesToBeInserted.length <= 0)
			return (this);

		// an index equal to the current length inserts at the end
		if(byteIndex < 0 || byteIndex > data.length)
			throw  new IndexOutOfBoundsException("offset (" + byteIndex + ") out of range");

		int insLength = valuesToBeInserted.length;
		data = (Arrays.copyOf(data, data.length + insLength));
		// Moves the old tail right by insLength; the count is the old length minus byteIndex.
		System.arraycopy(data, byteIndex, data, byteIndex + insLength, data.length - byteIndex - insLength);
		System.arraycopy(valuesToBeInserted, 0, data, byteIndex, insLength);
		return (this);
		}

	/**
	 * Inserts the contents of a ByteSequence at the specified index of this command
	 *
	 * @param byteIndex the index of the first inserted byte
	 * @param valuesToBeInserted the ByteSequence to insert at the specified index
	 * @return this object
	 * @throws {@link IndexOutOfBoundsException}
	 *         if index out of range
	 */
	public ByteCommand insertBytes(final int byteIndex, final ByteSequence valuesToBeInserted)
		{
		if(valuesToBeInserted == null)
			return (this);

		return this.insertBytes(byteIndex, valuesToBeInserted.toByteArray());
		}

	/**
	 * Inserts the contents of a hex string at the specified index of this command
	 *
	 * @param byteIndex the index of the first inserted byte
	 * @param valuesAsHexStringToBeInserted the hex string to insert at the specified index
	 * @return this object
	 * @throws {@link IndexOutOfBoundsException}
	 *         if index out of range
	 */
	public ByteCommand insertBytes(final int byteIndex, final String valuesAsHexStringToBeInserted)
		{
		return this.insertBytes(byteIndex, StringUtil.parseByteArray(valuesAsHexStringToBeInserted));
		}

	@Override
	public byte[] toByteArray()
		{
		// Returns a copy so callers cannot change the command through the result.
		return (Arrays.copyOf(data, data.length));
		}

	// -------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public int getLength()
		{
		return data.length;
		}

	// -------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public ByteCommand clone() throws CloneNotSupportedException
		{
		ByteCommand bc = (ByteCommand) super.clone();
		// Object.clone shares the array, so it is copied to keep the clone independent.
		bc.data = Arrays.copyOf(data, data.length);

		return bc;
		}

	// -------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Creates a string suitable for printing this command to the log file. The generated log string is in the shape of a hex dump, with up to 16 bytes per line printed in hex format, followed by the
	 * printable bytes of the command represented in ASCII.
	 */
	@Override
	public String toLogString()
		{
		final StringBuilder retval = new StringBuilder("CMD: ");
		// Only read and reassigned to smaller copies here; the command's own array is never
		// written.
		byte[] bytesLeft = this.data;

		if (name != null)
			{
			// The continuation indent of five spaces matches the width of "CMD: ".
			retval.append(name).append("\n     ");
			}

		while(bytesLeft.length > 0)
			{
			// Each line shows at most 16 bytes.
			final int bytesToProcess = Math.min(16, bytesLeft.length);
			int i;

			// first print the command in hex format
			for(i = 0; i < bytesToProcess; i++)
				{
					retval.append(StringUtil.toHexString(bytesLeft[i], 2)).append(' ');
				}

			// insert space until we reach the size aligned column (ASCII data field starts every 16th byte)
			for(i = 16; i >= bytesToProcess; i--)
				{
					// Runs 17 - bytesToProcess times, so hex plus padding is always 51 characters:
					// 16 bytes give 48 + 3, 5 bytes give 15 + 36.
					retval.append("   ");
				}

			for(i = 0; i < bytesToProcess; i++)
				{
				// Masking avoids sign extension, so negative bytes map to characters 128 to 255.
				final char byteAsCharacter = (char) (bytesLeft[i] & 0x00FF);

				// then print the byte as ASCII character for visual inspection
				retval.append(StringUtil.isAsciiPrintable(byteAsCharacter) ? byteAsCharacter : '.');
				}

			// make the array smaller by slicing away the bytes that we've processed
			bytesLeft = Arrays.copyOfRange(bytesLeft, bytesToProcess, bytesLeft.length);

			// no line break after the last line
			if(bytesLeft.length > 0)
				retval.append("\n     ");
			}

		return retval.toString();
		}
	}
