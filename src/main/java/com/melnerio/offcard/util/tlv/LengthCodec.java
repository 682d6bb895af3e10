/*
 * Implements the parts of ILengthCodec that can be built on the abstract primitives
 * getLengthSize(int), lengthFromBytes and lengthIntoBytes, which subclasses supply. These parts
 * are sizing from a buffer, writing a length followed by its value, and reading a length-prefixed
 * value. A null value counts as length zero.
 */
package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.InvalidDataException;

public abstract class LengthCodec implements ILengthCodec {

    /**
     * @see ILengthCodec#getLengthSize(Bytes)
     */
    public int getLengthSize(Bytes data) {
        return getLengthSize(data != null ? data.getLength() : 0);
    }

    // ---------------------------------------------------------------------------

    /**
     * @see ILengthCodec#lengthValueIntoBytes(Bytes, Bytes, int)
     */
    public int lengthValueIntoBytes(Bytes value, Bytes data, int index) {
        int length = value != null ? value.getLength() : 0;
        // Checks that the length field and the value both fit before writing anything.
        data.assertRange(index, getLengthSize(length) + length);
        // set the length field
        index = lengthIntoBytes(length, data, index);
        // set the value after the length field
        data.set(index, value);
        return index + length;
    }

    // ---------------------------------------------------------------------------

    /**
     * @see ILengthCodec#valueFromBytes(Bytes, int[])
     */
    public Bytes valueFromBytes(Bytes bytes, int[] index) {
        return valueFromBytes(bytes, index, false);
    }

    // ---------------------------------------------------------------------------

    /**
     * @see ILengthCodec#valueFromBytes(Bytes, int[], boolean)
     */
    public Bytes valueFromBytes(Bytes bytes, int[] index, boolean strict) {
        // Decodes on a copy, so the caller's position changes only after the value has been read.
        int[] newIndex = new int[] { index[0] };
        int length = lengthFromBytes(bytes, newIndex);
        Bytes res = bytes.getMid(newIndex[0], length);
        // In strict mode the value must end exactly at the end of the buffer.
        if (strict && newIndex[0] + length != bytes.getLength())
            throw new InvalidDataException("data contains surplus bytes");
        index[0] = newIndex[0] + length;
        return res;
    }
}
