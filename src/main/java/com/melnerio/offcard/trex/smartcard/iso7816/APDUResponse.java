package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Response;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.util.Arrays;

/**
 * Represents an APDU response.
 */
public class APDUResponse extends Response<APDUResponse, APDUTiming> {
    /**
     * The data field never includes the status word and is never null. SW1 and SW2 are kept as
     * signed bytes, so values 0x80..0xFF are negative here.
     */
    protected byte[] data;
    protected byte sw1;
    protected byte sw2;


    public APDUResponse(APDUTiming timingData, byte[] response) {
        super(timingData);
        // The last two bytes are always SW1 and SW2, and everything before them is the data field.
        // A response shorter than 2 bytes is rejected here. Example: a 5-byte response gives 3
        // data bytes, SW1 from index 3 and SW2 from index 4.
        int length = response.length - 2;
        if (length < 0) {
            throw new IllegalArgumentException("response " + StringUtil.toHexString(response, 2)
                                               + " is too short (incomplete SW)");
        }
        // An empty data field uses the shared APDUCommand.EMPTY_ARRAY instead of a fresh
        // zero-length array.
        data = (length == 0) ? APDUCommand.EMPTY_ARRAY : Arrays.copyOf(response, length);
        // The post-increment reads SW1 at index length and then moves length on to the SW2 index.
        sw1 = response[length++];
        sw2 = response[length];
    }

    public APDUResponse(APDUTiming timingData, ByteSequence response) {
        this(timingData, response.toByteArray());
    }

    /**
     * Only the low 16 bits of sw1sw2 are used, and higher bits are dropped. Example: 0x1234 gives
     * sw1 0x12 and sw2 0x34.
     */
    public APDUResponse(APDUTiming timingData, int sw1sw2) {
        super(timingData);
        data = APDUCommand.EMPTY_ARRAY;
        sw1 = (byte)(sw1sw2 >> 8);
        sw2 = (byte)sw1sw2;
    }

    public APDUResponse(APDUTiming timingData, int sw1sw2, byte... data) {
        super(timingData);
        // A null or empty data argument gives an empty data field. Otherwise the bytes are copied,
        // so later changes to the caller's array do not reach this response.
        this.data = ((data != null) && (data.length != 0)) ? Arrays.copyOf(data, data.length) : APDUCommand.EMPTY_ARRAY;
        sw1 = (byte)(sw1sw2 >> 8);
        sw2 = (byte)sw1sw2;
    }

    /**
     * The parsed bytes must include the two SW bytes, as in the byte[] constructor.
     */
    public APDUResponse(APDUTiming timingData, String response) {
        this(timingData, StringUtil.parseByteArray(response));
    }

    /**
     * Returns the status word as a signed short.
     *
     * @return the status word.
     */
    public short getSW() {
        // sw1 sign-extends when shifted, which makes the result a signed short. sw2 is masked so
        // its sign bits cannot overwrite the high byte. Example: sw1 0x90, sw2 0x00 gives
        // (short)0x9000 = -28672.
        return (short)((sw1 << 8) | (sw2 & 0x00ff));
    }
    /**
     * Returns SW1.
     *
     * @return SW1.
     */
    public byte getSW1() {
        return sw1;
    }
    /**
     * Returns SW2.
     *
     * @return SW2.
     */
    public byte getSW2() {
        return sw2;
    }

    public byte[] getDataField() {
        // Callers get a copy, so they cannot change this response's data. The zero-length array
        // has nothing to change and is returned as is.
        return (data.length == 0) ? data : Arrays.copyOf(data, data.length);
    }

    /**
     * Returns the data byte at the specified offset.
     *
     * @param offset the data byte offset.
     *
     * @return the data byte.
     */
    public byte getDataByte(int offset) {
        if ((offset < 0) || (offset >= data.length)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        return data[offset];
    }

    /**
     * Returns the length of the data field (in bytes).
     *
     * @return the data field length.
     */
    public int getDataFieldLength() {
        return data.length;
    }

    /**
     * Returns a copied range of the data field.
     *
     * @param offset the data range offset.
     * @param length the data range length.
     *
     * @return the data range.
     *
     * @throws java.lang.AssertionError if the data field is shorter than {@code offset + length}.
     */
    public byte[] getDataRange(int offset, int length) {
        // eff_offset is the exclusive end index. The minimum-length check is an assert, so it is
        // skipped when assertions are disabled. copyOfRange throws for a negative offset or one
        // past the data length.
        int eff_offset = offset + length;
        checkDataFieldMinLength(eff_offset);
        return Arrays.copyOfRange(data, offset, eff_offset);
    }

    /**
     * Returns the data byte at the specified offset as an unsigned value.
     *
     * @param offset the data byte offset.
     *
     * @return the unsigned data byte.
     */
    public int getDataByteUnsigned(int offset) {
        return getDataByte(offset) & 0xff;
    }

    /**
     * Returns the data field value at the specified offset as a signed short.
     *
     * @param offset the data field offset.
     *
     * @return the data short.
     */
    public short getDataShort(int offset) {
        // Two bytes are read, so the last valid offset is data.length - 2. Example: with 4 data
        // bytes, offsets 0..2 are accepted.
        if ((offset < 0) || (offset >= data.length - 1)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        // Big-endian. The high byte keeps its sign and the low byte is masked, giving a signed
        // short.
        return (short)((data[offset] << 8) | (data[offset + 1] & 0xff));
    }

    /**
     * Returns the data field value at the specified offset as an unsigned values.
     *
     * @param offset the data field offset.
     *
     * @return the unsigned data short.
     */
    public int getDataShortUnsigned(int offset) {
        return getDataShort(offset) & 0xffff;
    }

    /**
     * Returns the data field value at the specified offset as a signed integer.
     *
     * @param offset the data field offset.
     *
     * @return the data int.
     */
    public int getDataInt(int offset) {
        // The high half keeps its sign and the low half is taken unsigned so it cannot smear sign
        // bits. Example: bytes 01 02 03 04 give 0x01020304. Fewer than 4 bytes from offset makes
        // the second read throw IndexOutOfBoundsException.
        return (getDataShort(offset) << 16) | getDataShortUnsigned(offset + 2);
    }

    /**
     * Returns the data field value at the specified offset as an unsigned value.
     *
     * @param offset the data field offset.
     *
     * @return the unsigned data int.
     */
    public long getDataIntUnsigned(int offset) {
        // Widening to long with the mask keeps all 32 bits positive, e.g. 0xFFFFFFFF becomes
        // 4294967295.
        return getDataInt(offset) & 0xffffffffL;
    }

    /**
     * Returns the data field value at the specified offset as a signed long.
     *
     * @param offset the data field offset.
     *
     * @return the data long.
     */
    public long getDataLong(int offset) {
        // Same split as getDataInt: a signed high int and an unsigned low int, 8 bytes from
        // offset.
        return (((long)getDataInt(offset)) << 32) | getDataIntUnsigned(offset + 4);
    }

    /**
     * Decodes the data field as a sequence of TLVs.
     *
     * @param offset the offset of the TLV sequence.
     *
     * @return an array of the individual TLVs.
     *
     * @see TLV#decode(byte[],int,int)
     */
    public TLV[] getTLVs(int offset) {
        // Decodes from offset to the end of the data field.
        return TLV.decode(data, offset, data.length - offset);
    }

    /**
     * Decodes the data field as a sequence of TLVs.
     *
     * @param offset    the offset of the TLV sequence.
     * @param templates an array of expected TLV templates.
     *
     * @return an array of the individual TLVs.
     *
     * @see TLV#decode(byte[],int,int,TLV.Type...)
     */
    public TLV[] getTLVs(int offset, TLV.Type... templates) {
        return TLV.decode(data, offset, data.length - offset, templates);
    }

    /**
     * Decodes the specified data field range as a sequence of TLVs.
     *
     * @param offset the offset of the TLV sequence.
     * @param length the length of the TLV sequence.
     *
     * @return an array of the individual TLVs.
     *
     * @see TLV#decode(byte[],int,int)
     */
    public TLV[] getTLVs(int offset, int length) {
        return TLV.decode(data, offset, length);
    }

    /**
     * Decodes the specified data field range as a sequence of TLVs.
     *
     * @param offset    the offset of the TLV sequence.
     * @param length    the length of the TLV sequence.
     * @param templates an array of expected TLV templates.
     *
     * @return an array of the individual TLVs.
     *
     * @see TLV#decode(byte[],int,int,TLV.Type...)
     */
    public TLV[] getTLVs(int offset, int length, TLV.Type... templates) {
        return TLV.decode(data, offset, length, templates);
    }

    /**
     * Decodes the data field as a TLV.
     *
     * @param offset the offset of the TLV.
     *
     * @return the first decoded TLV.
     *
     * @see TLV#decode(byte[],int,int)
     */
    public TLV getTLV(int offset) {
        // Takes the first decoded TLV only. An empty result array throws
        // ArrayIndexOutOfBoundsException.
        return getTLVs(offset)[0];
    }

    /**
     * Decodes the data field as a TLV.
     *
     * @param offset    the offset of the TLV.
     * @param templates an array of expected TLV templates.
     *
     * @return the first decoded TLV.
     *
     * @see TLV#decode(byte[],int,int,TLV.Type...)
     */
    public TLV getTLV(int offset, TLV.Type... templates) {
        return getTLVs(offset, templates)[0];
    }

    /**
     * Decodes the specified data field range as a TLV.
     *
     * @param offset the offset of the TLV.
     * @param length the length of the TLV.
     *
     * @return the first decoded TLV.
     *
     * @see TLV#decode(byte[],int,int)
     */
    public TLV getTLV(int offset, int length) {
        return getTLVs(offset, length)[0];
    }

    /**
     * Decodes the specified data field range as a TLV.
     *
     * @param offset    the offset of the TLV.
     * @param length    the length of the TLV.
     * @param templates an array of expected TLV templates.
     *
     * @return the first decoded TLV.
     *
     * @see TLV#decode(byte[],int,int,TLV.Type...)
     */
    public TLV getTLV(int offset, int length, TLV.Type... templates) {
        return getTLVs(offset, length, templates)[0];
    }

    /**
     * Checks whether the SW of the response is "{@code 9000}&#160;&#8212;&#160;Normal Processing".
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the SW does not match "{@code 9000}".
     */
    @Override
    public APDUResponse checkOK() {
        // 0x9000 is above Short.MAX_VALUE, but it is inside the accepted 0xFFFF range and compares
        // equal after the (short) cast.
        return checkSW(0x9000);
    }

    /**
     * Checks that the actual response coincides with an expected response.
     *
     * @param expected the expected response.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data field does not match the expected one, or the actual SW does not
     *                                  equal the expected one.
     */
    @Override
    public APDUResponse checkExact(APDUResponse expected) {
        // Both SW bytes must match, and then the data fields are compared byte for byte.
        assert (sw1 == expected.sw1) && (sw2 == expected.sw2) : "actual SW ("
                                                                + StringUtil.toHexString(getSW(),
                                                                                         4) + ") differs from expected SW ("
                                                                + StringUtil.toHexString(expected.getSW(), 4) + ')';
        return checkDataField(expected.data);
    }

    /**
     * Checks whether the SW of the response matches a given SW, or at least one of a given set of SWs.
     *
     * @param sws the allowed SWs.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the SW does not match any of the given SWs.
     */
    public APDUResponse checkSW(int... sws) {
        // Every check below reports a mismatch through assert, so it fails only when assertions
        // are enabled. The IllegalArgumentException range checks always run. An empty sws array
        // throws ArrayIndexOutOfBoundsException at _sws[0].
        int[] _sws = sws;
        short sw = getSW();
        if (_sws.length > 1) {
            // Sorting a copy leaves the caller's array untouched and puts the smallest and largest
            // values at the two ends, so only those two need the range check. The failure message
            // still lists sws in the caller's order.
            Arrays.sort(_sws = Arrays.copyOf(_sws, _sws.length));
        }
        if (_sws[0] < Short.MIN_VALUE) {
            throw new IllegalArgumentException("value " + _sws[0] + '/'
                                               + "0x" + Integer.toHexString(_sws[0]).toUpperCase()
                                               + " too large for an SW (has more than 16 significant bits)");
        }
        // The upper bound is 0xFFFF (65535), so both the signed form (e.g. -28672) and the
        // unsigned form (0x9000) of an SW are accepted. The (short) cast below maps both to the
        // same value.
        if (_sws[_sws.length - 1] > (((int)Short.MAX_VALUE << 1) | 1)) {
            throw new IllegalArgumentException("value " + _sws[_sws.length - 1] + '/'
                                               + "0x" + Integer.toHexString(_sws[_sws.length - 1]).toUpperCase()
                                               + " too large for an SW (has more than 16 significant bits)");
        }
        if (_sws.length == 1) {
            assert ((short)_sws[0] == sw) : "actual SW (" + StringUtil.toHexString(sw,
                                                                                   4) + ") differs from expected SW ("
                                            + StringUtil.toHexString(_sws[0], 4) + ')';
        }
        else {
            // A linear scan that returns on the first match. The sort above only serves the range
            // check.
            int i = _sws.length;
            while (i > 0) {
                if ((short)_sws[--i] == sw) {
                    return this;
                }
            }
            assert false : "actual SW (" + StringUtil.toHexString(sw,
                                                                  4) + ") differs from all expected SWs ("
                           + StringUtil.toHexString(sws, 4) + ')';
        }
        return this;
    }

    /**
     * Checks whether the SW1 part of the response matches a given SW1, or at least one of a given set of SW1s.
     *
     * @param sw1s the allowed SW1s.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the SW1 part does not match any of the given SW1s.
     */
    public APDUResponse checkSW1(int... sw1s) {
        int[] _sw1s = sw1s;
        if (_sw1s.length > 1) {
            Arrays.sort(_sw1s = Arrays.copyOf(_sw1s, _sw1s.length));
        }
        // Accepts -128..255, so SW1 may be given as a signed byte or as its unsigned value.
        if (_sw1s[0] < Byte.MIN_VALUE) {
            throw new IllegalArgumentException("value " + _sw1s[0] + '/'
                                               + "0x" + Integer.toHexString(_sw1s[0]).toUpperCase()
                                               + " too large for SW1 (has more than 8 significant bits)");
        }
        if (_sw1s[_sw1s.length - 1] > (((int)Byte.MAX_VALUE << 1) | 1)) {
            throw new IllegalArgumentException("value " + _sw1s[_sw1s.length - 1] + '/'
                                               + "0x" + Integer.toHexString(_sw1s[_sw1s.length - 1]).toUpperCase()
                                               + " too large for SW1 (has more than 8 significant bits)");
        }
        if (_sw1s.length == 1) {
            assert ((byte)_sw1s[0] == sw1) : "actual SW1 (" + StringUtil.toHexString(sw1,
                                                                                     2) + ") differs from expected SW1 ("
                                             + StringUtil.toHexString(_sw1s[0], 2) + ')';
        }
        else {
            int i = _sw1s.length;
            while (i > 0) {
                if ((byte)_sw1s[--i] == sw1) {
                    return this;
                }
            }
            assert false : "actual SW1 (" + StringUtil.toHexString(sw1,
                                                                   2) + ") differs from all expected SW1s ("
                           + StringUtil.toHexString(sw1s, 2) + ')';
        }
        return this;
    }

    /**
     * Checks whether the SW2 part of the response matches a given SW2, or at least one of a given set of SW2s.
     *
     * @param sw2s the allowed SW2s.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the SW2 part does not match any of the given SW2s.
     */
    public APDUResponse checkSW2(int... sw2s) {
        int[] _sw2s = sw2s;
        if (_sw2s.length > 1) {
            Arrays.sort(_sw2s = Arrays.copyOf(_sw2s, _sw2s.length));
        }
        // Same -128..255 range as checkSW1.
        if (_sw2s[0] < Byte.MIN_VALUE) {
            throw new IllegalArgumentException("value " + _sw2s[0] + '/'
                                               + "0x" + Integer.toHexString(_sw2s[0]).toUpperCase()
                                               + " too large for SW2 (has more than 8 significant bits)");
        }
        if (_sw2s[_sw2s.length - 1] > (((int)Byte.MAX_VALUE << 1) | 1)) {
            throw new IllegalArgumentException("value " + _sw2s[_sw2s.length - 1] + '/'
                                               + "0x" + Integer.toHexString(_sw2s[_sw2s.length - 1]).toUpperCase()
                                               + " too large for SW2 (has more than 8 significant bits)");
        }
        if (_sw2s.length == 1) {
            assert ((byte)_sw2s[0] == sw2) : "actual SW2 (" + StringUtil.toHexString(sw2, 2)
                                             + ") differs from expected SW2 (" + StringUtil.toHexString(_sw2s[0],
                                                                                                        2) + ')';
        }
        else {
            int i = _sw2s.length;
            while (i > 0) {
                if ((byte)_sw2s[--i] == sw2) {
                    return this;
                }
            }
            assert false : "actual SW2 (" + StringUtil.toHexString(sw2, 2)
                           + ") differs from all expected SW2s (" + StringUtil.toHexString(sw2s,
                                                                                           2) + ')';
        }
        return this;
    }

    /**
     * Checks whether the SW of the response matches a given SW, or at least one of a given set of SWs.
     *
     * @param sws the allowed SWs.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the SW does not match any of the given SWs.
     */
    public APDUResponse checkSW(short[] sws) {
        // No range check is needed because the values are already shorts. An empty array skips the
        // single-value branch, and binarySearch then reports no match.
        short[] _sws = sws;
        short sw = getSW();
        if (_sws.length > 1) {
            Arrays.sort(_sws = Arrays.copyOf(_sws, _sws.length));
        }
        if (_sws.length == 1) {
            assert (_sws[0] == sw) : "actual SW (" + StringUtil.toHexString(sw,
                                                                            4) + ") differs from expected SW ("
                                     + StringUtil.toHexString(_sws[0], 4) + ')';
        }
        else {
            // binarySearch needs the sorted copy made above.
            assert Arrays.binarySearch(_sws, sw) >= 0 : "actual SW (" + StringUtil.toHexString(sw,
                                                                                               4) + ") differs from all expected SWs ("
                                                        + StringUtil.toHexString(sws, 4) + ')';
        }
        return this;
    }

    /**
     * Checks whether the actual data field is equal to an expected byte array.
     * <p>
     * To check that the data field is empty, either {@code dataField} must be {@code null} or a zero-length array.
     *
     * @param dataField the expected data field.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data field does not match the expected one.
     */
    public APDUResponse checkDataField(byte... dataField) {
        int offset = 0;
        // A null expected value is taken as an empty one, so it matches only an empty data field.
        if (dataField == null) {
            dataField = APDUCommand.EMPTY_ARRAY;
        }
        boolean result = Arrays.equals(data, dataField);
        if (!result) {
            // The first differing offset is only for the failure message. When one array is a
            // prefix of the other, it equals the shorter length.
            int min = Math.min(data.length, dataField.length);
            while ((offset < min) && (data[offset] == dataField[offset])) {
                ++offset;
            }
        }
        assert result : "actual data " + StringUtil.toHexString(data,
                                                                2) + " differs from expected data " + StringUtil.toHexString(
                dataField,
                2) + ", first difference at offset " + offset;
        return this;
    }

    /**
     * Checks whether the actual data field is equal to a specified byte sequence.
     * <p>
     * To check that the actual data field is empty, {@code dataField} can be {@code null}.
     *
     * @param dataField the expected data field.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data field does not match the expected one.
     */
    public APDUResponse checkDataField(ByteSequence dataField) {
        // A null sequence is passed on as null, which matches only an empty data field.
        return checkDataField((dataField != null) ? dataField.toByteArray() : null);
    }

    /**
     * Checks whether the actual data field is equal to a hex string.
     *
     * @param dataField the expected data field.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data field does not match the expected one.
     */
    public APDUResponse checkDataField(String dataField) {
        return checkDataField(StringUtil.parseByteArray(dataField));
    }

    /**
     * Checks whether the actual data field has a given length.
     *
     * @param length the expected data field length.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the data field length is different from the expected length.
     */
    public APDUResponse checkDataFieldLength(int length) {
        assert data.length == length : "actual data field length (" + data.length + ") differs from expected data field length ("
                                       + length + ')';
        return this;
    }

    /**
     * Checks whether the actual data field length is at least a given number.
     *
     * @param minLength the expected minimum data field length.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the data field length is smaller than the expected minimum data field length.
     */
    public APDUResponse checkDataFieldMinLength(int minLength) {
        assert data.length >= minLength : "actual data field length (" + data.length
                                          + ") is smaller than expected data field minimum length (" + minLength + ')';
        return this;
    }

    /**
     * Checks whether the actual data field length does not exceed a given maximum length.
     *
     * @param maxLength the expected maximum data field length.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the data field length larger than the expected maximum data field length.
     */
    public APDUResponse checkDataFieldMaxLength(int maxLength) {
        assert data.length <= maxLength : "actual data field length (" + data.length
                                          + ") is larger than expected data field maximum length (" + maxLength + ')';
        return this;
    }

    /**
     * Checks that the actual data field and the SW coincide with an expected data field and a given SW.
     *
     * @param sw1sw2    the expected SW.
     * @param dataField the expected data field.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data field and the actual SW do not match the expected ones.
     */
    public APDUResponse checkExact(int sw1sw2, byte... dataField) {
        return checkSW(sw1sw2).checkDataField(dataField);
    }

    /**
     * Checks that the actual data field and the SW coincide with an expected data field and a given SW.
     *
     * @param sw1sw2    the expected SW.
     * @param dataField the expected data field.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data field and the actual SW do not match the expected ones.
     */
    public APDUResponse checkExact(int sw1sw2, ByteSequence dataField) {
        return checkSW(sw1sw2).checkDataField(dataField);
    }

    /**
     * Checks that the actual data field and the SW coincide with an expected data field and a given SW.
     *
     * @param sw1sw2    the expected SW.
     * @param dataField the expected data field.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data field and the actual SW do not match the expected ones.
     */
    public APDUResponse checkExact(int sw1sw2, String dataField) {
        return checkSW(sw1sw2).checkDataField(dataField);
    }

    /**
     * Checks whether the actual data field contains a given value at a given offset, or at least one value from a given
     * set.
     *
     * @param offset the offset of the data byte to be checked.
     * @param ruler  the expected data byte.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data byte does not match the expected one.
     */
    public APDUResponse checkDataByte(int offset, int... ruler) {
        int[] _ruler = ruler;
        // The length assertion gives a descriptive failure. With assertions disabled, getDataByte
        // still throws IndexOutOfBoundsException for an offset outside the data.
        byte actual = checkDataFieldMinLength(offset + 1).getDataByte(offset);
        if (_ruler.length > 1) {
            Arrays.sort(_ruler = Arrays.copyOf(_ruler, _ruler.length));
        }
        // Accepts -128..255, so an expected byte may be written signed or unsigned. An empty ruler
        // throws ArrayIndexOutOfBoundsException here.
        if (_ruler[0] < Byte.MIN_VALUE) {
            throw new IllegalArgumentException("value " + _ruler[0] + '/'
                                               + "0x" + Integer.toHexString(_ruler[0]).toUpperCase()
                                               + " too large for a byte (has more than 8 significant bits)");
        }
        if (_ruler[_ruler.length - 1] > (((int)Byte.MAX_VALUE << 1) | 1)) {
            throw new IllegalArgumentException("value " + _ruler[_ruler.length - 1] + '/'
                                               + "0x" + Integer.toHexString(_ruler[_ruler.length - 1]).toUpperCase()
                                               + " too large for a byte (has more than 8 significant bits)");
        }
        if (_ruler.length == 1) {
            assert ((byte)_ruler[0] == actual) : "actual data byte (" + StringUtil.toHexString(actual,
                                                                                               2) + ") at offset " + offset
                                                 + " differs from expected data byte (" + StringUtil.toHexString(_ruler[0],
                                                                                                                  2) + ')';
        }
        else {
            int i = _ruler.length;
            while (i > 0) {
                if ((byte)_ruler[--i] == actual) {
                    return this;
                }
            }
            assert false : "actual data byte (" + StringUtil.toHexString(actual,
                                                                         2) + ") at offset " + offset + " differs from all expected data bytes ("
                           + StringUtil.toHexString(
                                   ruler, 2) + ')';
        }
        return this;
    }

    /**
     * Checks whether the actual data field contains a given value at a given offset, or at least one value from a given
     * set.
     *
     * @param offset the offset of the data short to be checked.
     * @param ruler  the expected data short.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data short does not match the expected one.
     */
    public APDUResponse checkDataShort(int offset, int... ruler) {
        int[] _ruler = ruler;
        // Needs 2 bytes from offset. The accepted range -32768..65535 allows signed or unsigned
        // shorts.
        short actual = checkDataFieldMinLength(offset + 2).getDataShort(offset);
        if (_ruler.length > 1) {
            Arrays.sort(_ruler = Arrays.copyOf(_ruler, _ruler.length));
        }
        if (_ruler[0] < Short.MIN_VALUE) {
            throw new IllegalArgumentException("value " + _ruler[0] + '/'
                                               + "0x" + Integer.toHexString(_ruler[0]).toUpperCase()
                                               + " too large for a short (has more than 16 significant bits)");
        }
        if (_ruler[_ruler.length - 1] > (((int)Short.MAX_VALUE << 1) | 1)) {
            throw new IllegalArgumentException("value " + _ruler[_ruler.length - 1] + '/'
                                               + "0x" + Integer.toHexString(_ruler[_ruler.length - 1]).toUpperCase()
                                               + " too large for a short (has more than 16 significant bits)");
        }
        if (_ruler.length == 1) {
            assert ((short)_ruler[0] == actual) : "actual data short (" + StringUtil.toHexString(actual,
                                                                                                 4) + ") at offset " + offset
                                                  + " differs from expected data short (" + StringUtil.toHexString(
                    _ruler[0],
                    4) + ')';
        }
        else {
            int i = _ruler.length;
            while (i > 0) {
                if ((short)_ruler[--i] == actual) {
                    return this;
                }
            }
            assert false : "actual data short (" + StringUtil.toHexString(actual,
                                                                          4) + ") at offset " + offset
                           + " differs from all expected data shorts (" + StringUtil.toHexString(
                    ruler, 4) + ')';
        }
        return this;
    }

    /**
     * Checks whether the actual data field contains a given value at a given offset, or at least one value from a given
     * set.
     *
     * @param offset the offset of the data int to be checked.
     * @param ruler  the expected data int(eger).
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data int does not match the expected one.
     */
    public APDUResponse checkDataInt(int offset, int... ruler) {
        int[] _ruler = ruler;
        // Any int is a valid expected value, so there is no range check. The sorted copy is needed
        // by binarySearch.
        int actual = checkDataFieldMinLength(offset + 4).getDataInt(offset);
        if (_ruler.length > 1) {
            Arrays.sort(_ruler = Arrays.copyOf(_ruler, _ruler.length));
        }
        if (_ruler.length == 1) {
            assert _ruler[0] == actual : "actual data int (" + StringUtil.toHexString(actual,
                                                                                     8) + ") at offset " + offset
                                         + " differs from expected data int (" + StringUtil.toHexString(_ruler[0],
                                                                                                        8) + ')';
        }
        else {
            assert Arrays.binarySearch(_ruler, actual) >= 0 : "actual data int (" + StringUtil.toHexString(actual,
                                                                                                           8) + ") at offset " + offset
                                                              + " differs from all expected data ints (" + StringUtil.toHexString(
                    ruler,
                    8) + ')';
        }
        return this;
    }

    /**
     * Checks whether the actual data field contains a given value at a given offset, or at least one value from a given
     * set.
     *
     * @param offset the offset of the data long to be checked.
     * @param ruler  the expected data long.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the actual data long does not match the expected one.
     */
    public APDUResponse checkDataLong(int offset, long... ruler) {
        long[] _ruler = ruler;
        // Needs 8 bytes from offset. As with ints, there is no range check, and the sorted copy
        // serves binarySearch.
        long actual = checkDataFieldMinLength(offset + 8).getDataLong(offset);
        if (_ruler.length > 1) {
            Arrays.sort(_ruler = Arrays.copyOf(_ruler, _ruler.length));
        }
        if (_ruler.length == 1) {
            assert _ruler[0] == actual : "actual data long (" + StringUtil.toHexString(actual,
                                                                                      16) + ") at offset " + offset
                                         + " differs from expected data long (" + StringUtil.toHexString(_ruler[0],
                                                                                                         16) + ')';
        }
        else {
            assert Arrays.binarySearch(_ruler, actual) >= 0 : "actual data long (" + StringUtil.toHexString(actual,
                                                                                                            16) + ") at offset " + offset
                                                              + " differs from all expected data longs (" + StringUtil.toHexString(
                    ruler,
                    16) + ')';
        }
        return this;
    }

    /**
     * Performs a bitwise and masking of a data byte with a given mask and after this
     * checks whether the masked data byte matches an expected value, or at least one value from a given set.
     *
     * @param offset the data byte offset.
     * @param mask   the mask value.
     * @param ruler  the expected value(s).
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the masked data byte does not equal the expected value.
     */
    public APDUResponse checkDataByteWithMask(int offset, int mask, int... ruler) {
        int[] _ruler = ruler;
        // The data byte is sign-extended to int before masking and then cast back to byte. The
        // result depends only on the low 8 bits of mask. Example: data 0xA5 with mask 0xF0 gives
        // (byte)0xA0, which matches a ruler of 0xA0 or -96.
        byte actual_masked = (byte)(checkDataFieldMinLength(offset + 1).getDataByte(offset) & mask);
        if (_ruler.length > 1) {
            Arrays.sort(_ruler = Arrays.copyOf(_ruler, _ruler.length));
        }
        // The mask accepts the same -128..255 range as the expected values.
        if ((mask < Byte.MIN_VALUE) || (mask > (((int)Byte.MAX_VALUE << 1) | 1))) {
            throw new IllegalArgumentException("mask value " + mask + '/'
                                               + "0x" + Integer.toHexString(mask).toUpperCase()
                                               + " too large for a byte (has more than 8 significant bits)");
        }
        if (_ruler[0] < Byte.MIN_VALUE) {
            throw new IllegalArgumentException("value " + _ruler[0] + '/'
                                               + "0x" + Integer.toHexString(_ruler[0]).toUpperCase()
                                               + " too large for a byte (has more than 8 significant bits)");
        }
        if (_ruler[_ruler.length - 1] > (((int)Byte.MAX_VALUE << 1) | 1)) {
            throw new IllegalArgumentException("value " + _ruler[_ruler.length - 1] + '/'
                                               + "0x" + Integer.toHexString(_ruler[_ruler.length - 1]).toUpperCase()
                                               + " too large for a byte (has more than 8 significant bits)");
        }
        if (_ruler.length == 1) {
            assert ((byte)_ruler[0] == actual_masked) : "actual masked data byte (" + StringUtil.toHexString(actual_masked,
                                                                                                             2) + ") at offset " + offset
                                                        + " differs from expected value (" + StringUtil.toHexString(_ruler[0],
                                                                                                                    2) + ')';
        }
        else {
            int i = _ruler.length;
            while (i > 0) {
                if ((byte)_ruler[--i] == actual_masked) {
                    return this;
                }
            }
            assert false : "actual masked data byte (" + StringUtil.toHexString(actual_masked,
                                                                                2) + ") at offset " + offset
                           + " differs from all expected values (" + StringUtil.toHexString(
                    ruler, 2) + ')';
        }
        return this;
    }

    /**
     * Performs a bitwise and masking of a data short with a given mask and after this
     * checks whether the masked data short matches an expected value, or at least one value from a given set.
     *
     * @param offset the data short offset.
     * @param mask   the mask value.
     * @param ruler  the expected value(s).
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the masked data short does not equal the expected value.
     */
    public APDUResponse checkDataShortWithMask(int offset, int mask, int... ruler) {
        int[] _ruler = ruler;
        // The same masking as for bytes, at 16 bits. A mask of 0xFF00 and one of -256 select the
        // same bits.
        short actual_masked = (short)(checkDataFieldMinLength(offset + 2).getDataShort(offset) & mask);
        if (_ruler.length > 1) {
            Arrays.sort(_ruler = Arrays.copyOf(_ruler, _ruler.length));
        }
        if ((mask < Short.MIN_VALUE) || (mask > (((int)Short.MAX_VALUE << 1) | 1))) {
            throw new IllegalArgumentException("mask value " + mask + '/'
                                               + "0x" + Integer.toHexString(mask).toUpperCase()
                                               + " too large for a short (has more than 16 significant bits)");
        }
        if (_ruler[0] < Short.MIN_VALUE) {
            throw new IllegalArgumentException("value " + _ruler[0] + '/'
                                               + "0x" + Integer.toHexString(_ruler[0]).toUpperCase()
                                               + " too large for a short (has more than 16 significant bits)");
        }
        if (_ruler[_ruler.length - 1] > (((int)Short.MAX_VALUE << 1) | 1)) {
            throw new IllegalArgumentException("value " + _ruler[_ruler.length - 1] + '/'
                                               + "0x" + Integer.toHexString(_ruler[_ruler.length - 1]).toUpperCase()
                                               + " too large for a short (has more than 16 significant bits)");
        }
        if (_ruler.length == 1) {
            assert ((short)_ruler[0] == actual_masked) : "actual masked data short (" + StringUtil.toHexString(actual_masked,
                                                                                                               4) + ") at offset " + offset
                                                         + " differs from expected value (" + StringUtil.toHexString(_ruler[0],
                                                                                                                     4) + ')';
        }
        else {
            int i = _ruler.length;
            while (i > 0) {
                if ((short)_ruler[--i] == actual_masked) {
                    return this;
                }
            }
            assert false : "actual masked data short (" + StringUtil.toHexString(actual_masked,
                                                                                 4) + ") at offset " + offset
                           + " differs from all expected values (" + StringUtil.toHexString(
                    ruler, 4) + ')';
        }
        return this;
    }

    /**
     * Performs a bitwise and masking of a data int with a given mask and after this
     * checks whether the masked data int matches an expected value, or at least one value from a given set.
     *
     * @param offset the data int offset.
     * @param mask   the mask value.
     * @param ruler  the expected value(s).
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the masked data int does not equal the expected value.
     */
    public APDUResponse checkDataIntWithMask(int offset, int mask, int... ruler) {
        int[] _ruler = ruler;
        // For ints, the mask and the expected values need no range check.
        int actual_masked = checkDataFieldMinLength(offset + 4).getDataInt(offset) & mask;
        if (_ruler.length > 1) {
            Arrays.sort(_ruler = Arrays.copyOf(_ruler, _ruler.length));
        }
        if (_ruler.length == 1) {
            assert _ruler[0] == actual_masked : "actual masked data int (" + StringUtil.toHexString(actual_masked,
                                                                                                    8) + ") at offset " + offset
                                                + " differs from expected value (" + StringUtil.toHexString(_ruler[0],
                                                                                                            8) + ')';
        }
        else {
            assert Arrays.binarySearch(_ruler, actual_masked) >= 0 : "actual masked data int (" + StringUtil.toHexString(
                    actual_masked,
                    8) + ") at offset " + offset +
                                                                     " differs from all expected values (" + StringUtil.toHexString(
                    ruler,
                    8) + ')';
        }
        return this;
    }

    /**
     * Performs a bitwise and masking of a data long with a given mask and after this
     * checks whether the masked data long matches an expected value, or at least one value from a given set.
     *
     * @param offset the data long offset.
     * @param mask   the mask value.
     * @param ruler  the expected value(s).
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the masked data long does not equal the expected value.
     */
    public APDUResponse checkDataLongWithMask(int offset, long mask, long... ruler) {
        long[] _ruler = ruler;
        // Needs 8 bytes from offset. As with ints, there is no range check on the mask or the
        // expected values.
        long actual_masked = checkDataFieldMinLength(offset + 8).getDataLong(offset) & mask;
        if (_ruler.length > 1) {
            Arrays.sort(_ruler = Arrays.copyOf(_ruler, _ruler.length));
        }
        if (_ruler.length == 1) {
            assert _ruler[0] == actual_masked : "actual masked data long (" + StringUtil.toHexString(actual_masked,
                                                                                                     16) + ") at offset " + offset
                                                + " differs from expected value (" + StringUtil.toHexString(_ruler[0],
                                                                                                             16) + ')';
        }
        else {
            assert Arrays.binarySearch(_ruler, actual_masked) >= 0 : "actual masked data long (" + StringUtil.toHexString(
                    actual_masked,
                    16) + ") at offset " + offset +
                                                                     " differs from all expected values (" + StringUtil.toHexString(
                    ruler,
                    16) + ')';
        }
        return this;
    }

    /**
     * Checks whether the data bytes starting at a given offset match a given byte sequence.
     * <p>
     * To check that the data bytes are empty, either {@code dataRange} must be {@code null} or a zero-length array.
     * <p>
     * If the data field length is smaller than the sum {@code offset + dataRange.length}, the check fails.
     *
     * @param offset    the first data byte to be checked.
     * @param dataRange the expected data range.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the range of actual data bytes does not match the expected range.
     */
    public APDUResponse checkDataRange(int offset, byte... dataRange) {
        // A null expected range is treated as empty. getDataRange with length 0 then yields an
        // empty array when offset is within the data.
        if (dataRange == null) {
            dataRange = APDUCommand.EMPTY_ARRAY;
        }
        byte[] actual = getDataRange(offset, dataRange.length);
        boolean result = Arrays.equals(actual, dataRange);
        int i = 0;
        if (!result) {
            // Computes the first differing index within the range, for the message only.
            int min = Math.min(actual.length, dataRange.length);
            while ((i < min) && (actual[i] == dataRange[i])) {
                ++i;
            }
        }
        assert result : "actual data range " + StringUtil.toHexString(actual, 2) + " differs from expected data range "
                        + StringUtil.toHexString(dataRange, 2) + ", first difference at offset " + i;
        return this;
    }

    /**
     * Checks whether the data bytes starting at a given offset match a given byte sequence.
     * <p>
     * To check that the data bytes are empty, {@code dataRange} can be {@code null}.
     * <p>
     * If the data field length is smaller than the sum {@code offset + dataRange.length}, the check fails.
     *
     * @param offset    the first data byte to be checked.
     * @param dataRange the expected data range.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the range of actual data bytes does not match the expected range.
     */
    public APDUResponse checkDataRange(int offset, ByteSequence dataRange) {
        // A null sequence is passed on as null, which checks for an empty range.
        return checkDataRange(offset, (dataRange != null) ? dataRange.toByteArray() : null);
    }

    /**
     * Checks whether the data bytes starting at a given offset match a hex string.
     * <p>
     * If the data field length is smaller than the sum {@code offset + StringUtil.parseByteArray(dataRange).length}, the
     * check fails.
     *
     * @param offset    the first data byte to be checked.
     * @param dataRange the expected data range.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if the range of actual data bytes does not match the expected range.
     */
    public APDUResponse checkDataRange(int offset, String dataRange) {
        return checkDataRange(offset, StringUtil.parseByteArray(dataRange));
    }

    /**
     * Checks whether the data field starting at a given offset represents a sequence of valid TLVs.
     *
     * @param offset the offset of the first TLV in the data field.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if TLV decoding fails.
     * @see TLV#decode(byte[],int,int)
     */
    public APDUResponse checkTLVs(int offset) {
        // offset may equal the data length, which passes a zero-length range to the decoder.
        checkDataFieldMinLength(offset);
        try {
            getTLVs(offset);
        }
        catch (RuntimeException rex) {
            // The assert statement is the only source of the AssertionError, so the catch exists
            // to attach the decoder's exception as its cause. initCause succeeds because the
            // assertion message is a String, which leaves the cause unset. With assertions
            // disabled, nothing is thrown here, the RuntimeException is dropped and the method
            // returns this.
            try {
                assert false : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                          data.length - offset),
                                                                             2) + " at offset " + offset
                               + " does not represent a valid (sequence of) TLV(s)";
            }
            catch (AssertionError aex) {
                aex.initCause(rex);
                throw aex;
            }
        }
        return this;
    }

    /**
     * Checks whether the data field starting at a given offset represents a sequence of valid TLVs as defined by the
     * supplied templates.
     *
     * @param offset    the offset of the first TLV in the data field.
     * @param templates an array of expected TLV templates.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if TLV decoding fails.
     * @see TLV#decode(byte[],int,int,TLV.Type...)
     */
    public APDUResponse checkTLVs(int offset, TLV.Type... templates) {
        checkDataFieldMinLength(offset);
        try {
            getTLVs(offset, templates);
        }
        catch (RuntimeException rex) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                          data.length - offset),
                                                                             2) + " at offset " + offset
                               + " does not represent a valid (sequence of) " + TLV.Type.toString(templates);
            }
            catch (AssertionError aex) {
                aex.initCause(rex);
                throw aex;
            }
        }
        return this;
    }

    /**
     * Checks whether the data field range starting at a given offset represents a sequence of valid TLVs.
     *
     * @param offset the offset of the first TLV in the data field range.
     * @param length the length of the data field range.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if TLV decoding fails.
     * @see TLV#decode(byte[],int,int)
     */
    public APDUResponse checkTLVs(int offset, int length) {
        // The whole range offset..offset + length must lie inside the data field before decoding.
        checkDataFieldMinLength(offset + length);
        try {
            getTLVs(offset, length);
        }
        catch (RuntimeException rex) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                          length),
                                                                             2) + " at offset " + offset
                               + " does not represent a valid (sequence of) TLV(s)";
            }
            catch (AssertionError aex) {
                aex.initCause(rex);
                throw aex;
            }
        }
        return this;
    }

    /**
     * Checks whether the data field range starting at a given offset represents a sequence of valid TLVs as defined by the
     * supplied templates.
     *
     * @param offset    the offset of the first TLV in the data field range.
     * @param length    the length of the data field range.
     * @param templates an array of expected TLV templates.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if TLV decoding fails.
     * @see TLV#decode(byte[],int,int,TLV.Type...)
     */
    public APDUResponse checkTLVs(int offset, int length, TLV.Type... templates) {
        checkDataFieldMinLength(offset + length);
        try {
            getTLVs(offset, length, templates);
        }
        catch (RuntimeException rex) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                          length),
                                                                             2) + " at offset " + offset
                               + " does not represent a valid (sequence of) " + TLV.Type.toString(templates);
            }
            catch (AssertionError aex) {
                aex.initCause(rex);
                throw aex;
            }
        }
        return this;
    }

    /**
     * Checks whether the data field starting at a given offset represents a single TLV as verified by a decoding
     * procedure.
     *
     * @param offset the offset of the TLV in the data field.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if TLV decoding fails.
     * @see TLV#decode(byte[],int,int)
     */
    public APDUResponse checkTLV(int offset) {
        // tlvs stays null if decoding fails with assertions disabled. The length asserts below are
        // then not evaluated either, so tlvs is never dereferenced in that case.
        TLV[] tlvs = null;
        checkDataFieldMinLength(offset);
        try {
            tlvs = getTLVs(offset);
        }
        catch (RuntimeException rex) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                          data.length - offset),
                                                                             2) + " at offset " + offset
                               + " does not represent a valid (sequence of) TLV(s)";
            }
            catch (AssertionError aex) {
                aex.initCause(rex);
                throw aex;
            }
        }
        // Exactly one TLV is required. The data range in the message is built only when an
        // assertion fails.
        assert tlvs.length > 0 : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                            data.length - offset),
                                                                               2) + " at offset " + offset
                                 + "contains no TLV";
        assert tlvs.length < 2 : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                            data.length - offset),
                                                                               2) + " at offset " + offset
                                 + "contains more than one TLV";
        return this;
    }

    /**
     * Checks whether the data field starting at a given offset represents a single valid TLV as defined by the
     * supplied templates.
     *
     * @param offset    the offset of the TLV in the data field.
     * @param templates an array of expected TLV templates.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if TLV decoding fails.
     * @see TLV#decode(byte[],int,int,TLV.Type...)
     */
    public APDUResponse checkTLV(int offset, TLV.Type... templates) {
        TLV[] tlvs = null;
        checkDataFieldMinLength(offset);
        try {
            tlvs = getTLVs(offset, templates);
        }
        catch (RuntimeException rex) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                          data.length - offset),
                                                                             2) + " at offset " + offset
                               + " does not represent a valid (sequence of) " + TLV.Type.toString(templates);
            }
            catch (AssertionError aex) {
                aex.initCause(rex);
                throw aex;
            }
        }
        assert tlvs.length > 0 : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                            data.length - offset),
                                                                               2) + " at offset " + offset
                                 + "contains no TLV";
        assert tlvs.length < 2 : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                            data.length - offset),
                                                                               2) + " at offset " + offset
                                 + "contains more than one TLV";
        return this;
    }

    /**
     * Checks whether the data field range starting at a given offset represents a single valid TLV as verified by a
     * decoding procedure.
     *
     * @param offset the offset of the TLV in the data field range.
     * @param length the length of the data field range.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if TLV decoding fails.
     * @see TLV#decode(byte[],int,int)
     */
    public APDUResponse checkTLV(int offset, int length) {
        TLV[] tlvs = null;
        checkDataFieldMinLength(offset + length);
        try {
            tlvs = getTLVs(offset, length);
        }
        catch (RuntimeException rex) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                          length),
                                                                             2) + " at offset " + offset
                               + " does not represent a valid (sequence of) TLV(s)";
            }
            catch (AssertionError aex) {
                aex.initCause(rex);
                throw aex;
            }
        }
        assert tlvs.length > 0 : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                            length),
                                                                               2) + " at offset " + offset
                                 + "contains no TLV";
        assert tlvs.length < 2 : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                            length),
                                                                               2) + " at offset " + offset
                                 + "contains more than one TLV";
        return this;
    }

    /**
     * Checks whether the data field range starting at a given offset represents a single valid TLV as defined by the
     * supplied templates.
     *
     * @param offset    the offset of the TLV in the data field range.
     * @param length    the length of the data field range.
     * @param templates an array of expected TLV templates.
     *
     * @return {@code this}.
     *
     * @throws java.lang.AssertionError if TLV decoding fails.
     * @see TLV#decode(byte[],int,int,TLV.Type...)
     */
    public APDUResponse checkTLV(int offset, int length, TLV.Type... templates) {
        TLV[] tlvs = null;
        checkDataFieldMinLength(offset + length);
        try {
            tlvs = getTLVs(offset, length, templates);
        }
        catch (RuntimeException rex) {
            try {
                assert false : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                          length),
                                                                             2) + " at offset " + offset
                               + " does not represent a valid (sequence of) " + TLV.Type.toString(templates);
            }
            catch (AssertionError aex) {
                aex.initCause(rex);
                throw aex;
            }
        }
        assert tlvs.length > 0 : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                            length),
                                                                               2) + " at offset " + offset
                                 + "contains no TLV";
        assert tlvs.length < 2 : "actual data range " + StringUtil.toHexString(getDataRange(offset,
                                                                                            length),
                                                                               2) + " at offset " + offset
                                 + "contains more than one TLV";
        return this;
    }

    @Override
    public byte[] toByteArray() {
        // copyOf pads with two zero bytes, which the SW bytes then overwrite. Example: 3 data
        // bytes give a 5-byte array with SW1 at index 3 and SW2 at index 4.
        byte[] result = Arrays.copyOf(data, data.length + 2);
        result[data.length] = sw1;
        result[data.length + 1] = sw2;
        return result;
    }

    @Override
    public int getLength() {
        // The data field length plus the two SW bytes.
        return data.length + 2;
    }

    @Override
    public APDUResponse clone() throws CloneNotSupportedException {
        // super.clone() copies the field references. data is copied again so the clone does not
        // share the original's array.
        APDUResponse response = (APDUResponse)super.clone();
        response.data = Arrays.copyOf(data, data.length);
        return response;
    }

    @Override
    public String toLogString() {
        StringBuilder sb = new StringBuilder("RESP: ");
        int i = sb.length();
        int block;
        // Hex dump of the data field, 16 bytes per line, each line holding a hex column and then
        // an ASCII column. The loop shrinks b by copying the bytes not yet printed. block is
        // declared outside the loop because the update expression reads it after the body has set
        // it.
        for (byte[] b = data; b.length > 0; b = Arrays.copyOfRange(b, block, b.length)) {
            block = Math.min(16, b.length);
            for (int j = 0; j < block; ++j) {
                sb.append(StringUtil.toHexString(b[j], 2)).append(' ');
            }
            // Pads short lines so the ASCII column always starts at the same place. This loop runs
            // 17 - block times at 3 spaces each. A full line gets 48 hex chars + 3 = 51, and a
            // 10-byte line gets 30 + 7 * 3 = 51.
            for (int j = 16; j >= block; --j) {
                sb.append("   ");
            }
            for (int j = 0; j < block; ++j) {
                char c;
                // The & 0xff keeps the char in 0..255; a plain cast of a negative byte would
                // sign-extend to 0xFF80..0xFFFF. Bytes that are not printable ASCII show as '.'.
                sb.append(StringUtil.isAsciiPrintable(c = (char)(b[j] & 0xff)) ? c : '.');
            }
            sb.append("\n      ");
        }
        // i is the width of "RESP: " (6). Deleting the last i chars removes the 6 indent spaces
        // after the final newline, so "SW12: " (also 6 wide) starts its own line. With empty data
        // the loop never runs, so "RESP: " itself is deleted and the result is just "SW12: " plus
        // the four SW hex digits.
        return sb.delete(sb.length() - i, sb.length()).append("SW12: ").append(StringUtil.toHexString(sw1,
                                                                                                      2)).append(
                StringUtil.toHexString(sw2, 2)).toString();
    }

}
