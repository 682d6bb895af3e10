package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

/**
 * Simple tag class supporting arbitrary tag lengths but no length/value
 * decomposition.
 */
public class BytesTag implements ITag {

    /**
     * The default length codec is BER. Clones share this instance, and toSourceCode does not emit
     * it.
     */
    private ILengthCodec _lengthCodec = BerLengthCodec.getInstance();
    private boolean _constructed;
    private Bytes _value;

    /**
     * Creates a tag with the specified length and value 0.
     * 
     * @param length the number of tag bytes
     */
    public BytesTag(int length) {
        // The tag length is fixed here. from(Bytes) rejects input of any other length, and
        // from(Bytes, int) reads exactly this many bytes.
        _value = new Bytes(length);
    }

    /**
     * Creates a tag with the specified length and a primitive/constructed
     * flag and value 0.
     *  
     * @param length the number of tag bytes
     * @param constructed flag whether the tag is a constructed or primitive tag
     */
    public BytesTag(int length, boolean constructed) {
        _constructed = constructed;
        _value = new Bytes(length);
    }

    /**
     * Creates a tag from a {@link Bytes} object
     * 
     * @param value a {@link Bytes} object which contains the tag value
     */
    public BytesTag(Bytes value) {
        this(value, false);
    }

    /**
     * Creates a tag from a {@link Bytes} object
     *
     * @param value a {@link Bytes} object which contains the tag value
     * @param constructed flag whether the tag is a constructed or primitive tag
     */
    public BytesTag(Bytes value, boolean constructed) {
        _constructed = constructed;
        _value = new Bytes(value);
    }

    /**
     * Creates a tag from a {@link Bytes} object beginning at the given index
     * with a fixed length.
     * 
     * @param value a {@link Bytes} object which contains the tag value
     * @param offset index of the first byte of the tag within the {@link Bytes}
     * 			    object
     * @param length the number of tag bytes
     */
    public BytesTag(Bytes value, int offset, int length) {
        this(value, offset, length, false);
    }

    /**
     * Creates a tag from a {@link Bytes} object beginning at the given index
     * with a fixed length.
     *
     * @param value a {@link Bytes} object which contains the tag value
     * @param offset index of the first byte of the tag within the {@link Bytes}
     *               object
     * @param length the number of tag bytes
     * @param constructed flag whether the tag is a constructed or primitive tag
     */
    public BytesTag(Bytes value, int offset, int length, boolean constructed) {
        _constructed = constructed;
        _value = new Bytes(value, offset, length);
    }

    /**
     * Creates a tag from a string containing hexadecimal digits.
     * 
     * @param hex tag value as a string
     */
    public BytesTag(String hex) {
        this(hex, false);
    }

    /**
     * Creates a tag from a string containing hexadecimal digits.
     *
     * @param hex tag value as a string
     * @param constructed flag whether the tag is a constructed or primitive tag
     */
    public BytesTag(String hex, boolean constructed) {
        _constructed = constructed;
        _value = new Bytes(hex);
    }

    /**
     * The length is read before empty() and restored after it. This keeps the tag at its size, so
     * later from(Bytes) size checks still pass.
     */
    public ITag clear() {
        int length = _value.getLength();
        _value.empty();
        _value.setLength(length);
        return this;
    }

    public Object clone() {
        try {
            BytesTag cloneObject = (BytesTag)super.clone();
            // super.clone() copies only the reference. Replacing it with a clone of _value keeps
            // assign and clear on one tag from changing the other.
            cloneObject._value = (Bytes)_value.clone();
            return cloneObject;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(
                "internal error while cloning a BytesTag");
        }
    }

    /**
     * Only the tag bytes are compared; the constructed flag and the length codec are ignored. A
     * ByteTag is never equal to a BytesTag, even when both hold the same single byte.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BytesTag)) {
            return false;
        }
        BytesTag x = (BytesTag)o;

        if (!_value.equals(x._value)) {
            return false;
        }
        return true;
    }

    public ITag from(Bytes value) {
        // For example, a two-byte tag rejects a one-byte input.
        if (value.getLength() != _value.getLength()) {
            throw new IllegalArgumentException("illegal tag size");
        }
        _value.assign(value);
        return this;
    }

    /**
     * This returns the position after the tag. Offset 5 with a two-byte tag gives 7.
     */
    public int from(Bytes value, int offset) {
        int tagLength = _value.getLength();
        _value.assign(value, offset, tagLength);
        return offset + tagLength;
    }

    public ITag from(String hex) {
        return from(new Bytes(hex));
    }

    public ILengthCodec getLengthCodec() {
        return _lengthCodec;
    }

    public int getSize() {
        return _value.getLength();
    }

    /**
     * This uses only _value, so it agrees with equals.
     */
    public int hashCode() {
        return 37 * 17 + _value.hashCode();
    }

    public int intoBytes(Bytes value, int offset) {
        value.set(offset, _value);
        return offset + _value.getLength();
    }

    public boolean isConstructed() {
        return _constructed;
    }

    /**
     * Unlike from(Bytes), this makes no size check before assigning.
     */
    public BytesTag set(Bytes tag) {
        _value.assign(tag);
        return this;
    }

    public ITag setLengthCodec(ILengthCodec lengthCodec) {
        Util.assertParameter(lengthCodec);
        _lengthCodec = lengthCodec;
        return this;
    }

    public Bytes toBytes() {
        return new Bytes(_value);
    }

    /**
     * The tag length is carried by the number of hex digits, so the generated String constructor
     * call rebuilds a tag of the same size.
     */
    public String toSourceCode(ICodeGenerationContext context) {
        String cname = context.addImport(this.getClass());

        StringBuffer result = new StringBuffer();

        result.append("new ").append(cname).append("(\"").append(toString());
        result.append("\"");

        if (_constructed) {
            result.append(", true");
        }
        result.append(")");
        
        return result.toString();
    }

    public String toString() {
        return (toBytes()).toString();
    }

    public int verifyTag(Bytes value, int offset) {
        boolean ok;
        try {
        	// Exactly tagLength bytes are compared at offset. A read past the end is reported as
        	// the same "not found" error as a mismatch.
        	int tagLength = _value.getLength();
        	ok = _value.equals(value.getMid(offset, tagLength));
        } catch (Exception e) {
        	ok = false;
        }
        if (ok) {
            return offset + _value.getLength();
        } else {
            throw new InvalidDataException(
                "tag '" + toString() + "' not found");
        }
    }
}
