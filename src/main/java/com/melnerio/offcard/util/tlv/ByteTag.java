package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

/**
 * Tag class that represents TLV tags with length 1 (one byte).
 */
public class ByteTag implements ITag {

    /**
     * The default length codec is BER, and setLengthCodec replaces it. Clones share this codec
     * instance. toSourceCode does not emit it, so generated code always gets the default.
     */
    private ILengthCodec _lengthCodec = BerLengthCodec.getInstance();
    private boolean _constructed;
    private int _value;

    private static void assertValue(int value) {
        if (value < 0 || value > 0xFF) {
            throw new IllegalArgumentException("Tag value out of range");
        }
    }

    /**
     * Creates a tag with length 1 (one byte) and value 0.
     */
    public ByteTag() {
        // Only the value is reset here. _constructed keeps its field default of false.
        clear();
    }

    /**
     * Creates a tag with length 1 (one byte), a primitive/constructed
     * flag and value 0.
     * 
     * @param constructed <code>true</code> if tag represents a constructed object
     */
    public ByteTag(boolean constructed) {
        _constructed = constructed;
        clear();
    }

    /**
     * Creates a tag as a primitive whose value is given by a one-byte
     * {@link Bytes} object
     * 
     * @param value a {@link Bytes} object which contains the tag
     */
    public ByteTag(Bytes value) {
        this(value, false);
    }

    /**
     * Creates a tag as a primitive or as a constructed tag whose value
     * is given by a one-byte {@link Bytes} object
     * 
     * @param value a {@link Bytes} object which contains the tag
     * @param constructed <code>true</code> if tag represents a constructed object
     */
    public ByteTag(Bytes value, boolean constructed) {
        _constructed = constructed;
        from(value);
    }

    /**
     * Creates a tag as a primitive whose value is read at offset[0];
     * offset[0] is advanced past the tag
     * 
     * @param value a {@link Bytes} object which contains the complete TLV
     *              object
     * @param offset position of the tag under inspection within the TLV object
     */
    public ByteTag(Bytes value, int[] offset) {
        this(value, offset, false);
    }

    /**
     * Creates a tag as a primitive or as a constructed tag whose value
     * is read at offset[0]; offset[0] is advanced past the tag
     *
     * @param value a {@link Bytes} object which contains the complete TLV
     *              object
     * @param offset position of the tag under inspection within the TLV object
     * @param constructed <code>true</code> if tag represents a constructed
     *        object
     */
    public ByteTag(Bytes value, int[] offset, boolean constructed) {
        _constructed = constructed;
        // offset[0] is written only after from() returns, so if the read fails it still holds the
        // starting position.
        offset[0] = from(value, offset[0]);
    }

    /**
     * Creates a tag as a primitive with a value between 0 and 255
     * 
     * @param tag a value between 0 and 255 which can be represented
     *            with a single byte 
     */
    public ByteTag(int tag) {
        this(tag, false);
    }

    /**
     * Creates a tag as a primitive or as a constructed tag with a value
     * between 0 and 255
     *
     * @param tag a value between 0 and 255
     * @param constructed <code>true</code> if tag represents a constructed
     *        object
     */
    public ByteTag(int tag, boolean constructed) {
        Bytes.assertByte(tag);
        _value = tag;
        _constructed = constructed;
    }

    /**
     * Creates a tag as a primitive whose value is given by a string
     * containing hexadecimal digits.
     * 
     * @param hex tag value as a string containing 2 hexadecimal digits
     */
    public ByteTag(String hex) {
        this(hex, false);
    }

    /**
     * Creates a tag as a primitive or as a constructed tag whose value
     * is given by a string containing hexadecimal digits.
     * 
     * @param hex tag value as a string containing 2 hexadecimal digits
     * @param constructed <code>true</code> if tag represents a constructed
     *        object
     */
    public ByteTag(String hex, boolean constructed) {
        _constructed = constructed;
        from(hex);
    }

    public ITag clear() {
        _value = 0;
        return this;
    }

    /**
     * A shallow copy is enough because the value and the flag are primitives. The length codec
     * reference is shared with the copy.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(
                "internal error while cloning a ByteTag");
        }
    }

    /**
     * Equality uses only the tag value and ignores the constructed flag and the length codec. A
     * primitive and a constructed tag with the same byte are therefore equal, and hashCode follows
     * the same rule.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ByteTag)) {
            return false;
        }
        ByteTag x = (ByteTag)o;

        if (_value != x._value) {
            return false;
        }
        return true;
    }

    /**
     * The input must hold exactly one byte. The constructed flag is left as it was.
     */
    public ITag from(Bytes value) {
        if (value.getLength() != 1) {
            throw new IllegalArgumentException("illegal tag size");
        }
        _value = value.get(0);
        return this;
    }

    /**
     * No size check is made here. The position after the tag is returned, e.g. offset 3 gives 4.
     */
    public int from(Bytes value, int offset) {
        _value = value.get(offset);
        return offset + 1;
    }

    /**
     * The hex string must decode to exactly one byte, e.g. "9F". Four digits fail the size check
     * in from(Bytes).
     */
    public ITag from(String hex) {
        return from(new Bytes(hex));
    }

    public ILengthCodec getLengthCodec() {
        return _lengthCodec;
    }

    public int getSize() {
        return 1;
    }

    public int getValue() {
        return _value;
    }

    /**
     * This depends only on _value so that it agrees with equals. 37 * 17 is 629, so value 0x80
     * hashes to 757.
     */
    public int hashCode() {
        return 37 * 17 + _value;
    }

    /**
     * The caller must provide room for one byte at offset. The method returns offset + 1.
     */
    public int intoBytes(Bytes value, int offset) {
        value.set(offset, _value);
        return offset + 1;
    }

    public boolean isConstructed() {
        return _constructed;
    }

    public ByteTag set(int tag) {
        assertValue(tag);
        _value = tag;
        return this;
    }

    public ITag setLengthCodec(ILengthCodec lengthCodec) {
        Util.assertParameter(lengthCodec);
        _lengthCodec = lengthCodec;
        return this;
    }

    /**
     * A new buffer is built on each call, so changing it never affects this tag.
     */
    public Bytes toBytes() {
        return new Bytes(1).set(0, _value);
    }

    public String toSourceCode(ICodeGenerationContext context) {
        String cname = context.addImport(this.getClass());

        StringBuffer result = new StringBuffer();
        // This emits a call to the String constructor with the hex form of the value.
        result.append("new ").append(cname).append("(\"").append(toString());
        result.append("\"");
        
        // The flag is added only when it is set, because the one-argument constructor already
        // yields a primitive tag.
        if (_constructed) {
            result.append(", true");
        }
        result.append(")");
        
        return result.toString();        
    }

    public String toString() {
        return (toBytes()).toString();
    }

    /**
     * Any error while reading, such as an offset past the end, is reported as the same
     * InvalidDataException as a mismatch. On success the method returns offset + 1. The caller's
     * offset variable is never changed.
     */
    public int verifyTag(Bytes value, int offset) {
        boolean ok;
        try {
        	ok = _value == value.get(offset);
        } catch (Exception e) {
        	ok = false;
        }
        if (ok) {
            return offset + 1;
        } else {
            throw new InvalidDataException(
                "tag '" + toString() + "' not found");
        }
    }
}
