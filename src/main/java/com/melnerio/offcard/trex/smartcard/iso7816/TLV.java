package com.melnerio.offcard.trex.smartcard.iso7816;

import com.melnerio.offcard.trex.core.data.ByteSequence;
import com.melnerio.offcard.trex.core.data.Bytes;
import com.melnerio.offcard.trex.core.internal.ClassUtil;
import com.melnerio.offcard.trex.core.logging.LogUtil;
import com.melnerio.offcard.xtrex.util.StringUtil;
import com.melnerio.offcard.xtrex.util.tupel.Pair;
import com.melnerio.offcard.xtrex.util.tupel.Quadruple;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * {@link TLV} is a class encapsulating the various encodings of <em>Tag-Length-Value</em> (TLV) data structures used
 * with <em>smart cards</em>.<br>
 * <br>
 * A {@link TLV} can be created by supplying a <em>tag</em> and
 * <ul>
 * <li>a {@code byte[]}, a {@link ByteSequence} or a hex encoded string for the <em>value</em>, or
 * <li>a {@link TLV} for the value, or
 * <li>a variable list of values forming the child TLVs
 * </ul>
 * or directly from its encoded bytes.<br>
 * By default, the TLV instances are validated for all known TLV {@link Type}s and all matching combinations are used to
 * create a "hybrid" TLV.<br>
 * If a specific {@link Type} (combination) is requested during construction of a {@link TLV} instance, the {@link TLV}
 * has to be representable as this {@link Type} (combination).
 * <p>
 * The value is accessible
 * <ul>
 * <li>as {@code byte[]} via {@link #getValue()}
 * <li>as child {@link TLV}s via {@link #getValues()}
 * </ul>
 * <p>
 * {@link TLV} is <em>immutable</em>; only the cached type information and the cached child TLVs are set after
 * construction. Methods returning arrays return copies.
 */
public final class TLV implements ByteSequence, Iterable<TLV> {

    /**
     * Represents an empty array
     */
    private static final byte[] EMPTY_ARRAY = {};

    /**
     * Bit of the first tag byte indicating a constructed BER-TLV containing child TLVs.
     * 
     */
    public static final byte CONSTRUCTED = (byte) 0x20;

    /**
     * Encodes as 00 00, the BER end-of-contents that closes an indefinite length value. findNext
     * also uses it as an identity marker.
     */
    private static final TLV END_OF_CONTENTS = new TLV(0, (byte[]) null, Type.BER_TLV);

    /**
     * Maximum value (unsigned) that can be stored in a byte
     */
    private static final int BYTE_MAX_VALUE_UNSIGNED = 0xFF;

    /**
     * Maximum value (unsigned) that can be stored in a short
     */
    private static final int SHORT_MAX_VALUE_UNSIGNED = 0xFFFF;

    /**
     * This is null until the types are first detected. Afterwards it is narrowed by detectTypes,
     * getTag, getValue and getValueLength, and reset only by is().
     */
    private EnumSet<TLV.Type> types = null;

    /**
     * The full encoding of tag, length and value. It is never handed out without copying.
     */
    private byte[] data;

    /**
     * Filled lazily by getValues, or directly by constructors, add, remove and indefiniteEncoding.
     */
    private TLV[] childTLVs = null;

    private int hash = 0;

    // construction methods (and helper methods for them)

    /**
     * <b>Create a TLV with any valid {@link Type}, matching passed tag and value</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param value
     *            the value of the TLV (null and empty values are allowed)
     */
    public TLV(int tag, byte[] value) {

        // INVALID is allowed, so a tag and length that fit no valid encoding still produce an
        // INVALID TLV instead of throwing.
        this(tag, value, Type.ANY_VALID, Type.INVALID);
    }

    /**
     * <b>Create a TLV with requested {@link Type}, matching passed tag and value</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param value
     *            the value of the TLV
     * @param types
     *            enforce certain interpretation type for TLV instance
     */
    public TLV(int tag, byte[] value, Type... types) {

        if (value == null) {
            value = EMPTY_ARRAY;
        }
        // tag
        EnumMap<Type, Pair<byte[], Integer>> tlvTag = getTagBytes(tag, Type.ANY_VALID, Type.INVALID);
        // length
        EnumMap<Type, Pair<byte[], Integer>> tlvLength = getLengthBytes(value.length, Type.ANY_VALID, Type.INVALID);
        // getTagBytes and getLengthBytes both always include INVALID here. So at least INVALID
        // survives the intersection, and the map is never empty before the requested types are
        // applied.
        tlvTag.keySet().retainAll(tlvLength.keySet());
        tlvLength.keySet().retainAll(tlvTag.keySet());
        // INVALID is kept only if no valid type is left
        if (tlvTag.size() > 1) {
            tlvTag.keySet().remove(Type.INVALID);
            tlvLength.keySet().remove(Type.INVALID);
        }

        // INVALID was removed above whenever a valid type fits, so a request for INVALID alone
        // then throws.
        tlvTag.keySet().retainAll(Type.asSet(types));
        tlvLength.keySet().retainAll(tlvTag.keySet());
        if (tlvTag.isEmpty()) {
            throw new IllegalArgumentException("not interpretable as " + Type.toString(types) + ": tag="
                    + StringUtil.toHexString(tag, 8) + ", value=" + StringUtil.toHexString(value, 2));
        } else if (tlvTag.size() == 1) {
            Type type = tlvTag.keySet().iterator().next();
            this.types = EnumSet.of(type);
            this.data = encode(type, tlvTag.get(type), tlvLength.get(type), value);
        } else {
            // Several types fit here. Each is encoded in enum order and the first one's bytes are
            // kept; a later type is added only if its bytes are identical. Example: tag 0x5A with
            // value 11 22 gives 5A 02 11 22 for BER, COMPREHENSION and SIMPLE, while DGI would
            // give 00 5A 02 11 22 and is left out.
            for (Type t : Type.asSet(Type.ANY_VALID)) {
                if (tlvTag.containsKey(t)) {
                    byte[] tmp = encode(t, tlvTag.get(t), tlvLength.get(t), value);
                    if (this.types == null) {
                        this.types = EnumSet.of(t);
                        this.data = tmp;
                    } else {
                        if (Arrays.equals(this.data, tmp)) {
                            this.types.add(t);
                        }
                    }
                }
            }
        }
    }

    /**
     * <b>Create a TLV with any valid {@link Type}, matching passed tag and value sub-array</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param value
     *            the value of the TLV
     * @param offset
     *            offset
     * @param length
     *            length
     */
    @SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "done on purpose for array boundary check")
    public TLV(int tag, byte[] value, int offset, int length) {

        this(tag, Arrays.copyOfRange(value, offset, offset + length));
        // Arrays.copyOfRange pads with zeros when offset + length exceeds the array. This read
        // makes a range past the end throw IndexOutOfBoundsException. A zero length is not
        // checked, and a negative one already throws in copyOfRange.
        if (length > 0) {
            byte dummy = value[offset + length - 1];
        }
    }

    /**
     * <b>Create a TLV with requested {@link Type}, matching passed tag and value sub-array</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param value
     *            the value of the TLV
     * @param offset
     *            offset
     * @param length
     *            length
     * @param types
     *            enforce certain interpretation type for TLV instance
     */
    @SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "done on purpose for array boundary check")
    public TLV(int tag, byte[] value, int offset, int length, Type... types) {

        this(tag, Arrays.copyOfRange(value, offset, offset + length), types);
        // Same end-of-range check as in the constructor above.
        if (length > 0) {
            byte dummy = value[offset + length - 1];
        }
    }

    /**
     * <b>Create a TLV with any valid {@link Type}, matching passed tag and value</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param value
     *            the value of the TLV
     */
    public TLV(int tag, ByteSequence value) {

        this(tag, (value != null ? value.toByteArray() : null));
    }

    /**
     * <b>Create a TLV with requested {@link Type}, matching passed tag and value</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param value
     *            the value of the TLV
     * @param types
     *            enforce certain interpretation type for TLV instance
     */
    public TLV(int tag, ByteSequence value, Type... types) {

        this(tag, (value != null ? value.toByteArray() : null), types);
    }

    /**
     * <b>Create a TLV with any valid {@link Type}, matching passed tag and value TLV</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param value
     *            the value TLV of the TLV
     */
    public TLV(int tag, TLV value) {

        // The cast selects the ByteSequence constructor; without it, this call would resolve to
        // this same constructor. The whole encoding of value, tag and length included, becomes the
        // new value.
        this(tag, (ByteSequence) value);
    }

    /**
     * <b>Create a TLV with any valid {@link Type}, matching passed tag and hex encoded value</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param value
     *            the hex encoded value of the TLV
     */
    public TLV(int tag, String value) {

        // One string is one value. The String... constructor instead makes each string a child.
        this(tag, StringUtil.parseByteArray(value));
    }

    public TLV(int tag, String value, Type... types) {

        this(tag, StringUtil.parseByteArray(value), types);
    }

    /**
     * <b>Create a TLV with any valid {@link Type}, and given tag containing passed arrays as encoded child TLVs</b>
     * <p>
     * Each handled {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param values
     *            child TLV values (null and empty values are allowed)
     */
    public TLV(int tag, byte[]... values) {

        // A single byte[] argument resolves to TLV(int, byte[]) and becomes the value. Only two or
        // more arrays, or an explicit byte[][], arrive here. Only valid types are requested, so a
        // tag or total length that fits no valid type throws IllegalArgumentException.
        this(tag, Type.ANY_VALID, values);
    }

    /**
     * <b>Create a TLV with requested {@link Type}, and given tag containing passed arrays as encoded child TLVs</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param type
     *            enforce certain interpretation type for TLV instance
     * @param values
     *            child TLV value (null and empty values are allowed)
     */
    public TLV(int tag, Type type, byte[]... values) {

        if (values == null) {
            values = new byte[0][0];
        } else {
            // The array is copied before nulls are replaced, so the caller's array stays
            // unchanged.
            values = Arrays.copyOf(values, values.length);
            for (int i = 0; i < values.length; ++i) {
                if (values[i] == null) {
                    values[i] = EMPTY_ARRAY;
                }
            }
        }
        int length = 0;
        for (byte[] chunk : values) {
            // An int sum that wraps around goes negative, and that is taken as exceeding the
            // limit.
            if ((length += chunk.length) < 0) {
                // since signed integer used for expressing length of values ...
                throw new IllegalArgumentException("total size of TLV exceeds " + Integer.MAX_VALUE);
            }
        }
        // tag
        EnumMap<Type, Pair<byte[], Integer>> tlvTag = getTagBytes(tag, Type.ANY_VALID, Type.INVALID);
        // length
        EnumMap<Type, Pair<byte[], Integer>> tlvLength = getLengthBytes(length, Type.ANY_VALID, Type.INVALID);
        // only types supporting both the tag and the length encoding remain
        tlvTag.keySet().retainAll(tlvLength.keySet());
        tlvLength.keySet().retainAll(tlvTag.keySet());
        // INVALID is kept only if no valid type is left
        if (tlvTag.size() > 1) {
            tlvTag.keySet().remove(Type.INVALID);
            tlvLength.keySet().remove(Type.INVALID);
        }

        tlvTag.keySet().retainAll(Type.asSet(type));
        tlvLength.keySet().retainAll(tlvTag.keySet());
        if (tlvTag.isEmpty()) {
            throw new IllegalArgumentException("not interpretable as " + Type.toString(type) + ": tag="
                    + StringUtil.toHexString(tag, 8) + ", length=" + length);
        } else if (tlvTag.size() == 1) {
            Type t = tlvTag.keySet().iterator().next();
            this.types = EnumSet.of(t);
            this.data = encode(t, tlvTag.get(t), tlvLength.get(t), join(values));
            // For INVALID no children are cached, so getValues later returns an empty array.
            if (t != Type.INVALID) {
                // Each array becomes exactly one child, whatever it holds. The BER check applies
                // only when the caller passed BER_TLV: then every child must parse as BER-TLV or
                // COMPREHENSION-TLV, otherwise IllegalArgumentException is thrown.
                this.childTLVs = new TLV[values.length];
                for (int i = 0; i < values.length; ++i) {
                    this.childTLVs[i] =
                            (type == Type.BER_TLV) ? new TLV(values[i], Type.BER_TLV, Type.COMPREHENSION_TLV)
                                    : new TLV(values[i]);
                }
            }
        } else {
            byte[] tmpData = join(values);
            for (Type t : Type.asSet(Type.ANY_VALID)) {
                if (tlvTag.containsKey(t)) {
                    byte[] tmp = encode(t, tlvTag.get(t), tlvLength.get(t), tmpData);
                    if (this.types == null) {
                        this.types = EnumSet.of(t);
                        this.data = tmp;
                    } else {
                        if (Arrays.equals(this.data, tmp)) {
                            this.types.add(t);
                        }
                    }
                }
            }
            // Children here are parsed without a type check and may be INVALID.
            this.childTLVs = new TLV[values.length];
            for (int i = 0; i < values.length; ++i) {
                this.childTLVs[i] = new TLV(values[i]);
            }
        }
    }

    /**
     * <b>Create a TLV with any valid {@link Type}, and given tag containing passed list of {@link ByteSequence}s as
     * encoded child TLVs</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param values
     *            the list of child TLVs
     */
    public TLV(int tag, ByteSequence... values) {

        this(tag, Type.ANY_VALID, values);
    }

    /**
     * <b>Create a TLV with requested {@link Type}, and given tag containing passed list of {@link ByteSequence}s as
     * encoded child TLVs</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param type
     *            enforce certain interpretation type for TLV instance
     * @param values
     *            the list of child TLVs
     */
    public TLV(int tag, Type type, ByteSequence... values) {

        if (values == null) {
            values = new ByteSequence[0];
        }
        int length = 0;
        for (ByteSequence chunk : values) {
            // A null element counts as zero bytes and later becomes an empty child.
            if ((length += (chunk != null ? chunk.getLength() : 0)) < 0) {
                // since signed integer used for expressing length of values ...
                throw new IllegalArgumentException("total size of TLV exceeds " + Integer.MAX_VALUE);
            }
        }
        // tag
        EnumMap<Type, Pair<byte[], Integer>> tlvTag = getTagBytes(tag, Type.ANY_VALID, Type.INVALID);
        // length
        EnumMap<Type, Pair<byte[], Integer>> tlvLength = getLengthBytes(length, Type.ANY_VALID, Type.INVALID);
        // only types supporting both the tag and the length encoding remain
        tlvTag.keySet().retainAll(tlvLength.keySet());
        tlvLength.keySet().retainAll(tlvTag.keySet());
        // INVALID is kept only if no valid type is left
        if (tlvTag.size() > 1) {
            tlvTag.keySet().remove(Type.INVALID);
            tlvLength.keySet().remove(Type.INVALID);
        }

        tlvTag.keySet().retainAll(Type.asSet(type));
        tlvLength.keySet().retainAll(tlvTag.keySet());
        if (tlvTag.isEmpty()) {
            throw new IllegalArgumentException("not interpretable as " + Type.toString(type) + ": tag="
                    + StringUtil.toHexString(tag, 8) + ", length=" + length);
        } else if (tlvTag.size() == 1) {
            Type t = tlvTag.keySet().iterator().next();
            this.types = EnumSet.of(t);
            this.data = encode(t, tlvTag.get(t), tlvLength.get(t), join(values));
            if (t != Type.INVALID) {
                this.childTLVs = new TLV[values.length];
                for (int i = 0; i < values.length; ++i) {
                    if (type == Type.BER_TLV) {
                        if (values[i] instanceof TLV) {
                            // detectTypes narrows the child's own cached types to these two. The
                            // child instance itself is reused.
                            if (!((TLV) values[i]).detectTypes(Type.BER_TLV, Type.COMPREHENSION_TLV).isEmpty()) {
                                this.childTLVs[i] = (TLV) values[i];
                            } else {
                                throw new IllegalArgumentException(values[i].toString() + " is not interpretable as "
                                        + Type.toString(Type.BER_TLV, Type.COMPREHENSION_TLV));
                            }
                        } else {
                            this.childTLVs[i] =
                                    (values[i] != null ? new TLV(values[i], Type.BER_TLV, Type.COMPREHENSION_TLV)
                                            : new TLV(EMPTY_ARRAY, Type.BER_TLV, Type.COMPREHENSION_TLV));
                        }
                    } else {
                        // TLV instances are reused by reference. Other sequences are copied into
                        // new TLVs.
                        this.childTLVs[i] =
                                (values[i] instanceof TLV ? (TLV) values[i]
                                        : (values[i] != null ? new TLV(values[i]) : new TLV(EMPTY_ARRAY)));
                    }
                }
            }
        } else {
            byte[] tmpData = join(values);
            for (Type t : Type.asSet(Type.ANY_VALID)) {
                if (tlvTag.containsKey(t)) {
                    byte[] tmp = encode(t, tlvTag.get(t), tlvLength.get(t), tmpData);
                    if (this.types == null) {
                        this.types = EnumSet.of(t);
                        this.data = tmp;
                    } else {
                        if (Arrays.equals(this.data, tmp)) {
                            this.types.add(t);
                        }
                    }
                }
            }
            this.childTLVs = new TLV[values.length];
            for (int i = 0; i < values.length; ++i) {
                childTLVs[i] =
                        (values[i] instanceof TLV ? (TLV) values[i] : (values[i] != null ? new TLV(values[i])
                                : new TLV(EMPTY_ARRAY)));
            }
        }
    }

    /**
     * <b>Create a TLV with any valid {@link Type}, and positional variable sized arguments</b>
     * <p>
     * Each handled {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param values
     *            an array of hex encoded values forming the value of the TLV
     */
    public TLV(int tag, String... values) {

        this(tag, toByteArrays(values));
    }

    /**
     * <b>Create a TLV with requested {@link Type}, and positional variable sized arguments</b>
     * <p>
     * Each handled {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param type
     *            enforce certain interpretation type for TLV instance
     * @param values
     *            an array of hex encoded values forming the value of the TLV
     */
    public TLV(int tag, Type type, String... values) {

        this(tag, type, toByteArrays(values));
    }

    /**
     * <b>Create a TLV with any valid {@link Type}, and positional variable sized arguments</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param values
     *            values ({@code byte[]}, {@link TLV}, {@link ByteSequence}, arrays of these or hex encoded strings)
     *            forming the value of the TLV
     */
    public TLV(int tag, Object... values) {

        this(tag, Type.ANY_VALID, values);
    }

    /**
     * <b>Create a TLV with requested {@link Type}, and positional variable sized arguments</b>
     * <p>
     * Each valid {@link Type} is handled in a separate and consecutive step. More information about a TLV
     * implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tag
     *            the tag of the TLV
     * @param type
     *            enforce certain interpretation type for TLV instance
     * @param values
     *            values ({@code byte[]}, {@link TLV}, {@link ByteSequence}, arrays of these or hex encoded strings)
     *            forming the value of the TLV
     */
    public TLV(int tag, Type type, Object... values) {

        ArrayList<Object> tmpList = new ArrayList<>();
        byte[] tmpValue;
        int length = 0;
        // The order of the checks matters. TLV is tested before ByteSequence, and TLV[] before
        // ByteSequence[], because a TLV is a ByteSequence and a TLV[] is a ByteSequence[]. TLVs
        // stay instances; other sequences are copied to byte[].
        for (Object element : values) {
            if (element == null) {
                // A null element still becomes one empty child but adds nothing to the length.
                tmpList.add(EMPTY_ARRAY);
            } else if (element instanceof byte[]) {
                length += ((byte[]) element).length;
                tmpList.add(element);
            } else if (element instanceof TLV) {
                length += ((TLV) element).getLength();
                tmpList.add(element);
            } else if (element instanceof TLV[]) {
                // Each array element becomes its own child, and null elements become empty ones.
                for (TLV subElement : (TLV[]) element) {
                    length += (subElement != null ? subElement.getLength() : 0);
                    tmpList.add(subElement != null ? subElement : EMPTY_ARRAY);
                }
            } else if (element instanceof ByteSequence) {
                length += ((ByteSequence) element).getLength();
                tmpList.add(((ByteSequence) element).toByteArray());
            } else if (element instanceof ByteSequence[]) {
                for (ByteSequence subElement : (ByteSequence[]) element) {
                    length += (subElement != null ? subElement.getLength() : 0);
                    tmpList.add(subElement != null ? subElement.toByteArray() : EMPTY_ARRAY);
                }
            } else if (element instanceof String) {
                tmpValue = StringUtil.parseByteArray((String) element);
                length += tmpValue.length;
                tmpList.add(tmpValue);
            } else {
                throw new IllegalArgumentException("cannot decode an instance of "
                        + ClassUtil.getSimpleClassName(element.getClass()) + " into a " + TLV.class.getSimpleName());
            }
            if (length < 0) {
                // since signed integer used for expressing length of value ...
                throw new IllegalArgumentException("total size of TLV exceeds " + Integer.MAX_VALUE);
            }
        }
        // tag
        EnumMap<Type, Pair<byte[], Integer>> tlvTag = getTagBytes(tag, Type.ANY_VALID, Type.INVALID);
        // length
        EnumMap<Type, Pair<byte[], Integer>> tlvLength = getLengthBytes(length, Type.ANY_VALID, Type.INVALID);
        // only types supporting both the tag and the length encoding remain
        tlvTag.keySet().retainAll(tlvLength.keySet());
        tlvLength.keySet().retainAll(tlvTag.keySet());
        // INVALID is kept only if no valid type is left
        if (tlvTag.size() > 1) {
            tlvTag.keySet().remove(Type.INVALID);
            tlvLength.keySet().remove(Type.INVALID);
        }

        tlvTag.keySet().retainAll(Type.asSet(type));
        tlvLength.keySet().retainAll(tlvTag.keySet());
        if (tlvTag.isEmpty()) {
            throw new IllegalArgumentException("not interpretable as " + Type.toString(type) + ": tag="
                    + StringUtil.toHexString(tag, 8) + ", length=" + length);
        } else if (tlvTag.size() == 1) {
            Type t = tlvTag.keySet().iterator().next();
            this.types = EnumSet.of(t);
            this.data = encode(t, tlvTag.get(t), tlvLength.get(t), join(tmpList));
            if (t != Type.INVALID) {
                this.childTLVs = new TLV[tmpList.size()];
                int idx = 0;
                for (Object element : tmpList) {
                    if (type == Type.BER_TLV) {
                        if (element instanceof TLV) {
                            if (!((TLV) element).detectTypes(Type.BER_TLV, Type.COMPREHENSION_TLV).isEmpty()) {
                                this.childTLVs[idx++] = (TLV) element;
                            } else {
                                throw new IllegalArgumentException(element.toString() + " is not interpretable as "
                                        + Type.toString(Type.BER_TLV, Type.COMPREHENSION_TLV));
                            }
                        } else {
                            // With BER requested, each byte array must parse as BER-TLV or
                            // COMPREHENSION-TLV, otherwise IllegalArgumentException is thrown.
                            this.childTLVs[idx++] = new TLV((byte[]) element, Type.BER_TLV, Type.COMPREHENSION_TLV);
                        }
                    } else {
                        this.childTLVs[idx++] = (element instanceof TLV ? (TLV) element : new TLV((byte[]) element));
                    }
                }
            }
        } else {
            tmpValue = join(tmpList);
            int idx = 0;
            for (Type t : Type.asSet(Type.ANY_VALID)) {
                if (tlvTag.containsKey(t)) {
                    byte[] tmp = encode(t, tlvTag.get(t), tlvLength.get(t), tmpValue);
                    if (this.types == null) {
                        this.types = EnumSet.of(t);
                        this.data = tmp;
                    } else {
                        if (Arrays.equals(this.data, tmp)) {
                            this.types.add(t);
                        }
                    }
                }
            }
            this.childTLVs = new TLV[tmpList.size()];
            for (Object element : tmpList) {
                this.childTLVs[idx++] =
                        (element instanceof TLV ? (TLV) element : new TLV((byte[]) element));
            }
        }
    }

    /**
     * <b>Create a TLV for requested byte array. {@link Type} may be detected (and suggested)</b>
     * <p>
     * <p>
     * {@link Type} of this TLV may be detected (but not enforced) during construction, {@link #is}-method allows to be
     * checked if input array can be interpreted as specific TLV {@link Type}.<br>
     * Detected flavour has no influence on {@link #equals} method which looks simply for same content!
     * <p>
     * More information about a TLV implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tlv
     *            {@code byte[]} representation of requested TLV
     */
    public TLV(byte[] tlv) {

        // No validation happens here. Types are detected lazily, and bytes that fit no type report
        // INVALID.
        this.data = Arrays.copyOf(tlv, tlv.length);
    }

    /**
     * <b>Create a TLV for requested byte array with ability to verify and enforce TLV {@link Type}</b>
     * <p>
     * <p>
     * {@link Type} of this TLV can be check during construction, in case passed array cannot be interpreted as one of
     * requested TLV {@link Type}s, {@link IllegalArgumentException} is thrown.<br>
     * If array can be interpreted as one of requested TLV {@link Type}, {@link #is}-method allows to be checked for all
     * valid TLV {@link Type}s this TLV instance is matching.
     * <p>
     * <p>
     * More information about a TLV implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tlv
     *            {@code byte[]} representation of requested TLV
     * @param types
     *            list of specific TLV {@link Type}s that can be enforced (mismatch will throw exception!)
     */
    public TLV(byte[] tlv, Type... types) {

        this(tlv);
        // Besides validating, this leaves only the requested types in the cache.
        if (detectTypes(types).isEmpty()) {
            throw new IllegalArgumentException(StringUtil.toHexString(tlv, 2) + " is not interpretable as "
                    + Type.toString(types));
        }
    }

    /**
     * <b>Create a TLV for requested byte array. {@link Type} may be detected (and suggested)</b>
     * <p>
     * <p>
     * {@link Type} of this TLV may be detected (but not enforced) during construction, {@link #is}-method allows to be
     * checked if input array can be interpreted as specific TLV {@link Type}.<br>
     * Detected flavour has no influence on {@link #equals} method which looks simply for same content!
     * <p>
     * More information about a TLV implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tlv
     *            {@code byte[]} representation of requested TLV
     * @param offset
     *            offset
     * @param length
     *            length
     */
    public TLV(byte[] tlv, int offset, int length) {

        // Unlike copyOfRange, arraycopy throws for any range that reaches outside tlv.
        this.data = new byte[length];
        System.arraycopy(tlv, offset, this.data, 0, length);
    }

    /**
     * <b>Create a TLV for requested byte array with ability to verify and enforce TLV {@link Type}</b>
     * <p>
     * <p>
     * {@link Type} of this TLV can be check during construction, in case passed array cannot be interpreted as one of
     * requested TLV {@link Type}s, {@link IllegalArgumentException} is thrown.<br>
     * Detected flavour has no influence on {@link #equals} method which looks simply for same content!
     * <p>
     * More information about a TLV implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tlv
     *            {@code byte[]} representation of requested TLV
     * @param offset
     *            offset
     * @param length
     *            length
     * @param types
     *            enforce certain interpretation type for TLV instance
     */
    public TLV(byte[] tlv, int offset, int length, Type... types) {

        this(tlv, offset, length);
        if (detectTypes(types).isEmpty()) {
            throw new IllegalArgumentException(StringUtil.toHexString(Arrays.copyOfRange(tlv, offset, offset + length),
                    2) + " is not interpretable as " + Type.toString(types));
        }
    }

    /**
     * <b>Create a TLV for requested byte array. {@link Type} may be detected (and suggested)</b>
     * <p>
     * <p>
     * {@link Type} of this TLV may be detected (but not enforced) during construction, {@link #is}-method allows to be
     * checked if input array can be interpreted as specific TLV {@link Type}.<br>
     * Detected flavour has no influence on {@link #equals} method which looks simply for same content!
     * <p>
     * More information about a TLV implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tlv
     *            a {@link ByteSequence} representation of the desired TLV
     */
    public TLV(ByteSequence tlv) {

        // Only the bytes are taken over. Cached types and children of a TLV argument are not
        // shared.
        this(tlv.toByteArray());
    }

    /**
     * <b>Create a TLV with ability to verify and enforce TLV {@link Type}</b>
     * <p>
     * {@link Type} of this TLV can be check during construction, in case passed array cannot be interpreted as one of
     * requested TLV {@link Type}s, {@link IllegalArgumentException} is thrown.<br>
     * If array can be interpreted as one of requested TLV {@link Type}, {@link #is}-method allows to be checked for all
     * valid TLV {@link Type}s this TLV instance is matching.
     * <p>
     * More information about a TLV implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tlv
     *            {@link ByteSequence} representation of requested TLV
     * @param types
     *            list of specific TLV {@link Type}s that can be enforced (mismatch will throw exception!)
     */
    public TLV(ByteSequence tlv, Type... types) {

        this(tlv.toByteArray(), types);
    }

    /**
     * <b>Create a TLV representing string input. {@link Type} may be detected (and suggested)</b>
     * <p>
     * <p>
     * {@link Type} of this TLV may be detected (but not enforced) during construction, {@link #is}-method allows to be
     * checked if input array can be interpreted as specific TLV {@link Type}.<br>
     * Detected flavour has no influence on {@link #equals} method which looks simply for same content!
     * <p>
     * More information about a TLV implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tlv
     *            string with hex chars (with or without spaces)
     */
    public TLV(String tlv) {

        this(StringUtil.parseByteArray(tlv));
    }

    /**
     * <b>Create a TLV with ability to verify and enforce TLV {@link Type}</b>
     * <p>
     * {@link Type} of this TLV can be check during construction, in case passed array cannot be interpreted as one of
     * requested TLV {@link Type}s, {@link IllegalArgumentException} is thrown.<br>
     * If array can be interpreted as one of requested TLV {@link Type}, {@link #is}-method allows to be checked for all
     * valid TLV {@link Type}s this TLV instance is matching.
     * <p>
     * More information about a TLV implementation specific behaviour can be found in class documentation of TLV!
     * 
     * @param tlv
     *            string with hex chars (with or without spaces) mandatory
     * @param types
     *            list of specific TLV {@link Type}s that can be enforced (mismatch will throw exception!)
     */
    public TLV(String tlv, Type... types) {

        this(StringUtil.parseByteArray(tlv), types);
    }

    public int getTag() {

        // An INVALID entry carries the placeholder tag 0 and a header length of 0.
        EnumMap<TLV.Type, Quadruple<Integer, Integer, Integer, Integer>> infoMap =
                decodeTagAndLength(this.data, 0, detectTypes(Type.ANY_VALID, Type.INVALID).toArray(new Type[0]));
        int tag;
        switch (infoMap.size()) {
        case 0:
            throw new IllegalStateException("no tag detectable in " + toString());
        case 1: // only one TLV type
            tag = infoMap.values().iterator().next().element1;
            break;
        default: // more than one TLV type
            tag = -1;
            boolean isFirst = false;
            Quadruple<Integer, Integer, Integer, Integer> info;
            // Types are tried in enum order: BER, COMPREHENSION, COMPACT, SIMPLE, DGI. The first
            // one fixes the tag, and any type that decodes a different tag is removed from the
            // cached types. Example: 12 01 AA fits BER, COMPREHENSION and SIMPLE with tag 0x12 and
            // COMPACT with tag 1, so 0x12 is returned and COMPACT is dropped.
            for (Type t : Type.asSet(Type.ANY_VALID)) {
                if ((info = infoMap.get(t)) != null) {
                    if (!isFirst) {
                        tag = info.element1;
                        isFirst = true;
                    } else if (tag != info.element1.intValue()) {
                        this.types.remove(t);
                    }
                }
            }
        }
        return tag;
    }

    public byte[] getValue() {

        EnumMap<TLV.Type, Quadruple<Integer, Integer, Integer, Integer>> infoMap =
                decodeTagAndLength(this.data, 0, detectTypes(Type.ANY_VALID, Type.INVALID).toArray(new Type[0]));
        byte[] value;
        switch (infoMap.size()) {
        case 0:
            throw new IllegalStateException("no value detectable in " + toString());
        case 1: { // only one TLV type
            Quadruple<Integer, Integer, Integer, Integer> info = infoMap.values().iterator().next();
            // The header length is the tag field plus the length field, and the value runs to the
            // end of the encoding, which detectTypes has matched to the declared length. For
            // INVALID the header length is 0, so the whole data is the value. For indefinite BER
            // the trailing 00 00 is included.
            int offset = info.element2 + info.element4;
            value = (this.data.length > offset ? Arrays.copyOfRange(this.data, offset, this.data.length) : EMPTY_ARRAY);
            break;
        }
        default: { // more than one TLV type
            boolean isFirst = false;
            value = null;
            int offset = -1;
            // The same rule as in getTag applies: the first type fixes the header length, and a
            // type with a different header is removed from the cache. For 12 01 AA, BER gives AA
            // while COMPACT would give 01 AA.
            for (Type t : Type.asSet(Type.ANY_VALID)) {
                Quadruple<Integer, Integer, Integer, Integer> info1 = infoMap.get(t);
                if (info1 != null) {
                    if (!isFirst) {
                        offset = info1.element2 + info1.element4;
                        value =
                                (this.data.length > offset ? Arrays.copyOfRange(this.data, offset, this.data.length)
                                        : EMPTY_ARRAY);
                        isFirst = true;
                    } else if (offset != info1.element2 + info1.element4) {
                        this.types.remove(t);
                    }
                }
            }
        }
        }
        return value;
    }

    /**
     * Extract the value of the TLV as a sequence of child TLV instances.<br>
     * For an invalid TLV, an empty array is returned. A trailing end-of-contents TLV of an indefinite length BER-TLV
     * is not part of the result.
     * 
     * @return the child TLVs (a copy of the cached array)
     * @see #getValueLength()
     */
    public TLV[] getValues() {

        if (this.childTLVs == null) {
            // An INVALID TLV gets no children. Decoding here allows INVALID, so a value that is
            // not a chain of TLVs yields an INVALID child covering the undecodable rest instead of
            // an exception.
            this.childTLVs =
                    (this.detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.INVALID) ? new TLV[0]
                            : decode(getValue()));
            // The 00 00 of an indefinite BER-TLV decodes as an ordinary child and is taken off the
            // cached list here.
            if ((this.childTLVs.length > 0) && hasIndefiniteEncoding()
                    && END_OF_CONTENTS.equals(this.childTLVs[this.childTLVs.length - 1])) {
                this.childTLVs = Arrays.copyOf(this.childTLVs, this.childTLVs.length - 1);
            }
        }
        // An empty array is returned without copying, since it has nothing to change.
        return (this.childTLVs.length == 0 ? this.childTLVs : Arrays.copyOf(this.childTLVs, this.childTLVs.length));
    }

    public int getValueLength() {

        EnumMap<TLV.Type, Quadruple<Integer, Integer, Integer, Integer>> infoMap =
                decodeTagAndLength(this.data, 0, detectTypes(Type.ANY_VALID, Type.INVALID).toArray(new Type[0]));
        int valueLength;
        switch (infoMap.size()) {
        case 0:
            throw new IllegalStateException("no value detectable in " + toString());
        case 1: // only one TLV type
            Quadruple<Integer, Integer, Integer, Integer> info = infoMap.values().iterator().next();
            // This is counted from the end of the encoding, so for indefinite BER the two
            // end-of-contents bytes are included.
            valueLength = this.data.length - (info.element2 + info.element4);
            break;
        default: // more than one TLV type
            Quadruple<Integer, Integer, Integer, Integer> info1;
            valueLength = -1;
            for (TLV.Type t : Type.asSet(Type.ANY_VALID)) {
                if ((info1 = infoMap.get(t)) != null) {
                    if (valueLength < 0) {
                        valueLength = this.data.length - (info1.element2 + info1.element4);
                    } else if (valueLength != this.data.length - (info1.element2 + info1.element4)) {
                        this.types.remove(t);
                    }
                }
            }
        }
        return valueLength;
    }

    public byte getValueByte(int offset) {

        byte[] value = getValue();
        if ((offset < 0) || (offset >= value.length)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        return value[offset];
    }

    public byte[] getValueRange(int offset, int length) {

        int max = offset + length;
        // Example: offset 2 with length 4 requires a value of at least 6 bytes.
        checkValueMinLength(max);
        return Arrays.copyOfRange(getValue(), offset, max);
    }

    public int getValueByteUnsigned(int offset) {

        return getValueByte(offset) & BYTE_MAX_VALUE_UNSIGNED;
    }

    public short getValueShort(int offset) {

        byte[] value = getValue();
        if ((offset < 0) || (offset >= value.length - 1)) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") out of range");
        }
        // The result is big-endian and signed: FF FE gives -2. The low byte is masked so its sign
        // does not spill into the high byte. The offset check leaves room for two bytes.
        return (short) (value[offset] << 8 | (value[offset + 1] & BYTE_MAX_VALUE_UNSIGNED));
    }

    public int getValueShortUnsigned(int offset) {

        return getValueShort(offset) & SHORT_MAX_VALUE_UNSIGNED;
    }

    public int getValueInt(int offset) {

        // The int is built from two shorts: the first keeps the sign and the second is unsigned,
        // so 80 00 00 01 gives 0x80000001. The second call checks that four bytes are available.
        return getValueShort(offset) << 16 | getValueShortUnsigned(offset + 2);
    }

    public long getValueIntUnsigned(int offset) {

        return getValueInt(offset) & 0x00000000FFFFFFFFL;
    }

    public long getValueLong(int offset) {

        // The long is built the same way from a signed int and an unsigned int.
        return ((long) getValueInt(offset)) << 32 | getValueIntUnsigned(offset + 4);
    }

    public boolean isConstructed() {

        // Only BER-TLV has this bit: 6F is constructed, 5A is not.
        return (detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.BER_TLV) && ((this.data[0] & CONSTRUCTED) != 0));
    }

    /**
     * Does this TLV comply to BER rules.
     *
     * @param strict
     *            if {@code true}, child TLVs interpretable as COMPREHENSION-TLV are accepted as well
     * @return {@code true} if TLV complies to BER rules.
     * @see #checkBERstrict(boolean)
     */
    public boolean isBERstrict(boolean strict) {

        // Failures are raised by assert. With Java assertions disabled no AssertionError occurs
        // and this returns true; other exceptions from the checks propagate.
        try {
            checkBERstrict(strict);
        } catch (AssertionError assertionError) {
            return false;
        }
        return true;
    }

    /**
     * Create a TLV having equal content as <i>this</i> BER-TLV in indefinite or definite length encoding.<br>
     * If <i>this</i> TLV already uses the requested encoding, <i>this</i> TLV is returned.
     * 
     * @param indefinite
     *            flag indicating if a BER-TLV in indefinite encoding should be returned
     * @return TLV in requested encoding
     */
    public TLV indefiniteEncoding(boolean indefinite) {

        // @formatter:off
        if (detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.BER_TLV)) {
            TLV newTLV = this;
            EnumMap<Type, Quadruple<Integer, Integer, Integer, Integer>> infos =
                    decodeTagAndLength(this.data, 0, Type.BER_TLV);
            Quadruple<Integer, Integer, Integer, Integer> berInfo = infos.get(Type.BER_TLV);
            // getValues drops a trailing end-of-contents and fills this.childTLVs, which the loop
            // below reads.
            ArrayList<TLV> childTLVs = new ArrayList<>(Arrays.asList(getValues()));
            for (TLV element : this.childTLVs) {
                if (element.detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.INVALID)) {
                    throw new UnsupportedOperationException(toString() + " does not contain a chain of valid TLVs");
                }
            }
            // element3 is -1 exactly for indefinite length. Each branch runs only when the
            // encoding actually changes; otherwise this is returned.
            if (indefinite && (berInfo.element3 != -1)) {
                childTLVs.add(END_OF_CONTENTS);
                newTLV = new TLV(encode(Type.BER_TLV, getTagBytes(getTag(), Type.BER_TLV).get(Type.BER_TLV),
                        new Pair<byte[], Integer>(new byte[] {(byte) 0x80}, 1), join(childTLVs)), Type.BER_TLV);
                newTLV.childTLVs = this.childTLVs;
            } else if (!indefinite && (berInfo.element3 == -1)) {
                // getValues already removed the end-of-contents. The joined children therefore
                // form the definite value and get the minimal BER length.
                byte[] value = join(childTLVs);
                newTLV = new TLV(encode(Type.BER_TLV, getTagBytes(getTag(), Type.BER_TLV).get(Type.BER_TLV),
                        getLengthBytes(value.length, Type.BER_TLV).get(Type.BER_TLV), value), Type.BER_TLV);
                newTLV.childTLVs = this.childTLVs;
            }
            return newTLV;
        }
        throw new UnsupportedOperationException(toString() + " is not a " + Type.BER_TLV);
        // @formatter:on
    }

    /**
     * Flag indicating if this <i>BER-TLV</i> instance is using indefinite encoding form.
     *
     * @return <code>true</code> if TLV is BER-TLV and uses indefinite length encoding, otherwise <code>false</code>.
     */
    public boolean hasIndefiniteEncoding() {

        // Length byte 80 decodes to -1.
        return (detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.BER_TLV) && (decodeTagAndLength(
                this.data, 0, Type.BER_TLV).get(Type.BER_TLV).element3 == -1));
    }

    /**
     * This method allows to get the number of child TLVs available within this object.
     * 
     * @return number of child TLVs.
     */
    public int numberOfChildTLVs() {

        return (this.childTLVs != null ? this.childTLVs.length : getValues().length);
    }

    public TLV add(TLV child) {

        if (detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.INVALID)) {
            throw new UnsupportedOperationException("cannot add child TLV to an invalid TLV");
        }
        TLV newTLV = this;
        // A null child returns this unchanged.
        if (child != null) {
            ArrayList<TLV> childTLVs = new ArrayList<>(Arrays.asList(
                    this.childTLVs != null ? this.childTLVs : getValues()));
            childTLVs.add(child);
            byte[] value = join(childTLVs);
            // The new encoding keeps the current tag and is limited to the types this TLV already
            // has; the first remaining one in enum order is used. A TLV that is only SIMPLE-TLV
            // and whose value grows beyond 65535 bytes has no encoding left and throws.
            EnumMap<Type, Pair<byte[], Integer>> tag = getTagBytes(getTag(), Type.ANY_VALID);
            EnumMap<Type, Pair<byte[], Integer>> length = getLengthBytes(value.length, Type.ANY_VALID);
            tag.keySet().retainAll(length.keySet());
            length.keySet().retainAll(tag.keySet());
            tag.keySet().retainAll(this.types);
            length.keySet().retainAll(this.types);
            if (tag.isEmpty()) {
                throw new UnsupportedOperationException("no longer representable as "
                        + Type.toString(this.types.toArray(new Type[this.types.size()])) + " after adding " + child);
            }
            Type type = tag.keySet().iterator().next();
            // We have to check if indefinite encoding has to be handled
            if (hasIndefiniteEncoding()) {
                childTLVs.add(END_OF_CONTENTS);
                newTLV = new TLV(encode(Type.BER_TLV, tag.get(Type.BER_TLV), new Pair<byte[], Integer>(new byte[] {
                        (byte) 0x80}, 1), join(childTLVs)), Type.BER_TLV);
                childTLVs.remove(childTLVs.size() - 1);
                newTLV.childTLVs = childTLVs.toArray(new TLV[childTLVs.size()]);
            } else {
                newTLV =
                        new TLV(encode(type, tag.get(type), length.get(type), value),
                                this.types.toArray(new Type[this.types.size()]));
                // The new TLV reuses the child instances and gets its child cache set directly, so
                // it is not decoded again.
                newTLV.childTLVs = childTLVs.toArray(new TLV[childTLVs.size()]);
            }
        }
        return newTLV;
    }

    public TLV remove(TLV child) {

        // Children are matched by content via equals. The first equal child is removed, and this
        // is returned when none matches.
        int index = indexOf(child);
        return index >= 0 ? remove(index) : this;
    }

    /**
     * Create a TLV without the top level child TLV at the given index. It's not recursive at all!
     * 
     * @param index
     *            the top level child TLV index to remove
     * @return the new TLV
     */
    public TLV remove(int index) {

        if (detectTypes(Type.ANY_VALID, Type.INVALID).contains(Type.INVALID)) {
            throw new UnsupportedOperationException("cannot remove child TLV from an invalid TLV");
        }
        ArrayList<TLV> childTLVs = new ArrayList<TLV>(Arrays.asList(
                this.childTLVs != null ? this.childTLVs : getValues()));
        if ((index >= 0) && (index < childTLVs.size())) {
            Object removedElement = childTLVs.remove(index);
            byte[] value = join(childTLVs);
            // Same re-encoding rules as in add, applied to the shorter value.
            EnumMap<Type, Pair<byte[], Integer>> tag = getTagBytes(getTag(), Type.ANY_VALID);
            EnumMap<Type, Pair<byte[], Integer>> length = getLengthBytes(value.length, Type.ANY_VALID);
            tag.keySet().retainAll(length.keySet());
            length.keySet().retainAll(tag.keySet());
            tag.keySet().retainAll(this.types);
            length.keySet().retainAll(this.types);
            if (tag.isEmpty()) {
                throw new UnsupportedOperationException("no longer representable as "
                        + Type.toString(this.types.toArray(new Type[this.types.size()])) + " after removing "
                        + removedElement);
            }
            Type type = tag.keySet().iterator().next();
            // We have to check if indefinite encoding has to be handled
            TLV newTLV;
            if (hasIndefiniteEncoding()) {
                childTLVs.add(END_OF_CONTENTS);
                newTLV = new TLV(encode(Type.BER_TLV, tag.get(Type.BER_TLV), new Pair<byte[], Integer>(new byte[] {
                        (byte) 0x80}, 1), join(childTLVs)), Type.BER_TLV);
                childTLVs.remove(childTLVs.size() - 1);
                newTLV.childTLVs = childTLVs.toArray(new TLV[childTLVs.size()]);
            } else {
                newTLV =
                        new TLV(encode(type, tag.get(type), length.get(type), value),
                                this.types.toArray(new Type[this.types.size()]));
                newTLV.childTLVs = childTLVs.toArray(new TLV[childTLVs.size()]);
            }
            return newTLV;
        } else {
            throw new IndexOutOfBoundsException("no child TLV available for index " + index);
        }
    }

    public TLV find(int tag) {

        // The first child with the tag wins. Nested children are not searched.
        for (TLV child : this) {
            // check if tag matches.
            if (child.getTag() == tag) {
                return child;
            }
        }
        return null;
    }

    public TLV find(int... tag) {

        for (TLV child : this) {
            // check if tag matches.
            for (int t : tag) {
                if (child.getTag() == t) {
                    return child;
                }
            }
        }
        return null;
    }

    public TLV findNext(int tag, TLV from) {

        // END_OF_CONTENTS serves only as an identity marker meaning the start has not been reached
        // yet. A null from starts at the first child.
        TLV marker = (from == null ? null : END_OF_CONTENTS);
        for (TLV child : this) {
            // check if start point was found in previous iteration
            if ((marker == END_OF_CONTENTS) && child == from) {
                marker = null;
                // no check if tag matches if looking started ...
            } else if ((marker == null) && (child.getTag() == tag)) {
                return child;
            }
        }
        // throw exception for non-existing starting TLV
        if (marker == END_OF_CONTENTS) {
            throw new IllegalArgumentException("from-TLV is not a child of this TLV");
        }
        return null;
    }

    public TLV findNext(TLV from, int... tag) {

        TLV marker = (from == null ? null : END_OF_CONTENTS);
        for (TLV child : this) {
            // check if start point was found in previous iteration
            if ((marker == END_OF_CONTENTS) && child == from) {
                marker = null;
                // no check if tag matches if looking started ...
            } else if (marker == null) {
                for (int t : tag) {
                    if (child.getTag() == t) {
                        return child;
                    }
                }
            }
        }
        // throw exception for non-existing starting TLV
        if (marker == END_OF_CONTENTS) {
            throw new IllegalArgumentException("from-TLV is not a child of this TLV");
        }
        return null;
    }

    public int indexOf(TLV tlv) {

        TLV[] children = (this.childTLVs != null) ? this.childTLVs : getValues();

        for (int idx = 0; idx < children.length; ++idx) {
            // This uses content equality; a null argument gives -1.
            if (children[idx].equals(tlv)) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Check if this TLV is interpretable as any of the given {@link Type}s.
     *
     * @param types
     *            types of interest
     * @return {@code true} if this TLV is interpretable as one of the given types
     */
    public boolean is(Type... types) {

        EnumSet<Type> requestedTypes = Type.asSet(types);
        requestedTypes.retainAll(detectTypes(Type.ANY_VALID, Type.INVALID));
        // An earlier narrowing may have removed a type the data does fit. So when no requested
        // type remains, the cache is cleared and the types are detected afresh over all types.
        if (requestedTypes.isEmpty()) {
            // update possible types as any type could be used ...
            this.types = null;
            requestedTypes = Type.asSet(types);
            requestedTypes.retainAll(detectTypes(Type.ANY_VALID, Type.INVALID));
        }
        // detectTypes is not called with the given types as this would narrow the cached types
        return !requestedTypes.isEmpty();
    }

    public TLV as(Type type) {

        if (this.types == null) {
            detectTypes(Type.ANY_VALID, Type.INVALID);
        }
        if (this.types.size() == 1 && this.types.contains(type)) {
            return this;
        } else if (type != Type.INVALID && !this.types.contains(Type.INVALID)) {
            try {
                return new TLV(this.getTag(), this.getValue(), type);
            } catch (IllegalArgumentException iae) {
                throw new UnsupportedOperationException(toString() + " cannot be represented as "
                        + Type.toString(type), iae);
            }
        }
        throw new UnsupportedOperationException(toString() + " cannot be represented as " + Type.toString(type));
    }

    public TLV checkExact(byte... expectedData) {

        if (!Arrays.equals(this.data, expectedData)) {
            int pos = 0;
            int length = Math.min(this.data.length, expectedData.length);
            while ((pos < length) && (this.data[pos] == expectedData[pos])) {
                ++pos;
            }
            assert false : toString() + " differs from expected " + StringUtil.toHexString(expectedData, 2)
                    + ", first difference at index " + pos;
        }
        return this;
    }

    public TLV checkExact(ByteSequence expectedData) {

        return checkExact(expectedData.toByteArray());
    }

    public TLV checkExact(String expectedData) {

        return checkExact(StringUtil.parseByteArray(expectedData));
    }

    /**
     * Check if TLV instance is exactly equal to given <code>expectedTLV</code>.<br>
     * Difference to {@link #equals(Object)} is that here index of first difference is reported in assertion failed,
     * <b>together with string representations of both items</b> whilst {@link #equals(Object)} simply returns
     * boolean for
     * comparison result without reporting differences.
     * 
     * @param expectedTLV
     *            TLV instance to compare this instance with.
     */
    public TLV checkExact(TLV expectedTLV) {

        if (!Arrays.equals(this.data, expectedTLV.data)) {
            int pos = 0;
            int length = Math.min(this.data.length, expectedTLV.data.length);
            while ((pos < length) && (this.data[pos] == expectedTLV.data[pos])) {
                ++pos;
            }
            assert false : toString() + " differs from expected " + expectedTLV.toString()
                    + ", first difference at index " + pos;
        }
        return this;
    }

    public TLV checkTag(int... expectedTag) {

        int tag = getTag();
        if (expectedTag.length == 1) {
            // Tags are compared as short, so only the low 16 bits count: 0xDF8101 and 0x1F8101
            // match.
            assert (short) expectedTag[0] == (short) tag : "actual tag (" + tagToString(tag)
                    + ") differs from expected tag (" + tagToString(expectedTag[0]) + ')';
        } else {
            boolean matched = false; // no match, yet
            for (int i = expectedTag.length; (!matched) && (i > 0); --i) {
                matched = (short) expectedTag[i - 1] == (short) tag;
            }
            assert matched : "actual tag (" + tagToString(tag) + ") differs from all expected tags ("
                    + tagsToString(expectedTag) + ')';
        }
        return this;
    }

    public TLV checkValue(byte... expectedValue) {

        byte[] actualValue = getValue();
        // A null expected value matches an empty value.
        boolean matched = (expectedValue == null && actualValue.length == 0) || Arrays.equals(actualValue, expectedValue);
        if (!matched) {
            int pos = 0;
            int length = Math.min(actualValue.length, expectedValue != null ? expectedValue.length : 0);
            while ((pos < length) && (actualValue[pos] == expectedValue[pos])) {
                ++pos;
            }
            assert matched : "actual value " + StringUtil.toHexString(actualValue, 2) + " differs from expected value "
                    + StringUtil.toHexString(expectedValue, 2) + ", first difference at offset " + pos;
        }
        return this;
    }

    public TLV checkValue(ByteSequence expectedValue) {

        return checkValue(expectedValue != null ? expectedValue.toByteArray() : null);
    }

    public TLV checkValue(String expectedValue) {

        return checkValue(StringUtil.parseByteArray(expectedValue));
    }

    public TLV checkValueLength(int expectedLength) {

        int actualLength = getValueLength();
        assert actualLength == expectedLength : "actual value length (" + actualLength
                + ") differs from expected value length (" + expectedLength + ')';
        return this;
    }

    public TLV checkValueMinLength(int minimumLength) {

        int actualLength = getValueLength();
        assert actualLength >= minimumLength : "actual value length (" + actualLength
                + ") is smaller than expected value minimum length (" + minimumLength + ')';
        return this;
    }

    public TLV checkValueMaxLength(int maximumLength) {

        int actualLength = getValueLength();
        assert actualLength <= maximumLength : "actual value length (" + actualLength
                + ") is larger than expected value maximum length (" + maximumLength + ')';
        return this;
    }

    public TLV checkExact(int expectedTag, byte... expectedValue) {

        return checkTag(expectedTag).checkValue(expectedValue);
    }

    public TLV checkExact(int expectedTag, ByteSequence expectedValue) {

        return checkTag(expectedTag).checkValue(expectedValue);
    }

    public TLV checkExact(int expectedTag, String expectedValue) {

        return checkTag(expectedTag).checkValue(expectedValue);
    }

    public TLV checkConstructed() {

        assert this.isConstructed() : toString() + " is not a constructed BER-TLV";
        return this;
    }

    /**
     * Check list of child TLVs containing any TLV of given list of <code>expectedTags</code>.
     * 
     * 
     * @param expectedTags
     *            list of tags one of them has to be present in child TLVs
     * @return {@code this}
     */
    public TLV checkAnyTLV(int... expectedTags) {

        for (TLV t : this) {
            for (int expectedTag : expectedTags) {
                if (t.getTag() == expectedTag) {
                    return this;
                }
            }
        }
        // The check also fails when there are no children or no expected tags.
        assert false : toString() + " has no child TLVs with any of the expected tags (" + tagsToString(expectedTags)
                + ')';
        return this;
    }

    /**
     * Check if list of child TLVs contains all TLVs of given list of <code>expectedTags</code>.
     * 
     * 
     * @param expectedTags
     *            list of tags all have to be present in child TLVs
     * @return {@code this}
     */
    public TLV checkAllTLVs(int... expectedTags) {

        for (int expectedTag : expectedTags) {
            assert find(expectedTag) != null : toString() + " has no child TLV with the expected tag ("
                    + tagToString(expectedTag) + ')';
        }
        return this;
    }

    /**
     * Check if list of child TLVs contains only TLVs of given list of <code>expectedTags</code>.
     * 
     * 
     * @param expectedTags
     *            list of tags all child TLVs have to match
     * @return {@code this}
     */
    public TLV checkOnlyTLVs(int... expectedTags) {

        // continue tagLoop moves on to the next child as soon as a tag matches. A child matching
        // none of the tags fails the assert.
        tagLoop: for (TLV t : this) {
            for (int expectedTag : expectedTags) {
                if (t.getTag() == expectedTag) {
                    continue tagLoop;
                }
            }
            assert false : toString() + " has a child " + t.toString() + " having a tag other than the expected tags ("
                    + tagsToString(expectedTags) + ')';
        }
        return this;
    }

    public TLV checkType(TLV.Type... types) {

        assert this.is(types) : toString() + " is not interpretable as " + TLV.Type.toString(types);
        return this;
    }

    /**
     * Check if a BER-TLV is conform to BER rules.<br>
     * This TLV has to be interpretable as BER-TLV; if it is constructed, all child TLVs are checked as well and
     * child BER-TLVs are checked recursively.
     * 
     * @param strict
     *            if {@code true}, child TLVs interpretable as COMPREHENSION-TLV are accepted as well, otherwise
     *            child TLVs have to be interpretable as BER-TLV
     * @return {@code this}
     */
    public TLV checkBERstrict(boolean strict) {

        checkType(Type.BER_TLV);
        if (isConstructed()) {
            for (TLV t : this) {
                // Children are checked only for constructed TLVs, and only BER children are
                // descended into.
                t.checkType(strict ? new TLV.Type[] {Type.BER_TLV, Type.COMPREHENSION_TLV} : new TLV.Type[] {Type.BER_TLV});
                if (t.is(Type.BER_TLV)) {
                    t.checkBERstrict(strict);
                }
            }
        }
        return this;
    }

    public TLV checkValueByte(int offset, int... expectedValue) {

        byte actualValue = checkValueMinLength(offset + 1).getValueByte(offset);
        int[] expectedValues = expectedValue;
        if (expectedValues.length > 1) {
            // Sorting a copy leaves the caller's array, and the order shown in the message,
            // unchanged. It also puts the extremes at both ends for the range check.
            expectedValues = Arrays.copyOf(expectedValues, expectedValues.length);
            Arrays.sort(expectedValues);
        }
        // The accepted range is -128 to 255, so signed and unsigned notations both work. After the
        // byte cast, 0xFF and -1 expect the same byte.
        if (expectedValues[0] < Byte.MIN_VALUE) {
            throw new IllegalArgumentException("value " + expectedValues[0] + "/0x"
                    + Integer.toHexString(expectedValues[0]).toUpperCase()
                    + " too large for a byte (has more than 8 significant bits)");
        } else if (expectedValues[expectedValues.length - 1] > BYTE_MAX_VALUE_UNSIGNED) {
            throw new IllegalArgumentException("value " + expectedValues[expectedValues.length - 1] + "/0x"
                    + Integer.toHexString(expectedValues[expectedValues.length - 1]).toUpperCase()
                    + " too large for a byte (has more than 8 significant bits)");
        } else if (expectedValues.length == 1) {
            assert (byte) expectedValues[0] == actualValue : "actual value byte (" + StringUtil.toHexString(actualValue, 2)
                    + ") at offset " + offset + " differs from expected value byte ("
                    + StringUtil.toHexString(expectedValues[0], 2) + ')';
        } else {
            boolean matched = false; // no match, yet
            for (int i = expectedValues.length; (!matched) && (i > 0); --i) {
                matched = (byte) expectedValues[i - 1] == actualValue;
            }
            assert matched : "actual value byte (" + StringUtil.toHexString(actualValue, 2) + ") at offset " + offset
                    + " differs from all expected value bytes (" + StringUtil.toHexString(expectedValue, 2) + ')';
        }
        return this;
    }

    public TLV checkValueShort(int offset, int... expectedValue) {

        short actualValue = checkValueMinLength(offset + 2).getValueShort(offset);
        int[] expectedValues = expectedValue;
        if (expectedValues.length > 1) {
            expectedValues = Arrays.copyOf(expectedValues, expectedValues.length);
            Arrays.sort(expectedValues);
        }
        // The accepted range for short is -32768 to 65535.
        if (expectedValues[0] < Short.MIN_VALUE) {
            throw new IllegalArgumentException("value " + expectedValues[0] + "/0x"
                    + Integer.toHexString(expectedValues[0]).toUpperCase()
                    + " too large for a short (has more than 16 significant bits)");
        } else if (expectedValues[expectedValues.length - 1] > SHORT_MAX_VALUE_UNSIGNED) {
            throw new IllegalArgumentException("value " + expectedValues[expectedValues.length - 1] + "/0x"
                    + Integer.toHexString(expectedValues[expectedValues.length - 1]).toUpperCase()
                    + " too large for a short (has more than 16 significant bits)");
        } else if (expectedValues.length == 1) {
            assert (short) expectedValues[0] == actualValue : "actual value short ("
                    + StringUtil.toHexString(actualValue, 4) + ") at offset " + offset + " differs from expected value short ("
                    + StringUtil.toHexString(expectedValues[0], 4) + ')';
        } else {
            boolean matched = false; // no match, yet
            for (int i = expectedValues.length; (!matched) && (i > 0); --i) {
                matched = (short) expectedValues[i - 1] == actualValue;
            }
            assert matched : "actual value short (" + StringUtil.toHexString(actualValue, 4) + ") at offset " + offset
                    + " differs from all expected value shorts (" + StringUtil.toHexString(expectedValue, 4) + ')';
        }
        return this;
    }

    public TLV checkValueInt(int offset, int... expectedValue) {

        int actualValue = checkValueMinLength(offset + 4).getValueInt(offset);
        int[] expectedValues = expectedValue;
        if (expectedValues.length > 1) {
            expectedValues = Arrays.copyOf(expectedValues, expectedValues.length);
            Arrays.sort(expectedValues);
        }
        if (expectedValues.length == 1) {
            assert expectedValues[0] == actualValue : "actual value int (" + StringUtil.toHexString(actualValue, 8)
                    + ") at offset " + offset + " differs from expected value int ("
                    + StringUtil.toHexString(expectedValues[0], 8) + ')';
        } else {
            // binarySearch relies on the sort above, which runs whenever there is more than one
            // value.
            assert Arrays.binarySearch(expectedValues, actualValue) >= 0 : "actual value int ("
                    + StringUtil.toHexString(actualValue, 8) + ") at offset " + offset
                    + " differs from all expected value ints (" + StringUtil.toHexString(expectedValue, 8) + ')';
        }
        return this;
    }

    public TLV checkValueLong(int offset, long... expectedValue) {

        long actualValue = checkValueMinLength(offset + 8).getValueLong(offset);
        long[] expectedValues = expectedValue;
        if (expectedValues.length > 1) {
            expectedValues = Arrays.copyOf(expectedValues, expectedValues.length);
            Arrays.sort(expectedValues);
        }
        if (expectedValues.length == 1) {
            assert expectedValues[0] == actualValue : "actual value long (" + StringUtil.toHexString(actualValue, 16)
                    + ") at offset " + offset + " differs from expected value long ("
                    + StringUtil.toHexString(expectedValues[0], 16) + ')';
        } else {
            assert Arrays.binarySearch(expectedValues, actualValue) >= 0 : "actual value long ("
                    + StringUtil.toHexString(actualValue, 16) + ") at offset " + offset
                    + " differs from all expected value longs (" + StringUtil.toHexString(expectedValue, 16) + ')';
        }
        return this;
    }

    public TLV checkValueByteWithMask(int offset, int mask, int... expectedValue) {

        byte actualValue = checkValueMinLength(offset + 1).getValueByte(offset);
        // The masked actual byte is compared, so an expected value with bits outside the mask
        // never matches.
        actualValue &= (byte) mask;
        int[] expectedValues = expectedValue;
        if (expectedValues.length > 1) {
            expectedValues = Arrays.copyOf(expectedValues, expectedValues.length);
            Arrays.sort(expectedValues);
        }
        if ((mask < Byte.MIN_VALUE) || (mask > BYTE_MAX_VALUE_UNSIGNED)) {
            throw new IllegalArgumentException("mask value " + mask + "/0x" + Integer.toHexString(mask).toUpperCase()
                    + " too large for a byte (has more than 8 significant bits)");
        } else if (expectedValues[0] < Byte.MIN_VALUE) {
            throw new IllegalArgumentException("value " + expectedValues[0] + "/0x"
                    + Integer.toHexString(expectedValues[0]).toUpperCase()
                    + " too large for a byte (has more than 8 significant bits)");
        } else if (expectedValues[expectedValues.length - 1] > BYTE_MAX_VALUE_UNSIGNED) {
            throw new IllegalArgumentException("value " + expectedValues[expectedValues.length - 1] + "/0x"
                    + Integer.toHexString(expectedValues[expectedValues.length - 1]).toUpperCase()
                    + " too large for a byte (has more than 8 significant bits)");
        } else if (expectedValues.length == 1) {
            assert (byte) expectedValues[0] == actualValue : "actual masked value byte ("
                    + StringUtil.toHexString(actualValue, 2) + ") at offset " + offset + " differs from expected value ("
                    + StringUtil.toHexString(expectedValues[0], 2) + ')';
        } else {
            boolean matched = false; // no match, yet
            for (int i = expectedValues.length; (!matched) && (i > 0); --i) {
                matched = (byte) expectedValues[i - 1] == actualValue;
            }
            assert matched : "actual masked value byte (" + StringUtil.toHexString(actualValue, 2) + ") at offset " + offset
                    + " differs from all expected values (" + StringUtil.toHexString(expectedValue, 2) + ')';
        }
        return this;
    }

    public TLV checkValueShortWithMask(int offset, int mask, int... expectedValue) {

        short actualValue = checkValueMinLength(offset + 2).getValueShort(offset);
        actualValue &= (short) mask;
        int[] expectedValues = expectedValue;
        if (expectedValues.length > 1) {
            expectedValues = Arrays.copyOf(expectedValues, expectedValues.length);
            Arrays.sort(expectedValues);
        }
        if ((mask < Short.MIN_VALUE) || (mask > SHORT_MAX_VALUE_UNSIGNED)) {
            throw new IllegalArgumentException("mask value " + mask + "/0x" + Integer.toHexString(mask).toUpperCase()
                    + " too large for a short (has more than 16 significant bits)");
        } else if (expectedValues[0] < Short.MIN_VALUE) {
            throw new IllegalArgumentException("value " + expectedValues[0] + "/0x"
                    + Integer.toHexString(expectedValues[0]).toUpperCase()
                    + " too large for a short (has more than 16 significant bits)");
        } else if (expectedValues[expectedValues.length - 1] > SHORT_MAX_VALUE_UNSIGNED) {
            throw new IllegalArgumentException("value " + expectedValues[expectedValues.length - 1] + "/0x"
                    + Integer.toHexString(expectedValues[expectedValues.length - 1]).toUpperCase()
                    + " too large for a short (has more than 16 significant bits)");
        } else if (expectedValues.length == 1) {
            assert (short) expectedValues[0] == actualValue : "actual masked value short ("
                    + StringUtil.toHexString(actualValue, 4) + ") at offset " + offset + " differs from expected value ("
                    + StringUtil.toHexString(expectedValues[0], 4) + ')';
        } else {
            boolean matched = false; // no match, yet
            for (int i = expectedValues.length; (!matched) && (i > 0); --i) {
                matched = (short) expectedValues[i - 1] == actualValue;
            }
            assert matched : "actual masked value short (" + StringUtil.toHexString(actualValue, 4) + ") at offset " + offset
                    + " differs from all expected values (" + StringUtil.toHexString(expectedValue, 4) + ')';
        }
        return this;
    }

    public TLV checkValueIntWithMask(int offset, int mask, int... expectedValue) {

        int actualValue = checkValueMinLength(offset + 4).getValueInt(offset) & mask;
        int[] expectedValues = expectedValue;
        if (expectedValues.length > 1) {
            expectedValues = Arrays.copyOf(expectedValues, expectedValues.length);
            Arrays.sort(expectedValues);
        }
        if (expectedValues.length == 1) {
            assert expectedValues[0] == actualValue : "actual masked value int (" + StringUtil.toHexString(actualValue, 8)
                    + ") at offset " + offset + " differs from expected value ("
                    + StringUtil.toHexString(expectedValues[0], 8) + ')';
        } else {
            assert Arrays.binarySearch(expectedValues, actualValue) >= 0 : "actual masked value int ("
                    + StringUtil.toHexString(actualValue, 8) + ") at offset " + offset + " differs from all expected values ("
                    + StringUtil.toHexString(expectedValue, 8) + ')';
        }
        return this;
    }

    public TLV checkValueLongWithMask(int offset, long mask, long... expectedValue) {

        long actualValue = checkValueMinLength(offset + 8).getValueLong(offset) & mask;
        long[] expectedValues = expectedValue;
        if (expectedValues.length > 1) {
            expectedValues = Arrays.copyOf(expectedValues, expectedValues.length);
            Arrays.sort(expectedValues);
        }
        if (expectedValues.length == 1) {
            assert expectedValues[0] == actualValue : "actual masked value long (" + StringUtil.toHexString(actualValue, 16)
                    + ") at offset " + offset + " differs from expected value ("
                    + StringUtil.toHexString(expectedValues[0], 16) + ')';
        } else {
            assert Arrays.binarySearch(expectedValues, actualValue) >= 0 : "actual masked value long ("
                    + StringUtil.toHexString(actualValue, 16) + ") at offset " + offset + " differs from all expected values ("
                    + StringUtil.toHexString(expectedValue, 16) + ')';
        }
        return this;
    }

    public TLV checkValueRange(int offset, byte... expectedData) {

        if (expectedData == null) {
            expectedData = EMPTY_ARRAY;
        }
        byte[] actualRange = getValueRange(offset, expectedData.length);
        boolean matched = Arrays.equals(actualRange, expectedData);
        if (!matched) {
            int pos = 0;
            int length = Math.min(actualRange.length, expectedData.length);
            while ((pos < length) && (actualRange[pos] == expectedData[pos])) {
                ++pos;
            }
            assert matched : "actual value range " + StringUtil.toHexString(actualRange, 2)
                    + " differs from expected value range " + StringUtil.toHexString(expectedData, 2)
                    + ", first difference at offset " + pos;
        }
        return this;
    }

    public TLV checkValueRange(int offset, ByteSequence expectedData) {

        return checkValueRange(offset, expectedData != null ? expectedData.toByteArray() : null);
    }

    public TLV checkValueRange(int offset, String expectedData) {

        return checkValueRange(offset, StringUtil.parseByteArray(expectedData));
    }

    @Override
    public Iterator<TLV> iterator() {

        return new Iterator<TLV>() {

            // The children are fetched once, when the iterator is created.
            private TLV[] tlvs = getValues();
            private int current = 0;

            @Override
            public boolean hasNext() {

                return (current < this.tlvs.length);
            }

            @Override
            public TLV next() {

                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return this.tlvs[current++];
            }

            @Override
            public void remove() {

                throw new UnsupportedOperationException("TLV is immutable");
            }
        };
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public byte[] toByteArray() {

        return Arrays.copyOf(this.data, this.data.length);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int getLength() {

        return this.data.length;
    }

    @Override
    public boolean equals(Object other) {

        // Only the encoded bytes count; cached types do not, in line with hashCode.
        return (other instanceof TLV && Arrays.equals(this.data, ((TLV) other).data));
    }

    @Override
    public int hashCode() {

        /*
         * implementation operates on local vars
         */
        int h = this.hash;
        // 0 means the hash has not been computed yet, so a hash that is really 0 is computed again
        // on every call.
        if (h == 0) {
            byte[] data = this.data;
            int len = data.length;
            for (int idx = 0; idx < len; idx++) {
                h = 31*h + data[idx];
            }
            this.hash = h;
        }
        return h;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        // On a TLV whose cache does not hold INVALID, is() clears and re-detects the cached types.
        if (is(Type.INVALID)) {
            // not-a-valid-TLV[<data>|<value>]
            sb.append(Type.INVALID).append('[').append(StringUtil.toHexString(this.data, 2));
        } else {
            // TLV[<tag>|<value>] or TLV[<tag>|<tlv>|<tlv>|...|<tlv>]
            sb.append("TLV[").append(tagToString(getTag()));
        }
        // Children are listed only for constructed BER-TLVs that pass the BER check; otherwise the
        // raw value is printed.
        if (this.isConstructed() && this.isBERstrict(true)) {
            TLV[] children = this.childTLVs != null ? this.childTLVs : this.getValues();
            if (children.length > 0) {
                for (TLV t : children) {
                    sb.append('|').append(t.toString());
                }
            } else {
                sb.append('|').append(StringUtil.toHexString(EMPTY_ARRAY, 2));
            }
        } else {
            sb.append('|').append(StringUtil.toHexString(this.getValue(), 2));
        }
        sb.append(']');
        return sb.toString();
    }

    // helper methods for construction/instantiation

    /**
     * Get the set of {@link TLV.Type}s this TLV instance can be interpreted as.
     * 
     * 
     * @param types
     *            types of interest
     * @return set of types the TLV can be interpreted as (if input was not matching a certain type, the type is
     *         'missing' in output)
     */
    // The information is cached in the TLV instance.
    private EnumSet<TLV.Type> detectTypes(TLV.Type... types) {

        // detect possible types of this TLV
        if (this.types == null) {
            // The first call fixes the cache to the types asked for. Later calls can only narrow
            // it, so a call with a narrow filter drops the other types for good; only is()
            // re-detects. The returned set is the cache itself, so changing it changes this TLV's
            // types.
            this.types = detectTypes(this.data, 0, false, types);
        } else {
            this.types.retainAll(Type.asSet(types));
        }
        return this.types;
    }

    /**
     * Get the set of TLV types this (part of a) <code>byte[]</code> array might be interpreted as.
     * 
     * 
     * @param data
     *            the (part of a) <code>byte[]</code> array to be validated
     * @param offset
     *            offset where to start detection
     * @param partial
     *            if {@code false}, the TLV at <code>offset</code> has to end exactly at the end of the array
     * @param types
     *            types of interest
     * @return set of types the data can be interpreted as (if input was not matching a certain type, the type is
     *         'missing' in output)
     */
    private static EnumSet<TLV.Type> detectTypes(byte[] data, final int offset, final boolean partial,
            TLV.Type... types) {

        EnumSet<TLV.Type> result = EnumSet.noneOf(TLV.Type.class);
        EnumSet<TLV.Type> possibleTypes = Type.asSet(types);
        EnumMap<TLV.Type, Quadruple<Integer, Integer, Integer, Integer>> infoMap;
        Quadruple<Integer, Integer, Integer, Integer> info;

        // Only valid types are asked for, so the INVALID fallback of decodeTagAndLength is
        // filtered out. An empty map therefore means no valid header decodes at this offset. Only
        // then can INVALID be reported, so INVALID never appears next to a valid type.
        infoMap = decodeTagAndLength(data, offset, Type.ANY_VALID);
        if (infoMap.isEmpty()) {
            if (possibleTypes.contains(Type.INVALID)) {
                result.add(Type.INVALID);
            }
        } else {
            infoMap.keySet().retainAll(possibleTypes);
            // check for suitable lengths
            if ((info = infoMap.get(Type.BER_TLV)) != null) {
                // Indefinite length gives no size in the header. The end is found by walking the
                // children to their 00 00, and any malformed child drops BER-TLV.
                if (info.element3 == -1) {
                    try {
                        int actualLength =
                                verifyIndefiniteLengthValue(data, offset + (info.element2 + info.element4));
                        // verifyIndefiniteLengthValue returns an absolute offset, so it is
                        // compared with the array length directly.
                        if (!partial && (data.length != actualLength)) {
                            infoMap.remove(Type.BER_TLV);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        infoMap.remove(Type.BER_TLV);
                    }
                } else if (!partial
                        && (data.length != offset + (info.element2 + info.element4) + (info.element3))) {
                    infoMap.remove(Type.BER_TLV);
                }
            }
            // With partial false, every remaining type must end exactly at the array end. Data
            // with trailing bytes after a decodable header therefore yields an empty set here, not
            // INVALID.
            if (!partial) {
                if (((info = infoMap.get(Type.COMPREHENSION_TLV)) != null)
                        && (data.length != offset + (info.element2 + info.element4) + (info.element3))) {
                    infoMap.remove(Type.COMPREHENSION_TLV);
                }
                if (((info = infoMap.get(Type.COMPACT_TLV)) != null)
                        && (data.length != offset + (info.element2 + info.element4) + (info.element3))) {
                    infoMap.remove(Type.COMPACT_TLV);
                }
                if (((info = infoMap.get(Type.SIMPLE_TLV)) != null)
                        && (data.length != offset + (info.element2 + info.element4) + (info.element3))) {
                    infoMap.remove(Type.SIMPLE_TLV);
                }
                if (((info = infoMap.get(Type.DGI)) != null)
                        && (data.length != offset + (info.element2 + info.element4) + (info.element3))) {
                    infoMap.remove(Type.DGI);
                }
            }

            result.addAll(infoMap.keySet());
        }
        return result;
    }

    /**
     * Try to decode tag and length at the given offset for the specified encodings.
     * 
     * @param data
     *            data to interpret as {@link TLV}s
     * @param offset
     *            offset
     * @param types
     *            encoding type of interest
     * @return for each matching type: tag, tag field length, value length (-1 for indefinite length) and length field
     *         length
     */
    private static EnumMap<TLV.Type, Quadruple<Integer, Integer, Integer, Integer>> decodeTagAndLength(byte[] data,
            final int offset, TLV.Type... types) {

        EnumMap<TLV.Type, Quadruple<Integer, Integer, Integer, Integer>> result =
                new EnumMap<TLV.Type, Quadruple<Integer, Integer, Integer, Integer>>(TLV.Type.class);
        EnumSet<TLV.Type> possibleTypes = Type.asSet(types);
        int zPos = offset;
        int tag;
        int tagLength;
        int len;
        int lenLength;

        try { // BER_TLV
            zPos = offset;
            tag = 0x000000FF & data[zPos++];
            tagLength = 1;
            // In a BER tag, a first byte with its low five bits all set means more tag bytes
            // follow. Each of those has bit 8 set except the last. Example: 9F 27 gives tag 0x9F27
            // with tag length 2, and 5F 81 01 gives 0x5F8101 with tag length 3.
            if ((tag & 0x0000001F) == 0x0000001F) {
                tag = tag << 8 | (0x000000FF & data[zPos++]);
                tagLength++;
                while ((tag & 0x00000080) != 0) { // check if bit 8 is set in the last tag byte
                    // A fourth tag byte with bit 8 still set would need a fifth byte. The
                    // exception is caught below and only leaves BER-TLV out.
                    if ((tag & 0xFF000000) != 0) {
                        // cannot use BER-TLV with more than four bytes for tag ...
                        throw new UnsupportedOperationException("cannot decode BER-TLV tag values using more than "
                                + 4 + " bytes");
                    }
                    tag = tag << 8 | (0x000000FF & data[zPos++]);
                    tagLength++;
                }
            }
            len = 0x000000FF & data[zPos++];
            lenLength = 1;
            // Length byte 80 marks indefinite length, stored as -1. Above 80, the low seven bits
            // count the following length bytes, at most four. Example: 82 01 00 gives length 256
            // with a length field size of 3.
            if (len == 0x00000080) {
                len = -1; // no-length-byte
            } else if (len > 0x00000080) {
                lenLength += len & 0x0000007F;
                len = 0;
                if (lenLength > 5) {
                    // cannot decode BER-TLV with more than 5 bytes for length field ...
                    throw new UnsupportedOperationException("cannot decode BER-TLV length values using more than "
                            + 5 + " bytes");
                }
                for (int i = 1; i < lenLength; ++i) {
                    len = len << 8 | (0x000000FF & data[zPos++]);
                }
                // Four length bytes with the top bit set overflow the int to a negative value.
                if (len < 0) { // cannot decode BER-TLV with more than 31 significant bits in the length value
                    throw new UnsupportedOperationException(
                            "decoded BER-TLV length value has more than 31 significant bits");
                }
            }
            // try to access last value byte if len is valid
            @SuppressWarnings("unused")
            byte dummySinceUnused = data[offset + tagLength + lenLength + len - 1];
            // The unused read above turns a value running past the array end into an
            // IndexOutOfBoundsException, which is caught below. So BER-TLV is recorded only when
            // the whole declared value is present; for indefinite length the read only touches the
            // header. The tuple is tag, tag field size, value length, length field size.
            result.put(Type.BER_TLV, new Quadruple<Integer, Integer, Integer, Integer>(tag, tagLength, len, lenLength));
        } catch (IndexOutOfBoundsException exc) {
            // do not add BER_TLV if an exception occurs ...
        } catch (UnsupportedOperationException exc) {
            // do not add BER_TLV if an exception occurs ...
        }

        try { // COMPREHENSION_TLV
            zPos = offset;
            tag = (0x000000FF & data[zPos++]);

            // Tags 00, 80 and FF are not accepted as COMPREHENSION-TLV. A first byte of 7F starts
            // a three-byte tag 7F xx yy.
            if ((tag != 0x00) && (tag != 0x80) && (tag != 0xFF)) {
                if (tag != 0x7F) {
                    tagLength = 1;
                } else {
                    tag = ((tag << 8 | (0x000000FF & data[zPos++])) << 8) | (0x000000FF & data[zPos++]);
                    tagLength = 3;
                }
                len = 0x000000FF & data[zPos++];
                lenLength = 1;
                // Length byte 81, 82 or 83 is followed by one, two or three length bytes. Any
                // other value from 80 upward leaves len at -1.
                if (len >= 0x00000080) {
                    switch (len) {
                    case 0x00000081:
                        len = 0x000000FF & data[zPos++];
                        lenLength = 2;
                        break;
                    case 0x00000082:
                        len = (0x000000FF & data[zPos++]) << 8 | (0x000000FF & data[zPos++]);
                        lenLength = 3;
                        break;
                    case 0x00000083:
                        len = ((0x000000FF & data[zPos++]) << 8 | (0x000000FF & data[zPos++])) << 8
                                | (0x000000FF & data[zPos++]);
                        lenLength = 4;
                        break;
                    default:
                        len = -1; // no-length-byte
                    }
                }
                // Only a positive length is recorded. A zero or unsupported length leaves
                // COMPREHENSION-TLV out.
                if (len > 0) {
                    // try to access last value byte if len is valid
                    @SuppressWarnings("unused")
                    byte dummySinceUnused = data[offset + tagLength + lenLength + len - 1];
                    result.put(Type.COMPREHENSION_TLV, new Quadruple<Integer, Integer, Integer, Integer>(tag, tagLength,
                            len, lenLength));
                }
            }
        } catch (IndexOutOfBoundsException exc) {
            // do not add COMPREHENSION_TLV if an exception occurs ...
        }

        try { // COMPACT_TLV
            zPos = offset;
            // One byte holds both fields: 43 is tag 4 with a 3-byte value. The length field size
            // is 0 because the length shares the tag byte.
            tag = (0xF0 & data[zPos]) >> 4; // values: [0, 15]
            len = (0x0F & data[zPos]); // values: [0, 15]
            // try to access last value byte if len is valid
            @SuppressWarnings("unused")
            byte dummySinceUnused = data[offset + 1 + len - 1];
            result.put(Type.COMPACT_TLV, new Quadruple<Integer, Integer, Integer, Integer>(tag, 1, len, 0));
        } catch (IndexOutOfBoundsException exc) {
            // do not add COMPACT_TLV if an exception occurs ...
        }

        try { // SIMPLE_TLV
            zPos = offset;
            tag = (0x000000FF & data[zPos++]);
            // Tags 00 and FF are not accepted. Length byte FF announces a two-byte big-endian
            // length, so FF 01 00 means 256 with a length field size of 3. The mask after the
            // shift drops the sign bits of the high byte.
            if ((tag != 0x00) && (tag != 0xFF)) {
                len = (0x000000FF & data[zPos++]);
                if (len != 0xFF) {
                    lenLength = 1;
                } else {
                    len = (data[zPos] << 8 & 0x0000FF00) | (0x000000FF & data[zPos + 1]);
                    lenLength = 3;
                }
                // try to access last value byte if len is valid
                @SuppressWarnings("unused")
                byte dummySinceUnused = data[offset + 1 + lenLength + len - 1];
                result.put(Type.SIMPLE_TLV, new Quadruple<Integer, Integer, Integer, Integer>(tag, 1, len, lenLength));
            }
        } catch (IndexOutOfBoundsException exc) {
            // do not add SIMPLE_TLV if an exception occurs ...
        }

        try { // DGI
            zPos = offset;
            // Any two-byte tag is accepted. The length follows the same one-byte or
            // FF-plus-two-bytes scheme as SIMPLE-TLV.
            tag = (0x000000FF & data[zPos++]) << 8 | (0x000000FF & data[zPos++]);
            len = (0x000000FF & data[zPos++]);
            if (len != 0xFF) {
                lenLength = 1;
            } else {
                len = (data[zPos] << 8 & 0x0000FF00) | (0x000000FF & data[zPos + 1]);
                lenLength = 3;
            }
            // try to access last value byte if len is valid
            @SuppressWarnings("unused")
            byte dummySinceUnused = data[offset + 2 + lenLength + len - 1];
            result.put(Type.DGI, new Quadruple<Integer, Integer, Integer, Integer>(tag, 2, len, lenLength));
        } catch (IndexOutOfBoundsException exc) {
            // do not add DGI if an exception occurs ...
        }

        // fall back to INVALID if no valid encoding was detected
        if (result.isEmpty()) {
            // This entry is added only when no valid type decoded. The zero tuple gives tag 0 and
            // header length 0, so callers treat the whole data as the value.
            result.put(Type.INVALID, new Quadruple<Integer, Integer, Integer, Integer>(0, 0, 0, 0));
        }
        // Filtering happens last. INVALID is therefore returned only to callers that asked for it,
        // and only when nothing valid decoded, even among types they did not ask for.
        result.keySet().retainAll(possibleTypes);
        return result;
    }

    /**
     * Verify validity of the value of an indefinite length BER-TLV starting at the given offset and return the offset
     * behind its <em>end-of-contents-octets</em> <code><b>00 00</b></code>.<br>
     * The child TLVs have to be BER-TLVs or COMPREHENSION-TLVs. If both interpretations are possible with different
     * lengths, both paths are tried.
     * 
     * @param data
     *            data to be checked for correctness (all segments are checked).
     * @param offset
     *            start position to begin search for next BER-TLV
     * @return offset behind the end-of-contents TLV
     */
    private static int verifyIndefiniteLengthValue(byte[] data, int offset) {

        EnumMap<TLV.Type, Quadruple<Integer, Integer, Integer, Integer>> dummyInfo;
        Quadruple<Integer, Integer, Integer, Integer> info;
        int expectedTag = (int) 1;
        int expectedLen;
        Type detectedType;
        expectedLen = -1;
        // Starting with tag 1 and length -1 forces at least one pass. The loop ends only in two
        // ways: a case-1 end-of-contents TLV 00 00 was consumed, or case 2 resolved the rest of
        // this value through recursion and set both values to 0.
        while ((expectedTag != 0) || (expectedLen != 0)) {
            dummyInfo = decodeTagAndLength(data, offset, Type.BER_TLV, Type.COMPREHENSION_TLV);
            switch (dummyInfo.keySet().size()) {
            // This is thrown as IndexOutOfBoundsException deliberately. detectTypes,
            // Node.decodeInternal and the case-2 branch below catch exactly that type and treat it
            // as a malformed value rather than a failure.
            case 0:
                // no BER or COMPREHENSION -> to be catched for fault-tolerant behaviour ...
                throw new IndexOutOfBoundsException("not a BER/COMPREHENSION-TLV at offset " + offset);
            case 1:
                detectedType = dummyInfo.keySet().iterator().next();
                info = dummyInfo.get(detectedType);
                switch (detectedType) {
                // End-of-contents 00 00 always lands in this case, because COMPREHENSION-TLV
                // decoding rejects tag 00. A nested indefinite child recurses and resumes behind
                // its own 00 00. expectedLen stays -1 in that case, so the loop goes on.
                case BER_TLV:
                    expectedTag = info.element1;
                    expectedLen = info.element3;
                    if (expectedLen == -1) {
                        offset = verifyIndefiniteLengthValue(data, offset + (info.element2 + info.element4));
                    } else {
                        offset += (info.element2 + info.element4) + expectedLen;
                    }

                    break;
                case COMPREHENSION_TLV:
                    expectedTag = info.element1;
                    expectedLen = info.element3;
                    offset += (info.element2 + info.element4) + expectedLen;
                    break;
                default:
                    throw new IllegalStateException("TLV implementation seems to be broken - detected type "
                            + detectedType + " is neither " + Type.BER_TLV + " nor " + Type.COMPREHENSION_TLV);

                }
                break;
            case 2:
                // both interpretations possible
                Quadruple<Integer, Integer, Integer, Integer> berInfo = dummyInfo.get(Type.BER_TLV);
                Quadruple<Integer, Integer, Integer, Integer> compInfo = dummyInfo.get(Type.COMPREHENSION_TLV);

                // Equal total sizes mean both readings step to the same next offset, so no
                // branching is needed. expectedTag and expectedLen keep their previous values and
                // the loop continues.
                if ((berInfo.element2 + berInfo.element4) + (berInfo.element3) == (compInfo.element2
                        + compInfo.element4)
                        + (compInfo.element3)) {
                    offset += (berInfo.element2 + berInfo.element4) + (berInfo.element3);
                } else {
                    IndexOutOfBoundsException exception = null;
                    int berEnd;
                    int compEnd;
                    // Each recursive call here verifies all remaining siblings up to this value's
                    // end-of-contents. So berEnd and compEnd are candidate ends of the whole
                    // value, not of one child, and -1 marks a reading that failed.
                    try {
                        berEnd = verifyIndefiniteLengthValue(data, offset + (berInfo.element2 + berInfo.element4)
                                + (berInfo.element3));
                        // The recursion already consumed the end-of-contents, so both values are
                        // zeroed to leave the loop after this case.
                        expectedLen = 0;
                        expectedTag = 0;
                    } catch (IndexOutOfBoundsException e) {
                        berEnd = -1;
                        exception = e;
                    }
                    try {
                        compEnd = verifyIndefiniteLengthValue(data, offset + (compInfo.element2 + compInfo.element4)
                                + (compInfo.element3));
                        expectedLen = 0;
                        expectedTag = 0;
                    } catch (IndexOutOfBoundsException e) {
                        compEnd = -1;
                        exception = e;
                    }
                    // If both readings fail, the last failure is rethrown. If both succeed at
                    // different ends, the result cannot be resolved and IllegalStateException is
                    // raised; the IndexOutOfBoundsException handlers of the callers do not catch
                    // it.
                    if (berEnd == compEnd) {
                        if (berEnd != -1) {
                            offset = berEnd;
                        } else {
                            throw exception;
                        }
                    } else if (berEnd == -1) {
                        offset = compEnd;
                    } else if (compEnd == -1) {
                        offset = berEnd;
                    } else {
                        throw new IllegalStateException("ambiguous end of indefinite length BER-TLV detected");
                    }
                }
                break;
            default:
                throw new IllegalStateException(
                        "TLV implementation seems to be broken - " + dummyInfo.keySet().size() + " out of 2 types "
                                + "detected at offset " + offset + ": " + LogUtil.toString(dummyInfo.keySet()));
            }
        }
        return offset;
    }

    /**
     * Build one <code>byte[]</code> array representation of TLV from the given parts.
     * 
     * 
     * @param type
     *            TLV type to encode
     * @param tagData
     *            tag part of TLV
     * @param lengthData
     *            length part of TLV
     * @param valueData
     *            value part of TLV
     * @return one <code>byte[]</code> representation of TLV
     */
    private static byte[] encode(TLV.Type type, Pair<byte[], Integer> tagData, Pair<byte[], Integer> lengthData,
            byte[] valueData) {

        // The result starts as a copy of the tag bytes, padded with zeros to the full size.
        byte[] result = Arrays.copyOf(tagData.element1, tagData.element2 + lengthData.element2 + valueData.length);
        if (type == Type.COMPACT_TLV) {
            // COMPACT-TLV has no separate length field. The tag is already in the high nibble and
            // the length is ORed into the low nibble, so tag 4 with 3 value bytes gives 43.
            result[0] |= lengthData.element1[0];
        } else {
            System.arraycopy(lengthData.element1, 0, result, tagData.element2, lengthData.element2);
        }
        System.arraycopy(valueData, 0, result, tagData.element2 + lengthData.element2, valueData.length);
        return result;
    }

    /**
     * Build list of {@code byte[]}s from list of Strings
     * 
     * @param values array of hex encoded values
     * @return array of {@code byte[]}s
     */
    private static byte[][] toByteArrays(String... values) {

        // null gives no arrays, and each string is parsed on its own.
        byte[][] valueParts = new byte[(values != null ? values.length : 0)][];
        int index = 0;
        if (values != null) {
            for (String value : values) {
                valueParts[index++] = StringUtil.parseByteArray(value);
            }
        }
        return valueParts;
    }

    /**
     * Build a single <code>byte[]</code> array from a list of separated segments.
     * 
     * @param segments
     *            list of segments
     * @return single <code>byte[]</code> containing all segments
     */
    private static byte[] join(byte[]... segments) {

        int totalLength = 0;
        for (byte[] segment : segments) {
            totalLength += segment.length;
        }

        byte[] tmpData = new byte[totalLength];
        int currentIndex = 0;

        for (byte[] segment : segments) {
            System.arraycopy(segment, 0, tmpData, currentIndex, segment.length);
            currentIndex += segment.length;
        }
        return tmpData;
    }

    /**
     * Build a <code>byte[]</code> array from a list of separated {@link ByteSequence} segments.
     * 
     * @param segments
     *            list of {@link ByteSequence} segments to join
     * @return single <code>byte[]</code> containing all segments
     */
    private static byte[] join(ByteSequence... segments) {

        // build array of all segments
        byte[][] segmentArray = new byte[segments.length][];
        int index = 0;
        // a null segment is taken as empty array
        for (ByteSequence segment : segments) {
            // A null segment contributes nothing.
            segmentArray[index++] = (segment != null ? segment.toByteArray() : EMPTY_ARRAY);
        }
        return join(segmentArray);
    }

    /**
     * Build a <code>byte[]</code> array from a list of separated <code>byte[]</code> or {@link ByteSequence} segments
     * inside an ArrayList
     * 
     * @param segments
     *            list of segments in ArrayList
     * @return single <code>byte[]</code> containing all segments
     */
    private static byte[] join(ArrayList<?> segments) {

        // build array of all segments
        byte[][] segmentArray = new byte[segments.size()][];
        int index = 0;
        for (Object segment : segments) {
            // Elements must be byte[] or ByteSequence. TLVs contribute their full encoding.
            segmentArray[index++] =
                    (segment instanceof ByteSequence ? ((ByteSequence) segment).toByteArray() : (byte[]) segment);
        }
        return join(segmentArray);
    }

    // static helper methods

    /**
     * Convert the value into a 'LV' representation using a BER-TLV length field.
     * 
     * @param value
     *            value to be converted, null is supported as empty value
     * @return length and value, always a new array
     */
    public static byte[] lvEncode(byte[] value) {

        int length = (value != null ? value.length : 0);
        // Example: a 200-byte value gives 81 C8 followed by the 200 bytes. null is an empty value
        // and gives 00.
        byte[] lengthData = getLengthBytes(length, Type.BER_TLV).get(Type.BER_TLV).element1;
        byte[] result = Arrays.copyOf(lengthData, lengthData.length + length);
        if (value != null) {
            System.arraycopy(value, 0, result, lengthData.length, length);
        }
        return result;
    }

    /**
     * Convert the value into a 'LV' representation using a BER-TLV length field.
     * 
     * @param value
     *            value to work with, <code>null</code> input will be interpreted as empty value
     * @return length and value, always a new array
     */
    public static byte[] lvEncode(ByteSequence value) {

        return lvEncode(value != null ? value.toByteArray() : null);
    }

    /**
     * @param value
     *            hex encoded value
     * @return length and value, always a new array
     */
    public static byte[] lvEncode(String value) {

        return lvEncode(StringUtil.parseByteArray(value));
    }

    /**
     * Convert the concatenated values into a 'LV' representation using a BER-TLV length field.
     * 
     * @param values
     *            value list ({@code byte[]}, {@link ByteSequence}, {@link ByteSequence}[] or hex encoded strings),
     *            <code>null</code> elements are skipped
     * @return length and value, always a new array
     */
    public static byte[] lvEncode(Object... values) {

        Bytes buffer = new Bytes();

        for (Object currentValue : values) {
            if (currentValue instanceof byte[]) {
                buffer.append((byte[]) currentValue);
            } else if (currentValue instanceof ByteSequence) {
                buffer.append((ByteSequence) currentValue);
            } else if (currentValue instanceof ByteSequence[]) {
                // TLV[] also lands here, since an array of TLV is a ByteSequence array. Null
                // elements add nothing.
                for (ByteSequence subValue : (ByteSequence[]) currentValue) {
                    buffer.append(subValue != null ? subValue.toByteArray() : EMPTY_ARRAY);
                }
            } else if (currentValue instanceof String) {
                buffer.append((String) currentValue);
            } else if (currentValue != null) {
                throw new IllegalArgumentException("cannot decode an instance of "
                        + ClassUtil.getSimpleClassName(currentValue.getClass()) + " into a sequence of bytes");
            }
        }
        return lvEncode(buffer);
    }

    /**
     * Decode TLVs from <code>byte[]</code> array.
     * 
     * @param data
     *            TLV in <code>byte[]</code> format
     * @return child TLV array
     */
    public static TLV[] decode(byte[] data) {

        return data != null ? decode(data, 0, data.length, Type.ANY_VALID, Type.INVALID) : new TLV[0];
    }

    /**
     * Decode TLVs of given {@link Type}s from <code>byte[]</code> array.
     * 
     * @param data
     *            TLV in <code>byte[]</code> format
     * @param types
     *            enforce certain interpretation type for TLV instances
     * @return child TLV array
     */
    public static TLV[] decode(byte[] data, Type... types) {

        return data != null ? decode(data, 0, data.length, types) : new TLV[0];
    }

    /**
     * Decode TLVs from <code>byte[]</code> array.
     * 
     * @param data
     *            TLV in <code>byte[]</code> format
     * @param offset
     *            offset
     * @param length
     *            length
     * @return child TLV array
     */
    public static TLV[] decode(byte[] data, int offset, int length) {

        return decode(data, offset, length, Type.ANY_VALID, Type.INVALID);
    }

    /**
     * Decode TLVs of given {@link Type}s from <code>byte[]</code> array.
     * 
     * @param data
     *            TLV in <code>byte[]</code> format
     * @param offset
     *            offset
     * @param length
     *            length
     * @param types
     *            enforce certain interpretation type for TLV instances
     * @return child TLV array
     */
    @SuppressFBWarnings(value = "DLS_DEAD_LOCAL_STORE", justification = "done on purpose for array boundary check")
    public static TLV[] decode(byte[] data, int offset, int length, Type... types) {

        // early exit if no data available
        if (length == 0) {
            return new TLV[0];
        }
        // Without this read, copyOfRange would pad a range past the array end with zeros instead
        // of throwing.
        byte dummy = data[offset + length - 1]; // just access the last byte as boundary check
        byte[] tmpData = Arrays.copyOfRange(data, offset, offset + length); // does a copy of the real part ...
        // The root carries no TLV. Each level of children holds the alternative readings of the
        // next TLV.
        Node root = new Node(null); // this is the initial node without a TLV
        root = Node.decode(root, tmpData, 0, types);
        // build list of all leaf TLVs as result
        ArrayList<TLV> leaves = new ArrayList<TLV>();

        // null means no reading of the requested types covers the data. When INVALID is allowed,
        // an undecodable part becomes an INVALID TLV instead.
        if (root == null) {
            throw new IllegalArgumentException(StringUtil.toHexString(tmpData, 2) + " is not interpretable as chain of "
                    + Type.toString(types));
        }
        // Only the first path of the tree is returned, following the first child at each level.
        for (TLV leaf : root) {
            leaves.add(leaf);
        }
        return leaves.toArray(new TLV[leaves.size()]);
    }

    /**
     * Decode TLVs from <code>ByteSequence</code>.
     * 
     * @param data
     *            TLV in {@link ByteSequence} format
     * @return child TLV array
     */
    public static TLV[] decode(ByteSequence data) {

        TLV[] result;
        if (data == null) {
            result = new TLV[0];
        } else if (data instanceof TLV) {
            result = new TLV[] {(TLV) data};
        } else {
            result = decode(data.toByteArray());
        }
        return result;
    }

    /**
     * Decode TLVs of given {@link Type}s from <code>ByteSequence</code>.
     * 
     * @param data
     *            TLV in {@link ByteSequence} format
     * @param types
     *            enforce certain interpretation type for TLV instances
     * @return child TLV array
     */
    public static TLV[] decode(ByteSequence data, Type... types) {

        return data != null ? decode(data.toByteArray(), types) : new TLV[0];
    }

    /**
     * Decode TLVs from hex encoded string.
     * 
     * @param data
     *            TLV in hex-encoded format
     * @return child TLV array
     */
    public static TLV[] decode(String data) {

        return data != null ? decode(StringUtil.parseByteArray(data)) : new TLV[0];
    }

    /**
     * Decode TLVs of given {@link Type}s from hex encoded string.
     * 
     * @param data
     *            TLV in hex-encoded format
     * @param types
     *            enforce certain interpretation type for TLV instances
     * @return child TLV array
     */
    public static TLV[] decode(String data, Type... types) {

        return data != null ? decode(StringUtil.parseByteArray(data), types) : new TLV[0];
    }

    /**
     * Build the tag encodings for the given tag.
     * 
     * @param tag
     *            value of tag
     * @param types
     *            types of interest
     * @return possible tag bytes per type
     */
    private static EnumMap<TLV.Type, Pair<byte[], Integer>> getTagBytes(int tag, Type... types) {

        EnumMap<TLV.Type, Pair<byte[], Integer>> result = new EnumMap<TLV.Type, Pair<byte[], Integer>>(TLV.Type.class);
        EnumSet<TLV.Type> possibleTypes = Type.asSet(types);
        byte[] tmpData;
        // standard tag in all formats
        if ((tag & ~0x000000FF) == 0) {
            tmpData = new byte[] {(byte) tag};
        } else if ((tag & ~0x0000FFFF) == 0) {
            tmpData = new byte[] {(byte) (tag >> 8), (byte) tag};
        } else if ((tag & ~0x00FFFFFF) == 0) {
            tmpData = new byte[] {(byte) (tag >> 16), (byte) (tag >> 8), (byte) tag};
        } else {
            tmpData = new byte[] {(byte) (tag >> 24), (byte) (tag >> 16), (byte) (tag >> 8), (byte) tag};
        }
        // possibly detect a not-a-valid-TLV
        if (possibleTypes.contains(Type.INVALID)) {
            result.put(Type.INVALID, new Pair<byte[], Integer>(tmpData, tmpData.length));
        }
        // BER-TLV
        if (possibleTypes.contains(Type.BER_TLV)) {
            boolean validShortForm = false;
            // A one-byte BER tag must not have all its low five bits set, since that pattern
            // announces more tag bytes. A longer tag must start with that pattern, end with bit 8
            // clear, and have bit 8 set in every byte between. So 5F 81 01 passes and 5A 01 does
            // not.
            if (tmpData.length == 1) {
                // check if tag is valid
                validShortForm = ((tag & 0x0000001F) != 0x0000001F);
            } else {
                if ((tmpData[0] & 0x0000001F) == 0x0000001F) {
                    // check last byte of extended tag field
                    if ((tmpData[tmpData.length - 1] & 0x00000080) == 0) {
                        // simple number of bytes
                        validShortForm = (tmpData.length == 2) || (tmpData.length == 3)
                                && ((tmpData[1] & 0x00000080) == 0x00000080)
                                || (tmpData.length == 4) && ((tmpData[1] & 0x00000080) == 0x00000080)
                                && ((tmpData[2] & 0x00000080) == 0x00000080);
                    }
                }
            }

            if (validShortForm) {
                result.put(Type.BER_TLV, new Pair<byte[], Integer>(tmpData, tmpData.length));
            }
        }
        // COMPREHENSION-TLV
        if (possibleTypes.contains(Type.COMPREHENSION_TLV)) {
            tmpData = null;
            // A COMPREHENSION tag is one byte other than 7F, or three bytes starting with 7F. Tag
            // 0x7F0102 is written 7F 01 02.
            if (((tag & ~0x000000FF) == 0) && ((tag & 0x000000FF) != 0x0000007F)) {
                tmpData = new byte[] {(byte) tag};
            } else if ((tag & ~0x0000FFFF) == 0x007F0000) {
                tmpData = new byte[] {(byte) 0x7F, (byte) (tag >> 8), (byte) tag};
            }
            if (tmpData != null) {
                result.put(Type.COMPREHENSION_TLV, new Pair<byte[], Integer>(tmpData, tmpData.length));
            }
        }
        // COMPACT-TLV
        if (possibleTypes.contains(Type.COMPACT_TLV)) {
            // Only tags 0 to 15 are allowed. The tag goes into the high nibble so that the length
            // can share the byte.
            if ((tag & ~0x0000000F) == 0x00000000) {
                // standard 4 bit tag
                tmpData = new byte[] {(byte) (tag << 4)};
                result.put(Type.COMPACT_TLV, new Pair<byte[], Integer>(tmpData, 1));
            }
        }
        // SIMPLE-TLV
        if (possibleTypes.contains(Type.SIMPLE_TLV)) {
            // Tags 1 to 254 are allowed; 0 and 255 are excluded.
            if ((tag > 0x00000000) && (tag < 0x000000FF)) {
                // standard 8 bit tag
                tmpData = new byte[] {(byte) tag};
                result.put(Type.SIMPLE_TLV, new Pair<byte[], Integer>(tmpData, 1));
            }
        }
        // DGI
        if (possibleTypes.contains(Type.DGI)) {
            // A DGI tag is always two bytes, so tag 0x5A becomes 00 5A.
            if ((tag >= 0x00000000) && (tag <= 0x0000FFFF)) {
                // standard 16 bit tag
                tmpData = new byte[] {(byte) (tag >>> 8 & 0x000000FF), (byte) (tag & 0x000000FF)};
                result.put(Type.DGI, new Pair<byte[], Integer>(tmpData, 2));
            }
        }
        return result;
    }

    /**
     * Build list of possible TLV formats for given length.
     * 
     * @param length
     *            value of length
     * @param types
     *            types of interest
     * @return all encoding variants for given TLV length
     */
    private static EnumMap<TLV.Type, Pair<byte[], Integer>> getLengthBytes(int length, Type... types) {

        byte[] tmpData;
        EnumMap<TLV.Type, Pair<byte[], Integer>> result = new EnumMap<TLV.Type, Pair<byte[], Integer>>(TLV.Type.class);
        // BER definite forms: below 128 one byte, otherwise 81, 82, 83 or 84 followed by that many
        // bytes. For example, 200 gives 81 C8 and 300 gives 82 01 2C. A negative length also ends
        // up in the 84 form, but only INVALID keeps it.
        EnumSet<TLV.Type> possibleTypes = Type.asSet(types);
        // for INVALID and BER-TLV we can use long, short and extended form
        if ((length >= 0) && (length < 128)) {
            // short form for all values lesser than 128
            tmpData = new byte[] {(byte) length};
        } else if ((length >= 0) && (length < 256)) {
            // extended form 2 bytes of length
            tmpData = new byte[] {(byte) 0x81, (byte) length};
        } else if ((length >= 0) && (length < 65536)) {
            // long form 3 bytes of length (max length is 65535)
            tmpData = new byte[] {(byte) 0x82, (byte) (length >> 8), (byte) length};
        } else if ((length >= 0) && (length < 16777216)) {
            // long form 4 bytes of length (max length is 16777215)
            tmpData = new byte[] {(byte) 0x83, (byte) (length >> 16), (byte) (length >> 8), (byte) length};
        } else {
            // long form 5 bytes of length
            tmpData = new byte[] {(byte) 0x84, (byte) (length >> 24), (byte) (length >> 16), (byte) (length >> 8),
                    (byte) length};
        }
        // possibly detect a not-a-valid-TLV
        if (possibleTypes.contains(Type.INVALID)) {
            result.put(Type.INVALID, new Pair<byte[], Integer>(tmpData, tmpData.length));
        }

        if (possibleTypes.contains(Type.BER_TLV) && (length >= 0)) {
            result.put(Type.BER_TLV, new Pair<byte[], Integer>(tmpData, tmpData.length));
        }
        // COMPREHENSION-TLV shares the BER length bytes but allows at most three of them, hence
        // the limit of 16777216.
        if (possibleTypes.contains(Type.COMPREHENSION_TLV)
                && ((length >= 0) && (length < 16777216))) {
            result.put(Type.COMPREHENSION_TLV, new Pair<byte[], Integer>(tmpData, tmpData.length));
        }
        // for COMPACT-TLV that contains the length in first byte, we must not return a length identifier
        if (possibleTypes.contains(Type.COMPACT_TLV) && (length >= 0) && (length < 16)) {
            // The one-byte array carries the length for encode to OR into the tag byte. The size 0
            // tells encode that no length field follows.
            tmpData = new byte[] {(byte) length};
            result.put(Type.COMPACT_TLV, new Pair<byte[], Integer>(tmpData, 0));
        }
        // for SIMPLE-TLV we have no extended form, but only short (0 - 254) and long form (0 - 65535/FFFF)
        if (possibleTypes.contains(Type.SIMPLE_TLV)) {
            // Below 255 the length is one byte. Up to 65535 it is FF plus two bytes, so 255 is
            // written FF 00 FF. Longer values give no SIMPLE-TLV entry.
            if ((length >= 0) && (length < 255)) {
                // standard 8 bit length
                tmpData = new byte[] {(byte) length};
                result.put(Type.SIMPLE_TLV, new Pair<byte[], Integer>(tmpData, 1));
            } else if ((length >= 0) && (length < 65536)) {
                // extended 16 bit length
                tmpData = new byte[] {(byte) 0xFF, (byte) (length >> 8), (byte) length};
                result.put(Type.SIMPLE_TLV, new Pair<byte[], Integer>(tmpData, 3));
            }
            // in any other case (mainly length < 0 || length > 65535)
            // no possible encoding for SIMPLE-TLV exists ...
        }
        // for DGI we have no extended form, but only short (0 - 254) and long form (0 - 65535/FFFF)
        if (possibleTypes.contains(Type.DGI)) {
            // Same length scheme as SIMPLE-TLV.
            if ((length >= 0) && (length < 255)) {
                // standard 8 bit length
                tmpData = new byte[] {(byte) length};
                result.put(Type.DGI, new Pair<byte[], Integer>(tmpData, 1));
            } else if ((length >= 0) && (length < 65536)) {
                // extended 16 bit length
                tmpData = new byte[] {(byte) 0xFF, (byte) (length >> 8), (byte) length};
                result.put(Type.DGI, new Pair<byte[], Integer>(tmpData, 3));
            }
            // in any other case no possible encoding for DGI exists ...
        }
        return result;
    }

    /**
     * Return tolerance setting of interpretation of constructed BER-TLVs; always {@code true}.
     * 
     * @return {@code true}
     */
    @Deprecated
    public static boolean handleConstructedTolerant() {

        return true;
    }

    /**
     * Build String of tag representation.
     *
     * @param tag
     *            numeric tag representation
     * @return Encoded TLV tag in String representation
     */
    private String tagToString(int tag) {

        StringBuilder builder = new StringBuilder();
        Type[] types = detectTypes(Type.ANY_VALID, Type.INVALID).toArray(new Type[0]);
        // A tag of a TLV that is only COMPACT-TLV prints as one hex digit. Otherwise the tag bytes
        // of the first fitting type are printed.
        if ((types.length == 1) && (types[0] == Type.COMPACT_TLV) && (tag < 16)) {
            builder.append(Integer.toHexString(tag));
        } else {
            byte[] tagData = getTagBytes(tag, types).values().iterator().next().element1;
            for (byte tagByte : tagData) {
                builder.append(StringUtil.toHexString(tagByte, 2));
            }
        }
        return builder.toString().toUpperCase();
    }

    /**
     * Build list of tags.
     * 
     * @param tags
     *            list of tags to be used in output
     * @return formatted tag list
     */
    private String tagsToString(int[] tags) {

        StringBuilder builder = new StringBuilder("[");
        int[] currentTags = tags != null ? tags : new int[0];
        for (int tag : currentTags) {
            builder.append(tagToString(tag)).append(',');
        }
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.append(']').toString();
    }

    /**
     * A very simple tree containing a couple of {@link TLV}s.
     * 
     */
    static final class Node implements Iterable<TLV> {

        /**
         * tlv is null only for the root. next holds one node per reading of the data behind tlv
         * that led somewhere.
         */
        TLV tlv;
        ArrayList<Node> next = new ArrayList<Node>();

        Node(TLV tlv) {

            this.tlv = tlv;
        }

        void add(Node child) {

            // null and a node already present are ignored. A failed reading passes null here.
            if ((child != null) && (!this.next.contains(child))) {
                this.next.add(child);
            }
        }

        /**
         * Indicating that the TLV is valid (this TLV or any child TLV) paths.
         * 
         * @return {@code true} if at least one leaf TLV is available with all preceding nodes containing valid TLVs
         */
        boolean isValid() {

            // A node is valid when its TLV is not INVALID and, if it has children, at least one
            // child is valid. The root's null TLV counts as valid.
            boolean result = ((this.tlv == null) || (!this.tlv.detectTypes(Type.ANY_VALID, Type.INVALID).contains(
                    Type.INVALID)));
            if (result && !this.next.isEmpty()) {
                result = false;
                for (Node n : this.next) {
                    result |= n.isValid();
                }
            }
            return result;
        }

        @Override
        public Iterator<TLV> iterator() {

            // The iterator yields this node's TLV, then follows the first child at every level.
            // Alternatives after index 0 are never visited.
            return new Iterator<TLV>() {

                private TLV tlv_ = Node.this.tlv;
                private TLV.Node next_ =
                        Node.this.next.isEmpty() ? null : Node.this.next.get(0);

                @Override
                public boolean hasNext() {

                    return (this.tlv_ != null) || (this.next_ != null);
                }

                @Override
                public TLV next() {

                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    TLV result;
                    if (this.tlv_ != null) {
                        result = this.tlv_;
                        this.tlv_ = null;
                    } else {
                        result = this.next_.tlv;
                        this.next_ = this.next_.next.isEmpty() ? null : this.next_.next.get(0);
                    }
                    return result;
                }

                @Override
                public void remove() {

                    throw new UnsupportedOperationException();
                }
            };
        }

        /**
         * Decode the data of requested {@link Type}s within passed <code>byte[]</code> array.<br>
         * <p>
         * Implementation is using a backtracking algorithm to try all valid options on every position during
         * sequentially building nodes of the decoded result.
         * 
         * @param parent
         *            parent node (may not be {@code null})
         * @param data
         *            <code>byte[]</code> containing data
         * @param offset
         *            offset within data
         * @param types
         *            list of concrete {@link Type}s to interpret data with
         * @return all available nodes from parent
         */
        static Node decode(Node parent, byte[] data, int offset, Type... types) {

            try {
                return decodeInternal(parent, data, offset, types);
            } catch (EarlyEnd ignore) {
                // a complete valid path was found
            }
            return parent;
        }

        private static Node decodeInternal(Node parent, byte[] data, int offset, Type... types) throws EarlyEnd {

            if (offset != data.length) {
                // detect different flavours
                EnumSet<TLV.Type> result = detectTypes(data, offset, true, types);
                // This is partial detection: each TLV only has to fit into the array, not to end
                // at its end.
                if (result.isEmpty()) {
                    // if no type is detected, we can stop this path
                    parent = null;
                } else {
                    Node current;
                    for (Type t : result) {
                        // detectTypes yields INVALID only when no valid type decodes here. This
                        // leaf therefore covers the whole rest of the array and is never recursed
                        // into.
                        if (t == Type.INVALID) {
                            // do not concat INVALID (which is no 'real' TLV type)
                            // just add one leaf saying whole array is invalid
                            parent.add(new Node(new TLV(data, offset, data.length - offset, Type.INVALID)));
                        } else {
                            try {
                                Quadruple<Integer, Integer, Integer, Integer> info = decodeTagAndLength(data, offset,
                                        t).values().iterator().next();
                                // Indefinite length has no explicit size. The length used here
                                // runs from the value start to behind the value's end-of-contents.
                                int valueOffset = offset + (info.element2 + info.element4);
                                int length =
                                        info.element3 >= 0 ? info.element3
                                                : verifyIndefiniteLengthValue(data, valueOffset) - valueOffset;
                                // The child is rebuilt from tag and value as type t, so its bytes
                                // use this class's minimal length field. An input length field 81
                                // 05, for example, comes out as 05.
                                current = null;
                                // The new node is assigned to current inside the call's argument
                                // on purpose. If the recursion ends the search by throwing
                                // EarlyEnd, the finally block still links that node into the
                                // parent, so the complete path stays reachable from the root. On a
                                // normal return, current becomes the result, which is null for a
                                // dead path and is then ignored by add.
                                try {
                                    // recursive call to try to build valid paths from this node ...
                                    current =
                                            decodeInternal(
                                                    current = new Node(new TLV(info.element1, data, valueOffset, length,
                                                            new Type[] {t})),
                                                    data, valueOffset + length, types);
                                } finally {
                                    parent.add(current);
                                }
                            } catch (IndexOutOfBoundsException exc) {
                                // Indicates invalid TLV
                            }
                        }

                    }
                    // An empty child list means every reading of this offset failed, so this node
                    // is dropped by returning null. With several alternatives, invalid ones are
                    // removed only if at least one valid one remains, so a wholly invalid tree
                    // keeps all its nodes.
                    if (parent.next.isEmpty()) {
                        // encoded TLV not supported
                        parent = null;
                    } else if (parent.next.size() >= 2) {
                        // try to reduce result to valid types (if there are some ...)
                        ArrayList<Node> invalidNodes = new ArrayList<Node>();
                        for (Node n : parent.next) {
                            if (!n.isValid()) {
                                invalidNodes.add(n);
                            }
                        }
                        if (parent.next.size() > invalidNodes.size()) {
                            parent.next.removeAll(invalidNodes);
                        }
                    }
                }
            } else if ((parent.tlv != null) && parent.tlv.is(Type.ANY_VALID)) {
                // Reaching the end of the data behind a valid TLV means a complete path exists.
                // EarlyEnd unwinds all recursion levels at once, so the first complete path is
                // kept and no further alternatives are tried. A path ending in an INVALID leaf
                // never gets here, since INVALID leaves are not recursed into.
                throw new EarlyEnd();
            }
            return parent;
        }
    }

    /**
     * Known TLV encodings. {@link Type#ANY_VALID} stands for all valid encodings, whilst {@link Type#INVALID}
     * indicates data that cannot be interpreted as any valid TLV.
     */
    public enum Type {

        /**
         * Indicator for any valid encoded TLV
         */
        ANY_VALID {

            @Override
            public String toString() {

                return "BER-TLV, COMPREHENSION-TLV, COMPACT-TLV, SIMPLE-TLV, DGI";
            }
        },
        /** Indicator for invalid encoded TLV */
        INVALID {

            @Override
            public String toString() {

                return "not-a-valid-TLV";
            }
        },

        /** BER-TLV encoding */
        BER_TLV {

            @Override
            public String toString() {

                return "BER-TLV";
            }
        },
        /** COMPREHENSION-TLV encoding */
        COMPREHENSION_TLV {

            @Override
            public String toString() {

                return "COMPREHENSION-TLV";
            }
        },
        /** COMPACT-TLV encoding (4 bit tag and 4 bit length in one byte) */
        COMPACT_TLV {

            @Override
            public String toString() {

                return "COMPACT-TLV";
            }
        },
        /** SIMPLE-TLV encoding */
        SIMPLE_TLV {

            @Override
            public String toString() {

                return "SIMPLE-TLV";
            }
        },
        /** DGI encoding (two byte tag) */
        DGI {

            @Override
            public String toString() {

                return "DGI";
            }
        };

        /**
         * Transform a list of {@link Type}s into a standardized set with {@link Type#ANY_VALID} expanded.
         *
         * @param types
         *            list of {@link Type}s
         * @return set of elements where in case of {@link Type#ANY_VALID} is set, all valid types are
         *         added to set instead
         */
        static EnumSet<TLV.Type> asSet(TLV.Type... types) {

            // A null or empty array counts as ANY_VALID. So an empty cached type set, turned into
            // an array and passed back in, stands for every valid type. Each call returns a new
            // set that callers may change.
            EnumSet<TLV.Type> result =
                    (types == null || types.length == 0) ? EnumSet.of(TLV.Type.ANY_VALID) : EnumSet.copyOf(Arrays
                            .asList(types));
            if (result.contains(TLV.Type.ANY_VALID)) {
                // add all known types ...
                result.remove(TLV.Type.ANY_VALID);
                result.addAll(EnumSet.of(TLV.Type.BER_TLV, TLV.Type.COMPREHENSION_TLV, TLV.Type.COMPACT_TLV,
                        TLV.Type.SIMPLE_TLV, TLV.Type.DGI));
            }
            return result;
        }

        /**
         * Textual representation for an array of {@link Type}s.<br>
         * Note: In contrast to {@link Type#toString()}, this method returns a human readable list of given
         * {@link Type}s.
         * 
         * @param types
         *            list of {@link Type}s to be converted into a human-readable String
         * @return comma separated list of readable type descriptions
         */
        public static String toString(TLV.Type... types) {

            Iterator<TLV.Type> iterator = asSet(types).iterator();
            StringBuilder result = new StringBuilder();
            if (iterator.hasNext()) {
                result.append(iterator.next());
            }
            while (iterator.hasNext()) {
                result.append(", ").append(iterator.next());
            }
            return result.toString();
        }
    }

    /**
     * Thrown if TLV decoding should stop.
     * 
     */
    static final class EarlyEnd extends Throwable {
        static final long serialVersionUID = -1L;
    }
}
