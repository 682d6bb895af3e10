/*
 * Holds a growable sequence of bytes in one backing array and offers big-endian reads, writes,
 * appends, inserts, removals and assertion-style checks over it. Methods that change the length
 * replace the backing array with a resized copy, and most methods return this so calls can be
 * chained. Multi-byte values are stored most significant byte first; reads build an int from two
 * shorts and a long from two ints. The shared EMPTY array stands for a sequence with no data:
 * construction, removal and clear fall back to it, and toByteArray returns it directly. The check
 * methods rely on Java assert, so mismatches are reported only when assertions are enabled, while
 * out-of-range expected values throw IllegalArgumentException regardless.
 */
package com.melnerio.offcard.trex.core.data;

import static java.lang.System.arraycopy;
import static java.util.Arrays.copyOf;

import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Instances are mutable: the mutators, the in-place setters and the iterator all change the one
 * backing array that every later call reads.
 */
public class Bytes implements ByteSequence, Comparable<Bytes>, Iterable<Byte> { // TODO make immutable

	//Statics----------------------------------------------------------------------------

	// just to make sure that there is only one instance containing no data...
	private static final byte[] EMPTY = new byte[] {};

	// maximum value of an unsigned byte (255)
	private static final int BYTE_MAX_VALUE_UNSIGNED = (Byte.MAX_VALUE << 1) | 1;

	// maximum value of an unsigned short (65535)
	private static final int SHORT_MAX_VALUE_UNSIGNED = (Short.MAX_VALUE << 1) | 1;

	//Instance members-------------------------------------------------------------------

	byte [] bytes;

	//Constructors-----------------------------------------------------------------------

	public Bytes()
	{
		// Shares the one EMPTY array, so toByteArray on a fresh instance returns that array
		// itself.
		bytes = EMPTY;
	}

	public Bytes (byte... bytes)
	{
		// Copies the argument so later changes to the caller's array do not reach this instance; a
		// null varargs array yields an empty sequence.
		this.bytes = bytes != null ? copyOf(bytes, bytes.length) : EMPTY;
	}

	public Bytes (byte [] bytes, int from, int len)
	{
		// A zero length skips the copy and uses EMPTY, so from is not checked then; otherwise
		// arraycopy throws if from or len run past the source, and a negative len fails when the
		// array is allocated.
		if (len != 0)
		{
			this.bytes = new byte[len];
			arraycopy(bytes, from, this.bytes, 0, len);
		}
		else
		{
			this.bytes = EMPTY;
		}
	}

	public Bytes (Collection<? extends Number> collection)
	{
		// Starts from EMPTY because each append call below reads the current array before copying
		// it.
		bytes = EMPTY;

		if (collection != null)
		{
			// Each number is appended at its own width, big-endian: a Byte as 1 byte, a Short as
			// 2, an Integer as 4, a Long as 8. A list of (byte) 1 and the Integer 2 gives 01 00 00
			// 00 02. Null elements are skipped and any other Number type, such as Double, throws.
			for (Number n : collection)
			{
				if (n instanceof Byte)
				{
					append(((Byte) n).byteValue());
				}
				else if (n instanceof Short)
				{
					appendShort(((Short) n).shortValue());
				}
				else if (n instanceof Integer)
				{
					appendInt(((Integer) n).intValue());
				}
				else if (n instanceof Long)
				{
					appendLong(((Long) n).longValue());
				}
				else if (n != null)
				{
					throw new IllegalArgumentException("cannot decode an instance of "+ClassUtil.getSimpleClassName(n.getClass())+" into (a sequence of) bytes");
				}
				// otherwise it must be null...
			}
		}
	}

	public Bytes (ByteSequence sequence)
	{
		// A null sequence passes a null array to the varargs constructor, which maps it to an
		// empty sequence.
		this(sequence != null ? sequence.toByteArray() : null);
	}

	public Bytes (String hex)
	{
		this(StringUtil.parseByteArray(hex));
	}

	public Bytes (Object... args)
	{
		// Each argument is appended in order, so a byte array {1} followed by (short) 2 gives 01
		// 00 02. Arrays of short, int or long are expanded element by element at 2, 4 or 8 bytes
		// each, Strings are parsed as hex, and null arguments are skipped.
		this.bytes = EMPTY;

		if (null != args)
		{
			for (Object o : args)
			{
				if (o instanceof byte[])
				{
					append((byte[]) o);
				}
				else if (o instanceof short[])
				{
					for (short s : (short[]) o)
					{
						appendShort(s);
					}
				}
				else if (o instanceof int[])
				{
					for (int i : (int[]) o)
					{
						appendInt(i);
					}
				}
				else if (o instanceof long[])
				{
					for (long l : (long[]) o)
					{
						appendLong(l);
					}
				}
				else if (o instanceof Bytes)
				{
					// Reads the other instance's array directly; append copies it into a new
					// array, so the two instances stay independent.
					append(((Bytes) o).bytes);
				}
				else if (o instanceof Bytes[])
				{
					for (Bytes bytes : (Bytes[]) o)
					{
						append(bytes.bytes);
					}
				}
				else if (o instanceof ByteSequence)	// TODO which class takes precedence?
				{
					append((ByteSequence) o);
				}
				else if (o instanceof ByteSequence[])
				{
					for (ByteSequence bytes : (ByteSequence[]) o)
					{
						append(bytes);
					}
				}
				else if (o instanceof Collection)
				{
					// Raw cast: the element types are only checked one by one inside
					// append(Collection), where an element that is not a Number makes the loop
					// throw ClassCastException.
					append((Collection) o);
				}
				else if (o instanceof String)
				{
					append((String) o);
				}
				else if (o instanceof Byte)
				{
					append(((Byte) o).byteValue());
				}
				else if (o instanceof Short)
				{
					appendShort(((Short) o).shortValue());
				}
				else if (o instanceof Integer)
				{
					appendInt(((Integer) o).intValue());
				}
				else if (o instanceof Long)
				{
					appendLong(((Long) o).longValue());
				}
				else if (o != null)
				{
					throw new IllegalArgumentException("cannot decode an instance of "+ClassUtil.getSimpleClassName(o.getClass())+" into (a sequence of) bytes");
				}
				// otherwise it must be null...
			}
		}
	}


	//Public---------------------------------------------------------------------------

	public boolean isEmpty()
	{
		return bytes.length == 0;
	}

	public boolean contains (byte b)
	{
		return find(b) != -1;
	}

	public int find (byte b)
	{
		return find(b, 0);
	}

	public int find (byte b, int from)
	{
		// A negative start is clamped to 0 rather than rejected; a start at or past the end skips
		// the loop and returns -1.
		if (from < 0)
		{
			from = 0;
		}

		for (int i = from; i < bytes.length; ++i)
		{
			if (bytes[i] == b)
			{
				return i;
			}
		}

		return -1;
	}

	public int findLast (byte b)
	{
		// On an empty sequence the start becomes -1, so the loop does not run and -1 is returned.
		return findLast(b, bytes.length - 1);
	}

	public int findLast (byte b, int from)
	{
		// Only an over-large start is clamped, to the last index; a negative start skips the loop
		// and returns -1.
		if (from >= bytes.length)
		{
			from = bytes.length - 1;
		}

		for (int i = from; i >= 0; --i)
		{
			if (bytes[i] == b)
			{
				return i;
			}
		}

		return -1;
	}

	public Bytes append (byte... bytes)
	{
		if (bytes != null && bytes.length > 0)
		{
			// Grows by copying into a longer array, then writes the new bytes at the old end,
			// which is the new length minus bytes.length; each call copies all existing data once.
			this.bytes = copyOf(this.bytes, this.bytes.length + bytes.length);
			arraycopy(bytes, 0, this.bytes, this.bytes.length - bytes.length, bytes.length);
		}
		return this;
	}

	public Bytes append (byte [] a, int off, int len)
	{
		// Unlike append(byte...) there is no null or empty shortcut: a len of 0 still copies the
		// array, and a null source makes arraycopy throw.
		byte [] tmp = copyOf(bytes, bytes.length + len);
		arraycopy(a, off, tmp, bytes.length, len);
		bytes = tmp;
		return this;
	}

	public Bytes append (Collection<? extends Number> collection)
	{
		if (collection != null)
		{
			// Same width rules as the collection constructor, applied after the current contents:
			// appending a Short 0x0102 to 0A gives 0A 01 02.
			for (Number n : collection)
			{
				if (n instanceof Byte)
				{
					append(((Byte) n).byteValue());
				}
				else if (n instanceof Short)
				{
					appendShort(((Short) n).shortValue());
				}
				else if (n instanceof Integer)
				{
					appendInt(((Integer) n).intValue());
				}
				else if (n instanceof Long)
				{
					appendLong(((Long) n).longValue());
				}
				else if (n != null)
				{
					throw new IllegalArgumentException("cannot decode an instance of "+ClassUtil.getSimpleClassName(n.getClass())+" into (a sequence of) bytes");
				}
				// otherwise it must be null...
			}
		}
		return this;
	}

	public Bytes append (ByteSequence bytes)
	{
		// A null sequence leaves the contents unchanged; otherwise the bytes are taken from
		// toByteArray and appended.
		return bytes != null ? append(bytes.toByteArray()) : this;
	}

	public Bytes append (String hex)
	{
		return append(StringUtil.parseByteArray(hex));
	}

	public Bytes appendShort (int i)
	{
		// Accepts both the signed and the unsigned 16-bit range, -32768 to 65535, so 0xFFFF and -1
		// both append FF FF; anything outside throws before the array is touched.
		if (i < Short.MIN_VALUE || i > SHORT_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("value "+i+'/'+"0x"+Integer.toHexString(i).toUpperCase()+" too large for a short (has more than 16 significant bits)");
		}

		bytes = copyOf(bytes, bytes.length + 2);
		// Big-endian: 0x1234 is written as 12 then 34 into the two new slots.
		bytes[bytes.length - 2] = (byte) (i >> 8);
		bytes[bytes.length - 1] = (byte) (i);

		return this;
	}

	public Bytes appendInt (int i)
	{
		bytes = copyOf(bytes, bytes.length + 4);
		// Stores the four bytes most significant first, so 0x01020304 appends 01 02 03 04; every
		// int fits, so no range check is needed.
		bytes[bytes.length - 4] = (byte) (i >> 24);
		bytes[bytes.length - 3] = (byte) (i >> 16);
		bytes[bytes.length - 2] = (byte) (i >>  8);
		bytes[bytes.length - 1] = (byte) (i);

		return this;
	}

	public Bytes appendLong (long l)
	{
		// The high 32 bits go first, then the low 32 bits, giving eight big-endian bytes; the
		// second call appends onto the result of the first.
		return appendInt((int) (l >> 32)).appendInt((int) l);
	}

	public Bytes remove (int at)
	{
		// An index outside the array is ignored rather than thrown.
		if (at >= 0 && at < bytes.length)
		{
			byte [] tmp = copyOf(bytes, bytes.length - 1);
			// copyOf already kept the prefix; this moves the tail after at one place down over it.
			// For 0A 0B 0C and at 1, tmp starts as 0A 0B, then 0C is copied to index 1, giving 0A
			// 0C.
			arraycopy(bytes, at + 1, tmp, at, tmp.length - at);
			// Removing the last byte switches back to the shared EMPTY array instead of keeping a
			// new zero-length one.
			bytes = tmp.length != 0 ? tmp : EMPTY;
		}
		return this;
	}

	public Bytes remove (int at, int len)
	{
		if (at >= 0 && at < bytes.length && len > 0)
		{
			// A run past the end is cut to the remaining bytes, so remove(3, 100) on 5 bytes drops
			// indexes 3 and 4. A bad start or a non-positive length leaves the contents unchanged.
			if (at + len > bytes.length)
			{
				len = bytes.length - at;
			}

			byte [] tmp = copyOf(bytes, bytes.length - len);
			// For 5 bytes, at 1 and len 2, tmp holds the first 3 bytes, then bytes 3 and 4 move to
			// indexes 1 and 2, leaving bytes 0, 3 and 4.
			arraycopy(bytes, at + len, tmp, at, tmp.length - at);
			bytes = tmp.length != 0 ? tmp : EMPTY;
		}
		return this;
	}

	public byte extract (int at)
	{
		// Reads before removing; get throws for a bad index, so remove is never reached with one.
		byte b = get(at);
		remove(at);
		return b;
	}

	public int extractByteUnsigned (int at)
	{
		// Masking with 0xFF turns a signed byte such as -1 into 255.
		return extract(at) & 0xFF;
	}

	public short extractShort (int at)
	{
		// getShort throws when fewer than two bytes start at at, so remove(at, 2) runs only after
		// a valid read.
		short s = getShort(at);
		remove(at, 2);
		return s;
	}

	public int extractShortUnsigned (int at)
	{
		return extractShort(at) & 0xFFFF;
	}

	public int extractInt (int at)
	{
		int i = getInt(at);
		remove(at, 4);
		return i;
	}

	public long extractIntUnsigned (int at)
	{
		// The long mask keeps all 32 bits unsigned: an int of -1 becomes 4294967295.
		return extractInt(at) & 0xffffffffL;
	}

	public long extractLong (int at)
	{
		long l = getLong(at);
		remove(at, 8);
		return l;
	}

	public Bytes extractRange (int at, int len)
	{
		// getRange throws if the range runs past the end, before anything is removed; a len of 0
		// returns an empty sequence and removes nothing.
		Bytes r = getRange(at, len);
		remove(at, len);

		return r;
	}

	public Bytes clear ()
	{
		// Points at the shared EMPTY array instead of allocating a new empty one.
		bytes = EMPTY;
		return this;
	}

	//getters

	public byte get (int at)
	{
		// No range check of its own; the array access throws ArrayIndexOutOfBoundsException for a
		// bad index.
		return bytes[at];
	}

	public int getByteUnsigned (int at)
	{
		return bytes[at] & 0xFF;
	}

	public short getShort (int at)
	{
		// The upper bound is length - 1 because two bytes are read; on an empty or one-byte array
		// no index passes.
		if (at >= 0 && at < bytes.length - 1)
		{
			// The first byte is sign-extended by the shift and the second is masked, so 80 01
			// gives 0xFFFF8001, which the cast turns into 0x8001, that is -32767.
			return (short) ((bytes[at] << 8) | (bytes[at + 1] & 0xff));
		}

		throw new ArrayIndexOutOfBoundsException("index ("+at+") out of range");
	}

	public int getShortUnsigned (int at)
	{
		return getShort(at) & 0xFFFF;
	}

	public int getInt (int at)
	{
		// Built from two shorts: the high one is signed and shifted, the low one is read unsigned
		// so its sign bits cannot spill into the upper half; 12 34 56 78 gives 0x12345678. Each
		// getShort checks its own index.
		return (getShort(at) << 16) | getShortUnsigned(at + 2);
	}

	public long getIntUnsigned (int at)
	{
		return getInt(at) & 0xffffffffL;
	}

	public long getLong (int at)
	{
		// The low int is read unsigned so a set top bit in it does not fill the high half with
		// ones.
		return ((long) getInt(at) << 32) | getIntUnsigned(at + 4);
	}

	public Bytes set (int at, byte a)
	{
		// Writes in place; the array access throws for a bad index.
		bytes[at] = a;
		return this;
	}

	public Bytes setShort (int at, int a)
	{
		if (at >= 0 && at <= bytes.length + 2)
		{
			// The value may be given signed or unsigned, -32768 to 65535, as in appendShort.
			if (a < Short.MIN_VALUE || a > SHORT_MAX_VALUE_UNSIGNED)
			{
				throw new IllegalArgumentException("value "+a+'/'+"0x"+Integer.toHexString(a).toUpperCase()+" too large for a short (has more than 16 significant bits)");
			}

			// Writes the high byte at at and the low byte at at + 1; the post-increment moves at
			// between the two writes.
			bytes[at++] = (byte) (a >> 8);
			bytes[at] = (byte) a;

			return this;
		}

		throw new ArrayIndexOutOfBoundsException("index ("+at+") out of range");
	}

	public Bytes setInt (int at, int a)
	{
		if (at >= 0 && at <= bytes.length + 4)
		{
			// The four writes go most significant first into at through at + 3, overwriting in
			// place without growing the array.
			bytes[at++] = (byte) (a >> 24);
			bytes[at++] = (byte) (a >> 16);
			bytes[at++] = (byte) (a >>  8);
			bytes[at] = (byte) a;

			return this;
		}

		throw new ArrayIndexOutOfBoundsException("index ("+at+") out of range");
	}

	public Bytes setLong (int at, long a)
	{
		if (at >= 0 && at <= bytes.length + 8)
		{
			// The high half is written at at and the low half at at + 4.
			return setInt(at, (int) (a >> 32)).setInt(at + 4, (int) a);
		}

		throw new ArrayIndexOutOfBoundsException("index ("+at+") out of range");
	}

	Bytes subArray (int from, int to)
	{
		// to is exclusive, so subArray(1, 3) copies indexes 1 and 2.
		return new Bytes(bytes, from, to - from);
	}

	public Bytes insert (int at, byte... a)
	{
		// Null or empty input leaves the contents unchanged.
		if (a != null && a.length > 0)
		{
			byte [] tmp = copyOf(bytes, bytes.length + a.length);
			// The tail from at onward moves right by a.length first, then the new bytes fill the
			// gap: inserting 0B at 1 into 0A 0C gives 0A 0B 0C. An at equal to the length appends.
			arraycopy(bytes, at, tmp, at + a.length, bytes.length - at);
			arraycopy(a, 0, tmp, at, a.length);
			bytes = tmp;
		}
		return this;
	}

	public Bytes insert (int at, byte[] a, int from, int len)
	{
		byte [] tmp = copyOf(bytes, bytes.length + len);
		arraycopy(bytes, at, tmp, at + len, bytes.length - at);
		arraycopy(a, from, tmp, at, len);
		bytes = tmp;

		return this;
	}

	public Bytes insert (int at, Collection<? extends Number> collection)
	{
		// Encodes the collection with the constructor's width rules, then inserts it through the
		// ByteSequence overload.
		return insert(at, new Bytes(collection));
	}

	public Bytes insert (int at, ByteSequence bytes)
	{
		return bytes != null ? insert(at, bytes.toByteArray()) : this;
	}

	public Bytes insert (int at, String hex)
	{
		return insert(at, StringUtil.parseByteArray(hex));
	}

	public Bytes insertShort (int at, int a)
	{
		// Same -32768 to 65535 range as appendShort, checked before anything is inserted.
		if (a < Short.MIN_VALUE || a > SHORT_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("value "+a+'/'+"0x"+Integer.toHexString(a).toUpperCase()+" too large for a short (has more than 16 significant bits)");
		}

		// Reuses insert(byte...), passing the high then the low byte.
		return insert(at, (byte) (a >> 8), (byte) a);
	}

	public Bytes insertInt (int at, int a)
	{
		return insert(at, (byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a);
	}

	public Bytes insertLong (int at, long a)
	{
		// The low int is inserted at at + 4, right after the high int that the first call just
		// placed.
		if (at >= 0 && at <= bytes.length)
		{
			return insertInt(at, (int) (a >> 32)).insertInt(at + 4, (int) a);
		}

		throw new IndexOutOfBoundsException("index ("+at+") out of range");
	}

	/** removes bytes from the start of the array */
	public Bytes trimLeft (int len)
	{
		Bytes r = this;

		// A length at or beyond the size empties the sequence; zero or negative removes nothing.
		// trimLeft(2) on 0A 0B 0C leaves 0C.
		if (len >= bytes.length)
		{
			r = clear();
		}
		else if (len > 0)
		{
			r = remove(0, len);
		}

		return r;
	}

	/** removes bytes from the end of the array */
	public Bytes trimRight (int at)
	{
		Bytes r = this;

		// The argument counts bytes taken from the end: trimRight(2) on 0A 0B 0C calls remove(1,
		// 2) and leaves 0A.
		if (at >= bytes.length)
		{
			r = clear();
		}
		else if (at > 0)
		{
			r = remove(bytes.length - at, at);
		}

		return r;
	}

	public Bytes replace (int at, int atEnd, byte... a)
	{
		// Works on a copy: removes atEnd bytes from at (remove takes a length), inserts a there,
		// and only then swaps the result in, so a throw leaves this instance unchanged. replace(1,
		// 1, 0F) on 0A 0B 0C gives 0A 0F 0C.
		bytes = new Bytes(this).remove(at, atEnd).insert(at, a).bytes; // TODO simpler?
		return this;
	}

	public Bytes replace (int at, int atEnd, byte [] a, int from, int len)
	{
		bytes = new Bytes(this).remove(at, atEnd).insert(at, a, from, len).bytes; // TODO simpler?
		return this;
	}

	public Bytes replace (int at, int atEnd, Collection<? extends Number> collection)
	{
		return replace(at, atEnd, new Bytes(collection));
	}

	public Bytes replace (int at, int atEnd, ByteSequence bytes)
	{
		// A null sequence becomes a null array, which insert ignores, so the call then only
		// removes the range.
		return replace(at, atEnd, bytes != null ? bytes.toByteArray() : (byte [])null);
	}

	public Bytes replace (int at, int atEnd, String hex)
	{
		return replace(at, atEnd, StringUtil.parseByteArray(hex));
	}

	public Bytes fill (byte a)
	{
		// Overwrites every byte in place; the length is unchanged.
		Arrays.fill(bytes, a);
		return this;
	}

	public Bytes fill (int from, int to, byte a)
	{
		// to is exclusive, and Arrays.fill throws if from exceeds to or either bound is out of
		// range.
		Arrays.fill(bytes, from, to, a);
		return this;
	}

	public Bytes subSequence (int from, int to)
	{
		// Same copy as subArray; from equal to to yields an empty sequence without checking from.
		return new Bytes(bytes, from, to - from);
	}

	/**
	 * Extracts a range from the array. The range contains {@code len} bytes starting at the zero based index {@code at}.
	 *
	 * @param at start of the range to extract (inclusive)
	 * @param len number of bytes to extract
	 * @return the range as a byte array of length {@code len}
	 */
	public Bytes getRange (int at, int len)
	{
		return new Bytes(bytes, at, len);
	}


	//Checks----------------------------------------------------------------------------------------------------------

	/** throws AssertionError if the array's contents do not match {@code expected} */
	public Bytes checkExact (byte... expected)
	{
		// The loop below runs only on a mismatch, to find the first differing index for the
		// message; when one array is a prefix of the other, offset stops at the shorter length, so
		// 01 02 03 against 01 02 reports index 2.
		boolean equal = Arrays.equals(bytes, expected);

		if (!equal)
		{
			int offset;

			for (offset = 0; offset < Math.min(bytes.length, expected.length); ++offset)
			{
				if (bytes[offset] != expected[offset])
				{
					break;
				}
			}

			// equal is false here, so this assert fails whenever assertions are enabled and does
			// nothing otherwise.
			assert equal : StringUtil.toHexString(bytes, 2)+" differs from expected "+StringUtil.toHexString(expected, 2)+", first difference at index "+offset;
		}

		return this;
	}

	/** throws AssertionError if the array's contents do not match {@code expected} */
	public Bytes checkExact (ByteSequence expected)
	{
		return checkExact(expected.toByteArray());
	}

	/** throws AssertionError if the array's contents do not match {@code expected} */
	public Bytes checkExact (String expected)
	{
		return checkExact(StringUtil.parseByteArray(expected));
	}

	/** throws AssertionError if the array's contents do not match {@code expected} */
	public Bytes checkExact (Bytes expected)
	{
		return checkExact(expected.bytes);
	}

	/** throws AssertionError if the arrays length differs from {@code expected} */
	public Bytes checkLength (int expected)
	{
		assert bytes.length == expected : "actual length ("+bytes.length+") differs from expected length ("+expected+')';
		return this;
	}

	/** throws AssertionError if the array is shorter than {@code expected} */
	public Bytes checkMinLength (int expected)
	{
		assert bytes.length >= expected : "actual length ("+bytes.length+") is smaller than expected minimum length ("+expected+')';
		return this;
	}

	/** throws AssertionError if the array is longer than {@code expected} */
	public Bytes checkMaxLength (int expected)
	{
		assert bytes.length <= expected : "actual length ("+bytes.length+") is larger than expected maximum length ("+expected+')';
		return this;
	}

	/** throws AssertionError if the byte at offset {@code at} does not have one of the expected values */
	public Bytes checkByte (int at, int... expected)
	{
		int [] e = expected;
		// checkMinLength(at + 1) asserts that at lies inside the array before get reads it.
		byte actual = checkMinLength(at + 1).get(at);

		if (expected.length > 1)
		{
			// Sorting a copy leaves the caller's array untouched and puts the smallest and largest
			// values at the ends, so the two range checks below need only e[0] and the last
			// element.
			Arrays.sort(e = Arrays.copyOf(expected, expected.length));
		}

		// Expected values may be signed or unsigned, -128 to 255; the later cast to byte makes
		// 0xFF and -1 match the same stored byte.
		if (e[0] < Byte.MIN_VALUE)
		{
			throw new IllegalArgumentException("value "+e[0]+'/'+"0x"+Integer.toHexString(e[0]).toUpperCase()+" too large for a byte (has more than 8 significant bits)");
		}

		if (e[e.length -1] > BYTE_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("value "+e[e.length -1]+'/'+"0x"+Integer.toHexString(e[e.length -1]).toUpperCase()+" too large for a byte (has more than 8 significant bits)");
		}

		if (e.length == 1)
		{
			assert (byte) e[0] == actual : "actual byte ("+StringUtil.toHexString(actual, 2)+") at offset "+at+" differs from expected byte ("+StringUtil.toHexString(e[0], 2)+')';
		}
		else
		{
			int i;

			// Scans from the end of the sorted copy; a match returns at once, so reaching the
			// assert below means no value matched.
			for (i = e.length; i > 0;)
			{
				if ((byte) e[--i] == actual)
				{
					return this;
				}
			}

			assert false : "actual byte ("+StringUtil.toHexString(actual, 2)+") at offset "+at+" differs from all expected bytes ("+StringUtil.toHexString(expected, 2)+')';
		}

		return this;
	}

	/** throws AssertionError if the short at offset {@code at} does not have one of the expected values */
	public Bytes checkShort (int at, int... expected)
	{
		int [] e = expected;
		// Requires two bytes from at, then reads them big-endian as a signed short.
		short actual = checkMinLength(at + 2).getShort(at);

		if (expected.length > 1)
		{
			Arrays.sort(e = Arrays.copyOf(expected, expected.length));
		}

		// Values -32768 to 65535 are accepted, and the cast to short below maps 0x8001 and -32767
		// to the same value.
		if (e[0] < Short.MIN_VALUE)
		{
			throw new IllegalArgumentException("value "+e[0]+'/'+"0x"+Integer.toHexString(e[0]).toUpperCase()+" too large for a short (has more than 16 significant bits)");
		}

		if (e[e.length -1] > SHORT_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("value "+e[e.length -1]+'/'+"0x"+Integer.toHexString(e[e.length -1]).toUpperCase()+" too large for a short (has more than 16 significant bits)");
		}

		if (e.length == 1)
		{
			assert (short) e[0] == actual : "actual short ("+StringUtil.toHexString(actual, 4)+") at offset "+at+" differs from expected short ("+StringUtil.toHexString(e[0], 4)+')';
		}
		else
		{
			int i;

			for (i = e.length; i > 0;)
			{
				if ((short) e[--i] == actual)
				{
					return this;
				}
			}

			assert false : "actual short ("+StringUtil.toHexString(actual, 4)+") at offset "+at+" differs from all expected shorts ("+StringUtil.toHexString(expected, 4)+')';
		}

		return this;
	}

	/** throws AssertionError if the int at offset {@code at} does not have one of the expected values */
	public Bytes checkInt (int at, int... expected)
	{
		int [] e = expected;
		// Every int is a valid expected value, so unlike the byte and short checks there is no
		// range test.
		int actual = checkMinLength(at + 4).getInt(at);

		if (expected.length > 1)
		{
			Arrays.sort(e = Arrays.copyOf(expected, expected.length));
		}

		if (e.length == 1)
		{
			assert e[0] == actual : "actual int ("+StringUtil.toHexString(actual, 8)+") at offset "+at+" differs from expected int ("+StringUtil.toHexString(e[0], 8)+')';
		}
		else
		{
			// binarySearch relies on the sorted copy made above and returns a non-negative index
			// only when actual is in e.
			assert Arrays.binarySearch(e, actual) >= 0 : "actual int ("+StringUtil.toHexString(actual, 8)+") at offset "+at+" differs from all expected ints ("+StringUtil.toHexString(expected, 8)+')';
		}

		return this;
	}

	/** throws AssertionError if the long at offset {@code at} does not have one of the expected values */
	public Bytes checkLong (int at, long... expected)
	{
		long [] e = expected;
		// Requires eight bytes from at; every long is a valid expected value.
		long actual = checkMinLength(at + 8).getLong(at);

		if (expected.length > 1)
		{
			Arrays.sort(e = Arrays.copyOf(expected, expected.length));
		}

		if (e.length == 1)
		{
			assert e[0] == actual : "actual long ("+StringUtil.toHexString(actual, 16)+") at offset "+at+" differs from expected long ("+StringUtil.toHexString(e[0], 16)+')';
		}
		else
		{
			assert Arrays.binarySearch(e, actual) >= 0 : "actual long ("+StringUtil.toHexString(actual, 16)+") at offset "+at+" differs from all expected longs ("+StringUtil.toHexString(expected, 16)+')';
		}

		return this;
	}

	/** throws AssertionError if the byte at offset {@code at}, masked with {@code mask}, does not have one of the expected values */
	public Bytes checkByteWithMask (int at, int mask, int... expected)
	{
		int [] e = expected;
		// The mask is applied to the sign-extended byte and cast back, so with mask 0xF0 a stored
		// A5 becomes 0xA0, which matches an expected 0xA0 or -96.
		byte actual = (byte) (checkMinLength(at + 1).get(at) & mask);

		if (expected.length > 1)
		{
			Arrays.sort(e = Arrays.copyOf(expected, expected.length));
		}

		// Mask and expected values are limited to -128 to 255, as in checkByte, and a bad one
		// throws regardless of assertions.
		if (mask < Byte.MIN_VALUE || mask > BYTE_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("mask value "+mask+'/'+"0x"+Integer.toHexString(mask).toUpperCase()+" too large for a byte (has more than 8 significant bits)");
		}

		if (e[0] < Byte.MIN_VALUE)
		{
			throw new IllegalArgumentException("value "+e[0]+'/'+"0x"+Integer.toHexString(e[0]).toUpperCase()+" too large for a byte (has more than 8 significant bits)");
		}

		if (e[e.length -1] > BYTE_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("value "+e[e.length -1]+'/'+"0x"+Integer.toHexString(e[e.length -1]).toUpperCase()+" too large for a byte (has more than 8 significant bits)");
		}

		if (e.length == 1)
		{
			assert (byte) e[0] == actual : "actual masked byte ("+StringUtil.toHexString(actual, 2)+") at offset "+at+" differs from expected value ("+StringUtil.toHexString(e[0], 2)+')'; // TODO convert e[0] to array
		}
		else
		{
			int i;

			for (i = e.length; i > 0;)
			{
				if ((byte) e[--i] == actual)
				{
					return this;
				}
			}

			assert false : "actual masked byte ("+StringUtil.toHexString(actual, 2)+") at offset "+at+" differs from all expected values ("+StringUtil.toHexString(expected, 2)+')';
		}

		return this;
	}

	/** throws AssertionError if the short at offset {@code at}, masked with {@code mask}, does not have one of the expected values */
	public Bytes checkShortWithMask (int at, int mask, int... expected)
	{
		int [] e = expected;
		// The masked short is cast back to short, so with mask 0xFF00 a stored 0x8012 becomes
		// 0x8000 and matches 0x8000 or -32768.
		short actual = (short) (checkMinLength(at + 2).getShort(at) & mask);

		if (expected.length > 1)
		{
			Arrays.sort(e = Arrays.copyOf(expected, expected.length));
		}

		if (mask < Short.MIN_VALUE || mask > SHORT_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("mask value "+mask+'/'+"0x"+Integer.toHexString(mask).toUpperCase()+" too large for a short (has more than 16 significant bits)");
		}

		if (e[0] < Short.MIN_VALUE)
		{
			throw new IllegalArgumentException("value "+e[0]+'/'+"0x"+Integer.toHexString(e[0]).toUpperCase()+" too large for a short (has more than 16 significant bits)");
		}

		if (e[e.length -1] > SHORT_MAX_VALUE_UNSIGNED)
		{
			throw new IllegalArgumentException("value "+e[e.length -1]+'/'+"0x"+Integer.toHexString(e[e.length -1]).toUpperCase()+" too large for a short (has more than 16 significant bits)");
		}

		if (e.length == 1)
		{
			assert (short) e[0] == actual : "actual masked short ("+StringUtil.toHexString(actual, 4)+") at offset "+at+" differs from expected value ("+StringUtil.toHexString(e[0], 4)+')'; // TODO convert e[0] to array
		}
		else
		{
			int i;

			for (i = e.length; i > 0;)
			{
				if ((short) e[--i] == actual)
				{
					return this;
				}
			}

			assert false : "actual masked short ("+StringUtil.toHexString(actual, 4)+") at offset "+at+" differs from all expected values ("+StringUtil.toHexString(expected, 4)+')';
		}

		return this;
	}

	/** throws AssertionError if the int at offset {@code at}, masked with {@code mask}, does not have one of the expected values */
	public Bytes checkIntWithMask (int at, int mask, int... expected)
	{
		int [] e = expected;
		// Any int mask and expected value is valid here, so no range checks follow.
		int actual = checkMinLength(at + 4).getInt(at) & mask;

		if (expected.length > 1)
		{
			Arrays.sort(e = Arrays.copyOf(expected, expected.length));
		}

		if (e.length == 1)
		{
			assert e[0] == actual : "actual masked int ("+StringUtil.toHexString(actual, 8)+") at offset "+at+" differs from expected value ("+StringUtil.toHexString(e[0], 8)+')'; // TODO convert e[0] to array
		}
		else
		{
			assert Arrays.binarySearch(e, actual) >= 0 : "actual masked int ("+StringUtil.toHexString(actual, 8)+") at offset "+at+" differs from all expected values ("+StringUtil.toHexString(expected, 8)+')';
		}

		return this;
	}

	/** throws AssertionError if the long at offset {@code at}, masked with {@code mask}, does not have one of the expected values */
	public Bytes checkLongWithMask (int at, long mask, long... expected)
	{
		long [] e = expected;
		long actual = checkMinLength(at + 8).getLong(at) & mask;

		if (expected.length > 1)
		{
			Arrays.sort(e = Arrays.copyOf(expected, expected.length));
		}

		if (e.length == 1)
		{
			assert e[0] == actual : "actual masked long ("+StringUtil.toHexString(actual, 16)+") at offset "+at+" differs from expected value ("+StringUtil.toHexString(e[0], 16)+')'; // TODO convert e[0] to array
		}
		else
		{
			assert Arrays.binarySearch(e, actual) >= 0 : "actual masked long ("+StringUtil.toHexString(actual, 16)+") at offset "+at+" differs from all expected values ("+StringUtil.toHexString(expected, 16)+')';
		}

		return this;
	}

	/** throws AssertionError if the actual range starting at {@code at} does not equal the array {@code expected} */
	public Bytes checkRange (int at, byte... expected)
	{
		// A null expected is treated as empty, so the check passes whenever at lies within the
		// array.
		if (expected == null)
		{
			expected = EMPTY;
		}
		// With assertions off, a range past the end still throws, here in getRange or in
		// copyOfRange below.
		checkMinLength(at + expected.length).getRange(at, expected.length);  // FIXME use optimized code

		// Copies only the compared slice, so actual has expected.length bytes and the offset found
		// below is relative to at.
		final byte [] actual = Arrays.copyOfRange(bytes, at, at + expected.length);
		final boolean equal = Arrays.equals(actual, expected);

		if (!equal)
		{
			int offset;

			for (offset = 0; offset < Math.min(actual.length, expected.length); ++offset)
			{
				if (actual[offset] != expected[offset])
				{
					break;
				}
			}

			assert equal : "actual range " + StringUtil.toHexString(actual, 2) + " differs from expected range " + StringUtil.toHexString(expected, 2) + ", first difference at offset " + offset;
		}

		return this;
	}

	/** throws AssertionError if the actual range starting at {@code at} does not equal the array {@code expected} */
	public Bytes checkRange (int at, ByteSequence expected)
	{
		return checkRange(at, expected != null ? expected.toByteArray() : (byte [])null);
	}

	/** throws AssertionError if the actual range starting at {@code at} does not equal the array {@code expected} */
	public Bytes checkRange (int at, String hexExpected)
	{
		return checkRange(at, StringUtil.parseByteArray(hexExpected));

	}

	//ByteSequence implementation

	@Override
	public byte [] toByteArray ()
	{
		// The shared EMPTY has no elements to change, so it is returned as is; any other content
		// is copied so callers cannot alter this instance.
		return bytes == EMPTY ? EMPTY : Arrays.copyOf(bytes, bytes.length);
	}

	@Override
	public int getLength ()
	{
		return bytes.length;
	}

	@Override
	public Iterator<Byte> iterator()
	{
		// The iterator reads the enclosing bytes field on each call, so changes made during
		// iteration are seen, and its remove replaces that field with a shorter copy.
		return new Iterator<Byte>()
		{
			int at = 0;
			// Set by next and cleared by remove, allowing one remove per next.
			boolean canRemove = false;

			@Override
			public boolean hasNext()
			{
				return at < bytes.length;
			}

			@Override
			public Byte next()
			{
				if (!hasNext())
				{
					throw new NoSuchElementException();
				}
				canRemove = true;
				// Autoboxes the byte; the post-increment leaves at on the following element.
				return bytes[at++];
			}

			@Override
			public void remove()
			{
				if (!canRemove)
				{
					throw new IllegalStateException();
				}

				// Drops the last returned element at at - 1. The tail shifts down one place, so at
				// is moved back one to point at the next element. Clearing canRemove makes a second
				// remove throw.
				byte [] tmp = copyOf(bytes, bytes.length - 1);
				arraycopy(bytes, at, tmp, at - 1, bytes.length - at);
				bytes = tmp;
				--at;
				canRemove = false;
			}
		};
	}

	//Comparable implementation

	@Override
	public int compareTo (Bytes bytes)
	{
		int r = 0;
		// Compares signed bytes, so 80 (-128) sorts before 01; the first differing byte decides.
		byte a [] = bytes.bytes;

		int len = (this.bytes.length < a.length ? this.bytes.length : a.length);
		for (int i = 0; 0 == r && i < len; ++i)
		{
			// The difference of two bytes cannot overflow an int, so its sign gives the order, and
			// a non-zero r ends the loop.
			r = this.bytes[i] - a[i];
		}

		if (r == 0 && this.bytes.length != a.length)
		{
			// With equal prefixes the shorter sequence sorts first: 01 02 is less than 01 02 03.
			r = (this.bytes.length < a.length ? -1 : 1);
		}

		return r;
	}


	//Override Object------------------------------------------------------------------------------

	@Override
	public boolean equals (Object obj)
	{
		// Equality is by content and only with other Bytes instances, matching hashCode below so
		// equal sequences hash alike.
		return obj instanceof Bytes && Arrays.equals(bytes, ((Bytes) obj).bytes);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString()
	{
		return LogUtil.toString(bytes);
	}
}
