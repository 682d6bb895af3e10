/*
 * Backs a growable byte array whose first _length bytes are the content; the rest is spare
 * capacity that growing methods reuse before reallocating. Each length-changing operation first
 * passes a description of the change to every registered BytesRestriction, so a rejected change
 * leaves the object untouched; same-length writes skip that check. Range arguments go through
 * checkRange, which turns -1 into the rest of the bytes, and sourceLength, which also accepts -2.
 * Text, XML and generated code all use the unseparated hex form, which parseHex reads back.
 */
package com.melnerio.offcard.util;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Mutable byte string: the actual bytes plus spare capacity, optional restrictions, XML support
 * and Java code generation. Offsets and lengths count bytes, multi-byte values are big-endian and
 * modifying methods return this object. Where a length is given for a source range, -1 means all
 * actual bytes from the offset and -2 the bytes including the spare capacity.
 */
public class Bytes implements IBytesSerializable, IXmlNsSerializable, Serializable, Cloneable {
	private static final long serialVersionUID = 3906412398745331234L;

	/** Hex digits used for the text form. */
	private static final char[] HexDigits = "0123456789ABCDEF".toCharArray();

	/**
	 * XML support interface.
	 */
	public interface Xml {
		/** Default element name in XML format. */
		public static final XmlElementName ElementName = new XmlElementName("Bytes");
	}

	/** Range of a Bytes object: source, offset and length. */
	public static class Range implements Serializable {
		private static final long serialVersionUID = -2254470907356839472L;
		/** Bytes holding the range. */
		private Bytes _source;
		/** Offset of the first byte of the range in the source. */
		private int _offset;
		/** Number of bytes in the range. */
		private int _length;

		/**
		 * Range over all actual bytes of a source.
		 * 
		 * @param source Bytes holding the range.
		 * @param copy Flag indicating whether the range holds a copy of the bytes, so that later
		 *          changes of the source do not change the range.
		 */
		public Range(Bytes source, boolean copy) {
			this(source, 0, -1, copy);
		}

		/**
		 * Range over part of a source.
		 * 
		 * @param source Bytes holding the range.
		 * @param offset Offset of the first byte of the range.
		 * @param length Number of bytes, -1 for all actual bytes from offset.
		 * @param copy Flag indicating whether the range holds a copy of the bytes.
		 * @throws IndexOutOfBoundsException if the range is not inside the source.
		 */
		public Range(Bytes source, int offset, int length, boolean copy) {
			// assertRange resolves -1, so _length always holds a real count, and -2 is rejected
			// here. For a 5-byte source, (2, -1) gives length 3.
			_length = source.assertRange(offset, length);
			if (copy) {
				// With copy, the range owns a fresh object starting at 0, so later changes to the
				// source don't show; without copy, it follows the source.
				_source = new Bytes(source, offset, _length);
				_offset = 0;
			}
			else {
				_source = source;
				_offset = offset;
			}
		}
	}

	/** Backing array; its length is the capacity. */
	private byte[] _buffer;
	/** Number of actual bytes. */
	private int _length;
	/** Restrictions checked before each change of the length. */
	private ArrayList<BytesRestriction> _restrictions = new ArrayList<BytesRestriction>();

	/** Creates an empty Bytes object. */
	public Bytes() {
		this(0, 0);
	}

	/**
	 * Creates a Bytes object of length zero bytes.
	 * 
	 * @param length Number of bytes.
	 */
	public Bytes(int length) {
		// Java zeroes the new array, so every byte is 0x00 and there is no spare capacity.
		this(length, length);
	}

	/**
	 * Creates a Bytes object of length zero bytes with spare capacity.
	 * 
	 * @param length Number of bytes.
	 * @param capacity Number of bytes the buffer holds without growing.
	 */
	public Bytes(int length, int capacity) {
		if (length < 0 || capacity < 0)
			throw new IllegalArgumentException("negative length");
		// A capacity below length is raised to length.
		_buffer = new byte[Math.max(length, capacity)];
		_length = length;
	}

	/**
	 * Creates a Bytes object holding a value big-endian, e.g. (0xC04000, 3) gives C0 40 00.
	 * 
	 * @param value Value to be stored.
	 * @param size Number of bytes.
	 */
	public Bytes(long value, int size) {
		this(size);
		// Bits above size bytes are dropped, e.g. (0x1234, 1) gives 34.
		setLong(0, value, size);
	}

	/**
	 * Creates a Bytes object holding a big integer.
	 * 
	 * @param value Value to be stored.
	 * @param signed Flag indicating two's complement form; if false the magnitude is stored
	 *          without a leading sign byte.
	 */
	public Bytes(BigInteger value, boolean signed) {
		// The array from toArray is fresh, so it becomes the buffer without a copy. E.g. 255 gives
		// FF unsigned and 00 FF signed.
		this(toArray(value, signed), false);
	}

	/**
	 * Creates a copy of an array.
	 * 
	 * @param source Bytes to be copied.
	 */
	public Bytes(byte[] source) {
		this(source, true);
	}

	/**
	 * Creates a Bytes object from an array.
	 * 
	 * @param source Bytes to be held.
	 * @param copy Flag indicating whether the array is copied; if false the array becomes the
	 *          backing buffer of this object.
	 */
	public Bytes(byte[] source, boolean copy) {
		// Without a copy, the caller's array is shared: writes through either side show in the
		// other until growth reallocates the buffer.
		_buffer = copy ? (byte[]) source.clone() : source;
		_length = source.length;
	}

	/**
	 * Creates a copy of an array range.
	 * 
	 * @param source Array holding the bytes.
	 * @param offset Offset of the first byte.
	 * @param length Number of bytes.
	 */
	public Bytes(byte[] source, int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > source.length)
			throw new IndexOutOfBoundsException("range " + offset + "+" + length + " outside of " + source.length);
		_buffer = new byte[length];
		System.arraycopy(source, offset, _buffer, 0, length);
		_length = length;
	}

	/**
	 * Creates a Bytes object holding one byte per array element.
	 * 
	 * @param source Values 0..255.
	 */
	public Bytes(short[] source) {
		this(source.length);
		for (int i = 0; i < source.length; i++)
			_buffer[i] = (byte) source[i];
	}

	/**
	 * Creates a copy of the content of another Bytes object.
	 * 
	 * @param source Bytes to be copied.
	 */
	public Bytes(Bytes source) {
		this(source, 0, -1);
	}

	/**
	 * Creates a copy of a range of another Bytes object.
	 * 
	 * @param source Bytes to be copied.
	 * @param offset Offset of the first byte.
	 * @param length Number of bytes, -1 for all actual bytes, -2 including the spare capacity.
	 */
	public Bytes(Bytes source, int offset, int length) {
		this();
		assign(source, offset, length);
	}

	/**
	 * Creates a Bytes object from hex text; whitespace is ignored.
	 * 
	 * @param hex Hex text, e.g. "00 A404 00".
	 * @throws IllegalArgumentException if the text holds other characters or an odd number of
	 *           digits.
	 */
	public Bytes(String hex) {
		this();
		assign(hex);
	}

	/**
	 * Creates a Bytes object from an XML element.
	 * 
	 * @param element Element holding the hex text.
	 * @throws XmlLoadException if the element is invalid.
	 */
	public Bytes(Element element) throws XmlLoadException {
		this();
		loadXml(element);
	}

	/**
	 * Asserts that a value fits into one byte.
	 * 
	 * @param value Value to be checked.
	 * @return The value.
	 * @throws IllegalArgumentException if the value is outside 0..255.
	 */
	public static int assertByte(int value) {
		if (value < 0 || value > 0xFF)
			throw new IllegalArgumentException("byte value out of range: " + value);
		return value;
	}

	/**
	 * Concatenates two arrays.
	 * 
	 * @return New array holding first followed by second.
	 */
	public static byte[] combineByteArrays(byte[] first, byte[] second) {
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * Asserts that a range lies inside the actual bytes.
	 * 
	 * @param offset Offset of the first byte.
	 * @param length Number of bytes, -1 for all bytes from offset.
	 * @return Length of the range.
	 * @throws IndexOutOfBoundsException if the range is not inside the actual bytes.
	 */
	public int assertRange(int offset, int length) {
		return checkRange(offset, length, _length);
	}

	/** Effective length of range (offset, length) within limit; -1 means up to limit. */
	private static int checkRange(int offset, int length, int limit) {
		// -1 resolves to the bytes left. With limit 5, (2, -1) gives 3 and (5, -1) gives 0, while
		// (6, -1) falls through and throws.
		if (length == -1 && offset >= 0 && offset <= limit)
			return limit - offset;
		// Comparing offset with limit - length, instead of offset + length with limit, keeps the
		// sum from overflowing int for large inputs.
		if (offset < 0 || length < 0 || offset > limit - length)
			throw new IndexOutOfBoundsException("range " + offset + "+" + length + " outside of " + limit);
		return length;
	}

	/** Effective length of a source range; -2 includes the spare capacity of the source. */
	private static int sourceLength(Bytes source, int offset, int length) {
		if (length == -2)
			return checkRange(offset, -1, source._buffer.length);
		return source.assertRange(offset, length);
	}

	/** Number of actual bytes. */
	public int getLength() {
		return _length;
	}

	/** Checks whether there are no actual bytes. */
	public boolean isEmpty() {
		return _length == 0;
	}

	/**
	 * Gets one byte.
	 * 
	 * @param offset Offset of the byte.
	 * @return Unsigned value 0..255.
	 */
	public int get(int offset) {
		// The check is needed because the buffer can be longer than _length, so an index into
		// spare capacity would not fail on its own.
		assertRange(offset, 1);
		return _buffer[offset] & 0xFF;
	}

	/**
	 * Gets one bit.
	 * 
	 * @param bit Bit number.
	 * @param msbFirst If true bit 0 is the most significant bit of the first byte, else the least
	 *          significant bit of the last byte.
	 */
	public boolean getBit(int bit, boolean msbFirst) {
		// With two bytes, bit 3 msbFirst is mask 0x10 of byte 0. Lsb-first, bit 3 is mask 0x08 of
		// byte 1 and bit 9 is mask 0x02 of byte 0.
		int offset = bitOffset(bit, msbFirst);
		return (_buffer[offset] & bitMask(bit, msbFirst)) != 0;
	}

	/** Offset of the byte holding bit. */
	private int bitOffset(int bit, boolean msbFirst) {
		if (bit < 0 || bit >= _length * 8)
			throw new IndexOutOfBoundsException("bit " + bit + " outside of " + _length + " bytes");
		return msbFirst ? bit / 8 : _length - 1 - bit / 8;
	}

	/** Mask of bit in its byte. */
	private static int bitMask(int bit, boolean msbFirst) {
		return msbFirst ? 0x80 >>> (bit % 8) : 1 << (bit % 8);
	}

	/**
	 * Gets a big-endian unsigned value.
	 * 
	 * @param offset Offset of the first byte.
	 * @param size Number of bytes.
	 */
	public int getInt(int offset, int size) {
		// The cast keeps the low 32 bits, so FF FF FF FF gives -1.
		return (int) getLong(offset, size);
	}

	/**
	 * Gets a big-endian unsigned value.
	 * 
	 * @param offset Offset of the first byte.
	 * @param size Number of bytes.
	 */
	public long getLong(int offset, int size) {
		// Size -1 means up to the end. With more than 8 bytes the first ones are shifted out,
		// keeping the last 8.
		size = assertRange(offset, size);
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | (_buffer[offset + i] & 0xFF);
		return value;
	}

	/** Big-endian unsigned value of all actual bytes. */
	public int toInt() {
		return getInt(0, _length);
	}

	/** Big-endian unsigned value of all actual bytes. */
	public long toLong() {
		return getLong(0, _length);
	}

	/**
	 * Big integer value of all actual bytes.
	 * 
	 * @param signed Flag indicating two's complement form, else unsigned magnitude.
	 */
	public BigInteger toBigInteger(boolean signed) {
		// BigInteger rejects an empty two's complement array, so empty signed content is mapped to
		// zero here; the unsigned constructor already gives zero for it.
		if (signed && _length == 0)
			return BigInteger.ZERO;
		return signed ? new BigInteger(toByteArray()) : new BigInteger(1, toByteArray());
	}

	/** Array form of a big integer, without the sign byte when unsigned. */
	private static byte[] toArray(BigInteger value, boolean signed) {
		byte[] array = value.toByteArray();
		// Only a leading zero byte of a multi-byte array is dropped, so zero stays the single byte
		// 00 and unsigned 128 gives 80.
		if (signed || array.length < 2 || array[0] != 0)
			return array;
		return Arrays.copyOfRange(array, 1, array.length);
	}

	/** Copy of the actual bytes. */
	public byte[] toByteArray() {
		return toByteArray(true);
	}

	/**
	 * Array of the actual bytes.
	 * 
	 * @param copy Flag indicating whether a copy is returned; if false the backing buffer is
	 *          returned when it holds exactly the actual bytes.
	 */
	public byte[] toByteArray(boolean copy) {
		// The buffer itself is returned only when it has no spare capacity; otherwise a copy is
		// made whatever the flag says.
		if (!copy && _buffer.length == _length)
			return _buffer;
		return Arrays.copyOf(_buffer, _length);
	}

	/**
	 * Backing buffer.
	 * 
	 * @param withCapacity Flag indicating whether the buffer may be longer than the actual bytes;
	 *          if false the capacity is dropped first.
	 */
	public byte[] getInternalBuffer(boolean withCapacity) {
		// Dropping capacity reallocates, so the returned array is shared with this object until
		// the next growth replaces it.
		if (!withCapacity && _buffer.length != _length)
			_buffer = Arrays.copyOf(_buffer, _length);
		return _buffer;
	}

	/** One short 0..255 per byte. */
	public short[] toShortArray() {
		short[] result = new short[_length];
		for (int i = 0; i < _length; i++)
			result[i] = (short) (_buffer[i] & 0xFF);
		return result;
	}

	/** This object. */
	public Bytes toBytes() {
		return this;
	}

	/** New Bytes holding the first length bytes. */
	public Bytes getLeft(int length) {
		return getMid(0, length);
	}

	/** New Bytes holding the last length bytes. */
	public Bytes getRight(int length) {
		return getMid(_length - length, length);
	}

	/** New Bytes holding length bytes from offset (-1: up to the end). */
	public Bytes getMid(int offset, int length) {
		return new Bytes(this, offset, length);
	}

	/** Appends all actual bytes of source. */
	public Bytes append(Bytes source) {
		return append(source, 0, -1);
	}

	/** Appends a range of source (length -1: all actual bytes from offset). */
	public Bytes append(Bytes source, int offset, int length) {
		return insert(_length, source, offset, length);
	}

	/** Appends one byte (the low 8 bits of value). */
	public Bytes append(int value) {
		return insert(_length, 1, value);
	}

	/** Appends count bytes of value. */
	public Bytes append(int count, int value) {
		return insert(_length, count, value);
	}

	/** Inserts one byte at offset. */
	public Bytes insert(int offset, int value) {
		return insert(offset, 1, value);
	}

	/** Inserts count bytes of value at offset. */
	public Bytes insert(int offset, int count, int value) {
		// A zero-length range check lets offset equal _length, the append position.
		checkRange(offset, 0, _length);
		if (count < 0)
			throw new IllegalArgumentException("negative count");
		// Restrictions run before open, so a rejected insert changes nothing.
		check(new BytesRestriction.Insert(offset, count, value));
		open(offset, count);
		Arrays.fill(_buffer, offset, offset + count, (byte) value);
		return this;
	}

	/** Inserts a range of source at offset. */
	private Bytes insert(int offset, Bytes source, int srcOffset, int length) {
		checkRange(offset, 0, _length);
		length = sourceLength(source, srcOffset, length);
		check(new BytesRestriction.Insert(offset, source, srcOffset, length));
		// The source range is copied before open because source may be this object, whose bytes
		// open shifts.
		byte[] bytes = Arrays.copyOfRange(source._buffer, srcOffset, srcOffset + length);
		open(offset, length);
		System.arraycopy(bytes, 0, _buffer, offset, length);
		return this;
	}

	/** Makes room for count bytes at offset, growing the buffer if needed. */
	private void open(int offset, int count) {
		// Grows to the larger of the needed size and twice the capacity. E.g. capacity 4 holding 4
		// bytes, plus 1, gives capacity 8; an empty buffer plus 3 gives 3.
		if (_length + count > _buffer.length)
			_buffer = Arrays.copyOf(_buffer, Math.max(_length + count, 2 * _buffer.length));
		// Moves the tail right by count; System.arraycopy handles the overlap.
		System.arraycopy(_buffer, offset, _buffer, offset + count, _length - offset);
		_length += count;
	}

	/** Replaces the content by a copy of all actual bytes of source; null empties (Aid.assign relies on it). */
	public Bytes assign(Bytes source) {
		// Null goes through setLength, so restrictions still see the deletion.
		return (source == null) ? setLength(0) : assign(source, 0, -1);
	}

	/**
	 * Replaces the content by a copy of a range of source.
	 * 
	 * @param length Number of bytes, -1 for all actual bytes from offset, -2 including the spare
	 *          capacity.
	 */
	public Bytes assign(Bytes source, int offset, int length) {
		length = sourceLength(source, offset, length);
		// Restrictions are consulted only when the length changes, seeing a delete of everything
		// followed by an insert. A same-length replacement is not checked.
		if (length != _length)
			check(new BytesRestriction.Operation[] { new BytesRestriction.Delete(0, _length),
					new BytesRestriction.Insert(0, source, offset, length) });
		// Copied first, since source may be this object.
		byte[] bytes = Arrays.copyOfRange(source._buffer, offset, offset + length);
		// A large enough buffer is reused and keeps its capacity; bytes past the new length stay
		// in it as spare bytes.
		if (length > _buffer.length)
			_buffer = new byte[length];
		System.arraycopy(bytes, 0, _buffer, 0, length);
		_length = length;
		return this;
	}

	/** Replaces the content by a copy of a range. */
	public Bytes assign(Range range) {
		return assign(range._source, range._offset, range._length);
	}

	/** Replaces the content by parsed hex text; whitespace is ignored. */
	public Bytes assign(String hex) {
		return assign(new Bytes(parseHex(hex), false));
	}

	/** Replaces the content by one byte. */
	public Bytes assign(int value) {
		return assign(1, value);
	}

	/** Replaces the content by count bytes of value. */
	public Bytes assign(int count, int value) {
		// A negative count throws IllegalArgumentException from the constructor.
		Bytes source = new Bytes(count);
		Arrays.fill(source._buffer, (byte) value);
		return assign(source);
	}

	/** Hex text to bytes; null gives none (JclFile reads absent INI keys so). */
	private static byte[] parseHex(String hex) {
		if (hex == null)
			return new byte[0];
		// (length + 1) / 2 is an upper bound, since whitespace takes no bytes; the final copy
		// trims it.
		byte[] result = new byte[(hex.length() + 1) / 2];
		int digits = 0;
		for (int i = 0; i < hex.length(); i++) {
			char c = hex.charAt(i);
			if (Character.isWhitespace(c))
				continue;
			int digit = Character.digit(c, 16);
			if (digit < 0)
				throw new IllegalArgumentException("invalid hex character '" + c + "' in \"" + hex + "\"");
			// Each digit is shifted into the byte at digits / 2, e.g. "A4" gives 0x0A after the
			// first digit and 0xA4 after the second.
			result[digits / 2] = (byte) ((result[digits / 2] << 4) | digit);
			digits++;
		}
		// Counted without whitespace, so "A 4 0" holds three digits and throws.
		if (digits % 2 != 0)
			throw new IllegalArgumentException("odd number of hex digits in \"" + hex + "\"");
		return Arrays.copyOf(result, digits / 2);
	}

	/** Sets one byte (low 8 bits of value). */
	public Bytes set(int offset, int value) {
		return set(offset, 1, value);
	}

	/** Sets length bytes from offset to value (-1: up to the end). */
	public Bytes set(int offset, int length, int value) {
		length = assertRange(offset, length);
		Arrays.fill(_buffer, offset, offset + length, (byte) value);
		return this;
	}

	/** Overwrites bytes from offset with all actual bytes of source. */
	public Bytes set(int offset, Bytes source) {
		return set(offset, source, 0, -1);
	}

	/** Overwrites bytes from offset with a range of source (-1: all actual bytes from srcOffset). */
	public Bytes set(int offset, Bytes source, int srcOffset, int length) {
		length = sourceLength(source, srcOffset, length);
		assertRange(offset, length);
		// System.arraycopy copies as if through a temporary array, so source may be this object
		// with overlapping ranges.
		System.arraycopy(source._buffer, srcOffset, _buffer, offset, length);
		return this;
	}

	/** Writes value big-endian into size bytes from offset. */
	public Bytes setLong(int offset, long value, int size) {
		size = assertRange(offset, size);
		// Filled from the last byte backwards, shifting value right by 8 at each step, so bits
		// above size bytes are dropped.
		for (int i = size - 1; i >= 0; i--) {
			_buffer[offset + i] = (byte) value;
			value >>>= 8;
		}
		return this;
	}

	/** Sets or clears one bit, numbered as in getBit. */
	public Bytes setBit(int bit, boolean msbFirst, boolean state) {
		int offset = bitOffset(bit, msbFirst);
		if (state)
			_buffer[offset] |= bitMask(bit, msbFirst);
		else
			_buffer[offset] &= ~bitMask(bit, msbFirst);
		return this;
	}

	/** Truncates or appends zero bytes to the given length. */
	public Bytes setLength(int length) {
		if (length < 0)
			throw new IllegalArgumentException("negative length");
		// Both directions go through remove or append, so restrictions see the change.
		if (length < _length)
			return remove(length, _length - length);
		// Growing appends zero bytes, e.g. 2 bytes set to length 4 get 00 00 appended.
		return append(length - _length, 0);
	}

	/** Deletes length bytes from offset (-1: up to the end). */
	public Bytes remove(int offset, int length) {
		length = assertRange(offset, length);
		check(new BytesRestriction.Delete(offset, length));
		// Shifts the tail left; the vacated bytes stay in the buffer as spare capacity.
		System.arraycopy(_buffer, offset + length, _buffer, offset, _length - offset - length);
		_length -= length;
		return this;
	}

	/** Keeps only length bytes from offset (-1: up to the end). */
	public Bytes truncate(int offset, int length) {
		length = assertRange(offset, length);
		// Described as removing the tail first and then the head, so the head delete's offsets
		// still hold once the tail is gone.
		check(new BytesRestriction.Operation[] {
				new BytesRestriction.Delete(offset + length, _length - offset - length),
				new BytesRestriction.Delete(0, offset) });
		System.arraycopy(_buffer, offset, _buffer, 0, length);
		_length = length;
		return this;
	}

	/** Deletes all leading bytes equal to value. */
	public Bytes trimLeft(int value) {
		int count = 0;
		// Compares unsigned values, so a value outside 0..255 matches nothing and removes nothing.
		while (count < _length && (_buffer[count] & 0xFF) == value)
			count++;
		return remove(0, count);
	}

	/** Deletes all bytes. */
	public Bytes empty() {
		return remove(0, _length);
	}

	/** Overwrites all actual bytes with zero. */
	public Bytes zeroFill() {
		return set(0, -1, 0);
	}

	/** Reverses the byte order. */
	public Bytes swapByteOrder() {
		for (int i = 0, j = _length - 1; i < j; i++, j--) {
			byte b = _buffer[i];
			_buffer[i] = _buffer[j];
			_buffer[j] = b;
		}
		return this;
	}

	/** Bitwise OR with the bytes of value at the same offsets. */
	public Bytes or(Bytes value) {
		// value must not be longer than this object; a shorter value changes only the leading
		// bytes.
		assertRange(0, value._length);
		for (int i = 0; i < value._length; i++)
			_buffer[i] |= value._buffer[i];
		return this;
	}

	/**
	 * Adds a restriction checked before each change of the length; the current content is
	 * checked first.
	 * 
	 * @throws RestrictionException if the current content violates the restriction.
	 */
	public Bytes setRestriction(BytesRestriction restriction) {
		// The current content is checked before adding, so a failing restriction is never
		// registered; one already present by equals is not added twice.
		restriction.check(this);
		if (!_restrictions.contains(restriction))
			_restrictions.add(restriction);
		return this;
	}

	/** Checks an operation against all restrictions. */
	private void check(BytesRestriction.Operation operation) {
		for (int i = 0; i < _restrictions.size(); i++)
			_restrictions.get(i).check(this, operation);
	}

	/** Checks operations against all restrictions. */
	private void check(BytesRestriction.Operation[] operations) {
		for (int i = 0; i < _restrictions.size(); i++)
			_restrictions.get(i).check(this, operations);
	}

	/** Copy of this object of the same class, holding the actual bytes without restrictions. */
	public Object clone() {
		try {
			Bytes clone = (Bytes) super.clone();
			// super.clone copied _length but would share the buffer and list; both are replaced so
			// the clone is independent.
			clone._buffer = (byte[]) _buffer.clone();
			clone._restrictions = new ArrayList<BytesRestriction>();
			return clone;
		}
		catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/** Equal if value is a Bytes object holding the same actual bytes. */
	public boolean equals(Object value) {
		if (this == value)
			return true;
		if (!(value instanceof Bytes))
			return false;
		Bytes other = (Bytes) value;
		// Only the actual bytes are compared, so capacity and restrictions are ignored and objects
		// of different subclasses can be equal.
		return Arrays.equals(_buffer, 0, _length, other._buffer, 0, other._length);
	}

	public int hashCode() {
		int result = 1;
		for (int i = 0; i < _length; i++)
			result = 31 * result + _buffer[i];
		return result;
	}

	/** Hex text without separators, e.g. "00A40400". */
	public String toString() {
		return toHex();
	}

	/** Hex text of the bytes; subclasses may override toString with other text. */
	private String toHex() {
		char[] text = new char[2 * _length];
		for (int i = 0; i < _length; i++) {
			// The shift keeps the sign of a negative byte, so the mask is needed; e.g. 0xA4 gives
			// 'A' and '4'.
			text[2 * i] = HexDigits[(_buffer[i] >> 4) & 0x0F];
			text[2 * i + 1] = HexDigits[_buffer[i] & 0x0F];
		}
		return new String(text);
	}

	/**
	 * Hex text.
	 * 
	 * @param separated Flag indicating whether the bytes are separated by blanks, e.g. "00 A4 04 00".
	 */
	public String toString(boolean separated) {
		return separated ? toString(new BasicBytesFormatter()) : toHex();
	}

	/** Actual bytes decoded as text in the given charset, e.g. "UTF-8". */
	public String toString(String charset) {
		// Charset.forName throws for an unknown or illegal name.
		return new String(_buffer, 0, _length, Charset.forName(charset));
	}

	/** Text made by formatter. */
	public String toString(IBytesFormatter formatter) {
		return formatter.format(this);
	}

	/** Java expression creating an equal object. */
	public String toSourceCode(ICodeGenerationContext context) {
		String className = context.addImport(getClass());
		// Empty content uses the no-argument constructor; otherwise the hex form is passed to the
		// String constructor, which parses it back.
		if (_length == 0)
			return "new " + className + "()";
		return "new " + className + "(\"" + toHex() + "\")";
	}

	/** XML SUPPORT */
	/**
	 * Loads the hex text content of an element.
	 * 
	 * @throws XmlLoadException if the element is null or holds no valid hex text.
	 */
	public void loadXml(Element element) throws XmlLoadException {
		try {
			// A null element throws NullPointerException here, which the catch wraps into
			// XmlLoadException just like parse errors.
			assign(element.getTextContent());
		}
		catch (Exception e) {
			throw new XmlLoadException(this, e);
		}
	}

	public Element saveXml(Element parent) throws XmlSaveException {
		return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), null);
	}

	public Element saveXml(Element parent, String elementName) throws XmlSaveException {
		return saveXml(parent, Xml.ElementName.getNamespaceUri(), Xml.ElementName.getPrefix(), elementName);
	}

	/**
	 * Appends an element holding the hex text to parent.
	 * 
	 * @param elementName Name of the element; if empty the default name is used.
	 * @return Created element.
	 * @throws XmlSaveException if the parent is invalid.
	 */
	public Element saveXml(Element parent, String namespaceUri, String namespacePrefix,
			String elementName) throws XmlSaveException {
		try {
			Element element = Util.Dom.appendChild(parent, namespaceUri, namespacePrefix, elementName,
					Xml.ElementName);
			// Unseparated hex, which loadXml reads back unchanged.
			element.setTextContent(toHex());
			return element;
		}
		catch (Exception e) {
			throw new XmlSaveException(this, e);
		}
	}
}
