package com.melnerio.offcard.util.tlv;

import com.melnerio.offcard.util.Bytes;
import com.melnerio.offcard.util.ICodeGenerationContext;
import com.melnerio.offcard.util.InvalidDataException;
import com.melnerio.offcard.util.Util;

/***
 * Tagimplementation of BER.
 */
public class BerTag implements ITag {

    /**
     * Values 0..3 map to the top two bits of the first tag byte (see intoBytes).
     */
    public abstract static class TagClass {
        /**
         * Universal tag class.
         */
        public static final int Universal = 0;
        /**
         * Application tag class.
         */
        public static final int Application = 1;
        /**
         * Context specific tag class.
         */
        public static final int ContextSpecific = 2;
        /**
         * Private class.
         */
        public static final int Private = 3;

    }

    /**
     * Maximal tag class value.
     */
    private static final int _maxClazz = 3;

    /**
     * Maximum limit for the tag number.
     */
    private static final int _maxNumber = 0x0fffffff; // 4 values of 7 bit each.

    /**
     * Checks if the class is between allowed values.
     *
     * @param clazz Class type in the range [0..3]
     */
    private static void assertClazz(int clazz) {
        // Every setter except set(BerTag) checks the class here, which keeps the class table
        // lookup in intoBytes in range.
        if (clazz < 0 || clazz > BerTag._maxClazz) {
            throw new IllegalArgumentException("Tag class out of range");
        }
    }

    /**
     * Checks if the tag number is between allowed values.
     *
     * @param value Tag number in the range [0.._maxNumber]
     */
    private static void assertNumber(int value) {
        // The upper limit is 28 bits, which is four long-form bytes of 7 bits each.
        if (value < 0 || value > BerTag._maxNumber) {
            throw new IllegalArgumentException("Tag number out of range");
        }
    }

    /**
     * Length of BER encoded tag; 0 if not specified explicitly during creation.
     */
    private int _minLength;
    /**
     * The tag_number attribute stores the numeric value of the tag (1,2,3, SEQ SET and other).
     */
    private int _number;
    /**
     * Every Tag has a class. The class indicates the range from where the tag is taken from.
     */
    private int _clazz;
    /**
     * Flag showing if the tag is 'primitive' or 'constructed'.
     */
    private boolean _constructed;

    /**
     * Length codec.
     */
    private ILengthCodec _lengthCodec = BerLengthCodec.getInstance();

    /**
     * Empty constructor: The newly constructed tag contains the values "Universal", "Primitive", "0".
     */
    public BerTag() {
        // _minLength stays 0, so getSize yields the shortest encoding.
        clear();
    }

    /**
     * Copy constructor.
     */
    public BerTag(BerTag other) {
        set(other);
    }

    /**
     * Constructor to create a Tag from a byte array.
     */
    public BerTag(Bytes bytes) {
        // The whole buffer must be exactly one tag.
        from(bytes);
    }

    /**
     * Constructor to create a Tag from bytes at offset[0]; offset[0] is advanced
     * behind the tag.
     */
    public BerTag(Bytes bytes, int[] offset) {
        // Writes the position behind the tag back into the caller's offset.
        offset[0] = from(bytes, offset[0]);
    }

    /**
     * Constructor for a tag containing class and number.
     */
    public BerTag(int number, int clazz, boolean constructed) {
        set(number, clazz, constructed);
    }

    /**
     * Constructor for a tag containing class, number and minimum length.
     */
    public BerTag(int number, int clazz, boolean constructed, int minLength) {
        set(number, clazz, constructed);
        // Forces at least this many encoded bytes by padding the long form with 0x80 groups. For
        // example, number 5 with minLength 3 encodes as 1F 80 05 for a universal primitive tag.
        _minLength = minLength;
    }

    /**
     * Constructor for creating a tag from a string.
     */
    public BerTag(String text) {
        from(text);
    }

    /**
     * Clears the tag. Resets the class to universal, primitive tag number 0.
     */
    public ITag clear() {
        // _minLength and the length codec are left unchanged.
        this._number = 0;
        this._clazz = TagClass.Universal;
        this._constructed = false;
        return this;
    }

    /**
     * Clone method.
     */
    public Object clone() {
        Object cloned = null;
        try {
            // A field copy, so the clone shares the same length codec instance.
            cloned = super.clone();
            return cloned;
        } catch (CloneNotSupportedException cnse) {
            throw new RuntimeException("internal error while cloning a Tag");
        }
    }

    /**
     * True if all Tag attributes match, false else.
     */
    @Override
    public boolean equals(Object other) {
        // _minLength and the codec are not compared, so the tags parsed from 05 and from 1F 05 are
        // equal. hashCode uses the same three fields.
        if (this == other) {
            return true;
        }
        if (!(other instanceof BerTag)) {
            return false;
        }
        BerTag tag = (BerTag) other;
        if (this._number != tag._number) {
            return false;
        }
        if (this._clazz != tag._clazz) {
            return false;
        }
        if (this._constructed != tag._constructed) {
            return false;
        }
        return true;
    }

    /**
     * Converts a buffer containing a valid byte encoded tag. Returns a reference
     * to the current object (Tag) defined by the buffer.
     */
    public ITag from(Bytes bytes) { // pre: 1..5
        // Parsing into a temporary leaves this tag unchanged if the input is rejected.
        BerTag tag = new BerTag();
        try {
            int offset = tag.from(bytes, 0);
            if (offset != bytes.getLength()) {
                throw new IllegalArgumentException("surplus bytes");
            }
        } catch (IndexOutOfBoundsException ex) {
            // A read past the end of the buffer is reported as invalid input.
            throw new IllegalArgumentException("invalid byte representation");
        }
        // set(BerTag) does not copy _minLength, which is why the input length is assigned
        // afterwards.
        this.set(tag);

        // assign min length
        _minLength = bytes.getLength();

        return this;
    }

    /**
     * Converts a byte array (buffer) containing a valid byte encoded tag. Returns
     * the offset behind the tag. This version allows going beyond size of bytes.
     */
    public int from(Bytes bytes, int offset) {
        int i = offset;
        int byte0 = bytes.get(i++);

        // Bits 7-6 hold the class and bit 5 the constructed flag. The low five bits hold the
        // number, or 0x1F as the long-form marker.
        int clazz = (byte0 & 0xC0) >>> 6;
        boolean constructed = (byte0 & 0x20) == 0x20;
        int number = 0;
        if ((byte0 & 0x1F) == 0x1F) {
            // handle long form
            int loop = 0;
            // Up to four more bytes of 7 bits each, big-endian, with the high bit set on every
            // byte but the last. For example, 1F 81 00 gives number 128.
            for (loop = 0; loop < 4; ++loop) {
                int byteN = bytes.get(i++);
                number = (number << 7) | (byteN & 0x7f);
                if ((byteN & 0x80) == 0) {
                    break;
                }
            }
            // loop reaches 4 only when the fourth number byte still has its continuation bit set.
            if (loop >= 4) {
                throw new IllegalArgumentException("tag length larger than 5 not supported");
            }
        } else {
            number = (byte0 & 0x1F);
        }

        set(number, clazz, constructed);

        // assign min length
        _minLength = i - offset;

        // _minLength records the bytes consumed, so toBytes reproduces padded input such as 1F 05.
        return i;
    }

    /**
     * Creates a Tag from the string representation of its encoded bytes.
     */
    public ITag from(String string) {
        // The whole string must describe exactly one tag.
        return from(new Bytes(string));
    }

    public int getClazz() {
        return this._clazz;
    }

    public ILengthCodec getLengthCodec() {
        return _lengthCodec;
    }

    public int getNumber() {
        return this._number;
    }

    public int getSize() {
        int prefixLength;
        // 31 is the long-form marker, so only 0..30 fit in the first byte. Each further byte adds
        // 7 bits, giving the limits 2^7, 2^14 and 2^21. For example, 31 -> 1F 1F.
        if (_number < 31) {
            prefixLength = 1;
        } else if (_number < 128) {
            prefixLength = 2;
        } else if (_number < 16384) {
            prefixLength = 3;
        } else if (_number < 2097152) {
            prefixLength = 4;
        } else {
            prefixLength = 5;
        }
        // A larger _minLength, from parsing or from the constructor, keeps the original encoded
        // width.
        return Math.max(_minLength, prefixLength);
    }

    /**
     * Generates a hash value from all of the tag's members.
     */
    public int hashCode() {
        int hash = 17;
        hash = 37 * hash + _number;
        hash = 37 * hash + _clazz;
        hash = 37 * hash + (_constructed ? 1 : 0);
        return hash;
    }

    /**
     * Inserts the int tag into the specified byte array at offset.
     */
    public int intoBytes(Bytes bytes, int offset) { // pre: 1..5
        int prefixLength = getSize();
        bytes.assertRange(offset, prefixLength);

        int i = offset;

        // The index is the class and the result is the top two bits of the first byte.
        int klazz = new int[]{0x00, 0x40, 0x80, 0xC0}[this._clazz];
        if (_constructed) {
            klazz |= 0x20;
        }

        final int len = prefixLength;
        int byte0 = 0;
        if (len == 1) {
            // Reached only when the size is 1, which means the number is below 31 and fits in the
            // low five bits.
            byte0 = (klazz | this._number);
        } else {
            byte0 = (klazz | 0x1F);
        }
        bytes.set(i++, byte0);

        if (len == 1) {
            return i;
        }

        // Higher 7-bit groups carry the continuation bit. Groups above the number's width come out
        // as 0x80 padding.
        for (int shift = len - 2; shift > 0; --shift) {
            bytes.set(i++, 0x80 | ((_number >>> (shift * 7)) & 0x7f));
        }
        // The last byte has its high bit clear, which ends the tag.
        bytes.set(i++, _number & 0x7f);

        return i;
    }

    public boolean isConstructed() {
        return _constructed;
    }

    public BerTag set(BerTag other) {
        this._number = other._number;
        this._clazz = other._clazz;
        this._constructed = other._constructed;
        return this;
    }

    public BerTag set(int number, int clazz, boolean constructed) {
        BerTag.assertNumber(number);
        BerTag.assertClazz(clazz);
        _number = number;
        _clazz = clazz;
        _constructed = constructed;
        return this;
    }

    public BerTag setClazz(int clazz) {
        BerTag.assertClazz(clazz);
        this._clazz = clazz;
        return this;
    }

    public BerTag setConstructed(boolean constructed) {
        this._constructed = constructed;
        return this;
    }

    /**
     * Sets the length codec parameter.
     */
    public ITag setLengthCodec(ILengthCodec codec) {
        Util.assertParameter(codec);
        _lengthCodec = codec;
        return this;
    }

    public BerTag setNumber(int number) {
        BerTag.assertNumber(number);
        this._number = number;
        return this;
    }

    /**
     * Transforms tag to bytes.
     */
    public Bytes toBytes() {
        // The buffer is sized by getSize, the same width intoBytes writes.
        Bytes byteBuffer = new Bytes(getSize());
        intoBytes(byteBuffer, 0);
        return byteBuffer;
    }

    public String toSourceCode(ICodeGenerationContext context) {
        String refByName = context.addImport(getClass());

        StringBuffer sb = new StringBuffer();

        sb.append("new ").append(refByName);
        // The generated code rebuilds the tag from its encoded string through BerTag(String), and
        // any padding is kept.
        sb.append("(\"").append(toString()).append("\")");

        return sb.toString();
    }

    /**
     * Transforms the tag into the string representation of its encoded bytes.
     */
    public String toString() {
        Bytes b = toBytes();
        String s = b.toString();
        return s;
    }

    /**
     * Verifies whether this tag is at offset of bytes.
     */
    public int verifyTag(Bytes bytes, int offset) {
        // Returns the offset behind the tag if class, constructed flag and number match. The
        // encoded width is not compared. Every mismatch or read failure, including the long-form
        // limit, ends up as InvalidDataException through the catch below.
        try {
            int i = offset;
            int byte0 = bytes.get(i++);

            int clazz = (byte0 & 0xC0) >>> 6;
            boolean constructed = (byte0 & 0x20) == 0x20;
            int number = 0;
            // Class and flag are checked before any number bytes are read.
            if (_clazz != clazz || _constructed != constructed) {
                throw new InvalidDataException("tag '" + toString() + "' not found");
            } else {
                if ((byte0 & 0x1F) == 0x1F) {
                    // handle long form
                    int loop = 0;
                    for (loop = 0; loop < 4; ++loop) {
                        int byteN = bytes.get(i++);
                        number = (number << 7) | (byteN & 0x7f);
                        if ((byteN & 0x80) == 0) {
                            break;
                        }
                    }
                    if (loop >= 4) {
                        throw new IllegalArgumentException("tag length larger than 5 not supported");
                    }
                } else {
                    number = (byte0 & 0x1F);
                }
                if (_number != number) {
                    throw new InvalidDataException("tag '" + toString() + "' not found");
                }
            }
            return i;
        } catch (Exception e) {
            throw new InvalidDataException("tag '" + toString() + "' not found");
        }
    }
}
