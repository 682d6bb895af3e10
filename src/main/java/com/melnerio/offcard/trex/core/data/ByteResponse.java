package com.melnerio.offcard.trex.core.data;

import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

/**
 * This special implementation of a ByteSequence contains the content of a TRex response. It may have any length. Besides that, it offers various
 * {@code check} methods, which check the contents of the response and integrate with the assertion feature.
 *
 */
public final class ByteResponse extends Response<ByteResponse, Timing> {
    
    /** all bytes contained in this {@link ByteResponse} */
    private byte[] data;
    
    /**
     * Creates a TRex response containing the passed bytes.
     * 
     * @param timing a {@link Timing} object
     * @param data array of bytes
     */
    public ByteResponse(Timing timing, byte... data) {
        // Caller's array is copied so later writes to it cannot change this response. A null array
        // fails here with a NullPointerException.
        super(timing);
        this.data = Arrays.copyOf(data, data.length);
    }
    
    /**
     * Creates a TRex response containing the data from the passed sequence.
     * 
     * @param timing a {@link Timing} object
     * @param sequence any ByteSequence
     */
    public ByteResponse(Timing timing, ByteSequence sequence) {
        // The sequence's bytes go through the array constructor, so they are copied again here.
        this(timing, sequence.toByteArray());
    }
    
    /**
     * Parses the passed string into bytes and returns a TRex response containing these bytes.
     * 
     * @param timing a {@link Timing} object
     * @param data a string containing bytes
     * @see StringUtil#parseByteArray(String)
     */
    public ByteResponse(Timing timing, String data) {
        this(timing, StringUtil.parseByteArray(data));
    }
    
    /**
     * Returns the byte at the offset.
     * 
     * @param offset The index of the byte to return; starting with zero.
     * @return The specified byte. If the offset is greater or equals the length of the data, a runtime exception is thrown.
     */
    public byte getByte(int offset) {
        if ((offset < 0) || (offset >= data.length)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        return data[offset];
    }
    
    /**
     * Returns an array of bytes of the specified length starting from the specified offset.
     * 
     * @param offset The index of the first byte to return; starting with zero.
     * @param length The number of bytes to return.
     * @return A copy of the specified array. If the range is out of bounds of the data, a runtime exception is thrown.
     */
    public byte[] getBytes(int offset, int length) {
        // Only the upper end is checked here. Arrays.copyOfRange rejects a negative offset, and a
        // negative length fails there as well.
        if ((offset + length) > data.length) {
            throw new IndexOutOfBoundsException("requested length exceeds ByteResponse");
        }
        // Returns a fresh copy, so callers cannot modify the response data.
        return Arrays.copyOfRange(data, offset, offset + length);
    }
    
    /**
     * Returns the byte at the offset, interpreting the content as unsigned int.
     * 
     * @param offset The index of the byte to return; starting with zero.
     * @return The specified byte. If the offset is greater or equals the length of the data, a runtime exception is thrown.
     */
    public int getByteUnsigned(int offset) {
        return (int) (getByte(offset) & 0xFF);
    }
    
    /**
     * Returns the short beginning at the specified offset.
     * 
     * @param offset The index of the first byte to return; starting with zero.
     * @return Two big-endian interpreted bytes starting at the specified offset. If the bytes required exceed the bounds of the data, a runtime
     *         exception is thrown.
     */
    public short getShort(int offset) {
        // The offset must leave room for two bytes. With length 4, offsets 0..2 pass and 3 throws.
        if ((offset < 0) || (offset >= (data.length - 1))) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        // The high byte keeps its sign, and the low byte is masked so its sign bits cannot
        // overwrite the high half. For example, bytes FF 80 give 0xFF80, which is -128.
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xFF));
    }
    
    /**
     * Returns the short beginning at the specified offset, interpreting the content as unsigned int.
     * 
     * @param offset The index of the first byte to return; starting with zero.
     * @return Two big-endian interpreted bytes starting at the specified offset. If the bytes required exceed the bounds of the data, a runtime
     *         exception is thrown.
     */
    public int getShortUnsigned(int offset) {
        // The mask maps the signed short to 0..65535. For example, 0xFF80 gives 65408 instead of
        // -128.
        return (int) (getShort(offset) & 0xFFFF);
    }
    
    /**
     * Returns the 4-byte int beginning at the specified offset.
     * 
     * @param offset The index of the first byte to return; starting with zero.
     * @return Four big-endian interpreted bytes starting at the specified offset. If the bytes required exceed the bounds of the data, a runtime
     *         exception is thrown.
     */
    public int getInt(int offset) {
        // The high half is sign-extended, but the low half must be unsigned, or a negative low
        // short would fill the top 16 bits. For example, 12 34 FF FE gives 0x1234FFFE. Both
        // getShort calls together bound-check all four bytes.
        return ((int) getShort(offset) << 16) | ((int) getShortUnsigned(offset + 2));
    }
    
    /**
     * Returns the 4-byte int beginning at the specified offset, interpreting the content as unsigned int.
     * 
     * @param offset The index of the first byte to return; starting with zero.
     * @return Four big-endian interpreted bytes starting at the specified offset. If the bytes required exceed the bounds of the data, a runtime
     *         exception is thrown.
     */
    public long getIntUnsigned(int offset) {
        // The long mask (0xFFFFFFFFl) gives 0..4294967295. An int mask would leave the value
        // negative.
        return (long) (getInt(offset) & 0xFFFFFFFFl);
    }
    
    /**
     * Returns the 8-byte long beginning at the specified offset.
     * 
     * @param offset The index of the first byte to return; starting with zero.
     * @return Eight big-endian interpreted bytes starting at the specified offset. If the bytes required exceed the bounds of the data, a runtime
     *         exception is thrown.
     */
    public long getLong(int offset) {
        // Same split as getInt: the signed upper int, then the lower int taken unsigned so its
        // sign cannot leak into the upper 32 bits.
        return ((long) getInt(offset) << 32) | ((long) getIntUnsigned(offset + 4));
    }
    
    /**
     * No content check is made. This always returns this for chaining.
     */
    @Override
    public ByteResponse checkOK() {
        return this;
    }
    
    /**
     * All check methods use assert. With assertions disabled (no -ea), a mismatch passes silently
     * and only the index checks still throw.
     */
    public ByteResponse checkLength(int length) {
        assert (data.length == length) : "actual ByteResponse length (" + data.length + ") differs from expected ByteResponse length (" + length
                + ')';
        return this;
    }
    
    public ByteResponse checkMinLength(int length) {
        assert (data.length >= length) : "actual ByteResponse length (" + data.length + ") is smaller than expected ByteResponse minimum length ("
                + length + ')';
        return this;
    }
    
    public ByteResponse checkMaxLength(int length) {
        assert (data.length <= length) : "actual ByteResponse length (" + data.length + ") is larger than expected ByteResponse maximum length ("
                + length + ')';
        return this;
    }
    
    /**
     * Verifies that the byte starting at the specified offset matches one of the specified expected values.
     * <p>
     * Provided values have to fit into a byte (signed or unsigned).
     * In general, it is no error to call this method with several duplicate, overlapping, or even negative values.
     * 
     * @param offset The index of the byte to check; starting with zero.
     * @param values The expected values to compare to. One of these values must match.
     * @return The response for method chaining.
     * @throws IllegalArgumentException if a provided value has more than 8 significant bits.
     */
    public ByteResponse checkByte(int offset, int... values) {
        // The length check runs first so an enabled assertion reports a short response by length.
        // With assertions off, getByte still throws on a bad offset.
        byte actual = checkMinLength(offset + 1).getByte(offset);
        
        // A sorted copy is used so the caller's array is never reordered. A single value is used
        // as is. Empty values fail at sorted[0] with ArrayIndexOutOfBoundsException.
        final int[] sorted;
        if (values.length > 1) {
            sorted = Arrays.copyOf(values, values.length);
            Arrays.sort(sorted);
        } else {
            sorted = values;
        }
        
        // Once sorted, checking only the smallest and largest values covers every value. The
        // accepted range is -128..255, so both signed and unsigned spellings of a byte are
        // allowed.
        if (sorted[0] < Byte.MIN_VALUE) {
            // Do not simply downcast the values. Instead, make this an illegal parameter problem if provided values have more than 8 significant bits.
            throw new IllegalArgumentException("value " + sorted[0] + "/0x" + Integer.toHexString(sorted[0]).toUpperCase()
                    + " too large for a byte (has more than 8 significant bits)");
        }
        if (sorted[sorted.length - 1] > 0xFF) {
            // Do not simply downcast the values. Instead, make this an illegal parameter problem if provided values have more than 8 significant bits.
            throw new IllegalArgumentException("value " + sorted[sorted.length - 1] + "/0x"
                    + Integer.toHexString(sorted[sorted.length - 1]).toUpperCase()
                    + " too large for a byte (has more than 8 significant bits)");
        }
        
        // The cast folds unsigned input to the signed byte read. For example, 0x90 (144) becomes
        // -112 and matches the byte 90.
        if (sorted.length == 1) {
            assert ((byte) sorted[0]) == actual
                    : "actual byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset + " differs from expected byte ("
                            + StringUtil.toHexString(sorted[0], 2) + ')';
        } else {
            // A linear scan is used instead of binarySearch, because the int order of values such
            // as 0x90 and -1 differs from their byte values. The scan returns on the first match.
            int index = sorted.length;
            while (index > 0) {
                index--;
                if (((byte) sorted[index]) == actual) {
                    return this;
                }
            }
            // Reached only when no value matched. The message lists the values in the caller's
            // order.
            assert false : "actual byte (" + StringUtil.toHexString(actual, 2) + ") at offset " + offset + " differs from all expected bytes ("
                    + StringUtil.toHexString(values, 2) + ')';
        }
        return this;
    }
    
    /**
     * Verifies that the 2-byte big-endian interpreted short beginning at the specified offset matches one of the specified expected values.
     * <p>
     * Provided values have to fit into two bytes (signed or unsigned).
     * In general, it is no error to call this method with several duplicate, overlapping, or even negative values.
     * 
     * @param offset The index of the first byte to check; starting with zero.
     * @param values The expected values to compare to. One of these values must match.
     * @return The response for method chaining.
     * @throws IllegalArgumentException if a provided value has more than 16 significant bits.
     */
    public ByteResponse checkShort(int offset, int... values) {
        short actual = checkMinLength(offset + 2).getShort(offset);

        final int[] sorted;
        if (values.length > 1) {
            sorted = Arrays.copyOf(values, values.length);
            Arrays.sort(sorted);
        } else {
            sorted = values;
        }
        
        // The accepted range is -32768..65535, so 0xFFFF and -1 both denote the short FFFF.
        if (sorted[0] < Short.MIN_VALUE) {
            // Do not simply downcast the values. Instead, make this an illegal parameter problem if provided values have more than 16 significant bits.
            throw new IllegalArgumentException("value " + sorted[0] + "/0x" + Integer.toHexString(sorted[0]).toUpperCase()
                    + " too large for a short (has more than 16 significant bits)");
        }
        if (sorted[sorted.length - 1] > 0xFFFF) {
            // Do not simply downcast the values. Instead, make this an illegal parameter problem if provided values have more than 16 significant bits.
            throw new IllegalArgumentException("value " + sorted[sorted.length - 1] + "/0x"
                    + Integer.toHexString(sorted[sorted.length - 1]).toUpperCase()
                    + " too large for a short (has more than 16 significant bits)");
        }
        
        // values and sorted hold the same single element here.
        if (values.length == 1) {
            assert ((short) values[0]) == actual
                    : "actual short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset + " differs from expected short ("
                            + StringUtil.toHexString(values[0], 4) + ')';
        } else {
            // A linear scan with a cast is used for the same reason as in checkByte: binarySearch
            // on the ints would miss 0x8000 against a negative short.
            int index = sorted.length;
            while (index > 0) {
                index--;
                if (((short) sorted[index]) == actual) {
                    return this;
                }
            }
            assert false : "actual short (" + StringUtil.toHexString(actual, 4) + ") at offset " + offset + " differs from all expected shorts ("
                    + StringUtil.toHexString(values, 4) + ')';
        }
        return this;
    }
    
    /**
     * Verifies that the 4-byte big-endian interpreted int beginning at the specified offset matches one of the specified expected values.
     * <p>
     * In general, it is no error to call this method with several duplicate, overlapping, or even negative values.
     * 
     * @param offset The index of the first byte to check; starting with zero.
     * @param values The values to check. One of these values must match.
     * @return The response for method chaining.
     */
    public ByteResponse checkInt(int offset, int... values) {
        int actual = checkMinLength(offset + 4).getInt(offset);

        final int[] sorted;
        if (values.length > 1) {
            sorted = Arrays.copyOf(values, values.length);
            Arrays.sort(sorted);
        } else {
            sorted = values;
        }
        
        // No range check is needed because every int is a valid 4-byte value.
        if (values.length == 1) {
            assert values[0] == actual
                    : "actual int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset + " differs from expected int ("
                            + StringUtil.toHexString(values[0], 8) + ')';
        } else {
            // binarySearch needs the sorted copy. Duplicates do not change the outcome, because
            // only a non-negative index matters.
            assert Arrays.binarySearch(sorted, actual) >= 0
                    : "actual int (" + StringUtil.toHexString(actual, 8) + ") at offset " + offset + " differs from all expected ints ("
                            + StringUtil.toHexString(values, 8) + ')';
        }
        return this;
    }
    
    /**
     * Verifies that the 8-byte big-endian interpreted long beginning at the specified offset matches one of the specified expected values.
     * <p>
     * In general, it is no error to call this method with several duplicate, overlapping, or even negative values.
     * 
     * @param offset The index of the first byte to check; starting with zero.
     * @param values The expected values to compare to. One of these values must match.
     * @return The response for method chaining.
     */
    public ByteResponse checkLong(int offset, long... values) {
        long actual = checkMinLength(offset + 8).getLong(offset);
        
        final long[] sorted;
        if (values.length > 1) {
            sorted = Arrays.copyOf(values, values.length);
            Arrays.sort(sorted);
        } else {
            sorted = values;
        }
        
        if (values.length == 1) {
            assert values[0] == actual
                    : "actual long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset + " differs from expected long ("
                            + StringUtil.toHexString(values[0], 16) + ')';
        } else {
            // binarySearch relies on the sorted copy made above.
            assert Arrays.binarySearch(sorted, actual) >= 0
                    : "actual long (" + StringUtil.toHexString(actual, 16) + ") at offset " + offset + " differs from all expected longs ("
                            + StringUtil.toHexString(values, 16) + ')';
        }
        return this;
    }
    
    /**
     * Verifies that the byte starting at the specified offset matches one of the specified expected values, after being logically ANDed with a mask.
     * <p>
     * In general, it is no error to call this method with several duplicate, overlapping, or even negative values.
     * 
     * @param offset The index of the byte to check; starting with zero.
     * @param mask The mask to apply before comparison.
     * @param values The expected values to compare to. One of these values must match.
     * @return The response for method chaining.
     * @throws IllegalArgumentException if the mask or a provided value has more than 8 significant bits.
     */
    public ByteResponse checkByteWithMask(int offset, int mask, int... values) {
        // The byte is sign-extended before the AND and cast back after. For example, mask 0xF0 on
        // 9A gives (byte)0x90. The mask is range-checked below, before any comparison.
        byte maskedActual = (byte) (checkMinLength(offset + 1).getByte(offset) & mask);

        final int[] sorted;
        if (values.length > 1) {
            sorted = Arrays.copyOf(values, values.length);
            Arrays.sort(sorted);
        } else {
            sorted = values;
        }
        
        // The mask accepts -128..255, like the values. 0xFF and -1 mask identically.
        if (mask < Byte.MIN_VALUE || mask > 0xFF) {
            // Do not simply downcast the values. Instead, make this an illegal parameter problem if provided values have more than 8 significant bits.
            throw new IllegalArgumentException("mask value " + mask + "/0x" + Integer.toHexString(mask).toUpperCase()
                    + " too large for a byte (has more than 8 significant bits)");
        }
        if (sorted[0] < Byte.MIN_VALUE) {
            // Do not simply downcast the values. Instead, make this an illegal parameter problem if provided values have more than 8 significant bits.
            throw new IllegalArgumentException("value " + sorted[0] + "/0x" + Integer.toHexString(sorted[0]).toUpperCase()
                    + " too large for a byte (has more than 8 significant bits)");
        }
        if (sorted[sorted.length - 1] > 0xFF) {
            // Do not simply downcast the values. Instead, make this an illegal parameter problem if provided values have more than 8 significant bits.
            throw new IllegalArgumentException("value " + sorted[sorted.length - 1] + "/0x"
                    + Integer.toHexString(sorted[sorted.length - 1]).toUpperCase()
                    + " too large for a byte (has more than 8 significant bits)");
        }
        
        if (sorted.length == 1) {
            assert ((byte) sorted[0]) == maskedActual
                    : "actual masked byte (" + StringUtil.toHexString(maskedActual, 2) + ") at offset " + offset + " differs from expected value ("
                            + StringUtil.toHexString(sorted[0], 2) + ')';
        } else {
            // A linear scan is used because cast byte values need not follow the int sort order.
            int index = sorted.length;
            while (index > 0) {
                index--;
                if (((byte) sorted[index]) == maskedActual) {
                    return this;
                }
            }
            assert false : "actual masked byte (" + StringUtil.toHexString(maskedActual, 2) + ") at offset " + offset
                    + " differs from all expected values (" + StringUtil.toHexString(values, 2) + ')';
        }
        return this;
    }
    
    /**
     * Verifies that the 2-byte big-endian interpreted short beginning at the specified offset matches one of the specified expected values,
     * after being logically ANDed with a mask.
     * <p>
     * In general, it is no error to call this method with several duplicate, overlapping, or even negative values.
     * 
     * @param offset The index of the first byte to check; starting with zero.
     * @param mask The mask to apply before comparison.
     * @param values The expected values to compare to. One of these values must match.
     * @return The response for method chaining.
     * @throws IllegalArgumentException if the mask or a provided value has more than 16 significant bits.
     */
    public ByteResponse checkShortWithMask(int offset, int mask, int... values) {
        // The short is sign-extended, ANDed, and truncated back to 16 bits. For example, mask
        // 0x0FFF on 9234 gives 0x0234.
        short maskedActual = (short) (checkMinLength(offset + 2).getShort(offset) & mask);
        
        final int[] sorted;
        if (values.length > 1) {
            sorted = Arrays.copyOf(values, values.length);
            Arrays.sort(sorted);
        } else {
            sorted = values;
        }
        
        if (mask < Short.MIN_VALUE || mask > 0xFFFF) {
            // Do not simply downcast the values. Instead, make this an illegal parameter problem if provided values have more than 16 significant bits.
            throw new IllegalArgumentException("mask value " + mask + "/0x" + Integer.toHexString(mask).toUpperCase()
                    + " too large for a short (has more than 16 significant bits)");
        }
        if (sorted[0] < Short.MIN_VALUE) {
            // Do not simply downcast the values. Instead, make this an illegal parameter problem if provided values have more than 16 significant bits.
            throw new IllegalArgumentException("value " + sorted[0] + "/0x" + Integer.toHexString(sorted[0]).toUpperCase()
                    + " too large for a short (has more than 16 significant bits)");
        }
        if (sorted[sorted.length - 1] > 0xFFFF) {
            // Do not simply downcast the values. Instead, make this an illegal parameter problem if provided values have more than 16 significant bits.
            throw new IllegalArgumentException("value " + sorted[sorted.length - 1] + "/0x"
                    + Integer.toHexString(sorted[sorted.length - 1]).toUpperCase()
                    + " too large for a short (has more than 16 significant bits)");
        }
        
        if (sorted.length == 1) {
            assert ((short) sorted[0]) == maskedActual : "actual masked short (" + StringUtil.toHexString(maskedActual, 4) + ") at offset " + offset
                    + " differs from expected value (" + StringUtil.toHexString(sorted[0], 4) + ')';
        } else {
            // A linear scan is used because cast short values need not follow the int sort order.
            int index = sorted.length;
            while (index > 0) {
                index--;
                if (((short) sorted[index]) == maskedActual) {
                    return this;
                }
            }
            assert false : "actual masked short (" + StringUtil.toHexString(maskedActual, 4) + ") at offset " + offset
                    + " differs from all expected values (" + StringUtil.toHexString(values, 4) + ')';
        }
        return this;
    }
    
    /**
     * Verifies that the 4-byte big-endian interpreted int beginning at the specified offset matches one of the specified expected values,
     * after being logically ANDed with a mask.
     * <p>
     * In general, it is no error to call this method with several duplicate, overlapping, or even negative values.
     * 
     * @param offset The index of the first byte to check; starting with zero.
     * @param mask The mask to apply before comparison.
     * @param values The expected values to compare to. One of these values must match.
     * @return The response for method chaining.
     */
    public ByteResponse checkIntWithMask(int offset, int mask, int... values) {
        // The mask applies to the full int, so a mask of -1 checks all 32 bits.
        int maskedActual = checkMinLength(offset + 4).getInt(offset) & mask;
        
        final int[] sorted;
        if (values.length > 1) {
            sorted = Arrays.copyOf(values, values.length);
            Arrays.sort(sorted);
        } else {
            sorted = values;
        }
        
        if (values.length == 1) {
            assert (values[0]) == maskedActual : "actual masked int (" + StringUtil.toHexString(maskedActual, 8) + ") at offset " + offset
                    + " differs from expected value (" + StringUtil.toHexString(values[0], 8) + ')';
        } else {
            // binarySearch relies on the sorted copy made above.
            assert Arrays.binarySearch(sorted, maskedActual) >= 0 : "actual masked int (" + StringUtil.toHexString(maskedActual, 8) + ") at offset "
                    + offset + " differs from all expected values (" + StringUtil.toHexString(values, 8) + ')';
        }
        return this;
    }
    
    /**
     * Verifies that the 8-byte big-endian interpreted long beginning at the specified offset matches one of the specified expected values,
     * after being logically ANDed with a mask.
     * <p>
     * In general, it is no error to call this method with several duplicate, overlapping, or even negative values.
     * 
     * @param offset The index of the first byte to check; starting with zero.
     * @param mask The mask to apply before comparison.
     * @param values The expected values to compare to. One of these values must match.
     * @return The response for method chaining.
     */
    public ByteResponse checkLongWithMask(int offset, long mask, long... values) {
        long maskedActual = checkMinLength(offset + 8).getLong(offset) & mask;
        
        final long[] sorted;
        if (values.length > 1) {
            sorted = Arrays.copyOf(values, values.length);
            Arrays.sort(sorted);
        } else {
            sorted = values;
        }
        
        if (values.length == 1) {
            assert (values[0]) == maskedActual : "actual masked long (" + StringUtil.toHexString(maskedActual, 16) + ") at offset " + offset
                    + " differs from expected value (" + StringUtil.toHexString(values[0], 16) + ')';
        } else {
            // binarySearch relies on the sorted copy made above.
            assert Arrays.binarySearch(sorted, maskedActual) >= 0
                    : "actual masked long (" + StringUtil.toHexString(maskedActual, 16) + ") at offset " + offset + " differs from all expected values ("
                            + StringUtil.toHexString(values, 16) + ')';
        }
        return this;
    }
    
    /**
     * Verifies that the bytes starting at the specified offset completely match the specified expected bytes.
     * 
     * @param offset The index of the first byte to check; starting with zero.
     * @param values The expected values to compare to; all values must match.
     * @return The response for method chaining.
     */
    public ByteResponse checkBytes(int offset, byte... values) {
        // A null expectation is treated as empty. It then only requires the offset to stay within
        // the end of the data.
        if (values == null) {
            values = new byte[0];
        }
        // If the expected bytes would run past the end, this throws IndexOutOfBoundsException
        // whether or not assertions are enabled.
        byte[] actual = getBytes(offset, values.length);
        boolean equal = Arrays.equals(actual, values);
        if (!equal) {
            // Finds the first differing index for the message. actual and values have the same
            // length here, so maxIndex is values.length.
            int startIndex = 0;
            int maxIndex = Math.min(actual.length, values.length);
            while (startIndex < maxIndex) {
                if (actual[startIndex] != values[startIndex]) {
                    break;
                }
                startIndex++;
            }
            // equal is false at this point, so with assertions enabled this always fails.
            assert equal : "actual byte range " + StringUtil.toHexString(actual, 2) + " differs from expected byte range "
                    + StringUtil.toHexString(values, 2) + ", first difference at offset " + startIndex;
        }
        return this;
    }
    
    /**
     * Verifies that the bytes starting at the specified offset completely match the data from the passed sequence.
     * 
     * @param offset The index of the first byte to check; starting with zero.
     * @param sequence the sequence of expected bytes; all bytes must match; if the sequence is null, a zero-sized sequence must match
     * @return The response for method chaining.
     */
    public ByteResponse checkBytes(int offset, ByteSequence sequence) {
        // A null sequence is passed on as null, which the byte overload treats as empty.
        return checkBytes(offset, (sequence != null) ? sequence.toByteArray() : null);
    }
    
    /**
     * Verifies that the bytes starting at the specified offset completely match the bytes parsed from the passed string.
     * 
     * @param offset The index of the first byte to check; starting with zero.
     * @param data a string containing the expected bytes; all bytes must match
     * @return The response for method chaining.
     * @see StringUtil#parseByteArray(String)
     */
    public ByteResponse checkBytes(int offset, String data) {
        return checkBytes(offset, StringUtil.parseByteArray(data));
    }
    
    // interface ByteSequence
    
    @Override
    public byte[] toByteArray() {
        // Returns a copy, so callers cannot modify the response data.
        return Arrays.copyOf(data, data.length);
    }
    
    @Override
    public int getLength() {
        return data.length;
    }

    // interface Cloneable
    
    @Override
    public ByteResponse clone() throws CloneNotSupportedException {
        // super.clone copies only the array reference. Giving the clone its own array keeps the
        // two objects independent.
        ByteResponse result = (ByteResponse) super.clone();
        
        result.data = Arrays.copyOf(data, data.length);
        
        return result;
    }

    @Override
    public String toLogString() {
        // Format: up to 16 hex bytes per line, padding, then the same bytes as ASCII with '.' for
        // unprintable bytes. Empty data yields just "RSP: ".
        StringBuilder buffer = new StringBuilder("RSP: ");
        byte[] remainder = data;
        while (remainder.length > 0) {
            int outputLength = Math.min(16, remainder.length);
            
            for (int i = 0; i < outputLength; i++) {
                buffer.append(StringUtil.toHexString(remainder[i], 2)).append(' ');
            }
            // This loop adds 17 - outputLength pads of three spaces. A full line gets one pad as
            // the separator. With 5 bytes it gets 12 pads: 11 missing columns plus the separator,
            // so the ASCII part lines up.
            for (int i = 16; i >= outputLength; i--) {
                buffer.append("   ");
            }
            
            for (int i = 0; i < outputLength; i++) {
                // The mask maps bytes 80..FF to chars 128..255. A plain cast of a negative byte
                // would give a char above 0xFF00.
                char value = (char) (remainder[i] & 0xFF);
                buffer.append(StringUtil.isAsciiPrintable(value) ? value : '.');
            }
            
            // Drops the bytes just printed. Each step copies the rest of the array.
            remainder = Arrays.copyOfRange(remainder, outputLength, remainder.length);
            if (remainder.length > 0) {
                // Continuation lines are indented by five spaces, the width of "RSP: ".
                buffer.append("\n     ");
            }
        }
        return buffer.toString();
    }
    
}
