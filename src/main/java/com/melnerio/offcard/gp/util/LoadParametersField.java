package com.melnerio.offcard.gp.util;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.IBytesSerializable;
import com.melnerio.offcard.util.tlv.BerTag;
import com.melnerio.offcard.util.tlv.ByteLengthCodec;
import com.melnerio.offcard.util.tlv.GenericTlv;
import com.melnerio.offcard.util.tlv.ITag;
import com.melnerio.offcard.util.tlv.PrototypeGenericTlvParser;

/**
 * This class encapsulates the data of the load parameter field (tag 0xEF).<br>
 * The supported values within this field are:
 * <ul>
 * <li>Non volatile code minimum memory requirement (C6)</li>
 * <li>Volatile data minimum memory requirement (C7)</li>
 * <li>Non volatile data minimum memory requirement (C8)</li>
 * </ul>
 */
public class LoadParametersField implements IBytesSerializable {

    /**
     * Every tag uses a single-byte length codec, and the parser only accepts these four tags.
     */
    private static final ITag efTag = new BerTag("EF").setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag c6Tag = new BerTag("C6").setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag c7Tag = new BerTag("C7").setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag c8Tag = new BerTag("C8").setLengthCodec(ByteLengthCodec.getInstance());
    private static final ITag[] Tags = {LoadParametersField.efTag, LoadParametersField.c6Tag, LoadParametersField.c7Tag, LoadParametersField.c8Tag};

    /**
     * Parsed C6, C7 and C8 values must have exactly the given length. No padding is applied here,
     * unlike formatParameter.
     */
    private static Bytes checkValue(Bytes value, int length) {
        if (length != value.getLength()) {
            throw new IllegalArgumentException("unsupported length");
        }
        return value;
    }

    /**
     * Null passes through and erases the field. A shorter value is left-padded with zeros, so 01
     * becomes 00 01. A longer value keeps its rightmost bytes only if the extra leading bytes are
     * zero: 00 01 F4 becomes 01 F4, while 01 00 00 throws.
     */
    private static Bytes formatParameter(Bytes param, int length) {
        if (param == null) {
            return null;
        }
        if (param.getLength() == length) {
            return param;
        }
        else if(param.getLength() < length) {
            // padding with Zeros
            Bytes paddedParam = new Bytes(length);
            paddedParam.set(length-param.getLength(), param);
            return paddedParam;
        }
        for (int i = 0; i < param.getLength() - length; i++) {
            if (param.get(i) != 0) {
                throw new IllegalArgumentException("parameter too large.");
            }
        }
        return param.getRight(length);
    }

    private Bytes _c6Data;
    private Bytes _c7Data;
    private Bytes _c8Data;

    /** Constructs <code>LoadParametersField</code>. */
    public LoadParametersField() {
    }

    /**
     * Constructs <code>LoadParametersField</code> with the specified value.<br>
     * If the specified buffer is <code>null</code> or empty the data fields
     * are set to <code>null</code>.
     *
     * @param ef byte array representing the load parameter field
     * @throws IllegalArgumentException if the data field (tlv value) is not formatted correctly
     * @see #assign(Bytes)
     */
    public LoadParametersField(Bytes ef) {
        assign(ef);
    }

    /**
     * Updates the load parameter field with the specified value.
     * If the specified buffer is <code>null</code> or empty the data fields are set to <code>null</code>.
     *
     * @param value <code>Bytes</code> representing the new data field
     * @throws IllegalArgumentException if the data field (tlv value) is not formatted correctly
     */
    public void assign(Bytes value) {
        // Cleared first so no earlier value survives. Null or empty input leaves all three fields
        // null.
        clear();
        if (value == null || value.isEmpty()) {
            return;
        }

        try {
            GenericTlv efTlv = new PrototypeGenericTlvParser(Tags).create(value);
            // The outer tag must be EF. Children other than C6, C7 and C8 are rejected, and a
            // repeated child overwrites the earlier one.
            if (!efTag.equals(efTlv.getTag())) {
                throw new IllegalArgumentException("tag 'EF' not found");
            }
            for (int i = 0; i < efTlv.getNumberOfChildren(false); ++i) {
                GenericTlv dataObjectTlv = efTlv.getChild(i);
                if (c6Tag.equals(dataObjectTlv.getTag())) {
                    _c6Data = checkValue(dataObjectTlv.getValue(), 2);
                }
                else if (c7Tag.equals(dataObjectTlv.getTag())) {
                    _c7Data = checkValue(dataObjectTlv.getValue(), 2);
                }
                else if (c8Tag.equals(dataObjectTlv.getTag())) {
                    _c8Data = checkValue(dataObjectTlv.getValue(), 2);
                }
                else {
                    throw new IllegalArgumentException("unknown content");
                }
            }
        }
        catch (IllegalArgumentException ex) {
            // IllegalArgumentException passes through unchanged. Other parser failures become a
            // generic IllegalArgumentException without the cause.
            throw ex;
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("illegal load parameter field");
        }
    }

    /** Clears/resets all data fields to <code>null</code>. */
    public void clear() {
        _c6Data = null;
        _c7Data = null;
        _c8Data = null;
    }

    /**
     * Returns the data value of data object 'C6'.
     *
     * @return data value of data object 'C6' or <code>null</code> if data object is not available.
     */
    public Bytes getNonVolatileCodeLimit() {
        return _c6Data;
    }

    /**
     * Returns the data value of data object 'C7'.
     *
     * @return data value of data object 'C7' or <code>null</code> if data object is not available.
     */
    public Bytes getVolatileDataLimit() {
        return _c7Data;
    }

    /**
     * Returns the data value of data object 'C8'.
     *
     * @return data value of data object 'C8' or <code>null</code> if data object is not available.
     */
    public Bytes getNonVolatileDataLimit() {
        return _c8Data;
    }

    /**
     * Checks availability of load parameters field.
     *
     * @return <code>true</code> if no data field is set.
     */
    public boolean isEmpty() {
        // True when no data object is set, in which case toBytes returns zero bytes.
        return (_c6Data == null && _c7Data == null && _c8Data == null);
    }

    /**
     * Sets the data value of data object 'C6'.<br>
     * If the specified buffer is smaller than expected like 1 byte instead of 2 bytes,
     * then zeros shall be padded to parameter on the left, i.e. the input buffer is right-adjusted.
     * If the specified buffer is larger than expected like 3 bytes instead of 2 bytes,
     * then the right most bytes of the value represent a bigger unsigned value.
     * A value of <code>null</code> erases the data object 'C6'.
     *
     * @param param byte array value of data object 'C6' or <code>null</code> to erase.
     * @throws IllegalArgumentException if the data value is too large.
     */
    public void setNonVolatileCodeLimit(Bytes param) {
        _c6Data = formatParameter(param, 2);
    }

    /**
     * Sets the data value of data object 'C7'.<br>
     * If the specified buffer is smaller than expected like 1 byte instead of 2 bytes,
     * then zeros shall be padded to parameter on the left, i.e. the input buffer is right-adjusted.
     * If the specified buffer is larger than expected like 3 bytes instead of 2 bytes,
     * then the right most bytes of the value represent a bigger unsigned value.
     * A value of <code>null</code> erases the data object 'C7'.
     *
     * @param param byte array value of data object 'C7' or <code>null</code> to erase.
     * @throws IllegalArgumentException if the data value is too large.
     */
    public void setVolatileDataLimit(Bytes param) {
        _c7Data = formatParameter(param, 2);
    }

    /**
     * Sets the data value of data object 'C8'.<br>
     * If the specified buffer is smaller than expected like 1 byte instead of 2 bytes,
     * then zeros shall be padded to parameter on the left, i.e. the input buffer is right-adjusted.
     * If the specified buffer is larger than expected like 3 bytes instead of 2 bytes,
     * then the right most bytes of the value represent a bigger unsigned value.
     * A value of <code>null</code> erases the data object 'C8'.
     *
     * @param param byte array value of data object 'C8' or <code>null</code> to erase.
     * @throws IllegalArgumentException if the data value is too large.
     */
    public void setNonVolatileDataLimit(Bytes param) {
        _c8Data = formatParameter(param, 2);
    }

    /**
     * Returns this object with all data fields set as byte array.
     *
     * @return a byte array representing this object.
     */
    public Bytes toBytes() {
        // Children are always written in C6, C7, C8 order, whatever order the values were set in.
        if (!isEmpty()) {
            GenericTlv efTlv = new GenericTlv(efTag);
            if (_c6Data != null) {
                efTlv.appendChild(new GenericTlv(c6Tag, _c6Data));
            }
            if (_c7Data != null) {
                efTlv.appendChild(new GenericTlv(c7Tag, _c7Data));
            }
            if (_c8Data != null) {
                efTlv.appendChild(new GenericTlv(c8Tag, _c8Data));
            }
            return efTlv.toBytes();
        }
        else {
            // With nothing set, this returns zero-length data instead of an empty EF TLV.
            return new Bytes(0);
        }
    }

    /**
     * Returns all data fields as readable/printable <code>String</code> representation.
     *
     * @return displayable <code>String</code> representation of this object.
     */
    public String toString() {
        // Each set field gets one CRLF-terminated line, and with nothing set the result is an
        // empty string.
        StringBuffer resultString = new StringBuffer();
        if (_c6Data != null) {
            resultString.append("Non volatile code minimum memory requirement (C6): ").append(_c6Data.toString(true)).append("\r\n");
        }
        if (_c7Data != null) {
            resultString.append("Volatile data minimum memory requirement (C7): ").append(_c7Data.toString(true)).append("\r\n");
        }
        if (_c8Data != null) {
            resultString.append("Non volatile data minimum memory requirement (C8): ").append(_c8Data.toString(true)).append("\r\n");
        }
        return resultString.toString();
    }
}
