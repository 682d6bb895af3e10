package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

/**
 * Tag class that represents TLV tags with length 2 (two bytes).
 */
public class DgiTag implements ITag {

    /**
     * The default codec is ByteLengthCodec, not the BER default of ByteTag and BytesTag.
     * setLengthCodec replaces it. Clones share it, and toSourceCode does not emit it.
     */
    private ILengthCodec _lengthCodec = ByteLengthCodec.getInstance();
    private boolean _constructed;
    private int _value;

    /**
     * The accepted range is 0 to 0xFFFF, so the value fits the two bytes that toBytes and
     * intoBytes write.
     */
    private static void assertValue(int value) {
        if (value < 0 || value > 0xFFFF) {
            throw new IllegalArgumentException("Tag value out of range");
        }
    }

    /**
     * Creates a tag with length 2 (two bytes) and value 0.
     */
    public DgiTag() {
        // Only the value is reset here. _constructed keeps its field default of false.
        clear();
    }

    /**
     * Creates a tag with length 2 (two bytes), a primitive/constructed
     * flag and value 0.
     * 
     * @param constructed <code>true</code> if tag represents a constructed object
     */
    public DgiTag(boolean constructed) {
        _constructed = constructed;
        clear();
    }

    /**
     * Creates a tag as a primitive whose value is given by a two-byte
     * {@link Bytes} object
     * 
     * @param value a {@link Bytes} object which contains the tag
     */
    public DgiTag(Bytes value) {
        this(value, false);
    }

    /**
     * Creates a tag as a primitive or as a constructed tag whose value
     * is given by a two-byte {@link Bytes} object
     * 
     * @param value a {@link Bytes} object which contains the tag
     * @param constructed <code>true</code> if tag represents a constructed object
     */
    public DgiTag(Bytes value, boolean constructed) {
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
    public DgiTag(Bytes value, int[] offset) {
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
    public DgiTag(Bytes value, int[] offset, boolean constructed) {
        _constructed = constructed;
        // offset[0] is written only after from() returns, so if the read fails it still holds the
        // starting position.
        offset[0] = from(value, offset[0]);
    }

    /**
     * Creates a tag as a primitive with a value between 0 and 65535
     * 
     * @param tag a value between 0 and 65535 which can be represented
     *            with two bytes 
     */
    public DgiTag(int tag) {
        this(tag, false);
    }

    /**
     * Creates a tag as a primitive or as a constructed tag with a value
     * between 0 and 65535
     *
     * @param tag a value between 0 and 65535
     * @param constructed <code>true</code> if tag represents a constructed
     *        object
     */
    public DgiTag(int tag, boolean constructed) {
        assertValue(tag);
        _value = tag;
        _constructed = constructed;
    }

    /**
     * Creates a tag as a primitive whose value is given by a string
     * containing hexadecimal digits.
     * 
     * @param hex tag value as a string containing 4 hexadecimal digits
     */
    public DgiTag(String hex) {
        this(hex, false);
    }

    /**
     * Creates a tag as a primitive or as a constructed tag whose value
     * is given by a string containing hexadecimal digits.
     * 
     * @param hex tag value as a string containing 4 hexadecimal digits
     * @param constructed <code>true</code> if tag represents a constructed
     *        object
     */
    public DgiTag(String hex, boolean constructed) {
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
            throw new RuntimeException("internal error while cloning a DgiTag");
        }
    }

    /**
     * Equality uses only the two-byte value and ignores the constructed flag and the codec. A
     * DgiTag is never equal to a ByteTag or a BytesTag with the same bytes.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DgiTag)) {
            return false;
        }
        DgiTag x = (DgiTag)o;

        if (_value != x._value) {
            return false;
        }
        return true;
    }

    public ITag from(Bytes value) {
        // The input must be exactly two bytes, e.g. from hex "9F4A". The constructed flag is left
        // as it was.
        if (value.getLength() != 2) {
            throw new IllegalArgumentException("illegal tag size");
        }
        _value = value.getInt(0, 2);
        return this;
    }

    public int from(Bytes value, int offset) {
        // No size check is made here. Bytes offset and offset + 1 are read, and the position after
        // them is returned, e.g. 4 gives 6.
        _value = value.getInt(offset, 2);
        return offset + 2;
    }

    public ITag from(String hex) {
        return from(new Bytes(hex));
    }

    public ILengthCodec getLengthCodec() {
        return _lengthCodec;
    }

    public int getSize() {
        return 2;
    }

    public int getValue() {
        return _value;
    }

    public int hashCode() {
        // This depends only on _value so that it agrees with equals. 629 plus value 0x0101 (257)
        // gives 886.
        return 37 * 17 + _value;
    }

    public int intoBytes(Bytes value, int offset) {
        // The caller must provide room for two bytes at offset.
        value.setLong(offset, _value, 2);
        return offset + 2;
    }

    public boolean isConstructed() {
        return _constructed;
    }

    public DgiTag set(int tag) {
        assertValue(tag);
        _value = tag;
        return this;
    }

    public ITag setLengthCodec(ILengthCodec lengthCodec) {
        Util.assertParameter(lengthCodec);
        _lengthCodec = lengthCodec;
        return this;
    }

    public Bytes toBytes() {
        // A new two-byte buffer is built on each call, so changing it never affects this tag.
        return new Bytes(2).setLong(0, _value, 2);
    }

    public String toSourceCode(ICodeGenerationContext context) {
        String cname = context.addImport(this.getClass());

        StringBuffer result = new StringBuffer();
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

    public int verifyTag(Bytes value, int offset) {
        boolean ok;
        // Any error while reading two bytes at offset, such as too few remaining, is reported as
        // the same "DGI tag not found" error as a mismatch. On success the method returns offset +
        // 2.
        try {
        	ok = _value == value.getInt(offset, 2);
        } catch (Exception e) {
        	ok = false;
        }
        if (ok) {
            return offset + 2;
        } else {
            throw new InvalidDataException(
                "DGI tag '" + toString() + "' not found");
        }
    }
}
